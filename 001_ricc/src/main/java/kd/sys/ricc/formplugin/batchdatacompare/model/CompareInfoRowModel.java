/*
 * Carries one compare-detail line that pairs a record in the current environment with its
 * counterpart in the target environment, each side by id, number and name. It also holds the
 * owning item, the line's result, and suggestion, difference and relevancy text. toDyO builds a
 * new ricc_datacompare_entry row of the ricc_datacompare_rpt form from it. Every value toDyO
 * writes comes through a getter, so any null handling in a getter decides what lands in the row.
 */
package kd.sys.ricc.formplugin.batchdatacompare.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

/**
 *
 * @Description 校验结果DTO
 */
public class CompareInfoRowModel {

    private final int fSeq;
    /**
     * Ids are held as Object so each side can carry the id type of the compared data, and toDyO
     * passes them through unchanged.
     */
    private final Object fCurDataId;
    private final String fCurDataNumber;
    private final String fCurDataName;
    private final Object fTarDataId;
    private final String fTarDataNumber;
    private final String fTarDataName;
    private final String fEntryResult;
    private final long fInfoItem;
    /**
     * These three start as empty strings, but the constructor assigns all of them, so a null
     * argument replaces the default.
     */
    private String fSuggestMethod = "";
    private String fDifferenceData = "";
    private String fRelevancyData = "";

    public CompareInfoRowModel(int fSeq, long fInfoItem, Object fCurDataId, String fCurDataNumber, String fCurDataName, Object fTarDataId, String fTarDataNumber, String fTarDataName, String fEntryResult, String fSuggestMethod, String fDifferenceData, String fRelevancyData) {
        this.fSeq = fSeq;
        this.fInfoItem = fInfoItem;
        this.fCurDataId = fCurDataId;
        this.fCurDataNumber = fCurDataNumber;
        this.fCurDataName = fCurDataName;
        this.fTarDataId = fTarDataId;
        this.fTarDataNumber = fTarDataNumber;
        this.fTarDataName = fTarDataName;
        this.fEntryResult = fEntryResult;
        this.fSuggestMethod = fSuggestMethod;
        this.fDifferenceData = fDifferenceData;
        this.fRelevancyData = fRelevancyData;
    }

    public int getSeq() {
        return fSeq;
    }

    public Object getCurDataId() {
        return fCurDataId;
    }

    public String getCurDataNumber() {
        return fCurDataNumber;
    }

    public String getCurDataName() {
        // A null name comes back as an empty string, so the row's name columns get "" rather than
        // null. Numbers and ids get no such substitution.
        return fCurDataName == null ? "" : fCurDataName;
    }

    public Object getTarDataId() {
        return fTarDataId;
    }

    public String getTarDataNumber() {
        return fTarDataNumber;
    }

    public String getTarDataName() {
        return fTarDataName == null ? "" : fTarDataName;
    }

    public String getEntryResult() {
        return fEntryResult;
    }

    public String getSuggestMethod() {
        return fSuggestMethod;
    }

    public String getfDifferenceData() {
        return fDifferenceData;
    }

    public String getfRelevancyData() {
        return fRelevancyData;
    }

    public long getInfoItem() {
        return fInfoItem;
    }

    /**
     * Each call builds a new entry object with a fresh long id from DB.genLongId keyed on
     * "t_ricc_datacompare_rpt". The difference and relevancy text go to the "_tag" properties.
     */
    public DynamicObject toDyO(){
        DynamicObject row = ORM.create().newDynamicObject(String.join(".","ricc_datacompare_rpt","ricc_datacompare_entry"));
        row.set("id",DB.genLongId(String.join("_","t","ricc_datacompare_rpt")));
        row.set("seq",getSeq());
        row.set("infoitem",getInfoItem());
        row.set("curdataid",getCurDataId());
        row.set("curdatanumber",getCurDataNumber());
        row.set("curdataname",getCurDataName());
        row.set("tardataid",getTarDataId());
        row.set("tardatanumber",getTarDataNumber());
        row.set("tardataname",getTarDataName());
        row.set("entryresult",getEntryResult());
        row.set("suggestmethod",getSuggestMethod());
        row.set("differencedata_tag",getfDifferenceData());
        row.set("relevancydata_tag",getfRelevancyData());
        return row;
    }
}

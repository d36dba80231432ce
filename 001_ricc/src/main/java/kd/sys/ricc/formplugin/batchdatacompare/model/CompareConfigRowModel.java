/*
 * Holds one immutable row of per-item compare-configuration results: key fields, result text,
 * record counts on each side, and the difference and ignored counts. It turns that row into a new
 * entry row of the ricc_datacompare_rpt form's ricc_plandata_entry entity. The constructor fixes
 * every value, and toDyo reads them only through the getters.
 */
package kd.sys.ricc.formplugin.batchdatacompare.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;

/**
 *
 * @Description 校验配置结果DTO
 */
public class CompareConfigRowModel {

    /**
     * Position of the row within the entry, written to the "seq" property.
     */
    private final int seq;
    private final long itemId;
    private final String keyFields;
    private final String compareResult;
    private final int curEnvDataCount;
    private final int tarEnvDataCount;
    private final int differenceCount;
    private final int ignoreCount;

    public String getKeyFields() {
        return keyFields;
    }

    public String getCompareResult() {
        return compareResult;
    }

    public int getCurEnvDataCount() {
        return curEnvDataCount;
    }

    public int getTarEnvDataCount() {
        return tarEnvDataCount;
    }

    public int getDifferenceCount() {
        return differenceCount;
    }

    public int getIgnoreCount() {
        return ignoreCount;
    }

    public int getSeq() {
        return seq;
    }

    public long getItemId() {
        return itemId;
    }

    public CompareConfigRowModel(int seq, long itemId, String keyFields, String compareResult, int curEnvDataCount, int tarEnvDataCount, int differenceCount, int ignoreCount) {
        this.seq = seq;
        this.itemId = itemId;
        this.keyFields = keyFields;
        this.compareResult = compareResult;
        this.curEnvDataCount = curEnvDataCount;
        this.tarEnvDataCount = tarEnvDataCount;
        this.differenceCount = differenceCount;
        this.ignoreCount = ignoreCount;
    }

    /**
     * Each call creates a fresh, unsaved entry object with a new long id from DB.genLongId keyed
     * on "t_ricc_plandata_entry", so calling it twice on one model yields two rows with different
     * ids.
     */
    public DynamicObject toDyo() {
        DynamicObject row = ORM.create().newDynamicObject(String.join(".", "ricc_datacompare_rpt", "ricc_plandata_entry"));
        row.set("id", DB.genLongId(String.join("_", "t", "ricc_plandata_entry")));
        row.set("seq", getSeq());
        row.set("itemid", getItemId());
        // Property names differ from the getter names, for example key fields go to
        // "keyfieldsentry" and the difference count to "differentcountentry", so renaming either
        // side breaks the mapping.
        row.set("keyfieldsentry", getKeyFields());
        row.set("result", getCompareResult());
        row.set("curcount", getCurEnvDataCount());
        row.set("tarcount", getTarEnvDataCount());
        row.set("differentcountentry", getDifferenceCount());
        row.set("ignorecountentry", getIgnoreCount());
        return row;
    }

}

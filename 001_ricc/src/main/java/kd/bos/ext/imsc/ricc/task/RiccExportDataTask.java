/*
 * Runs as a scheduled task. execute saves an export log first so its id can be fed back at once.
 * loadDatas then picks the records, and write builds the columns and workbook and uploads the
 * file, whose URL is stored on the log. Columns are built once per export as Column objects
 * holding a value function, and each record expands to as many sheet rows as its longest entry
 * collection. Failures while loading or writing are caught and stored in the log's logs field
 * instead of failing the task.
 */
package kd.bos.ext.imsc.ricc.task;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 按导入模板把数据导出为 xlsx：列表页面 pageId 的选中数据，导出全部（isExportAll）时为过滤条件 filters 下的全部数据，按 sortfield、sortway 排序。
 * 工作表 sheet1：第 0 行为单据与分录名称（在分录的起始列），第 2 行字段标识，第 3 行字段名称（必录加 *），第 4 行起为数据；
 * 基础资料为“字段.编码”“字段.name”两列，多语言为“字段.语言”，分录起始列为“分录_id”，一条数据的后续分录行只填分录列。
 * 结果记入 bos_exportlog（downloadurl、total、logs），其 id 作为任务自定义数据 logid 反馈。
 */
public class RiccExportDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(RiccExportDataTask.class);
    private static final String SHEET = "sheet1";
    /**
     * Row 1 is never created, so it stays empty between the name row and the field-key row.
     */
    private static final int FIELD_KEY_ROW = 2;
    private static final int FIELD_TITLE_ROW = 3;
    private static final int FIRST_DATA_ROW = 4;
    private static final String PROJECT = "sys-ricc-platform";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String entityNumber = (String) params.get("entitynumber");
        DynamicObject exportLog = BusinessDataServiceHelper.newDynamicObject("bos_exportlog");
        exportLog.set("entity", entityNumber);
        // The log is saved before any work so it has a primary key to report as logid; it is saved
        // again at the end with total, downloadurl or logs.
        SaveServiceHelper.save(new DynamicObject[] {exportLog});
        Map<String, Object> custData = new HashMap<>(1);
        custData.put("logid", exportLog.getPkValue());
        feedbackProgress(0, ResManager.loadKDString("数据导出中。", "RiccExportDataTask_0", PROJECT), custData);
        try {
            DynamicObject[] datas = loadDatas(entityNumber, params);
            // total is set before writing, so a failure inside write still leaves the loaded count
            // on the log.
            exportLog.set("total", datas.length);
            // With no records, no workbook is written and downloadurl stays unset, while the log
            // is still saved with total 0.
            if (datas.length > 0) {
                exportLog.set("downloadurl", write(EntityMetadataCache.getDataEntityType(entityNumber), datas, custData));
            }
        } catch (Exception e) {
            // Catching Exception lets the second save and the final 100% feedback run even when
            // loading or writing fails.
            logger.error("数据导出失败。", e);
            exportLog.set("logs", CommonUtil.getExceptionDetailInfo(e));
        }
        SaveServiceHelper.save(new DynamicObject[] {exportLog});
        feedbackProgress(100, ResManager.loadKDString("数据导出完成。", "RiccExportDataTask_1", PROJECT), custData);
    }

    /**
     * Chooses the filter from one of two sources and loads the matching records in the requested
     * order; export-all with blank filters passes null filters to the load.
     */
    private static DynamicObject[] loadDatas(String entityNumber, Map<String, Object> params) {
        QFilter filter;
        if (Boolean.TRUE.equals(params.get("isExportAll"))) {
            String filters = (String) params.get("filters");
            filter = StringUtils.isBlank(filters) ? null : QFilter.fromSerializedString(filters);
        } else {
            // The selection is read from the list page named by pageId in the current session; if
            // that page is not found, the pk array is empty and the in filter gets an empty list.
            IFormView listView = SessionManager.getCurrent().getViewNoPlugin((String) params.get("pageId"));
            Object[] pks = listView == null ? new Object[0]
                    : ((BillList) listView.getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
            filter = new QFilter("id", "in", Arrays.asList(pks));
        }
        String sortField = (String) params.get("sortfield");
        // Example: sortfield number with sortway desc gives "number desc"; a missing sortway gives
        // "number " with a trailing space, and a blank sortfield gives no ordering.
        String orderBy = StringUtils.isBlank(sortField) ? null : sortField + " " + params.getOrDefault("sortway", "");
        return BusinessDataServiceHelper.load(entityNumber, "id", filter == null ? null : filter.toArray(), orderBy);
    }

    /**
     * Column order is the header id, then header fields, then for each entry an entry_id column
     * followed by that entry's fields, so each entry's columns are contiguous and begin at its _id
     * column.
     */
    private String write(MainEntityType type, DynamicObject[] datas, Map<String, Object> custData) throws IOException {
        List<Column> columns = new ArrayList<>();
        columns.add(new Column(null, "id", "ID", DynamicObject::getPkValue));
        addColumns(columns, type, null);
        List<String> entryKeys = new ArrayList<>(1);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                entryKeys.add(prop.getName());
                // This _id column marks where an entry's block starts; the header loop below finds
                // it by its key.
                columns.add(new Column(prop.getName(), prop.getName() + "_id", prop.getDisplayName() + "ID", DynamicObject::getPkValue));
                addColumns(columns, ((EntryProp) prop).getItemType(), prop.getName());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(SHEET);
            Row head = sheet.createRow(0);
            Row keys = sheet.createRow(FIELD_KEY_ROW);
            Row titles = sheet.createRow(FIELD_TITLE_ROW);
            // Cell (0,0) holds the entity name; column 0 is always the header id column, so no
            // entry label lands there.
            head.createCell(0).setCellValue(type.getDisplayName().getLocaleValue());
            for (int c = 0; c < columns.size(); c++) {
                Column column = columns.get(c);
                // A column starts an entry block when its key equals entryKey + "_id"; for header
                // columns entryKey is null, so the comparison is against "null_id".
                if (column.key.equals(column.entryKey + "_id")) {
                    head.createCell(c).setCellValue(String.valueOf(type.getProperty(column.entryKey).getDisplayName()));
                }
                keys.createCell(c).setCellValue(column.key);
                titles.createCell(c).setCellValue(column.title);
            }
            int rowNum = FIRST_DATA_ROW;
            for (int i = 0; i < datas.length; i++) {
                // lines is the longest entry collection and at least 1: a record whose entries
                // have 2 and 3 rows takes 3 sheet rows, and a record with no entry rows takes 1.
                int lines = 1;
                for (String entryKey : entryKeys) {
                    lines = Math.max(lines, datas[i].getDynamicObjectCollection(entryKey).size());
                }
                for (int line = 0; line < lines; line++) {
                    Row row = sheet.createRow(rowNum++);
                    for (int c = 0; c < columns.size(); c++) {
                        String text = columns.get(c).text(datas[i], line);
                        // Null or empty values leave the cell uncreated, which is how header
                        // columns stay blank on a record's continuation rows.
                        if (StringUtils.isNotEmpty(text)) {
                            row.createCell(c).setCellValue(text);
                        }
                    }
                }
                // Progress moves from 10 toward 90 over the records in integer math: with 4
                // records, the first reports 10 + 80*1/4 = 30 and the last reports 90.
                // datas.length is positive here because execute calls write only when records
                // exist.
                feedbackProgress(10 + 80 * (i + 1) / datas.length, null, custData);
            }
            // The workbook is written to memory inside try-with-resources, so it is closed before
            // its bytes are uploaded.
            book.write(out);
        }
        // The file name is the entity number, an underscore, a timestamp to the second and .xlsx;
        // the upload's return value becomes downloadurl.
        String fileName = type.getName() + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
        return FileUtils.upload2FileService(fileName, type.getName(), "export", FileServiceFactory.getAttachmentFileService(),
                new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Adds one or two columns per field of type, tagged with entryKey, which is null for the
     * header. Non-field properties, the primary key (already covered by the id or entry_id
     * column), seq and fields not marked importable are skipped. Required fields get a leading *
     * in the title.
     */
    private static void addColumns(List<Column> columns, DynamicObjectType type, String entryKey) {
        // Only the current request language is exported for multilingual text, giving keys such as
        // field.<lang>.
        String lang = RequestContext.get().getLang().name();
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof FieldProp) || prop == type.getPrimaryKey() || "seq".equals(prop.getName())
                    || !((FieldProp) prop).isImportable()) {
                continue;
            }
            String name = prop.getName();
            String title = (((FieldProp) prop).isMustInput() ? "*" : "") + prop.getDisplayName();
            if (prop instanceof BasedataProp) {
                String numberProp = ((BasedataProp) prop).getNumberProp();
                columns.add(new Column(entryKey, name + "." + numberProp, title, row -> refValue(row, name, numberProp)));
                // The name column is added only when the referenced base entity has a name
                // property; both columns share the field's title.
                if (EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId()).getProperty("name") != null) {
                    columns.add(new Column(entryKey, name + ".name", title, row -> refValue(row, name, "name")));
                }
            } else if (prop instanceof MuliLangTextProp) {
                columns.add(new Column(entryKey, name + "." + lang, title, row -> {
                    LocaleString value = row.getLocaleString(name);
                    return value == null ? null : value.get(lang);
                }));
            } else {
                // The lambda captures prop so text can format the value by property kind.
                columns.add(new Column(entryKey, name, title, row -> text(prop, row.get(name))));
            }
        }
    }

    /**
     * An empty reference gives null, which leaves the cell blank.
     */
    private static Object refValue(DynamicObject row, String name, String refProp) {
        DynamicObject ref = row.getDynamicObject(name);
        return ref == null ? null : ref.getString(refProp);
    }

    /**
     * Combo values map through the item table and fall back to the raw value when it is not
     * listed. Booleans become a localized yes or no, and dates are formatted to the second. Nulls
     * stay null, and other values pass through to be turned into text by Column.text.
     */
    private static Object text(IDataEntityProperty prop, Object value) {
        if (value == null) {
            return null;
        }
        if (prop instanceof ComboProp) {
            return ((ComboProp) prop).getItems().getOrDefault(value.toString(), value.toString());
        }
        if (prop instanceof BooleanProp) {
            return Boolean.TRUE.equals(value) ? ResManager.loadKDString("是", "RiccExportDataTask_2", PROJECT)
                    : ResManager.loadKDString("否", "RiccExportDataTask_3", PROJECT);
        }
        if (prop instanceof DateTimeProp) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        // stripTrailingZeros plus toPlainString turns 12.500 into 12.5 and 100.00 into 100 rather
        // than 1E+2.
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value;
    }

    /**
     * 一列：所属分录（单据头为null）、字段标识、字段名称与取值
     */
    private static final class Column {
        private final String entryKey;
        private final String key;
        private final String title;
        /**
         * Computes the cell value from either the header record or one entry row, depending on
         * entryKey.
         */
        private final Function<DynamicObject, Object> value;

        private Column(String entryKey, String key, String title, Function<DynamicObject, Object> value) {
            this.entryKey = entryKey;
            this.key = key;
            this.title = title;
            this.value = value;
        }

        /**
         * 数据第 line 行的文本：单据头列只在第 0 行，分录列为第 line 个分录行
         */
        private String text(DynamicObject data, int line) {
            DynamicObject source = data;
            if (entryKey != null) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
                source = line < rows.size() ? rows.get(line) : null;
            } else if (line > 0) {
                source = null;
            }
            Object text = source == null ? null : value.apply(source);
            return text == null ? null : text.toString();
        }
    }
}

/*
 * Imports Excel data in two stages. First it copies each uploaded workbook, given alone or inside
 * a zip, through BillCoverSheetHandler into a temporary file, which is re-uploaded to the
 * attachment file service; this stage returns url and fileName maps. batchExecuteExcelImport then
 * reads each copy with CompareDataSheetHandler into a column-to-field map and a row list,
 * collecting required columns from titles that start with *. importRows checks each row, finds
 * existing data by the key fields, fills a new or existing object through fill and setValue, and
 * saves all accepted rows of the file in one operation, recording totals and messages per file.
 */
package kd.sys.ricc.business.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.AttachAndPictureTransHelper;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.SelfDependenceEnum;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.setter.D;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Excel 导入：先把导入文件逐行复制一份（BillCoverSheetHandler 清空创建信息列、填充当前用户列、去掉修改时必录列的 *），
 * 再按唯一值字段逐个文件导入。文件布局同导出模板：第 2 行字段标识，第 3 行字段名称（* 为必录），第 4 行起为数据。
 */
public class ExcelImportHelper {
    private static final String XLSX = ".xlsx";
    private static final String ATTACH_DIR = "attach/";
    private static final String ID = "id";
    /**
     * Entry start columns end with this suffix; setValue skips them and the id column, because ids
     * are handled in importRows and fill.
     */
    private static final String ID_SUFFIX = "_id";
    /**
     * This is compared with ParsedRow.getRowNum, so it must follow the same row numbering that the
     * reader reports.
     */
    private static final int FIELD_TITLE_ROW = 3;
    /** 导入方式：仅新增 */
    private static final String IMPORT_NEW = "new";
    /** 导入方式：仅更新已有数据；其他值为新增并更新 */
    private static final String IMPORT_OVERRIDE = "override";

    private ExcelImportHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 实体的导入操作（类型 importdata），其 permission 为导入的权限项；没有时为null
     */
    public static Map<String, Object> getImportOpInfo(String formId) {
        // The first operation of type importdata wins, and any later ones are ignored.
        for (Map<String, Object> operation : EntityMetadataCache.getDataEntityOperate(formId)) {
            if ("importdata".equals(operation.get("type"))) {
                return operation;
            }
        }
        return null;
    }

    /**
     * 复制文件服务器上的 xlsx，返回复制件的信息（url、fileName）
     */
    public static List<Map<String, String>> parseXlsxFile(String url, String formId, String fileName,
                                                         List<String> conditionMustFields, List<String> coverUserFields,
                                                         List<String> selfPropFields) {
        // The downloaded stream is closed even when copying throws; an IOException becomes a
        // RiccBizException with the file name inserted into the tip.
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return Collections.singletonList(copyFile(inputStream, formId, fileName, conditionMustFields, coverUserFields, selfPropFields));
        } catch (IOException e) {
            throw new RiccBizException(String.format(CommonConstant.getImportFileErrorTip(), fileName), e);
        }
    }

    /**
     * 复制 zip 中的每个 xlsx，返回复制件的信息；attach/ 下的附件文件放入临时缓存（见 AttachAndPictureTransHelper.uploadAttachTemp），
     * *_attach.json 由调用方另行导入
     */
    public static List<Map<String, String>> parseXlsxZipFile(InputStream inputStream, String formId,
                                                            List<String> conditionMustFields, List<String> coverUserFields,
                                                            SdpOutputParams result) throws IOException {
        // Self-dependent property names arrive as a comma-separated string, and a blank string
        // gives an empty list.
        String props = SelfDependenceEnum.getPropsByEntityName(formId);
        List<String> selfPropFields = StringUtils.isBlank(props) ? new ArrayList<>(0) : Arrays.asList(props.split(","));
        List<Map<String, String>> fileInfos = new ArrayList<>(1);
        // Entry names are decoded with the GBK charset instead of the platform default.
        ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));
        // Entries are read in sequence from one stream; each helper call reads only the current
        // entry's bytes, because ZipInputStream stops at the entry boundary. Entries that are
        // neither under attach/ nor .xlsx, such as *_attach.json, are skipped.
        for (ZipEntry entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry()) {
            String name = entry.getName();
            // The attach/ test runs first, so an .xlsx stored under attach/ goes to the attachment
            // cache rather than the import list.
            if (name.startsWith(ATTACH_DIR) && !entry.isDirectory()) {
                AttachAndPictureTransHelper.uploadAttachTemp(name, zipInputStream, result);
            } else if (name.endsWith(XLSX)) {
                fileInfos.add(copyFile(zipInputStream, formId, FileUtils.getFileNameFromPath(name), conditionMustFields,
                        coverUserFields, selfPropFields));
            }
        }
        return fileInfos;
    }

    private static Map<String, String> copyFile(InputStream inputStream, String formId, String fileName,
                                                List<String> conditionMustFields, List<String> coverUserFields,
                                                List<String> selfPropFields) throws IOException {
        // SXSSFWorkbook keeps at most 3000 rows in memory and flushes older rows to disk, so a
        // large sheet is not held in memory all at once.
        SXSSFWorkbook book = new SXSSFWorkbook(3000);
        // The copy goes to a temporary file so it can be reopened as an input stream for the
        // upload.
        Path copy = Files.createTempFile("ricc-import", XLSX);
        try {
            // BillCoverSheetHandler writes each row it receives into book, so the rewritten
            // workbook is complete only after read returns.
            new ExcelReader().read(inputStream, new BillCoverSheetHandler(book, getCreateInfoProps(formId), conditionMustFields,
                    coverUserFields, selfPropFields, formId));
            try (OutputStream out = Files.newOutputStream(copy)) {
                book.write(out);
            }
            Map<String, String> fileInfo = new HashMap<>(2);
            fileInfo.put("fileName", fileName);
            try (InputStream in = Files.newInputStream(copy)) {
                fileInfo.put("url", FileUtils.upload2FileService(fileName, formId, "import",
                        FileServiceFactory.getAttachmentFileService(), in));
            }
            return fileInfo;
        } finally {
            // The cleanup also runs when reading or uploading fails, so the workbook's temp data
            // is released and the temp copy is deleted.
            book.close();
            Files.deleteIfExists(copy);
        }
    }

    /**
     * 创建人、创建时间、修改人、修改时间：复制时清空，导入后由当前用户与时间填充
     */
    private static List<String> getCreateInfoProps(String formId) {
        List<String> props = new ArrayList<>(4);
        // Only the main entity type's direct properties are checked.
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(formId).getProperties()) {
            if (prop instanceof CreaterProp || prop instanceof ModifierProp || prop instanceof CreateDateProp
                    || prop instanceof ModifyDateProp) {
                props.add(prop.getName());
            }
        }
        return props;
    }

    /**
     * 逐个文件导入：按唯一值字段 keyfields（如 ",number,"）匹配已有数据，dataimporttype 为 new 时只新增、override 时只更新，
     * isoverrideentry 为 true 时以文件中的分录行替换已有分录行，否则按分录行 id 更新或追加；
     * 以文件中的 id 新建的数据，分录行也沿用文件中的 id
     */
    public static ExcelImportResult batchExecuteExcelImport(List<Map<String, String>> fileInfos, String formId,
                                                            String pageEnterParam, String pageType,
                                                            Map<String, String> excelParams) {
        ExcelImportResult result = new ExcelImportResult();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        OperateOption option = OperateOption.create();
        // The page enter parameter and page type reach the save operation as option variables.
        option.setVariableValue("pageenterparam", pageEnterParam);
        option.setVariableValue("pagetype", pageType);
        for (Map<String, String> fileInfo : fileInfos) {
            String fileName = fileInfo.get("fileName");
            // fieldsMap maps column index to field key, and rowList receives one map per data row,
            // where an entry start column holds a list of entry-row maps. Both are filled by the
            // sheet handler.
            Map<Integer, String> fieldsMap = new HashMap<>(16);
            Set<Integer> mustCols = new HashSet<>(4);
            List<Map<Integer, Object>> rowList = new ArrayList<>();
            try (InputStream inputStream = fileService.getInputStream(fileInfo.get("url"))) {
                // The subclass only records the starred columns of the title row and then
                // delegates, so the base handler still processes every row.
                new ExcelReader().read(inputStream, new CompareDataSheetHandler(fieldsMap, new HashMap<>(4), rowList, formId) {
                    @Override
                    public void handleRow(ParsedRow row) {
                        if (row.getRowNum() == FIELD_TITLE_ROW) {
                            row.getData().forEach((col, title) -> {
                                if (title.startsWith("*")) {
                                    mustCols.add(col);
                                }
                            });
                        }
                        super.handleRow(row);
                    }
                });
                // The import runs after the whole file is parsed and stays inside the try, so a
                // failing file is recorded and the next file still runs.
                importRows(rowList, fieldsMap, mustCols, formId, excelParams, option, fileName, result);
            } catch (Exception e) {
                // A failure reports the file with zero total rows, zero failed rows and the
                // exception message.
                result.add(fileName, 0, 0, e.getMessage());
            }
        }
        return result;
    }

    private static void importRows(List<Map<Integer, Object>> rowList, Map<Integer, String> fieldsMap, Set<Integer> mustCols,
                                   String formId, Map<String, String> excelParams, OperateOption option, String fileName,
                                   ExcelImportResult result) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        String importType = excelParams.get("dataimporttype");
        // A missing value parses as false.
        boolean overrideEntry = Boolean.parseBoolean(excelParams.get("isoverrideentry"));
        // keyfields defaults to ",id,". For a value like ",number,code,", split drops the trailing
        // empty string but keeps the leading one, which is removed next, leaving number and code.
        Set<String> keyFields = new HashSet<>(Arrays.asList(excelParams.getOrDefault("keyfields", ",id,").split(",")));
        keyFields.remove("");
        StringBuilder msg = new StringBuilder();
        List<DynamicObject> datas = new ArrayList<>(rowList.size());
        for (int i = 0; i < rowList.size(); i++) {
            Map<Integer, Object> row = rowList.get(i);
            String error = checkMustCols(type, row, fieldsMap, mustCols);
            // Existing data is looked up only for rows that pass the required-column check.
            DynamicObject data = error == null ? findExisting(type, row, fieldsMap, keyFields) : null;
            // With import type new, a found record is rejected; with override, a missing record is
            // rejected. Any other type accepts both cases.
            if (error == null && (data == null ? IMPORT_OVERRIDE.equals(importType) : IMPORT_NEW.equals(importType))) {
                error = ResManager.loadKDString(data == null ? "数据不存在，不能更新。" : "数据已存在，不能新增。",
                        data == null ? "ExcelImportHelper_1" : "ExcelImportHelper_2", "sys-ricc-platform");
            }
            if (error != null) {
                // Row numbers in messages are 1-based positions in rowList, so the first data row
                // is reported as 1, not by its sheet row number.
                msg.append(String.format(ResManager.loadKDString("第%1$s条数据：%2$s", "ExcelImportHelper_0", "sys-ricc-platform"),
                        i + 1, error));
                continue;
            }
            boolean keepIds = false;
            if (data == null) {
                data = BusinessDataServiceHelper.newDynamicObject(formId);
                Object id = getValue(row, fieldsMap, ID);
                // A new record keeps the file's id only when no record with that id exists;
                // otherwise no id is set here.
                keepIds = id != null && BusinessDataServiceHelper.loadSingle(id, formId) == null;
                if (keepIds) {
                    // A Long primary key gets the text parsed as a long, so "1234" becomes 1234L;
                    // other key types take the cell value as is.
                    data.setPkValue(type.getPrimaryKey() instanceof LongProp ? Long.valueOf(id.toString()) : id);
                }
            }
            fill(data, row, fieldsMap, overrideEntry, keepIds);
            datas.add(data);
        }
        // failed starts with the rows rejected before saving. For example, 10 rows with 2 rejected
        // and 7 of the remaining 8 saved give 2 + (8 - 7) = 3.
        int failed = rowList.size() - datas.size();
        if (!datas.isEmpty()) {
            OperationResult saveResult = SaveServiceHelper.saveOperate(formId, datas.toArray(new DynamicObject[0]), option);
            failed += datas.size() - saveResult.getSuccessPkIds().size();
            // Validation and error messages are appended without separators, after any row-check
            // messages.
            for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
                msg.append(info.getMessage());
            }
            if (StringUtils.isNotBlank(saveResult.getMessage())) {
                msg.append(saveResult.getMessage());
            }
        }
        // Each file adds one result entry with its total rows, failed rows and joined messages.
        result.add(fileName, rowList.size(), failed, msg.toString());
    }

    /**
     * 单据头的必录列（字段名称带 *）须有值
     */
    private static String checkMustCols(MainEntityType type, Map<Integer, Object> row, Map<Integer, String> fieldsMap,
                                        Set<Integer> mustCols) {
        for (Integer col : mustCols) {
            String field = fieldsMap.get(col);
            // Only columns whose field's first segment is a header property are enforced;
            // "material.number" checks property material, and starred entry columns are not
            // checked here.
            if (type.getProperty(field.split("\\.")[0]) != null && StringUtils.isBlank(row.get(col))) {
                return String.format(ResManager.loadKDString("“%s”必录。", "ExcelImportHelper_3", "sys-ricc-platform"),
                        fieldsMap.get(col));
            }
        }
        return null;
    }

    private static Object getValue(Map<Integer, Object> row, Map<Integer, String> fieldsMap, String field) {
        // Returns the first cell whose column maps to the field, or null when no column has that
        // field or the row has no cell there.
        for (Map.Entry<Integer, Object> cell : row.entrySet()) {
            if (field.equals(fieldsMap.get(cell.getKey()))) {
                return cell.getValue();
            }
        }
        return null;
    }

    /**
     * 按唯一值字段查找已有数据；基础资料按其编码列匹配，唯一值字段在文件中没有值时视为不存在
     */
    private static DynamicObject findExisting(MainEntityType type, Map<Integer, Object> row, Map<Integer, String> fieldsMap,
                                              Set<String> keyFields) {
        QFilter filter = null;
        // All key fields are combined with AND, so a record must match every key.
        for (String key : keyFields) {
            IDataEntityProperty prop = type.getProperty(key);
            String column = key;
            // A base data key is matched on its number column, giving key.numberProp; a
            // multi-language key uses the column of the current request's language.
            if (prop instanceof BasedataProp) {
                column = key + "." + ((BasedataProp) prop).getNumberProp();
            } else if (prop instanceof MuliLangTextProp) {
                column = key + "." + RequestContext.get().getLang().name();
            }
            Object value = getValue(row, fieldsMap, column);
            // A blank value for any key means no match, so the row is treated as new data.
            if (StringUtils.isBlank(value)) {
                return null;
            }
            // The id key is parsed as a long when the primary key is a LongProp, so the filter
            // compares values of the same type.
            Object keyValue = ID.equals(key) && type.getPrimaryKey() instanceof LongProp ? Long.valueOf(value.toString()) : value;
            QFilter keyFilter = new QFilter(column, "=", keyValue);
            filter = filter == null ? keyFilter : filter.and(keyFilter);
        }
        // filter stays null only when keyFields is empty, and then every row counts as new.
        return filter == null ? null : BusinessDataServiceHelper.loadSingle(type.getName(), filter.toArray());
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject data, Map<Integer, Object> row, Map<Integer, String> fieldsMap, boolean overrideEntry,
                             boolean keepIds) {
        for (Map.Entry<Integer, Object> cell : row.entrySet()) {
            String field = fieldsMap.get(cell.getKey());
            // Cells in columns with no field key are ignored.
            if (field == null) {
                continue;
            }
            if (!(cell.getValue() instanceof List)) {
                setValue(data, field, cell.getValue());
                continue;
            }
            // 分录起始列 <分录标识>_id，值为该条数据的分录行
            DynamicObjectCollection entryRows = data.getDynamicObjectCollection(field.substring(0, field.lastIndexOf('_')));
            // The entry collection is named by the field minus its last underscore part, so
            // entryentity_id gives entryentity. With override its existing rows are cleared first,
            // so every file row is appended.
            if (overrideEntry) {
                entryRows.clear();
            }
            for (Map<Integer, Object> entryCells : (List<Map<Integer, Object>>) cell.getValue()) {
                Object entryId = getValue(entryCells, fieldsMap, field);
                // An entry row is matched by comparing the id text with each existing row's
                // primary key; a missing id or no match appends a new row.
                DynamicObject entryRow = entryRows.stream()
                        .filter(r -> entryId != null && entryId.toString().equals(String.valueOf(r.getPkValue())))
                        .findFirst().orElseGet(entryRows::addNew);
                if (keepIds && entryId != null) {
                    // 以文件中的 id 新建的数据，其分录行也沿用文件中的 id
                    entryRow.setPkValue(entryRow.getDynamicObjectType().getPrimaryKey() instanceof LongProp
                            ? Long.valueOf(entryId.toString()) : entryId);
                }
                // Each entry cell is set on the entry row, so setValue resolves the field against
                // the entry's own type.
                entryCells.forEach((col, value) -> setValue(entryRow, fieldsMap.get(col), value));
            }
        }
    }

    /**
     * 按字段类型设置单元格文本：基础资料列“字段.编码属性”按编码查找，多语言列“字段.语言”，下拉列为选项名称，空单元格不设置
     */
    private static void setValue(DynamicObject data, String field, Object value) {
        // A blank cell is never written, so an empty cell leaves any existing value unchanged.
        if (StringUtils.isBlank(value) || ID.equals(field) || field.endsWith(ID_SUFFIX)) {
            return;
        }
        DynamicObjectType type = data.getDynamicObjectType();
        String text = value.toString();
        int dot = field.lastIndexOf('.');
        // The part before the last dot selects the property, so customer.number resolves customer
        // and name.en resolves name; a field without a dot is used whole.
        IDataEntityProperty prop = type.getProperty(dot < 0 ? field : field.substring(0, dot));
        if (prop instanceof BasedataProp) {
            String numberProp = ((BasedataProp) prop).getNumberProp();
            // Only the number column sets a base data field, found by number in its base entity;
            // other sub-columns, such as its name, are ignored.
            if (field.substring(dot + 1).equals(numberProp)) {
                data.set(prop, BusinessDataServiceHelper.loadSingle(((BasedataProp) prop).getBaseEntityId(),
                        new QFilter(numberProp, "=", text).toArray()));
            }
        } else if (prop instanceof MuliLangTextProp && dot > 0) {
            // The existing multi-language value is extended, so columns for several languages in
            // one row build up into one value.
            LocaleString localeValue = data.getLocaleString(prop.getName());
            localeValue = localeValue == null ? new LocaleString() : localeValue;
            localeValue.put(field.substring(dot + 1), text);
            data.set(prop, localeValue);
        } else if (prop instanceof ComboProp) {
            String comboValue = text;
            // Option captions are mapped back to their stored values, and the last matching option
            // wins; if no caption matches, the text itself is stored.
            for (Map.Entry<String, String> item : ((ComboProp) prop).getItems().entrySet()) {
                comboValue = item.getValue().equals(text) ? item.getKey() : comboValue;
            }
            data.set(prop, comboValue);
        } else if (prop instanceof BooleanProp) {
            // The value is also true when the text equals the localized word for yes.
            data.set(prop, D.x(text) || ResManager.loadKDString("是", "ExcelImportHelper_4", "sys-ricc-platform").equals(text));
        } else if (prop instanceof DateTimeProp) {
            data.set(prop, D.t(text));
        } else if (prop instanceof DecimalProp) {
            data.set(prop, D.n(text));
        } else if (prop instanceof LongProp) {
            // Long and integer fields need plain integer text; any other text throws
            // NumberFormatException, which stops the file's import and is recorded by
            // batchExecuteExcelImport.
            data.set(prop, Long.valueOf(text));
        } else if (prop instanceof IntegerProp) {
            data.set(prop, Integer.valueOf(text));
        } else if (prop != null && !(prop instanceof EntryProp)) {
            // Any other property, except an entry collection, takes the raw text, and a field that
            // resolves to no property is ignored.
            data.set(prop, text);
        }
    }
}

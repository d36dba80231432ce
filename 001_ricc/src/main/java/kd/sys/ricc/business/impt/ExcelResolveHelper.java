/*
 * Reads a workbook, or a zip of workbooks, from attachment storage and turns each data row into a
 * map keyed by field names of the entity page set on a config item. resolveXlsxFile chooses the
 * zip or xlsx path, and handleData runs an ExcelReader with a sheet handler that is given the
 * column maps and row list. handleData then reads those collections. dealRowFieldMappping resolves
 * each mapped column to a property of the entity metadata, and dealProp converts the cell by
 * property type. Basedata, multilingual text and entry rows become nested maps or lists, and combo
 * display names become their stored values. Rows from every workbook pile up in one result list.
 */
package kd.sys.ricc.business.impt;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.setter.D;

/**
 * All members are static and the class keeps no state between calls; each call to resolveXlsxFile
 * builds its own maps and lists.
 */
public class ExcelResolveHelper {

    private static final Log logger = LogFactory.getLog(ExcelResolveHelper.class);
    private static final String XLSX = ".xlsx";
    private static final String ZIP = ".zip";
    /**
     * Separator between a field and its sub-field in column field names, as in "org.number".
     */
    private final static String SIGN = ".";

    /**
     * Returns an empty list when the config item isn't found in the cache. The extension check is
     * case-sensitive, so a name ending in ".XLSX" goes to the KDException branch. Inside a zip,
     * every entry outside the attach folder that does not end in "_attach.json" is handed to the
     * reader, whatever its extension.
     */
    public static List<Map<String, Object>> resolveXlsxFile(String url, Long configItemId) throws KDException {

        String fileName = FileUtils.getFileNameFromPath(url);
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        // These maps and lists are shared by every sheet read from a zip. Entries are read into
        // the same collections in archive order; rowList is emptied once a workbook's rows are
        // mapped.
        Map<Integer, String> fieldsMap = new HashMap<>();   //记录字段名在excel中columnIndex
        Map<Integer, String> titleMap = new HashMap<>();   //记录标题名columnIndex
        final List<Map<Integer, Object>> rowList = new LinkedList<>();  //存放除表头以外的所有内容
        final List<Map<String, Object>> dataList = new LinkedList<>();  //封装的可用数据

        DynamicObject configItemObj = BusinessDataServiceHelper
            .loadSingleFromCache(configItemId, "ricc_configitems");
        if (configItemObj != null) {
            // The number of the config item's page basedata names the entity whose metadata drives
            // all conversion below.
            String entityNumber = configItemObj.getDynamicObject("page").getString("number");
            if (fileName.endsWith(ZIP)) {
                try (InputStream inputStream = fileService.getInputStream(url);
                    ZipInputStream zipInputStream = new ZipInputStream(inputStream,
                        Charset.forName("GBK"));) {
                    ZipEntry nextEntry = zipInputStream.getNextEntry();
                    while (nextEntry != null) {
                        fileName = nextEntry.getName();
                        if (!fileName.endsWith("_attach.json") && !fileName.equals("attach/")
                            && !fileName.startsWith("attach/")) {
                            handleData(zipInputStream, titleMap, fieldsMap, rowList, dataList, entityNumber);
                        }
                        nextEntry = zipInputStream.getNextEntry();
                    }

                } catch (Exception e) {
                    // Any failure while reading the archive is logged and surfaces as KDException
                    // carrying the original message.
                    logger.error(e);
                    throw new KDException(e.getMessage());
                }
            } else if (fileName.endsWith(XLSX)) {
                try (InputStream inputStream = fileService.getInputStream(url)) {
                    handleData(inputStream, titleMap, fieldsMap, rowList, dataList, entityNumber);
                } catch (Exception e) {
                    logger.error(e);
                    throw new KDException(e.getMessage());
                }
            } else {
                throw new KDException(String.format(ResManager.loadKDString("文件“%s”无法识别为excel文件，请重新打包进行传输同步或联系管理员进行处理。",
                    "ExcelResolveHelper_0", "sys-ricc-platform", new Object[0]), fileName));
            }
        }
        return dataList;
    }

    private static void handleData(InputStream inputStream, Map<Integer, String> titleMap, Map<Integer, String> fieldsMap,
        List<Map<Integer, Object>> rowList, List<Map<String, Object>> dataList, String entityNumber) throws Exception {
        ExcelReader excelReader = new ExcelReader();
        excelReader.read(inputStream, new CompareDataSheetHandler(fieldsMap,
                titleMap, rowList, entityNumber));
        // A workbook that yields no rows adds nothing to dataList.
        if (CollectionUtils.isNotEmpty(rowList)) {
            dealRowFieldMappping(fieldsMap, rowList, dataList, entityNumber);
            rowList.clear();
        }
    }

    /**
     * Each row gives one map, even when none of its columns are mapped, so dataList has exactly
     * one entry per row read. Columns missing from fieldsMap are ignored.
     */
    private static void dealRowFieldMappping(Map<Integer, String> fieldsMap,
        List<Map<Integer, Object>> rowList, List<Map<String, Object>> dataList, String entityNumber) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        rowList.forEach(rowMap -> {
            Map<String, Object> data = new HashMap<>();
            for (Entry<Integer, Object> row : rowMap.entrySet()) {
                //对每一行内的列数据进行转换
                if (fieldsMap.containsKey(row.getKey())) {
                    //只处理有字段映射的列
                    IDataEntityProperty prop = dataEntityType.getProperty(String.valueOf(fieldsMap.get(row.getKey())));
                    // Fallback lookup: "org.number" resolves property "org", and "org_id" also
                    // resolves "org". A field with a dot takes the dot rule even if it also ends
                    // in "_id". If nothing resolves, dealProp stores the raw cell value.
                    if (prop == null) {
                        String field = fieldsMap.get(row.getKey());
                        if (field.contains(SIGN)) {
                            prop = dataEntityType.findProperty(field.substring(0, field.lastIndexOf('.')));
                        } else if (field.endsWith("_id")) {
                            prop = dataEntityType.findProperty(field.substring(0, field.lastIndexOf('_')));
                        }
                    }
                    dealProp(fieldsMap, row, prop, data);
                }
            }
            dataList.add(data);
        });
    }

    /**
     * The first matching type check wins, so the order of the branches matters. The "id" key is
     * used only by branches that write under key directly; the admin division, combo, boolean,
     * multilingual, basedata and entry handlers build their own keys from the field. A null cell
     * is stored before any type check, so a null "org.id" column lands as "id": null.
     */
    private static void dealProp(Map<Integer, String> fieldsMap, Entry<Integer, Object> row, IDataEntityProperty prop,
        Map<String, Object> data) {
        String key = fieldsMap.get(row.getKey());
        if (key.endsWith(".id") || key.endsWith("_id")) {
            key = "id";
        }
        if (row.getValue() == null) {
            data.put(key, null);
        } else if (prop instanceof AdminDivisionProp) {
            //行政区划列
            dealAdminDivisionProp(fieldsMap, row, data);
        } else if (prop instanceof ComboProp) {
            //枚举下拉（多选）
            dealComboProp(fieldsMap, row, prop, data);
        } else if (prop instanceof BooleanProp) {
            //布尔值
            dealBooleanProp(fieldsMap, row, data);
        } else if (prop instanceof MuliLangTextProp) {
            //多语文本值
            dealMuliLangTextProp(fieldsMap, row, data);
        } else if (prop instanceof BasedataProp) {
            //基础资料
            dealBaseDataProp(fieldsMap, row, (BasedataProp) prop, data);
        } else if (prop instanceof EntryProp) {
            //单据体分录行
            dealEntryProp(fieldsMap, row, prop, data);
        } else if (prop instanceof DateTimeProp) {
            //日期时间类型
            if (prop instanceof CreateDateProp || prop instanceof ModifyDateProp) {
                // The cell must be a String here. A value like "10:20:30:123", with three
                // characters after the last colon, becomes "10:20:30.123" and is stored as text.
                // "10:20:30" has two characters after the last colon, so it goes through D.t.
                String value = (String) row.getValue();
                int index = value.lastIndexOf(":");
                if (index > 0 && value.substring(index + 1).length() == 3) {
                    data.put(key, value.substring(0, index) + "." + value.substring(index + 1));
                } else {
                    data.put(key, D.t(row.getValue()));
                }
            } else {
                data.put(key, D.t(row.getValue()));
            }
        } else if (prop instanceof TimeProp) {
            //时间类型 date to second
            data.put(key, TimeProp.timeToSecond(row.getValue(), key));
        } else if (prop instanceof DecimalProp) {
            // The cell must be a numeric String; other text makes the BigDecimal constructor throw
            // NumberFormatException.
            int scale = ((DecimalProp)prop).getScale();
            // The value is rounded half up to the field's scale. With scale 2, "1.5" becomes 1.50
            // and "1.235" becomes 1.24.
            BigDecimal bigDecimal = new BigDecimal((String) row.getValue()).setScale(scale, RoundingMode.HALF_UP);
            data.put(key, bigDecimal);
        } else if (prop instanceof MulBasedataProp) {
            //多选基础资料
            dealMulBasedata(row, prop, data, key);
        } else {
            //其他字段类型无需处理
            data.put(key, row.getValue());
        }
    }

    //多选基础资料数据处理
    private static void dealMulBasedata(Entry<Integer, Object> row, IDataEntityProperty prop, Map<String, Object> data,
        String key) {
        // Column "users.number" with cell "a,b" gives users = [{number:a},{number:b}]. Parts are
        // not trimmed, so "a, b" keeps the leading space. When the sub-field is the property's
        // display prop, each part is wrapped in a map keyed by the current language name. This
        // happens only if the property's display-name map has that language; otherwise the entry
        // gets no value for that column.
        String value = (String) row.getValue();
        String[] splitValue = value.split(",");
        String[] splitKey = key.split("\\.");
        String valueKey = splitKey[splitKey.length - 1];
        // For a key like "a.b.c", preKey is "a" and valueKey is "c", and the middle part is not
        // used.
        String preKey = splitKey[0];
        // A later column of the same multi-select basedata fills the entries already built, by
        // position. Entries past its last comma-separated part are left as they are.
        if (data.containsKey(preKey)) {
            List<Map<String, Object>> dataList = (List<Map<String, Object>>) data.get(preKey);
            for (int index = 0; index < Math.min(dataList.size(), splitValue.length); index++) {
                if (valueKey.equals(((MulBasedataProp) prop).getDisplayProp())) {
                    Set<String> valueKeySet = prop.getDisplayName().keySet();
                    for (String keyValue : valueKeySet
                    ) {
                        if (keyValue.equals(RequestContext.get().getLang().name())) {
                            Map<String, Object> valueMap = new HashMap<>();
                            valueMap.put(keyValue, splitValue[index]);
                            dataList.get(index).put(valueKey, valueMap);
                            break;
                        }
                    }
                } else {
                    dataList.get(index).put(valueKey, splitValue[index]);
                }
            }
        } else {
            List<Map<String, Object>> dataList = new ArrayList<>(splitValue.length);
            for (String valueData : splitValue
            ) {
                Map<String, Object> valueMap = new HashMap<>();
                if (valueKey.equals(((MulBasedataProp) prop).getDisplayProp())) {
                    Set<String> valueKeySet = prop.getDisplayName().keySet();
                    for (String keyValue : valueKeySet
                    ) {
                        if (keyValue.equals(RequestContext.get().getLang().name())) {
                            Map<String, Object> MuliLangvalueMap = new HashMap<>();
                            MuliLangvalueMap.put(keyValue, valueData);
                            valueMap.put(valueKey, MuliLangvalueMap);
                            break;
                        }
                    }
                } else {
                    valueMap.put(valueKey, valueData);
                }
                dataList.add(valueMap);
            }
            data.put(preKey, dataList);
        }
    }

    //单据行数据处理
    private static void dealEntryProp(Map<Integer, String> fieldsMap, Entry<Integer, Object> row, IDataEntityProperty prop,
        Map<String, Object> data) {
        // The cell for an entry column must be a list of sub-rows, each a map from column index to
        // value. Each sub-row becomes a map with seq counted from 1 in list order. Its columns are
        // resolved on the entry's item type by exact name, with the same dot and "_id" fallback,
        // then converted by dealProp, so nested values follow the same rules. A field "entry_id"
        // stores the list under "entry"; the field must contain an underscore.
        List<Map<Integer, Object>> values = (List<Map<Integer, Object>>) row.getValue();
        DynamicObjectType dynamicCollectionItemPropertyType = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
        List<Map<String, Object>> dataList = new LinkedList<>();
        String key = String.valueOf(fieldsMap.get(row.getKey()));
        key = key.substring(0, key.lastIndexOf('_'));
        int seq = 0;
        for (Map<Integer, Object> value : values) {
            Map<String, Object> entryData = new HashMap<>();
            seq++;
            entryData.put("seq", seq);
            for (Entry<Integer, Object> entryMap : value.entrySet()) {
                String field = fieldsMap.get(entryMap.getKey());
                DynamicProperty property = dynamicCollectionItemPropertyType
                    .getProperty(fieldsMap.get(entryMap.getKey()));
                if (property == null) {
                    if (field.contains(SIGN)) {
                        property = dynamicCollectionItemPropertyType
                            .getProperty(field.substring(0, field.lastIndexOf('.')));
                    } else if (field.endsWith("_id")) {
                        property = dynamicCollectionItemPropertyType
                            .getProperty(field.substring(0, field.lastIndexOf('_')));
                    }
                }
                dealProp(fieldsMap, entryMap, property, entryData);
            }
            dataList.add(entryData);
        }
        data.put(key, dataList);
    }

    /**
     * The base entity's metadata is loaded only so a later column can tell whether its sub-field
     * is multilingual. The first column of a basedata is always stored raw. For example,
     * "org.number" then "org.name" gives org = {number: x, name: {lang: y}} when name is
     * multilingual, while "org.name" first gives {name: y}.
     */
    private static void dealBaseDataProp(Map<Integer, String> fieldsMap, Entry<Integer, Object> row,
        BasedataProp prop, Map<String, Object> data) {
        String baseEntityId = prop.getBaseEntityId();
        MainEntityType metaEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
        String field = String.valueOf(fieldsMap.get(row.getKey()));
        // "org.number" gives key "org" and valueKey "number"; without a dot, "org_id" gives key "org"
        // and valueKey "id". Later columns of the same basedata merge into the same map.
        int index = field.contains(SIGN) ? field.lastIndexOf('.') : field.lastIndexOf('_');
        String key = field.substring(0, index);
        String valueKey = field.substring(index + 1);
        // findProperty may return null for an unknown sub-field, and then the value is stored
        // plainly under valueKey.
        IDataEntityProperty baseDataProp = metaEntityType.findProperty(valueKey);
        if (data.containsKey(key)) {
            dealMuliLangProForBaseData(row, data, key, baseDataProp, valueKey);
        } else {
            Map<String, Object> valueMap = new HashMap<>();
            valueMap.put(valueKey, row.getValue());
            data.put(key, valueMap);
        }
    }

    //针对基础资料下的多语文本字段特殊处理
    private static void dealMuliLangProForBaseData(Entry<Integer, Object> row, Map<String, Object> data, String key,
        IDataEntityProperty baseDataProp, String valueKey) {
        // valueMap is the map made by the basedata's first column. If it already has an entry
        // under the language name, that nested map takes the value under the language. Otherwise a
        // new {language: value} map is stored under valueKey.
        Map<String, Object> valueMap;
        valueMap = (Map<String, Object>) data.get(key);
        if (baseDataProp instanceof MuliLangTextProp) {
            String lang = RequestContext.getOrCreate().getLang().name();
            if (valueMap.containsKey(lang)) {
                Map<String, Object> langMap = (Map<String, Object>) valueMap.get(lang);
                langMap.put(lang, row.getValue());
            } else {
                Map<String, Object> MuliLangvalueMap = new HashMap<>();
                MuliLangvalueMap.put(lang, row.getValue());
                valueMap.put(valueKey, MuliLangvalueMap);
            }
        } else {
            valueMap.put(valueKey, row.getValue());
        }
    }

    /**
     * A combo with no items drops the column from data entirely. Stored under the full field name.
     * For a multi-select whose names map to stored values "1" and "3", the result is ",1,3,". When
     * no name matches, a single combo stores "" and a multi-select stores ",".
     */
    private static void dealComboProp(Map<Integer, String> fieldsMap, Entry<Integer, Object> row,
        IDataEntityProperty prop, Map<String, Object> data) {
        List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
        if (items == null || items.isEmpty()) {
            return;
        }
        if (row.getValue() == null) {
            return;
        }
        Set<String> comboValues = getComboValues(prop, (String) row.getValue(), items);
        List<String> comboValueList = new ArrayList<>(comboValues);
        String key = fieldsMap.get(row.getKey());

        // 多选枚举
        boolean isMulCombo = prop instanceof MulComboProp;
        if(isMulCombo){
            comboValueList.add(0, "");
            comboValueList.add(comboValueList.size(), "");
        }
        data.put(key, String.join(",", comboValueList));
    }

    /**
     * The field must contain a dot. A field "name.xx" writes data["name"]["xx"], and later columns
     * with the same prefix add keys to that same map.
     */
    private static void dealMuliLangTextProp(Map<Integer, String> fieldsMap, Entry<Integer, Object> row,
        Map<String, Object> data) {
        String field = String.valueOf(fieldsMap.get(row.getKey()));
        String key = field.substring(0, field.lastIndexOf('.'));
        String valueKey = field.substring(field.lastIndexOf('.') + 1);
        if (data.containsKey(key)) {
            Map<String, Object> valueMap = (Map<String, Object>) data.get(key);
            valueMap.put(valueKey, row.getValue());
        } else {
            Map<String, Object> valueMap = new HashMap<>();
            valueMap.put(valueKey, row.getValue());
            data.put(key, valueMap);
        }

    }

    /**
     * The set is rebuilt on every call. Only the cell is lowercased before the check, so "YES" and
     * "True" give true. Anything outside the set, such as "false", "1" or an empty string, gives
     * false.
     */
    private static void dealBooleanProp(Map<Integer, String> fieldsMap, Entry<Integer, Object> row,
        Map<String, Object> data) {
        Set<String> trueSet = new HashSet<>(
            Arrays.asList(ResManager.loadKDString("是", "ExcelResolveHelper_1", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("真", "ExcelResolveHelper_2", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("勾选", "ExcelResolveHelper_3", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("对", "ExcelResolveHelper_4", "sys-ricc-platform", new Object[0]), "true",
                "yes", "ok"));
        String key = fieldsMap.get(row.getKey());
        data.put(key, trueSet.contains(((String) row.getValue()).toLowerCase()));
    }

    //行政区划处理
    private static void dealAdminDivisionProp(Map<Integer, String> fieldsMap, Entry<Integer, Object> row,
        Map<String, Object> data) {
        // "A/B/C" is looked up as "A_B_C". When the lookup returns a blank result, nothing is
        // written, so the key is absent from data rather than null.
        String fullName = ((String) row.getValue()).replace('/', '_');
        Object adminId = ORMUtil.getAdminDivisionByName(fullName);
        String key = fieldsMap.get(row.getKey());
        if (StringUtils.isNotBlank(adminId)) {
            data.put(key, adminId);
        }
    }

    /**
     * Maps comma-separated display names to stored combo values, keeping first-seen order and
     * dropping duplicates. With items Red→1 and Blue→2, a multi-select cell "Red,Blue,Red,Pink"
     * gives {1,2}, while a single combo reads only the first part, so "Red,Blue" gives {1}. Parts
     * are not trimmed, so " Blue" matches nothing.
     */
    public static Set<String> getComboValues(IDataEntityProperty prop, String val, List<ValueMapItem> items) {
        List<String> cellValueSplit = Arrays.asList(val.split(","));
        Set<String> values = new LinkedHashSet<>();
        boolean isMulCombo = prop instanceof MulComboProp;
        if (isMulCombo) {
            for (String cellValue : cellValueSplit) {
                findAndInsertComboValue(items, values, cellValue);
            }
        } else {
            String cellValue = cellValueSplit.get(0);
            findAndInsertComboValue(items, values, cellValue);
        }
        return values;
    }

    /**
     * Compares the cell with each item name's locale value; only the first matching item's value
     * is added, and an unmatched cell adds nothing.
     */
    private static void findAndInsertComboValue(List<ValueMapItem> items, Set<String> values, String cellValue) {
        Optional<ValueMapItem> optionalValueMapItem = items.stream()
            .filter(item -> StringUtils.equals(cellValue, item.getName().getLocaleValue())).findFirst();
        optionalValueMapItem.ifPresent(valueMapItem -> values.add(valueMapItem.getValue()));
    }
}

/*
 * Implements a sub data packet as one JSON document. Export loads the selected rows in batches of
 * 500 and converts each into a data map plus a base data map of [entity, field, id, number]. It
 * writes everything to one file in the caller's local directory. Import reads that file, or the
 * first entry of a zip, and rebuilds objects field by field. It matches existing rows on key
 * fields and saves in batches, recording errors instead of stopping. Subclasses adjust this
 * through the protected hooks for entity number, batch size, key fields, transaction type and
 * callbacks around export and import.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.Propagation;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.impt.JsonResolveHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * json 子数据包：导出时把选中数据写为 json 文件，导入时按关键字段保存文件中的数据。
 * 文件内容为 {"entityType": 实体编码, 数据id: {"data": 字段值（基础资料为 字段_id）, "bd": {基础资料字段: [实体, 字段, id, 编码]}}}
 */
public class JsonDataPacketImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(JsonDataPacketImpl.class);

    /**
     * Key of the entity number entry, stored beside the data ids in the same top-level object;
     * import removes it before treating the remaining keys as ids.
     */
    protected static final String ENTITY_TYPE = "entityType";

    /**
     * Rows loaded per query during export; progress is reported after each batch.
     */
    private static final int EXPORT_BATCH_SIZE = 500;

    /**
     * 保存方式：SAVE 直接保存，SAVE_OPERATE 执行保存操作（含操作插件与校验）
     */
    public enum BatchSaveType {
        /**
         * SAVE reports every packet id of the batch as saved. SAVE_OPERATE reports only ids whose
         * objects appear among the operation's successful keys.
         */
        SAVE, SAVE_OPERATE
    }

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        // The default export reads selected rows as long primary keys.
        return jsonExportPacket(sdpInputParams, true);
    }

    /**
     * 把选中数据写为 json 文件
     *
     * @param longPk 选中行的主键是否为长整数：是时按 long 主键取数，否则按字符串主键
     */
    protected SdpOutputParams jsonExportPacket(SdpInputParams sdpInputParams, boolean longPk) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        String entityNumber = getEntityNumber(sdpInputParams.getParam());
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        String entityName = entityType.getDisplayName().getLocaleValue();
        // The helper returns a map holding the ids under ids and a text summary under
        // selectedInfo, which is passed on to the output. The ids are a primitive long array for
        // long keys and an object array otherwise.
        Map<String, Object> selected = longPk ? CommonUtil.getLongArrByRowCollection(selectRows, entityName)
                : CommonUtil.getStrArrByRowCollection(selectRows, entityName);
        Object[] pks = longPk ? Arrays.stream((long[]) selected.get("ids")).boxed().toArray() : (Object[]) selected.get("ids");
        Map<String, Object> contentMap = new LinkedHashMap<>();
        contentMap.put(ENTITY_TYPE, entityNumber);
        // Batches cover the ids in order. With 1200 ids they are 0-499, 500-999 and 1000-1199, and
        // progress is reported as 500, 1000 and 1200 of 1200.
        for (int start = 0; start < pks.length; start += EXPORT_BATCH_SIZE) {
            DynamicObject[] batchData = BusinessDataServiceHelper.load(
                    Arrays.copyOfRange(pks, start, Math.min(pks.length, start + EXPORT_BATCH_SIZE)), entityType);
            // Subclasses can adjust the loaded objects before conversion, and edit or add entries
            // in the batch map before it is merged into the file content.
            beforeConvertToMap(batchData);
            Map<String, Object> batchContentMap = new LinkedHashMap<>();
            for (DynamicObject data : batchData) {
                // Keys are primary keys as strings; the LinkedHashMap keeps the entity type first,
                // followed by rows in the order load returned them.
                batchContentMap.put(String.valueOf(data.getPkValue()), convertToMap(data));
            }
            afterBatchExport(batchData, batchContentMap);
            contentMap.putAll(batchContentMap);
            ScheduleUtil.addPacketFeedbackProgress(sdpInputParams.getAddPacketProgress(), pks.length, start + batchData.length);
        }
        // The file name joins the entity number and the current time in milliseconds, inside the
        // directory the caller created.
        String fileName = entityNumber + "_" + System.currentTimeMillis() + ".json";
        String fullFilePath = sdpInputParams.getLocalPath() + File.separator + fileName;
        try {
            FileUtils.writeStr2File(fullFilePath, JSON.toJSONString(contentMap));
        } catch (IOException e) {
            logger.error("json 子数据包写入文件出错", e);
            return sdpOutputParams.setSuccess(false).append(String.format(ResManager.loadKDString("%1$s数据写入文件出错 %2$s",
                    "JsonDataPacketImpl_0", "sys-ricc-business"), entityNumber, e.getMessage()), e);
        }
        sdpOutputParams.setExportFilePath(fullFilePath);
        sdpOutputParams.setSelectedInfo((String) selected.get("selectedInfo"));
        return sdpOutputParams;
    }

    /**
     * 导入 fileUrl 指向的子数据包文件（json 或 zip），按批保存（getImportTransactionType 给出一批的事务）；一批失败时记录错误并继续下一批
     */
    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        beforeImportPacket(sdpInputParams, sdpOutputParams);
        if (!sdpOutputParams.isSuccess()) {
            return sdpOutputParams;
        }
        String fileUrl = (String) sdpInputParams.getParam().get("fileUrl");
        JSONObject dataMap;
        try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            // The file is read as a zip only when its URL ends in .zip; otherwise the stream is
            // parsed directly as JSON.
            dataMap = readPacket(inputStream, fileUrl.endsWith(".zip"));
        } catch (IOException e) {
            logger.error("json 子数据包读取文件出错", e);
            return sdpOutputParams.setSuccess(false).append(String.format(CommonConstant.getImportFileErrorTip(), fileUrl), e);
        }
        // With the entity type removed only data ids remain, and the ordered parse keeps them in
        // file order, so batches follow the packet order.
        String entityType = (String) dataMap.remove(ENTITY_TYPE);
        List<String> ids = new ArrayList<>(dataMap.keySet());
        int batchSize = getImportBatchSize();
        int successCount = 0;
        for (int start = 0; start < ids.size(); start += batchSize) {
            Set<String> batchIds = new LinkedHashSet<>(ids.subList(start, Math.min(ids.size(), start + batchSize)));
            // When propagation is not REQUIRED the resource is null, which try-with-resources
            // skips, so no transaction wraps the batch.
            try (TXHandle tx = getImportTransactionType() == Propagation.REQUIRED ? TX.required() : null) {
                // Save errors are caught and recorded inside synOnBatchResumeMode, which then
                // returns an empty list. A failed batch therefore adds nothing to successCount,
                // and the loop moves on.
                List<Object> savedIds = synOnBatchResumeMode(sdpOutputParams, dataMap, entityType, batchIds, getKeyFields(),
                        BatchSaveType.SAVE_OPERATE);
                try {
                    if (!savedIds.isEmpty()) {
                        afterBatchImport(savedIds, dataMap, sdpOutputParams);
                        afterBatchImportForSpecial(savedIds, dataMap, sdpOutputParams);
                    }
                    successCount += savedIds.size();
                } catch (RuntimeException e) {
                    if (tx != null) {
                        tx.markRollback();
                    }
                    appendError(sdpOutputParams, e);
                }
            }
            ScheduleUtil.addPacketFeedbackProgress(sdpInputParams.getAddPacketProgress(), ids.size(), start + batchIds.size());
        }
        // Success needs every id saved and no error text. With 250 ids where the second batch of
        // 100 throws, successCount is 150, failedCount is 100 and success is false.
        sdpOutputParams.setSuccess(successCount == ids.size() && sdpOutputParams.getError().length() == 0);
        sdpOutputParams.getParam().put("successCount", successCount);
        sdpOutputParams.getParam().put("failedCount", ids.size() - successCount);
        return sdpOutputParams;
    }

    /**
     * For zip packets only the first entry is read, fully into memory, before parsing;
     * OrderedField keeps ids and fields in file order.
     */
    private static JSONObject readPacket(InputStream inputStream, boolean zip) throws IOException {
        if (zip) {
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            zipInputStream.getNextEntry();
            inputStream = new ByteArrayInputStream(zipInputStream.readAllBytes());
        }
        return JSON.parseObject(FileUtils.inputStreamToString(inputStream), Feature.OrderedField);
    }

    private static void appendError(SdpOutputParams sdpOutputParams, RuntimeException e) {
        sdpOutputParams.setSuccess(false);
        // String.valueOf turns a null message into the text null.
        String msg = String.valueOf(e.getMessage());
        // 插件抛出前可能已写入同一提示
        sdpOutputParams.append(sdpOutputParams.getError().indexOf(msg) < 0 ? msg : "", e);
    }

    /**
     * 保存一批数据，失败时记录错误后返回，不中断后续批次
     *
     * @return 保存成功的数据在包中的 id
     */
    public List<Object> synOnBatchResumeMode(SdpOutputParams sdpOutputParams, JSONObject dataMap, String entityType,
                                             Set<String> ids, String keyFields, BatchSaveType batchSaveType) {
        // Entries are copied in the order of ids, so saved ids come back in that order.
        Map<String, Object> entityData = new LinkedHashMap<>();
        ids.forEach(id -> entityData.put(id, dataMap.get(id)));
        try {
            return importBatch(entityType, entityData, sdpOutputParams, keyFields, batchSaveType);
        } catch (RuntimeException e) {
            logger.error(entityType + " 子数据包导入出错", e);
            appendError(sdpOutputParams, e);
            return new ArrayList<>();
        }
    }

    /**
     * 保存实体的数据
     *
     * @param idList     主实体数据 id
     * @param entityData 数据 id 与其数据 {data, bd}
     * @param keyFields  匹配已有数据的关键字段，如 ",number,basedata_id"
     * @return 保存成功的条数
     */
    protected int batchImportSave(String entity, List<Object> idList, Map<String, Object> entityData,
                                  SdpOutputParams sdpOutputParams, String keyFields, BatchSaveType batchSaveType) {
        // Counts the packet ids that importBatch reports as saved.
        return importBatch(entity, entityData, sdpOutputParams, keyFields, batchSaveType).size();
    }

    private List<Object> importBatch(String entity, Map<String, Object> entityData, SdpOutputParams sdpOutputParams,
                                     String keyFields, BatchSaveType batchSaveType) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> keys = new ArrayList<>();
        // Key fields are split on commas, blank parts are dropped and spaces trimmed, and a blank
        // string falls back to id. For ",number,basedata_id" the keys are number and basedata_id.
        for (String key : (StringUtils.isBlank(keyFields) ? "id" : keyFields).split(",")) {
            if (StringUtils.isNotBlank(key)) {
                keys.add(key.trim());
            }
        }
        List<DynamicObject> dataList = new ArrayList<>();
        List<Object> packetIds = new ArrayList<>();
        for (Map.Entry<String, Object> entry : entityData.entrySet()) {
            Map<String, Object> content = (Map<String, Object>) entry.getValue();
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
            fill(data, (Map<String, Object>) content.get("data"), (Map<String, Object>) content.get("bd"));
            // Each key becomes an equality filter on the value just filled into the new object. A
            // row found in the current data center lends its primary key, so the save updates that
            // row instead of inserting one.
            QFilter[] keyFilters = keys.stream().map(key -> new QFilter(key, "=", data.get(key))).toArray(QFilter[]::new);
            DynamicObject exist = BusinessDataServiceHelper.loadSingle(entity, keyFilters);
            if (exist != null) {
                data.setPkValue(exist.getPkValue());
            }
            dataList.add(data);
            packetIds.add(entry.getKey());
        }
        DynamicObject[] dataArr = dataList.toArray(new DynamicObject[0]);
        if (batchSaveType == BatchSaveType.SAVE) {
            SaveServiceHelper.save(dataArr);
            return packetIds;
        }
        // Every error or validation message from the operation is appended to the output, one per
        // line.
        OperationResult result = SaveServiceHelper.saveOperate(entity, dataArr, OperateOption.create());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sdpOutputParams.append(info.getMessage()).append('\n');
        }
        List<Object> savedIds = new ArrayList<>();
        Set<String> savedPks = new LinkedHashSet<>();
        // Keys are compared as strings, so long and string keys both match. Positions in dataArr
        // line up with packetIds because the same loop filled both lists.
        result.getSuccessPkIds().forEach(pk -> savedPks.add(String.valueOf(pk)));
        for (int i = 0; i < dataArr.length; i++) {
            if (savedPks.contains(String.valueOf(dataArr[i].getPkValue()))) {
                savedIds.add(packetIds.get(i));
            }
        }
        return savedIds;
    }

    /**
     * 用包中的字段值填充数据；基础资料先按编码在当前数据中心查找，找不到时用包中的 id
     */
    private static void fill(DynamicObject data, Map<String, Object> values, Map<String, Object> bdMap) {
        // Walks every property of the object's type and dispatches on its kind. Entry rows recurse
        // with no base data map, so their references come only from field_id values.
        DynamicObjectType type = data.getDynamicObjectType();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof BasedataProp) {
                List<Object> bd = bdMap == null ? null : (List<Object>) bdMap.get(name);
                // When the packet has a bd entry for the field, the reference is looked up by code
                // first; otherwise the raw field_id value is used. Either id is then converted to
                // the referenced entity's key type.
                Object refId = bd == null ? values.get(name + "_id") : findIdByNumber(((BasedataProp) property).getBaseEntityId(), bd);
                data.set(name + "_id", idOf(((BasedataProp) property).getBaseEntityId(), refId));
            } else if (property instanceof MulBasedataProp && values.get(name) != null) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(name);
                for (Object refId : (Collection<Object>) values.get(name)) {
                    rows.addNew().set("fbasedataid_id", idOf(((MulBasedataProp) property).getBaseEntityId(), refId));
                }
            } else if (property instanceof EntryProp && values.get(name) != null) {
                DynamicObjectCollection rows = data.getDynamicObjectCollection(name);
                for (Object row : (Collection<Object>) values.get(name)) {
                    fill(rows.addNew(), (Map<String, Object>) row, null);
                }
            } else if (values.containsKey(name)) {
                data.set(name, valueOf(property, values.get(name)));
            }
        }
    }

    private static Object findIdByNumber(String entity, List<Object> bd) {
        // The bd list is [entity, field, id, number]. The number is used only when the target
        // entity has a number property and a row with it exists. Otherwise the packet id at index
        // 2 is returned, or null for a shorter list.
        Object number = bd.size() > 3 ? bd.get(3) : null;
        if (number != null && EntityMetadataCache.getDataEntityType(entity).getProperty("number") != null) {
            DynamicObject exist = BusinessDataServiceHelper.loadSingle(entity, new QFilter("number", "=", number).toArray());
            if (exist != null) {
                return exist.getPkValue();
            }
        }
        return bd.size() > 2 ? bd.get(2) : null;
    }

    private static Object idOf(String entity, Object id) {
        // Ids become Long only for entities with a long primary key, so "123" becomes 123L there;
        // null and empty strings pass through unchanged.
        boolean longPk = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey() instanceof LongProp;
        return id == null || "".equals(id) || !longPk ? id : Long.valueOf(id.toString());
    }

    /**
     * Converts JSON values back to the property type. Long, integer and decimal values go through
     * their string form, and date-times come from epoch milliseconds. Non-Boolean booleans are
     * true only for 1 or true. Anything else, such as a date already given as text, is returned as
     * is.
     */
    private static Object valueOf(IDataEntityProperty property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof LongProp) {
            return Long.valueOf(value.toString());
        }
        if (property instanceof IntegerProp) {
            return Integer.valueOf(value.toString());
        }
        if (property instanceof DecimalProp) {
            return new BigDecimal(value.toString());
        }
        if (property instanceof DateTimeProp && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (property instanceof BooleanProp && !(value instanceof Boolean)) {
            return "1".equals(value.toString()) || "true".equals(value.toString());
        }
        return value;
    }

    /**
     * 数据转为 {data: 字段值, bd: 基础资料字段的 [实体, 字段, id, 编码]}
     */
    protected Map<String, Object> convertToMap(DynamicObject data) {
        Map<String, Object> bdMap = new LinkedHashMap<>();
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("data", toDataMap(data, bdMap));
        content.put("bd", bdMap);
        return content;
    }

    /**
     * Base data fields are written as field_id holding the referenced key. When bdMap is given
     * they are also recorded as [entity, field, id as text, number or null]. Multi base data
     * becomes a list of referenced ids, and entries become lists of row maps built without bdMap.
     */
    private static Map<String, Object> toDataMap(DynamicObject data, Map<String, Object> bdMap) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : data.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            if (property instanceof BasedataProp) {
                DynamicObject ref = data.getDynamicObject(name);
                values.put(name + "_id", ref == null ? null : ref.getPkValue());
                if (ref != null && bdMap != null) {
                    String number = ref.containsProperty("number") ? ref.getString("number") : null;
                    bdMap.put(name, new ArrayList<>(Arrays.asList(((BasedataProp) property).getBaseEntityId(), name,
                            String.valueOf(ref.getPkValue()), number)));
                }
            } else if (property instanceof MulBasedataProp) {
                List<Object> refIds = new ArrayList<>();
                data.getDynamicObjectCollection(name).forEach(row -> refIds.add(row.get("fbasedataid_id")));
                values.put(name, refIds);
            } else if (property instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                data.getDynamicObjectCollection(name).forEach(row -> rows.add(toDataMap(row, null)));
                values.put(name, rows);
            } else {
                values.put(name, data.get(name));
            }
        }
        return values;
    }

    /**
     * 比较源数据与目标数据
     */
    @Override
    public Map<String, Object> compareData(Map<String, Object> params) {
        return DataCompareHelper.generalCompareDataImpl(params);
    }

    /**
     * 把 json 数据包文件（fileUrl，配置项 itemId）解析为对比数据：selectCount、selectDatas、keyFields
     */
    @Override
    public Map<String, Object> parseUrlData(Map<String, Object> params) {
        Map<String, Object> resultMap = new HashMap<>(4);
        // Both fileUrl and itemId must be present; a missing one yields success false with a
        // message rather than an exception.
        if (StringUtils.isBlank(params.get("fileUrl")) || StringUtils.isBlank(params.get("itemId"))) {
            resultMap.put("success", false);
            resultMap.put("errMessage", ResManager.loadKDString("fileUrl或itemId为空", "JsonDataPacketImpl_1", "sys-ricc-business"));
            return resultMap;
        }
        // itemId must arrive as a Long, since it is cast directly.
        Long configItemId = (Long) params.get("itemId");
        try {
            List<Map<String, Object>> data = JsonResolveHelper.resolveJsonFile((String) params.get("fileUrl"), configItemId);
            Map<String, Object> dataMap = new HashMap<>(4);
            dataMap.put("selectCount", data.size());
            dataMap.put("selectDatas", data);
            dataMap.put("keyFields", ConfigItemHelper.buildKeyFields(configItemId));
            resultMap.put("data", dataMap);
            resultMap.put("success", true);
        } catch (Exception e) {
            resultMap.put("success", false);
            resultMap.put("errMessage", e.getMessage());
        }
        return resultMap;
    }

    /**
     * 导出的数据转为 map 前调用
     */
    protected void beforeConvertToMap(DynamicObject[] batchData) {
        // 默认不处理
    }

    /**
     * 一批数据转为 map 后调用，batchContentMap 为 数据id -> {data, bd}
     */
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
        // 默认不处理
    }

    /**
     * 导入前调用，置 sdpOutputParams 为失败时不导入
     */
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        // 默认不校验
    }

    /**
     * 一批数据保存后调用
     */
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        // 默认不处理
    }

    /**
     * 一批数据保存后、afterBatchImport 之后调用
     */
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        // 默认不处理
    }

    /**
     * 导出的实体，默认为参数 entitynumber
     */
    protected String getEntityNumber(Map<String, Object> customParam) {
        return (String) customParam.get("entitynumber");
    }

    /**
     * Number of packet ids saved per batch during import, and so per transaction when one is used.
     */
    protected int getImportBatchSize() {
        return 100;
    }

    /**
     * 导入一批数据时的事务：REQUIRED 时一批的保存与其导入后处理在同一事务中，处理抛出异常时回滚；默认无事务
     */
    protected Propagation getImportTransactionType() {
        return null;
    }

    /**
     * 导入时匹配已有数据的关键字段
     */
    protected String getKeyFields() {
        // By default existing rows are matched on the packet's own primary key, so imported rows
        // update rows with the same id.
        return "id";
    }
}

/*
 * Exports linked sub-entity records with each main record of a JSON data packet and imports them
 * back. On export, afterBatchExport handles each mapping from getSubEntityList in turn. It
 * collects the main records' link values, loads every sub record whose link field holds one of
 * them, groups those records back by main id and stores them under the main content's subData map.
 * On import, afterBatchImportForSpecial takes the same mappings in list order. It merges the
 * subData of all imported main ids for one sub entity and saves them in one batch, raising an
 * error when fewer records save than were read.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 带子实体的 json 子数据包：每条主数据的关联子实体数据导出到 subData 下，导入主数据后再导入子实体数据。
 * subData 结构为 {子实体编码: {子数据id: {data, bd}}}
 */
public abstract class JsonSupportSubEntityImpl extends JsonDataPacketImpl {

    /**
     * 子实体与主实体的关联：子实体的 subLinkField 等于主数据的 mainLinkField
     */
    public static class EntityMappingInfo {
        private final String entityNumber;
        private final String mainLinkField;
        private final String subLinkField;
        /**
         * Key fields handed to batchImportSave on import; the three-argument constructor sets them
         * to "id".
         */
        private final String keyFields;
        /**
         * Save mode handed to batchImportSave; constructors that don't take one use SAVE_OPERATE.
         */
        private final BatchSaveType batchSaveType;

        public EntityMappingInfo(String entityNumber, String mainLinkField, String subLinkField) {
            this(entityNumber, mainLinkField, subLinkField, "id");
        }

        public EntityMappingInfo(String entityNumber, String mainLinkField, String subLinkField, String keyFields) {
            this(entityNumber, mainLinkField, subLinkField, keyFields, BatchSaveType.SAVE_OPERATE);
        }

        public EntityMappingInfo(String entityNumber, String mainLinkField, String subLinkField, String keyFields,
                                 BatchSaveType batchSaveType) {
            this.entityNumber = entityNumber;
            this.mainLinkField = mainLinkField;
            this.subLinkField = subLinkField;
            this.keyFields = keyFields;
            this.batchSaveType = batchSaveType;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public String getMainLinkField() {
            return mainLinkField;
        }

        public String getSubLinkField() {
            return subLinkField;
        }

        public String getKeyFields() {
            return keyFields;
        }

        public BatchSaveType getBatchSaveType() {
            return batchSaveType;
        }
    }

    /**
     * Used on both export and import. Each mapping writes one key, its entity number, under
     * subData, so two mappings with the same entity number overwrite each other's export.
     */
    protected abstract List<EntityMappingInfo> getSubEntityList();

    @Override
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
        for (EntityMappingInfo entityMappingInfo : getSubEntityList()) {
            buildData(batchContentMap, getBatchSubContentMap(batchData, batchContentMap, entityMappingInfo),
                    entityMappingInfo.getEntityNumber());
        }
    }

    /**
     * @return 主数据id -> (子数据id -> 子数据内容)
     */
    protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData,
                                                                     Map<String, Object> batchContentMap, EntityMappingInfo entityMappingInfo) {
        // Keyed by the main record's primary key as a string, in batch order, and each list holds
        // just that record's main link value. For example, main record 1001 with mainLinkField id
        // gives {"1001": [1001]}.
        Map<String, List<Object>> mainIdToLinkValues = new LinkedHashMap<>(batchData.length);
        for (DynamicObject data : batchData) {
            List<Object> linkValues = new ArrayList<>(1);
            linkValues.add(data.get(entityMappingInfo.getMainLinkField()));
            mainIdToLinkValues.put(String.valueOf(data.getPkValue()), linkValues);
        }
        Map<String, Object> batchSubDataMap =
                batchExportData(entityMappingInfo.getEntityNumber(), entityMappingInfo.getSubLinkField(), mainIdToLinkValues);
        return getMainIdAndSubDataMap(entityMappingInfo.getSubLinkField(), mainIdToLinkValues, batchSubDataMap);
    }

    /**
     * 导出子实体中 linkField 取值为主数据关联值的数据
     *
     * @param mainIdToLinkValues 主数据id -> 关联值
     * @return 子数据id -> 子数据内容 {data, bd}
     */
    protected Map<String, Object> batchExportData(String subEntity, String linkField, Map<String, List<Object>> mainIdToLinkValues) {
        // All main link values go into one in-filter for the whole batch. A value shared by
        // several main records appears more than once, which doesn't change the result because
        // subDataMap is keyed by sub id.
        List<Object> linkValues = new ArrayList<>();
        mainIdToLinkValues.values().forEach(linkValues::addAll);
        Map<String, Object> subDataMap = new LinkedHashMap<>();
        QFilter linkFilter = new QFilter(linkField, "in", linkValues);
        // Each loaded record is turned into its exported content by convertToMap and keyed by its
        // primary key as a string.
        for (DynamicObject subData : BusinessDataServiceHelper.load(subEntity, "id", linkFilter.toArray())) {
            subDataMap.put(String.valueOf(subData.getPkValue()), convertToMap(subData));
        }
        return subDataMap;
    }

    /**
     * 按子数据的 linkField 取值把子数据分到主数据下
     */
    protected Map<String, Map<String, Object>> getMainIdAndSubDataMap(String linkField, Map<String, List<Object>> mainIdToLinkValues,
                                                                      Map<String, Object> batchSubDataMap) {
        // Every main id gets an entry, possibly an empty map, and buildData later drops the empty
        // ones. Each main id scans all sub records, so the work grows with main count times sub
        // count.
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(mainIdToLinkValues.size());
        mainIdToLinkValues.forEach((mainId, linkValues) -> {
            // Values are compared as strings, so a Long link value 1001 matches a sub field read
            // back either as the string "1001" or as the number 1001.
            Set<String> values = linkValues.stream().map(String::valueOf).collect(Collectors.toSet());
            Map<String, Object> subContent = new LinkedHashMap<>();
            batchSubDataMap.forEach((subId, content) -> {
                Map<String, Object> data = (Map<String, Object>) ((Map<String, Object>) content).get("data");
                // A reference field may be exported under its own name or with the _id suffix. The
                // plain name wins whenever the key is present, even if its value is null. For
                // example, linkField cgnumber with data {cgnumber_id: 1001} reads 1001.
                Object linkValue = data.containsKey(linkField) ? data.get(linkField) : data.get(linkField + "_id");
                // A sub record whose value matches several main records is copied under each of
                // them.
                if (values.contains(String.valueOf(linkValue))) {
                    subContent.put(subId, content);
                }
            });
            result.put(mainId, subContent);
        });
        return result;
    }

    /**
     * 把子数据放到主数据的 subData 下
     */
    protected void buildData(Map<String, Object> batchContentMap, Map<String, Map<String, Object>> subContentMap, String subEntity) {
        // Main ids missing from batchContentMap are skipped, and so are mains with no sub records,
        // so subData only appears on main records that have at least one.
        subContentMap.forEach((mainId, subContent) -> {
            Map<String, Object> mainContent = (Map<String, Object>) batchContentMap.get(mainId);
            // subData is created on first use and shared by all mappings, each adding its own
            // entity number as a key.
            if (mainContent != null && !subContent.isEmpty()) {
                ((Map<String, Object>) mainContent.computeIfAbsent("subData", k -> new LinkedHashMap<>())).put(subEntity, subContent);
            }
        });
    }

    @Override
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        // Sub entities are saved one mapping at a time; an exception from one mapping stops the
        // mappings after it.
        for (EntityMappingInfo subEntityInfo : getSubEntityList()) {
            subEntityImport(idList, dataMap, outputParams, subEntityInfo);
        }
    }

    /**
     * 导入主数据的子实体数据，有未保存成功的数据时抛出异常
     */
    protected void subEntityImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams,
                                   EntityMappingInfo subEntityInfo) {
        String entityNumber = subEntityInfo.getEntityNumber();
        Map<String, Object> entityDataMap = new LinkedHashMap<>();
        for (Object id : idList) {
            // Expects every id in idList to have an entry in dataMap under its string form. Main
            // records without subData, or without this entity inside it, are skipped.
            Map<String, Object> subDataMap = (Map<String, Object>) ((Map<String, Object>) dataMap.get(id.toString())).get("subData");
            if (subDataMap != null && subDataMap.get(entityNumber) != null) {
                // Sub data of all main records is merged by sub id; if two mains carry the same
                // sub id, the one later in idList wins.
                entityDataMap.putAll((Map<String, Object>) subDataMap.get(entityNumber));
            }
        }
        // With nothing to save for this entity, there is no save call and no count check.
        if (entityDataMap.isEmpty()) {
            return;
        }
        int successCount = batchImportSave(entityNumber, idList, entityDataMap, outputParams, subEntityInfo.getKeyFields(),
                subEntityInfo.getBatchSaveType());
        // Any shortfall fails the whole import. For example, 5 sub records read with 4 saved
        // raises the error naming the entity, 5 and 4.
        if (successCount < entityDataMap.size()) {
            throw new RiccBizException(ResManager.loadKDString("子实体”%1$s“总数 ”%2$s“ 导入成功数量”%3$s“",
                    "JsonSupportSubEntityImpl_0", "sys-ricc-platform", entityNumber, entityDataMap.size(), successCount));
        }
    }
}

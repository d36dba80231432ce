/*
 * Exports and imports base-data control strategy records (entity bd_bddefctrlstrtgy) as JSON data
 * packets, building on the sub-entity support of JsonSupportSubEntityImpl. On export, field-config
 * rows are linked to each main row by base data ID. Control-strategy rows are linked through
 * base-data view records that match both the row's base data and its control view. Import first
 * requires an admin user who also passes DataPacketHelper.checkPermissions. Then, for each main
 * row, it creates or updates the base-data view, checks every rule's control org against the
 * view's orgs, rewrites the view ID in the rule data and batch-saves the rules. After import, the
 * control-plugin cache is updated or cleared for each base data.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.Propagation;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 基础资料管控策略-数据包实现
 *
 */
public class BdCtrlImpl extends JsonSupportSubEntityImpl {

    private static final Log logger = LogFactory.getLog(BdCtrlImpl.class);

    private static final String BD_DEF_CTRL_STRATEGY = "bd_bddefctrlstrtgy";

    private static final String BD_BASE_DATA_VIEW = "bd_basedataview";

    private static final String CTRL_VIEW_ID = "ctrlview_id";

    private static final String BASE_DATA_ID_ID = "basedataid_id";

    private static final String BASE_DATA_ID = "basedata_id";

    private static final String BD_CTRL_STRATEGY = "bd_bdctrlstrtgy";

    private static final String CTRL_VIEW = "ctrlview";

    /**
     * Delegates to the shared JSON export, passing false as the second argument.
     */
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        return jsonExportPacket(sdpInputParams, false);
    }

    /**
     * The field-config sub-entity maps its basedataid_id to the main row's basedata_id. The
     * control-strategy sub-entity has no key mapping, because getBatchSubContentMap gives it
     * custom routing to getControlStrategeDataMap. Its rows are saved with BatchSaveType.SAVE.
     */
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList();
        entityMappingInfoList.add(
                new EntityMappingInfo("bd_ctrlstgyfieldcfg", BASE_DATA_ID_ID, BASE_DATA_ID, ",number,basedata_id"));
        entityMappingInfoList.add(new EntityMappingInfo(BD_CTRL_STRATEGY, null, null, ",basedataview_id,cu",
                JsonDataPacketImpl.BatchSaveType.SAVE));
        return entityMappingInfoList;
    }

    @Override
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        super.beforeImportPacket(sdpInputParams, sdpOutputParams);
        Map<String, Object> param = sdpInputParams.getParam();
        DynamicObject guideInfo = (DynamicObject) param.get("guideInfo");
        String formId = guideInfo.getString("page.number");
        String entityName = guideInfo.getString("name");
        String appId = guideInfo.getString("page.bizappid");
        if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
            String permTips = ResManager.loadKDString("管理员才可以设置管控策略，请添加权限后再试。", "BdCtrlImpl_1", "sys-ricc-business",
                new Object[0]);
            sdpOutputParams.append(permTips).append('\n');
            sdpOutputParams.setSuccess(false);
            return;
        }
        boolean hasPermission = DataPacketHelper.checkPermissions(UserServiceHelper.getCurrentUserId(), appId, formId,
            entityName, sdpOutputParams, "47150e89000000ac");
        sdpOutputParams.setSuccess(hasPermission);
    }

    /**
     * Ignores customParam and always names the same main entity.
     */
    protected String getEntityNumber(Map<String, Object> customParam) {
        return "bd_bddefctrlstrtgy";
    }

    /**
     * A batch size of 1 makes the base import hand over one main record per batch.
     */
    protected int getImportBatchSize() {
        return 1;
    }

    /**
     * Main records are keyed by basedataid_id, the referenced base data.
     */
    protected String getKeyFields() {
        return BASE_DATA_ID_ID;
    }

    /**
     * REQUIRED joins a surrounding transaction if one exists, otherwise it starts one.
     */
    protected Propagation getImportTransactionType() {
        return Propagation.REQUIRED;
    }

    @Override
    protected Map<String, Map<String, Object>> getBatchSubContentMap(DynamicObject[] batchData,
        Map<String, Object> batchContentMap, EntityMappingInfo entityMappingInfo) {
        // Only the control-strategy entity needs the view-based lookup; every other sub-entity
        // uses the parent's mapping.
        String entityNumber = entityMappingInfo.getEntityNumber();
        if (BD_CTRL_STRATEGY.equals(entityNumber)) {
            return getControlStrategeDataMap(batchData);
        }
        return super.getBatchSubContentMap(batchData, batchContentMap, entityMappingInfo);
    }

    /**
     * 基础资料控制策略
     *
     * @param batchData 数据
     * @return key ：主数据ID value 子实体编码:数据ID
     */
    private Map<String, Map<String, Object>> getControlStrategeDataMap(DynamicObject[] batchData) {
        Map<String, List<Object>> viewRelationMainAndSubValueMap = this.getViewRelationMainAndSubValueMap(batchData);
        // This map holds one entry per batch row, even when that row's list is empty, so it is
        // empty only when batchData is empty.
        if (viewRelationMainAndSubValueMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // Exports control-strategy rows whose basedataview_id is among the collected view IDs,
        // then regroups them under each main row ID.
        Map<String, Object> batchSubDataMap =
            this.batchExportData(BD_CTRL_STRATEGY, "basedataview_id", viewRelationMainAndSubValueMap);
        return this.getMainIdAndSubDataMap("basedataview_id", viewRelationMainAndSubValueMap, batchSubDataMap);
    }

    /**
     * 查询基础资料数据包与基础资料视图关系字段值关系
     *
     * @param batchData 基础资料管控策略数据
     * @return 关系Map key:基础资料数据包ID value 基础资料视图关系ID
     */
    private Map<String, List<Object>> getViewRelationMainAndSubValueMap(DynamicObject[] batchData) {
        // The base data values are collected as strings and the control views as longs. This one
        // query then narrows the view records to those matching any base data and any control view
        // in the batch.
        Set<String> entitySet = Arrays.stream(batchData).map(p -> p.getString(BASE_DATA_ID_ID))
            .collect(Collectors.toSet());
        Set<Long> ctlViewSet = Arrays.stream(batchData).map(p -> p.getLong(CTRL_VIEW_ID)).collect(Collectors.toSet());
        QFilter qFilter = new QFilter(BASE_DATA_ID, "in", entitySet);
        qFilter.and(new QFilter(CTRL_VIEW, "in", ctlViewSet));
        List<Object> baseDataViewIdList =
            QueryServiceHelper.queryPrimaryKeys(BD_BASE_DATA_VIEW, qFilter.toArray(), null, -1);
        DynamicObject[] viewRelationArr =
            BusinessDataServiceHelper.load(baseDataViewIdList.toArray(), EntityMetadataCache.getDataEntityType(BD_BASE_DATA_VIEW));
        // For each strategy row, this keeps the IDs of view records matching both its base data
        // and its control view. For example, a row with base data B and view 100, against view
        // records V1(B,100) and V2(B,200), maps to [V1]. A row with no match keeps an empty list.
        Map<String, List<Object>> subContentMap = new HashMap<>(batchData.length);
        for (DynamicObject data : batchData) {
            String id = data.getString("id");
            String baseDataId = data.getString("basedataid_id");
            String ctrlViewId = data.getString("ctrlview_id");
            List<Object> subDataList = new ArrayList<>(4);
            subContentMap.put(id, subDataList);
            for (DynamicObject dynamicObject : viewRelationArr) {
                Object relationId = dynamicObject.get("id");
                String relationBaseDataId = dynamicObject.getString("basedata_id");
                String relationCtrlViewId = dynamicObject.getString("ctrlview_id");
                if (baseDataId.equals(relationBaseDataId) && ctrlViewId.equals(relationCtrlViewId)) {
                    subDataList.add(relationId);
                }
            }
        }
        return subContentMap;
    }

    @Override
    protected void subEntityImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams,
        EntityMappingInfo subEntityInfo) {
        // Non-strategy sub-entities fall through to the default import.
        String entityNumber = subEntityInfo.getEntityNumber();
        if (!BD_CTRL_STRATEGY.equals(entityNumber)) {
            super.subEntityImport(idList, dataMap, outputParams, subEntityInfo);
            return;
        }
        String keyFields = subEntityInfo.getKeyFields();
        JsonDataPacketImpl.BatchSaveType batchSaveType = subEntityInfo.getBatchSaveType();
        // A main row whose subData is missing or has no entries for this entity is skipped.
        for (Object id : idList) {
            // 基础资料数据包数据
            Map<String, Object> allData = (Map)dataMap.get(id.toString());
            Map<String, Object> mainBdMap = (Map)allData.get("bd");
            Map<String, Object> subDataMap = (Map)allData.get("subData");
            if (subDataMap == null || subDataMap.isEmpty()) {
                continue;
            }
            // 基础资料控制规则数据
            Map<String, Object> entityDataMap = (Map)subDataMap.get(entityNumber);
            if (entityDataMap == null || entityDataMap.isEmpty()) {
                continue;
            }
            // Reference fields arrive as lists; the element at index 3 is read as the number used
            // in the lookups below.
            List<String> baseData = (List)mainBdMap.get("basedataid");
            List<String> ctrlViewList = (List)mainBdMap.get("ctrlview");
            String baseDataNumber = baseData.get(3);
            String ctrlViewNumber = ctrlViewList.get(3);
            // 主数据控制视图
            DynamicObject ctrlView = BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id,name,number",
                new QFilter("number", "=", ctrlViewNumber).toArray());
            // 基本数据视图
            DynamicObject baseView = newOrUpdateRelationView(ctrlView, baseDataNumber);
            //  控制视图组织
            List<String> viewOrgNumberList = getOrgByViewNumber(ctrlViewNumber);
            for (Map.Entry<String, Object> ctrlRuleEntryData : entityDataMap.entrySet()) {
                Map<String, Object> entityAllData = (Map<String, Object>)ctrlRuleEntryData.getValue();
                Map<String, Object> entityBdMap = (Map<String, Object>)entityAllData.get("bd");
                List<String> cu = (List<String>)entityBdMap.get("cu");
                // 控制组织
                String orgNumber = cu.get(3);
                // A rule whose control org is not in the view appends the localized message and
                // throws. This stops the whole call, so later rules and main rows are not
                // processed.
                if (!viewOrgNumberList.contains(orgNumber)) {
                    String entityName =
                        EntityMetadataCache.getDataEntityType(baseDataNumber).getDisplayName().getLocaleValue();
                    String msgTpl = String.format(
                        ResManager.loadKDString(
                            "同步基础资料“%1$s”出错，主数据控制视图“%2$s”中不存在编码为“%3$s”的组织，无法在基础数据管控策略控制规则新增该组织的控制规则，请先将该组织加入主数据控制视图中，再重新执行同步 %n",
                            "BdCtrlImpl_0", "sys-ricc-business", new Object[0]),
                        entityName, ctrlView.getString("name"), orgNumber);
                    outputParams.append(msgTpl);
                    throw new RiccBizException(msgTpl);
                }
                // 基础数据视图Id
                List<String> baseDataView = (List<String>)entityBdMap.get("basedataview");
                // The view reference is rewritten in both the list form (index 2) and the flat
                // data map, so the saved rule points at the local view record.
                baseDataView.set(2, baseView.getString("id"));
                Map<String, Object> ctrlDataMap = (Map<String, Object>)entityAllData.get("data");
                ctrlDataMap.put("basedataview_id", baseView.getString("id"));
            }
            // All rules of this main row are saved in one call; saving fewer than the rule count
            // is treated as failure and throws.
            int successCount = batchImportSave(entityNumber, idList, entityDataMap, outputParams, keyFields, batchSaveType);
            if (successCount < entityDataMap.size()) {
                String error = ResManager.loadKDString("子实体”%1$s“总数 ”%2$s“ 导入成功数量”%3$s“",
                    "JsonSupportSubEntityImpl_0", "sys-ricc-platform",
                    new Object[]{entityNumber, entityDataMap.size(), successCount});
                throw new RiccBizException(error);
            }
        }
    }

    /**
     * For each imported row, a non-blank plugin value is cached under the control-plugin type,
     * keyed by basedataid_id, and a blank one clears that key. The local control cache and the
     * use-range cache for that base data are then cleared so later reads reload.
     */
    protected void afterBatchImport(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams) {
        for (Object id : idList) {
            JSONObject ctrlObj = dataMap.getJSONObject(id.toString());
            JSONObject ctrlData = ctrlObj.getJSONObject("data");
            String entityNumber = ctrlData.getString("basedataid_id");
            String plugin = ctrlData.getString("plugin");
            String type = BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin();
            if (StringUtils.isNotBlank(plugin)) {
                BaseDataCtrlCacheMrg.putCache(type, entityNumber, plugin);
            } else {
                BaseDataCtrlCacheMrg.clearCache(type, entityNumber);
            }
            BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
            BaseDataCtrlCache.clearWithPrefixBaseDataUseRange(entityNumber);
        }
    }

    /**
     * 查询并且更新基础资料视图关系
     *
     * @param ctrlView       主数据控制视图
     * @param baseDataNumber 基础数据数编码
     * @return 基础资料视图关系对象
     */
    private DynamicObject newOrUpdateRelationView(DynamicObject ctrlView, String baseDataNumber) {
        // The lookup filters on base data only, so an existing view for that base data is reused
        // and its control view replaced. Otherwise a new view is created. Both paths save before
        // returning.
        DynamicObject baseView = BusinessDataServiceHelper.loadSingle(BD_BASE_DATA_VIEW, "basedata,ctrlview",
            new QFilter[] {new QFilter("basedata", "=", baseDataNumber)});
        if (baseView != null) {
            baseView.set("ctrlview", ctrlView);
        } else {
            baseView = BusinessDataServiceHelper.newDynamicObject(BD_BASE_DATA_VIEW);
            baseView.set("basedata", baseDataNumber);
            baseView.set("ctrlview", ctrlView);

        }
        SaveServiceHelper.save(new DynamicObject[] {baseView});
        return baseView;
    }

    /**
     * 获取 视图下所有组织编码
     *
     * @param viewSchemaNumber 视图编码
     * @return 组织编码
     */
    private List<String> getOrgByViewNumber(String viewSchemaNumber) {
        // Collects org numbers from the org structure of the named view schema, restricted to
        // enabled orgs and non-frozen entries.
        QFilter viewFilter = new QFilter("view.number", "=", viewSchemaNumber);
        viewFilter = viewFilter.and(new QFilter("org.enable", "=", Boolean.TRUE));
        viewFilter = viewFilter.and(new QFilter("isfreeze", "=", Boolean.FALSE));
        DynamicObjectCollection orgCollection =
            QueryServiceHelper.query("bos_org_structure", "org.number number", viewFilter.toArray());
        return orgCollection.stream().map(org -> org.getString("number")).collect(Collectors.toList());
    }

    public Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }

}

/*
 * Exports and imports SRM portal components together with sub-entity data from seven component
 * entity types. On export, each component record reads the entity number at "compobject.number" on
 * its group. It then builds sub-content for that one record and that one entity only, so each
 * component carries rows of its own component type only. On import, subEntityImport runs for every
 * one of the seven mappings, whatever each component's group.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * <p>
 * 类描述：SRM门户组件-数据包导入导出工具类，子实体按组件分组的组件对象导出<br>
 */
public class SrmPortalComponentImpl extends JsonSupportSubEntityImpl {

    private static final Log logger = LogFactory.getLog(SrmPortalComponentImpl.class);

    /**
     * The seven component entity numbers, all mapped with "id" as both keys; this list is used by
     * the import loop and by the export guard.
     */
    protected List<EntityMappingInfo> getSubEntityList() {
        List<EntityMappingInfo> entityMappingInfo = new ArrayList<>();

        entityMappingInfo.add(createEntityMapping("srm_portal_compswipes"));
        entityMappingInfo.add(createEntityMapping("srm_portal_compbigannouce"));
        entityMappingInfo.add(createEntityMapping("srm_portal_compbottominfo"));
        entityMappingInfo.add(createEntityMapping("srm_portal_compfilter"));
        entityMappingInfo.add(createEntityMapping("srm_portal_comptopinfo"));
        entityMappingInfo.add(createEntityMapping("srm_portal_standannounce"));
        entityMappingInfo.add(createEntityMapping("srm_portal_comptodo"));

        return entityMappingInfo;
    }

    @Override
    protected void afterBatchExport(DynamicObject[] batchData, Map<String, Object> batchContentMap) {
        // The list serves here only as a guard; the entity actually exported per record comes from
        // the record's group.
        List<EntityMappingInfo> entityMappingInfoList = getSubEntityList();
        if (entityMappingInfoList == null || entityMappingInfoList.isEmpty()) {
            return;
        }

        // Each record is passed as a one-element array, so getBatchSubContentMap only sees that
        // record and the mapping built for it.
        for (DynamicObject oneData : batchData) {
            DynamicObject group = (DynamicObject) oneData.get("group");
            // A component without a group is logged and exported without any sub-entity data.
            if (group == null) {
                logger.info("srm_portal_component group is null... ");
                continue;
            }

            String entityNumber = (String) group.get("compobject.number");
            // The mapping is built from the group's entity number at export time, so it is not
            // limited to the seven listed entities.
            EntityMappingInfo entityMapping = createEntityMapping(entityNumber);
            Map<String, Map<String, Object>> batchSubContentMap = getBatchSubContentMap(
                    new DynamicObject[] { oneData }, batchContentMap, entityMapping);
            buildData(batchContentMap, batchSubContentMap, entityNumber);
        }
    }

    private EntityMappingInfo createEntityMapping(String entityNumber) {
        return new EntityMappingInfo(entityNumber, "id", "id");
    }

    /**
     * Import tries every listed sub-entity mapping for the whole batch, rather than choosing one
     * per component as export does.
     */
    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams){
        List<EntityMappingInfo> subEntityList = getSubEntityList();
        if(subEntityList == null || subEntityList.isEmpty()){
            return;
        }
        for (EntityMappingInfo subEntityInfo : subEntityList) {
            subEntityImport(idList, dataMap, outputParams, subEntityInfo);
        }
    }
}

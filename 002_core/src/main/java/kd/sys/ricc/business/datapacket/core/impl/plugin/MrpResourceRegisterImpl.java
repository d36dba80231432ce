/*
 * Adds the "mrp_resource_dataconfig" entity, mapped with "id" and "cgnumber", as a sub-entity of
 * the base sub-entity packet support. After each import batch, it runs subEntityImport once for
 * every mapping in that list.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.sys.ricc.business.datapacket.core.impl.json.JsonSupportSubEntityImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * <p>
 * 类描述：需求资源登记单-数据包导入工具类<br>
 */

public class MrpResourceRegisterImpl extends JsonSupportSubEntityImpl {
	
    protected List<EntityMappingInfo> getSubEntityList() {
        // Capacity 2 although only one mapping is added.
        List<EntityMappingInfo> entityMappingInfoList = new ArrayList<>(2);
        entityMappingInfoList.add(new EntityMappingInfo("mrp_resource_dataconfig","id","cgnumber"));
        return entityMappingInfoList;
    }

    protected void afterBatchImportForSpecial(List<Object> idList, JSONObject dataMap, SdpOutputParams outputParams){
        List<EntityMappingInfo> subEntityList = getSubEntityList();
        // The guard returns early when the list is null or empty; with the current single mapping
        // it always goes on to import.
        if(subEntityList == null || subEntityList.isEmpty()){
            return;
        }
        for (EntityMappingInfo subEntityInfo : subEntityList) {
            subEntityImport(idList, dataMap, outputParams, subEntityInfo);
        }
    }
}

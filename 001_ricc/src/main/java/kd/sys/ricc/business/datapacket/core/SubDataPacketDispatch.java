/*
 * Chooses the sub-packet handler class name from the config item's importtype: two fixed built-in
 * handlers, or otherwise the item's own plugin field.
 */
package kd.sys.ricc.business.datapacket.core;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;

/**
 * 子数据包插件分发：按配置项的导入类型给出处理子数据包的插件类
 */
public class SubDataPacketDispatch {

    private SubDataPacketDispatch() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * @param packetType 子数据包类型，见 DataPacketTypeEnum
     * @param configItem 配置项
     * @return ISubDataPacket 实现类名：excel 为 ExcelDataPacketImpl，json 为 JsonDataPacketImpl，其他为配置项的插件
     */
    public static String getPluginByImportType(String packetType, DynamicObject configItem) {
        // packetType is not read; the choice depends only on the config item, which must not be
        // null.
        String importType = configItem.getString("importtype");
        if ("excel".equals(importType)) {
            return "kd.sys.ricc.business.datapacket.core.impl.impt.ExcelDataPacketImpl";
        }
        if ("json".equals(importType)) {
            return JsonDataPacketImpl.class.getName();
        }
        return configItem.getString("plugin");
    }
}

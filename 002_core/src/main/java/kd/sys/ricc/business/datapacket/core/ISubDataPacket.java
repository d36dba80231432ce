/*
 * Defines the plug-in contract for one kind of config item. Every plug-in must export and import.
 * Preview, compare and file parsing are optional and return null unless a plug-in overrides them.
 */
package kd.sys.ricc.business.datapacket.core;

import java.util.Map;

import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 子数据包插件：把一种配置项的数据导出为子数据包文件，或把子数据包文件导入当前数据中心
 */
public interface ISubDataPacket {

    SdpOutputParams exportPacket(SdpInputParams sdpInputParams);

    SdpOutputParams importPacket(SdpInputParams sdpInputParams);

    /**
     * 预览数据，不支持时返回 null
     */
    default Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }

    /**
     * 比较源数据与目标数据，不支持时返回 null
     */
    default Map<String, Object> compareData(Map<String, Object> params) {
        return null;
    }

    /**
     * 解析文件数据，不支持时返回 null
     */
    default Map<String, Object> parseUrlData(Map<String, Object> params) {
        return null;
    }
}

package kd.sys.ricc.business.datapacket.core.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 数据包工具类
 */
public class DataPacketHelper {

    private DataPacketHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 用户是否有表单的全部权限项，缺少的权限写入 sdpOutputParams
     */
    public static boolean checkPermissions(long userId, String appId, String formId, String entityName,
                                           SdpOutputParams sdpOutputParams, String... permItemIds) {
        boolean hasPermission = true;
        for (String permItemId : permItemIds) {
            if (PermissionServiceHelper.checkPermission(userId, appId, formId, permItemId) != 1) {
                sdpOutputParams.append(String.format(ResManager.loadKDString("没有“%1$s”的权限（%2$s），请添加权限后再试。%n",
                        "DataPacketHelper_0", "sys-ricc-business"), entityName, permItemId));
                hasPermission = false;
            }
        }
        return hasPermission;
    }
}

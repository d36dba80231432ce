// Stand-in for the host platform's class: permission checks, answered from bos_user: the isadmin flag and
// perms, a comma list of granted "formId:permItemId".
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    public static boolean isAdminUser(long userId) {
        DynamicObject user = Store.loadSingle(userId, "bos_user");
        return user != null && user.getBoolean("isadmin");
    }

    /** 1 when the user may use the permission item on the form, else 0. */
    public static int checkPermission(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject user = Store.loadSingle(userId, "bos_user");
        boolean granted = user != null && (user.getBoolean("isadmin")
            || ("," + user.getString("perms") + ",").contains("," + entityNum + ":" + permItemId + ","));
        return granted ? 1 : 0;
    }
}

// Stand-in for the host platform's class: permission checks, answered from the isadmin flag of bos_user.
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
}

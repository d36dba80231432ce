/*
 * Permission checks for the current user: one cancels a form's opening with a message unless the
 * user is an administrator, and the other tests one permission item on a form.
 */
package kd.sys.ricc.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 权限工具类
 */
public class PermissionUtil {

    private PermissionUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 非管理员不能打开页面
     */
    public static void preOpenFormIsAdmin(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
            e.setCancelMessage(ResManager.loadKDString("仅管理员可以打开该页面。", "PermissionUtil_0", "sys-ricc-common"));
            e.setCancel(true);
        }
    }

    /**
     * 当前用户是否有表单的权限项
     */
    public static boolean checkPagePermission(String formId, String permItemId) {
        // Only a result of exactly 1 counts as granted; the organisation argument is passed as
        // null.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), null, formId, permItemId) == 1;
    }
}

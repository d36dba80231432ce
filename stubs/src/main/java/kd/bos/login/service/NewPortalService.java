// Stand-in for the host platform's class: the user's personal portal setting.
// The setting is the boolean field "newportal" of the user's bos_user record in that account.
package kd.bos.login.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NewPortalService {
    private NewPortalService() {
    }

    /** Whether the user chose the new portal in that account; false for an unknown user. */
    public static boolean isPersonalSettingNewPortal(long userId, String accountId) {
        RequestContext current = RequestContext.get();
        RequestContext inAccount = current.copy();
        if (accountId != null) {
            inAccount.setAccountId(accountId);
        }
        RequestContext.set(inAccount);
        try {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            return user != null && user.getBoolean("newportal");
        } finally {
            RequestContext.set(current);
        }
    }
}

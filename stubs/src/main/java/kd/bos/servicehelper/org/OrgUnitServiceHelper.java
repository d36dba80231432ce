// Stand-in for the host platform's class: organisations; the root is the first bos_org record.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitServiceHelper {
    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        List<DynamicObject> orgs = BusinessDataServiceHelper.find("bos_org", null, "id", 1);
        return orgs.isEmpty() ? 0L : orgs.get(0).getLong("id");
    }
}

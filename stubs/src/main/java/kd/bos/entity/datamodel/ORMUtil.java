// Stand-in for the host platform's class: data helpers; administrative divisions are bd_admindivision records.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORMUtil {
    private ORMUtil() {
    }

    /** The id of the division with the full name (levels joined by "_"), or null. */
    public static Object getAdminDivisionByName(String fullName) {
        DynamicObject division = BusinessDataServiceHelper.loadSingle("bd_admindivision", "id", new QFilter("fullname", "=", fullName).toArray());
        return division == null ? null : division.getPkValue();
    }
}

/*
 * Small lookups for the transfer feature: the user's default data center, the current user's
 * phone, and the phone last used against a destination data center, which falls back to the
 * current user's phone.
 */
package kd.sys.ricc.common.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 公共查询
 */
public class CommonQuery {

    private CommonQuery() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 当前用户可见的默认数据中心，没有时为 0
     */
    public static long getDefaultDataCenter() {
        // Only centers that pass the CommonUtil data center filter count, so a default center
        // hidden from this user yields 0.
        QFilter filter = CommonUtil.getDataCenterFilter().and(new QFilter("isdefault", "=", Boolean.TRUE));
        DynamicObject center = BusinessDataServiceHelper.loadSingle("ricc_destaccount", "id", filter.toArray());
        return center == null ? 0L : center.getLong("id");
    }

    /**
     * 当前用户的手机号
     */
    public static String getCurrentUserPhone() {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user", "phone");
        return user == null ? null : user.getString("phone");
    }

    /**
     * 最近一次传输到该目标数据中心所用的用户（手机号），没有传输过时为当前用户的手机号
     */
    public static String getTransferLatestUserPhone(long destAccountId) {
        // Sorted newest first, so the loop returns the most recent non-blank user. For example, if
        // the newest log has a blank user, the next log's user is used.
        DynamicObjectCollection logs = QueryServiceHelper.query("ricc_log", "targetdatacenteruser",
                new QFilter("targetdatacenter", "=", destAccountId).toArray(), "optime desc");
        for (DynamicObject log : logs) {
            if (StringUtils.isNotBlank(log.getString("targetdatacenteruser"))) {
                return log.getString("targetdatacenteruser");
            }
        }
        return getCurrentUserPhone();
    }
}

package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 传输工具类
 */
public class TransferUtil {

    private TransferUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 目标数据中心的登录参数：地址、数据中心编码（账套）与用户
     */
    public static Map<String, Object> destAccountLoginParams(long destAccountPk, String user) {
        DynamicObject destAccount = BusinessDataServiceHelper.loadSingle(destAccountPk, "ricc_destaccount");
        Map<String, Object> loginParams = new HashMap<>(4);
        loginParams.put("url", destAccount.getString("EVNURL"));
        loginParams.put("accountId", destAccount.getString("number"));
        loginParams.put("user", user);
        return loginParams;
    }
}

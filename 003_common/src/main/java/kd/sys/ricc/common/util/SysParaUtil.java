package kd.sys.ricc.common.util;

import java.util.Map;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 系统参数工具类
 */
public class SysParaUtil {

    private SysParaUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 当前数据中心的环境角色编码，见 EnvRoleEnum
     */
    public static String getenvRole() {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        Object envRole = params == null ? null : params.get("envrole");
        return envRole == null ? null : envRole.toString();
    }

    /**
     * 当前数据中心是否允许加入数据包（系统参数 canaddpacket，未设置时允许）
     */
    public static boolean canAddPacket() {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        Object canAddPacket = params == null ? null : params.get("canaddpacket");
        return canAddPacket == null || Boolean.parseBoolean(canAddPacket.toString()) || "1".equals(canAddPacket.toString());
    }
}

/*
 * Reads the public system parameters from the platform cache and turns one key at a time into a
 * typed answer, each with its own default when the map or the key is missing. envrole and
 * billcreateinfocover give null, canaddpacket gives true, and savepath gives "ricc/datacompare/".
 * canUploadPacketStatusInEnvType reads no parameter and only compares its two arguments.
 */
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
        // Each getter loads the map again; this class keeps nothing between calls.
        Object envRole = params == null ? null : params.get("envrole");
        return envRole == null ? null : envRole.toString();
    }

    /**
     * 当前数据中心是否允许加入数据包（系统参数 canaddpacket，未设置时允许）
     */
    public static boolean canAddPacket() {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        Object canAddPacket = params == null ? null : params.get("canaddpacket");
        // True when unset, when the text parses as "true" ignoring case, or when it is "1"; "0",
        // "false" and "yes" all give false.
        return canAddPacket == null || Boolean.parseBoolean(canAddPacket.toString()) || "1".equals(canAddPacket.toString());
    }

    /**
     * 目标数据中心的环境角色能否上传该状态的传输包：生产环境（EnvRoleEnum 1）只能上传已审核（C）的传输包
     *
     * @param envRole 目标数据中心的环境角色编码
     * @param status 传输包的单据状态
     */
    public static boolean canUploadPacketStatusInEnvType(String envRole, String status) {
        // Any role other than "1", null included, allows every status; role "1" allows only "C".
        return !"1".equals(envRole) || "C".equals(status);
    }

    /**
     * 数据对比导出文件在文件服务器上的保存目录
     */
    public static String getSavePath() {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        Object savePath = params == null ? null : params.get("savepath");
        return savePath == null ? "ricc/datacompare/" : savePath.toString();
    }

    /**
     * 导入单据时创建信息的覆盖方式（系统参数 billcreateinfocover）："all" 为用当前用户覆盖创建人等信息
     */
    public static String getBillCreateInfoCoverConfig() {
        Map<String, Object> params = SystemParamServiceHelper.loadPublicParametersFromCache();
        Object coverConfig = params == null ? null : params.get("billcreateinfocover");
        return coverConfig == null ? null : coverConfig.toString();
    }
}

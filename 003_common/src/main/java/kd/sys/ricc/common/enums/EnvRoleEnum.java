/*
 * Defines the fixed set of environment roles, each holding a localized display name, a string code
 * and a localized description. Every constant is built by passing its code to the two static
 * lookup methods, whose switch statements map the code to a resource key. The results are then
 * stored in final fields. fromVal goes the other way, from a stored code back to its constant.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.StringUtils;

public enum EnvRoleEnum {
    /**
     * Constant initializers may call these static methods because the methods read no static
     * fields. The strings are therefore loaded once, when each constant is constructed.
     */
    SRC(getEnumName("0"), "0", getEnumExplain("0")),

    PRD(getEnumName("1"), "1", getEnumExplain("1")),

    UAT(getEnumName("2"), "2", getEnumExplain("2")),

    SIT(getEnumName("4"), "4", getEnumExplain("4")),

    DEV(getEnumName("5"), "5", getEnumExplain("5")),

    NIC(getEnumName("6"), "6", getEnumExplain("6"));


    /**
     * Unknown codes fall through to the default branch and yield an empty string rather than null.
     */
    private static String getEnumName(String val) {
        String enumName = "";
        switch (val) {
            case "0":
                enumName = ResManager.loadKDString("配置环境", "EnvRoleEnum_0", "sys-ricc-common");
                break;
            case "1":
                enumName = ResManager.loadKDString("生产环境", "EnvRoleEnum_1", "sys-ricc-common");
                break;
            case "2":
                enumName = ResManager.loadKDString("UAT环境", "EnvRoleEnum_14", "sys-ricc-common");
                break;
            case "4":
                enumName = ResManager.loadKDString("SIT环境", "EnvRoleEnum_4", "sys-ricc-common");
                break;
            case "5":
                enumName = ResManager.loadKDString("开发环境", "EnvRoleEnum_5", "sys-ricc-common");
                break;
            case "6":
                enumName = ResManager.loadKDString("非受控环境", "EnvRoleEnum_6", "sys-ricc-common");
                break;
            default:
                break;
        }
        return enumName;
    }

    /**
     * Public, so callers can fetch a description by code directly; it also has a "3" branch, which
     * no constant uses. Unknown codes return an empty string.
     */
    public static String getEnumExplain(String val) {
        String enumExplain = "";
        switch (val) {
            case "0":
                enumExplain = ResManager.loadKDString("基础配置源头，需保证配置的稳定性。",
                        "EnvRoleEnum_7", "sys-ricc-common");
                break;
            case "1":
                enumExplain = ResManager.loadKDString("客户正式使用的数据中心。",
                        "EnvRoleEnum_8","sys-ricc-common");
                break;
            case "2":
                enumExplain = ResManager.loadKDString("仿生产环境的数据中心，用于用户验证。",
                        "EnvRoleEnum_9", "sys-ricc-common");
                break;
            case "3":
                enumExplain = ResManager.loadKDString("用于定制化开发集成测试的数据中心。",
                        "EnvRoleEnum_10", "sys-ricc-common");
                break;
            case "4":
                enumExplain = ResManager.loadKDString("用于验证基础配置是否正确的数据中心。",
                        "EnvRoleEnum_11", "sys-ricc-common");
                break;
            case "5":
                enumExplain = ResManager.loadKDString("用于定制化开发环境开发测试的数据中心。",
                        "EnvRoleEnum_12", "sys-ricc-common");
                break;
            case "6":
                enumExplain = ResManager.loadKDString("用于公共演示环境或者备份环境等非发布流程的数据中心。",
                        "EnvRoleEnum_13", "sys-ricc-common");
                break;
            default:
                break;
        }
        return enumExplain;
    }

    /**
     * These hold the strings loaded at construction, so the getters return them without reloading
     * resources.
     */
    private final String name;
    private final String val;
    private final String explain;

    EnvRoleEnum(String name, String val, String explain) {
        this.name = name;
        this.val = val;
        this.explain = explain;
    }

    public String getName() {
        return name;
    }

    public String getVal() {
        return val;
    }

    public String getExplain() {
        return explain;
    }

    @Override
    public String toString() {
        // Joins the three fields with colons; PRD, for example, renders as its display name, then
        // ":1:", then its description.
        return name + ":" + val + ":" + explain;
    }

    /**
     * A null or empty code returns null. A code that matches no constant, such as "3" or "7", also
     * returns null after scanning all six values.
     */
    public static EnvRoleEnum fromVal(String val) {
        if(!StringUtils.isEmpty(val)) {
            for (EnvRoleEnum roleEnum : EnvRoleEnum.values()) {
                if(StringUtils.equals(val, roleEnum.getVal())) {
                    return roleEnum;
                }
            }
        }
        return null;
    }
}

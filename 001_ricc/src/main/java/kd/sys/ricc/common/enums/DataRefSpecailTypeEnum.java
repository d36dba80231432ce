/*
 * Maps each special reference type code to one shared query service instance, found by a linear
 * scan of the constants.
 */
package kd.sys.ricc.common.enums;

import kd.sys.ricc.business.dataref.IDataRefQueryBusiness;
import kd.sys.ricc.business.dataref.MulBasedataRefQueryBusiness;

/**
 * 数据引用查询的特殊类型（报表过滤 specialtype 的选项）及其查询服务
 */
public enum DataRefSpecailTypeEnum {
    /** 多选基础资料字段的引用 */
    MUL_BASEDATA("1", new MulBasedataRefQueryBusiness());

    private final String type;
    /**
     * Created once with the constant, so every lookup returns the same instance.
     */
    private final IDataRefQueryBusiness service;

    DataRefSpecailTypeEnum(String type, IDataRefQueryBusiness service) {
        this.type = type;
        this.service = service;
    }

    /**
     * 类型的查询服务，未知类型为 null
     */
    public static IDataRefQueryBusiness getServiceByType(String type) {
        for (DataRefSpecailTypeEnum value : values()) {
            // The comparison starts from the constant's side, so a null type finds no match and
            // yields null.
            if (value.type.equals(type)) {
                return value.service;
            }
        }
        return null;
    }
}

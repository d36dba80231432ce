package kd.sys.ricc.common.enums;

/**
 * 对比计划分录的数据选择方式
 * <p>
 * 对比计划分录的 dataselection 字段存放 getVal() 的编码。
 */
public enum DataSelectWayEnum {
    /**
     * 过滤条件：datastore 存放过滤条件
     */
    FILTER_SELECT_WAY("1"),

    /**
     * 手工选择：datastore_tag 存放以主键为键的已选数据
     */
    MANUAL_SELECT_WAY("2");

    private final String val;

    DataSelectWayEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

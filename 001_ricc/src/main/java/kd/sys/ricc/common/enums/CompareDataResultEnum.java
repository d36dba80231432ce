package kd.sys.ricc.common.enums;

/**
 * 数据对比结果
 * <p>
 * 对比报告及其分录的结果字段存放 getVal() 的编码。
 */
public enum CompareDataResultEnum {
    /**
     * 无差异
     */
    NO_DIFFERENCE("0"),

    /**
     * 有差异
     */
    DIFFERENCE("1"),

    /**
     * 忽略
     */
    IGNORE("2");

    private final String val;

    CompareDataResultEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * 根据字段是否相等取对比结果
     *
     * @param isEquals 是否相等
     * @return 相等为无差异，否则为有差异
     */
    public static CompareDataResultEnum valueOf(boolean isEquals) {
        return isEquals ? NO_DIFFERENCE : DIFFERENCE;
    }
}

package kd.sys.ricc.common.enums;

/**
 * 对比报告的对比状态
 * <p>
 * 对比报告的 comparestatus 字段（表字段 FCOMPARESTATUS）存放 getVal() 的编码。
 */
public enum CompareStatusEnum {
    /**
     * 未开始
     */
    NO_START("A"),

    /**
     * 对比中
     */
    BEGINNING("B"),

    /**
     * 已完成
     */
    FINISHED("C"),

    /**
     * 异常终止
     */
    UNUSUAL_STOP("D");

    private final String val;

    CompareStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

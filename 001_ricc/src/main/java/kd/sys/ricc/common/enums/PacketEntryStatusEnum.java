package kd.sys.ricc.common.enums;

/**
 * 数据包分录状态
 * <p>
 * 数据包分录的 entrystatus 字段存放 getVal() 的编码。
 */
public enum PacketEntryStatusEnum {
    /**
     * 已失效
     */
    INVALID("0");

    private final String val;

    PacketEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

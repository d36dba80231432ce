package kd.sys.ricc.common.enums;

/**
 * 数据包（引入实体）类型
 * <p>
 * 数据包的 packettype 字段及自定义参数 packettype 存放 getVal() 的编码。
 */
public enum DataPacketTypeEnum {
    /**
     * 配置项（ricc_configitems）
     */
    CONFIG("1"),

    /**
     * 基础资料项（ricc_basedata_item）
     */
    BASEDATA("2"),

    /**
     * 元数据
     */
    METADATA("3");

    private final String val;

    DataPacketTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}

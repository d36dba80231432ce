package kd.sys.ricc.common.enums;

/**
 * 打包方式，任务参数 packmode 存放 getValue() 的编码
 */
public enum PackMode {
    /**
     * 直接添加：选中的数据直接加入传输包
     */
    ADD_DIRECTLY("1");

    private final String value;

    PackMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

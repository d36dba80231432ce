/*
 * Single transfer mode constant whose getValue code is tempfile.
 */
package kd.sys.ricc.common.enums;

/**
 * 数据包文件的传输方式：临时文件地址，否则为字节
 */
public enum FileTransferType {
    TempFile("tempfile");

    private final String value;

    FileTransferType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

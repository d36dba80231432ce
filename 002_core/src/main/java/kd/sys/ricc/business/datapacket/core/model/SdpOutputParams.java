/*
 * Accumulates the result of one sub data packet run. It holds a success flag that starts true, a
 * user error text and a developer error text built up by the append calls, the export file path, a
 * selection text and a map of extra values.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.sys.ricc.common.util.CommonUtil;

/**
 * 子数据包导入导出的结果：是否成功、给用户的错误信息、给开发人员的错误信息、导出文件与统计参数
 */
public class SdpOutputParams {
    private boolean success = true;
    /**
     * Final and never reset: every append adds to the same text, and getError hands out this live
     * builder.
     */
    private final StringBuilder error = new StringBuilder();
    private final StringBuilder devError = new StringBuilder();
    private String exportFilePath;
    private String selectedInfo;
    /**
     * The import tests read successCount and failedCount from this map.
     */
    private Map<String, Object> param = new HashMap<>(4);

    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns this so calls can be chained with append; no append changes the flag by itself.
     */
    public SdpOutputParams setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    /**
     * Adds only to the user error; devError is left as it is.
     */
    public SdpOutputParams append(String msg) {
        error.append(msg);
        return this;
    }

    public SdpOutputParams append(char c) {
        error.append(c);
        return this;
    }

    public SdpOutputParams append(String msg, String devMsg) {
        error.append(msg);
        devError.append(devMsg);
        return this;
    }

    /**
     * The developer text gets the exception detail built by CommonUtil, while the user text gets
     * only msg.
     */
    public SdpOutputParams append(String msg, Throwable e) {
        return append(msg, CommonUtil.getExceptionDetailInfo(e));
    }

    public StringBuilder getError() {
        return error;
    }

    public String getErrorStr() {
        return error.toString();
    }

    public StringBuilder getDevError() {
        return devError;
    }

    public String getDevErrorStr() {
        return devError.toString();
    }

    public String getExportFilePath() {
        return exportFilePath;
    }

    public void setExportFilePath(String exportFilePath) {
        this.exportFilePath = exportFilePath;
    }

    public String getSelectedInfo() {
        return selectedInfo;
    }

    public void setSelectedInfo(String selectedInfo) {
        this.selectedInfo = selectedInfo;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
}

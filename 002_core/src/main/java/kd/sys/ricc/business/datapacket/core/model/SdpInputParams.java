/*
 * Carries the inputs of one sub data packet export or import: the selected rows and local
 * directory for export, a free-form parameter map, and an optional progress handle for a running
 * task.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * 子数据包导入导出的输入参数
 */
public class SdpInputParams {
    /** 导出时选中的数据 */
    private ListSelectedRowCollection selectRows;
    /** 导出文件的本地目录 */
    private String localPath;
    /** 其他参数，如 fileUrl、guideInfo */
    private Map<String, Object> param = new HashMap<>(8);
    /** 添加到传输包的任务进度，不在任务中执行时为空 */
    private AddPacketProgress addPacketProgress;

    public ListSelectedRowCollection getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(ListSelectedRowCollection selectRows) {
        this.selectRows = selectRows;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    /**
     * Replaces the whole map, including entries already put through getParam. The default map lets
     * callers put entries without ever calling this.
     */
    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public AddPacketProgress getAddPacketProgress() {
        return addPacketProgress;
    }

    public void setAddPacketProgress(AddPacketProgress addPacketProgress) {
        this.addPacketProgress = addPacketProgress;
    }
}

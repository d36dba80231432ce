/*
 * Supplies the fast transfer background task to the progress page, built by ScheduleUtil from
 * TransferPacketTask with this page's custom parameters.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.datapacket.schedule.TransferPacketTask;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.formplugin.CommonPacketProgressFormPlugin;

/**
 * 快速传输进度界面（ricc_transferprogress）：以快速传输界面给的 selectRows、targetdata、transfertype 启动传输任务
 */
public class TransferProgressFormPlugin extends CommonPacketProgressFormPlugin {

    @Override
    public JobFormInfo buildJobFormInfo() {
        // When checkCustParams fails, no job is returned, so no new transfer task is built.
        if (!checkCustParams()) {
            return null;
        }
        // A copy of the custom parameters is passed, so the task's map is separate from the form's
        // own.
        Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        return ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("快速传输", "TransferProgressFormPlugin_0", "sys-ricc-platform"),
                TransferPacketTask.class.getName(), null, getView(), params);
    }
}

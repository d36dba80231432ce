/*
 * Drives the progress dialog for adding data to a transport package as a background job.
 * buildJobFormInfo checks the custom params, then schedules AddDataPacketTask with AddTaskClick,
 * adding the request context, this page id and the direct-add pack mode. The progress listener
 * calls showDetails with counts the task stores in its custom data, and calls showComplete when
 * the task ends. Only the success branch sets a page-cache flag, which beforeClosed turns into
 * data returned to the parent page.
 */
package kd.sys.ricc.formplugin.bccenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.sys.ricc.business.datapacket.schedule.AddDataPacketTask;
import kd.sys.ricc.business.datapacket.schedule.AddTaskClick;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.formplugin.AbstractProgressFormPlugin;

/**
 * @Description 添加到传输包进度条插件
 */
public class AddPacketProgressFormPlugin extends AbstractProgressFormPlugin implements ProgresssListener {

    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_CURRENTROW = "currentrow";
    private static final String LABEL_SUCCESSALL = "successall";
    private static final String PANEL_SUCCESSS = "successpanel";
    private static final String PANEL_SYNC = "addpanel";
    private static final String PANEL_FALI = "failedpanel";


    @Override
    public void showDetails(TaskInfo taskinfo) {
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskinfo);
        // With no custom data, nothing is updated and the labels keep their previous text.
        if (data.size() <= 0) {
            return;
        }

        // Counts arrive as strings. A missing key counts as 0, and a non-numeric value makes
        // Integer.parseInt throw.
        String totalVal = (String) data.get(KEY_TOTAL);
        int totalCount = totalVal != null ? Integer.parseInt(totalVal) : 0;

        String competeVal = (String) data.get(KEY_COMPLETE);
        int completeCount = competeVal != null ? Integer.parseInt(competeVal) : 0;

        Label totalLabel = getControl(KEY_TOTAL);
        totalLabel.setText(String.valueOf(totalCount));

        Label completeLabel = getControl(KEY_COMPLETE);
        completeLabel.setText(String.valueOf(completeCount));

        Label currentrowLabel = getControl(KEY_CURRENTROW);
        // The row shown as in progress is one past the completed count, capped at the total. With
        // total 5 and complete 3 it shows 4; with complete 5 it shows 5 rather than 6.
        int currentrowCount = completeCount + 1;
        if (currentrowCount > totalCount) {
            currentrowCount = totalCount;
        }
        currentrowLabel.setText(String.valueOf(currentrowCount));

        // Once all rows are done, the title switches to the task's description.
        if (totalCount == completeCount) {
            Label titleLabel = this.getControl("title");
            titleLabel.setText(taskinfo.getDesc());
        }
    }

    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e) {
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        // A FAILED task shows its failure reason when that reason is non-blank, then stops the
        // bar. It leaves the success flag unset and the app cache entry in place.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // 执行失败，直接会走这个逻辑
            if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                this.getView().showMessage(taskInfo.getFailureReason());
            }
            stopBar();
        } else {
            //成功
            Object failVal = taskData.get("fail");
            // A task without FAILED status can still report failure through "fail" and
            // "failmessage". The error title shows only when fail is true and the message is
            // non-blank, and the value must be a Boolean or the cast throws.
            if (failVal != null) {
                boolean fail = (boolean) failVal;
                String failmessage = (String) taskData.get("failmessage");
                if (fail && StringUtils.isNotBlank(failmessage)) {
                    Label titleLabel = this.getControl("title");
                    titleLabel.setText(ResManager.loadKDString("添加到传输包出现错误，可以在传输包日志管理中查看详细错误日志，请关闭页面后重试。", "AddPacketProgressFormPlugin_1", "sys-ricc-platform", new Object[0]));
                    String newName = ResManager.loadKDString("关闭", "AddPacketProgressFormPlugin_4", "sys-ricc-platform", new Object[0]);
                    modifyControlName("btncancel", newName);
                    stopBar();
                    return;
                }
            }
            Label success = getControl(LABEL_SUCCESSALL);
            // Concatenating with "" prints "null" if the complete key is absent.
            success.setText("" + taskData.get(KEY_COMPLETE));

            this.getView().setVisible(Boolean.TRUE, new String[]{PANEL_SUCCESSS});
            this.getView().setVisible(Boolean.FALSE, new String[]{PANEL_SYNC, PANEL_FALI});

            // 成功后进度条panel占满整行
            Map<String, Object> notHidden = new HashMap<>(1);
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
            // 设置关闭时刷新父页面标识
            getPageCache().put("isSuccess", "true");


            String newName = ResManager.loadKDString("关闭", "AddPacketProgressFormPlugin_4", "sys-ricc-platform", new Object[0]);
            modifyControlName("btncancel", newName);
            // Forcing 100 makes the bar show as complete even if the last reported progress was
            // lower.
            e.setProgress(100);
            //停止计时器
            stopBar();
            //清理缓存
            getCurrentAppCache().remove(getCurrentAppCacheKey());
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent receives {"isSuccess": true} only after a successful run. Removing the flag
        // afterwards keeps a later close from reporting success again.
        String isSuccess = this.getPageCache().get("isSuccess");
        if (StringUtils.equals(isSuccess, "true")) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("isSuccess", true);
            this.getView().returnDataToParent(returnData);
        }
        this.getPageCache().remove("isSuccess");
    }

    @Override
    public JobFormInfo buildJobFormInfo() {

        // Returning null when required params are missing means no job is built; checkCustParams
        // has already shown the error.
        if (!checkCustParams()) {
            return null;
        }

        Map<String, Object> allParam = getView().getFormShowParameter().getCustomParams();
        // Copies the show parameters into a new map so the added keys do not change the form's own
        // custom params.
        Map<String, Object> params = new HashMap<>(allParam);
        params.put("requestcontext", RequestContext.get());
        params.put("pageId", getView().getPageId());
        params.put("packmode", PackMode.ADD_DIRECTLY.getValue());
        return ScheduleUtil.buildJobFormInfo(
                ResManager.loadKDString("添加到传输包", "AddPacketProgressFormPlugin_2", "sys-ricc-platform", new Object[0]),
                AddDataPacketTask.class.getName(),
                AddTaskClick.class.getName(),
                this.getView(),
                params);
    }


    /**
     * 传入参数校验
     */
    private boolean checkCustParams() {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // formId and parentPageId must both be non-null, and the other params are passed on
        // unchecked.
        if (null == map.get("formId") || null == map.get("parentPageId")) {
            getView().showErrorNotification(ResManager.loadKDString("参数异常，请重新打开表单。", "AddPacketProgressFormPlugin_3", "sys-ricc-platform", new Object[0]));
            return false;
        }
        return true;
    }

}

/*
 * Drives a progress dialog for a packet sync task. While the task runs, showDetails refreshes the
 * counters from the task's JSON data. At the end, showComplete reads the task's custom data and
 * picks a failure panel or a success panel. It then reports a task failure or a data failure; on
 * normal completion it renames the cancel button, sets progress to 100 and removes the app cache
 * entry. The selected rows arrive serialized in a custom parameter, which getSelectRows reads for
 * checkCustParams and the result button.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;

public class CommonPacketProgressFormPlugin extends AbstractProgressFormPlugin implements ProgresssListener {

    /**
     * Custom parameter key that holds the selected rows as a serialized ListSelectedRowCollection
     * string.
     */
    public static final String CUSTPARAM_SELECTROWS = "selectRows";
    private static final String KEY_TITLE = "title";

    private static final String KEY_SELECTPACKET = "selectPacket";
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETESDP = "completesdp";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_CURRENTROW = "currentrow";

    private static final String LABEL_SUCCESS = "success";
    private static final String LABEL_FAILED = "failed";
    private static final String LABEL_SUBSUCCESS = "subsuccess";
    private static final String LABEL_SUBFAILED = "subfailed";
    private static final String LABEL_SUCCESSALL = "successall";
    private static final String LABEL_SUCCESSSUBALL = "successsuball";

    private static final String PANEL_SUCCESSS = "successpanel";
    private static final String PANEL_SYNC = "syncpanel";
    private static final String PANEL_FALI = "failedpanel";

    /**
     * 推送同步进度显示详情
     */
    @SuppressWarnings("unchecked")
    @Override
    public void showDetails(TaskInfo taskInfo)
    {
        String strData = taskInfo.getData();
        // No data yet means the labels keep their current text.
        if (StringUtils.isBlank(strData))
        {
            return;
        }

        // Numbers are parsed through toString, so JSON numbers and numeric strings both work. A
        // missing key leaves 0 or an empty title.
        Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
        // 单据总数
        int totalCount = 0;
        Object totalVal = data.get(KEY_TOTAL);
        totalCount = totalVal != null ? Integer.parseInt(totalVal.toString()) : totalCount;
        // 同步成功的数据
        int completeSdpCount = 0;
        Object completesdpVal = data.get(KEY_COMPLETESDP);
        completeSdpCount = completesdpVal != null ? Integer.parseInt(completesdpVal.toString()) : completeSdpCount;
        // 正在同步的单据
        String title = "";
        Object titleVal = data.get(KEY_TITLE);
        title = titleVal != null ? (String) titleVal : title;

        Label totalLabel = this.getControl(KEY_TOTAL);
        totalLabel.setText(String.valueOf(totalCount));

        Label completesdpLabel = this.getControl(KEY_COMPLETESDP);
        completesdpLabel.setText(String.valueOf(completeSdpCount));

        Label currentrowLabel = this.getControl(KEY_CURRENTROW);
        // Shows the row being synced as the one after the completed count, capped at the total.
        // With total 5 and 2 completed it shows 3; with 5 completed it shows 5, not 6.
        int currentRowCount = completeSdpCount + 1;
        if (currentRowCount > totalCount) {
            currentRowCount = totalCount;
        }
        currentrowLabel.setText(String.valueOf(currentRowCount));

        Label titleLabel = this.getControl(KEY_TITLE);
        titleLabel.setText(title);
    }

    /**
     * 完成之后，所做操作.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void showComplete(TaskInfo taskInfo, ProgressEvent e)
    {
        // Unlike showDetails, these values are cast to String before parsing, so each must be
        // stored as a string.
        Map<String, Object> taskData = ScheduleUtil.getTaskCustData(taskInfo);
        String selectPacketVal = (String) taskData.get(KEY_SELECTPACKET);
        int selectPacket = selectPacketVal != null ? Integer.parseInt(selectPacketVal) : 0;
        String competeVal = (String) taskData.get(KEY_COMPLETE);
        int complete = competeVal != null ? Integer.parseInt(competeVal) : 0;
        String totalVal = (String) taskData.get(KEY_TOTAL);
        int totalCount = totalVal != null ? Integer.parseInt(totalVal) : 0;
        String completeSdpVal = (String) taskData.get(KEY_COMPLETESDP);
        int completeSdpCount = completeSdpVal != null ? Integer.parseInt(completeSdpVal) : 0;
        // For example, total 10 with 7 synced gives 3 failed.
        int failCount = totalCount - completeSdpCount;
        // 存在失败或没有完成任何数据
        if (failCount > 0 || (complete == 0 && failCount == 0)) {
            Label success = this.getControl(LABEL_SUCCESS);
            success.setText(""+complete);

            Label fail = this.getControl(LABEL_FAILED);
            // Failed packets are the selected count minus the completed count; for example, 4
            // selected and 3 complete shows 1.
            fail.setText(""+(selectPacket-complete));

            Label subsuccess = this.getControl(LABEL_SUBSUCCESS);
            subsuccess.setText(""+completeSdpCount);

            Label subfaild = this.getControl(LABEL_SUBFAILED);
            subfaild.setText(""+failCount);
            this.getView().setVisible(Boolean.TRUE, new String[] { PANEL_FALI });
            this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_SYNC, PANEL_SUCCESSS });
            Map<String, Object> notHidden = new HashMap(1);
            notHidden.put("gr", Integer.valueOf(1));
            this.getView().updateControlMetadata(PANEL_FALI, notHidden);
        }else {
            Label success = this.getControl(LABEL_SUCCESSALL);
            success.setText(selectPacket+"");
            Label successsuball = this.getControl(LABEL_SUCCESSSUBALL);
            successsuball.setText(totalCount+"");

            this.getView().setVisible(Boolean.TRUE, new String[] { PANEL_SUCCESSS });
            this.getView().setVisible(Boolean.FALSE, new String[] { PANEL_SYNC, PANEL_FALI });
            Map<String, Object> notHidden = new HashMap(1);
            notHidden.put("gr", Integer.valueOf(1));
            this.getView().updateControlMetadata(PANEL_SUCCESSS, notHidden);
        }
        //错误信息
        Object dataFailVal = taskData.get("fail");
        // A FAILED task status is checked before the data's fail flag. Both early returns skip the
        // progress-to-100 step and the cache removal below.
        if (StringUtils.equalsIgnoreCase("FAILED",taskInfo.getStatus())) {
            // CommonUtil.isShowStackTrace decides between the raw failure reason and a generic
            // message.
            if (CommonUtil.isShowStackTrace()) {
                this.getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                String errMsg = ResManager.loadKDString("任务失败，请查日志分析。", "CommonPacketProgressFormPlugin_0", "sys-ricc-platform");
                this.getView().showErrorNotification(errMsg);
            }
            stopBar();
            return;
        }
        else if(dataFailVal != null) {
            // The stored fail value must be a Boolean for this cast.
            boolean fail = (boolean) dataFailVal;
            String failmessage = (String) taskData.get("failmessage");
            // A fail flag with a blank message falls through to normal completion.
            if(fail && StringUtils.isNotBlank(failmessage)) {
                this.getView().showErrorNotification(failmessage);
                stopBar();
                return;
            }
        }
        String newName = ResManager.loadKDString("关闭", "CommonPacketProgressFormPlugin_2", "sys-ricc-platform");
        //修改按钮名称业务规则
        modifyControlName("btncancel", newName);
        e.setProgress(100);
        stopBar();
        // The cache entry is removed only on this completed path.
        getCurrentAppCache().remove(getCurrentAppCacheKey());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click below acts only on btnresult; other clicks reach only super.click.
        this.addClickListeners(new String[] { "btncancel","btnresult" });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control)evt.getSource()).getKey();
        if ("btnresult".equals(controlKey)) {
            ListSelectedRowCollection selectRows = getSelectRows();
            // One selected row opens the single log record matching this task id. Zero or several
            // rows open a log list filtered by the task id.
            if (selectRows.size() == 1) {
                QFilter[] qFilters = {new QFilter("taskid", "=", getTaskId())};
                DynamicObject log = QueryServiceHelper.queryOne("ricc_log", "id,packet,optype", qFilters);
                ShowParameterUtil.showLog(log.get("id"), getView(), ShowType.Modal, log.getString("optype"));
            } else {
                QFilter qFilter = new QFilter("taskid", "=", getTaskId());
                ShowParameterUtil.showLogs(getView(), qFilter, ShowType.Modal);
            }
        }
    }

    /**
     * 组织任务信息
     */
    @Override
    public JobFormInfo buildJobFormInfo() {
        // Returns null, so this plugin supplies no job form info of its own.
        return null;
    }

    /**
     * 校验客户端入参
     */
    public boolean checkCustParams() {
        // An absent parameter deserializes as an empty collection, so it fails here with a prompt.
        ListSelectedRowCollection selectRows = getSelectRows();
        if (selectRows.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("请先勾选数据。", "CommonPacketProgressFormPlugin_1", "sys-ricc-platform"));
            return false;
        }
        return true;
    }

    public ListSelectedRowCollection getSelectRows(){
        return ListSelectedRowCollection.deSerialize(getSelectRowsStr());
    }

    public String getSelectRowsStr(){
        String selectedRowStr = (String)getView().getFormShowParameter().getCustomParam(CUSTPARAM_SELECTROWS);
        // Substitutes an empty JSON array, so deserialization always gets a value.
        if(StringUtils.isEmpty(selectedRowStr))
            return "[]";
        return selectedRowStr;
    }

}

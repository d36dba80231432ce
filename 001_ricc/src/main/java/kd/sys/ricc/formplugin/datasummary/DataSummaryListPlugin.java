/*
 * Drives the data summary list page, which shows the newest "updatetime" of "ricc_datasummary" in
 * the "tips" label on creation and again after each "refresh" operation. The "backupdate"
 * operation shows an error while "ricc_data_summary_task" is running; otherwise it asks for
 * confirmation, and a Yes answer runs the summary schedule plan. The "showlog" operation opens the
 * task log page, in a new tab, for the first job of that plan. Clicking the "count" hyperlink
 * finds the config item whose number matches the summary row and opens its form.
 */
package kd.sys.ricc.formplugin.datasummary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datasummary.DataSummaryHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.util.StringUtils;

public class DataSummaryListPlugin extends AbstractListPlugin {

    private static final String BACK_UPDATE_OP = "backupdate";
    private static final String SHOW_LOG_OP = "showlog";
    private static final String BACK_UPDATE_ACTION_ID = "back_update_action_id";
    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    @Override
    public void afterCreateNewData(EventObject e) {
        showLastUpdateTimeTips();
    }

    private void showLastUpdateTimeTips() {
        // Reads at most one row across all records (null filter), ordered by updatetime
        // descending, so only the newest time is fetched.
        DynamicObjectCollection query = QueryServiceHelper.query("ricc_datasummary", "updatetime", null, "updatetime desc", 1);
        // An empty summary table hides the label instead of showing a blank time.
        if (query.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tips"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tips"});
            Label tips = this.getControl("tips");
            Date lastUpdateTime = query.get(0).getDate("updatetime");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String dateFormat = sdf.format(lastUpdateTime);
            tips.setText(String.format(ResManager.loadKDString("最后更新时间：%s",
                    "DataSummaryListPlugin_5", SYS_RICC_PLATFORM, new Object[0]), dateFormat));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only "refresh" re-reads the time, so after a background update the label changes only
        // once the user refreshes.
        if ("refresh".equals(operateKey)) {
            showLastUpdateTimeTips();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        if (StringUtils.equals(BACK_UPDATE_OP, key)) {
            // While the task exists, the user gets an error and no confirmation is shown, so the
            // plan is not started twice from this page.
            if (TaskSerailHelper.taskExist("ricc_data_summary_task")) {
                this.getView().showErrorNotification(ResManager.loadKDString("后台配置数据统计更新任务正在执行，请点击查看日志查看具体执行情况。",
                        "DataSummaryListPlugin_0", SYS_RICC_PLATFORM, new Object[0]));
                return;
            }
            // The callback id ties the answer to confirmCallBack, which checks the same id before
            // acting.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BACK_UPDATE_ACTION_ID, this);
            this.getView().showConfirm(ResManager.loadKDString("该操作将重新更新所有基础配置项的数据总数，确认执行？",
                    "DataSummaryListPlugin_4", SYS_RICC_PLATFORM, new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
        } else if (StringUtils.equals(SHOW_LOG_OP, key)) {
            showTaskLogDetail();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // A No answer does nothing, and the id check keeps other confirmations from starting the
        // plan.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if (callBackId.equals(BACK_UPDATE_ACTION_ID)) {
                // The success message points to the log or a refresh, because the list's update
                // time is only read again on refresh.
                DataSummaryHelper.executeSchedulePlan();
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功，请稍后查看日志获取执行状态或者刷新页面获取执行结果。",
                        "DataSummaryListPlugin_2", SYS_RICC_PLATFORM, new Object[0]));
            }
        }
    }

    private void showTaskLogDetail() {
        DynamicObject schedulePlan = DataSummaryHelper.getDataSummarySchedulePlan();
        String schedulePlanId = schedulePlan.getString("id");
        String planName = schedulePlan.getString("name");
        String planDesc = "";
        DynamicObjectCollection scheduleJobEntry = schedulePlan.getDynamicObjectCollection("entryentity");
        // Takes the first job entry of the plan, so the plan must have at least one job.
        DynamicObject scheduleJob = scheduleJobEntry.get(0);
        String scheduleJobId = scheduleJob.getString("jobnumber.id");
        String scheduleJobNumber = scheduleJob.getString("jobnumber.number");
        String scheduleJobName = scheduleJob.getString("jobnumber.name");
        // The page id is built from this page's id plus the job id and number, so repeated opens
        // from this page get the same id.
        String pageId = this.getView().getPageId() + "_" + scheduleJobId + "_" + scheduleJobNumber;
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("sch_tasklog_details");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("运行日志详情",
                "DataSummaryListPlugin_3", SYS_RICC_PLATFORM, new Object[0]));
        // The "number" parameter receives the job id, while "jobNumber" carries the job number.
        showParameter.setCustomParam("number", scheduleJobId);
        showParameter.setCustomParam("jobNumber", scheduleJobNumber);
        showParameter.setCustomParam("jobName", scheduleJobName);
        // The rule parameter is always passed as an empty string.
        showParameter.setCustomParam("rule", planDesc);
        showParameter.setCustomParam("scheduleId", schedulePlanId);
        showParameter.setCustomParam("planName", planName);
        showParameter.setPageId(pageId);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String clickField = args.getFieldName();
        // Default hyperlink handling is cancelled for every field, so only a "count" click has any
        // effect.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if ("count".equals(clickField)) {
            // The summary row is matched to its config item by number, not by id.
            DynamicObject dataSummary = BusinessDataServiceHelper.loadSingle(selectedId, "ricc_datasummary");
            String configNumber = dataSummary.getString("number");
            QFilter qFilter = new QFilter("number", "=", configNumber);
            DynamicObject configItem = BusinessDataServiceHelper.loadSingle("ricc_configitems", qFilter.toArray());
            // A null result means no config item has that number any more; the tip tells the user
            // to run the background update.
            if (configItem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据库中找不到勾选的数据，有可能已被别人删除，请点击 ”后台更新“ 更新数据。",
                        "DataSummaryListPlugin_6", SYS_RICC_PLATFORM, new Object[0]));
            } else {
                ConfigItemHelper.openConfigForm(configItem, this.getView(), false);
            }
        }
    }

}

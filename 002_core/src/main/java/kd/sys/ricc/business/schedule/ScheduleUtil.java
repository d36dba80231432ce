/*
 * Helpers for schedule jobs: building a job launched from a form, and sending progress for the
 * add-to-packet task through an AddPacketProgress. That handle's custom data map is filled and
 * sent whole on every report. The progress helpers only log or return when the handle is null, so
 * callers outside a task can call them unchanged. The custom-data readers turn a task's stored
 * JSON text back into a map.
 */
package kd.sys.ricc.business.schedule;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * 调度任务工具类
 */
public class ScheduleUtil {

    private ScheduleUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 构造从表单发起的调度作业
     *
     * @param caption   作业名称
     * @param taskClass 执行的任务类
     * @param clickClass 进度界面点击处理类
     * @param params    任务参数
     */
    public static JobFormInfo buildJobFormInfo(String caption, String taskClass, String clickClass, IFormView view,
                                               Map<String, Object> params) {
        // The caption serves as both the job name and the progress form caption. The parent page
        // id ties the progress form to the calling view.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName(caption);
        jobInfo.setTaskClassname(taskClass);
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setClickClassName(clickClass);
        jobFormInfo.setParentPageId(view.getPageId());
        return jobFormInfo;
    }

    /**
     * 反馈子数据包的处理进度：已处理 complete 条，共 total 条（进度界面按字符串读取）；不在任务中执行时不反馈
     */
    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int total, int complete) {
        if (addPacketProgress == null) {
            return;
        }
        addPacketProgress.getCustomData().put("total", String.valueOf(total));
        addPacketProgress.getCustomData().put("complete", String.valueOf(complete));
        // Integer percentage: 3 of 8 gives 300 / 8 = 37. A total of 0 reports 100 instead of
        // dividing by zero.
        addPacketFeedbackProgress(addPacketProgress, total == 0 ? 100 : complete * 100 / total, null, null);
    }

    public static void addPacketFeedbackProgress(AddPacketProgress addPacketProgress, int progress, String desc,
                                                 Map<String, Object> customData) {
        if (addPacketProgress == null) {
            return;
        }
        if (customData != null) {
            // Merged into the shared map, so these keys stay and are sent again with later
            // reports.
            addPacketProgress.getCustomData().putAll(customData);
        }
        addPacketProgress.getTask().feedbackProgress(progress, desc, addPacketProgress.getCustomData());
    }

    /**
     * 给添加到传输包的任务反馈一段进度说明，进度不变；不在任务中执行时只记日志
     */
    public static void buildAddPacketProgressDesc(AddPacketProgress addPacketProgress, Log logger, String desc) {
        logger.info(desc);
        if (addPacketProgress != null) {
            // Reads the task's current progress so a description update keeps the bar where it is;
            // a task that can't be found reports 0.
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(addPacketProgress.getTask().getTaskId());
            addPacketFeedbackProgress(addPacketProgress, taskInfo == null ? 0 : taskInfo.getProgress(), desc, null);
        }
    }

    /**
     * 任务反馈的自定义数据，没有时为空 map
     */
    public static Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String data = taskInfo == null ? null : taskInfo.getData();
        // Returns a new empty map for a missing task or blank data, so callers can read or put
        // without null checks.
        return data == null || data.isEmpty() ? new HashMap<>(0) : JSON.parseObject(data);
    }

    public static Map<String, Object> getTaskCustData(String taskId) {
        return getTaskCustData(ScheduleServiceHelper.queryTask(taskId));
    }
}

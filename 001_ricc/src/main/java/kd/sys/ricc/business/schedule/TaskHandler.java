/*
 * Polls the scheduler for one task every 200 ms and passes its state to a TaskIf when progress or
 * description changes. It returns once the task ends or can no longer be found.
 */
package kd.sys.ricc.business.schedule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 等待调度任务结束，期间把任务的进度和说明交给 TaskIf
 */
public class TaskHandler {
    private static final long INTERVAL = 200L;
    private final String taskId;
    private final TaskIf taskIf;

    public TaskHandler(String taskId, TaskIf taskIf) {
        this.taskId = taskId;
        this.taskIf = taskIf;
    }

    /**
     * 阻塞至任务结束（完成或失败）
     */
    public void wait2End() {
        // Starts at -1 so that the first poll reports the task unless its progress is also -1.
        int lastProgress = -1;
        String lastDesc = null;
        while (true) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo == null) {
                return;
            }
            // End is read first but checked after the update, so the final state is still reported
            // before returning.
            boolean end = taskInfo.isTaskEnd();
            // A description that turns null does not trigger an update by itself; only a progress
            // change or a new non-null description does.
            if (taskInfo.getProgress() != lastProgress || (taskInfo.getDesc() != null && !taskInfo.getDesc().equals(lastDesc))) {
                lastProgress = taskInfo.getProgress();
                lastDesc = taskInfo.getDesc();
                taskIf.ifUpdate(taskInfo);
            }
            if (end) {
                return;
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before converting the interruption into a business
                // exception.
                Thread.currentThread().interrupt();
                throw new RiccBizException(String.format(ResManager.loadKDString("等待任务%s结束时被中断。", "TaskHandler_0",
                        "sys-ricc-platform"), taskId), e);
            }
        }
    }
}

package kd.sys.ricc.business.schedule;

import kd.bos.schedule.api.TaskInfo;

/**
 * 等待调度任务时，任务状态的回调
 */
public interface TaskIf {

    /**
     * 任务的进度或说明更新时调用
     */
    void ifUpdate(TaskInfo taskInfo);
}

package kd.sys.ricc.business.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 串行任务：同一标识的后台任务同一时间只执行一个
 */
public class TaskSerailHelper {
    /** The last task dispatched under each key. */
    private static final Map<String, String> TASKS = new ConcurrentHashMap<>();

    private TaskSerailHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Dispatches the job under the key, unless a task of that key is still queued or running.
     *
     * @return the new task's id, or null when one was still there
     */
    public static synchronized String dispatch(String key, JobInfo jobInfo) {
        if (taskExist(key)) {
            return null;
        }
        String taskId = ScheduleServiceHelper.dispatch(jobInfo);
        TASKS.put(key, taskId);
        return taskId;
    }

    /**
     * 该标识的任务是否在排队或执行中
     */
    public static boolean taskExist(String key) {
        TaskInfo task = ScheduleServiceHelper.queryTask(TASKS.get(key));
        return task != null && !task.isTaskEnd();
    }
}

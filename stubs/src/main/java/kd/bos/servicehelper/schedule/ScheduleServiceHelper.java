// Stand-in for the host platform's class: dispatches jobs. The task class is created and run on its own
// thread in the dispatcher's context; its state is kept in memory for queryTask.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {
    public static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobInfo(jobInfo);
        TASKS.put(task.getId(), task);
        RequestContext context = RequestContext.get().copy();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            task.setStatus("RUNNING");
            try {
                AbstractTask executor = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
                executor.setTaskId(task.getId());
                executor.execute(context, jobInfo.getParams());
                task.setProgress(100);
                task.setStatus("COMPLETED");
            } catch (Throwable e) {
                task.setFailureReason(String.valueOf(e.getMessage()));
                task.setStatus("FAILED");
            }
        }, "task-" + task.getId());
        thread.start();
        return task.getId();
    }

    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /** Records what a running task reports. */
    public static void feedback(String taskId, int progress, String desc, Map<String, Object> customData) {
        TaskInfo task = queryTask(taskId);
        if (task != null) {
            task.setProgress(progress);
            task.setDesc(desc);
            task.setData(customData == null ? null : JSON.toJSONString(customData));
        }
    }

    /** Waits until the task has ended, as a user waits on its progress form. */
    public static TaskInfo waitFor(String taskId) {
        TaskInfo task = queryTask(taskId);
        while (!task.isTaskEnd()) {
            Thread.onSpinWait();
        }
        return task;
    }
}

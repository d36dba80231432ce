// Stand-in for the host platform's class: a schedule task; what it reports goes to its TaskInfo.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTask {
    protected String taskId;
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        if (data != null) {
            customData.putAll(data);
        }
        ScheduleServiceHelper.feedback(taskId, progress, desc, customData);
    }
}

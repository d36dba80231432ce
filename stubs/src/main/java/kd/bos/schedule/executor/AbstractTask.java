// Stand-in for the host platform's class: a schedule task; it keeps the progress it reports.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {
    private int progress;
    private String desc;
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);

    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        this.progress = progress;
        this.desc = desc;
        if (customData != null) {
            this.customData.putAll(customData);
        }
    }

    public int getProgress() {
        return progress;
    }

    public String getDesc() {
        return desc;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}

/*
 * Pairs a running schedule task with a custom data map that lives as long as this object, so
 * values put for one progress report are sent again with every later report.
 */
package kd.sys.ricc.business.datapacket.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.schedule.executor.AbstractTask;

/**
 * 添加到传输包任务的进度：子数据包的处理进度经它反馈给执行中的调度任务
 */
public class AddPacketProgress {
    private final AbstractTask task;
    /** 反馈给任务的自定义数据 */
    private final Map<String, Object> customData = new HashMap<>(8);

    public AddPacketProgress(AbstractTask task) {
        this.task = task;
    }

    public AbstractTask getTask() {
        return task;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}

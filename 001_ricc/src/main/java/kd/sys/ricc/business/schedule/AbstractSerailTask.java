/*
 * Schedule task base whose execute forwards the request context and parameters unchanged to
 * realExecute, which each subclass implements.
 */
package kd.sys.ricc.business.schedule;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

/**
 * ricc 调度任务基类，子类在 realExecute 中执行任务
 */
public abstract class AbstractSerailTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        realExecute(requestContext, params);
    }

    public abstract void realExecute(RequestContext requestContext, Map<String, Object> params);
}

/*
 * Base for progress pages that run a background schedule task and poll it through the progress
 * bar. On binding, the page either follows the task whose id the application cache holds for this
 * form and user, or dispatches a new one and stores its id there. The followed id is also kept in
 * the page cache, which every progress tick reads. Subclasses decide which task to start and how
 * to show the running and finished states, and can stop the bar or rename controls.
 */
package kd.sys.ricc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.AppCache;
import kd.bos.cache.IAppCache;
import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 进度界面插件基类：打开时启动 buildJobFormInfo 给出的后台任务（本用户在该界面已有未结束的任务时跟随该任务），
 * 由进度条 progressbar 定时刷新：任务执行中调用 showDetails，结束后调用 showComplete。
 * 任务ID记在应用缓存中，子类在正常完成后清除；btncancel 关闭界面。
 */
public abstract class AbstractProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String KEY_PROGRESSBAR = "progressbar";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String CACHE_TASKID = "taskId";

    /**
     * 要启动的后台任务，不需要启动时为 null
     */
    public abstract JobFormInfo buildJobFormInfo();

    /**
     * 任务执行中刷新界面
     */
    public abstract void showDetails(TaskInfo taskInfo);

    /**
     * 任务结束后刷新界面
     */
    public abstract void showComplete(TaskInfo taskInfo, ProgressEvent e);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
        // Registering this plugin as listener is what makes onProgress run on each progress bar
        // tick.
        progressBar.addProgressListener(this);
        addClickListeners(KEY_BTNCANCEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String taskId = getCurrentAppCache().get(getCurrentAppCacheKey(), String.class);
        TaskInfo running = taskId == null ? null : ScheduleServiceHelper.queryTask(taskId);
        // A new task is built when no id is cached, the cached task is unknown, or it has ended.
        // If the subclass returns null, an ended task is still followed so its final state can be
        // shown, but with no task at all the bar is not started.
        if (running == null || running.isTaskEnd()) {
            JobFormInfo jobFormInfo = buildJobFormInfo();
            if (jobFormInfo != null) {
                taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
                // The new id replaces any earlier one under the form-and-user key, so reopening
                // the page while the task runs follows the same task.
                getCurrentAppCache().put(getCurrentAppCacheKey(), taskId);
            } else if (running == null) {
                return;
            }
        }
        // The page cache holds the id this page follows, and onProgress reads it from there rather
        // than from the shared application cache.
        getPageCache().put(CACHE_TASKID, taskId);
        ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
        progressBar.start();
    }

    @Override
    public void onProgress(ProgressEvent e) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(getTaskId());
        // An unknown task leaves the bar's progress unchanged.
        if (taskInfo == null) {
            return;
        }
        e.setProgress(taskInfo.getProgress());
        // The progress is copied from the task before either callback runs, so showComplete can
        // still adjust the event.
        if (taskInfo.isTaskEnd()) {
            showComplete(taskInfo, e);
        } else {
            showDetails(taskInfo);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTNCANCEL.equals(((Control) evt.getSource()).getKey())) {
            getView().close();
        }
    }

    /**
     * 停止进度条的定时刷新
     */
    public void stopBar() {
        ProgressBar progressBar = getControl(KEY_PROGRESSBAR);
        progressBar.stop();
    }

    /**
     * 修改控件（如按钮）的显示名称
     */
    public void modifyControlName(String key, String text) {
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("text", text);
        getView().updateControlMetadata(key, metadata);
    }

    /**
     * 跟随的任务ID
     */
    public String getTaskId() {
        return getPageCache().get(CACHE_TASKID);
    }

    public IAppCache getCurrentAppCache() {
        return AppCache.get("ricc");
    }

    /**
     * 应用缓存中记当前用户在本界面的任务ID所用的键
     */
    public String getCurrentAppCacheKey() {
        // E.g. form ricc_transferprogress and user id 42 give the key ricc_transferprogress_42, so
        // each user keeps a separate entry per page.
        return getView().getFormShowParameter().getFormId() + "_" + RequestContext.get().getCurrUserId();
    }
}

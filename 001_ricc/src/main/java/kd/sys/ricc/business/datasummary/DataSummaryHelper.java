/*
 * Looks up the preset data summary schedule plan and runs its jobs directly instead of waiting for
 * the scheduler. executeSchedulePlan reads the plan's entry rows, builds a JobInfo from each
 * referenced job, and hands it to TaskSerailHelper.
 */
package kd.sys.ricc.business.datasummary;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;

/**
 * 配置数据统计：统计每个配置项的数据总数，写入 ricc_datasummary
 */
public class DataSummaryHelper {
    /** The preset schedule plan whose job runs DataSummaryTask. */
    public static final String SCHEDULE_PLAN_NUMBER = "ricc_data_summary_plan";

    private DataSummaryHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 执行统计调度计划：计划的每个作业按作业编码串行执行
     */
    public static void executeSchedulePlan() {
        // Jobs are dispatched one at a time in entry-row order.
        for (DynamicObject row : getDataSummarySchedulePlan().getDynamicObjectCollection("entryentity")) {
            DynamicObject job = row.getDynamicObject("jobnumber");
            JobInfo jobInfo = new JobInfo();
            jobInfo.setName(job.getString("name"));
            jobInfo.setTaskClassname(job.getString("taskclassname"));
            // The job number is the key passed to dispatch, and only the job's name and task class
            // are copied into JobInfo.
            TaskSerailHelper.dispatch(job.getString("number"), jobInfo);
        }
    }

    /**
     * 统计调度计划（sch_schedule），分录 entryentity 的 jobnumber 为其作业
     */
    public static DynamicObject getDataSummarySchedulePlan() {
        return BusinessDataServiceHelper.loadSingle("sch_schedule",
            new QFilter("number", "=", SCHEDULE_PLAN_NUMBER).toArray());
    }
}

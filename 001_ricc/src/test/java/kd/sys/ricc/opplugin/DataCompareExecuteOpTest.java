/*
 * Drives the compare operation of a data-compare plan form from CompareFixture. Each refusal case
 * saves a plan that breaks one rule and checks the message shown. The valid case checks the report
 * the operation creates, the scheduled task it dispatches and the report form it opens.
 */
package kd.sys.ricc.opplugin;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

class DataCompareExecuteOpTest {

    private static String refusal(FormView plan) {
        // Saves first so the plan exists, then expects compare to fail and returns the message it
        // shows.
        assertTrue(plan.invokeOperation("save").isSuccess());
        OperationResult result = plan.invokeOperation("compare");
        assertFalse(result.isSuccess());
        return plan.lastMessage();
    }

    @Test
    void refusesPlansThatCannotRun() {
        CompareFixture f = new CompareFixture(true);
        FormView disabled = f.planWithItem();
        disabled.getModel().setValue("enable", "0");
        assertTrue(refusal(disabled).startsWith("执行对比失败，禁用的数据对比方案"));

        FormView empty = CompareFixture.openPlan(null);
        // Each case after the first gives its plan its own number, P2 to P5.
        empty.getModel().setValue("number", "P2");
        assertEquals("对比配置信息为空，请选择需要对象的配置信息在对比。", refusal(empty));

        FormView noCenter = f.planWithItem();
        noCenter.getModel().setValue("number", "P3");
        noCenter.getModel().setValue("targetdatacenter", null);
        assertEquals("目标数据中心错误，请选择正确的目标数据中心。", refusal(noCenter));

        FormView noData = f.planWithItem();
        noData.getModel().setValue("number", "P4");
        // A filter on billno R9 matches no record, so there is no data to compare.
        noData.getModel().setValue("datastore_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[\"R9\"]}]}}", 0);
        assertEquals("选择进行对比的数据为空，请重新选择数据。", refusal(noData));

        FormView running = f.planWithItem();
        running.getModel().setValue("number", "P5");
        assertTrue(running.invokeOperation("save").isSuccess());
        // A report for this plan with status B marks a compare as running, so this compare is
        // refused.
        save("ricc_datacompare_rpt", "datacompareplan", running.getModel().getDataEntity().getPkValue(), "comparestatus", "B");
        assertFalse(running.invokeOperation("compare").isSuccess());
        assertTrue(running.lastMessage().contains("正在执行数据对比"));
    }

    @Test
    void validPlanCreatesAReportDispatchesTheTaskAndOpensTheReport() {
        CompareFixture f = new CompareFixture(true);
        FormView plan = f.planWithItem();
        plan.getModel().setValue("isignorecreateinfo", true);
        assertTrue(plan.invokeOperation("save").isSuccess());
        OperationResult result = plan.invokeOperation("compare");
        assertTrue(result.isSuccess());

        // The operation returns the new report id as rptId in its custom data; the report starts
        // at status B with a billno and copies the plan, center and isignorecreateinfo.
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(Long.valueOf(result.getCustomData().get("rptId")), "ricc_datacompare_rpt");
        assertNotNull(rpt.getString("billno"));
        assertEquals("B", rpt.getString("comparestatus"));
        assertEquals(plan.getModel().getDataEntity().getPkValue(), rpt.getDynamicObject("datacompareplan").getPkValue());
        assertEquals(f.center.getPkValue(), rpt.getDynamicObject("targetdatacenter").getPkValue());
        assertTrue(rpt.getBoolean("isignorecreateinfo"));

        // The task is found by its dataCompareRptId parameter matching the report pk; it must run
        // BatchDataCompareTask with compareType item.
        TaskInfo task = ScheduleServiceHelper.TASKS.values().stream()
            .filter(t -> rpt.getPkValue().equals(t.getJobInfo().getParams().get("dataCompareRptId"))).findFirst().get();
        assertEquals("kd.sys.ricc.formplugin.batchdatacompare.task.BatchDataCompareTask", task.getJobInfo().getTaskClassname());
        Map<String, Object> params = task.getJobInfo().getParams();
        assertEquals("item", params.get("compareType"));
        // The report bill is opened by its pk as the last step.
        assertEquals(rpt.getPkValue(), ((BillShowParameter) plan.lastShown()).getPkId());
    }
}

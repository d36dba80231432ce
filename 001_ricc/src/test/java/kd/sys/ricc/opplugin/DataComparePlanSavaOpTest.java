/*
 * Checks that a compare plan cannot be saved while a report linked to it has comparestatus B. The
 * refusal message names plan code P1. Once that report's status is changed to C and stored, the
 * same plan saves again.
 */
package kd.sys.ricc.opplugin;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

class DataComparePlanSavaOpTest {

    @Test
    void saveIsRefusedWhileTheLatestReportRuns() {
        FormView plan = new CompareFixture(true).planWithItem();
        assertTrue(plan.invokeOperation("save").isSuccess());
        DynamicObject report = save("ricc_datacompare_rpt", "datacompareplan", plan.getModel().getDataEntity().getPkValue(), "comparestatus", "B");
        assertFalse(plan.invokeOperation("save").isSuccess());
        assertEquals("编码为【P1】数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比。", plan.lastMessage());

        report.set("comparestatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {report});
        assertTrue(plan.invokeOperation("save").isSuccess());
    }
}

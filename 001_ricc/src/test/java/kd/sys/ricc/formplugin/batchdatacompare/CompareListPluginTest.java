/*
 * Opens the plan list and the report list through bos_list. It checks that the comparereport
 * operation takes exactly one plan and shows only that plan's reports, that the plan link in the
 * report list opens the plan for viewing, and that a non-admin cannot open either list.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;

/** The plan list and the report list. */
class CompareListPluginTest {

    private static FormView list(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        return FormHost.open(parameter);
    }

    @Test
    void compareReportOpensTheSelectedPlansReportsAndThePlanLinkOpensThePlan() {
        new CompareFixture(true);
        DynamicObject p1 = save("ricc_datacompare_plan", "number", "P1");
        DynamicObject p2 = save("ricc_datacompare_plan", "number", "P2");
        DynamicObject rpt = save("ricc_datacompare_rpt", "billno", "RPT1", "datacompareplan", p1);
        save("ricc_datacompare_rpt", "billno", "RPT2", "datacompareplan", p2);

        FormView plans = list("ricc_datacompare_plan");
        // Two selected plans are refused with a message; with one selected, only RPT1 appears and
        // RPT2, which belongs to P2, does not.
        plans.select(p1.getPkValue(), p2.getPkValue());
        plans.invokeOperation("comparereport");
        assertEquals("只能选择一条数据。", plans.lastMessage());
        plans.select(p1.getPkValue());
        plans.invokeOperation("comparereport");
        FormView reports = plans.shownView();
        assertEquals(1, reports.rows().size());
        assertEquals("RPT1", reports.rows().get(0).getBillNo());

        // Clicking the plan number on report RPT1 opens plan P1 in VIEW status.
        reports.listHyperLinkClick("datacompareplan_number", rpt.getPkValue());
        BillShowParameter opened = (BillShowParameter) reports.lastShown();
        assertEquals("ricc_datacompare_plan", opened.getFormId());
        assertEquals(p1.getPkValue(), opened.getPkId());
        assertEquals(OperationStatus.VIEW, opened.getStatus());
    }

    @Test
    void onlyAnAdminOpensTheLists() {
        // The fixture's user is not an admin here, so both lists are expected to open cancelled.
        new CompareFixture(false);
        assertTrue(list("ricc_datacompare_plan").cancelled);
        assertTrue(list("ricc_datacompare_rpt").cancelled);
    }
}

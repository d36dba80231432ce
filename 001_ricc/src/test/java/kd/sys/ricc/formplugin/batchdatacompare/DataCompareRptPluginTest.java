/*
 * Runs the compare report form end to end: it saves a report with three compare rows, opens it as
 * a bill view, and checks the difference detail, the plan link and the relation view. Two more
 * checks cover refresh and list delete: refresh marks a report whose scheduled task has ended as
 * status D, and list delete refuses a report still at status B. details and report build the JSON
 * tags the form parses, and open loads a saved report by key. Each test constructs
 * CompareFixture(true) before saving its own data.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** The report form, the relation view it opens and deleting reports. */
class DataCompareRptPluginTest {

    /**
     * Builds a JSON array with one difference entry per value, each on the remark field with
     * target value b and diffType 1. For example, ("c","d") gives two entries, and no values give
     * an empty array.
     */
    static String details(String... values) {
        StringBuilder rows = new StringBuilder("[");
        for (String v : values) {
            // The builder starts as "[" with length 1, so a comma goes before every entry except
            // the first.
            rows.append(rows.length() > 1 ? "," : "").append("{fieldName:'备注',fieldKey:'remark',curValue:'").append(v)
                .append("',tarValue:'b',diffType:'1'}");
        }
        // The text uses single quotes and unquoted keys, so fastjson parses it and serialises it
        // again to store standard JSON in the tag.
        return JSON.toJSONString(JSON.parseArray(rows.append("]").toString()));
    }

    /**
     * Saves a report with three rows: R1 with no difference or relation, R2 with one difference
     * "a" plus relation data, and R3 with two differences "c" and "d". Status and taskId are
     * stored as given, and taskId may be null.
     */
    static DynamicObject report(DynamicObject plan, String status, String taskId) {
        DynamicObject rpt = BusinessDataServiceHelper.newDynamicObject("ricc_datacompare_rpt");
        rpt.set("billno", "RPT1");
        rpt.set("comparetype", "item");
        rpt.set("comparestatus", status);
        rpt.set("taskid", taskId);
        rpt.set("datacompareplan", plan);
        DynamicObjectCollection rows = rpt.getDynamicObjectCollection("ricc_datacompare_entry");
        // Relation data for R2 names config item CI1 and two related customers, C1 with one detail
        // field and C2 with two; the relation view assertions read these counts back.
        String relevancy = "{configitem:'CI1',datanumber:'R2',dataname:'R2',dataRelList:[{dataClassify:'引用',entityNum:'bd_customer',"
            + "curDataMap:{number:'C1'},relDataDetailList:[{fieldName:'名称',curValue:'x'}]},{dataClassify:'下级',entityNum:'bd_customer',"
            + "curDataMap:{number:'C2'},relDataDetailList:[{fieldName:'编码',curValue:'y'},{fieldName:'名称',curValue:'z'}]}]}";
        // Each inner array holds the row number, the difference tag and the relation tag; an empty
        // string means the row has nothing of that kind.
        String[][] values = {{"R1", "", ""}, {"R2", details("a"), relevancy}, {"R3", details("c", "d"), ""}};
        for (String[] v : values) {
            DynamicObject row = rows.addNew();
            row.set("curdatanumber", v[0]);
            row.set("differencedata_tag", v[1]);
            row.set("relevancydata_tag", v[2]);
        }
        // The report is saved before it is returned, so open can load it by primary key and the
        // list in the delete test can find it.
        SaveServiceHelper.save(new DynamicObject[] {rpt});
        return rpt;
    }

    static FormView open(DynamicObject rpt) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ricc_datacompare_rpt");
        parameter.setPkId(rpt.getPkValue());
        return FormHost.open(parameter);
    }

    @Test
    void openingShowsTheFirstDifferenceAndRowsLeadToTheirDetailsPlanAndRelations() {
        new CompareFixture(true);
        DynamicObject plan = save("ricc_datacompare_plan", "number", "P1");
        // R1 has an empty difference tag, so on opening the detail grid holds R2's single entry,
        // whose current value is a.
        FormView view = open(report(plan, "C", null));
        DynamicObjectCollection detail = view.getModel().getEntryEntity("ricc_diffdetail_entry");
        assertEquals(1, detail.size());
        assertEquals("a", detail.get(0).getString("currentvalue"));
        // Clicking row index 2 (R3) reloads the detail grid with R3's two entries.
        view.rowClick("ricc_datacompare_entry", 2, false);
        assertEquals(2, view.getModel().getEntryEntity("ricc_diffdetail_entry").size());
        // Row 0 (R1) has no relation data, so its viewrelevancy operation column is expected to be
        // hidden.
        assertFalse(view.showOperationColumn("ricc_datacompare_entry", "operate", 0, "viewrelevancy").get(0).isVisible());

        // viewscheme opens the plan saved on the report, and the shown parameter carries that
        // plan's primary key.
        view.invokeOperation("viewscheme");
        assertEquals(plan.getPkValue(), ((BaseShowParameter) view.lastShown()).getPkId());
        // With row 1 (R2) focused, viewrelevancy opens the relation view built from R2's relation
        // JSON, whose first relation detail is x.
        view.focus("ricc_datacompare_entry", 1);
        view.invokeOperation("viewrelevancy");
        FormView relation = view.shownView();
        assertEquals("CI1", ((DynamicObject) relation.getModel().getValue("configitem")).getString("number"));
        assertEquals(2, relation.getModel().getEntryEntity("entryentity").size());
        assertEquals("x", relation.getModel().getEntryEntity("subentryentity").get(0).getString("srcvalue"));
        // A second relation form is opened with one relation and an empty detail list; the row
        // click below must still give the first view its own R2 data.
        FormShowParameter other = new FormShowParameter();
        other.setFormId("ricc_releation_compare");
        other.setCustomParams(Map.of("relevancyData", "{dataRelList:[{relDataDetailList:[]}]}"));
        FormHost.open(other);
        // Clicking relation row 1 (customer C2) replaces the sub entry with its two detail values,
        // in order.
        relation.rowClick("entryentity", 1, false);
        List<String> values = relation.getModel().getEntryEntity("subentryentity").stream().map(r -> r.getString("srcvalue")).toList();
        assertEquals(List.of("y", "z"), values);
    }

    @Test
    void refreshStopsAReportWhoseTaskFailed() {
        new CompareFixture(true);
        // The job is dispatched and waited for, so its task has ended before the report is saved
        // with that task id and status B.
        JobInfo job = new JobInfo();
        job.setTaskClassname("no.such.Task");
        String taskId = ScheduleServiceHelper.dispatch(job);
        ScheduleServiceHelper.waitFor(taskId);
        DynamicObject rpt = report(save("ricc_datacompare_plan", "number", "P1"), "B", taskId);
        open(rpt).invokeOperation("refresh");
        // The status is read back from the store, so refresh must have saved D and not just shown
        // it.
        assertEquals("D", BusinessDataServiceHelper.loadSingle(rpt.getPkValue(), "ricc_datacompare_rpt").getString("comparestatus"));
    }

    @Test
    void aRunningReportCannotBeDeleted() {
        new CompareFixture(true);
        DynamicObject plan = save("ricc_datacompare_plan", "number", "P1");
        // Both reports use the same plan: one at status B and one at status C.
        DynamicObject running = report(plan, "B", null);
        DynamicObject finished = report(plan, "C", null);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_datacompare_rpt");
        FormView list = FormHost.open(parameter);
        // Both rows go into a single delete, so the outcome shows each row being decided on its
        // own.
        list.select(running.getPkValue(), finished.getPkValue());
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertEquals("删除失败，对比状态为进行中的对比报告不允许删除。", list.lastMessage());
        assertTrue(BusinessDataServiceHelper.loadSingle(running.getPkValue(), "ricc_datacompare_rpt") != null);
        // The operation reports failure because of the B report, yet the C report is gone.
        assertTrue(BusinessDataServiceHelper.loadSingle(finished.getPkValue(), "ricc_datacompare_rpt") == null);
    }
}

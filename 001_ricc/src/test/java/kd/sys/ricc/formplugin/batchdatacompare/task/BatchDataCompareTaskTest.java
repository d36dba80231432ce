/*
 * Runs compare plans against a second account served by WebServer over HTTP and checks the reports
 * they produce. targetCenter switches to a fresh account, seeds the target-side data and returns
 * that account's id. Later, run or savedPlan point the fixture's center record at that id and
 * WebServer's URL, then build and save a plan. compare invokes the plan's compare operation, waits
 * for the scheduled tasks tied to the new report, then refreshes the report view the plan opened.
 * Tests call targetCenter before constructing CompareFixture, so the target data is seeded first.
 */
package kd.sys.ricc.formplugin.batchdatacompare.task;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormView;
import kd.bos.host.WebServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

/** A compare plan run against a second account of the stand-in host, reached over HTTP on 127.0.0.1. */
class BatchDataCompareTaskTest {

    /** The target account: R1 as in the source, R2 with another remark, no R3, customer C1; perms for the user. */
    static String targetCenter(String perms) {
        // The saves below go into the account begun here, and its id, read from RequestContext, is
        // what the compare center's number is later set to.
        TestData.account(0L);
        // perms is stored on the user as given. reportCounts grants both entities, while
        // aFailingItem passes an empty string and expects the missing-permission error.
        save("bos_user", "number", "t", "phone", "13800000000", "perms", perms);
        save("bos_formmeta", "id", "mrp_resourceregister", "number", "mrp_resourceregister");
        save("bos_formmeta", "id", "bd_customer", "number", "bd_customer");
        // The target holds R1, R2 with remark b, and C1, but no R3. Against the source, R2
        // therefore differs and R3 finds no match.
        save("mrp_resourceregister", "billno", "R1");
        save("mrp_resourceregister", "billno", "R2", "remark", "b");
        save("bd_customer", "number", "C1");
        return RequestContext.get().getAccountId();
    }

    static DynamicObject run(String target) {
        CompareFixture f = new CompareFixture(true);
        // The center's URL and number send the compare's target reads to this account over HTTP.
        f.center.set("EVNURL", WebServer.url());
        f.center.set("number", target);
        // The source R2 gets remark a so that it differs from the target's b.
        f.r2.set("remark", "a");
        SaveServiceHelper.save(new DynamicObject[] {f.center, f.r2});
        // R3 exists only on the source side, giving a source count of 3 against a target count of
        // 2.
        save("mrp_resourceregister", "billno", "R3");
        DynamicObject customer = save("bos_entityobject", "id", "bd_customer", "number", "bd_customer", "name", "客户");
        DynamicObject page = save("bos_formmeta", "id", "bd_customer", "number", "bd_customer", "modeltype", "BaseFormModel",
            "basedatafield", customer);
        // Second item CI2 covers customers by JSON import with key field number.
        DynamicObject item = save("ricc_configitems", "number", "CI2", "name", "客户", "page", page, "rightpage", page,
            "supportcompare", true, "importtype", "json", "keyfields", ",number,");
        // C1 exists on both sides, so this item is expected to report no difference.
        save("bd_customer", "number", "C1");

        FormView plan = f.planWithItem();
        plan.getModel().setValue("datastore_tag", null, 0);
        // A second compare row, index 1, is added for CI2 after the fixture's item row.
        plan.getModel().createNewEntryRow("ricc_compare_entry");
        plan.getModel().setValue("itemid", item.getPkValue(), 1);
        plan.getModel().setValue("isignorekey", true);
        plan.getModel().setValue("isignorecreateinfo", true);
        // The plan must be stored before compare runs, since compare works from the saved plan.
        assertTrue(plan.invokeOperation("save").isSuccess());
        return compare(plan);
    }

    /** A saved plan with a row for each item, against the target account served over HTTP. */
    static FormView savedPlan(String target, CompareFixture f, Object... itemIds) {
        f.center.set("EVNURL", WebServer.url());
        f.center.set("number", target);
        SaveServiceHelper.save(new DynamicObject[] {f.center});
        // A new plan; rows are created in the order of itemIds, so itemIds[i] goes to row i.
        FormView plan = CompareFixture.openPlan(null);
        plan.getModel().setValue("number", "P1");
        for (int i = 0; i < itemIds.length; i++) {
            plan.getModel().createNewEntryRow("ricc_compare_entry");
            // createNewEntryRow comes first so that index i exists when itemid is set; the skip
            // test relies on its lost item being row 0.
            plan.getModel().setValue("itemid", itemIds[i], i);
        }
        assertTrue(plan.invokeOperation("save").isSuccess());
        return plan;
    }

    /** Runs the saved plan's compare and returns its report once the task has ended. */
    static DynamicObject compare(FormView plan) {
        OperationResult compare = plan.invokeOperation("compare");
        // The report id comes back as a string in the operation's custom data and is parsed to a
        // Long.
        Long rptId = Long.valueOf(compare.getCustomData().get("rptId"));
        // Only tasks whose dataCompareRptId equals this id are awaited. Long.equals matches only
        // when the stored param is a Long of the same value.
        ScheduleServiceHelper.TASKS.values().stream().filter(t -> rptId.equals(t.getJobInfo().getParams().get("dataCompareRptId")))
            .forEach(t -> ScheduleServiceHelper.waitFor(t.getId()));
        // The report page the plan opened shows the result once the user clicks refresh.
        FormView report = plan.shownView();
        report.invokeOperation("refresh");
        // The refreshed view's data entity is returned, not a fresh load from the store.
        return report.getModel().getDataEntity();
    }

    @Test
    void reportCountsAndDifferencesPerItem() {
        DynamicObject rpt = run(targetCenter("mrp_resourceregister:47150e89000000ac,bd_customer:47150e89000000ac"));
        assertEquals("C", rpt.getString("comparestatus"));
        // Result 1 marks a report with differences, and progress 2/2 means both item rows ran.
        assertEquals("1", rpt.getString("compareresult"));
        assertEquals("2/2", rpt.getString("compareprogress"));
        assertNotNull(rpt.getDate("endtime"));
        assertNotNull(rpt.getDate("starttime"));
        assertNotNull(rpt.getString("taskid"));

        DynamicObjectCollection items = rpt.getDynamicObjectCollection("ricc_plandata_entry");
        assertEquals("1", items.get(0).getString("result"));
        // Source count 3 is R1, R2 and R3, and target count 2 is R1 and R2.
        assertEquals(3, items.get(0).getInt("curcount"));
        assertEquals(2, items.get(0).getInt("tarcount"));
        assertEquals(2, items.get(0).getInt("differentcountentry"));
        assertEquals(1, items.get(0).getInt("ignorecountentry"));
        // The customer item holds C1 on both sides, so its result is 0 with no different rows.
        assertEquals("0", items.get(1).getString("result"));
        assertEquals(0, items.get(1).getInt("differentcountentry"));

        DynamicObjectCollection rows = rpt.getDynamicObjectCollection("ricc_datacompare_entry");
        // Rows from both items go into one entry.
        assertEquals(4, rows.size());
        DynamicObject r2 = rows.stream().filter(r -> "R2".equals(r.getString("curdatanumber"))).findFirst().get();
        assertEquals("1", r2.getString("entryresult"));
        assertTrue(r2.getString("differencedata_tag").contains("remark"));
        DynamicObject r3 = rows.stream().filter(r -> "R3".equals(r.getString("curdatanumber"))).findFirst().get();
        // R3 has no target match, so its suggested method carries the no-match text.
        assertTrue(r3.getString("suggestmethod").contains("没有匹配到"));
    }

    @Test
    void aRowWhoseItemFindsNoEntityIsSkippedAndTheNextRowsAreCompared() {
        String target = targetCenter("mrp_resourceregister:47150e89000000ac");
        CompareFixture f = new CompareFixture(true);
        // This item has no page set, so its compare row finds no entity.
        DynamicObject lost = save("ricc_configitems", "number", "CI0", "name", "页面已删除", "supportcompare", true, "importtype", "json");
        FormView plan = savedPlan(target, f, lost.getPkValue(), f.item.getPkValue());
        // The report is saved directly at status B, and the task is run with these params instead
        // of through the compare operation.
        DynamicObject rpt = save("ricc_datacompare_rpt", "datacompareplan", plan.getModel().getDataEntity().getPkValue(), "comparestatus", "B");
        Map<String, Object> params = new HashMap<>();
        params.put("planId", plan.getModel().getDataEntity().getPkValue());
        params.put("dataCompareRptId", rpt.getPkValue());
        params.put("compareType", "item");
        // execute runs in the test thread, so the report can be loaded as soon as it returns.
        new BatchDataCompareTask().execute(RequestContext.get(), params);
        DynamicObjectCollection items = BusinessDataServiceHelper.loadSingle(rpt.getPkValue(), "ricc_datacompare_rpt")
            .getDynamicObjectCollection("ricc_plandata_entry");
        // Only the second row's item gets an entry; the lost row adds none and does not stop the
        // run.
        assertEquals(1, items.size());
        assertEquals(1, items.get(0).getInt("tarcount"));
    }

    @Test
    void aJsonItemOnAnotherCenterTypeIsFetchedThroughTheIntegratedService() {
        CompareFixture f = new CompareFixture(true);
        FormView plan = f.planWithItem();
        // Target center type cur is set on the fixture's plan with no second account seeded, and
        // the target data is still fetched.
        plan.getModel().setValue("tarcentertype", "cur");
        assertTrue(plan.invokeOperation("save").isSuccess());
        DynamicObject rpt = compare(plan);
        // The third argument is shown on failure, so a status other than C prints the report's
        // error message.
        assertEquals("C", rpt.getString("comparestatus"), rpt.getString("errormessage"));
        assertEquals(1, rpt.getDynamicObjectCollection("ricc_plandata_entry").get(0).getInt("tarcount"));
    }

    @Test
    void aCustomRowWithUnsetKeyFieldsIsComparedFromItsPluginsExportBeforeTheJsonRow() {
        String target = targetCenter("mrp_resourceregister:47150e89000000ac,bd_customer:47150e89000000ac");
        CompareFixture f = new CompareFixture(true);
        DynamicObject customer = save("bos_entityobject", "id", "bd_customer", "number", "bd_customer", "name", "客户");
        DynamicObject page = save("bos_formmeta", "id", "bd_customer", "number", "bd_customer", "modeltype", "BaseFormModel",
            "basedatafield", customer);
        // A custom-import item whose data comes from the named plugin class and has no key fields
        // set.
        DynamicObject custom = save("ricc_configitems", "number", "CI3", "name", "客户", "page", page, "rightpage", page,
            "supportcompare", true, "importtype", "custom", "plugin", "kd.sys.ricc.business.datapacket.core.impl.plugin.CustomerImpl");
        save("bd_customer", "number", "C1");
        // The custom item is row 0 and the fixture's item is row 1.
        DynamicObject rpt = compare(savedPlan(target, f, custom.getPkValue(), f.item.getPkValue()));
        assertEquals("C", rpt.getString("comparestatus"), rpt.getString("errormessage"));
        assertEquals("2/2", rpt.getString("compareprogress"));
        DynamicObjectCollection items = rpt.getDynamicObjectCollection("ricc_plandata_entry");
        assertEquals(2, items.size());
        // Item entries follow plan row order, so the custom item comes first.
        assertEquals(custom.getPkValue(), items.get(0).get("itemid_id"));
        assertEquals(1, items.get(0).getInt("curcount"));
        assertEquals(1, items.get(1).getInt("tarcount"));
    }

    @Test
    void aFailingItemStopsTheRunWithItsMessage() {
        // With empty perms the first item fails. The report stops at status D, and its error
        // message names the missing query permission on mrp_resourceregister.
        DynamicObject rpt = run(targetCenter(""));
        assertEquals("D", rpt.getString("comparestatus"));
        assertTrue(rpt.getString("errormessage").contains("没有mrp_resourceregister的查询权限"), rpt.getString("errormessage"));
    }
}

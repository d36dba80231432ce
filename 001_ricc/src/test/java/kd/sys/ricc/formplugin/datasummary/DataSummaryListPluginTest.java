/*
 * Tests the data summary list. backupdate asks for confirmation, starts the summary task on Yes
 * and refuses a second run while the task exists. refresh then shows a tips label with the last
 * update time. showlog opens the schedule task log for the summary job and plan. Clicking a count
 * opens the matching item's list, or shows a not-found message when no item has that number.
 */
package kd.sys.ricc.formplugin.datasummary;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

class DataSummaryListPluginTest {

    private static FormView list() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("ricc_datasummary");
        return FormHost.open(parameter);
    }

    @Test
    void backUpdateRecountsEachItemOnceAtATimeAndRefreshShowsTheTime() throws InterruptedException {
        new CompareFixture(true);
        FormView list = list();
        // The tips label stays hidden until a refresh.
        assertFalse(list.visible.get("tips"));

        list.invokeOperation("backupdate");
        // The first backupdate only asks for confirmation.
        assertTrue(list.lastMessage().contains("确认执行"));
        // The task waits for the store while the test holds it, so it is still running here.
        synchronized (Store.class) {
            list.answer(MessageBoxResult.Yes);
            assertTrue(list.lastMessage().startsWith("执行成功"));
            // The task is still held by the lock, so a second backupdate reports that a run is in
            // progress.
            list.invokeOperation("backupdate");
            assertTrue(list.lastMessage().contains("正在执行"));
        }
        // Polls every 20 ms until the task entry is gone; there is no timeout.
        while (TaskSerailHelper.taskExist("ricc_data_summary_task")) {
            Thread.sleep(20);
        }
        DynamicObject summary = BusinessDataServiceHelper.loadSingle("ricc_datasummary", new QFilter("number", "=", "CI1").toArray());
        // After the run, CI1's summary holds a count of 2.
        assertEquals(2, summary.getInt("count"));

        list.invokeOperation("refresh");
        assertTrue(list.visible.get("tips"));
        // The tips text starts with the label followed by 20, the first digits of the year.
        assertTrue(((Label) list.getControl("tips")).getText().startsWith("最后更新时间：20"));
    }

    @Test
    void showLogOpensThePlanJobsLogAndCountOpensTheItem() {
        new CompareFixture(true);
        DynamicObject page = BusinessDataServiceHelper.loadSingle("mrp_resourceregister", "bos_formmeta");
        // The item page's form meta gets an app before the count link opens that page.
        page.set("bizappid", save("bos_devportal_bizapp", "id", "mrp", "number", "mrp"));
        SaveServiceHelper.save(new DynamicObject[] {page});
        // kept matches the fixture's item CI1, while GONE matches no config item.
        DynamicObject kept = save("ricc_datasummary", "number", "CI1", "count", 2, "updatetime", new Date());
        DynamicObject gone = save("ricc_datasummary", "number", "GONE", "count", 1, "updatetime", new Date());
        FormView list = list();

        list.invokeOperation("showlog");
        FormShowParameter log = list.lastShown();
        assertEquals("sch_tasklog_details", log.getFormId());
        assertEquals("ricc_data_summary_task", log.getCustomParam("jobNumber"));
        assertEquals("ricc_data_summary_plan", log.getCustomParam("scheduleId"));

        // Clicking GONE's count finds no item and shows the not-found message.
        list.listHyperLinkClick("count", gone.getPkValue());
        assertTrue(list.lastMessage().startsWith("数据库中找不到勾选的数据"));
        list.listHyperLinkClick("count", kept.getPkValue());
        assertEquals("mrp_resourceregister", ((ListShowParameter) list.lastShown()).getBillFormId());
    }
}

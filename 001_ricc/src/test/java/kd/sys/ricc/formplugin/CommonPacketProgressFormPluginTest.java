/*
 * Runs a scheduled TransferRun task and checks the ricc_transferprogress form against it. The test
 * dispatches the task, stores its id in the ricc app cache under a key built from the user, and
 * spins until the task has posted progress. TransferRun then blocks on GO, so the form can read
 * the counts from the middle of the run. Releasing GO lets the task close its log and post its
 * final progress, after which the result labels, the result button, the cache entry and the close
 * button are checked.
 */
package kd.sys.ricc.formplugin;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.AppCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

/** The transfer progress form following a transfer run that its starter recorded for the user. */
class CommonPacketProgressFormPluginTest {
    /**
     * The latch is shared by the test thread and the task thread; it is counted down once, after
     * which await no longer blocks.
     */
    static final CountDownLatch GO = new CountDownLatch(1);

    /** A transfer of one packet: it logs the run, reports its counts, waits for the test, then 1 of 3 sub-packets done. */
    public static class TransferRun extends AbstractTask {
        @Override
        public void execute(RequestContext context, Map<String, Object> params) {
            ConfigLogImpl log = new ConfigLogImpl();
            // The log is created before the first progress report, so it exists while the test
            // waits.
            log.preWriteLog("transfer", getTaskId(), (Long) params.get("packet"), (Long) params.get("center"), "13800000000", null);
            // The test reads these values back as the total, completesdp and title labels.
            feedbackProgress(30, null, Map.of("total", 3, "completesdp", 1, "title", "P1"));
            try {
                // Holds the run at 30 percent until the test counts GO down; on interrupt the flag
                // is set again and the run goes on.
                GO.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The test later expects this log to have state 3 and an empty devmessage_tag.
            log.afterWriteLog(3, 1, new LogRecorder().append("1/3"));
            feedbackProgress(100, null, Map.of("selectPacket", "1", "complete", "0", "total", "3", "completesdp", "1"));
        }
    }

    /**
     * Passes the given packets to the form as the serialized selectRows custom parameter.
     */
    private static FormView open(Object... packets) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_transferprogress");
        parameter.setCustomParam("selectRows", TestData.rows(packets).serialize());
        return FormHost.open(parameter);
    }

    private static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    @Test
    void progressShowsTheRunningCountsThenTheResultOpensTheRunsLogAndCloses() {
        CompareFixture f = new CompareFixture(true);
        DynamicObject packet = save("ricc_datapacket", "number", "P1");
        JobInfo job = new JobInfo();
        job.setTaskClassname(TransferRun.class.getName());
        job.setParams(Map.of("packet", packet.getPkValue(), "center", f.center.getPkValue()));
        String taskId = ScheduleServiceHelper.dispatch(job);
        // After the run ends, the test expects this cache entry to be gone.
        String key = "ricc_transferprogress_" + f.user.getPkValue();
        AppCache.get("ricc").put(key, taskId);
        // Spins until the task has posted data or has ended, so the forms open only after the
        // first progress report exists.
        while (ScheduleServiceHelper.queryTask(taskId).getData() == null && !ScheduleServiceHelper.queryTask(taskId).isTaskEnd()) {
            Thread.onSpinWait();
        }
        FormView one = open(packet);
        // A second form has two packets selected; its result list is checked at the end.
        FormView two = open(packet, save("ricc_datapacket", "number", "P2"));
        one.progress("progressbar");
        // Mid-run labels: total 3, completesdp 1, currentrow 2, title P1.
        assertEquals("3/1/2/P1", String.join("/", label(one, "total"), label(one, "completesdp"), label(one, "currentrow"), label(one, "title")));

        GO.countDown();
        ScheduleServiceHelper.waitFor(taskId);
        assertEquals(100, one.progress("progressbar"));
        assertTrue(one.visible.get("failedpanel"));
        // Final labels: success 0, failed 1, subsuccess 1, subfailed 2; the final report has
        // complete 0 with selectPacket 1, and 1 of 3 sub-packets done.
        assertEquals("0/1/1/2", String.join("/", label(one, "success"), label(one, "failed"), label(one, "subsuccess"), label(one, "subfailed")));
        assertEquals("关闭", one.controlMetadata.get("btncancel").get("text"));
        assertNull(AppCache.get("ricc").get(key, String.class));

        // The result button opens the run's ricc_log record as a bill with optype transfer.
        one.click("btnresult");
        BillShowParameter log = (BillShowParameter) one.lastShown();
        assertEquals("transfer", log.getCustomParam("optype"));
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(log.getPkId(), "ricc_log");
        assertEquals("3", runLog.getString("state"));
        assertEquals("", Objects.toString(runLog.getString("devmessage_tag"), ""));
        two.click("btnresult");
        // With two packets selected, the result list holds a single row.
        assertEquals(1, two.shownView().rows().size());
        // The cancel button, now labelled 关闭, closes the form.
        one.click("btncancel");
        assertTrue(one.closed);
    }
}

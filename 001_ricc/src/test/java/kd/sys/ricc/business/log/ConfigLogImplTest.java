/*
 * Checks that one ConfigLogImpl run writes its ricc_log record in stages. preWriteLog creates the
 * record, the entry-log calls add sub-packet rows, and afterWriteEntryLog fills in the final
 * state, counts, time and messages. Each check reloads the saved record by the log's id, so the
 * calls must run in this order on one instance.
 */
package kd.sys.ricc.business.log;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

class ConfigLogImplTest {

    @Test
    void aRunWritesItsLogWithStateCountsTimeAndEntryLogsCuttingLongTraces() {
        CompareFixture f = new CompareFixture(true);
        long packet = save("ricc_datapacket", "number", "P1").getLong("id");
        ConfigLogImpl log = new ConfigLogImpl();
        // preWriteLog must come first because it yields the log id that the later calls and
        // loadSingle use; right after it the test expects state 4.
        log.preWriteLog("transfer", "task-1", packet, f.center.getLong("id"), "13800000000", null);
        assertEquals("4", BusinessDataServiceHelper.loadSingle(log.getLogId(), "ricc_log").getString("state"));

        // The space and the tab in this message are expected to be dropped: the first entry's
        // synlog must read 子包1已传输.
        log.buildEntrySyncLogWithMsg("1", "子包 1\t已传输", 1, 2, 0);
        // The trace is 10001 characters, one over 10000, so devmessage_tag is expected to be cut,
        // with the overflow notice starting at index 10000.
        log.buildEntrySyncLogWithException("0", "子包2失败", "x".repeat(10001), 2, 0, 3);
        // The test expects nothing for this third row (no 第3行) in devmessage_tag, because the long
        // trace before it already reached the cut.
        log.buildEntrySyncLogWithException("0", "子包3失败", "trace3", 3, 0, 1);
        LogRecorder recorder = new LogRecorder();
        recorder.append("传输完成：三个子包中有两个失败，详见分录中的日志。", new IllegalStateException("boom"));
        log.afterWriteEntryLog(0, 0, recorder);

        DynamicObject saved = BusinessDataServiceHelper.loadSingle(log.getLogId(), "ricc_log");
        // afterWriteEntryLog gets zeros, yet the counts follow the entries: one "1" row gives
        // successcount 1 and two "0" rows give failedcount 2.
        assertEquals("3", saved.getString("state"));
        assertEquals(1, saved.getInt("successcount"));
        assertEquals(2, saved.getInt("failedcount"));
        assertTrue(saved.getString("usetime").endsWith("秒"));
        // The short message gains a trailing ellipsis, while message_tag keeps the full text
        // followed by the exception message boom.
        assertEquals("传输完成：三个子包中有两个失败，详见分录中的日志。...", saved.getString("message"));
        assertTrue(saved.getString("message_tag").endsWith("日志。boom"));
        assertEquals("13800000000", saved.getString("targetdatacenteruser"));
        DynamicObjectCollection entries = saved.getDynamicObjectCollection("synlogentry");
        assertEquals(3, entries.size());
        assertEquals("子包1已传输", entries.get(0).getString("synlog"));
        String dev = saved.getString("devmessage_tag");
        assertTrue(dev.contains("第2行") && !dev.contains("第3行") && dev.endsWith("请联系管理员协助查看monitor。"));
        assertEquals(10000, dev.indexOf("当前堆栈错误提示信息超长"));

        // buildLog is expected to give state 1 when its second and third arguments are equal (2,
        // 2) and state 2 for (2, 0).
        assertEquals("1", log.buildLog(packet, 2, 2, "transfer", "t", null).getString("state"));
        assertEquals("2", log.buildLog(packet, 2, 0, "transfer", "t", null).getString("state"));
        assertFalse(saved.getString("devmessage").isEmpty());
    }
}

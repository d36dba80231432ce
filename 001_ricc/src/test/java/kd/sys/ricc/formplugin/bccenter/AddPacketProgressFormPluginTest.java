/*
 * Drives adding records to a packet from a config item's page. dialog opens item CI1's list,
 * selects R1 and R2, opens the add-to-packet dialog, checks the missing-packet message and sets
 * the packet. Confirming opens a progress form whose page cache holds the scheduled task id. Tests
 * wait on that task, then read the packet's first subdatapacket row and its stored file. One test
 * holds the Store class lock to see the form while the task is still running.
 */
package kd.sys.ricc.formplugin.bccenter;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Label;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelperTest;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

/** Adding data to a packet from a config item's page: ricc_fastaddpacket, then its progress form and task. */
class AddPacketProgressFormPluginTest {

    /** The add-to-packet dialog for R1 and R2 of the item's page, with the packet chosen. */
    private static FormView dialog(CompareFixture f, DynamicObject packet) {
        FormView opener = ConfigItemHelperTest.opener(f);
        // The item's page is opened as the opener's shown view, which becomes the list used below.
        ConfigItemHelper.openConfigFormByNumber("CI1", opener, true);
        FormView list = opener.shownView();
        list.select(f.r1.getPkValue(), f.r2.getPkValue());
        list.itemClick("toolbarap", "ricc_addpacket", null);
        FormView dialog = list.shownView();
        // ok is pressed once before a packet is chosen, to check the required-packet message.
        dialog.invokeOperation("ok");
        assertEquals("请选择传输包。", dialog.lastMessage());
        dialog.getModel().setValue("datapacket", packet.getPkValue());
        return dialog;
    }

    @Test
    void twoSelectedRecordsBecomeASubPacketWithItsFile() throws IOException {
        CompareFixture f = new CompareFixture(true);
        DynamicObject packet = save("ricc_datapacket", "number", "P1", "name", "包1");
        FormView dialog = dialog(f, packet);
        FormView progress;
        // The task waits for the store while the test holds it, so the form shows it running.
        synchronized (Store.class) {
            dialog.invokeOperation("ok");
            progress = dialog.shownView();
            String taskId = progress.getPageCache().get("taskId");
            // Spins until the task has published its custom data, so the progress read below sees
            // the running state rather than the empty start.
            while (ScheduleUtil.getTaskCustData(taskId).isEmpty()) {
                Thread.onSpinWait();
            }
            // Reading the progress updates the labels: total 2, current row 1, the first of the
            // two records.
            progress.progress("progressbar");
            assertEquals("2", ((Label) progress.getControl("total")).getText());
            assertEquals("1", ((Label) progress.getControl("currentrow")).getText());
        }
        // The lock is released by now, so the task can finish and be waited for.
        ScheduleServiceHelper.waitFor(progress.getPageCache().get("taskId"));
        assertEquals(100, progress.progress("progressbar"));
        assertEquals("2", ((Label) progress.getControl("successall")).getText());
        assertTrue(progress.visible.get("successpanel"));

        // Closing the progress form also closes the dialog, and the list that opened the dialog
        // shows the added-to-packet message.
        progress.close();
        assertTrue(dialog.closed);
        assertEquals("已加入传输包。", FormHost.view(dialog.getFormShowParameter().getParentPageId()).lastMessage());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(packet.getPkValue(), "ricc_datapacket")
            .getDynamicObjectCollection("subdatapacket").get(0);
        assertEquals(f.item.getPkValue(), row.get("bizobject_id"));
        assertEquals(2, row.getInt("packetnum"));
        // The custom params carry the selected records' numbers, R2 among them.
        assertTrue(row.getString("custparam_tag").contains("\"number\":\"R2\""));
        assertTrue(row.getString("packetdata_tag").contains("R1") && row.getString("packetdata_tag").contains("R2"), row.getString("packetdata_tag"));
        // The file is fetched from the attachment service at the row's file URL and parsed as
        // UTF-8 JSON keyed by each record's primary key as a string.
        JSONObject file = JSON.parseObject(new String(FileServiceFactory.getAttachmentFileService()
            .getInputStream(DataPacketHelper.getFileUrl(row)).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("mrp_resourceregister", file.getString("entityType"));
        assertTrue(file.containsKey(String.valueOf(f.r1.getPkValue())) && file.containsKey(String.valueOf(f.r2.getPkValue())));
    }

    @Test
    void anExcelItemExportsTheRecordsChosenOnItsPage() {
        CompareFixture f = new CompareFixture(true);
        // The item is saved with excel import before the dialog opens, so the task exports a
        // workbook.
        f.item.set("importtype", "excel");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {f.item});
        DynamicObject packet = save("ricc_datapacket", "number", "P1");
        FormView dialog = dialog(f, packet);
        dialog.invokeOperation("ok");
        FormView progress = dialog.shownView();
        ScheduleServiceHelper.waitFor(progress.getPageCache().get("taskId"));
        DynamicObject row = BusinessDataServiceHelper.loadSingle(packet.getPkValue(), "ricc_datapacket")
            .getDynamicObjectCollection("subdatapacket").get(0);
        assertEquals(2, row.getInt("packetnum"));
        assertTrue(row.getString("filename").endsWith(".xlsx"), row.getString("filename"));
        // The custom params list billno as the only key field.
        assertEquals(List.of("billno"), JSON.parseObject(row.getString("custparam_tag")).getJSONArray("keyFields"));
    }

    @Test
    void aFailureShowsItsReason() {
        CompareFixture f = new CompareFixture(true);
        DynamicObject packet = save("ricc_datapacket", "number", "P1");
        FormView dialog = dialog(f, packet);
        // The packet is deleted after the dialog chose it, so the task cannot find it and the
        // progress form shows a message beginning with the not-found text.
        Store.delete(kd.bos.entity.EntityMetadataCache.getDataEntityType("ricc_datapacket"), new Object[] {packet.getPkValue()});
        dialog.invokeOperation("ok");
        FormView progress = dialog.shownView();
        ScheduleServiceHelper.waitFor(progress.getPageCache().get("taskId"));
        progress.progress("progressbar");
        assertTrue(progress.lastMessage().startsWith("配置项或传输包不存在"), progress.lastMessage());
    }
}

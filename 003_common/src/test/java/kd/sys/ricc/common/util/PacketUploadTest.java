/*
 * Two tests of CommonUtil and PageChangeUtil. The first uploads a JSON file kept in a subfolder of
 * a temp directory and checks the returned attachment's name, type, mapped URL and stored bytes.
 * It then checks that the temp directory is gone, that uploading the removed file throws, and that
 * a log tied to the packet is saved. The second opens a config-item form and checks the page type
 * set for three choices, then checks the pruning of a comma-delimited combo value.
 */
package kd.sys.ricc.common.util;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.attachment.util.BillFileMappingWriter;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.exception.RiccBizException;

/** A packet file goes to the file server as a packet's attachment; a config item's page sets its page type and its combo values. */
class PacketUploadTest {

    @Test
    void aPacketFileIsUploadedAsAttachmentAndItsTempFolderRemovedAndItsLogSaved() throws IOException {
        TestData.account(0L);
        Object packet = save("ricc_datapacket", "number", "P1").getPkValue();
        Path temp = Path.of(TestData.tempDir());
        // The file sits in a subfolder, so the later existence check shows the removal covers
        // nested content.
        Path file = Files.writeString(Files.createDirectories(temp.resolve("sub")).resolve("P1.json"), "{\"a\":1}");

        List<DynamicObject> saved = CommonUtil.uploadDataPacket(packet, temp.toString(), file.toString(), "packet/" + packet, "P1.json");
        DynamicObject attachment = saved.get(0);
        assertEquals("P1.json", attachment.getString("name"));
        assertEquals("json", attachment.getString("type"));
        // The attachment's URL must appear in the writer's MAPPED set.
        assertTrue(BillFileMappingWriter.MAPPED.contains(attachment.getString("url")));
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachment.getString("url"))) {
            assertEquals("{\"a\":1}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The folder passed as the second argument is removed by the upload.
        assertFalse(Files.exists(temp));
        // The file went with its folder, and uploading that path again is expected to throw
        // RiccBizException.
        assertThrows(RiccBizException.class, () -> CommonUtil.uploadFile("ricc_datapacket", packet, "subdatapacketfile",
            file.toString(), "packet", "P1.json"));

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ricc_log");
        log.set("packet_id", packet);
        CommonUtil.saveLog(List.of(log));
        assertEquals(1, QueryServiceHelper.query("ricc_log", "packet", null).size());
    }

    @Test
    void aChosenPageSetsTheItemsPageType() {
        TestData.account(0L);
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("ricc_configitems");
        FormView item = FormHost.open(parameter);
        // A list form is expected to give "bos_list" and a dynamic form "bos_dynamicform"; a null
        // choice below clears the value to "".
        PageChangeUtil.pageChangeEvent(save("bos_formmeta", "id", "mrp_resourceregister", "number", "mrp_resourceregister"), item);
        assertEquals("bos_list", item.getModel().getValue("pagetype"));
        PageChangeUtil.pageChangeEvent(save("bos_formmeta", "id", "ricc_select_keyfields", "number", "ricc_select_keyfields"), item);
        assertEquals("bos_dynamicform", item.getModel().getValue("pagetype"));
        PageChangeUtil.pageChangeEvent(null, item);
        assertEquals("", item.getModel().getValue("pagetype"));
        // The value is comma-delimited with leading and trailing commas, and "x" is not among the
        // allowed items.
        item.getModel().setValue("importtype", ",a,x,b,");
        List<ComboItem> items = List.of(new ComboItem(new LocaleString("a"), "a"), new ComboItem(new LocaleString("b"), "b"));
        PageChangeUtil.setFieldComboItem(items, "importtype", item);
        // A second call must leave ",a,b," unchanged, so the pruning is repeatable.
        PageChangeUtil.setFieldComboItem(items, "importtype", item);
        assertEquals(",a,b,", item.getModel().getValue("importtype"));
    }
}

/*
 * Drives the fast-transfer form through FormHost as a user would: open it with selected packets,
 * fill target data-center rows, click ok or preview, then check the messages, the forms shown and
 * what arrived in each target account. The helpers build the pieces in order. target() prepares a
 * target account and returns the account id current after it runs. packets() builds P1 and P2,
 * center() fills an entry row for a center, and transfer() runs ok through to the finished
 * progress form. Tests that read target data later restore that account id through
 * RequestContext.setAccountId.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.WebServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.core.impl.impt.ExcelDataPacketImplTest;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

/** Fast transfer of packets to target data centers; the fixture's default center uat and user phone 13800000000. */
class FastTransferFormPluginTest {

    /**
     * Passes the packets serialized as selectRows and a transtips JSON that maps CI1 to a tip; the
     * first test expects that tip in tipcontent of row 0.
     */
    private static FormView open(DynamicObject... packets) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_fasttransfer");
        parameter.setCustomParam("selectRows", TestData.rows((Object[]) packets).serialize());
        parameter.setCustomParam("transtips", "{\"CI1\":\"先传基础资料\"}");
        return FormHost.open(parameter);
    }

    /**
     * A second enabled center whose ismetacontrolled flag is true; the ok test needs that flag to
     * reach the metadata-control refusal, and its name appears in the status refusal message that
     * test checks.
     */
    private static DynamicObject prd() {
        return save("ricc_destaccount", "number", "prd", "name", "生产", "enable", "1", "evnType", "1", "ismetacontrolled", true);
    }

    @Test
    void openingFillsTheDefaultCenterAndAChangedCenterTakesItsLatestUser() {
        // The fixture's center is the default the form fills into row 0; the log saved below gives
        // prd a latest user to compare against after switching.
        CompareFixture f = new CompareFixture(true);
        DynamicObject prd = prd();
        save("ricc_log", "targetdatacenter", prd, "targetdatacenteruser", "13911112222", "optime", System.currentTimeMillis());
        FormView transfer = open(save("ricc_datapacket", "number", "P1"));
        assertEquals(f.center.getPkValue(), ((DynamicObject) transfer.getModel().getValue("targetdatacenter", 0)).getPkValue());
        assertEquals("13800000000", transfer.getModel().getValue("targetdatacenteruser", 0));
        assertEquals("transferonline", transfer.getModel().getValue("transfertype", 0));
        assertEquals("先传基础资料", transfer.getModel().getValue("tipcontent", 0));

        // Changing the center re-derives the user from that center's latest log, here the one
        // saved above for prd.
        transfer.getModel().setValue("targetdatacenter", prd.getPkValue(), 0);
        assertEquals("13911112222", transfer.getModel().getValue("targetdatacenteruser", 0));
    }

    @Test
    void okRefusesMissingInputAPacketStatusAndUnconfirmedMetadataThenOpensTheProgress() {
        new CompareFixture(true);
        DynamicObject prd = prd();
        // Built directly so that status A and a sub-packet row exist before the first save; status
        // is later changed to C and saved again while the form stays open, so each ok click must
        // reread the packet.
        DynamicObject packet = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        packet.set("number", "P1");
        packet.set("status", "A");
        packet.set("packettype", "3");
        packet.getDynamicObjectCollection("subdatapacket").addNew().set("custparam_tag", "{}");
        SaveServiceHelper.save(new DynamicObject[] {packet});
        FormView transfer = open(packet);

        // Each ok click must fail on one check, in order: the blank user on row 1, then the packet
        // status for prd, then the unconfirmed metadata, before the progress form finally opens.
        transfer.getModel().setValue("targetdatacenteruser", null, 0);
        transfer.invokeOperation("ok");
        assertTrue(transfer.lastMessage().startsWith("第1行"), transfer.lastMessage());
        transfer.getModel().setValue("targetdatacenter", prd.getPkValue(), 0);
        transfer.invokeOperation("ok");
        assertTrue(transfer.lastMessage().contains("[生产]只能上传审核状态"), transfer.lastMessage());
        packet.set("status", "C");
        SaveServiceHelper.save(new DynamicObject[] {packet});
        transfer.invokeOperation("ok");
        assertTrue(transfer.lastMessage().contains("元数据传输受控"), transfer.lastMessage());

        // A confirm bill for this packet and prd with header status 1 clears the metadata check.
        save("ricc_meta_confirm", "package", packet, "targetdatacenter", prd, "headerconfirmstatus", "1");
        transfer.invokeOperation("ok");
        FormShowParameter progress = transfer.lastShown();
        assertEquals("ricc_transferprogress", progress.getFormId());
        // The progress form receives a map from center pk to user and a list of transfer types in
        // row order, one entry per row.
        assertEquals(Collections.singletonMap(prd.getPkValue(), "13800000000"), progress.getCustomParam("targetdata"));
        assertEquals(List.of("transferonline"), progress.getCustomParam("transfertype"));
        // Closing the progress form closes the transfer form as well.
        transfer.shownView().close();
        assertTrue(transfer.closed);
    }

    @Test
    void previewOpensWithTheLoginParamsAndTheCenterF7ShowsOnlyVisibleCentersNotYetChosen() {
        CompareFixture f = new CompareFixture(true);
        // sit is enabled and not controlled, so it is the only row the center F7 should offer;
        // locked is controlled, and the fixture's center is already chosen in row 0.
        DynamicObject sit = save("ricc_destaccount", "number", "sit", "enable", "1");
        save("ricc_destaccount", "number", "locked", "enable", "1", "controlled", true);
        DynamicObject packet = save("ricc_datapacket", "number", "P1");
        FormView transfer = open(packet);
        transfer.focus("targetdataentry", 0);

        // Preview with a blank center stops with the fill-in message before any form opens.
        transfer.getModel().setValue("targetdatacenter", null, 0);
        transfer.invokeOperation("preview");
        assertEquals("请填写目标数据中心或目标数据中心用户。", transfer.lastMessage());
        transfer.getModel().setValue("targetdatacenter", f.center.getPkValue(), 0);
        transfer.getModel().setValue("targetdatacenteruser", "13800000000", 0);
        transfer.invokeOperation("preview");
        FormShowParameter preview = transfer.lastShown();
        assertEquals("ricc_dapacket_preview", preview.getFormId());
        assertEquals("packetToTar", preview.getCustomParam("previewType"));
        // selectIds lists the packet pks in brackets, and loginParams carries the row's account
        // id, uat from the fixture.
        assertEquals("[" + packet.getPkValue() + "]", preview.getCustomParam("selectIds"));
        assertTrue(((String) preview.getCustomParam("loginParams")).contains("\"accountId\":\"uat\""));

        transfer.f7("targetdatacenter");
        List<Object> shown = transfer.shownView().rows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        assertEquals(List.of(sit.getPkValue()), shown);
        // Picking sit in the F7 writes it back into the focused row 0.
        transfer.shownView().select(sit.getPkValue());
        transfer.shownView().pick();
        assertEquals(sit.getPkValue(), ((DynamicObject) transfer.getModel().getValue("targetdatacenter", 0)).getPkValue());
    }

    /** A data center served on 127.0.0.1 whose user 139 is or is not an admin, with the bill's Excel (CI) and JSON (CIJ) items. */
    static String target(boolean admin) {
        // The Excel item comes from the shared Excel test; CIJ reuses its page and uses json
        // import keyed on billno, so both sub-packet kinds have an item in this account.
        DynamicObject item = ExcelDataPacketImplTest.center(admin, false);
        // User 139 is the login every center row uses; isadmin decides whether the import is
        // allowed, and the failure test passes false.
        save("bos_user", "number", "t", "phone", "139", "isadmin", admin);
        save("ricc_configitems", "number", "CIJ", "name", "测试单据", "page", item.get("page"), "importtype", "json", "keyfields", ",billno,");
        return RequestContext.get().getAccountId();
    }

    static void subPacket(DynamicObject packet, DynamicObject item, String file, String custParam) {
        // Sets packettype 1 on each call, then appends one ricc_configitems sub-packet row with
        // packetnum 2 and the given custom param before saving.
        packet.set("packettype", "1");
        DynamicObject row = packet.getDynamicObjectCollection("subdatapacket").addNew();
        row.set("bizobject", item);
        row.set("subpackettype", "ricc_configitems");
        row.set("packetnum", 2);
        row.set("custparam_tag", custParam);
        // With a file, the row gets the file's base name and an attachment pointing at the
        // uploaded url; the ok test expects this filename repeated in each log's synlogentry. With
        // null, the row has no file, as in the preview test.
        if (file != null) {
            row.set("filename", Path.of(file).getFileName().toString());
            row.getDynamicObjectCollection("subdatapacketfile").addNew().set("fbasedataid", save("bd_attachment", "name", "p", "url", TestData.upload(file)));
        }
        SaveServiceHelper.save(new DynamicObject[] {packet});
    }

    /** The source center: P1 with the bill's R1 and R2 as a JSON sub-packet, P2 with them as an Excel one. */
    static DynamicObject[] packets() throws IOException {
        // The Excel file is exported from the Excel test's data, and the JSON file is exported by
        // JsonDataPacketImpl for bills R1 and R2 into a temp dir, so both packets carry the same
        // two records.
        DynamicObject excel = ExcelDataPacketImplTest.center(true, false);
        String xlsx = new ExcelDataPacketImplTest().exported(excel);
        DynamicObject json = save("ricc_configitems", "number", "CIJ", "name", "测试单据", "page", excel.get("page"), "importtype", "json");
        SdpInputParams in = new SdpInputParams();
        in.setSelectRows(TestData.rows(ExcelDataPacketImplTest.bill("R1"), ExcelDataPacketImplTest.bill("R2")));
        in.setLocalPath(TestData.tempDir());
        in.getParam().put("entitynumber", ExcelDataPacketImplTest.BILL);
        // Both packets are saved first so that subPacket can add a row and save each one again.
        DynamicObject[] packets = {save("ricc_datapacket", "number", "P1"), save("ricc_datapacket", "number", "P2")};
        subPacket(packets[0], json, new JsonDataPacketImpl().exportPacket(in).getExportFilePath(), "{}");
        subPacket(packets[1], excel, xlsx, "{}");
        return packets;
    }

    static void center(FormView transfer, int row, String account, String url, String transferType) {
        // Creates an enabled center numbered with the account id and served at the given URL, adds
        // an entry row, and fills center, user 139 and transfer type on the given row index.
        DynamicObject center = save("ricc_destaccount", "number", account, "EVNURL", url, "enable", "1");
        transfer.getModel().createNewEntryRow("targetdataentry");
        transfer.getModel().setValue("targetdatacenter", center.getPkValue(), row);
        transfer.getModel().setValue("targetdatacenteruser", "139", row);
        transfer.getModel().setValue("transfertype", transferType, row);
    }

    /** Clicks ok, confirms the sync and waits for the transfer; returns the progress form after its last tick. */
    static FormView transfer(FormView transfer) {
        transfer.invokeOperation("ok");
        // Yes answers the sync confirmation that ok raises; the progress form is then the shown
        // view, and its page cache holds the task id.
        transfer.answer(MessageBoxResult.Yes);
        FormView progress = transfer.shownView();
        // waitFor blocks until the scheduled transfer ends; the single progress tick after it lets
        // the form show its final panel and counts.
        ScheduleServiceHelper.waitFor(progress.getPageCache().get("taskId"));
        progress.progress("progressbar");
        return progress;
    }

    private static String labels(FormView view, String... keys) {
        // Joins the texts of the given labels with slashes, so labels showing 2 and 4 read 2/4.
        return Arrays.stream(keys).map(key -> ((Label) view.getControl(key)).getText()).collect(Collectors.joining("/"));
    }

    @Test
    void okSendsEachPacketToEachCenterAndTheSyncCenterImportsThem() throws IOException {
        // Two target accounts: the online one only receives packets, the sync one also imports
        // them.
        String online = target(true);
        String sync = target(true);
        FormView transfer = open(packets());
        center(transfer, 0, online, WebServer.url(), "transferonline");
        center(transfer, 1, sync, WebServer.url(), "transferandsyn");
        FormView progress = transfer(transfer);
        assertTrue(progress.visible.get("successpanel"));
        // The result list checked below holds four logs, one for each packet and center pair.
        assertEquals("2/4", labels(progress, "successall", "successsuball"));
        progress.click("btnresult");
        // Each log must have state 1 and carry the same filename as its packet's first sub-packet.
        for (ListSelectedRow row : progress.shownView().rows()) {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "ricc_log");
            assertEquals("1", log.getString("state"));
            DynamicObject packet = BusinessDataServiceHelper.loadSingle(log.getDynamicObject("packet").getPkValue(), "ricc_datapacket");
            assertEquals(packet.getDynamicObjectCollection("subdatapacket").get(0).getString("filename"),
                log.getDynamicObjectCollection("synlogentry").get(0).getString("filename"));
        }
        assertEquals(4, progress.shownView().rows().size());

        // In the online account P2 arrives with its xlsx file but R1 is not imported; in the sync
        // account R1 exists with remark x and both packets are present.
        RequestContext.get().setAccountId(online);
        assertNull(ExcelDataPacketImplTest.bill("R1"));
        DynamicObject p2 = BusinessDataServiceHelper.loadSingle("ricc_datapacket", new QFilter("number", "=", "P2").toArray());
        assertTrue(DataPacketHelper.getFileUrl(p2.getDynamicObjectCollection("subdatapacket").get(0)).endsWith(".xlsx"));
        RequestContext.get().setAccountId(sync);
        assertEquals("x", ExcelDataPacketImplTest.bill("R1").getString("remark"));
        assertEquals(2, BusinessDataServiceHelper.load("ricc_datapacket", "id", null).length);
    }

    @Test
    void aPacketSentTwiceToASyncCenterKeepsOneSubPacketRowAndTheFilesEntryRows() throws IOException {
        String sync = target(true);
        DynamicObject packet = packets()[1];
        // R1's entry-row pks are captured before any transfer, to compare with R1 as it exists in
        // the sync account afterwards.
        List<Object> entryIds = ExcelDataPacketImplTest.bill("R1").getDynamicObjectCollection("entryentity").stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList());
        // Sending the same packet twice must update rather than duplicate: P2 keeps one sub-packet
        // row and R1 keeps the captured entry-row pks.
        for (int i = 0; i < 2; i++) {
            FormView transfer = open(packet);
            center(transfer, 0, sync, WebServer.url(), "transferandsyn");
            assertTrue(transfer(transfer).visible.get("successpanel"));
        }
        RequestContext.get().setAccountId(sync);
        DynamicObject p2 = BusinessDataServiceHelper.loadSingle("ricc_datapacket", new QFilter("number", "=", "P2").toArray());
        assertEquals(1, p2.getDynamicObjectCollection("subdatapacket").size());
        assertEquals(entryIds, ExcelDataPacketImplTest.bill("R1").getDynamicObjectCollection("entryentity").stream()
            .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void aTargetUserWithoutTheImportPermissionAndACenterThatDoesNotAnswerEndInTheFailurePanel() throws IOException {
        // target(false) makes user 139 a non-admin so the import is refused; the dead center's URL
        // points at a port where the connection is expected to be refused.
        String refusing = target(false);
        FormView transfer = open(packets()[1]);
        center(transfer, 0, refusing, WebServer.url(), "transferandsyn");
        center(transfer, 1, "dead", "http://127.0.0.1:1/ierp", "transferonline");
        FormView progress = transfer(transfer);
        assertTrue(progress.visible.get("failedpanel"));
        // 0/1/0/2 reads as no packet succeeded, one failed, no sub-packet transfer succeeded and
        // two failed, one at each center.
        assertEquals("0/1/0/2", labels(progress, "success", "failed", "subsuccess", "subfailed"));
        // The logs of this task are sorted by message, so the assertions do not depend on the
        // order in which the logs were written.
        List<String> why = QueryServiceHelper.query("ricc_log", "message_tag", new QFilter("taskid", "=", progress.getPageCache().get("taskId")).toArray())
            .stream().map(log -> log.getString("message_tag")).sorted().collect(Collectors.toList());
        assertTrue(why.get(0).contains("Connection refused"), why.toString());
        assertTrue(why.get(1).startsWith("导入失败，可能是用户没有对应页面的导入权限"), why.toString());
    }

    @Test
    void previewListsEachRecordAsTheTargetMarksItAndShowsTheTargetsEmptyTip() {
        String target = target(true);
        // R1 and R2 are saved before the item is set up, and R1, R2 and R3 after it; the preview
        // later marks R1 and R2 with 0 and R3 with 1.
        save(ExcelDataPacketImplTest.BILL, "billno", "R1", "remark", "x");
        save(ExcelDataPacketImplTest.BILL, "billno", "R2", "remark", "y");
        DynamicObject item = ExcelDataPacketImplTest.center(true, false);
        Object[] bills = Stream.of("R1", "R2", "R3").map(no -> save(ExcelDataPacketImplTest.BILL, "billno", no, "remark", "x").getPkValue()).toArray();
        DynamicObject packet = save("ricc_datapacket", "number", "P1");
        // previewData comes from DataPacketHelper for the three bills keyed on billno. The second
        // sub-packet has an empty previewData, which raises the empty-data message checked last.
        subPacket(packet, item, null, JSON.toJSONString(Map.of("keyFields", List.of("billno"),
            "previewData", DataPacketHelper.getCustomParam(ExcelDataPacketImplTest.BILL, bills, "", Set.of("billno")))));
        subPacket(packet, item, null, "{\"keyFields\":[\"billno\"],\"previewData\":[]}");
        FormView transfer = open(packet);
        center(transfer, 0, target, WebServer.url(), "transferonline");
        transfer.focus("targetdataentry", 0);
        transfer.invokeOperation("preview");
        FormView preview = transfer.shownView();
        Map<String, String> marks = preview.getModel().getEntryEntity("entryentity").stream()
            .collect(Collectors.toMap(row -> row.getString("cursecond"), row -> row.getString("exist")));
        assertEquals(Map.of("R1", "0", "R2", "0", "R3", "1"), marks);
        assertEquals("获取预览数据失败：预览数据为空，请检查。", preview.lastMessage());
    }
}

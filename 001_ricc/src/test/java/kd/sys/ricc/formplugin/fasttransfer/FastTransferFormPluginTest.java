package kd.sys.ricc.formplugin.fasttransfer;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

/** Fast transfer of packets to target data centers; the fixture's default center uat and user phone 13800000000. */
class FastTransferFormPluginTest {

    private static FormView open(DynamicObject packet) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_fasttransfer");
        parameter.setCustomParam("selectRows", TestData.rows(packet).serialize());
        parameter.setCustomParam("transtips", "{\"CI1\":\"先传基础资料\"}");
        return FormHost.open(parameter);
    }

    private static DynamicObject prd() {
        return save("ricc_destaccount", "number", "prd", "name", "生产", "enable", "1", "evnType", "1", "ismetacontrolled", true);
    }

    @Test
    void openingFillsTheDefaultCenterAndAChangedCenterTakesItsLatestUser() {
        CompareFixture f = new CompareFixture(true);
        DynamicObject prd = prd();
        save("ricc_log", "targetdatacenter", prd, "targetdatacenteruser", "13911112222", "optime", System.currentTimeMillis());
        FormView transfer = open(save("ricc_datapacket", "number", "P1"));
        assertEquals(f.center.getPkValue(), ((DynamicObject) transfer.getModel().getValue("targetdatacenter", 0)).getPkValue());
        assertEquals("13800000000", transfer.getModel().getValue("targetdatacenteruser", 0));
        assertEquals("transferonline", transfer.getModel().getValue("transfertype", 0));
        assertEquals("先传基础资料", transfer.getModel().getValue("tipcontent", 0));

        transfer.getModel().setValue("targetdatacenter", prd.getPkValue(), 0);
        assertEquals("13911112222", transfer.getModel().getValue("targetdatacenteruser", 0));
    }

    @Test
    void okRefusesMissingInputAPacketStatusAndUnconfirmedMetadataThenOpensTheProgress() {
        new CompareFixture(true);
        DynamicObject prd = prd();
        DynamicObject packet = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        packet.set("number", "P1");
        packet.set("status", "A");
        packet.set("packettype", "3");
        packet.getDynamicObjectCollection("subdatapacket").addNew().set("custparam_tag", "{}");
        SaveServiceHelper.save(new DynamicObject[] {packet});
        FormView transfer = open(packet);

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

        save("ricc_meta_confirm", "package", packet, "targetdatacenter", prd, "headerconfirmstatus", "1");
        transfer.invokeOperation("ok");
        FormShowParameter progress = transfer.lastShown();
        assertEquals("ricc_transferprogress", progress.getFormId());
        assertEquals(Collections.singletonMap(prd.getPkValue(), "13800000000"), progress.getCustomParam("targetdata"));
        assertEquals(List.of("transferonline"), progress.getCustomParam("transfertype"));
        transfer.shownView().close();
        assertTrue(transfer.closed);
    }

    @Test
    void previewOpensWithTheLoginParamsAndTheCenterF7ShowsOnlyVisibleCentersNotYetChosen() {
        new CompareFixture(true);
        DynamicObject sit = save("ricc_destaccount", "number", "sit", "enable", "1");
        save("ricc_destaccount", "number", "locked", "enable", "1", "controlled", true);
        DynamicObject packet = save("ricc_datapacket", "number", "P1");
        FormView transfer = open(packet);
        transfer.focus("targetdataentry", 0);

        transfer.getModel().setValue("targetdatacenteruser", null, 0);
        transfer.invokeOperation("preview");
        assertEquals("请填写目标数据中心或目标数据中心用户。", transfer.lastMessage());
        transfer.getModel().setValue("targetdatacenteruser", "13800000000", 0);
        transfer.invokeOperation("preview");
        FormShowParameter preview = transfer.lastShown();
        assertEquals("ricc_dapacket_preview", preview.getFormId());
        assertEquals("packetToTar", preview.getCustomParam("previewType"));
        assertEquals("[" + packet.getPkValue() + "]", preview.getCustomParam("selectIds"));
        assertTrue(((String) preview.getCustomParam("loginParams")).contains("\"accountId\":\"uat\""));

        transfer.f7("targetdatacenter");
        List<Object> shown = transfer.shownView().rows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        assertEquals(List.of(sit.getPkValue()), shown);
        transfer.shownView().select(sit.getPkValue());
        transfer.shownView().pick();
        assertEquals(sit.getPkValue(), ((DynamicObject) transfer.getModel().getValue("targetdatacenter", 0)).getPkValue());
    }
}

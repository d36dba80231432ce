/*
 * Tests packet plugins whose main records carry sub-entity records under subData. One helper runs
 * an export of chosen rows into a temp directory and fails at once if the export reports an error.
 * Another uploads a file and imports it with an optional guideInfo. bdCenter builds a data center
 * for the control strategy test, so one exported file can be imported into centers set up in
 * different ways.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/** Packets whose records carry linked sub-entity records. */
class SubEntityPacketTest {

    static String export(JsonDataPacketImpl plugin, String entity, DynamicObject... rows) {
        SdpInputParams export = new SdpInputParams();
        // The cast passes the records as the varargs array itself rather than as a single element.
        export.setSelectRows(TestData.rows((Object[]) rows));
        export.setLocalPath(TestData.tempDir());
        export.getParam().put("entitynumber", entity);
        SdpOutputParams out = plugin.exportPacket(export);
        assertTrue(out.isSuccess(), out.getErrorStr());
        return out.getExportFilePath();
    }

    static SdpOutputParams importInto(JsonDataPacketImpl plugin, String file, DynamicObject guideInfo) {
        SdpInputParams in = new SdpInputParams();
        // The file is uploaded first, and the import is given its URL under fileUrl.
        in.getParam().put("fileUrl", TestData.upload(file));
        in.getParam().put("guideInfo", guideInfo);
        return plugin.importPacket(in);
    }

    @Test
    void mrpRegisterCarriesItsDataConfig() {
        TestData.account(1L);
        DynamicObject register = save("mrp_resourceregister", "billno", "R1");
        // The data config links to the register through cgnumber_id, the suffixed form that the
        // sub-entity grouping also reads.
        DynamicObject config = save("mrp_resource_dataconfig", "number", "D1", "cgnumber_id", register.getPkValue());
        String file = export(new MrpResourceRegisterImpl(), "mrp_resourceregister", register);
        // Sub records are stored by entity number, then by their own id, under the main record's
        // subData.
        assertTrue(TestData.readJson(file).getJSONObject(register.getPkValue().toString())
            .getJSONObject("subData").getJSONObject("mrp_resource_dataconfig").containsKey(config.getPkValue().toString()));

        TestData.account(1L);
        // Import goes back into account 1 with no guideInfo.
        assertTrue(importInto(new MrpResourceRegisterImpl(), file, null).isSuccess());
        DynamicObject imported = BusinessDataServiceHelper.loadSingle(config.getPkValue(), "mrp_resource_dataconfig");
        // The imported config's cgnumber must point to the register with bill number R1.
        assertEquals("R1", imported.getDynamicObject("cgnumber").getString("billno"));
    }

    @Test
    void srmComponentExportsOnlyItsGroupsEntity() {
        TestData.account(1L);
        // The group's compobject points at this entity object record for srm_portal_compswipes.
        DynamicObject swipes = save("bos_entityobject", "id", "srm_portal_compswipes", "number", "srm_portal_compswipes");
        DynamicObject group = save("srm_portal_compgroup", "number", "G1", "compobject", swipes);
        DynamicObject component = save("srm_portal_component", "number", "P1", "group", group);
        save("srm_portal_compswipes", "id", component.getPkValue(), "content", "slides");
        save("srm_portal_comptodo", "id", component.getPkValue(), "content", "todo");
        String file = export(new SrmPortalComponentImpl(), "srm_portal_component", component);
        JSONObject subData = TestData.readJson(file).getJSONObject(component.getPkValue().toString()).getJSONObject("subData");
        assertEquals(1, subData.size());
        assertTrue(subData.containsKey("srm_portal_compswipes"));

        TestData.account(1L);
        assertTrue(importInto(new SrmPortalComponentImpl(), file, null).isSuccess());
        assertEquals("slides", BusinessDataServiceHelper.loadSingle(component.getPkValue(), "srm_portal_compswipes").getString("content"));
    }

    /** A data center with the customer entity, view V1 and organisation O1, in V1 when inView. */
    static DynamicObject[] bdCenter(boolean admin, boolean inView) {
        // Each call switches to account 0 and sets whether the current user is an admin before
        // saving the records.
        TestData.account(0L);
        TestData.user(admin);
        DynamicObject customer = save("bos_entityobject", "id", "bd_customer", "number", "bd_customer", "name", "客户");
        DynamicObject view = save("bos_org_viewschema", "number", "V1", "name", "基础资料视图");
        DynamicObject org = save("bos_org", "number", "O1", "enable", true);
        // Without this structure row, O1 is not part of view V1.
        if (inView) {
            save("bos_org_structure", "view", view, "org", org, "isfreeze", false);
        }
        DynamicObject app = save("bos_devportal_bizapp", "id", "bd", "number", "bd");
        DynamicObject page = save("bos_formmeta", "id", "bd_bddefctrlstrtgy", "number", "bd_bddefctrlstrtgy", "bizappid", app);
        // The guide's page is the strategy form, and the guide is passed to the import as
        // guideInfo.
        DynamicObject guide = save("ricc_configitems", "number", "CI", "name", "管控策略", "page", page);
        // Callers rely on this order: customer entity, view, organisation, guide.
        return new DynamicObject[] {customer, view, org, guide};
    }

    @Test
    void bdCtrlStrategyCarriesFieldsAndRulesToAnAdminsCenter() {
        DynamicObject[] src = bdCenter(true, true);
        // The source strategy ties the customer entity to view V1.
        DynamicObject strategy = save("bd_bddefctrlstrtgy", "basedataid", src[0], "ctrlview", src[1], "plugin", "x.CtrlPlugin");
        save("bd_ctrlstgyfieldcfg", "number", "F1", "basedata", src[0]);
        DynamicObject baseView = save("bd_basedataview", "basedata", src[0], "ctrlview", src[1]);
        // The rule uses O1 as its control unit, so the import needs an organisation numbered O1 on
        // the receiving side.
        save("bd_bdctrlstrtgy", "basedataview", baseView, "cu", src[2]);
        String file = export(new BdCtrlImpl(), "bd_bddefctrlstrtgy", strategy);

        DynamicObject[] plain = bdCenter(false, true);
        // A non-admin user must be refused.
        SdpOutputParams refused = importInto(new BdCtrlImpl(), file, plain[3]);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getErrorStr().startsWith("管理员才可以设置管控策略"));

        DynamicObject[] noOrg = bdCenter(true, false);
        // An admin whose O1 is outside V1 gets an error naming O1.
        SdpOutputParams outside = importInto(new BdCtrlImpl(), file, noOrg[3]);
        assertFalse(outside.isSuccess());
        assertTrue(outside.getErrorStr().contains("不存在编码为“O1”的组织"), outside.getErrorStr());
        // Neither the strategy nor its field configuration may remain after the failed import.
        assertEquals(0, BusinessDataServiceHelper.load("bd_bddefctrlstrtgy", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("bd_ctrlstgyfieldcfg", "id", null).length);

        DynamicObject[] dst = bdCenter(true, true);
        SdpOutputParams imported = importInto(new BdCtrlImpl(), file, dst[3]);
        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(1, BusinessDataServiceHelper.load("bd_ctrlstgyfieldcfg", "id", null).length);
        DynamicObject rule = BusinessDataServiceHelper.load("bd_bdctrlstrtgy", "id", null)[0];
        // The rule's view and control unit must point at the destination center's own view and
        // organisation.
        assertEquals(dst[1].getPkValue(), rule.getDynamicObject("basedataview").getDynamicObject("ctrlview").getPkValue());
        assertEquals(dst[2].getPkValue(), rule.getDynamicObject("cu").getPkValue());
    }
}

/*
 * Opens config items through ConfigItemHelper from a list view and checks which page each one
 * shows. A bos_list item opens the bill's list carrying the item id, packet type 1 and a
 * dynamic-button plugin. A dynamic-form item opens the form itself with a different plugin. opener
 * turns the shared CompareFixture item into a list page that may be added to packets and hides
 * tblnew. An item whose app is unknown only shows a message, and export-all filters come back only
 * while canexportall is set.
 */
package kd.sys.ricc.business.configitem;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.exception.RiccBizException;
import kd.sys.ricc.formplugin.batchdatacompare.CompareFixture;

public class ConfigItemHelperTest {

    /** The fixture's item CI1 as a list page of app mrp that may be added to packets and hides tblnew; an opener page. */
    public static FormView opener(CompareFixture f) {
        // The page's app is set to a saved mrp app record, and page and item are then saved
        // together so the helper finds both when it opens CI1.
        DynamicObject page = f.item.getDynamicObject("page");
        page.set("bizappid", save("bos_devportal_bizapp", "id", "mrp", "number", "mrp"));
        f.item.set("pagetype", "bos_list");
        f.item.set("supportaddtopacket", true);
        f.item.set("hiddenbuttonfield", "tblnew");
        SaveServiceHelper.save(new DynamicObject[] {page, f.item});
        // The opener is a list of ricc_configitems, and the tests read what the helper shows from
        // it.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("ricc_configitems");
        return FormHost.open(parameter);
    }

    @Test
    void anItemOpensAsListOrFormByPageTypeWithItsParamsAndDynamicPlugin() {
        CompareFixture f = new CompareFixture(true);
        FormView opener = opener(f);

        ConfigItemHelper.openConfigFormByNumber("CI1", opener, true);
        // The list shows the item's bill, mrp_resourceregister, carries the item's id as guideId
        // and packettype 1, and has the button plugin appended as its last plugin.
        ListShowParameter list = (ListShowParameter) opener.lastShown();
        assertEquals("mrp_resourceregister", list.getBillFormId());
        assertEquals("bos_list", list.getFormId());
        assertEquals(f.item.getPkValue(), list.getCustomParam("guideId"));
        assertEquals("1", list.getCustomParam("packettype"));
        assertEquals("kd.bos.ext.imsc.ricc.form.listext.DynamicButtonListPlugin",
            list.getFormConfig().getPlugins().get(list.getFormConfig().getPlugins().size() - 1).getClassName());
        FormView page = opener.shownView();
        // The shown list holds the two records of the bill, the add-to-packet button is visible,
        // and the item's hidden button tblnew is not.
        assertEquals(2, page.rows().size());
        assertTrue(page.visible.get("ricc_addpacket"));
        assertFalse(page.visible.get("tblnew"));

        // A dynamic-form page of app mrp opens as a plain form whose first plugin is the list
        // plugin, and its view records no visibility for the add-to-packet button.
        DynamicObject form = save("bos_formmeta", "id", "ricc_addtansfer", "number", "ricc_addtansfer", "bizappid", "mrp");
        DynamicObject item = save("ricc_configitems", "number", "CI2", "name", "表单项", "page", form, "pagetype", "bos_dynamicform");
        ConfigItemHelper.openConfigFormById((Long) item.getPkValue(), opener, false);
        FormShowParameter shown = opener.lastShown();
        assertFalse(shown instanceof ListShowParameter);
        assertEquals("ricc_addtansfer", shown.getFormId());
        assertEquals("kd.bos.ext.imsc.ricc.form.listext.DynamicListPlugin", shown.getFormConfig().getPlugins().get(0).getClassName());
        assertNull(opener.shownView().visible.get("ricc_addpacket"));

        // A page whose app is gone opens nothing.
        form = save("bos_formmeta", "id", "ricc_orphan", "number", "ricc_orphan", "bizappid", "noapp");
        // App id noapp has no app record, so opening this item shows a message naming the missing
        // id and adds no form to the shown forms.
        item = save("ricc_configitems", "number", "CI3", "page", form, "pagetype", "bos_dynamicform");
        int count = opener.shownForms.size();
        ConfigItemHelper.openConfigFormById((Long) item.getPkValue(), opener, false);
        assertTrue(opener.lastMessage().startsWith("数据库中找不到应用id="));
        assertEquals(count, opener.shownForms.size());
    }

    @Test
    void exportAllTakesTheItemsStoredConditionAndIsRefusedWhenNotAllowed() {
        CompareFixture f = new CompareFixture(true);
        // With canexportall set, the item's stored condition loads exactly R1 from the bill.
        f.item.set("canexportall", true);
        SaveServiceHelper.save(new DynamicObject[] {f.item});
        DynamicObject[] rows = BusinessDataServiceHelper.load("mrp_resourceregister", "billno",
            ConfigItemHelper.getExportAllFiltersByNumber("CI1"));
        assertArrayEquals(new Object[] {"R1"}, java.util.Arrays.stream(rows).map(r -> r.getString("billno")).toArray());

        // Once the flag is cleared, the same call throws RiccBizException instead of returning
        // filters.
        f.item.set("canexportall", false);
        SaveServiceHelper.save(new DynamicObject[] {f.item});
        assertThrows(RiccBizException.class, () -> ConfigItemHelper.getExportAllFiltersByNumber("CI1"));
    }
}

/*
 * Drives the ricc_datacompare_plan form through its model to check how each compare entry row is
 * filled in. Choosing a config item sets the row's key fields, filter and data selection; a data
 * packet adds one row per comparable sub-packet; switching to manual selection asks for
 * confirmation and takes records from a list. The key-field and filter dialogs return their values
 * into the focused row, and a saved plan reopens with its manually picked data.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DataComparePlanPluginTest {

    @Test
    void newPlanGetsDefaultsAndAnItemRowGetsKeyFieldsAndFilter() {
        CompareFixture f = new CompareFixture(true);
        FormView plan = f.planWithItem();
        assertEquals(f.center.getPkValue(), ((DynamicObject) plan.getModel().getValue("targetdatacenter")).getPkValue());
        assertEquals("13800000000", plan.getModel().getValue("targetdatacenteruser"));
        assertEquals(",billno,", plan.getModel().getValue("keyfieldsentry", 0));
        // The raw ,billno, is shown without its commas as billno; the filter description and its
        // JSON come from the item.
        assertEquals("billno", String.valueOf(plan.getModel().getValue("keyfieldshow", 0)));
        assertEquals("billno = R1", String.valueOf(plan.getModel().getValue("filterterm", 0)));
        assertEquals(CompareFixture.FILTER_R1, plan.getModel().getValue("datastore_tag", 0));
        assertEquals("1", plan.getModel().getValue("dataselection", 0));
    }

    @Test
    void anItemWithBlankKeyFieldsGetsThePresetId() {
        CompareFixture f = new CompareFixture(true);
        // Keys of just a comma count as blank, so the row is expected to get id, with no message
        // shown.
        f.item.set("keyfields", ",");
        SaveServiceHelper.save(new DynamicObject[] {f.item});
        FormView plan = f.planWithItem();
        assertEquals("id", plan.getModel().getValue("keyfieldsentry", 0));
        assertNull(plan.lastMessage());
    }

    @Test
    void switchingTheItemsImportTypeClearsAndReenablesTheKeyFields() {
        CompareFixture f = new CompareFixture(true);
        DynamicObject custom = save("ricc_configitems", "number", "CI2", "name", "自定义", "supportcompare", true,
            "importtype", "custom");
        FormView plan = f.planWithItem();
        // The custom item has no key fields, so both key-field cells are cleared and the row 0
        // cell is disabled; picking the first item again restores ,billno, and enables the cell.
        plan.getModel().setValue("itemid", custom.getPkValue(), 0);
        assertEquals("", plan.getModel().getValue("keyfieldsentry", 0));
        assertEquals("", plan.getModel().getValue("keyfieldshow", 0));
        assertEquals(false, plan.enabled.get("keyfieldshow#0"));
        plan.getModel().setValue("itemid", f.item.getPkValue(), 0);
        assertEquals(",billno,", plan.getModel().getValue("keyfieldsentry", 0));
        assertEquals(true, plan.enabled.get("keyfieldshow#0"));
    }

    @Test
    void packetGivesOneRowPerComparableItem() {
        CompareFixture f = new CompareFixture(true);
        DynamicObject other = save("ricc_configitems", "number", "CI2", "name", "不可对比", "supportcompare", false);
        DynamicObject packet = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        DynamicObjectCollection rows = packet.getDynamicObjectCollection("subdatapacket");
        // Rows are item, entrystatus, packetnum and custparam: a comparable item with status 1 and
        // preview data, the item that does not support compare, and the comparable item again with
        // status 0.
        Object[][] subs = {{f.item, "1", 2, "{\"previewData\":[{\"id\":7,\"number\":\"R1\"}]}"}, {other, "1", 1, null}, {f.item, "0", 3, null}};
        for (Object[] sub : subs) {
            DynamicObject row = rows.addNew();
            row.set("bizobject", sub[0]);
            row.set("entrystatus", sub[1]);
            row.set("subpackettype", "ricc_configitems");
            row.set("packetnum", sub[2]);
            row.set("custparam_tag", sub[3]);
        }
        SaveServiceHelper.save(new DynamicObject[] {packet});

        FormView plan = CompareFixture.openPlan(null);
        plan.getModel().setValue("comparetype", "packet");
        plan.getModel().setValue("datapacket", packet.getPkValue());
        DynamicObjectCollection entry = plan.getModel().getEntryEntity("ricc_compare_entry");
        // Only the first sub-packet yields a row: the status 0 row is skipped, and the
        // non-comparable item is reported in a message.
        assertEquals(1, entry.size());
        assertEquals(1, entry.get(0).get("packindex"));
        assertEquals("已选2条", entry.get(0).get("manualselitem"));
        // The preview data becomes an id-to-number map, so id 7 maps to R1.
        assertEquals("R1", JSON.parseObject(entry.get(0).getString("datastore_tag")).getString("7"));
        assertEquals("配置项【不可对比】不支持数据对比，请检查。", plan.lastMessage());
    }

    @Test
    void switchingToManualAsksThenTheListAnswerFillsTheRow() {
        CompareFixture f = new CompareFixture(true);
        FormView plan = f.planWithItem();
        // Setting selection 2 asks for confirmation first; answering No puts back 1 and keeps the
        // filter JSON.
        plan.getModel().setValue("dataselection", "2", 0);
        assertTrue(plan.lastMessage().contains("请确认是否切换"));
        plan.answer(MessageBoxResult.No);
        assertEquals("1", plan.getModel().getValue("dataselection", 0));
        assertEquals(CompareFixture.FILTER_R1, plan.getModel().getValue("datastore_tag", 0));

        plan.getModel().setValue("dataselection", "2", 0);
        // Yes clears the stored filter and marks the row as waiting for a choice.
        plan.answer(MessageBoxResult.Yes);
        assertEquals("", plan.getModel().getValue("datastore_tag", 0));
        assertEquals("待选择", plan.getModel().getValue("manualselitem", 0));

        // The link opens a list of the item's entity showing both bills; picking both stores a map
        // of each pk to its billno and shows 已选2条.
        plan.hyperLinkClick("ricc_compare_entry", "manualselitem", 0);
        FormView list = plan.shownView();
        assertEquals(2, list.rows().size());
        list.select(f.r1.getPkValue(), f.r2.getPkValue());
        list.pick();
        assertEquals("已选2条", plan.getModel().getValue("manualselitem", 0));
        String chosen = (String) plan.getModel().getValue("datastore_tag", 0);
        assertEquals(JSON.parseObject("{\"" + f.r1.getPkValue() + "\":\"R1\",\"" + f.r2.getPkValue() + "\":\"R2\"}"),
            JSON.parseObject(chosen));

        // Saved and opened again, a row chosen by hand (no filter description) keeps its data.
        assertTrue(plan.invokeOperation("save").isSuccess());
        FormView reopened = CompareFixture.openPlan(plan.getModel().getDataEntity().getPkValue());
        assertEquals("已选2条", reopened.getModel().getValue("manualselitem", 0));
        assertEquals(chosen, reopened.getModel().getValue("datastore_tag", 0));
    }

    @Test
    void keyFieldDialogOffersTheEntityFieldsAndItsAnswerFillsTheRow() {
        CompareFixture f = new CompareFixture(true);
        FormView plan = f.planWithItem();
        // The row must be focused before the click, so that the dialog's answer is written to row
        // 0.
        plan.focus("ricc_compare_entry", 0);
        plan.click("keyfieldshow");
        FormView dialog = plan.shownView();
        assertFalse(dialog.cancelled);
        assertEquals("ricc_select_keyfields", dialog.getFormShowParameter().getFormId());
        // The dialog offers the entity's fields, billno among them, and starts from the row's
        // current keys.
        assertTrue(((ComboEdit) dialog.getControl("keyfields")).getComboItems().stream().anyMatch(i -> "billno".equals(i.getValue())));
        assertEquals(",billno,", dialog.getModel().getValue("keyfields"));

        // On OK the dialog closes and its value replaces the row's keyfieldsentry, and the shown
        // text then contains billno.
        dialog.getModel().setValue("keyfields", ",id,billno,");
        dialog.click("btnok");
        assertTrue(dialog.closed);
        assertEquals(",id,billno,", plan.getModel().getValue("keyfieldsentry", 0));
        assertTrue(String.valueOf(plan.getModel().getValue("keyfieldshow", 0)).contains("billno"));
    }

    @Test
    void filterConditionAndPreviewFollowTheRow() {
        CompareFixture f = new CompareFixture(true);
        FormView plan = f.planWithItem();
        plan.focus("ricc_compare_entry", 0);
        plan.click("filterterm");
        FormView condition = plan.shownView();
        assertEquals("mrp_resourceregister", condition.getFormShowParameter().getCustomParam("entityNumber"));
        String r2 = CompareFixture.FILTER_R1.replace("R1", "R2");
        // The condition form returns the R2 filter JSON before it closes; the plan stores it and
        // rewrites the description as billno = R2.
        condition.returnDataToParent(r2);
        condition.close();
        assertEquals(r2, plan.getModel().getValue("datastore_tag", 0));
        assertEquals("billno = R2", plan.getModel().getValue("filterterm", 0));

        // The preview is a lookup list that applies the row's current filter, so only R2 is
        // listed.
        plan.invokeOperation("datapreview");
        ListShowParameter preview = (ListShowParameter) plan.lastShown();
        assertTrue(preview.isLookUp());
        assertEquals(1, plan.shownView().rows().size());
        assertEquals("R2", plan.shownView().rows().get(0).getBillNo());
    }
}

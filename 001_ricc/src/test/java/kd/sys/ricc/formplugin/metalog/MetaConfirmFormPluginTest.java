/*
 * Opens the metadata confirm bill built by MetaLogFixture and checks that confirm and cancel stamp
 * detail rows and roll up to the parent row, and that the compare actions open the metadata diff
 * form with the right data or commit ids.
 */
package kd.sys.ricc.formplugin.metalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class MetaConfirmFormPluginTest {

    static FormView open(DynamicObject bill) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ricc_meta_confirm");
        // Opening by pk makes the view load what confirmBill saved.
        parameter.setPkId(bill.getPkValue());
        return FormHost.open(parameter);
    }

    static String status(DynamicObject bill, int row) {
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ricc_meta_confirm");
        DynamicObject entry = saved.getDynamicObjectCollection("entryentity").get(0);
        // Reads the status back from storage: a negative row gives entry 0's roll-up status,
        // otherwise detail row row's confirmstatus; after both pending rows are confirmed,
        // status(bill, -1) is 1.
        return row < 0 ? entry.getString("entryconfirmstatus") : entry.getDynamicObjectCollection("subentryentity").get(row).getString("confirmstatus");
    }

    @Test
    void summaryConfirmAndCancelStampTheRowsAndTheParent() {
        MetaLogFixture f = new MetaLogFixture();
        DynamicObject bill = f.confirmBill();
        FormView view = open(bill);
        DynamicObjectCollection summary = view.getModel().getEntryEntity("unconfirmentry");
        // The fixture user's summary row counts detail rows 1 and 2, both pending, so its total
        // and unconfirmed counts are both 2.
        DynamicObject mine = summary.stream().filter(r -> f.user.getPkValue().equals(r.getDynamicObject("relationuser").getPkValue())).findFirst().get();
        assertEquals(2, mine.getInt("totalnum"));
        assertEquals(2, mine.getInt("unconfirnum"));

        view.selectEntryRows("subentryentity", 0);
        view.invokeOperation("confirm");
        assertEquals("1", status(bill, 0));
        assertEquals("0", status(bill, -1));
        // Row 0 is still selected but already confirmed, so nothing is pending and the select
        // message appears.
        view.invokeOperation("confirm");
        assertEquals("请选择待确认的数据进行确认。", view.lastMessage());
        view.selectEntryRows("subentryentity", 1);
        view.invokeOperation("confirm");
        // The parent becomes 1 only once both of the user's rows are confirmed, since row 3 was
        // confirmed from the start.
        assertEquals("1", status(bill, -1));

        // Cancel acts on the current selection, row 1: it resets that row to 0, clears its
        // confirmuser and drops the parent back to 0.
        view.invokeOperation("cancel");
        assertEquals("0", status(bill, 1));
        assertNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "ricc_meta_confirm").getDynamicObjectCollection("entryentity")
            .get(0).getDynamicObjectCollection("subentryentity").get(1).get("confirmuser"));
        assertEquals("0", status(bill, -1));
    }

    @Test
    void comparesTwoDetailRowsOrTheRowsVersionsFromTheLogs() {
        MetaLogFixture f = new MetaLogFixture();
        FormView view = open(f.confirmBill());
        // With rows 2 and 0 selected, the diff takes data1 as lastDym and data3 as baseDym.
        view.selectEntryRows("subentryentity", 2, 0);
        view.invokeOperation("subcompare");
        FormShowParameter diff = view.lastShown();
        assertEquals("ricc_metadatadiff", diff.getFormId());
        assertEquals("data1", diff.getCustomParam("lastDym"));
        assertEquals("data3", diff.getCustomParam("baseDym"));

        // Logs versions 1 and 3 in the current account; compare on the parent row then passes its
        // srcversion 3 and tarversion 1 as commit ids, with app1 as the app.
        MetaLogFixture.log(1);
        MetaLogFixture.log(3);
        view.selectEntryRows("entryentity", 0);
        view.invokeOperation("compare");
        assertEquals("3", view.lastShown().getCustomParam("newCommitId"));
        assertEquals("1", view.lastShown().getCustomParam("oldCommitId"));
        assertEquals("app1", view.lastShown().getCustomParam("bizappid"));

        // With logdatacenter set, compare reads the versions from that center and yields data3 as
        // baseDym; three diff forms were opened in all.
        view.getModel().setValue("logdatacenter", f.center);
        view.selectEntryRows("entryentity", 0);
        view.invokeOperation("compare");
        assertEquals("data3", view.lastShown().getCustomParam("baseDym"));
        assertEquals(3, view.shownForms.size());
    }
}

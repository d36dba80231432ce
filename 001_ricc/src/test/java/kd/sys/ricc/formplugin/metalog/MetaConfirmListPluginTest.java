/*
 * Runs confirm, cancel, compare and comparedetail from the list of confirm detail rows, checking
 * statuses through MetaConfirmFormPluginTest.status and the parameters of the forms each action
 * shows.
 */
package kd.sys.ricc.formplugin.metalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;

class MetaConfirmListPluginTest {

    @Test
    void confirmCancelAndCompareDetailRows() {
        MetaLogFixture f = new MetaLogFixture();
        DynamicObject bill = f.confirmBill();
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ricc_meta_confirm_detail");
        FormView list = FormHost.open(parameter);
        // The list shows the three detail rows newest first, so index 2 is version 1 and index 0
        // is version 3.
        assertEquals(3, list.rows().size());
        Object v1 = list.rows().get(2).getPrimaryKeyValue();
        Object v2 = list.rows().get(1).getPrimaryKeyValue();
        Object v3 = list.rows().get(0).getPrimaryKeyValue();

        list.select(v1, v2);
        list.invokeOperation("confirm");
        assertEquals("1", MetaConfirmFormPluginTest.status(bill, 1));
        // Cancelling only v2 sets detail row 1 back to 0 and leaves row 0 confirmed.
        list.select(v2);
        list.invokeOperation("cancel");
        assertEquals("0", MetaConfirmFormPluginTest.status(bill, 1));
        assertEquals("1", MetaConfirmFormPluginTest.status(bill, 0));

        // compare needs two selected rows; with only v2 still selected it shows the message
        // instead.
        list.invokeOperation("compare");
        assertEquals("请选择两行数据进行对比。", list.lastMessage());
        list.select(v3, v1);
        list.invokeOperation("compare");
        assertEquals("data1", list.lastShown().getCustomParam("lastDym"));
        list.select(v3);
        // comparedetail on version 3 uses version 2 as the old commit; on version 1 there is
        // nothing earlier, so both ids are 1.
        list.invokeOperation("comparedetail");
        assertEquals("2", list.lastShown().getCustomParam("oldCommitId"));
        list.select(v1);
        list.invokeOperation("comparedetail");
        assertEquals("1", list.lastShown().getCustomParam("oldCommitId"));
        assertEquals("1", list.lastShown().getCustomParam("newCommitId"));
    }
}

/*
 * Saves the destination account form twice under a separate account id. An environment URL that is
 * not an address is refused with a format message and nothing is stored. A URL padded with spaces
 * then saves with the padding removed, and the status comes back as C although A was set.
 */
package kd.sys.ricc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DestAccountSaveOpTest {

    @Test
    void refusesBadAddressAndSavesGoodOneTrimmed() {
        RequestContext.get().setAccountId("destaccount-save");
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ricc_destaccount");
        FormView view = FormHost.open(parameter);
        view.getModel().setValue("number", "dc01");
        view.getModel().setValue("status", "A");
        view.getModel().setValue("EVNURL", "not an address");

        OperationResult refused = view.invokeOperation("save");
        assertFalse(refused.isSuccess());
        assertEquals("环境地址格式不正确，请检查后再保存。", view.lastMessage());
        // Loading every ricc_destaccount row with no filter shows the refused save wrote nothing.
        assertEquals(0, BusinessDataServiceHelper.load("ricc_destaccount", "id", null).length);

        view.getModel().setValue("EVNURL", "  http://127.0.0.1:8881/ierp  ");
        OperationResult saved = view.invokeOperation("save");
        assertTrue(saved.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getSuccessPkIds().get(0), "ricc_destaccount");
        // The stored status differs from the A set on the form, so the save operation sets it.
        assertEquals("C", stored.getString("status"));
        assertEquals("http://127.0.0.1:8881/ierp", stored.getString("EVNURL"));
    }
}

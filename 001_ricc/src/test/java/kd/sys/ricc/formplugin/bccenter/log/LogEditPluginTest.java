/*
 * Builds a packet with one sub-packet (item CI1, a file name, a data tag and one attachment) and a
 * log with one sync row for that packet. It then opens the log form and checks that sync row 0
 * shows the sub-packet's fields. Filling them must not mark the model changed, and the viewdevlog
 * toolbar item must lock the developer message control.
 */
package kd.sys.ricc.formplugin.bccenter.log;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;

class LogEditPluginTest {

    @Test
    void eachLogRowShowsItsSubPacketAndViewDevLogOpensTheDeveloperMessageLocked() {
        TestData.account(0L);
        DynamicObject item = save("ricc_configitems", "number", "CI1", "name", "资源登记");
        DynamicObject file = save("bd_attachment", "name", "CI1.zip", "url", "ricc/CI1.zip");
        DynamicObject packet = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        DynamicObject sub = packet.getDynamicObjectCollection("subdatapacket").addNew();
        sub.set("bizobject", item);
        sub.set("filename", "CI1.zip");
        sub.set("packetdata_tag", "R1 R2");
        // The attachment is linked by its id through the fbasedataid_id column.
        sub.getDynamicObjectCollection("subdatapacketfile").addNew().set("fbasedataid_id", file.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {packet});
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ricc_log");
        log.set("packet", packet);
        log.set("devmessage_tag", "trace");
        // A single sync row with seq 1; the values read at index 0 come from the packet's
        // sub-packet.
        log.getDynamicObjectCollection("synlogentry").addNew().set("seq", 1);
        SaveServiceHelper.save(new DynamicObject[] {log});

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ricc_log");
        parameter.setPkId(log.getPkValue());
        FormView view = FormHost.open(parameter);
        // The item shows as its name, not its number.
        assertEquals("资源登记", view.getModel().getValue("bizobject", 0));
        assertEquals("CI1.zip", view.getModel().getValue("filename", 0));
        assertEquals("R1 R2", view.getModel().getValue("packetdata_tag", 0));
        DynamicObjectCollection files = (DynamicObjectCollection) view.getModel().getValue("subdatapacketfile", 0);
        assertEquals(file.getPkValue(), files.get(0).getDynamicObject("fbasedataid").getPkValue());
        // The values filled in on open must leave the model's changed flag false.
        assertFalse(view.getModel().getDataChanged());

        view.itemClick("toolbarap", "viewdevlog", "viewdevlog");
        // The lock setting is read from the control's detail map.
        assertEquals(true, ((LargeTextEdit) view.getControl("devmessage")).getDetail().get("lock"));
    }
}

/*
 * Round-trips two customers that reference each other, one of which also references itself. Export
 * must clear the self reference and drop the bitindex field while keeping the cross reference.
 * Import must save both and resolve each reference.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class CustomerImplTest {

    @Test
    void exportClearsSelfReferencesAndImportSavesBoth() {
        TestData.account(1L);
        // C1 is saved first with bitindex set, then made to point at itself as its invoice
        // customer.
        DynamicObject self = save("bd_customer", "number", "C1", "bitindex", 7L);
        self.set("invoicecustomerid_id", self.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {self});
        // C2 points at C1, and C1 then points back at C2 as its payment customer, forming a cycle
        // between the two records.
        DynamicObject other = save("bd_customer", "number", "C2", "invoicecustomerid_id", self.getPkValue());
        self.set("paymentcustomerid_id", other.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {self});

        SdpInputParams export = new SdpInputParams();
        export.setSelectRows(TestData.rows(self, other));
        export.setLocalPath(TestData.tempDir());
        export.getParam().put("entitynumber", "bd_customer");
        SdpOutputParams exported = new CustomerImpl().exportPacket(export);
        assertTrue(exported.isSuccess(), exported.getErrorStr());
        JSONObject packet = TestData.readJson(exported.getExportFilePath());
        JSONObject selfData = packet.getJSONObject(self.getPkValue().toString()).getJSONObject("data");
        // Only the reference to the record itself is cleared; the next lines check that bitindex
        // is gone and that C2 still holds C1's id.
        assertNull(selfData.get("invoicecustomerid_id"));
        assertFalse(selfData.containsKey("bitindex"));
        assertEquals(self.getPkValue(), packet.getJSONObject(other.getPkValue().toString()).getJSONObject("data").get("invoicecustomerid_id"));

        TestData.account(1L);
        SdpInputParams in = new SdpInputParams();
        in.getParam().put("fileUrl", TestData.upload(exported.getExportFilePath()));
        SdpOutputParams imported = new CustomerImpl().importPacket(in);
        assertTrue(imported.isSuccess(), imported.getErrorStr());
        assertEquals(2, imported.getParam().get("successCount"));
        // References are checked through numbers, because the imported records are looked up by
        // number.
        DynamicObject c2 = BusinessDataServiceHelper.loadSingle("bd_customer", new QFilter("number", "=", "C2").toArray());
        assertEquals("C1", c2.getDynamicObject("invoicecustomerid").getString("number"));
        // C1 is saved before C2, which it refers to, in the same batch.
        DynamicObject c1 = BusinessDataServiceHelper.loadSingle("bd_customer", new QFilter("number", "=", "C1").toArray());
        assertEquals("C2", c1.getDynamicObject("paymentcustomerid").getString("number"));
    }
}

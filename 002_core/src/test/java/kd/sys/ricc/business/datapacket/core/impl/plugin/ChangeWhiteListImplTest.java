/*
 * Exports a change whitelist and checks how field names are written. A row with a field id gets
 * that id as its field name, while a row without one keeps its own name.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;

class ChangeWhiteListImplTest {

    @Test
    void exportCopiesFieldIdIntoFieldName() {
        TestData.account(1L);
        DynamicObject list = BusinessDataServiceHelper.newDynamicObject("bos_changewhitelist");
        DynamicObjectCollection rows = list.getDynamicObjectCollection("entryentity");
        rows.addNew().set("fieldid", "billno");
        rows.get(0).set("fieldname", "单据编号");
        // This row has no field id, so it shows that a name is only replaced when an id is
        // present.
        rows.addNew().set("fieldname", "keep");
        SaveServiceHelper.save(new DynamicObject[] {list});

        SdpInputParams export = new SdpInputParams();
        export.setSelectRows(TestData.rows(list));
        export.setLocalPath(TestData.tempDir());
        export.getParam().put("entitynumber", "bos_changewhitelist");
        String file = new ChangeWhiteListImpl().exportPacket(export).getExportFilePath();
        // The export file is a JSON object keyed by record id, with the record content under data.
        JSONArray entries = TestData.readJson(file).getJSONObject(list.getPkValue().toString())
            .getJSONObject("data").getJSONArray("entryentity");
        assertEquals("billno", entries.getJSONObject(0).getString("fieldname"));
        assertEquals("keep", entries.getJSONObject(1).getString("fieldname"));
    }
}

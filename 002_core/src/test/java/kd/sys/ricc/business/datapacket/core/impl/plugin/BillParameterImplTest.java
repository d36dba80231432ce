/*
 * Exports the bill parameter of mrp_resourceregister from one account. It then edits the packet so
 * it holds one changed valid entry and three broken ones, and imports it into another account.
 * Only the valid entry should be saved, and each broken one should be reported.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

class BillParameterImplTest {

    @Test
    void exportsParametersAndImportsOnlyValidEntries() throws IOException {
        TestData.account(1L);
        ListSelectedRowCollection rows = TestData.rows("mrp_resourceregister");
        rows.get(0).setName("需求资源登记单");
        SdpInputParams export = new SdpInputParams();
        export.setSelectRows(rows);
        export.setLocalPath(TestData.tempDir());
        SdpOutputParams exported = new BillParameterImpl().exportPacket(export);
        assertTrue(exported.isSuccess());
        // The export file is a JSON array. Each entry carries the parameter record as a JSON
        // string under data, tagged with its parameter form in _Type_.
        JSONArray entries = JSON.parseArray(Files.readString(new File(exported.getExportFilePath()).toPath()));
        JSONObject data = JSON.parseObject(entries.getJSONObject(0).getString("data"));
        assertEquals("mrp_resourceregister_param", data.getString("_Type_"));
        assertEquals("billno", data.getString("billuniquekeys"));

        // A changed value lets the last assertion prove that the import wrote the parameter.
        data.put("billuniquekeys", "billno,id");
        entries.getJSONObject(0).put("data", data.toJSONString());
        // Three bad entries follow: one with no formId, one naming a form that doesn't exist, and
        // one whose _Type_ doesn't match its form.
        entries.add(Map.of("data", "{}"));
        entries.add(Map.of("formId", "no_such_form", "data", "{}"));
        entries.add(Map.of("formId", "mrp_resourceregister", "data", "{\"_Type_\":\"other_param\"}"));
        Files.writeString(new File(exported.getExportFilePath()).toPath(), entries.toJSONString());
        // Import runs in another account as an admin user, with a config item as guideInfo.
        TestData.account(0L);
        TestData.user(true);
        SdpInputParams in = new SdpInputParams();
        in.getParam().put("fileUrl", TestData.upload(exported.getExportFilePath()));
        in.getParam().put("guideInfo", BusinessDataServiceHelper.newDynamicObject("ricc_configitems"));
        SdpOutputParams imported = new BillParameterImpl().importPacket(in);

        // One bad entry is enough to mark the run failed, while the good entry is still counted as
        // saved.
        assertFalse(imported.isSuccess());
        assertEquals(1, imported.getParam().get("successCount"));
        assertEquals(3, imported.getParam().get("failedCount"));
        String errors = imported.getErrorStr();
        assertTrue(errors.contains("表单id为空") && errors.contains("no_such_form的表单元数据不存在")
            && errors.contains("数据记录的类型和当前表单不匹配"), errors);
        assertEquals("billno,id", ParameterReader.getBillParameter("mrp_resourceregister").getString("billuniquekeys"));
    }
}

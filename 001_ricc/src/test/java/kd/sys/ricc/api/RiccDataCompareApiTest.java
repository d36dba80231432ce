/*
 * Drives the data-compare open API of a target data center over HTTP, with one request per
 * bizType. The biz type looks a record up by primary key or by a unique field, and meta returns
 * field lists of known forms. The batchdatacompare type returns rows keyed by the requested key
 * fields, and other requests must answer with an error code. Every call posts to the same path
 * under the account that RiccWebApiTest.targetCenter prepares, so that setup runs first.
 */
package kd.sys.ricc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.TestData;

/** The open API that answers another data center's compare calls. */
class RiccDataCompareApiTest {

    /**
     * Posts body as JSON to the target-data path under the given account and returns the parsed
     * reply; every case below goes through it.
     */
    static JSONObject getTargetData(String account, Object body) {
        return TestData.post("/kapi/v2/ricc/openApi/dataCompare/getTargetData", account, body);
    }

    @Test
    void answersRecordsMetadataAndKeyedRowsAndRefusesWhatItCannot() {
        String account = RiccWebApiTest.targetCenter();
        DynamicObject c1 = BusinessDataServiceHelper.loadSingle("bd_customer", new QFilter("number", "=", "C1").toArray());

        // idtype 0 looks the record up by its primary key sent as text, while idtype 1 in the next
        // call looks it up by the field named in uniquekeytype.
        JSONObject byId = getTargetData(account, Map.of("bizType", "biz", "idtype", "0", "uniquekeytype", "id",
            "uniquekeyvalue", c1.getPkValue().toString(), "billNumber", "bd_customer"));
        assertEquals("C1", JSON.parseArray(byId.getString("data")).getJSONObject(0).getString("number"));
        JSONObject byKey = getTargetData(account, Map.of("bizType", "biz", "idtype", "1", "uniquekeytype", "number",
            "uniquekeyvalue", "C2", "billNumber", "bd_customer"));
        assertEquals("C2", JSON.parseArray(byKey.getString("data")).getJSONObject(0).getString("number"));

        // Of the two requested forms only bd_customer has metadata, so one entry comes back, and
        // its field list holds the reference field that later serves as a second key.
        JSONObject meta = getTargetData(account, Map.of("bizType", "meta", "number", List.of("bd_customer", "nope"), "iscompareext", false));
        assertEquals(1, meta.getJSONArray("data").size());
        assertTrue(meta.getJSONArray("data").getJSONObject(0).getJSONArray("fields").contains("invoicecustomerid"));

        String filter = new QFilter("number", "in", List.of("C1", "C2")).toSerializedString();
        JSONObject keyed = getTargetData(account, Map.of("bizType", "batchdatacompare", "qFilter", filter, "entitynumber", "bd_customer",
            "compareDataKeys", List.of("C2"), "keyFieldsSet", List.of("number")));
        assertEquals(List.of("C2"), List.copyOf(JSON.parseObject(keyed.getString("data")).keySet()));
        // With two key fields the key joins their values with $$$; C2 has no invoice customer, so
        // that part reads null and the only key returned is C2$$$null.
        JSONObject emptyRef = getTargetData(account, Map.of("bizType", "batchdatacompare", "qFilter", filter, "entitynumber", "bd_customer",
            "compareDataKeys", List.of("C2$$$null"), "keyFieldsSet", List.of("number", "invoicecustomerid")));
        assertEquals(List.of("C2$$$null"), List.copyOf(JSON.parseObject(emptyRef.getString("data")).keySet()));

        // An unknown bizType answers 500 and an unknown entity answers FormNotFound. An entity the
        // user may not query answers NoQueryPerm, whether asked in batch or by key. A preview that
        // names this API class as its plugin and passes nothing else answers ParamError.
        assertEquals("500", getTargetData(account, Map.of("bizType", "other")).getString("errorCode"));
        assertEquals("FormNotFound", getTargetData(account, Map.of("bizType", "batchdatacompare", "qFilter", filter,
            "entitynumber", "bd_nope")).getString("errorCode"));
        assertEquals("NoQueryPerm", getTargetData(account, Map.of("bizType", "batchdatacompare", "qFilter", filter,
            "entitynumber", "mrp_resourceregister")).getString("errorCode"));
        assertEquals("NoQueryPerm", getTargetData(account, Map.of("bizType", "biz", "idtype", "1", "uniquekeytype", "billno",
            "uniquekeyvalue", "R1", "billNumber", "mrp_resourceregister")).getString("errorCode"));
        assertEquals("ParamError", getTargetData(account, Map.of("bizType", "preview",
            "preViewPlugin", RiccDataCompareApi.class.getName())).getString("errorCode"));
    }
}

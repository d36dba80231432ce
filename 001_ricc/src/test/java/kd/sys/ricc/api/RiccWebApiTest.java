/*
 * Calls a data center's web API over HTTP the way a second data center would. It posts directly to
 * the dispatcher and also goes through ApiUtil and MetaLogDataHelper, which reach the server at
 * WebServer.url() from a login map or a stored destination-account record. targetCenter builds the
 * setup that RiccDataCompareApiTest also reuses: an account, a user found by phone 139 with a
 * query right on customers, form metadata for two entities, and customers C1 and C2.
 */
package kd.sys.ricc.api;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.WebServer;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.TestData;
import kd.sys.ricc.business.metadata.log.MetaLog;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;
import kd.sys.ricc.common.util.ApiUtil;

/** The web API of a data center as another data center calls it over HTTP. */
class RiccWebApiTest {

    /**
     * Posts body to the dispatcher path, which picks its handler by the body's apiName.
     */
    static JSONObject post(String account, Object body) {
        return TestData.post("/kapi/webapi/ricc_webapi", account, body);
    }

    /** A data center whose user 139 may query customers (C1 and C2) but not resource registers; returns its account. */
    static String targetCenter() {
        // The account is set before the saves and its id is read right after, so the returned id
        // is the one the records below are saved under.
        TestData.account(0L);
        String account = RequestContext.get().getAccountId();
        // The perms value grants only bd_customer; mrp_resourceregister gets form metadata but no
        // right, which is what makes its queries answer NoQueryPerm.
        save("bos_user", "number", "t", "phone", "139", "perms", "bd_customer:47150e89000000ac");
        save("bos_formmeta", "id", "bd_customer", "number", "bd_customer");
        save("bos_formmeta", "id", "mrp_resourceregister", "number", "mrp_resourceregister");
        save("bd_customer", "number", "C1");
        save("bd_customer", "number", "C2");
        return account;
    }

    @Test
    void dispatcherAnswersByApiName() {
        String account = targetCenter();
        // A body without apiName answers 400, and an apiName nobody handles answers 404.
        assertEquals("400", post(account, Map.of()).getString("errorCode"));
        assertEquals("404", post(account, Map.of("apiName", "nope")).getString("errorCode"));

        // The login names the target by URL and account and picks its user by phone, so the calls
        // run with that user's rights.
        Map<String, Object> login = Map.of("url", WebServer.url(), "accountId", account, "user", "139");
        String filter = new QFilter("number", "=", "C2").toSerializedString();
        // compareGetData takes a serialized QFilter and an entity number; this filter matches only
        // C2, so exactly one row comes back.
        JSONObject rows = JSON.parseObject(ApiUtil.getDestAccountMetaLogData(Map.of("filter", filter, "itemEntityNumber", "bd_customer"), login, "compareGetData"));
        assertTrue(rows.getBooleanValue("status"));
        JSONArray data = JSON.parseArray(rows.getString("data"));
        assertEquals(1, data.size());
        assertEquals("C2", data.getJSONObject(0).getString("number"));
        JSONObject unknown = JSON.parseObject(ApiUtil.getDestAccountMetaLogData(Map.of("filter", filter, "itemEntityNumber", "bd_nope"), login, "compareGetData"));
        assertEquals("FormNotFound", unknown.getString("errorCode"));
        JSONObject denied = JSON.parseObject(ApiUtil.getDestAccountMetaLogData(Map.of("filter", filter, "itemEntityNumber", "mrp_resourceregister"), login, "compareGetData"));
        assertEquals("NoQueryPerm", denied.getString("errorCode"));
    }

    @Test
    void metaLogsComeFromTheTargetCenter() {
        TestData.account(0L);
        String target = RequestContext.get().getAccountId();
        save("bos_user", "number", "t", "phone", "139");
        // The version row and the operate row share fid 7, which ties version v2 of metadata M1 to
        // its operator and time.
        DB.execute(DBRoute.log, "INSERT INTO t_log_metaversion (fid, fmetaid, fmetaver, fdata, fmetanumber) VALUES (?, ?, ?, ?, ?)",
            new Object[] {7L, "M1", "v2", "{}", "bd_customer"});
        DB.execute(DBRoute.log, "INSERT INTO t_log_metaoperate (fid, fversion, foperator, foperatetime) VALUES (?, ?, ?, ?)",
            new Object[] {7L, "2", 9L, new Timestamp(0)});

        TestData.account(0L);
        // The destination account's number is the account holding the logs and its EVNURL is this
        // server, so the helper reads the logs through this record by its id.
        Object center = save("ricc_destaccount", "number", target, "EVNURL", WebServer.url()).getPkValue();
        CustomApiResult<List<MetaLog>> logs = MetaLogDataHelper.getTarMetaLogDatas(List.of("M1"), (Long) center, "139");
        assertTrue(logs.isStatus());
        assertEquals("v2", logs.getData().get(0).getMetaver());
        // Center id 0 matches no stored destination account, so the answer carries an empty list
        // of logs.
        assertTrue(MetaLogDataHelper.getTarMetaLogDatas(List.of("M1"), 0L, "139").getData().isEmpty());
    }
}

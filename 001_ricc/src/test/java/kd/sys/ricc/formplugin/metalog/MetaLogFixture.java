/*
 * Sets up the metalog tests: metadata version and operate logs for M1 in one account, and a
 * confirm bill in the account current afterwards. The constructor writes the logs while the first
 * account is current. It then calls TestData.account(0L) again before creating the user, the app
 * and a center numbered with the first account id. Both accounts get a user with phone 139 only
 * where the code saves one, which here is the first account.
 */
package kd.sys.ricc.formplugin.metalog;

import static kd.sys.ricc.TestData.save;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.WebServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;

/** Metadata change logs of metadata M1 (versions 1, 3 and 5) in a target account, and a confirm bill. */
class MetaLogFixture {
    /**
     * The user created after the second account call; confirmBill makes this user the operator of
     * detail rows 1 and 2.
     */
    final DynamicObject user;
    /**
     * Numbered with the id of the account that holds the logs, so forms reading logs through it
     * reach those rows.
     */
    final DynamicObject center;

    MetaLogFixture() {
        TestData.account(0L);
        String target = RequestContext.get().getAccountId();
        save("bos_user", "number", "t", "phone", "139");
        for (int version : new int[] {1, 3, 5}) {
            log(version);
        }
        TestData.account(0L);
        user = TestData.user(true);
        save("bos_devportal_bizapp", "id", "APP1", "number", "app1");
        center = save("ricc_destaccount", "number", target, "EVNURL", WebServer.url());
    }

    static void log(int version) {
        // Writes one metaversion row and one operate row for the version; for version 3 that gives
        // id 3, data data3, app APP1 and an operate time of 3000 ms after the epoch, so later
        // versions sort later by time.
        DB.execute(DBRoute.log, "INSERT INTO t_log_metaversion (fid, fmetaid, fmetaver, fdata, fbizappid, fmetanumber) VALUES (?, ?, ?, ?, ?, ?)",
            new Object[] {(long) version, "M1", String.valueOf(version), "data" + version, "APP1", "bd_customer"});
        DB.execute(DBRoute.log, "INSERT INTO t_log_metaoperate (fid, fversion, foperator, foperatetime) VALUES (?, ?, ?, ?)",
            new Object[] {(long) version, String.valueOf(version), 9L, new Timestamp(version * 1000L)});
    }

    /** A confirm bill of M1 from version 1 to 3: detail rows 1 and 2 by the user, pending; row 3 by another, confirmed. */
    DynamicObject confirmBill() {
        // other operates row 3, so the fixture user's summary counts only rows 1 and 2.
        DynamicObject other = save("bos_user", "number", "other");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ricc_meta_confirm");
        bill.set("targetdatacenteruser", "139");
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("srcid", "M1");
        row.set("srcversion", "3");
        row.set("tarversion", "1");
        row.set("hasdiff", true);
        row.set("entryconfirmstatus", "0");
        DynamicObjectCollection details = row.getDynamicObjectCollection("subentryentity");
        for (int version = 1; version <= 3; version++) {
            DynamicObject detail = details.addNew();
            detail.set("metaid", "M1");
            detail.set("metaver", String.valueOf(version));
            detail.set("data_tag", "data" + version);
            detail.set("bizappid", "APP1");
            // Rows below version 3 belong to the fixture user and start pending with status 0; row
            // 3 belongs to other and starts confirmed with status 1.
            detail.set("operator", version < 3 ? user : other);
            detail.set("operatetime", new Timestamp(version * 1000L));
            detail.set("confirmstatus", version < 3 ? "0" : "1");
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}

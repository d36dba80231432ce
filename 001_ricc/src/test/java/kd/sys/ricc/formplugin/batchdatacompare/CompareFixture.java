/*
 * Builds the shared data for the compare tests. The constructor saves records in dependency order:
 * account, user with a phone, default enabled target center, entity and form metadata for
 * mrp_resourceregister, a comparable config item pointing at that form, and two bills R1 and R2.
 * openPlan and planWithItem then open plan forms over this data.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import static kd.sys.ricc.TestData.save;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.sys.ricc.TestData;

/** A data center with a default target center, the bill entity mrp_resourceregister, its config item and two records. */
public class CompareFixture {
    /**
     * A filter on billno = R1; it is the item's export filter and also the value the plan tests
     * expect in datastore_tag.
     */
    public static final String FILTER_R1 = "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":[\"R1\"]}]}}";
    public final DynamicObject user;
    public final DynamicObject center;
    public final DynamicObject item;
    public final DynamicObject r1;
    public final DynamicObject r2;

    /**
     * The admin flag goes to TestData.user; the list tests pass false to check that the lists are
     * refused.
     */
    public CompareFixture(boolean admin) {
        TestData.account(0L);
        user = TestData.user(admin);
        // This phone is what the plan and the log tests expect in targetdatacenteruser.
        user.set("phone", "13800000000");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {user});
        center = save("ricc_destaccount", "number", "uat", "enable", "1", "isdefault", true, "EVNURL", "http://127.0.0.1:1/ierp");
        DynamicObject entity = save("bos_entityobject", "id", "mrp_resourceregister", "number", "mrp_resourceregister", "name", "需求资源登记单");
        DynamicObject page = save("bos_formmeta", "id", "mrp_resourceregister", "number", "mrp_resourceregister",
            "modeltype", "BillFormModel", "basedatafield", entity);
        // The key fields are stored wrapped in commas (,billno,); the plan tests expect this raw
        // form in keyfieldsentry.
        item = save("ricc_configitems", "number", "CI1", "name", "资源登记", "page", page, "rightpage", page,
            "supportcompare", true, "importtype", "json", "keyfields", ",billno,", "exportfiltersdesc_l", "billno = R1",
            "exportfilters", FILTER_R1, "exportfilters_tag", FILTER_R1);
        r1 = save("mrp_resourceregister", "billno", "R1");
        r2 = save("mrp_resourceregister", "billno", "R2");
    }

    /**
     * A null pk opens a new plan; a saved plan's pk reopens it.
     */
    public static FormView openPlan(Object pk) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("ricc_datacompare_plan");
        parameter.setPkId(pk);
        return FormHost.open(parameter);
    }

    /** A new plan with one row for the config item. */
    public FormView planWithItem() {
        FormView plan = openPlan(null);
        plan.getModel().setValue("number", "P1");
        plan.getModel().createNewEntryRow("ricc_compare_entry");
        // The entry row must exist before itemid is set on row 0, and setting it is what fills the
        // row's defaults.
        plan.getModel().setValue("itemid", item.getPkValue(), 0);
        return plan;
    }
}

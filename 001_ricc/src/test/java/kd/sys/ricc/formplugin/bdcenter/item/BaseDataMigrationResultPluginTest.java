/*
 * The migration result form gets its data as a serialised ricc_basedata_migration object in the
 * migrationResult custom param. open serialises the given object, so the test can change it and
 * reopen. With no loginfo the form shows success text and the result rows. With loginfo set it
 * shows failure text, puts the raw text in loginfo_tag and shows no rows.
 */
package kd.sys.ricc.formplugin.bdcenter.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.TestData;

class BaseDataMigrationResultPluginTest {

    private static FormView open(DynamicObject result) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_basedata_migration");
        // A one-element array is serialised with the form's own entity type.
        parameter.setCustomParam("migrationResult", DynamicObjectSerializeUtil.serialize(new Object[] {result},
            EntityMetadataCache.getDataEntityType("ricc_basedata_migration")));
        return FormHost.open(parameter);
    }

    @Test
    void showsTheCountAndRowsOrTheFailureAndItsLog() {
        TestData.account(0L);
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("ricc_basedata_migration");
        result.set("migrationcount", 2);
        for (String number : new String[] {"C1", "C2"}) {
            DynamicObject row = result.getDynamicObjectCollection("migrationresult").addNew();
            row.set("datanumber", number);
            row.set("itemnumber", "CI1");
        }
        FormView view = open(result);
        assertEquals(2, view.getModel().getValue("migrationcount"));
        // loginfo was never set, so the form shows the success text.
        assertEquals("升级成功", view.getModel().getValue("loginfo"));
        assertEquals(2, view.getModel().getEntryEntity("migrationresult").size());
        assertEquals("C2", view.getModel().getValue("datanumber", 1));
        assertEquals("CI1", view.getModel().getValue("itemnumber", 1));

        // The same object, still holding its two rows, is reopened with only loginfo added.
        result.set("loginfo", "java.lang.IllegalStateException: no item");
        view = open(result);
        assertTrue(view.getModel().getValue("loginfo").toString().startsWith("升级失败"));
        assertEquals("java.lang.IllegalStateException: no item", view.getModel().getValue("loginfo_tag"));
        // On failure no rows are shown, even though the object still holds two.
        assertTrue(view.getModel().getEntryEntity("migrationresult").isEmpty());
    }
}

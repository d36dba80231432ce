/*
 * Checks that the ricc_select_keyfields dialog is cancelled when it is opened with neither a
 * parent form id nor the isUnitTest custom parameter, and that it opens when either one is set.
 */
package kd.sys.ricc.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;

class CheckParentFormIdPluginTest {

    private static FormShowParameter dialog() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_select_keyfields");
        return parameter;
    }

    @Test
    void opensOnlyFromAParentOrInAUnitTest() {
        assertTrue(FormHost.open(dialog()).cancelled);

        FormShowParameter fromParent = dialog();
        fromParent.setParentFormId("ricc_datacompare_plan");
        assertFalse(FormHost.open(fromParent).cancelled);

        FormShowParameter unitTest = dialog();
        // The flag is the string true, passed as a custom parameter.
        unitTest.setCustomParam("isUnitTest", "true");
        assertFalse(FormHost.open(unitTest).cancelled);
    }
}

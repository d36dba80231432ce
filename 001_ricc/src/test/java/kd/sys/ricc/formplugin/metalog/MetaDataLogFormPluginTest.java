/*
 * Opens the metadata log form for M1 between versions 3 and 1 at the fixture's center and checks
 * that it lists those versions newest first and that comparing the two rows opens a diff with
 * data1 as lastDym and data3 as baseDym.
 */
package kd.sys.ricc.formplugin.metalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;

class MetaDataLogFormPluginTest {

    @Test
    void listsTheTargetsLogsBetweenTwoVersionsAndComparesTwo() {
        MetaLogFixture f = new MetaLogFixture();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_metadatalog");
        parameter.setCustomParam("metaId", "M1");
        parameter.setCustomParam("srcVersion", "3");
        parameter.setCustomParam("tarVersion", "1");
        parameter.setCustomParam("destAccountPk", f.center.getPkValue());
        parameter.setCustomParam("targetdatacenteruser", "139");
        FormView view = FormHost.open(parameter);
        // Version 5 is logged but lies outside the 1 to 3 range, so it is not listed.
        List<String> versions = view.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("metaver")).toList();
        assertEquals(List.of("3", "1"), versions);

        view.selectEntryRows("entryentity", 0, 1);
        view.invokeOperation("compare");
        assertEquals("data1", view.lastShown().getCustomParam("lastDym"));
        assertEquals("data3", view.lastShown().getCustomParam("baseDym"));
    }
}

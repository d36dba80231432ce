/*
 * Checks the viewlog list operation on batch pack schemes. With two rows selected it shows a
 * one-row-only message. With one row it opens the log list in a new main tab, passing the scheme
 * number and a flag, and the list holds only that scheme's log. With none selected the opened log
 * list is empty.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.ShowType;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.sys.ricc.TestData;

class BatchPackSchemeListPluginTest {

    @Test
    void viewLogListsTheSelectedSchemesLogsNoneWithoutOneAndRefusesMoreThanOneRow() {
        TestData.account(0L);
        Object s1 = save("ricc_batchpackscheme", "number", "S1").getPkValue();
        Object s2 = save("ricc_batchpackscheme", "number", "S2").getPkValue();
        // There are three logs: one for S1, one for S2 and one with no scheme; only log1 may
        // appear for S1.
        Object log1 = save("ricc_log", "batchpackscheme", s1).getPkValue();
        save("ricc_log", "batchpackscheme", s2);
        save("ricc_log", "optype", "transfer");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("ricc_batchpackscheme");
        FormView list = FormHost.open(parameter);

        list.select(s1, s2);
        list.invokeOperation("viewlog");
        assertEquals("只能选择一条数据。", list.lastMessage());
        list.select(s1);
        list.invokeOperation("viewlog");
        ListShowParameter logs = (ListShowParameter) list.lastShown();
        assertEquals("ricc_log", logs.getBillFormId());
        assertEquals("S1", logs.getCustomParam("packschemenumber"));
        assertEquals(true, logs.getCustomParam("isleachschemebumber"));
        assertEquals(ShowType.MainNewTabPage, logs.getOpenStyle().getShowType());
        assertEquals(List.of(log1), List.of(list.shownView().rows().getPrimaryKeyValues()));

        // With no selection, the opened log list shows no rows at all, not even the log without a
        // scheme.
        list.select();
        list.invokeOperation("viewlog");
        assertEquals(0, list.shownView().rows().size());
    }
}

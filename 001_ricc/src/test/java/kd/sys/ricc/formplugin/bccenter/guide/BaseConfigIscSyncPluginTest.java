/*
 * Checks the ricc_iscsync dialog for a config item with three schemes: an enabled copy trigger T1,
 * a disabled trigger T0 and a service flow F1. Pressing ok with no row selected, or with the
 * disabled row, only shows a message. The enabled trigger row records one copy execution. The flow
 * row opens a parameter form whose returned JSON becomes the process instance's params, and the
 * runs are written to the operation log.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;

class BaseConfigIscSyncPluginTest {

    @Test
    void okRunsTheChosenTriggerOrFlowAndLogsTheRun() {
        TestData.account(0L);
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("ricc_configitems");
        // Each entry gives the scheme entity, its id and number, and its enable flag; row 1 is T0
        // with flag 0.
        Object[][] schemes = {{"isc_data_copy_trigger", "T1", "1"}, {"isc_data_copy_trigger", "T0", "0"}, {"isc_service_flow", "F1", "1"}};
        for (Object[] scheme : schemes) {
            DynamicObject row = item.getDynamicObjectCollection("ricc_schemeentry").addNew();
            row.set("isctype", scheme[0]);
            // Each scheme is saved under its own entity type with id equal to number, then linked
            // to the item's row.
            row.set("scheme", save((String) scheme[0], "id", scheme[1], "number", scheme[1], "enable", scheme[2]));
        }
        SaveServiceHelper.save(new DynamicObject[] {item});
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_iscsync");
        parameter.setCustomParam("direction", "同步到目标数据中心");
        parameter.setCustomParam("id", item.getPkValue());
        FormView dialog = FormHost.open(parameter);
        assertEquals("同步到目标数据中心", ((Label) dialog.getControl("direction")).getText());
        // Row 1's status is copied from T0's enable flag.
        assertEquals("0", dialog.getModel().getValue("schemestatus", 1));
        EntryGrid grid = dialog.getControl("entryentity");

        dialog.invokeOperation("ok");
        assertEquals("请选择集成方案。", dialog.lastMessage());
        grid.selectRows(1);
        dialog.invokeOperation("ok");
        assertEquals("勾选的方案已被禁用，请先启用后再试。", dialog.lastMessage());
        grid.selectRows(0);
        dialog.invokeOperation("ok");
        // The trigger run leaves exactly one copy execution.
        assertEquals(1, QueryServiceHelper.query("isc_data_copy_execution", "trigger", null).size());

        grid.selectRows(2);
        dialog.invokeOperation("ok");
        // The flow row opens a parameter form that is given flow F1's id.
        FormView params = dialog.shownView();
        assertEquals("F1", params.getFormShowParameter().getCustomParam("flowId"));
        params.returnDataToParent("{\"qty\": 3}");
        params.close();
        // After the parameter form closes, ok is invoked on the view the dialog now shows, which
        // submits the flow.
        dialog.shownView().invokeOperation("ok");
        // The returned JSON is stored re-serialised, with the space after the colon gone.
        assertEquals("{\"qty\":3}", QueryServiceHelper.queryOne("isc_sf_proc_inst", "params", null).getString("params"));
        assertEquals("已经提交流程执行。", dialog.lastMessage());
        assertEquals("isc_sf_proc_inst", ((ListShowParameter) dialog.lastShown()).getBillFormId());
        assertTrue(QueryServiceHelper.query("bos_log_operation", "bizobjid", null).stream()
            .allMatch(log -> "ricc_configitems".equals(log.getString("bizobjid"))));
        // There are two operation logs in all after the two runs that passed validation, each on
        // ricc_configitems.
        assertEquals(2, QueryServiceHelper.query("bos_log_operation", "bizobjid", null).size());
    }
}

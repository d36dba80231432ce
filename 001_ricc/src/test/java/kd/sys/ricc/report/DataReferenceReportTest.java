/*
 * Tests the data reference report form in two query types. Type 1 lists records that refer to
 * chosen base data. Type 2 lists pairs of base data type and a form that depends on it. The first
 * test stores a named user, two form metadata rows and two records referring to the user. It then
 * checks the picker text, the type 1 rows, a hidden column, and how switching to type 2 or
 * clearing the type changes the form. The second test walks the filter checks in the order search
 * reports them.
 */
package kd.sys.ricc.report;

import static kd.sys.ricc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.TextEdit;
import kd.bos.host.FormHost;
import kd.bos.host.FormView;
import kd.bos.host.Reports;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.TestData;

class DataReferenceReportTest {

    /**
     * Opens a new report form on each call, so each test starts from the form's default filter
     * values.
     */
    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ricc_datareference_rpt");
        return FormHost.open(parameter);
    }

    /**
     * Reduces each result row to the listed fields in the given order and collects them in a set,
     * so assertions ignore row order and duplicate rows.
     */
    private static Set<List<String>> rows(Reports.Result result, String... fields) {
        Set<List<String>> rows = new HashSet<>();
        for (Row row : result.rows) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(row.getString(field));
            }
            rows.add(values);
        }
        return rows;
    }

    @Test
    void listsWhatRefersToTheChosenUsersOrWhichEntitiesDependOnTheType() {
        TestData.account(0L);
        DynamicObject me = TestData.user(false);
        me.set("name", "张三");
        SaveServiceHelper.save(new DynamicObject[] {me});
        save("bos_formmeta", "id", "ricc_datacompare_rpt", "number", "ricc_datacompare_rpt", "modeltype", "BillFormModel");
        save("bos_formmeta", "id", "ricc_destaccount", "number", "ricc_destaccount", "modeltype", "BaseFormModel");
        save("ricc_datacompare_rpt", "billno", "RPT1");
        DynamicObject center = BusinessDataServiceHelper.newDynamicObject("ricc_destaccount");
        center.getDynamicObjectCollection("authorizeduser").addNew().set("fbasedataid_id", me.getPkValue());
        save("ricc_destaccount", "number", "uat", "authorizeduser", center.getDynamicObjectCollection("authorizeduser"));

        FormView report = open();
        report.getModel().setValue("basedatatype", save("bos_entityobject", "id", "bos_user", "number", "bos_user"));
        // Clicking the field opens a picker; selecting the user and picking writes the user's name
        // followed by a semicolon into referenceddata.
        report.click("referenceddata");
        report.shownView().select(me.getPkValue());
        report.shownView().pick();
        assertEquals("张三;", report.getModel().getValue("referenceddata"));
        report.getModel().setValue("specialtype", "1");
        Reports.Result result = Reports.search(report);
        assertEquals(Set.of(List.of("user", "ricc_datacompare_rpt", "RPT1"), List.of("user", "ricc_destaccount", "uat")),
            rows(result, "referencednumber", "datatype", "referencenumber"));
        // For query type 1 the second result column is a group whose first child column is hidden.
        ReportColumnGroup dependency = (ReportColumnGroup) result.columns.get(1);
        assertTrue(((ReportColumn) dependency.getChildren().get(0)).isHide());

        report.getModel().setValue("querytype", "2");
        assertFalse(((TextEdit) report.getControl("referenceddata")).isMustInput());
        assertEquals(Set.of(List.of("bos_user", "ricc_datacompare_rpt")), rows(Reports.search(report), "basetype", "dependency"));
        // Clearing the base data type also resets the stored ids of the chosen referenced data to
        // an empty string.
        report.getModel().setValue("basedatatype", null);
        assertEquals("", report.getModel().getValue("referenceddataid"));
    }

    @Test
    void theFilterNeedsATypeAndAtMostTenThousandRecords() {
        TestData.account(0L);
        FormView report = open();
        // Each search returns null while a filter is missing or invalid. The last message shows
        // the first failing check, in this order: query type, base data type, referenced data,
        // count limit.
        report.getModel().setValue("querytype", null);
        assertNull(Reports.search(report));
        assertEquals("请选择查询类型", report.lastMessage());
        report.getModel().setValue("querytype", "1");
        assertNull(Reports.search(report));
        assertEquals("请选择基础资料类型", report.lastMessage());
        report.getModel().setValue("basedatatype", save("bos_entityobject", "id", "bos_user", "number", "bos_user"));
        assertNull(Reports.search(report));
        assertEquals("请选择被引用数据", report.lastMessage());
        // 10001 semicolon-separated entries is one more than the 10000 the report accepts.
        report.getModel().setValue("referenceddata", "a;".repeat(10001));
        assertNull(Reports.search(report));
        assertEquals("被引用数据选择不得超过10000条，请重新选择。", report.lastMessage());
    }
}

/*
 * Backs the data-compare report list. Before the list opens, it runs
 * PermissionUtil.preOpenFormIsAdmin. A click on the datacompareplan_number hyperlink opens the
 * report's linked plan as a read-only bill in a new main tab; other hyperlink fields keep their
 * default handling.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

/**
 * 临时升级-数据比对报告列表
 *
 */
public class DataCompareRptListPlugin extends AbstractRiccListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermissionUtil.preOpenFormIsAdmin(e);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String clickField = args.getFieldName();
        Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // The report for the current row is loaded before the field is checked, so every hyperlink
        // click triggers a load, even for fields this method ignores.
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(selectedId, CompareDataConstants.RICC_DATA_COMPARE_RPT);
        if ("datacompareplan_number".equals(clickField)) {
            // Cancels the default hyperlink handling so only the plan bill opens.
            args.setCancel(true);
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("ricc_datacompare_plan");
            // The bill's primary key comes from the report's datacompareplan reference, not from
            // the clicked row.
            billShowParameter.setPkId(rpt.getDynamicObject("datacompareplan").getPkValue());
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setStatus(OperationStatus.VIEW);
            getView().showForm(billShowParameter);
        }
    }
}

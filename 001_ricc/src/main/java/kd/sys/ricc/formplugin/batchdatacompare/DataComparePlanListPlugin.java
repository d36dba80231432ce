/*
 * Adds a report action to the data-compare plan list. Before the list opens, it runs
 * PermissionUtil.preOpenFormIsAdmin. After the comparereport operation, it opens the
 * ricc_datacompare_rpt list in a new main tab, filtered to the selected plan when exactly one row
 * is selected.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

/**
 * 临时升级-数据比对方案列表
 *
 */
public class DataComparePlanListPlugin extends AbstractRiccListPlugin {

    private static final String COMPARE_REPORT = "comparereport";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<QFilter> qFilterList = new ArrayList<>(1);
        if(StringUtils.equals(operateKey,COMPARE_REPORT)){
            // More than one selected row shows a tip and opens nothing.
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "DataComparePlanListPlugin_0", "sys-ricc-platform", new Object[0]));
                return;
            }
            // With no selection, the filter list stays empty and the report list opens without a
            // plan filter.
            if(selectedRows.size() == 1){
                // The cast assumes the list's primary key is a Long. The filter matches reports
                // whose datacompareplan reference has this id.
                long planId = (long) selectedRows.get(0).getPrimaryKeyValue();
                qFilterList.add(new QFilter("datacompareplan.id","=",planId));
            }
            // Opens the report entity through the bos_list list form with the built filters; the
            // remaining arguments are passed as null.
            ListShowParameter showParameter = ShowParameterUtil.listShowParameter(CompareDataConstants.RICC_DATA_COMPARE_RPT
                    , "bos_list", ShowType.MainNewTabPage, null, qFilterList, null, null);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermissionUtil.preOpenFormIsAdmin(e);
    }
}

/*
 * Handles the list's "viewlog" operation after it runs by opening the ricc_log list in a new main
 * tab. It passes whether one scheme was selected and that scheme's number. Selecting more than one
 * row stops with a tip and opens nothing.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

public class BatchPackSchemeListPlugin extends AbstractRiccListPlugin {
    private static final String VIEWLOG = "viewlog";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The base list plugin's handling runs before the log form is opened.
        super.afterDoOperation(afterDoOperationEventArgs);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(operateKey, VIEWLOG)) {
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据。", "BatchPackSchemeListPlugin_0", "sys-ricc-platform", new Object[0]));
                return;
            }
            //有一条数据时，显示日志；否则显示为空
            String number =" ";
            boolean isSchemeSelected =false;
            if (selectedRows.size() != 0) {
                number = selectedRows.get(0).getNumber();
                isSchemeSelected=true;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setCustomParam("isleachschemebumber",isSchemeSelected);
            showParameter.setCustomParam("packschemenumber",number);
            showParameter.setFormId("bos_list");
            showParameter.setBillFormId("ricc_log");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }
}

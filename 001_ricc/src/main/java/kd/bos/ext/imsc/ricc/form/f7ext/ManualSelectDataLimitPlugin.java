/*
 * Cancels the list's return-data operation when more rows are selected than a configured limit,
 * and shows a tip naming that limit.
 */
package kd.bos.ext.imsc.ricc.form.f7ext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 手工选择数据F7列表插件（对比方案的手工选择）：一次最多返回 CommonConstant.ADDPACKTBYSCHEDULE_NUM 条数据
 */
public class ManualSelectDataLimitPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the returndata operation is checked, and the test is strictly greater than, so
        // selecting exactly the limit still returns; other operations are never cancelled here.
        if (args.getSource() instanceof AbstractOperate
                && "returndata".equals(((AbstractOperate) args.getSource()).getOperateKey())
                && getSelectedRows().size() > CommonConstant.ADDPACKTBYSCHEDULE_NUM) {
            getView().showTipNotification(String.format(ResManager.loadKDString("一次最多选择%d条数据。",
                    "ManualSelectDataLimitPlugin_0", "sys-ricc-platform"), CommonConstant.ADDPACKTBYSCHEDULE_NUM));
            args.setCancel(true);
        }
    }
}

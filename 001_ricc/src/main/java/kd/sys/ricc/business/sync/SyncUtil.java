/*
 * Asks for confirmation before a packet is transferred and synced. It cancels the current
 * operation and shows a yes/no box whose answer goes back to the named plug-in under the
 * transferandsyn callback id.
 */
package kd.sys.ricc.business.sync;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 同步工具类
 */
public class SyncUtil {

    private SyncUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 传输并同步前请用户确认：取消当前操作，用户在确认框（回调标识 transferandsyn）中选“是”后由插件继续
     *
     * @param pluginName 接收确认回调的插件
     */
    public static void showSyncMessageBox(IFormView view, BeforeDoOperationEventArgs args, String pluginName) {
        // The operation is always cancelled here; whether to continue is left to the plug-in's
        // confirm callback.
        args.setCancel(true);
        view.showConfirm(ResManager.loadKDString("传输后将在目标数据中心同步（引入）传输包中的数据，是否继续？", "SyncUtil_0",
                "sys-ricc-platform"), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CommonConstant.OP_TRANSFERANDSYN, pluginName));
    }
}

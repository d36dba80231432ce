/*
 * Lets the user pick a transfer packet, hands the choice to the add-to-packet progress page and
 * relays that page's result back to the calling list. The ok operation is first checked for a
 * chosen packet and then opens the progress page as a modal with this plugin's close callback.
 * When that page closes with data, this form returns the data to its parent and closes.
 */
package kd.sys.ricc.formplugin.bccenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.ShowParameterUtil;

/**
 * 加入传输包（ricc_fastaddpacket）：选择传输包后确定，打开添加到传输包进度界面；添加成功后把结果返回给打开本界面的列表并关闭
 */
public class FastAddPacketFormPlugin extends AbstractFormPlugin {
    private static final String KEY_DATAPACKET = "datapacket";
    private static final String PROGRESS_CLOSE = "addpacketprogressclose";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the ok operation is checked; without a packet it shows a tip and is cancelled, so
        // the progress page is not opened.
        if (args.getSource() instanceof AbstractOperate && "ok".equals(((AbstractOperate) args.getSource()).getOperateKey())
                && getModel().getValue(KEY_DATAPACKET) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择传输包。", "FastAddPacketFormPlugin_0", "sys-ricc-platform"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"ok".equals(args.getOperateKey())) {
            return;
        }
        // All custom parameters of this form are copied so the progress page gets the caller's
        // context, plus formId taken from the RICC_FORM_ID parameter and the chosen packet's
        // primary key.
        Map<String, Object> params = new HashMap<>(getView().getFormShowParameter().getCustomParams());
        params.put("formId", params.get(CommonConstant.RICC_FORM_ID));
        params.put("datapacketId", ((DynamicObject) getModel().getValue(KEY_DATAPACKET)).getPkValue());
        getView().showForm(ShowParameterUtil.formShowParameter(CommonConstant.RICC_ADDPACKETPROGRESS, ShowType.Modal, params,
                null, null, new CloseCallBack(this, PROGRESS_CLOSE)));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // A close without return data leaves this form open so the user can choose again.
        if (PROGRESS_CLOSE.equals(e.getActionId()) && e.getReturnData() != null) {
            getView().returnDataToParent(e.getReturnData());
            getView().close();
        }
    }
}

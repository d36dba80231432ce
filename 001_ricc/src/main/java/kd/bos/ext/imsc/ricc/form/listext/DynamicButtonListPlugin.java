/*
 * Adds two toolbar buttons to the hidden-button list plugin. Each button hands the selected rows
 * to either the add-to-packet or the add-migration dialog. Two show parameters decide whether the
 * buttons appear, clicks are routed by item key, and a success notice appears when the add-packet
 * dialog closes with a positive result.
 */
package kd.bos.ext.imsc.ricc.form.listext;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 配置项页面带按钮的动态列表插件：允许加入传输包（自定义参数 canAddPacket、supportAddToPacket）时显示
 * “加入传输包”（ricc_addpacket）与“添加迁移”（ricc_addtransfer）按钮，点击后把选中的数据交给对应的弹窗
 */
public class DynamicButtonListPlugin extends DynamicListPlugin {
    private static final String BTN_ADDPACKET = "ricc_addpacket";
    private static final String BTN_ADDTRANSFER = "ricc_addtransfer";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick is not called for the toolbar buttons.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Both parameters must equal Boolean.TRUE; a missing value or the string "true" hides the
        // buttons.
        boolean canAdd = Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("canAddPacket"))
                && Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("supportAddToPacket"));
        getView().setVisible(canAdd, BTN_ADDPACKET, BTN_ADDTRANSFER);
        // The parent call runs after this, so a button also listed in hiddenbutton ends up hidden
        // even when canAdd is true.
        super.afterBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (!BTN_ADDPACKET.equals(itemKey) && !BTN_ADDTRANSFER.equals(itemKey)) {
            return;
        }
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // An empty selection stops here, so the helpers never receive an empty collection.
        if (selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先勾选数据。", "DynamicButtonListPlugin_0", "sys-ricc-platform"));
            return;
        }
        Map<String, Object> custParam = new HashMap<>(1);
        if (BTN_ADDPACKET.equals(itemKey)) {
            ConfigItemHelper.openAddPacketForm(selectedRows, getView().getPageId(), custParam, getView(), getPluginName());
        } else {
            ConfigItemHelper.openAddTransferForm(selectedRows, getView().getPageId(), custParam, getView(), getPluginName());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only a close with the add-packet action id whose returned map has isSuccess equal to
        // Boolean.TRUE shows the notice; every other close is silent.
        if (CommonConstant.ADDPACKET_CLOSE.equals(e.getActionId()) && e.getReturnData() instanceof Map
                && Boolean.TRUE.equals(((Map<?, ?>) e.getReturnData()).get("isSuccess"))) {
            getView().showSuccessNotification(ResManager.loadKDString("已加入传输包。", "DynamicButtonListPlugin_1", "sys-ricc-platform"));
        }
    }
}

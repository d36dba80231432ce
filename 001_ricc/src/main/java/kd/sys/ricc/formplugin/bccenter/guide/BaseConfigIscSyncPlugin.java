/*
 * Shows the integration schemes attached to one configuration item and starts the one the user
 * picks. afterCreateNewData reads the item id and the direction text from the form's custom
 * parameters and fills one grid row per scheme entry, including that scheme's enable flag. On the
 * ok operation, beforeDoOperation checks that a row is selected and that no selected row is
 * disabled. It then reloads the first selected scheme, starts it as a data copy trigger or a
 * service flow, and records a log. closedCallBack handles the flow parameter and flow execution
 * callbacks that follow.
 */
package kd.sys.ricc.formplugin.bccenter.guide;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.isc.IscSyncHelper;
import kd.sys.ricc.common.util.StringUtils;

public class BaseConfigIscSyncPlugin extends AbstractFormPlugin {

    /**
     * Same key as ISCTYPE. Both address the entry column holding the scheme's entity type name,
     * which beforeDoOperation also uses as the entity to load the scheme from.
     */
    private static final String ISC_TYPE = "isctype";
    private static final String SCHEME_STATUS = "schemestatus";

    /**
     * Type values are compared case-insensitively in beforeDoOperation to choose how the selected
     * scheme is started.
     */
    private static final String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";

    private static final String ISC_SERVICE_FLOW = "isc_service_flow";

    private static final String SUCCESS = "success";
    private static final String SCHEME = "scheme";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ISCTYPE = "isctype";

    /**
     * Used both as the custom parameter key and as the key of the label that displays it.
     */
    private static final String DIRECTION = "direction";
    /**
     * Callback action ids checked in closedCallBack.
     */
    private static final String EXECUTE_FLOW_EVENT = "execute_flow_event";
    private static final String GET_FLOW_PARAMS = "get_flow_params";

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String direction = (String) customParams.get(DIRECTION);

        Label label = getView().getControl(DIRECTION);
        label.setText(direction);

        Object itemId = customParams.get("id");
        // The caller must pass the item id. The cached item's scheme entries decide how many grid
        // rows are created.
        DynamicObject configItem = BusinessDataServiceHelper.loadSingleFromCache(itemId,
            "ricc_configitems");
        DynamicObjectCollection itemSchemes = (DynamicObjectCollection) configItem.get(
            "ricc_schemeentry");

        int size = itemSchemes.size();
        // Rows are appended in order, so grid row i mirrors scheme entry i; with three entries,
        // rows 0, 1 and 2 are created and filled.
        for (int i = 0; i < size; i++) {
            this.getModel().createNewEntryRow(ENTRY_ENTITY);
            DynamicObject itemScheme = itemSchemes.get(i);
            DynamicObject scheme = (DynamicObject) itemScheme.get(SCHEME);
            // The scheme is loaded again by its pk and its own entity type name. Its enable value
            // becomes the row status that beforeDoOperation checks.
            DynamicObject schemeEntity = BusinessDataServiceHelper.loadSingleFromCache(
                scheme.getPkValue(), scheme.getDynamicObjectType().getName());

            this.getModel().setValue(ISCTYPE, itemScheme.get(ISCTYPE), i);
            // The pk goes into a plain id column so beforeDoOperation can reload the scheme from
            // the row values alone.
            this.getModel().setValue("id", scheme.getPkValue(), i);
            this.getModel().setValue(SCHEME, scheme, i);
            this.getModel().setValue(SCHEME_STATUS, schemeEntity.get("enable"), i);
            this.getModel().setValue("explain", itemScheme.get("entryexplain"), i);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
//       取方案信息
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op.getOperateKey();

        // Only the ok operation is handled; other operations pass through untouched.
        if (StringUtils.equals("ok", opKey)) {
            EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
            int[] selectRows = grid.getSelectRows();
            if (selectRows.length == 0) {

                this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择集成方案。",
                        "BaseConfigIscSyncPlugin_0", "sys-ricc-platform",
                        new Object[0]));
                return;
            }

            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // 校验方案是否启用，禁用了就不让执行
            for (int selectRow : selectRows) {
                DynamicObject itemScheme = entity.get(selectRow);
                String status = (String) itemScheme.get(SCHEME_STATUS);
                if (StringUtils.equals(status, "0")) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("勾选的方案已被禁用，请先启用后再试。",
                            "BaseConfigIscSyncPlugin_1", "sys-ricc-platform",
                            new Object[0]));
                    return;
                }
            }

            // Even when several rows are selected, only the first selected row's scheme is started
            // and logged.
            int selectedNum = selectRows[0];
            String schemeId = (String) this.getView().getModel().getValue("id", selectedNum);
            String iscType = (String) this.getView().getModel().getValue(ISC_TYPE, selectedNum);
            // The row's type doubles as the entity name for loadSingle; a null result is reported
            // as a scheme that may have been deleted.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, iscType);

            if (Objects.isNull(scheme)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("勾选的方案可能被删除，请重新刷新页面重试。",
                        "BaseConfigIscSyncPlugin_2", "sys-ricc-platform",
                        new Object[0]));
                return;
            }

            // A type matching neither constant starts nothing, but the log below is still
            // recorded.
            if (ISC_DATA_COPY_TRIGGER.equalsIgnoreCase(iscType)) {
                IscSyncHelper.startDataCopyTrigger(this.getView(), scheme);
            } else if (ISC_SERVICE_FLOW.equalsIgnoreCase(iscType)) {
                // startFlow also receives this plugin's name; closedCallBack handles the
                // get_flow_params and execute_flow_event actions.
                IscSyncHelper.startFlow(this.getView(), this.getPluginName(), scheme);
            }
            // The log is tied to the configuration item whose id opened this form.
            Object id = this.getView().getFormShowParameter().getCustomParams().get("id");

            IscSyncHelper.recordLog(scheme, iscType, "ricc_configitems", id);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Object data = evt.getReturnData();
        // Data returned under this action is handed back to IscSyncHelper to start the flow.
        if (GET_FLOW_PARAMS.equals(action)) { // 发起模型流
            IscSyncHelper.parseAndStartFlow(data, this.getView());
        } else if (EXECUTE_FLOW_EVENT.equals(action) && SUCCESS.equals(data)) {
            this.getView().showSuccessNotification(
                ResManager.loadKDString("已经提交流程执行。", "BaseConfigIscSyncPlugin_3",
                    "sys-ricc-platform", new Object[0]));
            IscSyncHelper.openFlowInstList(null, this.getView());
        }
    }
}

/*
 * Starts integration schemes from a form view: it runs a data copy trigger at once, or drives a
 * service flow through two modal forms, and it writes an operation log entry. A flow run needs its
 * calls in order. startFlow stores the flow id and plug-in name in the page cache and opens the
 * parameter form. When that form closes, the named plug-in receives get_flow_params and passes the
 * returned data to parseAndStartFlow, which reads both cache keys to open the execute form.
 * openFlowInstList lists the flow instances.
 */
package kd.sys.ricc.business.isc;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.isc.service.IscService;
import kd.sys.ricc.common.constant.CommonConstant;

/**
 * 集成同步：执行集成方案（数据复制触发器、服务流程），并记录操作日志。
 * 服务流程分三步：参数界面取得输入参数（get_flow_params），执行界面提交流程（execute_flow_event），
 * 两个子界面都回调 startFlow 传入的插件。
 */
public class IscSyncHelper {
    /**
     * Resource project name used for every localized string loaded in this class.
     */
    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";
    /** Page cache keys of the flow being started and of the plug-in that hears its forms close. */
    private static final String FLOW_ID = "isc_flow_id";
    private static final String FLOW_PLUGIN = "isc_flow_plugin";

    private IscSyncHelper() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 执行数据复制触发器
     */
    public static void startDataCopyTrigger(IFormView view, DynamicObject trigger) {
        IscService.executeTrigger(trigger.getPkValue());
        view.showSuccessNotification(String.format(ResManager.loadKDString("已执行数据复制触发器【%s】。",
            "IscSyncHelper_0", SYS_RICC_PLATFORM), trigger.getString("number")));
    }

    /**
     * 打开服务流程的参数界面，关闭时以 get_flow_params 回调 pluginName 插件
     */
    public static void startFlow(IFormView view, String pluginName, DynamicObject flow) {
        // These values are cached before the form opens because parseAndStartFlow runs in a later
        // callback on the same view and has no other way to recover the flow id and plug-in name.
        view.getPageCache().put(FLOW_ID, String.valueOf(flow.getPkValue()));
        view.getPageCache().put(FLOW_PLUGIN, pluginName);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("isc_sf_params");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("flowId", flow.getPkValue());
        parameter.setCloseCallBack(new CloseCallBack(pluginName, "get_flow_params"));
        view.showForm(parameter);
    }

    /**
     * 解析参数界面返回的输入参数（JSON），打开执行界面提交流程；执行界面关闭时以 execute_flow_event 回调。
     * 参数界面未返回参数（取消）时不执行。
     */
    public static void parseAndStartFlow(Object data, IFormView view) {
        if (data == null) {
            return;
        }
        // The close value is expected to be JSON object text. String.valueOf turns it into text,
        // and it is parsed into the parameter map handed to the execute form.
        Map<String, Object> params = JSON.parseObject(String.valueOf(data));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("isc_sf_execute");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Both cache values must have been stored by startFlow on this same view before this
        // callback runs.
        parameter.setCustomParam("flowId", view.getPageCache().get(FLOW_ID));
        parameter.setCustomParam("params", params);
        parameter.setCloseCallBack(new CloseCallBack(view.getPageCache().get(FLOW_PLUGIN), "execute_flow_event"));
        view.showForm(parameter);
    }

    /**
     * 记录操作日志：业务对象 entityNumber 的数据 pk 执行了集成方案
     */
    public static void recordLog(DynamicObject scheme, String iscType, String entityNumber, Object pk) {
        AppLogInfo log = new AppLogInfo();
        log.setBizAppID(CommonConstant.RICC_APPID);
        log.setBizObjID(entityNumber);
        log.setOpName(ResManager.loadKDString("集成同步", "IscSyncHelper_1", SYS_RICC_PLATFORM));
        // %1$s is pk, %2$s the scheme number and %3$s the iscType text, e.g. pk 1001, scheme
        // ISC01, type trigger.
        log.setOpDescription(String.format(ResManager.loadKDString("数据%1$s执行集成方案【%2$s】（%3$s）。",
            "IscSyncHelper_2", SYS_RICC_PLATFORM), pk, scheme.getString("number"), iscType));
        LogServiceHelper.addLog(log);
    }

    /**
     * 打开服务流程实例列表；flowId 为空时列出全部流程的实例
     */
    public static void openFlowInstList(Object flowId, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("isc_sf_proc_inst");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (flowId != null) {
            parameter.getListFilterParameter().getQFilters().add(new QFilter("flow", "=", flowId));
        }
        view.showForm(parameter);
    }
}

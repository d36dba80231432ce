/*
 * Builds and opens platform show parameters for dynamic forms, lists and the transfer packet log.
 * Both builders run the shared fill step for form id, show type, custom parameters, caption and
 * extra plugin, and the list builder then adds an entity id and filters. The log helpers open
 * ricc_log either as a single bill or as a filtered list. setPageEnterParam applies a JSON
 * configuration to a list parameter by calling its public methods by name through reflection.
 */
package kd.sys.ricc.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 界面显示参数工具类
 */
public class ShowParameterUtil {
    private static final Log log = LogFactory.getLog(ShowParameterUtil.class);

    private ShowParameterUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 构建动态表单显示参数
     *
     * @param formId 表单编码
     * @param showType 打开方式
     * @param customParams 自定义参数，可为null
     * @param caption 标题，为空时用表单自身标题
     * @param pluginClass 附加到表单插件末尾的插件类名，可为空
     * @return 显示参数
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams,
        String caption, String pluginClass) {
        FormShowParameter parameter = new FormShowParameter();
        fill(parameter, formId, showType, customParams, caption, pluginClass);
        return parameter;
    }

    /**
     * 构建动态表单显示参数，并设置关闭回调
     *
     * @param closeCallBack 关闭回调
     * @see #formShowParameter(String, ShowType, Map, String, String)
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType, Map<String, Object> customParams,
        String caption, String pluginClass, CloseCallBack closeCallBack) {
        // The close callback is set after the shared fill, and that is the only difference from
        // the five-argument overload.
        FormShowParameter parameter = formShowParameter(formId, showType, customParams, caption, pluginClass);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * 构建列表显示参数
     *
     * @param billFormId 列表展示的实体（单据、基础资料）编码
     * @param listFormId 列表表单编码，如 bos_list、bos_listf7
     * @param showType 打开方式
     * @param customParams 自定义参数，可为null
     * @param filters 列表过滤条件，可为null
     * @param caption 标题，为空时用表单自身标题
     * @param pluginClass 附加到列表插件末尾的插件类名，可为空
     * @return 列表显示参数
     */
    public static ListShowParameter listShowParameter(String billFormId, String listFormId, ShowType showType,
        Map<String, Object> customParams, List<QFilter> filters, String caption, String pluginClass) {
        ListShowParameter parameter = new ListShowParameter();
        // The bill form id names the entity whose rows the list shows, while the form id set in
        // fill is the list form itself, e.g. bos_list.
        parameter.setBillFormId(billFormId);
        fill(parameter, listFormId, showType, customParams, caption, pluginClass);
        if (filters != null) {
            // Filters are appended to any already on the list filter parameter; a null list adds
            // nothing.
            parameter.getListFilterParameter().getQFilters().addAll(filters);
        }
        return parameter;
    }

    /**
     * 取新页面的父页面：当前界面的父页面，当前界面没有父页面时为当前界面
     *
     * @param view 当前界面
     * @return 父页面ID
     */
    public static String getParentPageId(IFormView view) {
        String parentPageId = view.getFormShowParameter().getParentPageId();
        // A null or empty parent id falls back to the current page id, so a page opened from a
        // top-level view gets that view as its parent.
        return StringUtils.isEmpty(parentPageId) ? view.getPageId() : parentPageId;
    }

    /**
     * 以模态方式打开动态表单的显示参数
     *
     * @param formId 表单编码
     * @param customParams 自定义参数，可为null
     */
    public static FormShowParameter simpleFormShowParameter(String formId, Map<String, Object> customParams) {
        return formShowParameter(formId, ShowType.Modal, customParams, null, null);
    }

    /**
     * 打开一条传输包日志（ricc_log）
     *
     * @param logId 日志ID
     * @param optype 日志的操作类型，作为自定义参数传给日志界面
     */
    public static void showLog(Object logId, IFormView view, ShowType showType, String optype) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ricc_log");
        parameter.setPkId(logId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParam("optype", optype);
        view.showForm(parameter);
    }

    /**
     * 打开符合条件的传输包日志列表
     */
    public static void showLogs(IFormView view, QFilter filter, ShowType showType) {
        // The one filter is wrapped in a list and becomes the list's only extra filter, with
        // bos_list as the list form and no custom parameters, caption or plugin.
        view.showForm(listShowParameter("ricc_log", "bos_list", showType, null, Collections.singletonList(filter), null, null));
    }

    /**
     * 把配置项的页面注册参数应用到列表显示参数上，示例：
     * {"schemaversion":"3.9","params":{"setCustomParam":{"key1":"value1"}}}
     * params 下每个键是显示参数的一个方法名，其值的每一项调用一次该方法：
     * 两个参数的方法（如 setCustomParam）传入键和值，一个参数的方法只传入值；显示参数没有的方法不处理。
     *
     * @param parameter 列表显示参数
     * @param pageEnterParam 页面注册参数，可为空
     */
    public static void setPageEnterParam(ListShowParameter parameter, String pageEnterParam) {
        // Blank text, or JSON without a params object, leaves the parameter as it is.
        if (StringUtils.isBlank(pageEnterParam)) {
            return;
        }
        JSONObject params = JSON.parseObject(pageEnterParam).getJSONObject("params");
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> setter : params.entrySet()) {
            // Entries whose value is not a JSON object are skipped; each key-value pair inside an
            // object leads to one setter call, e.g. {"setCustomParam":{"a":1,"b":2}} calls
            // setCustomParam twice.
            if (!(setter.getValue() instanceof Map)) {
                continue;
            }
            for (Map.Entry<?, ?> arg : ((Map<?, ?>) setter.getValue()).entrySet()) {
                invokeSetter(parameter, setter.getKey(), arg.getKey(), arg.getValue());
            }
        }
    }

    private static void invokeSetter(ListShowParameter parameter, String methodName, Object key, Object value) {
        // Public methods, inherited ones included, are scanned by name. The first overload whose
        // parameter types accept the arguments is invoked once, and then the scan stops.
        // getMethods returns methods in no fixed order, so when several overloads fit, which one
        // is chosen is not fixed.
        for (Method method : parameter.getClass().getMethods()) {
            if (!method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            try {
                // A two-parameter method needs a String first parameter and gets the key as text
                // plus the value, and a null value fits any second type. A one-parameter method
                // ignores the key and needs a non-null value of its type. Primitive parameter
                // types never pass isInstance, so methods taking e.g. boolean or int are not
                // matched.
                if (types.length == 2 && types[0] == String.class && (value == null || types[1].isInstance(value))) {
                    method.invoke(parameter, key.toString(), value);
                    return;
                }
                if (types.length == 1 && value != null && types[0].isInstance(value)) {
                    method.invoke(parameter, value);
                    return;
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Access errors and exceptions thrown by the setter itself are rethrown as
                // IllegalStateException naming the method.
                throw new IllegalStateException("页面注册参数" + methodName + "设置失败", e);
            }
        }
        // Reached when no method of that name exists or none of its overloads fits the argument
        // types; the entry is only logged and not reported to the user.
        log.info("页面注册参数" + methodName + "在列表显示参数上不存在，不处理");
    }

    private static void fill(FormShowParameter parameter, String formId, ShowType showType,
        Map<String, Object> customParams, String caption, String pluginClass) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            // Custom parameters are merged into the parameter's own map, so keys of the same name
            // are overwritten.
            parameter.getCustomParams().putAll(customParams);
        }
        if (StringUtils.isNotBlank(caption)) {
            // A blank caption is skipped so the form keeps its own title.
            parameter.setCaption(caption);
        }
        if (StringUtils.isNotBlank(pluginClass)) {
            // The extra plugin is appended after the plugins already configured for the form.
            parameter.getFormConfig().getPlugins().add(new Plugin(pluginClass));
        }
    }
}

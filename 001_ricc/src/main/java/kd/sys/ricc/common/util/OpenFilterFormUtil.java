/*
 * Opens the platform condition editor as a modal dialog and, after it closes, turns the returned
 * condition JSON into a readable description on the current entry row. showConditionForm registers
 * a close callback with the given plugin and action id. That plugin's callback then passes the
 * returned condition to receiveCondition, together with the entry and field keys to fill.
 */
package kd.sys.ricc.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开条件设置界面并接收设置的条件
 */
public class OpenFilterFormUtil {

    private OpenFilterFormUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 打开条件设置界面
     *
     * @param condition 已有的条件 json
     * @param formId    条件所属的实体
     * @param treeJson  可选字段树
     * @param plugin    接收关闭回调的插件
     * @param actionId  关闭回调标识
     */
    public static void showConditionForm(IFormView view, String condition, String formId, String treeJson, String plugin,
                                         String actionId) {
        // These three values go to the condition editor as custom parameters: the entity whose
        // fields are filtered, the tree of selectable fields and the condition to edit.
        Map<String, Object> params = new HashMap<>(4);
        params.put("entityNumber", formId);
        params.put("treeNodes", treeJson);
        params.put("condition", condition);
        FormShowParameter showParameter = ShowParameterUtil.formShowParameter("bos_conditionedit", ShowType.Modal, params,
                null, null, new CloseCallBack(plugin, actionId));
        view.showForm(showParameter);
    }

    /**
     * 把设置的条件写入分录当前行：条件 json、条件描述及其多语言字段；未设置条件时不处理
     */
    public static void receiveCondition(IDataModel model, String condition, String entry, String jsonField, String textField,
                                        String localeField) {
        // A null condition leaves the row untouched, so the fields keep their earlier values.
        if (condition == null) {
            return;
        }
        StringBuilder desc = new StringBuilder();
        // Each filter row becomes "field compare values", and every row after the first is
        // preceded by its own logic word, or "and" when that is blank; e.g. rows (a, =, [1]) and
        // (b, >, [2, 3]) with logic "or" on the second give "a = 1 or b > 2,3".
        for (SimpleFilterRow row : SerializationUtils.fromJsonString(condition, CRCondition.class).getFilterCondition().getFilterRow()) {
            if (desc.length() > 0) {
                desc.append(' ').append(StringUtils.isBlank(row.getLogic()) ? "and" : row.getLogic()).append(' ');
            }
            desc.append(row.getFieldName()).append(' ').append(row.getCompareType()).append(' ').append(String.join(",",
                    row.getValue().stream().map(String::valueOf).toArray(String[]::new)));
        }
        // All three writes go to the entry's current row, and the same description text goes to
        // both the text field and the locale field.
        int rowIndex = model.getEntryCurrentRowIndex(entry);
        model.setValue(jsonField, condition, rowIndex);
        model.setValue(textField, desc.toString(), rowIndex);
        model.setValue(localeField, desc.toString(), rowIndex);
    }
}

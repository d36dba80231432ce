/*
 * Hides the buttons named in a comma-separated show parameter once data is bound.
 */
package kd.bos.ext.imsc.ricc.form.listext;

import java.util.EventObject;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 配置项页面的动态列表插件（由 ConfigItemHelper 按类名附加）：隐藏配置项自定义参数 hiddenbutton 中逗号分隔的按钮
 */
public class DynamicListPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String hiddenButton = (String) getView().getFormShowParameter().getCustomParam("hiddenbutton");
        if (StringUtils.isNotBlank(hiddenButton)) {
            // Spaces are removed before splitting, so "a, b" hides both a and b.
            getView().setVisible(Boolean.FALSE, hiddenButton.replace(" ", "").split(","));
        }
    }
}

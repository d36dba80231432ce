/*
 * Cancels opening the form, before it shows, when the show parameter carries neither a parent form
 * id nor an isUnitTest custom parameter.
 */
package kd.sys.ricc.formplugin;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 没有父页面parentFormId且不是单元测试时取消打开
 */
public class CheckParentFormIdPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String parentFormId = e.getFormShowParameter().getParentFormId();
        String isUnitTest = (String) e.getFormShowParameter().getCustomParams().get("isUnitTest");
        // Both values must be empty to cancel; either one alone lets the form open.
        if (StringUtils.isEmpty(parentFormId) && StringUtils.isEmpty(isUnitTest)) {
            e.setCancel(true);
        }
    }
}

/*
 * Limits the list to rows matching a serialized filter passed in by the caller and hides the
 * confirm button, so rows can be viewed but none returned.
 */
package kd.bos.ext.imsc.ricc.form.f7ext;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据预览F7列表插件（对比方案的预览）：只显示自定义参数 filter（序列化的过滤条件）范围内的数据，只看不选，隐藏确定按钮
 */
public class DataPreviewListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String filter = (String) getView().getFormShowParameter().getCustomParam("filter");
        // A blank or missing filter adds no condition, leaving only the list's other filters.
        if (StringUtils.isNotBlank(filter)) {
            e.getQFilters().add(QFilter.fromSerializedString(filter));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(Boolean.FALSE, "btnok");
    }
}

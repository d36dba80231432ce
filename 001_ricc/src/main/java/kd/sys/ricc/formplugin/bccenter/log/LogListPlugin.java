/*
 * Narrows the transfer packet log list by batch pack scheme when the list is opened with the
 * marker parameter.
 */
package kd.sys.ricc.formplugin.bccenter.log;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.sys.ricc.formplugin.AbstractRiccListPlugin;

/**
 * 传输包日志列表插件：从批量打包方案查看日志时（自定义参数 isleachschemebumber、packschemenumber）只显示所选方案的日志，
 * 未选方案时方案编码为空格，不显示日志
 */
public class LogListPlugin extends AbstractRiccListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Any non-null marker value adds the filter, and the list then shows only logs whose
        // scheme number equals packschemenumber as given.
        if (getView().getFormShowParameter().getCustomParam("isleachschemebumber") != null) {
            e.getQFilters().add(new QFilter("batchpackscheme.number", "=",
                    getView().getFormShowParameter().getCustomParam("packschemenumber")));
        }
    }
}

// Stand-in host: opens a form or a list the way the host does. It reads the form's metadata, creates its
// plug-ins (from the parameter's form config; a list also takes the entity's listPlugins), gives them a view and a model, and fires preOpenForm,
// initialize, registerListener, afterCreateNewData or afterLoadData, and afterBindData.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FormHost {
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();

    private FormHost() {
    }

    /** An open view by its page id, or null. */
    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** Opens the form; when a plug-in cancels the opening, the view comes back with cancelled set and no model. */
    public static FormView open(FormShowParameter parameter) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        JSONObject meta = Metadata.json(formId);
        String entity = meta.getString("entityId") == null ? formId : meta.getString("entityId");
        JSONArray names = list ? meta.getJSONArray("listPlugins") : new JSONArray();
        names = names == null ? new JSONArray() : names;
        for (Plugin plugin : parameter.getFormConfig().getPlugins()) {
            names.add(plugin.getClassName());
        }
        List<AbstractFormPlugin> plugins = Metadata.plugins(names);
        FormView view = new FormView(parameter, plugins, entity);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.cancelled = true;
            return view;
        }
        VIEWS.put(view.getPageId(), view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(view.event()));
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pkId == null ? BusinessDataServiceHelper.newDynamicObject(entity) : Store.loadSingle(pkId, entity);
        view.setModel(new FormModel(data, e -> view.fire(p -> p.propertyChanged(e))));
        if (list) {
            showRows(view, (ListShowParameter) parameter, entity);
        }
        view.fire(pkId == null ? p -> p.afterCreateNewData(view.event()) : p -> p.afterLoadData(view.event()));
        view.fire(p -> p.afterBindData(view.event()));
        return view;
    }

    private static void showRows(FormView view, ListShowParameter parameter, String entity) {
        SetFilterEvent filter = new SetFilterEvent(new ArrayList<>(parameter.getListFilterParameter().getQFilters()));
        view.fire(p -> ((AbstractListPlugin) p).setFilter(filter));
        BillList billList = view.getControl("billlistap");
        billList.setQuery(entity, filter.getQFilters().toArray(new QFilter[0]), filter.getOrderBy());
        billList.refresh();
    }
}

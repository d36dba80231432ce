// Stand-in host: opens a form the way the host does. It reads the form's metadata, creates its plug-ins,
// gives them a view and a model, and fires preOpenForm, initialize, registerListener,
// afterCreateNewData or afterLoadData, and afterBindData.
package kd.bos.host;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FormHost {
    private FormHost() {
    }

    /** Opens the form; when a plug-in cancels the opening, the view comes back with cancelled set and no model. */
    public static FormView open(FormShowParameter parameter) {
        JSONObject meta = Metadata.json(parameter.getFormId());
        String entity = meta.getString("entityId") == null ? parameter.getFormId() : meta.getString("entityId");
        List<AbstractFormPlugin> plugins = Metadata.plugins(meta.getJSONArray("plugins"));
        FormView view = new FormView(parameter, plugins, entity);
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            view.cancelled = true;
            return view;
        }
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(view.event()));
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pkId == null ? BusinessDataServiceHelper.newDynamicObject(entity) : Store.loadSingle(pkId, entity);
        view.setModel(new FormModel(data, e -> view.fire(p -> p.propertyChanged(e))));
        view.fire(pkId == null ? p -> p.afterCreateNewData(view.event()) : p -> p.afterLoadData(view.event()));
        view.fire(p -> p.afterBindData(view.event()));
        return view;
    }
}

// Stand-in host: an open form. It fires its plug-ins' events and records what a user would see:
// values, visible and enabled controls, messages, forms it asked to show, data returned to the parent.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private final FormShowParameter parameter;
    private final List<AbstractFormPlugin> plugins;
    private final String entity;
    private FormModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final List<String> messages = new ArrayList<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public Object returnedData;
    public boolean closed;
    public boolean cancelled;

    public FormView(FormShowParameter parameter, List<AbstractFormPlugin> plugins, String entity) {
        this.parameter = parameter;
        this.plugins = plugins;
        this.entity = entity;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString());
        }
        plugins.forEach(p -> p.setView(this));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void setModel(FormModel model) {
        this.model = model;
    }

    /** Calls an event on every plug-in, in the order the metadata lists them. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        plugins.forEach(event);
    }

    public EventObject event() {
        return new EventObject(this);
    }

    /** The last message shown, or null. */
    public String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            IDataEntityProperty prop = model == null ? null : model.getDataEntity().getDynamicObjectType().getProperty(k);
            Control control = prop instanceof ComboProp ? new ComboEdit() : new Control();
            control.setKey(k);
            control.setView(this);
            return control;
        });
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showForm(FormShowParameter shown) {
        if (shown.getParentPageId() == null) {
            shown.setParentPageId(getPageId());
        }
        shownForms.add(shown);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    @Override
    public void close() {
        closed = true;
    }

    /** Clicks a control: its click listeners hear it. */
    public void click(String key) {
        Control control = getControl(key);
        EventObject evt = new EventObject(control);
        new ArrayList<>(control.getClickListeners()).forEach(l -> l.click(evt));
    }

    /** Runs an operation as a toolbar button does: beforeDoOperation, the operation, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = Operations.execute(operateKey, entity,
            new kd.bos.dataentity.entity.DynamicObject[] {model.getDataEntity(true)}, OperateOption.create());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operateKey, result)));
        return result;
    }
}

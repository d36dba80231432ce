// Stand-in host: an open form or list. It fires its plug-ins' events and records what a user would see:
// values, visible and enabled controls, messages, forms it asked to show, data returned to the parent.
// Its public methods beyond IFormView are what a user does: click, select rows, follow links, answer, close.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.PackageDataEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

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
    public ConfirmCallBackListener confirm;
    public Object returnedData;
    public boolean closed;
    public boolean cancelled;
    /** Of an F7 list: the parent's field that a picked row fills. */
    private String f7Field;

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
        new ArrayList<>(plugins).forEach(event);
    }

    public EventObject event() {
        return new EventObject(this);
    }

    /** The last message shown, or null. */
    public String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The last form this view asked to show, or null. */
    public FormShowParameter lastShown() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    private IDataEntityProperty property(String key) {
        if (!Metadata.exists(entity)) {
            return null;
        }
        for (EntityType type : Metadata.type(entity).getAllEntities().values()) {
            if (type.getProperty(key) != null) {
                return type.getProperty(key);
            }
        }
        return null;
    }

    /** Whether the metadata's "labels" list names the key. */
    private boolean label(String key) {
        return Metadata.exists(entity) && Metadata.json(entity).getJSONArray("labels") != null
            && Metadata.json(entity).getJSONArray("labels").contains(key);
    }

    /** Whether the metadata's "progressbars" list names the key. */
    private boolean progressBar(String key) {
        return Metadata.exists(entity) && Metadata.json(entity).getJSONArray("progressbars") != null
            && Metadata.json(entity).getJSONArray("progressbars").contains(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            IDataEntityProperty prop = property(key);
            control = "billlistap".equals(key) ? new BillList() : prop instanceof EntryProp ? new EntryGrid()
                : prop instanceof ComboProp ? new ComboEdit() : prop instanceof BasedataProp ? new BasedataEdit()
                : prop instanceof LargeTextProp ? new LargeTextEdit() : prop instanceof TextProp ? new TextEdit() : prop != null ? new FieldEdit() : label(key) ? new Label() : progressBar(key) ? new ProgressBar() : new Control();
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            if (control instanceof EntryGrid) {
                for (IDataEntityProperty field : ((EntryProp) prop).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (getControl(field.getName()) instanceof FieldEdit) {
                        ((EntryGrid) control).getFieldEdits().add(getControl(field.getName()));
                    }
                }
            }
        }
        return (T) control;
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
    public void updateView(String key, int rowIndex) {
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

    /** Enabled state of a field in an entry row, recorded as key#row. */
    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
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
    public void showSuccessNotification(String message, Integer delay) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        messages.add(message);
    }

    /** Metadata of controls changed at run time, by control key (e.g. "text" of a button). */
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        confirm = listener;
    }

    /** Answers the open confirm box; the listener names its plug-in or its plug-in's class. */
    public void answer(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        Object target = listener.getPlugin();
        fire(p -> {
            if (p == target || p.getClass().getName().equals(target)) {
                p.confirmCallBack(event);
            }
        });
    }

    /** Shows a form: it opens at once when the stand-in has its metadata, else it is only recorded. */
    @Override
    public void showForm(FormShowParameter shown) {
        if (shown.getPageId() == null) {
            shown.setPageId(UUID.randomUUID().toString());
        }
        if (shown.getParentPageId() == null) {
            shown.setParentPageId(getPageId());
        }
        if (shown.getParentFormId() == null) {
            shown.setParentFormId(parameter.getFormId());
        }
        shownForms.add(shown);
        if (Metadata.exists(shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId() : shown.getFormId())) {
            FormHost.open(shown);
        }
    }

    /** The view of the last form shown, or null when it did not open. */
    public FormView shownView() {
        return lastShown() == null ? null : FormHost.view(lastShown().getPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return FormHost.view(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return FormHost.view(pageId);
    }

    /** The stand-in has no portal page above the forms. */
    @Override
    public IFormView getMainView() {
        return null;
    }

    @Override
    public void activate() {
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    /** Closes the form; the parent's plug-in named in the close callback hears it with the returned data. */
    @Override
    public void close() {
        fire(p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        FormView parent = FormHost.view(parameter.getParentPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(), returnedData);
            Object target = parameter.getCloseCallBack().getPlugin();
            parent.fire(p -> {
                if (p == target || p.getClass().getName().equals(target)) {
                    p.closedCallBack(event);
                }
            });
        }
    }

    /** A tick of a started progress bar, as the page's timer gives it: its listeners hear it; returns the percent shown. */
    public int progress(String key) {
        ProgressBar bar = getControl(key);
        if (bar.isStarted()) {
            ProgressEvent evt = new ProgressEvent(bar);
            evt.setProgress(bar.getPercent());
            new ArrayList<>(bar.getProgressListeners()).forEach(l -> l.onProgress(evt));
            bar.setPercent(evt.getProgress());
        }
        return bar.getPercent();
    }

    /** Clicks a control: its click listeners hear it. */
    public void click(String key) {
        Control control = getControl(key);
        EventObject evt = new EventObject(control);
        new ArrayList<>(control.getClickListeners()).forEach(l -> l.click(evt));
    }

    /** Clicks an item of a toolbar: its item listeners hear it, then the item's operation, if any, runs. */
    public void itemClick(String toolbarKey, String itemKey, String operationKey) {
        Control toolbar = getControl(toolbarKey);
        ItemClickEvent evt = new ItemClickEvent(toolbar, itemKey, operationKey);
        new ArrayList<>(toolbar.getItemClickListeners()).forEach(l -> l.itemClick(evt));
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** Selects rows of an entry grid; the first one gets the focus. */
    public void selectEntryRows(String entryKey, int... rows) {
        focus(entryKey, rows.length == 0 ? 0 : rows[0]);
        ((EntryGrid) getControl(entryKey)).selectRows(rows, rows.length == 0 ? 0 : rows[0]);
    }

    /** Puts the focus on a row of an entry. */
    public void focus(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        ((EntryGrid) getControl(entryKey)).getEntryState().setFocusRow(row);
    }

    /** Clicks (or double-clicks) an entry row: the grid's row listeners hear it. */
    public void rowClick(String entryKey, int row, boolean doubleClick) {
        focus(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        RowClickEvent evt = new RowClickEvent(grid, row);
        for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
            if (doubleClick) {
                listener.entryRowDoubleClick(evt);
            } else {
                listener.entryRowClick(evt);
            }
        }
    }

    /** Shows an operation column of an entry row: its buttons after the grid's listeners saw them. */
    public List<OperationColItem> showOperationColumn(String entryKey, String columnKey, int row, String... operationKeys) {
        List<OperationColItem> items = new ArrayList<>();
        for (String key : operationKeys) {
            items.add(new OperationColItem(key));
        }
        OperationColumn column = new OperationColumn();
        column.setKey(columnKey);
        EntryGrid grid = getControl(entryKey);
        PackageDataEvent evt = new PackageDataEvent(column, model.getEntryEntity(entryKey).get(row), items);
        new ArrayList<>(grid.getPackageDataListeners()).forEach(l -> l.packageData(evt));
        return items;
    }

    /** Clicks a hyperlink cell in an entry row. */
    public void hyperLinkClick(String entryKey, String fieldName, int row) {
        focus(entryKey, row);
        EntryGrid grid = getControl(entryKey);
        HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, fieldName, row);
        for (HyperLinkClickListener listener : new ArrayList<>(grid.getHyperClickListeners())) {
            listener.hyperLinkClick(evt);
        }
    }

    /** Presses the F7 button of a reference field: the list it opens is shown after the listeners saw it. */
    public ListShowParameter f7(String fieldKey) {
        BasedataProp prop = (BasedataProp) property(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        list.setBillFormId(prop.getBaseEntityId());
        list.setLookUp(true);
        BasedataEdit edit = getControl(fieldKey);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(edit, prop, list, 0);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(evt);
        }
        showForm(list);
        FormView shown = FormHost.view(list.getPageId());
        if (shown != null) {
            shown.f7Field = fieldKey;
        }
        return list;
    }

    /** A list's rows, as the list shows them. */
    public ListSelectedRowCollection rows() {
        return ((BillList) getControl("billlistap")).getRows();
    }

    /** Selects rows of a list by their primary keys. */
    public void select(Object... pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows().stream().filter(r -> String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(pk)))
                .forEach(selected::add);
        }
        ((BillList) getControl("billlistap")).setSelectedRows(selected);
    }

    /** Picks the selected rows of a lookup list: they go back to the parent and the list closes; an F7 list
     * puts the first into its field. */
    public void pick() {
        ListSelectedRowCollection selected = ((BillList) getControl("billlistap")).getSelectedRows();
        returnDataToParent(selected);
        close();
        FormView parent = FormHost.view(parameter.getParentPageId());
        if (f7Field != null && parent != null && !selected.isEmpty()) {
            parent.getModel().setValue(f7Field, selected.get(0).getPrimaryKeyValue());
        }
    }

    /** Clicks a hyperlink cell in a list row; unless a plug-in cancels, the record opens. */
    public void listHyperLinkClick(String fieldName, Object pk) {
        select(pk);
        BillList list = getControl("billlistap");
        ListSelectedRow row = list.getSelectedRows().get(0);
        list.setCurrentSelectedRowInfo(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, rows().indexOf(row)));
        fire(p -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(entity);
            bill.setPkId(row.getPrimaryKeyValue());
            showForm(bill);
        }
    }

    /** Runs an operation as a toolbar button does: beforeDoOperation, the operation, afterDoOperation.
     * On a list it runs on the selected records. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(operateKey);
        if (parameter instanceof ListShowParameter) {
            BillList list = getControl("billlistap");
            operate.setListFocusRow(list.getCurrentSelectedRowInfo() != null || list.getSelectedRows().isEmpty()
                ? list.getCurrentSelectedRowInfo() : list.getSelectedRows().get(0));
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        DynamicObject[] data = parameter instanceof ListShowParameter
            ? BusinessDataServiceHelper.load(((BillList) getControl("billlistap")).getSelectedRows().getPrimaryKeyValues(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType(entity))
            : new DynamicObject[] {model.getDataEntity(true)};
        OperationResult result = Operations.execute(operateKey, entity, data, OperateOption.create());
        if (result.isSuccess() && "save".equals(Operations.type(entity, operateKey)) && model != null) {
            model.setDataChanged(false);
        }
        // A refresh reloads a loaded record and fires afterLoadData and afterBindData again.
        if ("refresh".equals(Operations.type(entity, operateKey)) && model != null && model.getDataEntity().getDataEntityState().getFromDatabase()) {
            setModel(new FormModel(Store.loadSingle(model.getDataEntity().getPkValue(), entity), e -> fire(p -> p.propertyChanged(e))));
            fire(p -> p.afterLoadData(event()));
            fire(p -> p.afterBindData(event()));
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }
}

// Stand-in host: the data model of an open form; a value changed outside beginInit/endInit fires propertyChanged.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

public class FormModel extends AbstractFormDataModel {
    private final DynamicObject data;
    private final Consumer<PropertyChangedArgs> changed;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    private boolean dataChanged;

    public FormModel(DynamicObject data, Consumer<PropertyChangedArgs> changed) {
        this.data = data;
        this.changed = changed;
    }

    /** The entry key that holds a field, or null for a header field. */
    private String entryOf(String key) {
        MainEntityType main = (MainEntityType) data.getDynamicObjectType();
        if (main.getProperty(key) != null || main.getProperty(key.replaceAll("_id$", "")) != null) {
            return null;
        }
        for (EntityType type : main.getAllEntities().values()) {
            if (type != main && (type.getProperty(key) != null || type.getProperty(key.replaceAll("_id$", "")) != null)) {
                return type.getName();
            }
        }
        throw new IllegalArgumentException("No field " + key + " in " + main.getName());
    }

    private DynamicObject row(String key, int rowIndex) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, entryOf(key) == null ? 0 : getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject row = row(key, rowIndex);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, entryOf(key) == null ? 0 : getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject row = row(key, rowIndex);
        if (row == null) {
            return;
        }
        IDataEntityProperty prop = row.getDynamicObjectType().getProperty(key);
        Object old = row.get(key);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            row.set(key + "_id", value);
        } else if (prop instanceof MulBasedataProp && value instanceof Object[]) {
            // Ids of the referenced records: one row each.
            DynamicObjectCollection rows = row.getDynamicObjectCollection(key);
            rows.clear();
            for (Object id : (Object[]) value) {
                rows.addNew().set("fbasedataid_id", id);
            }
        } else {
            row.set(key, value);
        }
        Object now = row.get(key);
        boolean same = !(prop instanceof MulBasedataProp) && (old instanceof DynamicObject && now instanceof DynamicObject
            ? Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue()) : Objects.equals(old, now));
        // As in the host, a value set to what the field already holds raises no change.
        if (init == 0 && !same) {
            dataChanged = true;
            changed.accept(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(rowIndex, row, old, now)}));
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectType type = ((MainEntityType) data.getDynamicObjectType()).getAllEntities().get(entryKey);
        if (type instanceof SubEntryType) {
            DynamicObjectType parent = type.getParent();
            DynamicObjectCollection parentRows = getEntryEntity(parent.getName());
            int current = getEntryCurrentRowIndex(parent.getName());
            return current < parentRows.size() ? parentRows.get(current).getDynamicObjectCollection(entryKey)
                : new DynamicObjectCollection(type, null);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** Selects the current row of an entry, as a click on the row does. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** Sets a reference field to the record of its entity with that number. */
    @Override
    public void setItemValueByNumber(String key, String number) {
        BasedataProp prop = (BasedataProp) data.getDynamicObjectType().getProperty(key);
        setValue(key, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(prop.getBaseEntityId(),
            new kd.bos.orm.query.QFilter("number", "=", number).toArray()));
    }
}

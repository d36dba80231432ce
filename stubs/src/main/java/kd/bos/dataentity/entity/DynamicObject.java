// Stand-in for the host platform's class: a data record of a DynamicObjectType.
// A base-data field may hold the referenced id only; the record is loaded when it is read.
// A text field that holds no value reads as "", never null, as in the host.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        return get(pkName());
    }

    public void setPkValue(Object pk) {
        set(pkName(), pk);
    }

    private String pkName() {
        return type == null || type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
    }

    public boolean containsProperty(String key) {
        return (type != null && type.getProperty(key) != null) || values.containsKey(key);
    }

    public Object get(String key) {
        DynamicProperty prop = type == null ? null : type.getProperty(key);
        if (prop == null && key.contains(".") && !values.containsKey(key)) {
            Object parent = get(key.substring(0, key.indexOf('.')));
            return parent instanceof DynamicObject ? ((DynamicObject) parent).get(key.substring(key.indexOf('.') + 1)) : null;
        }
        if (prop == null) {
            BasedataProp ref = refOf(key);
            if (ref != null) {
                Object raw = values.get(ref.getName());
                return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw == null ? 0L : raw;
            }
            if (!values.containsKey(key)) {
                throw new IllegalArgumentException("No property " + key + " in " + (type == null ? "?" : type.getName()));
            }
            return values.get(key);
        }
        Object raw = values.get(prop.getName());
        Object value = raw;
        if (raw == null && prop instanceof DynamicCollectionProperty) {
            value = ((DynamicCollectionProperty) prop).newCollection(this);
        } else if (raw == null && prop instanceof MuliLangTextProp) {
            value = new OrmLocaleValue();
        } else if (raw == null && prop instanceof TextProp) {
            return "";
        } else if (prop instanceof ItemClassProp) {
            value = ((ItemClassProp) prop).resolve(raw, this);
        } else if (prop instanceof BasedataProp) {
            value = ((BasedataProp) prop).resolve(raw);
        }
        if (value != raw) {
            values.put(prop.getName(), value);
        }
        return value;
    }

    private BasedataProp refOf(String key) {
        if (type == null || !key.endsWith("_id")) {
            return null;
        }
        DynamicProperty prop = type.getProperty(key.substring(0, key.length() - 3));
        return prop instanceof BasedataProp ? (BasedataProp) prop : null;
    }

    public void set(String key, Object value) {
        DynamicProperty prop = type == null ? null : type.getProperty(key);
        BasedataProp ref = prop == null ? refOf(key) : null;
        if (ref != null) {
            boolean empty = value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0);
            values.put(ref.getName(), empty ? null : value);
        } else {
            values.put(prop == null ? key : prop.getName(), prop == null ? value : prop.convert(value));
        }
        state.setChanged(ref != null ? ref.getName() : prop == null ? key : prop.getName());
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String key) {
        return (Date) get(key);
    }

    public LocaleString getLocaleString(String key) {
        Object value = get(key);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}

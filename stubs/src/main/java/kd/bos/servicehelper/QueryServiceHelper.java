// Stand-in for the host platform's class: queries that return plain rows of selected fields.
// A select item is "path", "path alias" or "path as alias"; a reference gives its id.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            String alias = words[words.length - 1];
            columns.add(new String[] {words[0], alias});
            DynamicProperty property = new DynamicProperty();
            property.setName(alias);
            rowType.addProperty(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : BusinessDataServiceHelper.find(entityName, filters, orderBy, top)) {
            DynamicObject row = rows.addNew();
            for (String[] column : columns) {
                Object value = obj.get(column[0]);
                value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                row.set(column[1], value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.find(entityName, filters, orderBy, top).stream().map(DynamicObject::getPkValue)
            .collect(Collectors.toList());
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.loadSingle(pk, entityName) != null;
    }
}

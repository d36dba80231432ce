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
import kd.bos.entity.property.EntryProp;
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
            // A path into an entry ("entry.field") gives one row per entry row.
            String entry = entryOf(obj, columns);
            List<DynamicObject> entryRows = entry == null ? new ArrayList<>() : obj.getDynamicObjectCollection(entry);
            for (int i = 0; i < Math.max(1, entryRows.size()); i++) {
                DynamicObject entryRow = entryRows.isEmpty() ? null : entryRows.get(i);
                DynamicObject row = rows.addNew();
                for (String[] column : columns) {
                    boolean inEntry = entry != null && column[0].startsWith(entry + ".");
                    Object value = !inEntry ? obj.get(column[0])
                        : entryRow == null ? null : entryRow.get(column[0].substring(entry.length() + 1));
                    value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    row.set(column[1], value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value);
                }
            }
        }
        return rows;
    }

    private static String entryOf(DynamicObject obj, List<String[]> columns) {
        for (String[] column : columns) {
            String first = column[0].split("\\.")[0];
            if (column[0].contains(".") && obj.getDynamicObjectType().getProperty(first) instanceof EntryProp) {
                return first;
            }
        }
        return null;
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

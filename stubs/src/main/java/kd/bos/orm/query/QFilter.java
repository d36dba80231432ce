// Stand-in for the host platform's class: a filter, evaluated on loaded records.
// Dotted paths follow references and entry rows (a row matching is enough); a number stands for itself.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nested = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Whether the record passes all the filters; null filters are skipped. */
    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj));
    }

    public boolean test(DynamicObject obj) {
        boolean result = testOwn(obj);
        for (Object[] n : nested) {
            boolean other = ((QFilter) n[1]).test(obj);
            result = "and".equals(n[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testOwn(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        if (property.trim().matches("-?\\d+")) {
            // A number in place of a property is a constant, as in "1 is not null" (every record).
            found.add(Long.valueOf(property.trim()));
        } else {
            collect(obj, property.trim().split("\\."), 0, found);
        }
        if ("not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp) || "is null".equals(cp)) {
            return found.stream().noneMatch(v -> compare(v, "not in".equals(cp) ? "in" : "is null".equals(cp) ? "is not null" : "="));
        }
        return found.stream().anyMatch(v -> compare(v, cp));
    }

    private static void collect(Object current, String[] path, int index, List<Object> found) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, index, found);
            }
            if (index < path.length && ((Collection<?>) current).isEmpty()) {
                found.add(null);
            }
        } else if (index == path.length) {
            found.add(current);
        } else if (current instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) current;
            String key = path[index];
            collect(obj.containsProperty(key) || key.endsWith("_id") ? obj.get(key) : null, path, index + 1, found);
        } else {
            found.add(null);
        }
    }

    private boolean compare(Object actual, String op) {
        Object pk = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        Object v = pk instanceof LocaleString ? ((LocaleString) pk).getLocaleValue() : pk;
        switch (op) {
            case "is null":
                return v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0 && actual instanceof DynamicObject);
            case "is not null":
                return v != null && !"".equals(v);
            case "in":
                return values().stream().anyMatch(x -> same(v, x));
            case "not in":
                return values().stream().noneMatch(x -> same(v, x));
            case "like":
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return v != null && v.toString().matches(regex);
            case "=":
                return same(v, value);
            default:
                int c = order(v, value);
                return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof java.util.Date ? ((java.util.Date) v).getTime() : v;
    }

    private static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y || "".equals(x) || "".equals(y);
        }
        return x.toString().equals(y.toString()) || (x instanceof Number && y instanceof Number && order(x, y) == 0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x instanceof Number && y instanceof Number) {
            return new java.math.BigDecimal(x.toString()).compareTo(new java.math.BigDecimal(y.toString()));
        }
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
    }

    /** The filter as JSON: {"p": property, "cp": operator, "v": value, "n": [[and|or, filter], ...]}. */
    public String toSerializedString() {
        return com.alibaba.fastjson.JSON.toJSONString(toMap());
    }

    private java.util.Map<String, Object> toMap() {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        map.put("p", property);
        map.put("cp", cp);
        map.put("v", value);
        List<Object> list = new ArrayList<>();
        nested.forEach(n -> list.add(Arrays.asList(n[0], ((QFilter) n[1]).toMap())));
        map.put("n", list);
        return map;
    }

    public static QFilter fromSerializedString(String json) {
        return fromMap(com.alibaba.fastjson.JSON.parseObject(json));
    }

    private static QFilter fromMap(com.alibaba.fastjson.JSONObject map) {
        QFilter filter = new QFilter(map.getString("p"), map.getString("cp"), map.get("v"));
        for (Object n : map.getJSONArray("n")) {
            com.alibaba.fastjson.JSONArray pair = (com.alibaba.fastjson.JSONArray) n;
            filter.nested.add(new Object[] {pair.getString(0), fromMap(pair.getJSONObject(1))});
        }
        return filter;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + nested.stream().map(n -> " " + n[0] + " (" + n[1] + ")").reduce("", String::concat);
    }
}

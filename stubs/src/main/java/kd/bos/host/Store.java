// Stand-in host: keeps DynamicObjects in an embedded H2 database, one database per account.
// One table per entity: fid, a column f<key> per plain header field, and fdata with the whole record as JSON.
// A new table gets the preset records that the classpath file data/<entity>.json holds (the project's own data).
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.id.ID;

public final class Store {
    private static final Map<String, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final Set<String> TABLES = ConcurrentHashMap.newKeySet();

    private Store() {
    }

    /** The current account's database (the thread's transaction, when one is open). */
    public static synchronized Connection connection() {
        Connection tx = TX.connection();
        if (tx != null) {
            return tx;
        }
        return CONNECTIONS.computeIfAbsent(RequestContext.get().getAccountId(), a -> {
            try {
                Connection connection = open();
                // The host's metadata log tables, which the project reads with its own SQL.
                connection.createStatement().execute("CREATE TABLE IF NOT EXISTS t_log_metaversion (fid BIGINT, fmetaid VARCHAR,"
                    + " fentryid VARCHAR, fmetaver VARCHAR, fdata CLOB, fbizappid VARCHAR, fmetanumber VARCHAR, ftype VARCHAR)");
                connection.createStatement().execute("CREATE TABLE IF NOT EXISTS t_log_metaoperate (fid BIGINT, fisv VARCHAR,"
                    + " ftype VARCHAR, foperator BIGINT, foperatetime TIMESTAMP, fversion VARCHAR, fcontent CLOB)");
                return connection;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A new connection to the current account's database: in memory, or files under the path the system property kd.host.db names. */
    public static Connection open() throws SQLException {
        String account = RequestContext.get().getAccountId();
        String base = System.getProperty("kd.host.db");
        String url = base == null ? "jdbc:h2:mem:" + account + ";DB_CLOSE_DELAY=-1" : "jdbc:h2:" + base + "_" + account;
        return DriverManager.getConnection(url + ";MODE=MySQL", "sa", "");
    }

    private static List<FieldProp> columns(DynamicObjectType type) {
        List<FieldProp> columns = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            // Basedata fields get no column here, so their ids exist only inside fdata; unlike the
            // platform's tables, which keep a basedata field's id in a column of its own, SQL that
            // filters on such a column finds nothing in this store.
            if (p instanceof FieldProp && !(p instanceof BasedataProp) && p != type.getPrimaryKey()) {
                columns.add((FieldProp) p);
            }
        }
        return columns;
    }

    private static String sqlType(FieldProp p) {
        if (p instanceof LongProp || p instanceof IntegerProp) {
            return "BIGINT";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(30,10)";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        return p instanceof BooleanProp ? "CHAR(1)" : "VARCHAR";
    }

    public static synchronized void ensureTable(MainEntityType type) {
        String key = RequestContext.get().getAccountId() + "/" + type.getAlias();
        if (TABLES.contains(key)) {
            return;
        }
        // DDL would end an open transaction, so the table and its preset records are made outside it.
        try (TXHandle outside = TX.notSupported()) {
            createTable(type, key);
        }
    }

    private static void createTable(MainEntityType type, String key) {
        StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (fid ")
            .append(type.getPrimaryKey() instanceof LongProp ? "BIGINT" : "VARCHAR").append(" PRIMARY KEY, fdata CLOB");
        for (FieldProp p : columns(type)) {
            ddl.append(", ").append(p.getAlias()).append(' ').append(sqlType(p));
        }
        execute(ddl.append(')').toString());
        TABLES.add(key);
        JSONArray preset = null;
        try (java.io.InputStream in = Store.class.getClassLoader().getResourceAsStream("data/" + type.getName() + ".json")) {
            preset = in == null ? null : JSON.parseArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        if (preset != null && load(type, null).isEmpty()) {
            for (Object values : preset) {
                DynamicObject obj = new DynamicObject(type);
                fromJson(obj, (JSONObject) values);
                save(new DynamicObject[] {obj});
            }
        }
    }

    public static void execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            ps.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
    }

    /** Saves the records, giving new ones (and their rows) ids; of a loaded record, only the columns changed since. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = objects[i];
            MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
            ensureTable(type);
            stamp(obj);
            JSONObject json = toJson(obj);
            List<FieldProp> columns = columns(type);
            if (obj.getDataEntityState().getFromDatabase()) {
                columns.removeIf(p -> !obj.getDataEntityState().isChanged(p.getName()));
            }
            StringBuilder sql = new StringBuilder("MERGE INTO ").append(type.getAlias()).append(" (fid, fdata");
            List<Object> params = new ArrayList<>();
            params.add(obj.getPkValue());
            params.add(json.toJSONString());
            for (FieldProp p : columns) {
                sql.append(", ").append(p.getAlias());
                Object v = obj.get(p.getName());
                params.add(v instanceof LocaleString ? ((LocaleString) v).getLocaleValue()
                    : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v);
            }
            sql.append(") KEY (fid) VALUES (?").append(",?".repeat(columns.size() + 1)).append(')');
            execute(sql.toString(), params.toArray());
            obj.getDataEntityState().setFromDatabase(true);
            ids[i] = obj.getPkValue();
        }
        return ids;
    }

    /** Creation and modification time and user, as the host fills them on a save. */
    private static void stamp(DynamicObject obj) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof ModifyDateProp || (p instanceof CreateDateProp && obj.get(p.getName()) == null)) {
                obj.set(p.getName(), new Date());
            } else if (p instanceof ModifierProp || (p instanceof CreaterProp && obj.get(p.getName()) == null)) {
                obj.set(p.getName() + "_id", RequestContext.get().getCurrUserId());
            }
        }
    }

    private static boolean empty(Object id) {
        return id == null || "".equals(id) || (id instanceof Number && ((Number) id).longValue() == 0);
    }

    /** A record as the JSON the store keeps (new records get their ids). */
    public static JSONObject toJson(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (empty(obj.getPkValue()) && type.getPrimaryKey() instanceof LongProp) {
            obj.setPkValue(ID.genLongId());
        }
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof BasedataProp) {
                Object id = obj.get(name + "_id");
                json.put(name, empty(id) ? null : id);
            } else if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq++);
                    }
                    rows.add(toJson(row));
                }
                json.put(name, rows);
            } else {
                Object v = obj.get(name);
                json.put(name, v instanceof Date ? ((Date) v).getTime() : v);
            }
        }
        return json;
    }

    /** Fills a record from the JSON the store keeps. */
    public static void fromJson(DynamicObject obj, JSONObject json) {
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            Object v = json.get(p.getName());
            if (p instanceof BasedataProp) {
                obj.set(p.getName() + "_id", v);
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object row : v == null ? new JSONArray() : (JSONArray) v) {
                    fromJson(rows.addNew(), (JSONObject) row);
                }
            } else {
                obj.set(p.getName(), value(p, v));
            }
        }
    }

    private static Object value(IDataEntityProperty p, Object v) {
        if (v == null || p instanceof MuliLangTextProp) {
            return v;
        }
        if (p instanceof LongProp) {
            return ((Number) v).longValue();
        }
        if (p instanceof IntegerProp) {
            return ((Number) v).intValue();
        }
        if (p instanceof DecimalProp) {
            return new BigDecimal(v.toString());
        }
        if (p instanceof DateTimeProp) {
            return v instanceof Number ? new Date(((Number) v).longValue()) : new Date(((Date) v).getTime());
        }
        if (p instanceof BooleanProp) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
        }
        return v.toString();
    }

    /** Loads the records of an entity, all of them or those with the given id, in the order they were made. */
    public static synchronized List<DynamicObject> load(MainEntityType type, Object id) {
        JSONObject view = Metadata.json(type.getName()).getJSONObject("viewOf");
        if (view != null) {
            return viewRows(type, view, id);
        }
        ensureTable(type);
        List<FieldProp> columns = columns(type);
        List<DynamicObject> result = new ArrayList<>();
        String sql = "SELECT * FROM " + type.getAlias() + (id == null ? "" : " WHERE fid = ?") + " ORDER BY fid";
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, id == null ? null : new Object[] {id});
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject obj = new DynamicObject(type);
                    fromJson(obj, JSON.parseObject(rs.getString("fdata")));
                    for (FieldProp p : columns) {
                        if (!(p instanceof MuliLangTextProp)) {
                            obj.set(p.getName(), value(p, rs.getObject(p.getAlias())));
                        }
                    }
                    obj.getDataEntityState().setFromDatabase(true);
                    result.add(obj);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return result;
    }

    /** An entity that is a view of entry rows ("viewOf": {"entity", "path": "entry.subentry"}): each row is a
     * record, its id the row's id, its fields the row's fields of the same names. */
    private static List<DynamicObject> viewRows(MainEntityType type, JSONObject view, Object id) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject owner : load(Metadata.type(view.getString("entity")), null)) {
            rows.add(owner);
        }
        for (String entry : view.getString("path").split("\\.")) {
            List<DynamicObject> next = new ArrayList<>();
            rows.forEach(row -> next.addAll(row.getDynamicObjectCollection(entry)));
            rows = next;
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (id == null || String.valueOf(id).equals(String.valueOf(row.getPkValue()))) {
                DynamicObject obj = new DynamicObject(type);
                for (IDataEntityProperty p : type.getProperties()) {
                    if (row.containsProperty(p.getName())) {
                        obj.set(p.getName(), row.get(p.getName()));
                    }
                }
                result.add(obj);
            }
        }
        return result;
    }

    public static DynamicObject loadSingle(Object id, String entity) {
        if (id == null) {
            return null;
        }
        MainEntityType type = Metadata.type(entity);
        Object key = type.getPrimaryKey() instanceof LongProp && !(id instanceof Number) ? Long.valueOf(id.toString()) : id;
        List<DynamicObject> found = load(type, key);
        return found.isEmpty() ? null : found.get(0);
    }

    public static synchronized void delete(MainEntityType type, Object[] ids) {
        ensureTable(type);
        for (Object id : ids) {
            execute("DELETE FROM " + type.getAlias() + " WHERE fid = ?", id);
        }
    }

    /** Ids as a set of strings, for comparing ids of any number type. */
    public static Set<String> keys(Object[] ids) {
        Set<String> keys = new HashSet<>();
        for (Object id : ids) {
            keys.add(String.valueOf(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id));
        }
        return keys;
    }
}

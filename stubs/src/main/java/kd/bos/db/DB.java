// Stand-in for the host platform's class: runs SQL on the current account's H2 database (every route is
// the same database); parameters may be plain values or SqlParameters.
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.dataentity.SqlParameter;
import kd.bos.host.Store;
import kd.bos.id.ID;

public class DB {
    private DB() {
    }

    public static long genLongId(String table) {
        return ID.genLongId();
    }

    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    private static Object[] values(Object[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return values;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Store.execute(sql, values(params));
        return true;
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        Object[] values = values(params);
        try (PreparedStatement ps = Store.connection().prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }
}

// Stand-in for the host platform's class: an open transaction scope. Closing the scope that began the
// transaction commits it, or rolls it back when any scope of it was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    private final Connection connection;
    private final TXHandle root;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle root) {
        this.connection = connection;
        this.root = root == null ? this : root;
    }

    Connection connection() {
        return connection;
    }

    TXHandle root() {
        return root;
    }

    public void markRollback() {
        root.rollback = true;
    }

    @Override
    public void close() {
        TX.closed(this);
        if (root != this || connection == null) {
            return;
        }
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

// Stand-in for the host platform's class: transactions on the current account's database, bound to the thread
// that opens them. required() joins the thread's transaction or begins one on a connection of its own;
// notSupported() runs outside the transaction until its handle is closed.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.host.Store;

public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        TXHandle current = OPEN.get().peek();
        if (current != null && current.connection() != null) {
            return push(new TXHandle(current.connection(), current.root()));
        }
        try {
            Connection connection = Store.open();
            connection.setAutoCommit(false);
            return push(new TXHandle(connection, null));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static TXHandle notSupported() {
        return push(new TXHandle(null, null));
    }

    /** The connection of the thread's transaction, or null outside one. */
    public static Connection connection() {
        TXHandle current = OPEN.get().peek();
        return current == null ? null : current.connection();
    }

    private static TXHandle push(TXHandle handle) {
        OPEN.get().push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}

// Stand-in for the host platform's class: runs SQL on the current account's H2 database.
package kd.bos.db;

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
}

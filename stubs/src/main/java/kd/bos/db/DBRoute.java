// Stand-in for the host platform's class: names a database; the stand-in keeps one per account.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}

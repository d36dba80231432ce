// Stand-in for the host platform's class: caches of base-data control plug-ins, kept in memory.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataCtrlCacheMrg {
    public static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, Object> LOCAL = new ConcurrentHashMap<>();

    private BaseDataCtrlCacheMrg() {
    }

    public static String getType4BaseDataCtrlPlugin() {
        return "basedata_ctrl_plugin";
    }

    public static void putCache(String type, String entityNumber, String value) {
        CACHE.put(type + "/" + entityNumber, value);
    }

    public static void clearCache(String type, String entityNumber) {
        CACHE.remove(type + "/" + entityNumber);
    }

    public static Map<String, Object> getLocalCtrlCache() {
        return LOCAL;
    }
}

// Stand-in for the host platform's class: cached use ranges of base data, kept in memory.
package kd.bos.basedata.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseDataCtrlCache {
    public static final Map<String, Object> USE_RANGE = new ConcurrentHashMap<>();

    private BaseDataCtrlCache() {
    }

    public static void clearWithPrefixBaseDataUseRange(String entityNumber) {
        USE_RANGE.keySet().removeIf(key -> key.startsWith(entityNumber));
    }
}

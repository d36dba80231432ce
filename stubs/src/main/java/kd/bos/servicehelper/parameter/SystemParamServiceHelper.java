// Stand-in for the host platform's class: the public system parameters of each account, kept in memory.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class SystemParamServiceHelper {
    private static final Map<String, Map<String, Object>> PUBLIC = new ConcurrentHashMap<>();

    private SystemParamServiceHelper() {
    }

    /** The current account's parameters; the map is the stored one, so a put sets a parameter. */
    public static Map<String, Object> loadPublicParametersFromCache() {
        return PUBLIC.computeIfAbsent(RequestContext.get().getAccountId(), a -> new HashMap<>());
    }
}

// Stand-in for the host platform's class: hands out the in-memory cache of an application in the current account.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class AppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        Map<String, Object> map = CACHES.computeIfAbsent(RequestContext.get().getAccountId() + "/" + appId, k -> new ConcurrentHashMap<>());
        return new IAppCache() {
            @Override
            public void put(String key, Object value) {
                map.put(key, value);
            }

            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(map.get(key));
            }

            @Override
            public void remove(String key) {
                map.remove(key);
            }
        };
    }
}

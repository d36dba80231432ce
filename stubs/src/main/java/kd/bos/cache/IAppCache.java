// Stand-in for the host platform's interface: a cache shared by the pages of an application.
package kd.bos.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}

// Stand-in for the Kingdee Cosmic platform: an application's shared cache (values kept as JSON).
package kd.bos.entity.cache;

public interface IAppCache {
    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}

// Stand-in for the Kingdee Cosmic platform: the shared cache of an application, here in this JVM; values are
// kept as JSON as the platform's distributed cache keeps them serialised.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    /** Forgets every application's values (a new run). */
    public static void reset() {
        APPS.clear();
    }

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, k -> new AppCache());
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, JSON.toJSONString(value));
        }
    }

    public <T> T get(String key, Class<T> type) {
        String text = values.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public void remove(String key) {
        values.remove(key);
    }
}

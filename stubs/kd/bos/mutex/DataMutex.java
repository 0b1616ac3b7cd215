// Stand-in for the Kingdee Cosmic platform: the network-control mutex on data objects (entity, object id, group,
// operation); here held in this JVM. An object held by another mutex cannot be required until it is released.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutex implements Closeable {
    private static final Map<String, DataMutex> HELD = new ConcurrentHashMap<>();
    private final Set<String> mine = new HashSet<>();

    public static DataMutex create() {
        return new DataMutex();
    }

    private static String key(Map<String, Object> p) {
        return p.get("entityKey") + "/" + p.get("dataObjId") + "/" + p.get("groupId");
    }

    /** Requires each object; the answer says per object id whether this mutex holds it now. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            String key = key(p);
            boolean ok = HELD.putIfAbsent(key, this) == null || HELD.get(key) == this;
            if (ok) {
                mine.add(key);
            }
            result.put(String.valueOf(p.get("dataObjId")), ok);
        }
        return result;
    }

    public Map<String, Boolean> batchRelease(List<Map<String, Object>> params) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            String key = key(p);
            boolean ok = HELD.remove(key, this);
            mine.remove(key);
            result.put(String.valueOf(p.get("dataObjId")), ok);
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        for (String key : mine) {
            HELD.remove(key, this);
        }
        mine.clear();
    }
}

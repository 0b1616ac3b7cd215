// Stand-in for the Kingdee Cosmic platform: a data set kept under an id (in this JVM) to be read again later.
package kd.bos.algo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CachedDataSet {
    private static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>();
    private final String cacheId;

    private CachedDataSet(String cacheId) {
        this.cacheId = cacheId;
    }

    static CachedDataSet put(DataSet ds) {
        String id = UUID.randomUUID().toString();
        CACHE.put(id, ds);
        return new CachedDataSet(id);
    }

    static CachedDataSet get(String cacheId) {
        if (!CACHE.containsKey(cacheId)) {
            throw new IllegalArgumentException("缓存的数据集不存在：" + cacheId);
        }
        return new CachedDataSet(cacheId);
    }

    public String getCacheId() {
        return cacheId;
    }

    public DataSet toDataSet(Algo algo, boolean autoClose) {
        return CACHE.get(cacheId).copy();
    }
}

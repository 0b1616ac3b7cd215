/*
 * Adds material ids to a shared set stored under POOL_KEY in the cal application cache. The read,
 * merge and write run under a distributed lock, so concurrent callers merge into the same set
 * instead of replacing each other's ids.
 */
package kd.fi.cal.business.calculate.out.calintime;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 实时出库核算的缓冲池：成本变化的物料先放入缓冲池（应用缓存），由实时出库核算按物料取出计算
 */
public class CalInTimeBufferPoolManager {

    /** 缓冲池在应用缓存 cal 中的键，值为待计算的物料 id 集合 */
    public static final String POOL_KEY = "calintime_bufferpool";

    /**
     * 把物料放入缓冲池，等待实时出库核算
     */
    public void dispatchTask(Set<Long> materialIds) {
        if (materialIds == null || materialIds.isEmpty()) {
            return;
        }
        IAppCache cache = AppCache.get("cal");
        try (DLock lock = DLock.create("fi-cal-calintime-bufferpool")) {
            lock.lock();
            Set<Long> pool = new HashSet<>(16);
            Set<?> cached = cache.get(POOL_KEY, Set.class);
            if (cached != null) {
                for (Object id : cached) {
                    // Cached elements are read as Number and widened to long, so ids stored as
                    // another numeric type still merge with the new Long ids.
                    pool.add(((Number) id).longValue());
                }
            }
            pool.addAll(materialIds);
            cache.put(POOL_KEY, pool);
        }
    }
}

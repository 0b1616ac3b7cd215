/*
 * Tracks a multi-batch run in the shared cal application cache. Every key is prefixed with the
 * run's operation time, so runs from different pages or clicks stay apart. A page stores its
 * operation time with setPageOpTime and registers batch names with addBatch, and workers report
 * with setBatchMsg. getAndRemoveBatchMsg then drains reported batches, and getPercent derives
 * progress from how many registered batches are still unreported. clearBatch drops the list, the
 * count and any messages left.
 */
package kd.fi.cal.formplugin.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MulTaskCache {
    private IAppCache CACHE = AppCache.get("cal");

    private static final String BATCH_KEY = "BATCH";
    private String pageOpTime;
    private static final String TAKCOUNT = "TAKCOUNT";
    private static final String CUROPTIME = "CUROPTIME";

    /**
     * With no operation time, the key prefix is the string "null". This form suits setPageOpTime
     * and getPageOpTime, which key on the page id alone.
     */
    public MulTaskCache() {
    }

    public MulTaskCache(String pageOpTime) {
        this.pageOpTime = pageOpTime;
    }

    public void setTakCount(int taskCount) {
        String batchListStr = getTaskCountKey();
        CACHE.put(batchListStr, taskCount);
    }

    /**
     * Percent of batches finished: with 4 tasks and 1 batch left in the list, (4 - 1) * 100 / 4 =
     * 75. A missing or zero count reads as 100.
     */
    public int getPercent() {
        Integer takCount = getTakCount();
        if (takCount == null || takCount == 0) return 100;

        String batchListStr = getBatchListKey();
        List<String> batchList = CACHE.get(batchListStr, List.class);
        batchList = batchList == null ? new ArrayList<>(16) : batchList;

        return (takCount - batchList.size()) * 100 / takCount;
    }

    public Integer getTakCount() {
        String batchListStr = getTaskCountKey();
        Integer taskCount = CACHE.get(batchListStr, Integer.class);
        return taskCount;
    }

    /**
     * Appends one name without touching the task count.
     */
    public void addBatch(String batchStr) {
        String batchListStr = getBatchListKey();
        List<String> batchList = CACHE.get(batchListStr, List.class);
        batchList = batchList == null ? new ArrayList<>(16) : batchList;
        batchList.add(batchStr);
        CACHE.put(batchListStr, batchList);
    }

    public void addBatch(List<String> batchStrs) {
        String batchListStr = getBatchListKey();
        List<String> batchList = CACHE.get(batchListStr, List.class);
        batchList = batchList == null ? new ArrayList<>(16) : batchList;
        batchList.addAll(batchStrs);
        CACHE.put(batchListStr, batchList);

        // The count is set to the size of this call's list, not the total list length, so it
        // replaces any earlier count.
        String taskCountKey = getTaskCountKey();
        CACHE.put(taskCountKey, batchStrs.size());
    }

    public List<String> getBatchListStr() {
        String batchListStr = getBatchListKey();
        List<String> batchList = CACHE.get(batchListStr, List.class);
        batchList = batchList == null ? new ArrayList<>(16) : batchList;
        return batchList;
    }

    public void clearBatch() {
        String batchListStr = getBatchListKey();
        String taskCountKey = getTaskCountKey();
        // Messages are removed before the list itself, since their keys come from the batch names
        // in it.
        List<String> batchList = getBatchListStr();
        for (String batch : batchList) {
            String batchMsgKey = getBatchMsgKey(batch);
            CACHE.remove(batchMsgKey);
        }
        CACHE.remove(batchListStr);
        CACHE.remove(taskCountKey);
    }

    public void setBatchMsg(String batch, String msg) {
        String batchMsgKey = getBatchMsgKey(batch);
        CACHE.put(batchMsgKey, msg);
    }

    public String getBatchMsg(String batch) {
        String batchMsKey = getBatchMsgKey(batch);
        String msg = CACHE.get(batchMsKey, String.class);
        return msg;
    }

    /**
     * Deletes the message and takes the batch out of the cached list, which lowers the remaining
     * count that getPercent sees.
     */
    public void removeBatchMsg(String batch) {
        String batchMsgKey = getBatchMsgKey(batch);
        CACHE.remove(batchMsgKey);

        List<String> batchList = getBatchListStr();
        batchList = batchList == null ? new ArrayList<>(16) : batchList;
        batchList.remove(batch);

        String batchListKey = getBatchListKey();
        CACHE.put(batchListKey, batchList);
    }

    public String getAndRemoveBatchMsg() {
        List<String> batchListStrs = getBatchListStr();
        Iterator<String> iterator = batchListStrs.iterator();

        StringBuilder msgSB = new StringBuilder();
        int percent = 0;
        while (iterator.hasNext()) {
            String batchStr = iterator.next();
            String msg = getBatchMsg(batchStr);
            // Batches with no message yet are still running and stay in the list.
            if (StringUtils.isBlank(msg)) continue;
            removeBatchMsg(batchStr);
            iterator.remove();

            // Read after removeBatchMsg so the percent already counts this batch as done. Each
            // line has the form "time-message-percent%".
            percent = getPercent();
            msgSB.append(TimeServiceHelper.formatUserNow()).append("-").append(msg).append("-").append(percent).append("%\r\n");
        }

        return msgSB.toString();
    }

    private String getBatchListKey() {
        return pageOpTime + BATCH_KEY;
    }

    private String getBatchMsgKey(String batch) {
        return pageOpTime + batch;
    }

    private String getTaskCountKey() {
        return pageOpTime + TAKCOUNT;
    }

    private String getPageOpTimeKey(String pageId) {
        return pageId + CUROPTIME;
    }

    public void setPageOpTime(String pageId) {
        String pageOpTimeKey = getPageOpTimeKey(pageId);
        // Each call takes a fresh timestamp, so each operation on the page gets new keys and
        // earlier batch entries are not reused.
        String pageOpTime = pageId + TimeServiceHelper.getTimeStamp();
        CACHE.put(pageOpTimeKey, pageOpTime);
    }

    public String getPageOpTime(String pageId) {
        String pageOpTimeKey = getPageOpTimeKey(pageId);
        return CACHE.get(pageOpTimeKey, String.class);
    }
}

// Stand-in for the Kingdee Cosmic platform: a distributed lock by key; here an in-JVM reentrant lock per key,
// held by the thread that takes it. Closing the lock releases what this object holds.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final String key;
    private final ReentrantLock lock;
    private int holds;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
        holds++;
    }

    public boolean tryLock() {
        if (lock.tryLock()) {
            holds++;
            return true;
        }
        return false;
    }

    public void unlock() {
        if (holds > 0) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0) {
            unlock();
        }
    }

    @Override
    public String toString() {
        return "DLock " + key;
    }
}

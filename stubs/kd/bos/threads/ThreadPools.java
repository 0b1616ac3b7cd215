// Stand-in for the Kingdee Cosmic platform: thread pools in this JVM (daemon threads; the request context is one
// for the whole run, so tasks see it). Failures of a task are logged. awaitAll lets the start and tests wait for
// the work still running.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final List<Future<?>> RUNNING = new CopyOnWriteArrayList<>();
    private static final ExecutorService ONCE = executor("once", 4);

    public static ThreadPool newFixedThreadPool(String name, int threads) {
        return new ThreadPool(executor(name, threads));
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        track(ONCE.submit(logged(task)));
    }

    /** Waits until every task started so far has ended. */
    public static void awaitAll() {
        for (Future<?> f : RUNNING) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException e) {
                // logged by the task itself
            }
            RUNNING.remove(f);
        }
    }

    static void track(Future<?> f) {
        RUNNING.add(f);
    }

    static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException | Error e) {
                LogFactory.getLog(ThreadPools.class).error("background task failed", e);
                throw e;
            }
        };
    }

    private static ExecutorService executor(String name, int threads) {
        return Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }
}

// Stand-in for the Kingdee Cosmic platform: a named pool of threads in this JVM.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        ThreadPools.track(executor.submit(ThreadPools.logged(task)));
    }
}

/*
 * A thread pool with no core threads and no upper limit. The SynchronousQueue hands each task
 * straight to an idle thread or a new one, and idle threads end after 60 seconds.
 */
package cn.com.belterix.clover.common;

import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's background threads (AppContext.getExecutor()), a pool that grows as work comes: work
 * that is only started, or work whose Future the caller keeps to cancel it or to know whether it
 * is done.
 */
public class ExecutorProxy extends ThreadPoolExecutor {

    public ExecutorProxy() {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    /**
     * Delegates to submit; the returned Future is the same one submit gives.
     */
    public Future<?> subit(Runnable task) {
        return submit(task);
    }
}

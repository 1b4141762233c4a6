// Stand-in for xUtils' PriorityAsyncTask (outside code, not served): an AsyncTask-like task on a thread pool that posts back to the main thread.
package com.lidroid.xutils.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PriorityAsyncTask<Params, Progress, Result> {

    public static final Executor DEFAULT_EXECUTOR = newExecutor(4, "PriorityAsyncTask");

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean executed = new AtomicBoolean();
    private volatile FutureTask<Result> future;

    /** A fixed pool of daemon threads named "name #n". */
    public static ExecutorService newExecutor(int threads, final String name) {
        return Executors.newFixedThreadPool(threads, new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name + " #" + count.incrementAndGet());
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
    }

    protected abstract Result doInBackground(Params... params);

    /** Main thread, after doInBackground unless cancelled; hook for subclasses. */
    protected void onPostExecute(Result result) {
    }

    /** Main thread, for each publishProgress; hook for subclasses. */
    protected void onProgressUpdate(Progress... values) {
    }

    public final PriorityAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(DEFAULT_EXECUTOR, params);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor,
            final Params... params) {
        if (!executed.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return isCancelled() ? null : doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                Result result = null;
                try {
                    if (!PriorityAsyncTask.this.isCancelled()) {
                        result = get();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (CancellationException e) {
                    // cancelled: postResult skips onPostExecute
                } catch (ExecutionException e) {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                }
                postResult(result);
            }
        };
        executor.execute(future);
        return this;
    }

    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        onProgressUpdate(values);
                    }
                }
            });
        }
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled.set(true);
        FutureTask<Result> f = future;
        return f == null || f.cancel(mayInterruptIfRunning);
    }

    private void postResult(final Result result) {
        post(new Runnable() {
            @Override
            public void run() {
                // A cancelled task gets no callback at all here. xUtils' PriorityAsyncTask, like
                // Android's AsyncTask, calls onCancelled on the main thread instead, and it also
                // offers an onPreExecute hook that this stub lacks.
                if (!isCancelled()) {
                    onPostExecute(result);
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

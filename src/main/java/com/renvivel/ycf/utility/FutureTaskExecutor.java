/*
 * Runs tasks one at a time on a single background worker and returns a Future for each. submit
 * wraps the task in a TaskFuture and queues it in an unbounded FIFO queue. The worker calls run(),
 * which stores the result, marks the future done, wakes threads blocked in get() and then calls
 * the optional completion callback.
 */
package com.renvivel.ycf.utility;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FutureTaskExecutor {
    public interface TaskHandle {
    }

    public interface Task<T> {
        public T compute(TaskHandle handle);
    }

    public interface CompletionCallback<T> {
        public void onComplete(Future<T> future);
    }

    /**
     * Serves both as the Future given to callers and as the handle passed to compute; done and
     * notifyAll are guarded by this object's monitor.
     */
    public class TaskFuture<T> implements TaskHandle, Runnable, Future<T> {
        private Task<T> task = null;
        private T result = null;
        private volatile boolean done = false;
        private boolean cancelled = false;
        private CompletionCallback<T> callback = null;

        public TaskFuture(Task<T> task) {
            this.task = task;
        }

        public TaskFuture(Task<T> task, CompletionCallback<T> callback) {
            this.task = task;
            this.callback = callback;
        }

        @Override
        public void run() {
            // If compute throws, finally still marks done and runs the callback, so waiters wake
            // with a null result and the exception then reaches the worker thread.
            try {
                result = task.compute(this);
            } finally {
                synchronized (this) {
                    done = true;
                    notifyAll();
                }

                // Runs on the worker thread after done is set, so get() called from the callback
                // returns at once.
                if (callback != null) {
                    callback.onComplete(this);
                }
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            synchronized (this) {
                cancelled = true;
            }

            return cancelled;
        }

        // Blocks until run() has stored the result and notified waiters.
        @Override
        public synchronized T get() {
            while (!done) {
                try {
                    wait();
                } catch (Exception e) {
                }
            }

            return result;
        }

        @Override
        public T get(long timeout, TimeUnit unit) {
            return null;
        }

        @Override
        public boolean isCancelled() {

            return cancelled;
        }

        @Override
        public boolean isDone() {

            return done;
        }
    }

    private int corePoolSize = 1;
    private int maximumPoolSize = 1;
    private int keepAliveSeconds = 5;
    private ThreadPoolExecutor executor = null;

    public FutureTaskExecutor() {
        // Core and maximum sizes of 1 give one worker thread, so a long task delays all later
        // ones.
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public void shutdown() {
        executor.shutdown();
    }

    public <T> Future<T> submit(Task<T> task) {
        TaskFuture<T> taskFuture = new TaskFuture<T>(task);
        executor.execute(taskFuture);
        return taskFuture;
    }

    public <T> Future<T> submit(Task<T> task, CompletionCallback<T> callback) {
        TaskFuture<T> taskFuture = new TaskFuture<T>(task, callback);
        executor.execute(taskFuture);
        return taskFuture;
    }

}

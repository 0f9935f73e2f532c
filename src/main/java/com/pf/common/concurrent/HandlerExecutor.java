/*
 * Adapts an Android Handler to the executor interfaces, so tasks run on the handler's looper
 * thread. execute and both one-shot schedule calls all go through postDelayed, which passes each
 * task through the overridable wrap hook before posting it. The schedule calls first wrap the task
 * in a RunnableFuture from AbstractExecutorService, post that future, and return a DelayedFuture
 * that forwards to it. Repeating schedules, shutdown and awaitTermination throw
 * UnsupportedOperationException, and the executor always reports itself as not shut down. getMain
 * returns one shared instance bound to the main looper.
 */
package com.pf.common.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.pf.common.objects.ObjectUtils;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * {@link ScheduledExecutorService} that posts its tasks to a {@link Handler}.
 */
public class HandlerExecutor extends AbstractExecutorService implements ScheduledExecutorService
{
    protected final Handler handler;

    public HandlerExecutor(final Looper looper)
    {
        // The null check runs before the Handler constructor, so a null looper fails here with
        // this message.
        this(new Handler(ObjectUtils.requireNonNullWithMessage(looper, "looper == null")));
    }

    public HandlerExecutor(final Handler handler)
    {
        this.handler = ObjectUtils.requireNonNullWithMessage(handler, "handler == null");
    }

    public static HandlerExecutor getMain()
    {
        // The holder class is loaded on the first call only, so the main-thread instance is
        // created lazily and only once.
        return InstanceHolder.INSTANCE;
    }

    @Override public final void execute(Runnable command)
    {
        // A zero delay still posts to the back of the handler's queue, so the command never runs
        // inline, even when called on the looper thread.
        postDelayed(ObjectUtils.requireNonNullWithMessage(command, "command == null"), 0);
    }

    @Override public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit)
    {
        return postFuture(newTaskFor(command, null), delay, unit);
    }

    @Override public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit)
    {
        return postFuture(newTaskFor(callable), delay, unit);
    }

    private <V> ScheduledFuture<V> postFuture(RunnableFuture<V> future, long delay, TimeUnit unit)
    {
        // Converting to milliseconds truncates, so a delay of 500 microseconds is posted with a
        // delay of 0.
        postDelayed(future, unit.toMillis(delay));
        return new DelayedFuture<>(future, delay, unit);
    }

    @Override public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit)
    {
        throw new UnsupportedOperationException();
    }

    @Override public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit)
    {
        throw new UnsupportedOperationException();
    }

    @Override public void shutdown()
    {
        // Handlers don't shut down.
        throw new UnsupportedOperationException();
    }

    @Override public List<Runnable> shutdownNow()
    {
        // Handlers don't shut down.
        throw new UnsupportedOperationException();
    }

    @Override public boolean isShutdown()
    {
        return false;
    }

    @Override public boolean isTerminated()
    {
        return false;
    }

    @Override public boolean awaitTermination(long timeout, TimeUnit unit)
    {
        throw new UnsupportedOperationException();
    }

    protected void postDelayed(Runnable wrapper, long delay)
    {
        // Handler.postDelayed returns false when the message could not be queued, for example when
        // the looper is exiting. Throwing here stops callers from holding a future whose task will
        // never run.
        if (!handler.postDelayed(wrap(wrapper), delay))
            throw new IllegalStateException();
    }
    
    /**
     * Every posted task passes through this hook, so a subclass can decorate all of them in one
     * place.
     */
    protected Runnable wrap(Runnable command)
    {
        return command;
    }

    private static class DelayedFuture<V> implements ScheduledFuture<V>
    {
        // The delay is fixed when the future is created; futures are ordered by that delay.

        private final Future<V> future;

        /**
         * The nanosecond delay of this task.
         */
        private final long delayNanos;

        private DelayedFuture(Future<V> future, long delay, TimeUnit unit)
        {
            this.future = ObjectUtils.requireNonNull(future);
            this.delayNanos = unit.toNanos(delay);
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning)
        {
            // Cancelling leaves the task posted on the handler. When it is dequeued, the
            // already-cancelled future does not run the command.
            return future.cancel(mayInterruptIfRunning);
        }

        @Override public boolean isCancelled()
        {
            return future.isCancelled();
        }

        @Override public boolean isDone()
        {
            return future.isDone();
        }

        @Override public V get() throws InterruptedException, ExecutionException
        {
            return future.get();
        }

        @Override public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
        {
            return future.get(timeout, unit);
        }

        @Override public long getDelay(TimeUnit unit)
        {
            // The delay is held in nanoseconds, so coarser units truncate. For example, 1500
            // microseconds gives a getDelay(MILLISECONDS) of 1.
            return unit.convert(delayNanos, TimeUnit.NANOSECONDS);
        }

        @SuppressWarnings("NullableProblems")
        @Override public int compareTo(Delayed o)
        {
            return compareDelay(o);
        }

        public int compareDelay(Delayed another)
        {
            if (another == this)
                return 0;

            // The values are compared rather than subtracted, so very large or negative delays
            // cannot overflow the int result. For example, 5 ms against 2 s returns -1.
            long thatDelay = another.getDelay(TimeUnit.NANOSECONDS);
            if (delayNanos < thatDelay)
                return -1;
            else if (delayNanos > thatDelay)
                return 1;
            else
                return 0;
        }
    }

    private static final class InstanceHolder
    {
        static final HandlerExecutor INSTANCE = new HandlerExecutor(Looper.getMainLooper());
    }
}

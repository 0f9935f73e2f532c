/*
 * A Future completed once by hand: set stores a value, cancel marks it cancelled, and whichever
 * comes first wins. All state is read and written under the object's monitor. Each completion
 * calls notifyAll, so threads blocked in either get wake up and return the value, or throw a
 * CancellationException or an ExecutionException wrapping a stored error.
 */
package com.renvivel.ycf.utility;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ValueFuture<V> implements Future<V> {
    private boolean done;
    private boolean cancelled;
    private V value;
    private Throwable error;

    public void set(V value) {
        setResult(value, null);
    }

    private synchronized void setResult(V value, Throwable error) {
        // Later completions are ignored, including a set after cancel.
        if (this.done)
            return;
        this.done = true;
        if (error != null)
            this.error = error;
        else
            this.value = value;

        this.notifyAll();
    }


    @Override
    public final synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // canCancel is a subclass hook that can refuse; here it always allows, and
        // mayInterruptIfRunning is only passed to it.
        if (done || !canCancel(mayInterruptIfRunning))
            return false;

        done = true;
        cancelled = true;
        this.notifyAll();
        return true;
    }

    protected boolean canCancel(boolean mayInterruptIfRunning) {
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized V get() throws InterruptedException, ExecutionException {
        // The loop guards against spurious wakeups; wait releases the monitor so set and cancel
        // can enter.
        while (!isDone())
            wait();

        if (isCancelled())
            throw new CancellationException();

        // error is non-null only after a completion that carried one; set always passes null.
        if (error != null)
            throw new ExecutionException(error);
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long currentNanos = System.nanoTime();
        // The deadline is fixed before locking, so time spent acquiring the monitor counts against
        // the timeout.
        final long deadline = currentNanos + unit.toNanos(timeout);

        synchronized (this) {
            while (!isDone() && currentNanos < deadline) {
                // Waits at least 1 ms because wait(0) would wait with no limit; for example, 400
                // µs left converts to 0 ms, so it waits 1 ms.
                wait(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - currentNanos)));
                currentNanos = System.nanoTime();
            }
            // Checked again after the loop because the deadline and completion can arrive
            // together.
            if (!isDone())
                throw new TimeoutException();

            if (isCancelled())
                throw new CancellationException();

            if (error != null)
                throw new ExecutionException(error);
            return value;
        }

    }
}

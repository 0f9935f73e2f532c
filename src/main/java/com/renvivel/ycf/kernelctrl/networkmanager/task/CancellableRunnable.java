package com.renvivel.ycf.kernelctrl.networkmanager.task;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runnable with a cancel flag. Setting the flag does not stop a run already in progress; the
 * running code has to check isCancelled.
 */
public abstract class CancellableRunnable implements Runnable {

    public static final Object DEFAULT_LOCK = new Object();

    public CancellableRunnable(final Object lock) {
        // A null lock falls back to the shared DEFAULT_LOCK.
        this.lock = (lock != null) ? lock : DEFAULT_LOCK;
    }

    public CancellableRunnable() {
        this(DEFAULT_LOCK);
    }

    private final Object lock;

    /**
     * Atomic so a cancel set on one thread is seen by isCancelled on another.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /** Cancel the task. */
    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Return whether this task has been canceled
     * 
     * @return true if canceled, false otherwise
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }

    public abstract void onError(TaskError error);
}

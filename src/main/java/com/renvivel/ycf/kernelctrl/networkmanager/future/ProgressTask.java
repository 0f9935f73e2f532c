/*
 * Adds progress reporting to a network future task. Subclasses call onProgress with a fraction;
 * reports are throttled to one per 100 ms, and a value of exactly 1 is always sent. Listeners get
 * reports on the Android main thread, directly when already there and otherwise through a static
 * Handler that every task shares. Listeners live in an insertion-ordered set guarded by the task's
 * monitor, and dispatch iterates a copy.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.pf.common.PfCommon;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ProgressTask<Result> extends NetworkFutureTask<Result>
{
    private static final MainThreadHandler mainHandler = new MainThreadHandler(Looper.getMainLooper());
    private long lastProgressTime;

    /**
     * A LinkedHashSet keeps registration order and ignores a listener added twice.
     */
    private final Set<ProgressListener> listeners = new LinkedHashSet<ProgressListener>();

    @Nonnull
    private DownloadingState state = new DownloadingState(DownloadingState.State.Waiting, DownloadingState.ZERO);

    ProgressTask() {}
    ProgressTask(@Nullable Object tag)
    {
        super(tag);
    }

    final void setState(@Nonnull DownloadingState state)
    {
        this.state = state;
    }

    public void addListener(@Nonnull ProgressListener listener)
    {
        synchronized (this)
        {
            listeners.add(listener);
        }
    }

    @Nonnull
    @CheckReturnValue
    protected List<ProgressListener> getListeners()
    {
        synchronized (this)
        {
            // Returns a copy made under the lock, so listeners can be added while a dispatch is
            // iterating.
            return new ArrayList<ProgressListener>(listeners);
        }
    }

    /**
     * Example: reports of 0.31 and 0.33 arriving 40 ms apart deliver only 0.31, while 1.0 is
     * delivered at once after queued reports are cleared; once the future is cancelled nothing
     * more is sent.
     */
    final void onProgress(final double progress)
    {
        if (resultFuture.isCancelled())
            cancelProgressMessage();
        else if (Double.compare(progress, 1) == 0)
        {
            cancelProgressMessage();
            notifyProgress(progress);
        }
        else if (System.nanoTime() - lastProgressTime > TimeUnit.MILLISECONDS.toNanos(100))
            notifyProgress(progress);
    }

    private void notifyProgress(final double progress)
    {
        lastProgressTime = System.nanoTime();
        setState(new DownloadingState(DownloadingState.State.Running, new ImmutableFraction((long)progress, 0)));

        ProgressMessage message = new ProgressMessage(this, progress);
        if (PfCommon.isOnMainThread())
            dispatchProgress(message);
        else
            mainHandler.obtainMessage(MainThreadHandler.MSG_WHAT_PROGRESS, message).sendToTarget();
    }

    /**
     * Resetting lastProgressTime to zero lets the next report pass the throttle at once.
     */
    final void cancelProgressMessage()
    {
        lastProgressTime = 0;
        mainHandler.removeMessages(MainThreadHandler.MSG_WHAT_PROGRESS);
        lastProgressTime = 0;
    }

    private static void dispatchProgress(@Nonnull ProgressMessage message)
    {
        for (ProgressListener listener : message.task.getListeners())
            listener.onProgress(message.progress);
    }

    private static class MainThreadHandler extends Handler
    {
        private static final int MSG_WHAT_PROGRESS = 534;

        MainThreadHandler(Looper looper)
        {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg)
        {
            ProgressMessage message = (ProgressMessage) msg.obj;
            switch (msg.what)
            {
                case MSG_WHAT_PROGRESS:
                    dispatchProgress(message);
                    break;

                default:
                    break;
            }
        }
    }

    private static final class ProgressMessage
    {
        @Nonnull
        public final ProgressTask<?> task;
        public final double progress;

        private ProgressMessage(@Nonnull ProgressTask<?> task, double progress)
        {
            this.task = task;
            this.progress = progress;
        }
    }
}

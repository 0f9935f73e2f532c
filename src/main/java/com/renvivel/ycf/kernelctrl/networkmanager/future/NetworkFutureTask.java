package com.renvivel.ycf.kernelctrl.networkmanager.future;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CancellableRunnable;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subclass of {@link CancellableRunnable} which allows task result retrieval via {@link #future()}
 */
public abstract class NetworkFutureTask<Result> extends CancellableRunnable
{
    /**
     * The NetworkManager singleton is fetched when the task is constructed.
     */
    protected final NetworkManager networkManager = NetworkManager.getInstance();
    protected final SettableFuture<Result> resultFuture = SettableFuture.create();

    public NetworkFutureTask() {}
    public NetworkFutureTask(@Nullable Object tag)
    {
        super(tag);
    }

    @Override
    public final void onError(TaskError error)
    {
        // An error reported without an exception still fails the future, using a RuntimeException
        // that carries the status.
        Exception exception = error.getException();
        resultFuture.setException((exception == null) ? new RuntimeException("BaseInfoTask status=" + error.getStatus()) : exception);
    }

    /**
     * @return a Future which can be used to retrieve the {@code Result} (or the error) when this task is completed
     */
    @Nonnull
    @CheckReturnValue
    public final ListenableFuture<Result> future()
    {
        return resultFuture;
    }

    @Override
    public void cancel()
    {
        // Marks the future cancelled. Subclasses such as UrlDownloadTask poll isCancelled() to
        // stop their work.
        resultFuture.cancel(true);
    }
}

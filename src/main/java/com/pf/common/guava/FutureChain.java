package com.pf.common.guava;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

/**
 * A future whose next steps are written one after another: {@code FutureChain.of(f).transform(..)}.
 * Each step runs on the thread that completes the one before.
 */
public final class FutureChain<V> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<V> {
    private FutureChain(ListenableFuture<V> delegate) {
        super(delegate);
    }

    public static <V> FutureChain<V> of(ListenableFuture<V> future) {
        return future instanceof FutureChain ? (FutureChain<V>) future : new FutureChain<V>(future);
    }

    public <T> FutureChain<T> transform(Function<? super V, ? extends T> function) {
        return of(Futures.transform(this, function, MoreExecutors.directExecutor()));
    }

    public <T> FutureChain<T> transformAsync(AsyncFunction<? super V, T> function) {
        return of(Futures.transformAsync(this, function, MoreExecutors.directExecutor()));
    }

    /** The step runs on the given executor (a {@code CallingThread}, for one). */
    public <T> FutureChain<T> transform(Function<? super V, ? extends T> function, java.util.concurrent.Executor executor) {
        return of(Futures.transform(this, function, executor));
    }

    public <T> FutureChain<T> transformAsync(AsyncFunction<? super V, T> function, java.util.concurrent.Executor executor) {
        return of(Futures.transformAsync(this, function, executor));
    }

    /**
     * The callback runs on the main thread, as with {@link FutureCallbacks#addCallback}.
     */
    public FutureChain<V> addCallback(FutureCallback<? super V> callback) {
        return FutureCallbacks.addCallback(this, callback);
    }
}

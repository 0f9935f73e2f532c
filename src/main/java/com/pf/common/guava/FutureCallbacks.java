package com.pf.common.guava;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;

import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

public final class FutureCallbacks {
    private FutureCallbacks() {
    }

    /**
     * Adds the callback, run on the main thread, and returns the same future so calls can be
     * chained.
     */
    public static <V, F extends ListenableFuture<V>> F addCallback(F future, FutureCallback<? super V> callback) {
        return addCallback(future, callback, CallingThread.MAIN);
    }

    /**
     * An {@link ExtendedFutureCallback} gets onCancelled instead of onFailure for a cancelled
     * future, and onComplete after either.
     */
    public static <V, F extends ListenableFuture<V>> F addCallback(F future, final FutureCallback<? super V> callback, Executor executor) {
        Futures.addCallback(future, new FutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                callback.onSuccess(result);
                complete();
            }

            @Override
            public void onFailure(Throwable t) {
                if (t instanceof CancellationException && callback instanceof ExtendedFutureCallback) {
                    ((ExtendedFutureCallback<?>) callback).onCancelled();
                } else {
                    callback.onFailure(t);
                }
                complete();
            }

            private void complete() {
                if (callback instanceof ExtendedFutureCallback) {
                    ((ExtendedFutureCallback<?>) callback).onComplete();
                }
            }
        }, executor);
        return future;
    }

    /**
     * Waits for the future; its failure is rethrown unchecked.
     */
    public static <V> V await(ListenableFuture<V> future) {
        return Futures.getUnchecked(future);
    }
}

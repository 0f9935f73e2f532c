package com.pf.common.guava;

import com.google.common.util.concurrent.FutureCallback;

/**
 * A {@link FutureCallback} that also hears of a cancelled future, and of the end of either path.
 */
public interface ExtendedFutureCallback<V> extends FutureCallback<V> {
    void onCancelled();

    /**
     * Called after onSuccess, onFailure or onCancelled.
     */
    void onComplete();
}

package com.pf.common.guava;

import com.google.common.util.concurrent.FutureCallback;

/**
 * A {@link FutureCallback} for callers that only act on a failure.
 */
public abstract class FailureCallback<V> implements FutureCallback<V> {
    @Override
    public final void onSuccess(V result) {
    }
}

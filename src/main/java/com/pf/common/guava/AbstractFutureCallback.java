package com.pf.common.guava;

/**
 * An {@link ExtendedFutureCallback} whose methods do nothing; callers override the ones they need.
 */
public abstract class AbstractFutureCallback<V> implements ExtendedFutureCallback<V> {
    @Override
    public void onSuccess(V result) {
    }

    @Override
    public void onFailure(Throwable t) {
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onComplete() {
    }
}

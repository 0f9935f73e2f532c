package com.pf.common.utility;

import android.app.Activity;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.ExtendedFutureCallback;

import java.util.concurrent.CancellationException;

/**
 * {@link LifecycleChecks} as most callers name it: a check of an activity that is still alive, and
 * callbacks that do nothing once it is gone.
 */
public final class ActivityChecker extends LifecycleChecks {
    private ActivityChecker() {
    }

    public interface Checker extends AliveCheck {
    }

    public static Checker of(Activity activity) {
        final AliveCheck check = forActivity(activity);
        return new Checker() {
            @Override
            public boolean isAlive() {
                return check.isAlive();
            }
        };
    }

    /**
     * The callback is called only while the check is alive.
     */
    public static <V> FutureCallback<V> wrap(final AliveCheck check, final FutureCallback<V> callback) {
        return new AbstractFutureCallback<V>() {
            @Override
            public void onSuccess(V result) {
                if (check.isAlive()) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (check.isAlive()) {
                    callback.onFailure(t);
                }
            }

            @Override
            public void onCancelled() {
                if (!check.isAlive()) {
                    return;
                }
                if (callback instanceof ExtendedFutureCallback) {
                    ((ExtendedFutureCallback<V>) callback).onCancelled();
                } else {
                    callback.onFailure(new CancellationException());
                }
            }

            @Override
            public void onComplete() {
                if (check.isAlive() && callback instanceof ExtendedFutureCallback) {
                    ((ExtendedFutureCallback<V>) callback).onComplete();
                }
            }
        };
    }

    /**
     * The runnable runs only while the check is alive.
     */
    public static Runnable wrap(final AliveCheck check, final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                if (check.isAlive()) {
                    runnable.run();
                }
            }
        };
    }

    /**
     * The click is handled only while the check is alive.
     */
    public static android.view.View.OnClickListener wrap(final AliveCheck check, final android.view.View.OnClickListener listener) {
        return new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (check.isAlive()) {
                    listener.onClick(v);
                }
            }
        };
    }
}

/*
 * Binds once to the Chrome custom tabs service and hands out a shared future for its client,
 * refusing to try again for 15 minutes after a bind times out. init must run before connect or
 * unbind, since both need the stored application context. connect creates a SettableFuture only
 * after a successful bind, and the connection's connected callback completes it. A disconnect
 * unbinds and makes every registered ShowListCallback release. connectionFuture and
 * lastFailureNanos are static state shared by all callers.
 */
package com.pf.common.chrometabs;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.HandlerExecutor;
import com.pf.common.debug.NotAnError;
import com.pf.common.guava.FailureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ChromeTabsConnector {
    /**
     * Application context set by init; null until init runs.
     */
    private static Context context;

    /**
     * Null while unbound; after a successful bind it holds the SettableFuture that connect
     * created, until unbind clears it.
     */
    private static ListenableFuture<CustomTabsClient> connectionFuture;

    private static final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        // Completes the future that connect created; the cast holds because connect assigns only
        // SettableFuture.create() to this field.
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            ((SettableFuture<CustomTabsClient>)connectionFuture).set(client);
        }

        // Unbinding clears connectionFuture, so the next connect binds again rather than reusing a
        // future that will never complete.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            unbind();
            ShowListCallback.notifyDisconnected();
        }
    };

    public static void init(final Context context) {
        // Storing the application context rather than the caller's context keeps the static field
        // from holding an Activity.
        ChromeTabsConnector.context = context.getApplicationContext();
    }

    private static Context requireContext() {
        if (context == null) {
            throw new IllegalStateException("PfChromeTabs.init() must be called first.");
        }
        return context;
    }

    /**
     * With this initial value the difference either wraps negative or is far above 15 minutes, so
     * no back-off applies before the first timeout.
     */
    private static long lastFailureNanos = Long.MIN_VALUE;

    private static void unbind() {
        requireContext().unbindService(connection);
        connectionFuture = null;
    }

    public static ListenableFuture<CustomTabsClient> connect() {
        // Whole minutes since the last timeout: a timeout 14 min 59 s ago gives 14 and fails at
        // once, while one 15 minutes ago gives 15 and binds again.
        final long elapsed = TimeUnit.NANOSECONDS.toMinutes(System.nanoTime() - lastFailureNanos);
        if (elapsed >= 0 && elapsed < 15) {
            return Futures.immediateFailedFuture(new TimeoutException("Previous binding timeout within 15 minutes. Assume Chrome is never used."));
        }

        // An existing future, pending or done, is reused, so callers share one binding.
        if (connectionFuture == null) {
            if (!CustomTabsClient.bindCustomTabsService(requireContext(), "com.android.chrome", connection)) {
                return Futures.immediateFailedFuture(new RuntimeException("CustomTabsClient.bindCustomTabsService() failed."));
            }
            connectionFuture = SettableFuture.create();
        }

        // Each caller gets its own 3-second timeout over the shared future; on a timeout the
        // service is unbound and the time recorded, which starts the back-off.
        return FutureCallbacks.addCallback(
            Futures.withTimeout(connectionFuture, 3, TimeUnit.SECONDS, HandlerExecutor.getMain()),
            new FailureCallback<CustomTabsClient>() {
                @Override
                public void onFailure(Throwable t) {
                    try {
                        // Rethrowing lets the catch clauses sort the failure by type.
                        throw t;
                    }
                    catch (TimeoutException e) {
                        unbind();
                        lastFailureNanos = System.nanoTime();
                    } catch (Throwable throwable) {
                        // Only a timeout starts the back-off period
                    }
                }
            }
        );
    }

    /**
     * Callbacks are registered while shown; when the service disconnects, each registered one gets
     * release and the set is emptied.
     */
    public static class ShowListCallback extends android.support.customtabs.CustomTabsCallback {

        /**
         * No-op by default; subclasses override it to react to a disconnect.
         */
        protected void release() {
        }

        /**
         * An identity-based set keeps distinct callbacks apart even if a subclass overrides
         * equals.
         */
        private static final Set<ShowListCallback> activeCallbacks = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<ShowListCallback,Boolean>()));

        private static void notifyDisconnected() {
            final Thread thread = Thread.currentThread();
            // Off the main thread this only logs a stack trace; the notification still goes ahead.
            if(thread != Looper.getMainLooper().getThread()) {
                Log.e("PfChromeTabs", "onServiceDisconnected thread=" + thread.getName() + '@' + Integer.toHexString(System.identityHashCode(thread)), new NotAnError());
            }

            // Iterating a synchronizedSet requires holding its lock.
            synchronized (activeCallbacks) {
                for (final ShowListCallback c : activeCallbacks) {
                    c.release();
                }
            }
            activeCallbacks.clear();
        }

        protected static void addToShowList(final ShowListCallback c) {
            final Thread thread = Thread.currentThread();
            if(thread != Looper.getMainLooper().getThread()) {
                Log.e("PfChromeTabs", "addToShowList thread=" + thread.getName() + '@' + Integer.toHexString(System.identityHashCode(thread)), new NotAnError());
            }

            // Because the set is identity-based, adding the same callback twice keeps one entry.
            activeCallbacks.add(c);
        }

        protected static void removeFromShowList(final ShowListCallback c) {
            final Thread thread = Thread.currentThread();
            if(thread != Looper.getMainLooper().getThread()) {
                Log.e("PfChromeTabs", "removeFromShowList thread=" + thread.getName() + '@' + Integer.toHexString(System.identityHashCode(thread)), new NotAnError());
            }

            activeCallbacks.remove(c);
        }
    }
}

/* Stand-in for the Facebook SDK (not served in this form; app invites are gone from it): the SDK starts, events go nowhere, no invite dialog can be shown. */
package com.facebook;

import android.content.Context;

import java.util.concurrent.Executor;

public class FacebookSdk {
    private static volatile boolean initialized;
    private static volatile boolean debugEnabled;
    private static volatile Executor executor;

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setExecutor(Executor e) {
        executor = e;
    }
}

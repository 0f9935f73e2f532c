package com.renvivel.ycf.utility;

import com.pf.common.utility.Log;

/**
 * Logs network replies of the ad tasks for debugging.
 */
public enum EventLogger {
    ;

    private static final String TAG = "EventLogger";

    public static void logEvent(String event) {
        Log.d(TAG, event);
    }

    public static void logEvent(String event, Object content) {
        Log.d(TAG, event + ": " + content);
    }
}

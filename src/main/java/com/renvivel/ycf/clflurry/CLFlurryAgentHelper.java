/*
 * A thin static layer over Countly. Init, the event listener and session start and stop pass
 * straight through, and logEvent writes each event to the debug log before recording it.
 */
package com.renvivel.ycf.clflurry;

import android.content.Context;

import com.torletro.uma.countly.Countly;
import com.torletro.uma.countly.listener.UmaEventListener;
import com.pf.common.utility.Log;

/**
 * Sends the app's tracked events and sessions to the analytics event store.
 */
public final class CLFlurryAgentHelper {
    private static final String TAG = "CLFlurryAgentHelper";

    private CLFlurryAgentHelper() {
    }

    public static void init(Context context) {
        Countly.init(context);
    }

    public static void setEventListener(UmaEventListener listener) {
        Countly.setEventListener(listener);
    }

    public static void startSession() {
        Countly.onStart();
    }

    public static void endSession() {
        Countly.onStop();
    }

    public static void logEvent(BaseFlurryEvent event) {
        Log.debug(TAG, event.toString());
        // The event supplies the name, parameters and count. A null event fails at the log line,
        // before anything is recorded.
        Countly.recordEvent(event.getEventName(), event.getParameters(), event.getCount());
    }
}

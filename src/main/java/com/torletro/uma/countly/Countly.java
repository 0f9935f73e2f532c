/*
 * Static analytics state. init must run before events are stored, because recordEvent drops events
 * while no store exists or while UMA reports analytics off. onStart and onStop bracket a session:
 * each start makes a new id and increments an in-memory counter, and both ends are passed to the
 * listener.
 */
package com.torletro.uma.countly;

import android.content.Context;

import com.torletro.uma.UMA;
import com.torletro.uma.countly.listener.UmaEventListener;

import java.util.Map;
import java.util.UUID;

/**
 * The app's analytics session and event recording: events go to the event store (countly.sqlite)
 * while analytics is enabled; session starts and ends go to the listener.
 */
public final class Countly {
    private static EventStore eventStore;
    private static UmaEventListener listener;
    private static String sessionId;
    private static int sessionIndex;

    private Countly() {
    }

    /**
     * Keeps the application context rather than the given one. Calling init again replaces the
     * store.
     */
    public static synchronized void init(Context context) {
        eventStore = new EventStore(context.getApplicationContext());
    }

    public static synchronized void setEventListener(UmaEventListener eventListener) {
        listener = eventListener;
    }

    public static synchronized void recordEvent(String key, Map<String, String> segmentation, int count) {
        // Events recorded before init, or while analytics is off, are dropped and not queued.
        if (eventStore == null || !UMA.isEnabled()) {
            return;
        }
        eventStore.addEvent(key, segmentation, count, 0, new Timestamp2());
    }

    public static synchronized void onStart() {
        // A fresh id for every start. The index counts starts since the process began and is not
        // saved.
        sessionId = UUID.randomUUID().toString();
        sessionIndex++;
        if (listener != null) {
            listener.onSessionStart(sessionId, String.valueOf(sessionIndex));
        }
    }

    public static synchronized void onStop() {
        // A stop with no open session sends nothing.
        if (listener != null && sessionId != null) {
            listener.onSessionEnd(sessionId, String.valueOf(sessionIndex));
        }
        // Cleared so a second stop does not report the same session again.
        sessionId = null;
    }
}

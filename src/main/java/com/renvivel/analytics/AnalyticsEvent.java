package com.renvivel.analytics;

import android.text.TextUtils;

import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the beauty-circle analytics events: a name and text parameters. The common parameters
 * (where the user came from) are added, empty values are dropped, and send() logs the event and
 * keeps it in a short in-memory history (no analytics service is linked).
 */
public class AnalyticsEvent {
    /** How many sent events the history keeps. */
    public static final int HISTORY_SIZE = 200;
    private static final List<AnalyticsEvent> history = new ArrayList<>();

    private final String eventName;
    private Map<String, String> parameters;

    public AnalyticsEvent(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    /** The parameters, or null before setParameters or when every value was empty. */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /** Adds the common keys, drops empty values and keeps the map (by reference) as the parameters. */
    protected void setParameters(Map<String, String> params) {
        Map<String, String> map = params == null ? new HashMap<String, String>() : params;
        map.put("initial_source", DeviceIdentity.getInitialSource());
        map.put("initial_id", DeviceIdentity.getInitialId());
        map.put("session_source", DeviceIdentity.getSessionSource());
        map.put("session_source_id", DeviceIdentity.getSessionSourceId());
        List<String> empty = new ArrayList<>();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (TextUtils.isEmpty(e.getValue())) {
                empty.add(e.getKey());
            }
        }
        for (String key : empty) {
            map.remove(key);
        }
        parameters = map.isEmpty() ? null : map;
    }

    public final void send() {
        Log.debug("analytics ", this);
        synchronized (history) {
            history.add(this);
            if (history.size() > HISTORY_SIZE) {
                history.remove(0);
            }
        }
    }

    /** The events sent so far, oldest first (at most HISTORY_SIZE). */
    public static List<AnalyticsEvent> getHistory() {
        synchronized (history) {
            return Collections.unmodifiableList(new ArrayList<>(history));
        }
    }

    public static void clearHistory() {
        synchronized (history) {
            history.clear();
        }
    }

    @Override
    public String toString() {
        return "Name=" + eventName + ", Parameters=" + parameters;
    }
}

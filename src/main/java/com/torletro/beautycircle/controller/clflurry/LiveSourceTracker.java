/*
 * The source sits in a static field that the private constructor reads. track stores the source
 * and then sends a BC_Live_Source event with it, while setSource only stores it. This event has no
 * ver field.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** Where the user came to a live broadcast from; track sends it. */
public class LiveSourceTracker extends AnalyticsEvent {
    private static String source;

    public static void setSource(String from) {
        source = from;
    }

    public static void track(String from) {
        setSource(from);
        new LiveSourceTracker();
    }

    private LiveSourceTracker() {
        super("BC_Live_Source");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("source", source);
        setParameters(parameters);
        send();
    }
}

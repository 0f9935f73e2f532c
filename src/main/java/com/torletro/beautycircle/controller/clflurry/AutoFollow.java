/*
 * Each construction puts the given operation and a fixed version into a new map, hands it to
 * setParameters, then sends the event.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class AutoFollow extends AnalyticsEvent {
    public AutoFollow(String operation) {
        super("BC_auto_follow");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

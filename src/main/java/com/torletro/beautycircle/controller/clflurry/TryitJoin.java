/*
 * Records the operation and a count, stringified from the long so that 0 and negative counts are
 * sent too, with a fixed version.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class TryitJoin extends AnalyticsEvent {
    public TryitJoin(String operation, long times) {
        super("BC_Tryit_Join");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("times", Long.toString(times));
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

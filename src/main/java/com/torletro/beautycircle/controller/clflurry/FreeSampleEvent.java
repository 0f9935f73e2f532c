/*
 * Building the object sends a BC_Free_Sample event whose only fields are the operation and ver
 * "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** The free-sample list shown or left. */
public class FreeSampleEvent extends AnalyticsEvent {

    public FreeSampleEvent(String operation) {
        super("BC_Free_Sample");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

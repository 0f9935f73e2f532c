/*
 * Building the object sends a BC_Cloud_Album_Detail analytics event right away, with the given
 * operation, type and source and a fixed ver of "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** An action on a cloud album photo. */
public class ActionEvent extends AnalyticsEvent {

    public ActionEvent(String operation, String type, String source) {
        super("BC_Cloud_Album_Detail");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("type", type);
        parameters.put("source", source);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

/*
 * Each construction records just the operation with a fixed version, hands the map to
 * setParameters and sends the event right away.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class StarOfTheWeek extends AnalyticsEvent {
    public StarOfTheWeek(String operation) {
        super("BC_Star_of_the_Week");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

/*
 * Building the object sends a BC_Discover_Tab event at once, with the operation, the tab name and
 * ver "1"; the caller needs no further step.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A click on a tab of the discover strip. */
public class ClickEvent extends AnalyticsEvent {

    public ClickEvent(String operation, String tab) {
        super("BC_Discover_Tab");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("tab", tab);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

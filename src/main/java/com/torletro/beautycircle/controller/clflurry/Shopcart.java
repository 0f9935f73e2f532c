/*
 * Each construction records the operation and page type with a fixed version in a new map, passes
 * it to setParameters and sends it.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class Shopcart extends AnalyticsEvent {
    public Shopcart(String operation, String pageType) {
        super("BC_Shopcart");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("page_type", pageType);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

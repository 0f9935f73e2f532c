/*
 * Each construction records the given operation and source with a fixed version in a fresh map,
 * passes it to setParameters and sends it.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class ProductStore extends AnalyticsEvent {
    public ProductStore(String operation, String source) {
        super("BC_Product_Store");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("source", source);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

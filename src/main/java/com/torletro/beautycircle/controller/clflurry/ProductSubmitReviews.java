/*
 * Each construction records only the given operation and a fixed version, passes the map to
 * setParameters and sends the event right away.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class ProductSubmitReviews extends AnalyticsEvent {
    public ProductSubmitReviews(String operation) {
        super("BC_Product_Submit_Reviews");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

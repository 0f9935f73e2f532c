/*
 * Building the object sends a BC_Cloud_Album_Delete event with the operation, the type and ver
 * "1". The three public string constants are values that callers can pass in.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A cloud album photo deleted. */
public class DeleteEvent extends AnalyticsEvent {
    public static final String EVENT_DELETE = "delete";
    public static final String WITH_SKU = "with_sku";
    public static final String PHOTO_ONLY = "photo_only";

    public DeleteEvent(String operation, String type) {
        super("BC_Cloud_Album_Delete");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("type", type);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

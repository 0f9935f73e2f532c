/*
 * Building the object sends a BC_PageView_HashTag event at once, with the operation, the hashtag
 * and a fixed ver of "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A hashtag feed shown. */
public class ClFlurryPageView extends AnalyticsEvent {

    public ClFlurryPageView(String operation, String hashTag) {
        super("BC_PageView_HashTag");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("hashtag", hashTag);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

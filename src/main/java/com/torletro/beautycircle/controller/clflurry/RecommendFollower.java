/*
 * Sends follower-recommendation events with operation, source and a fixed version. The
 * four-argument constructor also adds the item's position and its recommended type.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class RecommendFollower extends AnalyticsEvent {
    public RecommendFollower(String operation, String source) {
        super("BC_Recommend_Follower");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("source", source);
        parameters.put("ver", "2");
        setParameters(parameters);
        send();
    }

    public RecommendFollower(String operation, String source, String position, String recommendedType) {
        super("BC_Recommend_Follower");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("source", source);
        // The position argument goes under the key "index", not "position". Both constructors use
        // the same event name and the same version.
        parameters.put("index", position);
        parameters.put("recommended_type", recommendedType);
        parameters.put("ver", "2");
        setParameters(parameters);
        send();
    }
}

/*
 * The constructor is private, so events are made only through the two static methods. Each of them
 * builds a fresh instance, attaches its map and sends it.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class WritePost extends AnalyticsEvent {
    private WritePost() {
        super("BC_Write_Post");
    }

    /**
     * Builds the same map that logOperation("show") would produce.
     */
    public static void logShow() {
        WritePost writePost = new WritePost();
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", "show");
        parameters.put("ver", "1");
        writePost.setParameters(parameters);
        writePost.send();
    }

    /**
     * operation is stored as given, null included.
     */
    public static void logOperation(String operation) {
        WritePost writePost = new WritePost();
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("ver", "1");
        writePost.setParameters(parameters);
        writePost.send();
    }
}

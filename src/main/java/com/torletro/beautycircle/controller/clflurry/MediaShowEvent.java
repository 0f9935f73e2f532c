/*
 * Building the object sends a BC_Media_Show event with the country, operation, media type, post id
 * and duration from the arguments. source_app and page_name come from static fields, which must be
 * set beforehand and keep their last values for every later event.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A post's picture or video shown; sourceApp and pageName tell where from. */
public class MediaShowEvent extends AnalyticsEvent {
    public static String sourceApp;
    public static String pageName;

    public MediaShowEvent(String countryCode, String operation, String mediaType, Long postId, Long duration) {
        super("BC_Media_Show");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("country", countryCode);
        parameters.put("operation", operation);
        parameters.put("media_type", mediaType);
        // A null id or duration stays null instead of turning into the text "null".
        parameters.put("post_id", postId == null ? null : String.valueOf(postId));
        parameters.put("duration", duration == null ? null : String.valueOf(duration));
        parameters.put("source_app", sourceApp);
        parameters.put("page_name", pageName);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

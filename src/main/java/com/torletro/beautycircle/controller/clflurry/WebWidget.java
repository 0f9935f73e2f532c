/*
 * Records a web widget action, storing the post id under "postID" and the link under "ad_url",
 * together with the operation and a fixed version, then sends it.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class WebWidget extends AnalyticsEvent {
    public WebWidget(String operation, String post_id, String url) {
        super("BC_webWidget");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("postID", post_id);
        parameters.put("ad_url", url);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

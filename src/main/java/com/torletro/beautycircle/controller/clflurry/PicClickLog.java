/*
 * Building the object sends a BC_Pic_Click event with the post id, url and click type, all passed
 * as strings, and ver "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A click on a link post's picture or its visit button. */
public class PicClickLog extends AnalyticsEvent {

    public PicClickLog(String postId, String url, String clickType) {
        super("BC_Pic_Click");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("post_id", postId);
        parameters.put("url", url);
        parameters.put("click_type", clickType);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

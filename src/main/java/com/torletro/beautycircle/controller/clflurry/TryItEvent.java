/*
 * Building the object sends a BC_TryIt event with the operation, location, look type, source, post
 * and contest ids, source info, product and sku ids, and ver "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A try-it click on a post's look. */
public class TryItEvent extends AnalyticsEvent {

    public TryItEvent(String operation, String location, String lookType, String source, Long postId, Long contestId, String sourceInfo, String productId, String skuId) {
        super("BC_TryIt");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("location", location);
        parameters.put("look_type", lookType);
        parameters.put("source", source);
        // String.valueOf on a null Long would give the text "null", so a null post or contest id
        // is stored as a real null.
        parameters.put("post_id", postId == null ? null : String.valueOf(postId));
        parameters.put("contest_id", contestId == null ? null : String.valueOf(contestId));
        parameters.put("source_info", sourceInfo);
        parameters.put("product_id", productId);
        parameters.put("sku_id", skuId);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

/*
 * Building the object sends a BC_Product_Click event with its nine arguments as string fields,
 * plus ver "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** A product card clicked. */
public class ProductClickEvent extends AnalyticsEvent {

    public ProductClickEvent(String operation, String location, String productId, String source, String skuId, String brand, boolean hasReview, String type, String category) {
        super("BC_Product_Click");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("location", location);
        parameters.put("product_id", productId);
        parameters.put("source", source);
        parameters.put("sku_id", skuId);
        parameters.put("brand", brand);
        // The boolean is written as the text "true" or "false".
        parameters.put("has_review", String.valueOf(hasReview));
        parameters.put("type", type);
        parameters.put("category", category);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

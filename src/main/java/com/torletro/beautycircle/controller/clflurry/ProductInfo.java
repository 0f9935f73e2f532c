/*
 * Sends a product-page event with operation, former page, source type and id, SKU id and average
 * ranking, plus a fixed version.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class ProductInfo extends AnalyticsEvent {
    public ProductInfo(String operation) {
        // The one-argument form passes null for the other five values, which HashMap stores as
        // null entries rather than omitting them.
        this(operation, null, null, null, null, null);
    }

    public ProductInfo(String operation, String formerPage, String sourceType, String sourceId, String skuId, String avgRanking) {
        super("BC_Product_Info");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("former_page", formerPage);
        parameters.put("source_type", sourceType);
        parameters.put("source_id", sourceId);
        parameters.put("sku_id", skuId);
        parameters.put("avg_ranking", avgRanking);
        parameters.put("ver", "4");
        setParameters(parameters);
        send();
    }
}

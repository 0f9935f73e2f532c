/*
 * Sends shop-the-look page events through three constructors that differ in one extra value:
 * staytime, sold-out status with a post id, or none. Each passes its map through withSourceParams,
 * which appends the class-wide source type and id set by setShopLookSource.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class ShopLookPage extends AnalyticsEvent {
    private static String shopLookSourceId;
    private static String shopLookSourceType;

    static {
        shopLookSourceType = null;
        shopLookSourceId = null;
    }

    /**
     * Both values persist until the next call, so every later event carries this pair. Both start
     * as null.
     */
    public static void setShopLookSource(String type, String id) {
        shopLookSourceType = type;
        shopLookSourceId = id;
    }

    /**
     * Adds to and returns the same map the caller passed, rather than a copy.
     */
    private static Map<String, String> withSourceParams(Map<String, String> params) {
        params.put("shop_look_source_type", shopLookSourceType);
        params.put("shop_look_source_id", shopLookSourceId);
        return params;
    }

    public ShopLookPage(String operation, String source, String eventId, String eventLocale) {
        super("BC_Shop_Look_Page");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("source", source);
        parameters.put("event_id", eventId);
        parameters.put("event_locale", eventLocale);
        parameters.put("ver", "3");
        // The source pair is added last, so it would replace any same-named keys already in the
        // map.
        setParameters(withSourceParams(parameters));
        send();
    }

    public ShopLookPage(String operation, String source, long staytime, String eventId, String eventLocale) {
        super("BC_Shop_Look_Page");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("source", source);
        // staytime is always sent, even when it is zero or negative.
        parameters.put("staytime", Long.toString(staytime));
        parameters.put("event_id", eventId);
        parameters.put("event_locale", eventLocale);
        parameters.put("ver", "3");
        setParameters(withSourceParams(parameters));
        send();
    }

    public ShopLookPage(String operation, String source, boolean soldout, String postID, String eventId, String eventLocale) {
        super("BC_Shop_Look_Page");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("source", source);
        // true becomes "soldout" and false becomes "normal".
        parameters.put("look_status", soldout ? "soldout" : "normal");
        parameters.put("post_id", postID);
        parameters.put("event_id", eventId);
        parameters.put("event_locale", eventLocale);
        parameters.put("ver", "3");
        setParameters(withSourceParams(parameters));
        send();
    }
}

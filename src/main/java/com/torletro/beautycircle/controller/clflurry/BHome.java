/*
 * Builds home-feed events. The long constructors fill a map with operation, page type and button
 * type, plus optional keys that are added only when their inputs pass a check. The two-argument
 * constructor records a scroll display for one post. Every path ends with a fixed version,
 * setParameters and send.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.pf.common.utility.NetworkUtils;
import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

public class BHome extends AnalyticsEvent {
    public BHome(String operation, String page_type, String button_type, boolean form_click, long number_post) {
        // Delegates with staytime 0, index -1 and hasAd null, so staytime, 1st_visibleindex and
        // has_ad are all left out.
        this(operation, page_type, button_type, form_click, number_post, 0, -1, null);
    }

    public BHome(String operation, String page_type, String button_type, boolean form_click, long number_post, long staytime, int firstVisibleIndex, Boolean hasAd) {
        super("BC_B_Home");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", operation);
        parameters.put("page_type", page_type);
        parameters.put("button_type", button_type);
        // from_click and number_post exclude each other: for operation "show" only the click flag
        // is kept, so "show" with number_post 5 sends no number_post.
        if (operation != null && operation.equals("show")) {
            parameters.put("from_click", Boolean.toString(form_click).toLowerCase());
        } else if (number_post > 0) {
            parameters.put("number_post", Long.toString(number_post));
        }
        if (staytime > 0) {
            parameters.put("staytime", Long.toString(staytime));
        }
        // Index 0 is recorded, while the -1 default skips the key.
        if (firstVisibleIndex >= 0) {
            parameters.put("1st_visibleindex", Integer.toString(firstVisibleIndex));
        }
        if ("show".equals(operation)) {
            String networkValue;
            boolean isConnected = NetworkUtils.isConnected();
            if (isConnected) {
                networkValue = "1";
            } else {
                networkValue = "0";
            }
            parameters.put("network", networkValue);
        }
        // A null hasAd leaves has_ad out, unlike false, which sends "0".
        if (hasAd != null) {
            String hasAdValue;
            String hasAdKey = "has_ad";
            if (hasAd.booleanValue()) {
                hasAdValue = "1";
            } else {
                hasAdValue = "0";
            }
            parameters.put(hasAdKey, hasAdValue);
        }
        parameters.put("ver", "10");
        setParameters(parameters);
        send();
    }

    public BHome(String pageType, String postId) {
        super("BC_B_Home");
        Map<String, String> parameters = new HashMap();
        parameters.put("operation", "show_of_scroll");
        parameters.put("page_type", pageType);
        parameters.put("post_id", postId);
        parameters.put("ver", "10");
        setParameters(parameters);
        send();
    }
}

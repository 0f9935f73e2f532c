/*
 * Sends a BC_Pageview_Looksalon event as soon as it is constructed; three constructors cover a
 * page view with subpage and counts, a banner click carrying its link, and a bare operation, all
 * at version 5.
 */
package com.torletro.beautycircle.controller.clflurry;

import android.net.Uri;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class LooksalonPageViewEvent extends DeviceIdentity {
    public LooksalonPageViewEvent(String operation, String subpage, long numberPost, boolean isMkd, long brandId) {
        super("BC_Pageview_Looksalon");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        // subpage must not be null; "YCN" maps to nail and every other value to makeup.
        if( subpage.equals("YCN") ) {
            params.put("subpage", "nail");
        } else {
            params.put("subpage", "makeup");
        }
        // Counts and brand ids of zero or below are omitted, and mkd is sent only when true.
        if (numberPost > 0)
            params.put("number_post", Long.toString(numberPost));
        if (brandId > 0)
            params.put("brand_id", Long.toString(brandId));
        if (isMkd)
            params.put("mkd", "1");
        params.put("source", Register.campaign);
        params.put("ver", "5");
        setParams(params);
        sendEvent();
    }

    public LooksalonPageViewEvent(String operation, Uri bannerUri) {
        super("BC_Pageview_Looksalon");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        // bannerUri must not be null, as toString is called on it.
        params.put("banner_link", bannerUri.toString());
        params.put("ver", "5");
        setParams(params);
        sendEvent();
    }

    public LooksalonPageViewEvent(String operation) {
        super("BC_Pageview_Looksalon");
        Map<String, String> params = new HashMap<>();
        params.put("source", Register.campaign);
        params.put("operation", operation);
        params.put("ver", "5");
        setParams(params);
        sendEvent();
    }
}

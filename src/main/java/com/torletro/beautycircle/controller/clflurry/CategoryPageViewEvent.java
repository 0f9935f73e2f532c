/*
 * Sends a BC_PageView_Category page-view event on construction, holding only the category name
 * passed in.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class CategoryPageViewEvent extends DeviceIdentity {
    public CategoryPageViewEvent(String category) {
        super("BC_PageView_Category");
        Map<String, String> params = new HashMap<>();
        params.put("category", category);
        setParams(params);
        sendEvent();
    }
}

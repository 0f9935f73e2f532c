/*
 * Sends a BC_PageView_BrandEvent_List page-view event on construction, tagged with the given
 * service type and carrying no version field.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class BrandEventListPageViewEvent extends DeviceIdentity {
    public BrandEventListPageViewEvent(String serviceType) {
        super("BC_PageView_BrandEvent_List");
        Map<String, String> params = new HashMap<>();
        params.put("service_type", serviceType);
        setParams(params);
        sendEvent();
    }
}

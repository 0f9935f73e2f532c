/*
 * Sends a BC_PageView_BrandEvent page-view event on construction, carrying the brand event id,
 * source type and service type passed in, with no version field.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class BrandEventPageViewEvent extends DeviceIdentity {
    public BrandEventPageViewEvent(String brandEventId, String sourceType, String serviceType) {
        super("BC_PageView_BrandEvent");
        Map<String, String> params = new HashMap<>();
        params.put("brand_event_id", brandEventId);
        params.put("source_type", sourceType);
        params.put("service_type", serviceType);
        setParams(params);
        sendEvent();
    }
}

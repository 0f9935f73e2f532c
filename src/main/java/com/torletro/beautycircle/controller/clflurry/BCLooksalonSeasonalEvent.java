/*
 * Sends one BC_Looksalon_Seasonal analytics event as soon as it is constructed, carrying the
 * operation, event id, type name and a fixed schema version of 1.
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

public class BCLooksalonSeasonalEvent extends DeviceIdentity {
    public BCLooksalonSeasonalEvent(String operation, String eventId, String typeName) {
        super("BC_Looksalon_Seasonal");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        params.put("event_id", eventId);
        params.put("typeName", typeName);
        params.put("ver", "1");
        setParams(params);
        sendEvent();
    }
}

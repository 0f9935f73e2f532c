/*
 * Building the object sends a BC_Horoscope event whose only fields are the operation and ver "1".
 */
package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.AnalyticsEvent;

import java.util.HashMap;
import java.util.Map;

/** The horoscope page shown, or its banner scrolled. */
public class HoroscopeEvent extends AnalyticsEvent {

    public HoroscopeEvent(String operation) {
        super("BC_Horoscope");
        Map<String, String> parameters = new HashMap<>();
        parameters.put("operation", operation);
        parameters.put("ver", "1");
        setParameters(parameters);
        send();
    }
}

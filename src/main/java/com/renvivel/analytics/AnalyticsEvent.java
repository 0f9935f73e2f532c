package com.renvivel.analytics;

import com.renvivel.ycf.clflurry.BaseFlurryEvent;

import java.util.Map;

/**
 * Base of the beauty-circle analytics events: the app's event base, with the parameter setter
 * under the name these events call. send() logs the event.
 */
public class AnalyticsEvent extends BaseFlurryEvent {

    public AnalyticsEvent(String eventName) {
        super(eventName);
    }

    protected void setParameters(Map<String, String> parameters) {
        addCommonParams(parameters);
    }
}

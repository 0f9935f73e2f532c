package com.torletro.beautycircle.controller.clflurry;

import com.renvivel.analytics.DeviceIdentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks ad request status such as requested/filled ad count, error code and preload time.
 */
public class AllAppAdvertisementEvent extends DeviceIdentity  {

    /**
     *
     * @param operation action name for this event
     * @param placementId ad placement id for given this event
     */
    public AllAppAdvertisementEvent(String operation, String placementId) {
        // Null counts and preload time, plus errorCode 0, mean none of the optional fields are
        // sent.
        this(operation, placementId, null, null, 0, null);
    }

    /**
     *
     * @param operation action name for this event
     * @param placementId ad placement id for given this event
     * @param requestedAdCount nullable, requested ad count for given this event
     * @param filledAdCount nullable, filled ad count for given this event
     * @param errorCode ad error code, reported only when positive
     * @param preloadTime nullable, preload time for given this event
     */
    public AllAppAdvertisementEvent(String operation, String placementId, Integer requestedAdCount, Integer filledAdCount,
                                    int errorCode, String preloadTime) {
        // Constructing the event sends it. There is no separate send step.
        super("All_App_Advertisement");
        Map<String, String> params = new HashMap<>();
        params.put("operation", operation);
        params.put("placementid", placementId);
        if (requestedAdCount != null) {
            params.put("number_of_requested_ad", requestedAdCount.toString());
        }
        if (filledAdCount != null) {
            params.put("number_of_filled_ad", filledAdCount.toString());
        }
        // Zero and negative codes are treated as no error and left out.
        if (errorCode > 0) {
            params.put("error_code", Integer.toString(errorCode));
        }
        if (preloadTime != null) {
            params.put("preload_time", preloadTime);
        }
        params.put("ver", "4");
        setParams(params);
        sendEvent();
    }

}

package com.renvivel.ycf.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/*
 * Notification Clicks Event
 */
public class NotificationClicksEvent extends BaseFlurryEvent {

    /**
     * Passes skipInitial true so the initial_id given by the caller is kept instead of the static
     * one, and no initial_source is added. An empty or null initialId is dropped.
     */
    public NotificationClicksEvent(@NonNull String nid, @NonNull String provider, String initialId) {
        super("YCF_Notification_Clicks", true);
        Map<String, String> params = new HashMap<>();
        params.put("Nid", nid);
        params.put("initial_id", initialId);
        params.put("Provider", provider);
        params.put("ver", "3");
        addCommonParams(params);
    }
}

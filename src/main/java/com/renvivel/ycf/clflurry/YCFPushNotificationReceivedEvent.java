/*
 * Builds the push-received event from either the local Provider enum or the library's
 * PfPushProvider; both constructors reduce the provider to its constant name and call putFields,
 * so both paths log the same field set.
 */
package com.renvivel.ycf.clflurry;

import com.pf.common.push.PfPushProvider;

import java.util.HashMap;
import java.util.Map;

public class YCFPushNotificationReceivedEvent extends BaseFlurryEvent {
    public YCFPushNotificationReceivedEvent(String nId, Provider provider, String initialId, String filteredReason) {
        super("YCF_PushNotificationReceived", true);

        putFields(nId, provider.name(), initialId, filteredReason);
    }

    public YCFPushNotificationReceivedEvent(String nId, PfPushProvider provider, String initialId, String filteredReason) {
        super("YCF_PushNotificationReceived", true);

        putFields(nId, provider.name(), initialId, filteredReason);
    }

    /**
     * Values go in as given, so null arguments become null map values; ver is always 2 for this
     * event.
     */
    private void putFields(String nId, String provider, String initialId, String filteredReason) {
        Map<String, String> fields = new HashMap<>();

        fields.put("Nid", nId);
        fields.put("Provider", provider);

        fields.put("initial_id", initialId);

        fields.put("filteredReason", filteredReason);

        fields.put("ver", "2");

        addCommonParams(fields);
    }

    public enum Provider {
        GOOGLE,
        BAIDU,
        RuleBased
    }
}

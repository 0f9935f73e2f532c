/*
 * Reports that a push notification was shown, with its nid, provider, initial id and an optional
 * filtered reason. Initial params are skipped so the caller's initial_id stands.
 */
package com.renvivel.ycf.clflurry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pf.common.push.PfPushProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Push Notification Show Event
 */
public class PushNotificationShowEvent extends BaseFlurryEvent {

    /**
     * The provider enum constant's name() is used as the Provider value.
     */
    public PushNotificationShowEvent(@NonNull String nid, @NonNull PfPushProvider provider, @NonNull String initialId, @Nullable String filteredReason) {
        super("YCF_PushNotificationShow", true);
        setShowParams(nid, provider.name(), initialId, filteredReason);
    }

    /**
     * A null filteredReason goes into the map but is then removed by addCommonParams, since
     * TextUtils.isEmpty(null) is true.
     */
    private void setShowParams(@NonNull String nid, @NonNull String provider, @NonNull String initialId, @Nullable String filteredReason) {
        Map<String, String> params = new HashMap<>();
        params.put("Nid", nid);
        params.put("Provider", provider);
        params.put("initial_id", initialId);
        params.put("filteredReason", filteredReason);
        params.put("ver", "1");
        addCommonParams(params);
    }
}

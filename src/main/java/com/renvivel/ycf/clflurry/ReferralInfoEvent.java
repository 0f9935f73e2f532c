package com.renvivel.ycf.clflurry;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Event carrying the referral string in its "ReferralString" parameter.
 */
public class ReferralInfoEvent extends BaseFlurryEvent {

    /**
     * Constructs a ReferralInfoEvent with the referral string specified.
     *
     * @param referralString The content of the ReferralString parameter.
     */
    public ReferralInfoEvent(@NonNull final String referralString) {
        super("ReferralInfo");
        Map<String, String> params = new HashMap<String, String>();
        // An empty referral string is removed by addCommonParams, leaving only the common
        // parameters.
        params.put("ReferralString", referralString);
        addCommonParams(params);
    }
}

/*
 * Reads the stored registration id and registration type from BeautyCirclePreferences, logging
 * whether an id is present.
 */
package com.torletro.beautycircle.controller.registration;

import android.content.Context;

import com.torletro.beautycircle.BeautyCirclePreferences;
import com.pf.common.utility.Log;

public class RegistrationManager {
    private static int retryCount = 0;

    @Deprecated
    public static String getRegistrationId(final Context appContext) {
        // The context is ignored, so both overloads read the same preference.
        return getRegistrationId();
    }

    public static String getRegistrationId() {
        String registrationId = BeautyCirclePreferences.getInstance().getString("registration_id", "");
        // An empty value means no id is stored, and callers then get an empty string rather than
        // null.
        if (registrationId.isEmpty()) {
            Log.info("Registration not found.");
            registrationId = "";
        }
        else
            Log.info("registrationId=", registrationId);

        return registrationId;
    }

    public static String getRegistrationType() {
        // Defaults to "firebase" when no type is stored.
        return BeautyCirclePreferences.getInstance().getString("registration_type", "firebase");
    }
}

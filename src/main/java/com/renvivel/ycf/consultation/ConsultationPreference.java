/*
 * Keeps the consultation brand id, expiry time and test-server flag in one named preference file.
 * Unset values read as an empty id, an expiry of 0, which counts as expired, and false for the
 * test server. isConfigured reports whether the file holds any value at all.
 */
package com.renvivel.ycf.consultation;

import com.renvivel.ycf.Globals;
import com.pf.common.utility.NamedPreferences;

public enum ConsultationPreference {
    ;

    private static final NamedPreferences settings =
            new NamedPreferences(Globals.getInstance(), "YOUCAMFUN_CONSULTATION_SETTING");

    public static boolean isConfigured() {
        return settings.hasValues();
    }

    private static final String KEY_BRAND_ID = "BRAND_ID";

    public static String getBrandId() {
        return settings.getString(KEY_BRAND_ID, "");
    }

    public static void setBrandId(String value) {
        settings.putString(KEY_BRAND_ID, value);
    }

    private static final String KEY_EXPIRED_DATE = "EXPIRED_DATE";

    public static long getExpiredDate() {
        return settings.getLong(KEY_EXPIRED_DATE, 0);
    }

    public static void setExpiredDate(long value) {
        settings.putLong(KEY_EXPIRED_DATE, value);
    }

    private static final String KEY_USE_TEST_SERVER = "USE_TEST_SERVER";

    public static void setUseTestServer(boolean value) {
        settings.putBoolean(KEY_USE_TEST_SERVER, value);
    }

    public static boolean isUseTestServer() {
        return settings.getBoolean(KEY_USE_TEST_SERVER, false);
    }
}

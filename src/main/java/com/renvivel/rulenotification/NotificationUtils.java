/*
 * Small stateless helpers for the notification rules. They parse date strings, check for a Wi-Fi
 * connection and whether the user is actively on the device, and compare dotted version strings.
 * System services are looked up from the shared application context on every call.
 */
package com.renvivel.rulenotification;

import android.app.KeyguardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.pf.common.PfCommon;
import com.pf.common.utility.DateUtils;

import java.util.Date;

public class NotificationUtils
{
    /**
     * Accepts timestamps with or without seconds, and isUTC selects the zone used to read them.
     */
    public static Date parseDate(String dateString, boolean isUTC)
    {
        return DateUtils.parseAny(dateString, isUTC, "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm");
    }

    /**
     * Returns true only for an active, connected network of Wi-Fi type; any other connection type
     * returns false.
     */
    public static boolean isWifiConnected()
    {
        ConnectivityManager cm = (ConnectivityManager)PfCommon.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null)
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        else
        {
            return false;
        }
    }

    /**
     * The user counts as present only when the screen is interactive and the keyguard is not
     * locked. If a system service is unavailable, its check falls back to false.
     */
    public static boolean isUserPresent()
    {
        PowerManager pm = (PowerManager)PfCommon.getContext().getSystemService(Context.POWER_SERVICE);
        KeyguardManager km = (KeyguardManager)PfCommon.getContext().getSystemService(Context.KEYGUARD_SERVICE);

        boolean isScreenOn = false;
        if (pm != null)
            isScreenOn = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) ? pm.isInteractive() : pm.isScreenOn();

        boolean isLocked = false;
        if (km != null)
            isLocked = km.isKeyguardLocked();

        return isScreenOn && !isLocked;
    }

    /**
     * Compares dotted numeric versions part by part, treating missing parts as 0. So "1.2" equals
     * "1.2.0", and "1.10" is greater than "1.9". Any null argument returns -1, even when both are
     * null. A non-numeric part makes Integer.parseInt throw NumberFormatException.
     */
    public static int compareVersion(String version1, String version2)
    {
        if (version1 == null || version2 == null)
            return -1;

        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i = 0;

        for (int count = Math.max(vals1.length, vals2.length); i < count; ++i)
        {
            int iv = (i < vals1.length) ? Integer.parseInt(vals1[i]) : 0;
            int ik = (i < vals2.length) ? Integer.parseInt(vals2[i]) : 0;

            if (iv < ik)
                return -1;

            if (iv > ik)
                return 1;
        }

        return 0;
    }
}

/*
 * Reads device facts through the shared context from PfCommon: screen size in pixels, total memory
 * in kilobytes, and whether the maker is HTC.
 */
package com.pf.common.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.pf.common.PfCommon;

import java.util.Locale;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * The screen's pixels as "width x height", e.g. "1080x1920".
     */
    public static String getScreenSize() {
        DisplayMetrics metrics = PfCommon.getContext().getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static Long getTotalMemoryKb() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) PfCommon.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        // totalMem is in bytes, so dividing by 1024 gives kilobytes, e.g. 4294967296 becomes
        // 4194304.
        return info.totalMem / 1024;
    }

    public static boolean isHtcDevice() {
        // Lower-casing with Locale.US keeps the match independent of the device language. A null
        // manufacturer counts as not HTC.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).contains("htc");
    }
}

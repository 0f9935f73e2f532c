package com.renvivel.ycf.baidupush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the push settings that the manifest gives as application meta-data.
 */
public final class BaiduPushUtils {
    private BaiduPushUtils() {
    }

    /**
     * @return the meta-data value of the given name, or null when there is none
     */
    public static String getMetaValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

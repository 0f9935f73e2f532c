/*
 * Defines process-wide expiring caches kept in one named preference group, each under its own key
 * with a fixed or configured maximum age. The native ad cache is also tied to the build's version
 * name. clearAll clears the fun sticker, ID table and native ad caches in one pass.
 */
package com.renvivel.ycf.cache;

import com.google.common.collect.ImmutableList;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.pf.common.cache.ExpiringPreference;
import com.pf.common.utility.NamedPreferences;

import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CacheConfig {

    /**
     * Every cache shares this group, which is created from the Globals instance when the class is
     * first loaded.
     */
    private static final NamedPreferences cacheGroup = new NamedPreferences(Globals.getInstance(), "CacheUtils");

    /**
     * Sticker data expires after one day.
     */
    public static final ExpiringPreference funStickerCache = new ExpiringPreference.ExpiringPreferenceBuilder(cacheGroup, "FUN_STICKER_CACHE")
            .withMaxAge(1L, TimeUnit.DAYS)
            .build();

    /**
     * The ID table is kept for seven days.
     */
    public static final ExpiringPreference ycfIdTableCache = new ExpiringPreference.ExpiringPreferenceBuilder(cacheGroup, "YCF_ID_TABLE")
            .withMaxAge(7L, TimeUnit.DAYS)
            .build();

    // Falls back to 24 hours when no expiry time has been stored
    public static final ExpiringPreference nativeAdCache = new ExpiringPreference.ExpiringPreferenceBuilder(cacheGroup, "NATIVE_AD")
            .withMaxAge(PreferenceHelper.getNativeAdRequestExpiredTime() > 0L ? PreferenceHelper.getNativeAdRequestExpiredTime() : 24L, TimeUnit.HOURS)
            .withVersion(BuildInfo.getVersionName())
            .build();

    /**
     * Kept for one day; it is not in allCaches, so clearAll does not clear it.
     */
    public static final ExpiringPreference appWallImageCache = new ExpiringPreference.ExpiringPreferenceBuilder(cacheGroup, "APP_WALL_IMAGE")
            .withMaxAge(1L, TimeUnit.DAYS)
            .build();

    /**
     * This immutable list fixes which caches clearAll touches.
     */
    private static final List<ExpiringPreference> allCaches = ImmutableList.of(funStickerCache, ycfIdTableCache, nativeAdCache);

    public static void clearAll() {
        for (ExpiringPreference cache : allCaches) {
            cache.clear();
        }
    }
}

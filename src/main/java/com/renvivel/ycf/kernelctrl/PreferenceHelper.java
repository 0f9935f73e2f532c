/*
 * Keeps app settings in one named preference store, created once when the enum loads, and exposes
 * them through static typed getters and setters. Each feature accessor fixes a key string and a
 * default, then routes through the generic get/set methods, so every value lands in the same store
 * and a key used by two accessors shares one value. Some accessors add rules on top: recording a
 * new latest, server-pushed or history version resets the upgrade-dialog counters, time checks
 * compare stored epoch milliseconds with a threshold, and several counters use keys with a
 * version-derived suffix. The installation id is generated on first read and then reused until the
 * store is cleared.
 */
package com.renvivel.ycf.kernelctrl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renvivel.model.Model;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.clflurry.UInstallTrackEvent;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.utility.BannerUtils;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.pf.common.utility.NamedPreferences;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Declared as an enum with no constants, so it cannot be instantiated and serves only as a holder
 * for static accessors.
 */
public enum PreferenceHelper {

    ;

    /**
     * Built during class initialization from the application object returned by
     * Globals.getInstance(), so Globals must be ready before any method here is first called.
     */
    private static final NamedPreferences preferences = new NamedPreferences(Globals.getInstance(), "YOUCAMFUN_ANDROID_SETTING");


    /**
     * Sets boolean value.
     *
     * @param key   The name of the value to modify
     * @param value The new value
     */
    public static void setBoolean(@NonNull final String key, final boolean value) {
        // Every typed setter below writes straight through this shared store; the feature-specific
        // setters add only their key name.
        preferences.putBoolean(key, value);
    }

    /**
     * Returns boolean value that's under "key" name.
     *
     * @param key The name of the preference to retrieve
     * @return bool
     */
    public static boolean getBoolean(@NonNull final String key, final boolean defaultValue) {
        // The caller's default is returned when the key is absent; feature getters choose it, for
        // example true for events notifications.
        return (preferences.getBoolean(key, defaultValue));
    }


    /**
     * Sets an integer value.
     *
     * @param key   The name of the value to modify
     * @param value The new value
     */
    public static void setInt(@NonNull final String key, final int value) {
        preferences.putInt(key, value);
    }

    /**
     * Returns an integer value that's under "key" name.
     *
     * @param key The name of the preference to retrieve
     * @return int
     */
    public static int getInt(@NonNull final String key, final int defaultValue) {
        return (preferences.getInt(key, defaultValue));
    }

    /**
     * Sets a long value.
     *
     * @param key   The name of the value to modify
     * @param value The new value
     */
    public static void setLong(@NonNull final String key, final long value) {
        preferences.putLong(key, value);
    }

    /**
     * Returns a long value that's under "key" name.
     *
     * @param key The name of the preference to retrieve
     * @return long
     */
    public static long getLong(@NonNull final String key, final long defaultValue) {
        return (preferences.getLong(key, defaultValue));
    }

    /**
     * Sets a float value.
     *
     * @param key   The name of the value to modify
     * @param value The new value
     */
    public static void setFloat(@NonNull final String key, final float value) {
        preferences.putFloat(key, value);
    }

    /**
     * Returns a float value that's under "key" name
     *
     * @param key The name of the preference to retrieve
     * @return float
     */
    public static float getFloat(@NonNull final String key, final float defaultValue) {
        return (preferences.getFloat(key, defaultValue));
    }

    /**
     * Sets a string value.
     *
     * @param key   The name of the value to modify
     * @param value The new value
     */
    public static void setString(@NonNull final String key, @NonNull final String value) {
        preferences.putString(key, value);
    }

    /**
     * Returns a string value that's under "key" name
     *
     * @param key The name of the preference to retrieve
     */
    public static String getString(@NonNull final String key, @Nullable final String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    /**
     * The put* methods delegate to the matching set* methods, so both names write the same key in
     * the same way.
     */
    public static void putBoolean(@NonNull final String key, final boolean value) {
        setBoolean(key, value);
    }

    public static void putInt(@NonNull final String key, final int value) {
        setInt(key, value);
    }

    public static void putString(@NonNull final String key, @NonNull final String value) {
        setString(key, value);
    }

    /**
     * Removes every key in the store, including InstallationId, so the next getInstallationId call
     * creates and stores a fresh UUID.
     */
    public static void clearAll() {
        preferences.edit().clear().apply();
    }

    public static void setAdHours(long hours) {
        setLong("AD_HOURS", hours);
    }

    /**
     * This and the next few methods return or change exactly the same stored values as the methods
     * they call.
     */
    public static boolean isNotificationEnabled() {
        return isEventsNotificationEnabled();
    }

    public static boolean isBenchmarkNeeded() {
        return isGpuBenchmarkNeeded();
    }

    public static boolean isGpsEnabled() {
        return isCameraSettingGps();
    }

    public static void resetLargePhotoState() {
        clearApplyLargePhotoFailed();
    }

    /**
     * True when the store holds no keys at all, for example right after clearAll.
     */
    public static boolean isEmpty() {
        return preferences.getAll().isEmpty();
    }

    /**
     * Returns every stored entry keyed by preference name, with values of mixed types.
     */
    public static Map<String, ?> getAll() {
        return preferences.getAll();
    }

    @NonNull
    public static String getInstallationId(@Nullable final Context context) {
        String installationId;
        // If the key is absent from the shared store, a random UUID is generated and stored.
        // Otherwise the stored string is returned, or "" if it cannot be read. The context argument
        // is not used.
        if (preferences.contains("InstallationId")) {
            installationId = PreferenceHelper.getString("InstallationId", "");
        } else {
            installationId = UUID.randomUUID().toString();
            PreferenceHelper.setString("InstallationId", installationId);
        }

        return installationId;
    }

    /**
     * Delegates to getInstallationId, so it also creates and stores the id on first use.
     */
    @NonNull
    public static String fetchInstallationId(@Nullable final Context context) {
        return getInstallationId(context);
    }

    /**
     * Stores the id under MessageNId; the getter's argument is only the default used while nothing
     * is stored.
     */
    public static void setMessageNId(long updateNId) {
        setLong("MessageNId", updateNId);
    }

    public static long getMessageNId(long nId) {
        return getLong("MessageNId", nId);
    }

    /**
     * The key is used exactly as written here; readers and writers must use the same spelling to
     * share the value.
     */
    public static void setBaiduChannelId(@NonNull final String id) {
        setString("BaiduCahnnelID2", id);
    }

    @NonNull
    public static String getBaiduChannelId() {
        return getString("BaiduCahnnelID2", "");
    }

    @NonNull
    public static String getAppInitRequestUrl() {
        return getString("AppInitRequestURL", "");
    }

    public static void setAppInitRequestUrl(@Nullable String url) {
        setString("AppInitRequestURL", url);
    }

    public static void setBaiduUserId(@NonNull final String id) {
        setString("BaiduUserID2", id);
    }

    @NonNull
    public static String getBaiduUserId() {
        return getString("BaiduUserID2", "");
    }

    /**
     * When the category's query key is null or empty this returns false whatever default is passed
     * in, since no key exists to look up.
     */
    public static boolean getCategoryFlag(@NonNull CategoryType type, boolean flag) {
        String queryKey = type.getQueryKey();
        if (queryKey != null && queryKey.length() > 0)
            return getBoolean(queryKey, flag);
        return false;
    }

    /**
     * With a null or empty query key nothing is written, so a later getCategoryFlag for that type
     * keeps returning false.
     */
    public static void setCategoryFlag(@NonNull CategoryType type, boolean flag) {
        String queryKey = type.getQueryKey();
        if (queryKey != null && queryKey.length() > 0)
            setBoolean(queryKey, flag);
    }

    public static void setNoticeLastModified(long noticeLastModified) {
        setLong("NoticeLastModified", noticeLastModified);
    }

    public static long getNoticeLastModified(long defValue) {
        return getLong("NoticeLastModified", defValue);
    }

    /**
     * The context argument plays no part in the key; every caller shares the single
     * NoticeTotalCount value.
     */
    public static void setNoticeTotalCount(@Nullable final Context context, long count) {
        setLong("NoticeTotalCount", count);
    }

    public static long getNoticeTotalCount(@Nullable final Context context, long count) {
        return getLong("NoticeTotalCount", count);
    }

    @NonNull
    public static String getLanguageCode(@Nullable final Context context, @Nullable final String defValue) {
        return getString("LanguageCode", defValue);
    }

    public static void setLanguageCode(@NonNull final String languageCode) {
        setString("LanguageCode", languageCode);
    }

    /**
     * Stores the enum constant's toString() text, so getUInstallTrackStatus returns that text, or
     * an empty string if nothing was stored.
     */
    public static void setUInstallTrackStatus(@NonNull final UInstallTrackEvent.STATUS
                                                      status) {
        setString("UInstallTrackStatus", status.toString());
    }

    @NonNull
    public static String getUInstallTrackStatus() {
        return getString("UInstallTrackStatus", "");
    }

    /**
     * Builds one key per query name, for example queryName "frames" reads
     * "CollageCategory_LangCode_frames", so each collage category keeps its own language code.
     */
    public static String getCollageCategoryLangCode(@NonNull final Context context, @NonNull final String queryName, @NonNull final String defValue) {
        return getString("CollageCategory_LangCode_" + queryName, defValue);
    }

    public static void setCollageCategoryLangCode(@NonNull final Context context, @NonNull final
    String queryName, @NonNull final String
                                                          langCode) {
        setString("CollageCategory_LangCode_" + queryName, langCode);
    }

    public static boolean isCameraInfoCollected() {
        return PreferenceHelper.getBoolean("CameraInfoCollectedV2", false);
    }

    public static void setCameraInfoCollected(boolean flag) {
        PreferenceHelper.setBoolean("CameraInfoCollectedV2", flag);
    }

    public static String getSrNumberOri() {
        return getString("SRNumberOri", "");
    }

    public static void setSrNumberOri(final String serialNumber) {
        setString("SRNumberOri", serialNumber);
    }

    public static int getBokehQualityLevel(int defValue) {
        return getInt("BokehQualityLevel", defValue);
    }

    public static void setBokehQualityLevel(int value) {
        setInt("BokehQualityLevel", value);
    }

    public static String getSkuLocale(@Nullable final Context context, @NonNull final String defValue) {
        return getString("SkuLanguage", defValue);
    }

    public static void setSkuLocale(@Nullable final Context context, @NonNull final String locale) {
        setString("SkuLanguage", locale);
    }

    public static void setSkuUpdateTime(@Nullable final Context context, long time) {
        setLong("SkuStatusUpdateTime", time);
    }

    public static long getSkuUpdateTime(@Nullable final Context context, long defValue) {
        return getLong("SkuStatusUpdateTime", defValue);
    }

    public static String getAboutLatestVersion() {
        return getString("ABOUT_LATEST_VERSION", "");
    }

    /**
     * A null version is ignored. When a different version is recorded, the upgrade dialog counters
     * are reset first, so the dialog schedule starts again for the new version; storing the same
     * version again leaves them untouched.
     */
    public static void setAboutLatestVersion(String version) {
        if (version != null) {
            if (!version.equals(getAboutLatestVersion())) {
                clearUpgradeInfo();
            }
            setString("ABOUT_LATEST_VERSION", version);
        }
    }

    public static String getServerPushedUpgradeVersion() {
        return getString("SERVER_PUSHED_UPGRADE_VERSION", "");
    }

    /**
     * Follows the same rule as setAboutLatestVersion but under its own key, so a change in either
     * version resets the shared upgrade dialog counters.
     */
    public static void setServerPushedUpgradeVersion(String version) {
        if (version != null) {
            if (!version.equals(getServerPushedUpgradeVersion())) {
                clearUpgradeInfo();
            }
            setString("SERVER_PUSHED_UPGRADE_VERSION", version);
        }
    }

    /**
     * Reads the stored dialog count, with 0 when none has been recorded.
     */
    public static long getUpgradeTime() {
        return getLong("YCP_UPGRADE_DIALOG_TIMES", 0);
    }

    public static long getUpgradeTimestamp() {
        return getLong("YCP_UPGRADE_DIALOG_TIMESTAMP", 0);
    }

    /**
     * Both values are written together so the count and its timestamp stay in step.
     */
    public static void setUpgradeRecord(long times, long timestamp) {
        setLong("YCP_UPGRADE_DIALOG_TIMES", times);
        setLong("YCP_UPGRADE_DIALOG_TIMESTAMP", timestamp);
    }

    /**
     * Zeroing both values is how the three version-tracking methods restart the upgrade dialog
     * history.
     */
    public static void clearUpgradeInfo() {
        setLong("YCP_UPGRADE_DIALOG_TIMES", 0);
        setLong("YCP_UPGRADE_DIALOG_TIMESTAMP", 0);
    }

    public static boolean isApplyLargePhotoFailed() {
        return getBoolean("ApplyLargePhotoFailed", false);
    }

    /**
     * Set-only flag; the only way back to false is clearApplyLargePhotoFailed, also reached
     * through resetLargePhotoState.
     */
    public static void setApplyLargePhotoFailed() {
        setBoolean("ApplyLargePhotoFailed", true);
    }

    public static void clearApplyLargePhotoFailed() {
        setBoolean("ApplyLargePhotoFailed", false);
    }

    public static boolean isApplyLargePhotoFailedOnce() {
        return getBoolean("ApplyLargePhotoFailedOnce", false);
    }

    /**
     * No method in this enum resets this flag to false; only clearAll removes it.
     */
    public static void setApplyLargePhotoFailedOnce() {
        setBoolean("ApplyLargePhotoFailedOnce", true);
    }

    /**
     * Defaults to true, so the category upgrade counts as pending until clearUpgradeFileCategory
     * stores false.
     */
    public static boolean isUpgradeFileCategory() {
        return getBoolean("Upgrade_File_Category", true);
    }

    public static void clearUpgradeFileCategory() {
        setBoolean("Upgrade_File_Category", false);
    }

    public static boolean isInsertDefaultTemplateCategory() {
        return getBoolean("InsertDefaultTemplateCategory", false);
    }

    public static void setInsertDefaultTemplateCategory() {
        setBoolean("InsertDefaultTemplateCategory", true);
    }

    /**
     * The history is one string of versions joined by semicolons, oldest first, for example
     * "1.0;1.1;1.2".
     */
    private static final String VERSION_UPGRADE_HISTORY = "VERSION_UPGRADE_HISTORY";
    /**
     * Set to true when updateVersionHistory writes the first entry into an empty history.
     */
    private static boolean firstVersionAdded = false;

    public static String getVersionUpgradeHistory() {
        return getString(VERSION_UPGRADE_HISTORY, "");
    }

    /**
     * A null version is ignored. An empty history stores the version as its only entry; otherwise
     * the version is appended only when it differs, ignoring case, from the last entry.
     */
    public static void updateVersionHistory(String version) {
        if (version == null) {
            return;
        }
        String historyString = PreferenceHelper.getVersionUpgradeHistory();
        if (historyString.isEmpty()) {
            setString(VERSION_UPGRADE_HISTORY, version);
            Globals.logWithStack("[addVersionHistory] This is first version : " + version);
            firstVersionAdded = true;
        } else {
            // Locates the last entry. For "1.0;1.1" lastIndexOf gives 3 and idx becomes 4, so
            // lastVersion is "1.1"; for a single entry "1.0" lastIndexOf gives -1, idx becomes 0
            // and lastVersion is the whole string.
            int idx = historyString.lastIndexOf(";");
            idx = idx <= 0 ? 0 : idx + 1;
            String lastVersion = historyString.substring(idx, historyString.length());
            if (!lastVersion.equalsIgnoreCase(version)) {
                // A new version restarts the upgrade dialog counters before the history grows;
                // with history "1.0;1.1" and version "1.2" the stored result is "1.0;1.1;1.2".
                clearUpgradeInfo();
                historyString += ";" + version;
                setString(VERSION_UPGRADE_HISTORY, historyString);
                Globals.logWithStack("[addVersionHistory] History : " + historyString);
            }
        }
    }

    public static boolean isSampleDownloaded() {
        return getBoolean("Download_Sample_Source", false);
    }

    public static void setSampleDownloaded() {
        setBoolean("Download_Sample_Source", true);
    }

    public static boolean isCameraSettingGps() {
        return getBoolean("CAMERA_SETTING_GPS", false);
    }

    public static void setCameraSettingGps(boolean flag) {
        setBoolean("CAMERA_SETTING_GPS", flag);
    }

    public static boolean isIncCameraScreenBrightness() {
        return getBoolean("INC_CAMERA_SCREEN_BRIGHTNESS", false);
    }

    public static boolean isApplyEyeBlinkFailed() {
        return getBoolean("ApplyEyeBlinkFailed", false);
    }

    public static void clearApplyEyeBlinkFailed() {
        setBoolean("ApplyEyeBlinkFailed", false);
    }

    /**
     * On API levels below 23 nothing happens. From 23 on, if coarse location permission is not
     * granted while the GPS camera setting is on, the setting is switched off, after the toast is
     * shown when toast is non-null. A setting already off is left alone and no toast appears.
     */
    public static void checkLocationPermission(@NonNull Activity activity, String toast) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (isCameraSettingGps()) {
                    if (toast != null) {
                        Globals.showToast(toast);
                    }
                    setCameraSettingGps(false);
                }
            }
        }
    }

    /**
     * Writes only when countryCode is non-null; getCountryCode and getCachedCountryCode both read
     * back this same value.
     */
    public static void setCountryCode(@NonNull String countryCode) {
        if (countryCode != null) {
            setString("KEY_PREVIOUS_COUNTRY_CODE", countryCode);
        }
    }

    public static String getPreviousCountryCode() {
        return getString("KEY_PREVIOUS_COUNTRY_CODE", "");
    }

    public static String getCountryCode() {
        return getPreviousCountryCode();
    }

    public static String getCachedCountryCode() {
        return getPreviousCountryCode();
    }

    /**
     * Returns true when no request time is stored (default 0), after clearRequestTime, or when the
     * last request is at least the threshold old, so callers should call
     * updateLastRequestBannerImageTime after a request.
     */
    public static boolean shouldRequestBannerImage() {
        return isTimeExpired("LAST_REQUEST_BANNER_IMAGE_TIME", 0L, Globals.oneDayMillis);
    }

    public static void updateLastRequestBannerImageTime() {
        setLong("LAST_REQUEST_BANNER_IMAGE_TIME", System.currentTimeMillis());
    }

    public static void setBannerImageResult(String result) {
        setString("BANNER_IMAGE_RESULT", result);
    }

    /**
     * Parses the stored result string as JSON into a BannerImage; any exception while parsing is
     * swallowed and null is returned.
     */
    @Nullable
    public static BannerUtils.BannerImage getBannerImage() {
        String imageString = getString("BANNER_IMAGE_RESULT", "");
        BannerUtils.BannerImage bannerImage = null;
        try {
            bannerImage = Model.modelFromJsonString(BannerUtils.BannerImage.class, imageString);
        } catch (Exception ignored) {
        }
        return bannerImage;
    }

    /**
     * Storing 0 makes shouldRequestBannerImage return true on its next call.
     */
    public static void clearRequestTime() {
        setLong("LAST_REQUEST_BANNER_IMAGE_TIME", 0L);
    }

    /**
     * Returns false only when the stored time is positive, lies in the past, and is less than
     * threshold milliseconds ago. Example with threshold 86,400,000: a value stored one hour ago
     * gives delta 3,600,000, which is below it, so the result is false; a value stored 25 hours
     * ago, a stored 0, or a stored time not earlier than now all give true.
     */
    public static boolean isTimeExpired(String key, @NonNull Long defaultTime, @NonNull long threshold) {
        long storedValue = getLong(key, defaultTime);
        long currentTime = System.currentTimeMillis();
        if (storedValue > 0 && currentTime > storedValue) { // If storedValue <= 0, we think it would be expired
            long delta = currentTime - storedValue;
            if (delta < threshold) {
                return false;
            }
        }
        return true;
    }

    public static void setNativeAdRequestExpiredTime(long time) {
        PreferenceHelper.setLong("NATIVE_AD_REQUEST_EXPIRED_TIME", time);
    }

    /**
     * Returns -1 when no expiry time has been stored.
     */
    public static long getNativeAdRequestExpiredTime() {
        return PreferenceHelper.getLong("NATIVE_AD_REQUEST_EXPIRED_TIME", -1);
    }

    public static void setEventsNotificationStatus(boolean isEnabled) {
        PreferenceHelper.setBoolean("EVENTS_NOTIFICATION_STATUS", isEnabled);
    }

    /**
     * Defaults to true, so events notifications count as enabled until false is stored.
     */
    public static boolean isEventsNotificationEnabled() {
        return PreferenceHelper.getBoolean("EVENTS_NOTIFICATION_STATUS", true);
    }

    /**
     * Returns true for a null or empty skuId, or when skuId does not occur as a substring of the
     * stored status string; this enum only reads that string and never writes it.
     */
    public static boolean shouldShowRemoveAdvanceFilterNew(String skuId) {
        return (skuId == null) || skuId.isEmpty() || !PreferenceHelper.getString("REMOVE_ADVANCE_FILTER_NEW_STATUS", "").contains(skuId);
    }

    /**
     * The stored flag is inverted: the benchmark counts as needed until setGpuBenchmarkDone stores
     * true.
     */
    public static boolean isGpuBenchmarkNeeded() {
        return !PreferenceHelper.getBoolean("HAD_RUN_GPU_BENCHMARK_1_2", false);
    }

    public static void setGpuBenchmarkDone() {
        PreferenceHelper.setBoolean("HAD_RUN_GPU_BENCHMARK_1_2", true);
    }

    public static void setSceneTemplateCopied() {
        PreferenceHelper.setBoolean("HAD_COPIED_SCENE_TEMPLATE_1_0", true);
    }

    /**
     * Uses the same inversion as the GPU benchmark flag; a copy is needed until
     * setSceneTemplateCopied runs.
     */
    public static boolean isSceneTemplateCopyNeeded() {
        return !PreferenceHelper.getBoolean("HAD_COPIED_SCENE_TEMPLATE_1_0", false);
    }

    private static final String HAS_RATE_THIS_APP = "HAS_RATE_THIS_APP";

    public static boolean hasRatedThisApp() {
        return PreferenceHelper.getBoolean(HAS_RATE_THIS_APP, false);
    }

    public static void setRatedThisApp() {
        PreferenceHelper.setBoolean(HAS_RATE_THIS_APP, true);
    }

    /**
     * Each counter getter and setter here reads and writes a key from Keys, so values are kept
     * separately for each version-derived suffix and start from 0 under a new one.
     */
    public static int getRateUsDialogShowedCount() {
        return PreferenceHelper.getInt(Keys.rateUsDialogShowedCountKey, 0);
    }

    public static void setRateUsDialogShowedCount(int count) {
        PreferenceHelper.setInt(Keys.rateUsDialogShowedCountKey, count);
    }

    public static int getFunCamPreviewCount() {
        return PreferenceHelper.getInt(Keys.funCamPreviewCountKey, 0);
    }

    public static void setFunCamPreviewCount(int count) {
        PreferenceHelper.setInt(Keys.funCamPreviewCountKey, count);
    }

    public static int getResultPageCount() {
        return PreferenceHelper.getInt(Keys.resultPageCountKey, 0);
    }

    public static void setResultPageCount(int count) {
        PreferenceHelper.setInt(Keys.resultPageCountKey, count);
    }

    public static int getDownloadTemplateCount() {
        return PreferenceHelper.getInt(Keys.downloadTemplateCountKey, 0);
    }

    public static void setDownloadTemplateCount(int count) {
        PreferenceHelper.setInt(Keys.downloadTemplateCountKey, count);
    }

    /**
     * The type name is upper-cased with Locale.US, so "gcm" reads key
     * "PUSH_NOTIFICATION_TOKEN_GCM" whatever the device locale, which keeps keys stable across
     * locales with unusual case rules.
     */
    public static String getPushNotificationToken(@NonNull String subscriptionTypeName) {
        return PreferenceHelper.getString("PUSH_NOTIFICATION_TOKEN_" + subscriptionTypeName.toUpperCase(Locale.US), "");
    }

    /**
     * Records that a capture was started by a click; isFunCamCaptureByClicked returns false until
     * this runs.
     */
    public static void onShutterClicked() {
        PreferenceHelper.setBoolean("FUN_CAM_CAPTURE_BY_CLICKED", true);
    }

    public static boolean isFunCamCaptureByClicked() {
        return PreferenceHelper.getBoolean("FUN_CAM_CAPTURE_BY_CLICKED", false);
    }

    /**
     * Holds key names that append BuildInfo.toMajorVersion of the current version code; they are
     * computed once when Keys first loads and stay fixed for the life of the process.
     */
    enum Keys {
        ;

        private static final String rateUsDialogShowedCountKey = "RATE_US_DIALOG_SHOWED_COUNT_" + BuildInfo.toMajorVersion(BuildInfo.getVersionCode());
        private static final String funCamPreviewCountKey = "FUN_CAM_PREVIEW_COUNT_" + BuildInfo.toMajorVersion(BuildInfo.getVersionCode());
        private static final String resultPageCountKey = "RESULT_PAGE_COUNT_" + BuildInfo.toMajorVersion(BuildInfo.getVersionCode());
        private static final String downloadTemplateCountKey = "DOWNLOAD_TEMPLATE_COUNT_" + BuildInfo.toMajorVersion(BuildInfo.getVersionCode());
    }
}

/*
 * Gathers a snapshot of account, device, storage, ad-counter, A/B test, upgrade, server and cache
 * details into four ordered string maps, then shows each map as a section of tappable rows.
 * onCreate sets the layout, calls collectDebugInfo to fill the static maps, and then calls
 * addInfoRows, which reads them; that order is required. The ad counters are public static fields
 * that this class only reads, at the moment the snapshot is taken. After the static rows are
 * added, a PromisedTask fetches notification counts and appends three more rows to the user
 * section. Tapping any row copies its value to the clipboard and shows it in a toast.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.NotificationNew;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.model.network.Key;
import com.torletro.beautycircle.model.network.NetworkApp;
import com.torletro.beautycircle.model.network.NetworkCase;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.uma.UMAUniqueID;
import com.torletro.you.chat.ChatEngine;
import com.renvivel.model.Model;
import com.pf.common.PfCommon;
import com.pf.common.android.DeviceUtils;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import w.PreferenceView;

public class SystemInfoActivity extends BaseActivity {

    // Largest pbuffer width over all EGL configs of the default display.
    public static int maxPbufferWidth() {
        // Uses the EGL10 API on the default display. eglInitialize must come before the config
        // queries, and the eglTerminate at the end releases the display again.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        int[] numConfig = new int[1];
        // This first call passes a null array only to learn the number of configs, which lands in
        // numConfig[0]. The next call fills an array of exactly that size.
        egl.eglGetConfigs(display, null, 0, numConfig);

        // Starts at 0, so a display that reports no configs yields 0.
        int maxWidth = 0;
        EGLConfig[] config = new EGLConfig[numConfig[0]];
        egl.eglGetConfigs(display, config, numConfig[0], numConfig);

        int[] value = new int[1];
        // Keeps a running maximum in a reused one-element buffer. For example, configs reporting
        // 2048, 4096 and 0 give 4096.
        for (int i = 0; i < numConfig[0]; i++) {
            egl.eglGetConfigAttrib(display, config[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            if (maxWidth < value[0]) maxWidth = value[0];
        }

        egl.eglTerminate(display);
        return maxWidth;
    }

    /**
     * Each collectDebugInfo call replaces all four maps. LinkedHashMap keeps insertion order, and
     * that order becomes the row order on screen.
     */
    private static Map<String, String> accountInfo;
    private static Map<String, String> deviceInfo;
    private static Map<String, String> serverInfo;
    private static Map<String, String> adInfo;

    /**
     * trendingRequests and trendingFilled feed the fill-rate row. trendingRefillCount starts at -1
     * and shows as "-1" until something assigns it.
     */
    public static int trendingRequests = 0;
    public static int trendingFilled = 0;
    public static int trendingCountC = 0;
    public static int trendingCountD = 0;
    public static int trendingShowCount = 0;
    public static int trendingCurrentIndex = 0;
    public static int trendingRefillCount = -1;
    public static int trendingLastIndex = -1;
    /**
     * Has no initial value, so the "Trending Placement ID" row reads "null" until it is set.
     */
    public static String placementId;
    public static String lastPlacementId = "";

    /**
     * These counters feed the "You" rows in the same way as the trending ones, except that the
     * "You" placement id comes from a string resource.
     */
    public static int youRequests = 0;
    public static int youCountK = 0;
    public static int youFilled = 0;
    public static int youShowCount = 0;
    public static int youRefillCount = 0;

    /**
     * Rebuilds every map from current global state, with no caching between calls. The EGL setup
     * and the cache-size measurements run synchronously on the caller's thread. The activity
     * supplies resources, the window and display metrics.
     */
    public static void collectDebugInfo(Activity activity) {
        accountInfo = new LinkedHashMap<>();
        deviceInfo = new LinkedHashMap<>();
        serverInfo = new LinkedHashMap<>();
        adInfo = new LinkedHashMap<>();
        String token = AccountManager.getAccountToken();
        UserInfo userInfo = AccountManager.getCurrentUser();
        // A missing account source becomes null here and is later shown as "[null]".
        String accountSource = AccountManager.getAccountSource() == null ? null : AccountManager.getAccountSource().name();
        // When logged in, each nullable field is shown as "[null]" instead of being dereferenced.
        // When logged out, the section holds a single "Login" row reading "logout".
        if (userInfo != null) {
            accountInfo.put("Login", String.format(Locale.US, "%d", userInfo.id));
            accountInfo.put("Name", String.format(Locale.US, "%s", (userInfo.displayName == null) ? "[null]" : userInfo.displayName));
            accountInfo.put("Region", String.format(Locale.US, "%s", (userInfo.region == null) ? "[null]" : userInfo.region));
            accountInfo.put("Source", String.format(Locale.US, "%s", (accountSource == null) ? "[null]" : accountSource));
            accountInfo.put("Avatar Url", String.format(Locale.US, "%s", (userInfo.avatarUrl == null) ? "[null]" : userInfo.avatarUrl.toString()));
            accountInfo.put("Gender", String.format(Locale.US, "%s", (userInfo.gender == null) ? "[null]" : userInfo.gender));
            accountInfo.put("Region", String.format(Locale.US, "%s", (userInfo.region == null) ? "[null]" : userInfo.region));
            accountInfo.put("Follower Count", String.format(Locale.US, "%s", (userInfo.followerCount == null) ? "[null]" : userInfo.followerCount.toString()));
            accountInfo.put("Following Count", String.format(Locale.US, "%s", (userInfo.followingCount == null) ? "[null]" : userInfo.followingCount.toString()));
            accountInfo.put("Email", String.format(Locale.US, "%s", (userInfo.email == null) ? "[null]" : userInfo.email));
        } else {
            accountInfo.put("Login", "logout");
        }
        deviceInfo.put("Version", String.format(Locale.US, "%s", activity.getResources().getString(R.string.BC_BUILD_NUMBER)));
        deviceInfo.put("UMA ID", String.format(Locale.US, "%s", UMAUniqueID.getId(PfCommon.getContext())));
        deviceInfo.put("Android", String.format(Locale.US, "%s (SDK %d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        deviceInfo.put("Model", String.format(Locale.US, "%s", Build.MODEL));
        deviceInfo.put("Vendor", String.format(Locale.US, "%s", Build.MANUFACTURER));
        deviceInfo.put("CPU", String.format(Locale.US, "%s", Build.CPU_ABI));
        int glMaxSize = SystemInfoActivity.maxPbufferWidth();
        // The one pbuffer width is shown as both dimensions; for example, 4096 gives "4096 x
        // 4096".
        deviceInfo.put("OpenGL", String.format(Locale.US, "%d x %d", glMaxSize, glMaxSize));
        // Total memory arrives in KB, and integer division by 1024 gives MB. %,d adds US digit
        // grouping: 3,906,250 KB becomes 3814, shown as "3,814 MB".
        deviceInfo.put("TotalRAM", String.format(Locale.US, "%,d MB", DeviceUtils.getTotalMemoryKb().intValue() / 1024));
        // Each storage row is "free/total" in units of 1024^3 bytes with two decimals. For
        // example, 5,368,709,120 bytes free of 34,359,738,368 gives "5.00/32.00". A null directory
        // counts as 0 through freeBytes and totalBytes, which gives "0.00/0.00".
        deviceInfo.put("SD Storage", String.format(Locale.US, "%.2f", freeBytes(android.os.Environment.getExternalStorageDirectory()) / 1073741824.0) + "/" + String.format(Locale.US, "%.2f", totalBytes(android.os.Environment.getExternalStorageDirectory()) / 1073741824.0));
        deviceInfo.put("External Storage", String.format(Locale.US, "%.2f", freeBytes(PfCommon.getContext().getExternalFilesDir(null)) / 1073741824.0) + "/" + String.format(Locale.US, "%.2f", totalBytes(PfCommon.getContext().getExternalFilesDir(null)) / 1073741824.0));
        deviceInfo.put("Internal Storage", String.format(Locale.US, "%.2f", freeBytes(android.os.Environment.getDataDirectory()) / 1073741824.0) + "/" + String.format(Locale.US, "%.2f", totalBytes(android.os.Environment.getDataDirectory()) / 1073741824.0));
        DisplayMetrics dm = new DisplayMetrics();
        // Pixel sizes come from the default display of this activity's window, while density comes
        // from the resources' display metrics.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        deviceInfo.put("ScreenRes", String.format(Locale.US, "%dx%d", dm.heightPixels, dm.widthPixels));
        float density = activity.getResources().getDisplayMetrics().density;
        deviceInfo.put("ScreenDensity", String.format(Locale.US, "%.2f", density));
        deviceInfo.put("ScreenDpi", String.format(Locale.US, "%s", ResourceUtils.getDensityBucket(activity)));
        // Pixels divided by density, truncated toward zero. For example, 1080 px at density 2.625
        // is 411.4, shown as "w411dp".
        deviceInfo.put("LogicalWidth", String.format(Locale.US, "w%ddp", (int) (dm.widthPixels / density)));
        // Converts the pixel size that R.dimen.f360dp resolves to on this device back to dp using
        // the same density.
        deviceInfo.put("UsingWidth", String.format(Locale.US, "w%ddp", (int) (ResourceUtils.getDimensionPixelSize(R.dimen.f360dp) / density)));
        deviceInfo.put("SystemCountry", String.format(Locale.US, "%s", Locale.getDefault().toString()));
        String googlePlayServiceVersion = PackageUtils2.getGmsVersion();
        deviceInfo.put("Play Service", String.format(Locale.US, "%s", googlePlayServiceVersion));
        // Reports whether the package "com.android.vending" is enabled, as "true" or "false".
        deviceInfo.put("Play Store Installed", Boolean.toString(PackageUtils2.isAppEnabled(PfCommon.getContext(), "com.android.vending")));
        deviceInfo.put("WebView Version", String.format(Locale.US, "%s", PackageUtils2.getWebViewVersion()));
// last request states
        float trendingFillRate = (trendingRequests > 0 ? ((float) trendingFilled / trendingRequests) : 0) * 100.0f;
        adInfo.put("Trending Placement ID", String.format(Locale.US, "%s", placementId));
        adInfo.put("Trending Fill Rate", String.format(Locale.US, "%.1f%% (%d/%d)", trendingFillRate, trendingFilled, trendingRequests));
        adInfo.put("Trending Show", String.format(Locale.US, "%d", trendingShowCount));
        adInfo.put("Trending Current Idx", String.format(Locale.US, "%d", trendingCurrentIndex));
        adInfo.put("Trending Refill", String.format(Locale.US, "%d", trendingRefillCount));
        float youFillRate = (youRequests > 0 ? ((float) youFilled / youRequests) : 0) * 100.0f;
        adInfo.put("You Placement ID", String.format(Locale.US, "%s", PfCommon.getContext().getString(R.string.bc_fb_placement_id_notification_you)));
        adInfo.put("You Fill Rate", String.format(Locale.US, "%.1f%% (%d/%d)", youFillRate, youFilled, youRequests));
        adInfo.put("You Show", String.format(Locale.US, "%d", youShowCount));
        adInfo.put("You Refill", String.format(Locale.US, "%d", youRefillCount));
// abtest
        String testId = (NetworkCase.caseIds != null) ? Model.listToJsonArray(NetworkCase.caseIds).toString() : "null";
        adInfo.put("ABTest TestId", String.format(Locale.US, "%s", testId));
        String cases = (NetworkCase.cases != null) ? Model.listToJsonArray(NetworkCase.cases).toString() : "null";
        adInfo.put("ABTest GroupId", String.format(Locale.US, "%s", cases));
// upgrade
        Long uTimes = BeautyCirclePreferences.getInstance().getLong("UPGRADE_DIALOG_TIMES", 0);
        adInfo.put("Upgrade Times", String.format(Locale.US, "%s", uTimes));
        Long uTimestamp = BeautyCirclePreferences.getInstance().getLong("UPGRADE_DIALOG_TIMESTAMP", 0);
        adInfo.put("Upgrade Timestamp", String.format(Locale.US, "%s", uTimestamp));
        // This row is added only after a status response exists; otherwise the key is absent from
        // the section.
        if (NetworkApp.statusResponse != null)
            adInfo.put("Upgrade Response", String.format(Locale.US, "%s", NetworkApp.statusResponse.upgradeInfo));
//fbads
        if (ApiClient.initMisc == null)
            adInfo.put("Init.misc","null");
        else {
            // Two named ad configs are listed in a fixed order. Each shows as "adOffset, adLimit"
            // (offset 3 and limit 10 give "3, 10"), or "null" when that config is missing.
            Map<String, Key.Init.Response.FbAd> fbAdMap = new LinkedHashMap<>();
            fbAdMap.put("Waterfall FbAd", ApiClient.initMisc.fbAd);
            fbAdMap.put("Notification FbAd", ApiClient.initMisc.fbAd_01);
            for (Map.Entry<String, Key.Init.Response.FbAd> single : fbAdMap.entrySet()) {
                if (single.getValue() == null)
                    adInfo.put(single.getKey(),"null");
                else
                    adInfo.put(single.getKey(),
                            String.format(Locale.US, "%d, %d", fbAdMap.get(single.getKey()).adOffset, fbAdMap.get(single.getKey()).adLimit));
            }
        }
// server
        serverInfo.put("ServerType", String.format(Locale.US, "%s", BcLib.getServerMode()));
        // The URL is resolved for the same server mode shown in the row above. The token row
        // follows and reads "[null]" when there is no token.
        serverInfo.put("ServerUrl", String.format(Locale.US, "%s", ApiClient.ServerNameProvider.getServerUrl(BcLib.getServerMode())));
        serverInfo.put("Token", String.format(Locale.US, "%s", (token == null) ? "[null]" : token));
// cache size
        File internalCacheDir = PfCommon.getContext().getCacheDir();
        // Bytes are divided by 1024*1024 and printed with two decimals; for example, 15,728,640
        // bytes gives "15.00MB".
        String internalCacheString = String.format(Locale.US, "%.2fMB", FileUtils2.getSize(internalCacheDir) / (1024 * 1024.0));
        serverInfo.put("Internal Cache", String.format(Locale.US, "%s", internalCacheString));

        // Measures only the "image_manager_disk_cache" subfolder of the internal cache directory.
        File glideDiskCacheDir = new File(PfCommon.getContext().getCacheDir(), "image_manager_disk_cache");
        String glideCacheString = String.format(Locale.US, "%.2fMB", FileUtils2.getSize(glideDiskCacheDir) / (1024 * 1024.0));
        serverInfo.put("Glide Cache", String.format(Locale.US, "%s", glideCacheString));

        // The web cache location comes from WebViewerActivity and is measured the same way as the
        // other caches.
        File wvCacheDir = WebViewerActivity.getWebCacheDir(PfCommon.getContext());
        String wvCacheString = String.format(Locale.US, "%.2fMB", FileUtils2.getSize(wvCacheDir) / (1024 * 1024.0));
        serverInfo.put("Web Cache", String.format(Locale.US, "%s", wvCacheString));

        File externalCacheDir = PfCommon.getContext().getExternalCacheDir();
        String externalCacheString = String.format(Locale.US, "%.2fMB", FileUtils2.getSize(externalCacheDir) / (1024 * 1024.0));
        serverInfo.put("External Cache", String.format(Locale.US, "%s", externalCacheString));
    }

    /**
     * The four section containers are looked up in onCreate after the layout is set, and
     * addInfoItem appends rows to them.
     */
    protected LinearLayout deviceInfoList;
    protected LinearLayout serverInfoList;
    protected LinearLayout userInfoList;
    protected LinearLayout adInfoList;
    /**
     * Must be assigned before addInfoRows runs, because addInfoItem inflates with it.
     */
    protected LayoutInflater layoutInflater;

    /**
     * The order matters. The layout must be set before findViewById, collectDebugInfo must fill
     * the static maps before addInfoRows reads them, and layoutInflater must be assigned before
     * any row is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared before setContentView, and the title is then set explicitly at the end of this
        // method.
        autoSetupTopBar = false;
        setContentView(R.layout.bc_activity_system_info);
        collectDebugInfo(this);
        deviceInfoList = (LinearLayout) findViewById(R.id.list_device_info);
        serverInfoList = (LinearLayout) findViewById(R.id.list_server_info);
        userInfoList = (LinearLayout) findViewById(R.id.list_user_info);
        adInfoList = (LinearLayout) findViewById(R.id.list_ad_info);

        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        addInfoRows();
        setTopBarTitle(R.string.bc_developer_system_info);
    }

    /**
     * One listener is shared by every row. It ignores views that are not a PreferenceView or that
     * have no value, and it copies only when the clipboard service is available.
     */
    private final View.OnClickListener copyClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof PreferenceView)) {
                return;
            }

            PreferenceView preference = (PreferenceView)v;
            CharSequence value = preference.getValue();
            if (value == null) {
                return;
            }
            ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Creates an unlabeled plain-text clip of the value; the toast then shows the same
                // text.
                ClipData clip = ClipData.newPlainText(null, value.toString());
                clipboard.setPrimaryClip(clip);
                ToastUtils.showText(value.toString());
            }
        }
    };

    /**
     * Builds a row carrying the title, the value and the copy listener, and appends it to the end
     * of owner.
     */
    protected View addInfoItem(String t, String v, LinearLayout owner) {
        View view = layoutInflater.inflate(R.layout.bc_system_info_item,owner,false);
        // InfoRowView fixes the row layout, and build() turns the configured builder into the
        // added view.
        View rowView = new InfoRowView(this)
                .setTitle(t)
                .setValue(v)
                .setClickListener(copyClickListener)
                .build()
        ;
        owner.addView(rowView);
        return view;
    }

    /**
     * Sections are filled in the order device, server, account, ad, each following its map's
     * insertion order. The notification load starts only after the account rows exist, so its rows
     * land after them.
     */
    protected void addInfoRows() {
        for (Map.Entry<String, String> singleInfo: SystemInfoActivity.deviceInfo.entrySet()) {
            addInfoItem(singleInfo.getKey(), singleInfo.getValue(), deviceInfoList);
        }

        for (Map.Entry<String, String> singleInfo: SystemInfoActivity.serverInfo.entrySet()) {
            addInfoItem(singleInfo.getKey(), singleInfo.getValue(), serverInfoList);
        }

        for (Map.Entry<String, String> singleInfo: SystemInfoActivity.accountInfo.entrySet()) {
            addInfoItem(singleInfo.getKey(), singleInfo.getValue(), userInfoList);
        }

        for (Map.Entry<String, String> singleInfo: SystemInfoActivity.adInfo.entrySet()) {
            addInfoItem(singleInfo.getKey(), singleInfo.getValue(), adInfoList);
        }

        loadNotificationCounts();
    }

    private void loadNotificationCounts() {
        // run produces a NotificationNew, or null, and then passes that result to onDone.
        new PromisedTask<Void, Void, NotificationNew>() {
            @Override
            protected NotificationNew run(Void param) {
                NotificationNew notificationNew = null;

                String token = AccountManager.getAccountToken();
                UserInfo userInfo = AccountManager.getCurrentUser();
                // Fetches only when there is a non-empty token and a current user; otherwise run
                // returns null and no rows are added.
                if (!TextUtils.isEmpty(token) && userInfo != null) {
                    try {
                        // get() waits for the request to finish inside run. Any exception is
                        // printed and leaves the result null.
                        notificationNew = CircleRequestApi.getNotificationNew(userInfo.id).get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return notificationNew;
            }

        }
                .start(null)
                .then(new PromisedTask.PromisedTaskCallback() {
                    @Override
                    protected void onDone(Object data) {
                        showNotificationCounts((NotificationNew) data);
                    }

                    protected void showNotificationCounts(NotificationNew data) {
                        // Null means there was no login or the request failed, so nothing is
                        // appended.
                        if (data == null) {
                            return;
                        }

                        Map<String, String> notificationCount = new LinkedHashMap<>();
                        int chatNotifyCount = 0;
                        // The chat count stays 0 when chat is disabled; otherwise it is the
                        // engine's unread count for argument 0L.
                        if (ApiClient.isChatEnabled()) {
                            chatNotifyCount = ChatEngine.getInstance().getUnreadCount(0L);
                        }

                        notificationCount.put("People Notify Count", Long.toString(data.countFriend));
                        notificationCount.put("You Notify Count", Long.toString(data.countYou));
                        notificationCount.put("Chat Notify Count", Integer.toString(chatNotifyCount));

                        // Appends the three count rows to the user section, after the account rows
                        // that are already there.
                        for (Map.Entry<String, String> singleInfo : notificationCount.entrySet()) {
                            addInfoItem(singleInfo.getKey(), singleInfo.getValue(), userInfoList);
                        }
                    }
                });
    }

    /**
     * A PreferenceView builder whose constructor sets the row layout to bc_preference_view.
     */
    public static class InfoRowView extends PreferenceView.Builder {
        public InfoRowView(Context context) {
            super(context);
            setLayoutRes(R.layout.bc_preference_view);
        }
    }

    /** Free bytes of the storage holding a folder; 0 when there is none. */
    private static long freeBytes(java.io.File dir) {
        return dir == null ? 0L : dir.getUsableSpace();
    }

    /**
     * Returns the total size of the partition holding dir, or 0 for null, mirroring freeBytes.
     */
    private static long totalBytes(java.io.File dir) {
        return dir == null ? 0L : dir.getTotalSpace();
    }
}

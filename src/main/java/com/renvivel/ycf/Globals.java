/*
 * Serves as the process-wide application object and a store of shared state and helpers for the
 * whole app. onCreate sets the static instance that the static helpers reach through getInstance.
 * Then, only in the main process, it sets up logging and crash reporting, counts launches, starts
 * analytics, schedules a background database upgrade and wires push notifications; initSdks later
 * runs a second set-up exactly once. The instance also carries editor session state that
 * activities read and write directly, such as rotation and crop, the current view, cached bitmaps,
 * effect maps and paged template-id caches. Face model files are copied from assets into private
 * storage and checked by MD5, and the check result is remembered per app version in preferences.
 */
package com.renvivel.ycf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.model.network.NetworkApp;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.GdprManager;
import com.torletro.uma.UMA;
import com.torletro.uma.UMAUniqueID;
import com.torletro.uma.countly.listener.UmaEventListener;
import com.torletro.youperfect.jniproxy.JniBridge;
import com.facebook.FacebookSdk;
import com.getkeepsafe.relinker.ReLinker;
import com.renvivel.rulenotification.NotificationNetworkReceiver;
import com.renvivel.rulenotification.NotificationScheduler;
import com.renvivel.ycf.utility.VersionUtils;
import com.renvivel.ycf.activity.CollageViewActivity;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.activity.LauncherActivity;
import com.renvivel.ycf.activity.PermissionActivity;
import com.renvivel.ycf.baidupush.BaiduPushUtils;
import com.renvivel.ycf.bootstrap.AppComponents;
import com.renvivel.ycf.clflurry.BaseFlurryEvent;
import com.renvivel.ycf.clflurry.CLFlurryAgentHelper;
import com.renvivel.ycf.clflurry.CountlyEventListener;
import com.renvivel.ycf.clflurry.IdTableEvent;
import com.renvivel.ycf.database.more.template.CollageFrameTemplate;
import com.renvivel.ycf.database.more.template.TemplateCategoryDb;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.funcamdatabase.downloadfailedlog.DownloadFailedLog;
import com.renvivel.ycf.funcamdatabase.downloadfailedlog.DownloadFailedLogDao;
import com.renvivel.ycf.kernelctrl.ContentAwareFill;
import com.renvivel.ycf.kernelctrl.DianaHelper;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.SmartFocusHelper;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.FragmentRegistry;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.future.AppInfoRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CancellableRunnable;
import com.renvivel.ycf.kernelctrl.networkmanager.task.InitResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateIdListResponse;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.push.PushListener;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.ContentDeleter;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.FetchAdvertisingId;
import com.renvivel.ycf.utility.FileUtils2;
import com.renvivel.ycf.utility.LocationHelper;
import com.renvivel.ycf.utility.StorageMonitor;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.utility.ads.AdNetworkType;
import com.renvivel.ycf.utility.model.AdvanceEffectSetting;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceDataCenter;
import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectUtility;
import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectSettingParser.ParsedEffect;
import com.pf.common.NativeEngine;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperMode;
import com.pf.common.android.DeviceUtils;
import com.pf.common.android.ReceiverUtils;
import com.pf.common.debug.LogTimer;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.push.PfPushManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.NamedPreferences;
import com.util.weak.collect.IdentityWeakMap;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses the multidex application, so the framework creates one instance per process and calls
 * onCreate before any activity starts. Static helpers that call getInstance before onCreate has
 * run get a null instance.
 */
public final class Globals extends MultiDexApplication {

    private static final String TAG = "Globals";

    static {
        // Glide keeps its request in an id tag, so the views' plain tags stay free for the app's own (the feed rows tag their cover with its post).
        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);
    }
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
    public static final String lineSeparator = System.getProperty("line.separator");
    public static final String fileSeparator = File.separator;
    /**
     * Assigned at the very start of onCreate in every process, before the main-process check, so
     * getInstance also works in secondary processes.
     */
    private static Globals instance;
    /**
     * Works with betaChecked as a one-time cache for isBetaBuild: once betaChecked is true, the
     * string resource is not read again.
     */
    private static boolean cachedBetaBuild;
    private static boolean betaChecked;
    /**
     * Each launch counter holds the persisted total read during onCreate, and that total already
     * includes the current launch.
     */
    private static int launcherCount;
    private static int featureLauncherCount;
    /**
     * Overwritten in onCreate from a string resource. The true default survives only in secondary
     * processes or before onCreate reaches that step.
     */
    public static boolean pushEnabled = true;
    public static boolean baiduPushEnabled;
    public static boolean sharedFlag;
    /**
     * Loaded from preferences inside shouldUpgrade, so it only holds the stored value after that
     * method has run at least once.
     */
    public static long upgradePromptCount;
    /**
     * One day is 86,400,000 ms; shouldUpgrade uses it as the minimum gap between two optional
     * upgrade prompts.
     */
    public static final long oneDayMillis = TimeUnit.DAYS.toMillis(1);
    /**
     * Bound to the main looper when the class loads, so a post from any thread runs on the UI
     * thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending-runnable stack: queueRunnable pushes to the head and runPendingAndClearView pops
     * from the head. The synchronized wrapper makes each single add or remove atomic.
     */
    private static final List<Runnable> pendingRunnables = Collections.synchronizedList(new LinkedList<Runnable>());
    private static final List<WeakReference<Activity>> activityRefs = Collections.synchronizedList(new LinkedList<WeakReference<Activity>>());

    /**
     * Resources.getDimension returns pixels as a float and the cast truncates, so a dimension of
     * 10.7px becomes 10.
     */
    public static int dimensionToPixels(int id) {
        return (int) getInstance().getResources().getDimension(id);
    }

    private void applyDeveloperMode() {
        // Can only switch developer mode on. A false or missing preference leaves DeveloperMode in
        // whatever state it already has.
        if (PreferenceHelper.getBoolean("FORCE_ENABLE_DEVELOPER_MODE_V2", false)) {
            DeveloperMode.setEnabled(true);
        }
    }

    public static int getLauncherCount() {
        return launcherCount;
    }

    /**
     * Read, increment, write: the first launch stores 1, and every main-process creation counts,
     * including a restart after the process is killed.
     */
    private void countLaunch() {
        final String key_master_launcher_count = "LAUNCHER_COUNT_KEY";
        launcherCount = PreferenceHelper.getInt(key_master_launcher_count, 0);
        launcherCount++;
        PreferenceHelper.putInt(key_master_launcher_count, launcherCount);
    }

    /**
     * Same read-increment-write as countLaunch but under its own preference key, so the two totals
     * move independently.
     */
    private void countFeatureLaunch() {
        final String key_master_launcher_count = "LAUNCHER_COUNT_FEATURE_KEY";
        featureLauncherCount = PreferenceHelper.getInt(key_master_launcher_count, 0);
        featureLauncherCount++;
        PreferenceHelper.putInt(key_master_launcher_count, featureLauncherCount);
    }

    /**
     * Changes only the in-memory value. The next countFeatureLaunch reloads the stored number, so
     * increments made here are not kept across processes.
     */
    public static void incrementFeatureCount() {
        featureLauncherCount++;
    }

    /**
     * An image handed in by another app (ACTION_SEND) is being opened.
     */
    public static void prepareForSharedImage() {
        sharedFlag = true;
    }

    /**
     * Called before the editor exports a photo. This build has no function cards, so there is
     * nothing to check.
     */
    public void checkFuncCardsSave() {
    }

    /**
     * Going home from the result page ends the editing session: no view is left to resume.
     */
    public static void clearStatus() {
        // The last-view accessors share the same field, so this also clears what getLastView
        // reports.
        getInstance().setCurrentView(null);
    }

    private final com.renvivel.ycf.base.ActivityTracker activityTracker = new com.renvivel.ycf.base.ActivityTracker();

    public com.renvivel.ycf.base.ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    private final CaptureInfo captureInfo = new CaptureInfo();

    public CaptureInfo getCaptureInfo() {
        return captureInfo;
    }

    /**
     * The size of the last frame the live view captured.
     */
    public static final class CaptureInfo {
        private int width;
        private int height;

        public void setCaptureSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Order matters here. instance is needed by every helper below, and the logging switches are
     * set before the first timed step so LogTimer output respects the debuggable flag.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.debug(TAG, "Globals onCreate");
        // Runs in every process and before instance is assigned; isMainProcess relies on PfCommon
        // being set up by this call.
        PfCommon.init(this, Arrays.asList("drmem", "venus", "athena"));

        instance = this;

        // Secondary processes stop here. Logging, crash reporting, counters, analytics and push
        // are therefore set up only in the main process, and static flags such as debuggable keep
        // their defaults elsewhere.
        if (!isMainProcess()) {
            return;
        }

        // Both the app logger and LogTimer follow the manifest's debuggable flag, so a release
        // build has both turned off from this point on.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        LogTimer.setEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        Log.setEnabled(debuggable);

        // LogTimer.log calls below each mark a named step, so the timings measure how long each
        // section of start-up takes.
        LogTimer.resetStep();

        LogTimer.log("enter");

        // Created before any call to getAppComponent can happen, since that getter reads this
        // field through getInstance.
        appComponent = AppComponents.create(this);
        instance = this;

        applyDeveloperMode();

        LogTimer.log("checkForceEnableDeveloperMode");

        // app launch count to init
        countLaunch();

        LogTimer.log("initLauncherCount");


        // app feature launch count to init
        countFeatureLaunch();

        LogTimer.log("initLauncherViewCount");

        String id = null;

        // In release builds the native crash library is loaded through ReLinker before the NDK kit
        // is registered. Reports are then tagged with the unique analytics id and, if one is
        // stored, the feedback email.
        if (!isDebuggable()) {
            ReLinker.loadLibrary(this, "crashlytics");
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

            id = UMAUniqueID.getId(getApplicationContext());
            logWithStack("Globals.onCreate(), UMAId :" + id);
            Crashlytics.setUserIdentifier(id);

            String email = getFeedbackEmail();
            if (!TextUtils.isEmpty(email)) {
                Crashlytics.setUserEmail(email);
            }

            // Release builds send the app's Log output at DEBUG level and above through the
            // Crashlytics printer, so log lines go with crash reports.
            Log.setMinLevel(android.util.Log.DEBUG);
            Log.setPrinter(Log.Printers.CRASHLYTICS);
            Fabric.getLogger().setLogLevel(android.util.Log.DEBUG);
        } else {
            // Debuggable builds still register the Crashlytics kit, but with its core disabled, so
            // no reports are sent.
            Fabric.with(this, new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder()
                            .disabled(true)
                            .build())
                    .build());
        }

        LogTimer.log("crashlytics");

        // Records the current version name on every main-process start; SdkInitializer makes the
        // same call again when initSdks runs.
        PreferenceHelper.updateVersionHistory(BuildInfo.getVersionName());

        // init CLFlurry

        Log.debug(TAG, "Globals onCreate init CLFlurryAgentHelper");
        // Analytics is enabled only when the GDPR prompt is not needed, and this is set before
        // CLFlurryAgentHelper.init starts it.
        UMA.setEnabled(!GdprManager.shouldShowGdpr());
        CLFlurryAgentHelper.init(this);
        IdTableEvent.setUmaId(UMAUniqueID.getId(this));
        LogTimer.log("init CLFlurry");

        // Boolean.parseBoolean returns true only for "true" in any letter case; any other resource
        // text turns push off.
        pushEnabled = Boolean.parseBoolean(getApplicationContext().getString(R.string.FN_ENABLE_PUSH_NOTIFICATION));
        String pushNotificationType = BaiduPushUtils.getMetaValue(getApplicationContext(), "PushNotificationType");
        // The alternate push path needs both push enabled and a manifest metadata value equal to
        // that exact literal. A missing entry returns null and leaves the flag false.
        if (pushEnabled && (pushNotificationType != null && pushNotificationType.equals("Baidu"))) {
            Log.debug(TAG, "IsBaiduPushNotificat ion=true");
            baiduPushEnabled = true;
        }
        // Read from boolean manifest metadata, independent of isBetaBuild, which reads a string
        // resource; the two can disagree.
        betaBuild = getMetaDataBoolean(getApplicationContext(), "BetaBuild");
        LogTimer.log("perfect");

        StorageMonitor.getInstance().register();
        LogTimer.log("startWatchingExternalStorage");

        // Runs on the AsyncTask pool and does not block onCreate, so default template categories
        // may not exist yet when the first activity starts.
        upgradeDatabaseAsync();
        LogTimer.log("doUpgradeFileCategory");

        BcLib.getInstance().loadPrefsAsync();
        AccountManager.startChat();
        LogTimer.log("initBcAccount");

        // Each analytics event goes to the session listener and then to the Countly listener, in
        // that list order.
        CLFlurryAgentHelper.setEventListener(new UmaEventListener.CompositeListener(Arrays.asList(
                new UmaEventListener[]{BaseFlurryEvent.sessionListener, new CountlyEventListener()}
        )));

        NotificationScheduler.init();

        // The advertising id arrives asynchronously, and only a success is stored; on failure or
        // cancel IdTableEvent gets no advertising id.
        FutureCallbacks.addCallback(FetchAdvertisingId.fetchAdvertisingId(this), new AbstractFutureCallback<String>() {
            @Override public void onCancelled() { }
            @Override public void onFailure(Throwable e) { }
            @Override public void onSuccess(String result) {
                IdTableEvent.setAdvertisingId(result);
            }
        });

        // One PushListener is both the scheduler's sender and the single push handler, so both
        // paths share one object.
        PushListener pushListener = new PushListener();
        NotificationScheduler.setPushSender(pushListener);
        // The scheduler is switched off when the user has turned notifications off in preferences.
        NotificationScheduler.setDisableNotification(!PreferenceHelper.isNotificationEnabled());
        PfPushManager.initialize(this, new PfPushManager.PushHandler.CompositePushHandler(Arrays.<PfPushManager.PushHandler>asList(pushListener)));

        // The network receiver is enabled only on devices that DeviceUtils selects.
        if (DeviceUtils.isHtcDevice()) {
            enableNotificationReceiver();
        }

        LogTimer.log("PfPush register");
    }

    private void enableNotificationReceiver() {
        ReceiverUtils.enableReceivers(this, NotificationNetworkReceiver.class);
    }

    /**
     * An AssertionError from the process check is logged and treated as the main process, so full
     * start-up still runs if the check itself fails.
     */
    private static boolean isMainProcess() {
        try {
            return PfCommon.isMainProcessNow();
        } catch (AssertionError e) {
            Log.error(TAG, "isMainProcess", e);
            return true;
        }
    }

    /**
     * Returns null when no feedback email is stored; onCreate then skips setting the Crashlytics
     * user email.
     */
    private static String getFeedbackEmail() {
        return new NamedPreferences("BeautyCircle").getString("FeedbackEmail", null);
    }

    /**
     * Returns false for null info. Otherwise BaseActivity.appResult must already be set. As a side
     * effect it refreshes the static upgradePromptCount and stores the new count and time whenever it
     * answers true.
     */
    public static boolean shouldUpgrade(NetworkApp.UpgradeInfo upgradeInfo) {
        // Example: not forced, a newer version exists, stored count 1, last prompt 30 hours ago.
        // Then timeToUpgrade is true and the method returns true and stores count 2 with the
        // current time. The next call fails the count below 2 test and returns false unless the
        // server forces the upgrade.
        boolean shouldUpgrade = false;
        if (upgradeInfo == null) {
            Log.debug(TAG, "upgradeInfo == null, don't need to upgrade");
        } else {
            // BaseActivity.appResult must be non-null here, since its appVersion is compared with
            // the installed version name.
            boolean bHasNewestVersion = VersionUtils.isNewerVersion(Globals.getAppVersion(), BaseActivity.appResult.appVersion);
            Log.debug(TAG, "bHasNewestVersion =" + bHasNewestVersion);
            upgradePromptCount = PreferenceHelper.getUpgradeTime();
            Log.debug(TAG, "UpgradeTime = " + upgradePromptCount);
            final long timeStamp = PreferenceHelper.getUpgradeTimestamp();
            Log.debug(TAG, "timeStamp = " + timeStamp);
            final long currentTime = System.currentTimeMillis();
            Log.debug(TAG, "currentTime = " + currentTime);
            // Needs a stored timestamp above zero and at least one full day since it; a zero or
            // negative timestamp means no prompt has been recorded yet.
            final boolean timeToUpgrade = timeStamp > 0 && (currentTime - timeStamp) >= Globals.oneDayMillis;

            // A forced upgrade skips every other test but still increments and stores the count,
            // so forced prompts also use up the optional ones.
            if (upgradeInfo.forceUpgrade || (bHasNewestVersion && upgradePromptCount < 2 && (timeStamp <= 0 || timeToUpgrade))) {
                upgradePromptCount++;
                shouldUpgrade = true;
                PreferenceHelper.setUpgradeRecord(upgradePromptCount, currentTime);
            }
        }
        return shouldUpgrade;
    }

    /**
     * Returns an empty string, not null, when the package lookup fails.
     */
    public static String getAppVersion() {
        String versionName = "";
        try {
            PackageInfo packageInfo = Globals.getInstance().getApplicationContext().getPackageManager().getPackageInfo(
                    Globals.getInstance().getApplicationContext().getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.warn(TAG, "Could not get versionName name.", e);
        }

        return versionName;
    }

    /**
     * Returns null when the context or key is null, the package cannot be found, the app has no
     * metadata, or the key has no string value.
     */
    public static String getMetaDataString(Context context, final String key) {
        if (context == null) {
            return null;
        }
        if (key == null) {
            return null;
        }
        String strVal = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if (appInfo != null) {
                bundle = appInfo.metaData;
            }
            if (bundle != null) {
                strVal = bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return strVal;
    }

    /**
     * Returns false in every case where a value cannot be read; Bundle.getBoolean also gives false
     * for a missing key.
     */
    public static boolean getMetaDataBoolean(Context context, final String key) {
        if (context == null) {
            return false;
        }
        if (key == null) {
            return false;
        }
        boolean boolVal = false;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if (appInfo != null) {
                bundle = appInfo.metaData;
            }
            if (bundle != null) {
                boolVal = bundle.getBoolean(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return boolVal;
    }

    /**
     * A non-static inner class, so each instance belongs to a Globals object; Globals keeps one as
     * the edit session state. reset puts all three fields back to their starting values.
     */
    public class TransformState {
        private int rotation = 0;
        private RectF cropRect = null;
        private boolean flag = false;

        public TransformState() {}

        public void reset()
        {
            rotation = 0;
            cropRect = null;
            flag = false;
        }

        public int getRotation()
        {
            return rotation;
        }

        public void setRotation(int r)
        {
            // Java's remainder keeps the sign: 450 gives 90, 720 gives 0, and -90 stays -90.
            rotation = r % 360;
        }

        public RectF getCropRect()
        {
            return cropRect;
        }

        public void setCropRect(RectF rect)
        {
            // Stores a copy, so later edits to the caller's rectangle do not change the stored
            // crop. getCropRect returns the stored object itself, though, so edits to what it
            // returns do.
            if (rect != null)
                cropRect = new RectF(rect);
            else
                cropRect = null;
        }

        public void setFlag(boolean f)
        {
            flag = f;
        }

        public boolean isFlag()
        {
            return flag;
        }
    }


    /**
     * Marks which store variants count as China builds: two of the three constants set
     * isChinaBuild.
     */
    public enum STORE_NAME {
        Google(false), China(true), Huawei(true);

        public final boolean isChinaBuild;

        private STORE_NAME(final boolean isChinaBuild) {
            this.isChinaBuild = isChinaBuild;
        }
    }

    private STORE_NAME storeName;
    private final TransformState transformState = new TransformState();

    public int getRotation() {
        return transformState.getRotation();
    }

    public void setRotation(int rotation) {
        // Taking the remainder here and again inside TransformState gives the same result as
        // taking it once.
        transformState.setRotation(rotation % 360);
    }

    public RectF getCropRect() {
        return transformState.getCropRect();
    }

    public void setCropRect(RectF cropRect) {
        if (cropRect != null) {
            // The rectangle is copied both here and inside TransformState.setCropRect, so the
            // stored rectangle never aliases the caller's.
            transformState.setCropRect(new RectF(cropRect));
        } else {
            transformState.setCropRect(null);
        }
    }

    /**
     * The value passed here is stored as TransformState's flag and read back by
     * isTransformFlagged.
     */
    public void setTransformFlag(boolean isLastLayerClear) {
        transformState.setFlag(isLastLayerClear);
    }

    public boolean isTransformFlagged() {
        return transformState.isFlag();
    }

    /**
     * The per-session edit state (rotation, crop); the editor resets it when it closes.
     */
    public TransformState getSessionCache() {
        return transformState;
    }

    public void resetTransform() {
        transformState.reset();
    }

    /**
     * Resolved lazily from a string resource, matched without regard to case: "china" gives China,
     * any other non-empty text that matches no constant gives Google.
     */
    public STORE_NAME getStoreName() {
        if (storeName == null) {
            String fnStoreName = getApplicationContext().getString(R.string.FN_STORE_NAME);
            // An empty resource leaves storeName null, so every call reads and logs the resource
            // again, and isGoogleStore returns false.
            if (!TextUtils.isEmpty(fnStoreName)) {
                if (fnStoreName.equalsIgnoreCase(STORE_NAME.China.toString())) {
                    storeName = STORE_NAME.China;
                } else if (fnStoreName.equalsIgnoreCase(STORE_NAME.Huawei.toString())) {
                    storeName = STORE_NAME.Huawei;
                } else {
                    storeName = STORE_NAME.Google;
                }
            }
            Log.debug(TAG, "FN_STORE_NAME=" + fnStoreName);
        }
        return storeName;
    }

    /**
     * The first call parses the string resource and caches the result. It differs from the
     * betaBuild field, which onCreate reads from manifest metadata.
     */
    public static boolean isBetaBuild() {
        if (betaChecked)
            return cachedBetaBuild;
        cachedBetaBuild = Boolean.parseBoolean(Globals.getInstance().getString(R.string.is_beta_build));
        betaChecked = true;
        return cachedBetaBuild;
    }

    public static boolean isGoogleStore() {
        return getInstance().getStoreName() == STORE_NAME.Google;
    }

    public STORE_NAME getBuildConfig() {
        return getStoreName();
    }

    public static boolean betaBuild;

    /** Set from the init reply's sendFeedback. */
    public static boolean sessionFlag;
    public static boolean requirePlayServices;
    public static boolean skipPlayServicesCheck;
    private static String currentLabel;

    public static void setCurrentLabel(String label) {
        currentLabel = label;
    }

    /** Cleared once an update dialog shows, so update dialogs do not stack. */
    public boolean isActivityForeground = true;

    public static void log(String message) {
        Log.debug(TAG, message);
    }

    /**
     * Same as getAspectRatioLabel; see that method for how the label is built.
     */
    public static String getAspectRatioText(int x, int y, boolean isOnlyLabel) {
        return getAspectRatioLabel(x, y, isOnlyLabel);
    }

    /**
     * Holds the last toast shown by showToast, so the next call can cancel it.
     */
    private static Toast toast;

    public static boolean isDebuggable() {
        return debuggable;
    }
    /**
     * Set only in the main process by onCreate, from the manifest's debuggable flag; it stays
     * false in other processes.
     */
    private static boolean debuggable;

    /**
     * Static and shared by every caller; nothing in this class fills or clears it.
     */
    public static final Map<Integer, AdvanceEffectSetting> effectSettings = new HashMap<Integer, AdvanceEffectSetting>();

    /**
     * Only kinds 0, 1 and 2 have preference keys; any other kind is logged and returns false, so
     * no check is requested. For a known kind it returns true when the stored app version differs
     * from the current one, or when no successful comparison has been recorded for this version.
     */
    public static boolean isModelNeedToCompareMd5(int modelKind) {
        String key_lastAppVersionForModel = null;
        String key_model_compare_md5 = null;

        if (modelKind == 0) {
            key_lastAppVersionForModel = "KEY_APP_VERSION_FOR_DAVINCI_MODEL";
            key_model_compare_md5 = "VENUS_FACE_DETECT_MODEL_MD5_COMPARE_SUCCESS";
        } else if (modelKind == 1) {
            key_lastAppVersionForModel = "KEY_APP_VERSION_FOR_VENUS_MODEL";
            key_model_compare_md5 = "VENUS_FACE_ALIGN_MODEL_MD5_COMPARE_SUCCESS";
        } else if (modelKind == 2) {
            key_lastAppVersionForModel = "KEY_APP_VERSION_FOR_GENDER_MODEL";
            key_model_compare_md5 = "VENUS_GENDER_MODEL_MD5_COMPARE_SUCCESS";
        }
        if (key_lastAppVersionForModel == null || key_model_compare_md5 == null) {
            Log.debug(TAG, "IsModelNeedToCompareMD5 can't get pref key for '" + modelKind + "'");
            return false;
        }
        String version = com.renvivel.ycf.kernelctrl.PreferenceHelper.getString(key_lastAppVersionForModel, "");
        String curVersion = BuildInfo.getVersionName();
        // Example: the stored version equals the current one and the success flag is true, so the
        // result is false and the caller skips hashing. After an upgrade the versions differ and
        // the result is true, whatever the flag says.
        if (curVersion.equalsIgnoreCase(version)) {
            return !com.renvivel.ycf.kernelctrl.PreferenceHelper.getBoolean(key_model_compare_md5, false);
        } else {
            return true;
        }
    }

    /**
     * Stores the current version and the success flag together, so isModelNeedToCompareMd5 returns
     * false until the version name changes. Unknown kinds are ignored.
     */
    public static void setModelMd5Compared(int modelKind) {
        String key_lastAppVersionForModel = null;
        String key_model_compare_md5 = null;

        if (modelKind == 0) {
            key_lastAppVersionForModel = "KEY_APP_VERSION_FOR_DAVINCI_MODEL";
            key_model_compare_md5 = "VENUS_FACE_DETECT_MODEL_MD5_COMPARE_SUCCESS";
        } else if (modelKind == 1) {
            key_lastAppVersionForModel = "KEY_APP_VERSION_FOR_VENUS_MODEL";
            key_model_compare_md5 = "VENUS_FACE_ALIGN_MODEL_MD5_COMPARE_SUCCESS";
        } else if (modelKind == 2) {
            key_lastAppVersionForModel = "KEY_APP_VERSION_FOR_GENDER_MODEL";
            key_model_compare_md5 = "VENUS_GENDER_MODEL_MD5_COMPARE_SUCCESS";
        }
        if (key_lastAppVersionForModel == null || key_model_compare_md5 == null) {
            Log.debug(TAG, "setModelMD5Compared can't get pref key for '" + modelKind + "'");
            return;
        }
        String curVersion = BuildInfo.getVersionName();
        com.renvivel.ycf.kernelctrl.PreferenceHelper.putString(key_lastAppVersionForModel, curVersion);
        com.renvivel.ycf.kernelctrl.PreferenceHelper.putBoolean(key_model_compare_md5, true);
    }

    /**
     * Returns null until onCreate has started in this process.
     */
    public static Globals getInstance() {
        return instance;
    }

    public static Context getContext() {
        return getInstance().getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    /**
     * Plain references set by the activities themselves; they stay until someone overwrites them.
     */
    Activity activity;
    EditViewActivity editActivity;
    CollageViewActivity collageActivity;

    /**
     * Taken from StatusManager once, when the application object is constructed.
     */
    StatusManager statusManager = StatusManager.getInstance();

    public boolean enabled = true;

    public FragmentRegistry stateHolder = new FragmentRegistry();

    public List<BestFaceDataCenter.FaceTemplate> bestFaces;
    public List<BestFaceDataCenter.FaceTemplate> bestFacesList;
    public Map<String, BestFaceDataCenter.FaceTemplate> bestFacesByName;
    public List<VenusHelper.FaceData> venusFaces;

    public int currentMode = -2;

    private com.renvivel.ycf.bootstrap.AppComponents.Component appComponent;

    public static com.renvivel.ycf.bootstrap.AppComponents.Component getAppComponent() {
        return getInstance().appComponent;
    }

    /**
     * Cursor scale factors chosen by index 0 to 4 in createCursorBitmap; the cursor edge is 50px
     * times the chosen factor.
     */
    private final ArrayList<Float> zoomScales = new ArrayList<Float>(Arrays.asList(new Float[]{0.65f, 0.80f, 1.0f, 1.25f, 1.5f}));
    /**
     * Null until /proc/meminfo has been read successfully; a failed read leaves it null, so the
     * next call reads the file again.
     */
    private Integer memTotalKb;
    private DisplayBroadcastReceiver displayReceiver;
    private DialogManager sharedHelper;

    private Map<Integer, ParsedEffect> editEffects;
    private Map<Integer, ParsedEffect> liveEffects;
    private Map<Integer, ParsedEffect> captureEffects;
    private Map<Integer, ParsedEffect> liveEditEffects;
    private Map<Integer, ParsedEffect> captureEditEffects;

    private File imageCacheDir;

    private static String davinciModelPath;
    private static String alignModelPath;
    public static String classifierDir;
    private static String genderModelPath;
    private static String regressorDir;
    public static String davinciDir;
    public static Map<String, String> modelPaths = new HashMap<String, String>();
    private ContentDeleter contentDeleter;

    private Bitmap birdViewBitmap;


    private Bitmap birdViewBackupBitmap;
    private Bitmap birdViewTempBitmap;
    private Bitmap birdViewCursorBitmap;
    private int cursorScaleIndex;

    // Total memory in kB as reported by /proc/meminfo, cached after the first read.
    public Integer getTotalMemoryKb() {
        // Only the first line of /proc/meminfo is read. A line such as "MemTotal:  3915112 kB"
        // gives 3915112; a first line in any other form leaves the result null.
        if (memTotalKb != null) {
            return memTotalKb;
        }
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            Matcher matcher = Pattern.compile("^MemTotal:\\s+(\\d+)\\s+kB$").matcher(line);
            reader.close();
            if (matcher != null && !matcher.find() || matcher.groupCount() < 1) {
                return memTotalKb;
            }
            memTotalKb = Integer.parseInt(matcher.group(1));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memTotalKb;
    }

    /**
     * Lazily creates one shared instance; synchronized so two threads cannot both create one.
     */
    public synchronized DisplayBroadcastReceiver getDisplayReceiver() {
        if (displayReceiver == null) {
            displayReceiver = new DisplayBroadcastReceiver(this);
        }
        return displayReceiver;
    }

    public synchronized DialogManager getSharedHelper() {
        if (sharedHelper == null) {
            sharedHelper = new DialogManager();
        }
        return sharedHelper;
    }

    public DialogManager getDialogHelper() {
        return getSharedHelper();
    }

    public ContentAwareFill getContentAwareFill() {
        return ContentAwareFill.getInstance();
    }

    public SmartFocusHelper getSmartFocusHelper() {
        return SmartFocusHelper.getInstance();
    }

    public JniBridge getJniProxy() {
        return null;
    }

    public DianaHelper getDianaHelper() {
        return DianaHelper.getInstance();
    }

    public com.renvivel.ycf.venus.VenusHelper getVenusHelper() {
        return com.renvivel.ycf.venus.VenusHelper.getInstance();
    }

    /**
     * Creates only the maps that are still null, so repeated calls keep their contents. It must
     * run before getEffectMap can return a non-null map.
     */
    public void initEffectMaps() {
        if (liveEffects == null)
            liveEffects = new HashMap<Integer, ParsedEffect>();

        if (captureEffects == null)
            captureEffects = new HashMap<Integer, ParsedEffect>();

        if (liveEditEffects == null)
            liveEditEffects = new HashMap<Integer, ParsedEffect>();

        if (captureEditEffects == null)
            captureEditEffects = new HashMap<Integer, ParsedEffect>();

        if (editEffects == null)
            editEffects = new HashMap<Integer, ParsedEffect>();

        if (effectsById == null)
            effectsById = new HashMap<Long, ParsedEffect>();
    }

    public Map<Long, ParsedEffect> effectsById;

    /**
     * Returns the live map itself, not a copy. It returns null for a mode with no map here, or
     * before initEffectMaps has run.
     */
    public static Map<Integer, ParsedEffect> getEffectMap(EffectUtility.EffectMode mode) {
        if (mode == EffectUtility.EffectMode.Edit)
            return getInstance().editEffects;
        if (mode == EffectUtility.EffectMode.Live)
            return getInstance().liveEffects;
        if (mode == EffectUtility.EffectMode.Capture)
            return getInstance().captureEffects;
        if (mode == EffectUtility.EffectMode.LiveEdit)
            return getInstance().liveEditEffects;
        if (mode == EffectUtility.EffectMode.CaptureEdit)
            return getInstance().captureEditEffects;
        return null;
    }

    /**
     * A cached directory that has been deleted since is dropped and built again, so a cache wipe
     * does not leave a stale path.
     */
    public synchronized String getImageCacheDir() {
        if (imageCacheDir != null && !imageCacheDir.exists()) {
            imageCacheDir = null;
        }

        if (imageCacheDir == null) {
            File dir = getCacheDir();
            if (dir == null) {
                return null;
            }


            String folder = dir.getAbsolutePath() + "/imagecache/";

            try {
                imageCacheDir = new File(folder);
            }
            catch (IllegalArgumentException e) {
                Log.warn(TAG, "", e);
                return null;
            }

            // mkdir creates only the last path level; this works because the parent cache
            // directory already exists.
            if (!imageCacheDir.exists()) {
                imageCacheDir.mkdir();
            }
        }

        return imageCacheDir.getAbsolutePath();
    }

    public String getNativeLibraryDir() {
        return getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Builds the face-detection model path in private storage and makes sure the file matches the
     * asset of the same name. It rejects a null or empty name with a RuntimeException. Hashing is
     * skipped when this app version already recorded a match.
     */
    public synchronized String getDavinciModelPath(String faceDetectModelName) {
        if (faceDetectModelName == null || faceDetectModelName.isEmpty()) {
            throw new RuntimeException("The face detection model name is invalid");
        }
        // The directory path and the directory are set up once per process and kept in a static
        // field.
        if (davinciDir == null) {
            davinciDir = getFilesDirPath() + fileSeparator + "VENUS_DAVINCI";
            File directory = new File(davinciDir);

            if (!directory.exists()) {
                directory.mkdirs();
            }
        }

        // The first valid name sets the stored path for the rest of the process; later calls
        // return that same path.
        if (davinciModelPath == null) {
            davinciModelPath = davinciDir + fileSeparator + faceDetectModelName;
            modelPaths.put(faceDetectModelName, davinciModelPath);
        }

        String assetFolder = "model";
        String assetModelPath = assetFolder + fileSeparator + faceDetectModelName;
        try {
            final boolean isVenusModelNeedToCompareMD5 = isModelNeedToCompareMd5(0);

            boolean needToCopy = true;
            String md5 = "";

            File f = new File(davinciModelPath);
            // An existing file is hashed against the asset only when isModelNeedToCompareMd5 asks
            // for it; otherwise it is kept without reading it.
            if (f.exists()) {
                if (isVenusModelNeedToCompareMD5) {// don't compare with model in asset every time
                    md5 = FileUtils2.computeAssetMd5(
                            Globals.getInstance().getApplicationContext(),
                            assetModelPath);
                    needToCopy = !md5.equals(FileUtils2.computeFileMd5(davinciModelPath));
                } else {
                    needToCopy = false;
                }
                // Records the match so later calls in this app version skip hashing.
                if (!needToCopy) {
                    setModelMd5Compared(0);
                }
            }

            if (needToCopy) {
                // At most three copy attempts, each rewriting the whole file from the asset. After
                // three mismatches the path is still returned, but no match is recorded, so the
                // next call compares again.
                final int MAX_TRY_COUNT = 3;
                for (int tryCount = 0; tryCount < MAX_TRY_COUNT; tryCount++) {
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    // Try-with-resources closes both streams before the hash check below, so the
                    // hash sees all the data written.
                    try (InputStream isVenusModel = getAssets().open(assetModelPath);
                         OutputStream osVenusModel = new FileOutputStream(davinciModelPath)) {
                        int bytesRead;
                        byte[] buffer = new byte[1024];
                        while ((bytesRead = isVenusModel.read(buffer)) > 0) {
                            osVenusModel.write(buffer, 0, bytesRead);
                        }
                    }
                    if (f.exists()) {
                        // The asset hash is computed at most once and reused on every retry.
                        if (md5.isEmpty()) {
                            md5 = FileUtils2.computeAssetMd5(
                                    Globals.getInstance().getApplicationContext(),
                                    assetModelPath);
                        }

                        boolean modelMd5IsValid = md5.equals(FileUtils2.computeFileMd5(davinciModelPath));
                        if (modelMd5IsValid) {
                            setModelMd5Compared(0);
                            break;
                        } else {
                            Log.error(TAG, "getVenusDavinciPath copied model invalid, try again");
                        }
                    }
                }
            }

            return davinciModelPath;
        } catch (IOException e) {
            throw new RuntimeException("Cannot get Davinci.cade. msg=" + e.getMessage());
        }
    }

    /**
     * Static, unlike the other two model getters. It only builds and creates the path; it never
     * copies or hashes the gender model, and the first valid name sets the path for the process.
     */
    public static synchronized String getGenderModelPath(String genderModelName) {
        if (genderModelName == null || genderModelName.isEmpty()) {
            throw new RuntimeException("The gender model name is invalid");
        }

        if (classifierDir == null) {
            classifierDir = getFilesDirPath() + fileSeparator + "VENUS_CLASSIFIER";
            File directory = new File(classifierDir);
            if (!directory.exists()) {
                directory.mkdirs();
            }
        }

        if (genderModelPath == null) {
            genderModelPath = classifierDir + fileSeparator + genderModelName;
            modelPaths.put(genderModelName, genderModelPath);
        }

        return genderModelPath;
    }

    /**
     * Same flow as getDavinciModelPath, but uses the regressor directory and model kind 1 for the
     * per-version MD5 record.
     */
    public synchronized String getAlignModelPath(String faceModelName) {
        if (faceModelName == null || faceModelName.isEmpty()) {
            throw new RuntimeException("The face align model name is invalid");
        }
        if (regressorDir == null) {
            regressorDir = getFilesDirPath() + fileSeparator + "VENUS_REGRESSOR";
            File directory = new File(regressorDir);

            if (!directory.exists()) {
                directory.mkdirs();
            }
        }

        if (alignModelPath == null) {
            alignModelPath = regressorDir + fileSeparator + faceModelName;
            modelPaths.put(faceModelName, alignModelPath);
        }

        String assetFolder = "model";
        String assetModelPath = assetFolder + fileSeparator + faceModelName;

        try {
            final boolean isVenusModelNeedToCompareMD5 = isModelNeedToCompareMd5(1);

            boolean needToCopy = true;
            String md5 = "";
            File f = new File(alignModelPath);
            // An existing file is hashed against the asset only when isModelNeedToCompareMd5 asks
            // for it; otherwise it is kept without reading it.
            if (f.exists()) {
                if (isVenusModelNeedToCompareMD5) {// don't compare with model in asset every time
                    md5 = FileUtils2.computeAssetMd5(
                            Globals.getInstance().getApplicationContext(),
                            assetModelPath);
                    needToCopy = !md5.equals(FileUtils2.computeFileMd5(alignModelPath));
                } else {
                    needToCopy = false;
                }
                if (!needToCopy) {
                    setModelMd5Compared(1);
                }
            }

            if (needToCopy) {
                // Up to three full rewrites. If the last one still mismatches, the path is
                // returned with no match recorded.
                final int MAX_TRY_COUNT = 3;
                for (int tryCount = 0; tryCount < MAX_TRY_COUNT; tryCount++) {
                    if (!f.exists()) {
                        f.createNewFile();
                    }
                    try (InputStream isVenusModel = getAssets().open(assetModelPath);
                         OutputStream osVenusModel = new FileOutputStream(alignModelPath)) {
                        int bytesRead;
                        byte[] buffer = new byte[1024];
                        while ((bytesRead = isVenusModel.read(buffer)) > 0) {
                            osVenusModel.write(buffer, 0, bytesRead);
                        }
                    }
                    if (f.exists()) {
                        if (md5.isEmpty()) {
                            md5 = FileUtils2.computeAssetMd5(
                                    Globals.getInstance().getApplicationContext(),
                                    assetModelPath);
                        }
                        boolean modelMd5IsValid = md5.equals(FileUtils2.computeFileMd5(alignModelPath));
                        if (modelMd5IsValid) {
                            setModelMd5Compared(1);
                            break;
                        } else {
                            Log.error(TAG, "getVenusRegressorPath copied model invalid, try again");
                        }
                    }
                }
            }

            return alignModelPath;
        } catch (IOException e) {
            throw new RuntimeException("Cannot get Venus.regressor. msg=" + e.getMessage());
        }
    }

    /**
     * Creates the deleter on the first call and returns that same instance afterwards.
     */
    public synchronized ContentDeleter getContentDeleter() {
        if (contentDeleter == null) {
            return contentDeleter = new ContentDeleter();
        }
        return contentDeleter;
    }

    public static String getFilesDirPath() {
        return getInstance().getFilesDir().getAbsolutePath();
    }

    public static String getCacheDirPath() {
        return getInstance().getCacheDir().getAbsolutePath();
    }

    /**
     * Falls back to internal files storage when getExternalFilesDir returns null, for example when
     * external storage is not available.
     */
    public static String getExternalFilesDirPath() {
        File dir = getInstance().getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() : getFilesDirPath();
    }

    /**
     * Same fallback for the cache directory: external when available, internal otherwise.
     */
    public static String getExternalCacheDirPath() {
        File dir = getInstance().getExternalCacheDir();
        return dir != null ? dir.getAbsolutePath() : getCacheDirPath();
    }

    /// <bird view

    public Bitmap getBirdViewBitmap() {
        // Decoded on first use. The recycle methods null the fields, so a later get decodes a
        // fresh bitmap.
        if (birdViewBitmap == null) {
            birdViewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bird_view_cur_color);
        }
        return birdViewBitmap;
    }

    public void recycleBirdViewBitmap() {
        if (birdViewBitmap != null) {
            birdViewBitmap.recycle();
        }
        birdViewBitmap = null;
    }

    public void recycleBirdViewBackup() {
        if (birdViewBackupBitmap != null) {
            birdViewBackupBitmap.recycle();
        }
        birdViewBackupBitmap = null;
    }

    public void recycleBirdViewTemp() {
        if (birdViewTempBitmap != null) {
            birdViewTempBitmap.recycle();
        }
        birdViewTempBitmap = null;
    }

    /**
     * Index 2 picks scale 1.0, which gives a 50 by 50 pixel cursor.
     */
    public Bitmap getBirdViewCursorBitmap() {
        return createCursorBitmap(2);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Bitmap createCursorBitmap(int cursorScaleIndex) {
        // The cached bitmap is reused only when it was made for the same index. An index outside 0
        // to 4 returns null and leaves the cached cursor untouched.
        if (birdViewCursorBitmap != null && this.cursorScaleIndex == cursorScaleIndex) {
            return birdViewCursorBitmap;
        } else if (cursorScaleIndex >= 0 && cursorScaleIndex < zoomScales.size()) {
            Resources res = getResources();
            Drawable cursor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cursor = res.getDrawable(R.drawable.pimple_bird_view_cursor, getTheme());
            } else {
                cursor = res.getDrawable(R.drawable.pimple_bird_view_cursor);
            }
            this.cursorScaleIndex = cursorScaleIndex;
            float scale = zoomScales.get(this.cursorScaleIndex);
            // Example: index 0 has scale 0.65, so 32.5 is cut to 32 and the bitmap is 32 by 32.
            int width = (int) (50.0f * scale);

            Bitmap cursorBmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            Canvas birdCanvas = new Canvas(cursorBmp);
            cursor.setBounds(0, 0, birdCanvas.getWidth(), birdCanvas.getWidth());

            cursor.draw(birdCanvas);
            // The previous cursor is recycled only after the new one is drawn, so callers must not
            // keep using a cursor they got from an earlier call with a different index.
            recycleCursorBitmap();
            birdViewCursorBitmap = cursorBmp;
            return birdViewCursorBitmap;
        } else {
            return null;
        }
    }

    public void recycleCursorBitmap() {
        if (birdViewCursorBitmap != null) {
            birdViewCursorBitmap.recycle();
            birdViewCursorBitmap = null;
        }
    }


    /// <Exporter>

    private Exporter exporter;

    /**
     * Lazily created, then kept as one shared Exporter for the process.
     */
    public synchronized Exporter getExporter() {
        if (exporter == null) {
            exporter = new Exporter();
        }

        return exporter;
    }

    public static Class<?> getFunCamClass() {
        return FunCamActivity.class;
    }

    /** The home tile screen. */
    public static Class<?> getLauncherActivityClass() {
        return LauncherActivity.class;
    }

    /**
     * The home screen and the launcher are the same activity in this build.
     */
    public static Class<?> getHomeActivityClass() {
        return getLauncherActivityClass();
    }


    /**
     * Keys for activitiesByType; each type holds at most one activity at a time.
     */
    public enum ActivityType {
        More,
        Notice,
        Extras,
        ExtraDownload,
        ExtraDownloadCategory,
        Recommendation,
        FacebookSharingPage,
        FacebookFriendPickerPage,
        FacebookPlacePickerPage,
        WebViewer,
        Setting
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public EditViewActivity getEditActivity() {
        return editActivity;
    }

    public void setEditActivity(EditViewActivity activity) {
        this.editActivity = activity;
    }

    public CollageViewActivity getCollageActivity() {
        return collageActivity;
    }

    public void setCollageActivity(CollageViewActivity activity) {
        this.collageActivity = activity;
    }

    /**
     * The current view and the last view share this one field, so setting either one replaces the
     * other.
     */
    public void setCurrentView(ViewName currentView) {
        this.currentView = currentView;
    }

    public ViewName getCurrentView() {
        return currentView;
    }

    /** The view left last; a screen sets it when it pauses and clears it when it resumes. */
    public ViewName getLastView() {
        return getCurrentView();
    }

    /**
     * Writes the same field as setCurrentView, so clearStatus and runPendingAndClearView also
     * clear the last view.
     */
    public void setLastView(ViewName view) {
        setCurrentView(view);
    }

    public ViewName getLastViewName() {
        return getCurrentView();
    }

    public void setLastViewName(ViewName view) {
        setCurrentView(view);
    }

    private ViewName currentView;

    /**
     * Holds strong references; putActivity replaces any earlier activity of the same type.
     */
    final HashMap<ActivityType, Activity> activitiesByType = new HashMap<ActivityType, Activity>();

    public void putActivity(ActivityType type, Activity activity) {
        activitiesByType.put(type, activity);
    }

    public Activity getActivityByType(ActivityType type) {
        return activitiesByType.get(type);
    }

    /**
     * Starts at -1 before any caller sets a time; savedTime uses the same starting value.
     */
    public long lastTime = -1;

    private long savedTime = -1;

    private Bitmap focusEyeBitmap;
    private Bitmap focusFaceBitmap;
    private Bitmap focusMouthBitmap;
    private Bitmap focusNoseBitmap;
    private Bitmap backgroundBitmap;
    /**
     * Holds the StatusManager data object the background was built for. A different object,
     * compared by identity, makes getBackgroundBitmap rebuild it.
     */
    private Object backgroundKey;

    public Bitmap getFocusEyeBitmap() {
        if (focusEyeBitmap == null) {
            focusEyeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_eye);
        }
        return focusEyeBitmap;
    }

    public Bitmap getFocusFaceBitmap() {
        if (focusFaceBitmap == null) {
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inScaled = true;
            bfo.inDensity = DisplayMetrics.DENSITY_XXHIGH;
            // The face icon is decoded as if drawn for 480 dpi and scaled to 160 times the screen
            // density. At density 2.0 the target is 320, so the icon comes out at two thirds of
            // its pixel size.
            bfo.inTargetDensity = (int) (DisplayMetrics.DENSITY_DEFAULT * getResources().getDisplayMetrics().density);

            focusFaceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_face, bfo);
        }
        return focusFaceBitmap;
    }

    public Bitmap getFocusMouthBitmap() {
        if (focusMouthBitmap == null) {
            focusMouthBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_mouth);
        }
        return focusMouthBitmap;
    }

    public Bitmap getFocusNoseBitmap() {
        if (focusNoseBitmap == null) {
            focusNoseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.focus_nose);
        }
        return focusNoseBitmap;
    }

    public Bitmap getBackgroundBitmap() {
        // Rebuilt whenever the status data object changes; the earlier bitmap is recycled first.
        if (backgroundBitmap == null ||
                backgroundKey != StatusManager.getInstance().getData()) {
            backgroundKey = StatusManager.getInstance().getData();
            recycleBackgroundBitmap();

            int defaultColor = getResources().getColor(R.color.main_activity_background_grey);
            int fillColor = defaultColor;
            // The auto-beautifier view gets an opaque black background; every other view gets the
            // grey colour resource.
            if (StatusManager.getInstance().getData() == ViewName.autoBeautifierView) {
                fillColor = Color.argb(255, 0, 0, 0);
            }

            // A 1 by 1 bitmap is enough because it is filled with one colour.
            backgroundBitmap = BitmapUtils2.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            canvas.setBitmap(backgroundBitmap);
            canvas.drawColor(fillColor);
            // Detaches the canvas so it no longer points at the bitmap.
            canvas.setBitmap(null);

        }
        return backgroundBitmap;
    }

    /**
     * Returns null only when there is no application context; otherwise it fills in device,
     * version and analytics ids.
     */
    public static NetworkFeedback.FeedbackConfig getFeedbackConfig() {
        final Context context = getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        final NetworkFeedback.FeedbackConfig fbconfig = new NetworkFeedback.FeedbackConfig();
        fbconfig.apiUri = NetworkManager.getFeedbackApiUri();
        fbconfig.product = "YouCam Fun";
        fbconfig.version = "1.0";
        fbconfig.sr = com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo.getSr(context);
        fbconfig.hwid = com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo.getHwid(context);
        fbconfig.phoneid = com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo.getPhoneId(context, NetworkManager.getInstance());
        fbconfig.appversion = com.renvivel.ycf.kernelctrl.networkmanager.DeviceInfo.getAppVersion(context);
        fbconfig.versionUpgradeHistory = PreferenceHelper.getVersionUpgradeHistory();
        fbconfig.umaid = UMAUniqueID.getId(context);
        fbconfig.attachmentPath = new ArrayList<String>();
        // Each stored download-failure log is written to a file and attached by path; a null file
        // from writeToFile is left out.
        for (final DownloadFailedLog download : DownloadFailedLogDao.getInstance().getLogs()) {
            final File report = DownloadFailedLog.writeToFile(download);
            if (report != null) {
                fbconfig.attachmentPath.add(report.getAbsolutePath());
            }
        }
        return fbconfig;
    }

    public void recycleBackgroundBitmap() {
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    /**
     * Checks only the in-memory field and does not try ImageBufferHelper, so false does not mean
     * getCachedBitmap will return null.
     */
    public synchronized boolean hasCachedBitmap() {
        return cachedBitmap != null;
    }

    /**
     * Falls back to ImageBufferHelper's current bitmap when nothing is cached, then returns a
     * copy, so the caller owns and may recycle what it gets.
     */
    public synchronized Bitmap getCachedBitmap() {
        // recover last image
        if (cachedBitmap == null) {
            cachedBitmap = com.renvivel.ycf.kernelctrl.ImageBufferHelper.getCurrentBitmap();
        }

        if (cachedBitmap == null) {
            return null;
        }

        return BitmapUtils2.copyBitmap(cachedBitmap);
    }

    /**
     * Stores a copy, so the caller may recycle its own bitmap. Passing null recycles and clears
     * the cached one.
     */
    public void setCachedBitmap(Bitmap cachedBitmap) {
        if (cachedBitmap == null) {
            recycleCachedBitmap();
        } else {
            this.cachedBitmap = BitmapUtils2.copyBitmap(cachedBitmap);
        }
    }

    public void recycleCachedBitmap() {
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    public long getSavedTime() {
        return savedTime;
    }

    public void setSavedTime(long savedTime) {
        this.savedTime = savedTime;
    }


    public void setPendingUri(Uri uri) {
        this.pendingUri = uri;
    }

    public void setPendingFlag(boolean flag) {
        this.pendingFlag = flag;
    }


    private Bitmap cachedBitmap;
    private Uri pendingUri;
    private boolean pendingFlag;

    /**
     * Paged template-id results per query; created on the first updateCacheEntry.
     */
    private Map<TemplateQuery, CacheEntry> cacheEntries;

    /**
     * Replaces an existing entry with an empty one; a query with no entry stays absent.
     */
    public void resetCacheEntry(TemplateQuery key) {
        if (cacheEntries == null || !cacheEntries.containsKey(key))
            return;
        cacheEntries.put(key, new CacheEntry());
    }

    public void clearCacheEntries() {
        if (cacheEntries == null || cacheEntries.isEmpty()) {
            return;
        }
        cacheEntries.clear();
    }

    /**
     * Stores one page of template ids for the query at position start. Example: 20 cached ids and
     * start 20 with 10 new ids appends them to make 30. Start 10 with 15 ids overwrites 10 to 19
     * and appends 20 to 24. The response becomes the entry's metadata.
     */
    public void updateCacheEntry(long timestamp, TemplateQuery key, int start, TemplateIdListResponse response) {
        if (cacheEntries == null)
            cacheEntries = new HashMap<TemplateQuery, CacheEntry>();
        if (!cacheEntries.containsKey(key))
            cacheEntries.put(key, new CacheEntry());

        CacheEntry entry = cacheEntries.get(key);

        entry.timestamp = timestamp;
        ArrayList<Long> newVal = new ArrayList<Long>(response.getTemplateIds());

        if (entry.values.size() < start + newVal.size())
            entry.values.ensureCapacity(start + newVal.size());

        // A page that would leave a gap removes the whole entry. Example: 20 cached ids and start
        // 40.
        if (entry.values.size() < start) {
            cacheEntries.remove(key);
            return;
        }

        // Positions already cached are overwritten; the first position past the end is appended,
        // so the list grows one item at a time.
        for (int i = start; i < start + newVal.size(); i++) {
            if (entry.values.size() == i)
                entry.values.add(newVal.get(i - start));
            else entry.values.set(i, newVal.get(i - start));
        }
        entry.metadata = response;
    }

    /**
     * Returns null when the query has no entry. The pair's second value is null when the asked
     * range is not fully cached.
     */
    public Pair<Long, TemplateIdListResponse> getCacheEntryPair(TemplateQuery key, int start, int count) {
        if (cacheEntries == null || !cacheEntries.containsKey(key))
            return null;
        CacheEntry entry = cacheEntries.get(key);

        return Pair.create(entry.timestamp, entry.getRange(start, count));
    }

    /**
     * Holds one query's id list, the time it was last updated and the last response, which is
     * reused to carry the ids of a range.
     */
    class CacheEntry {
        public Long timestamp = 0L;
        public ArrayList<Long> values;
        public TemplateIdListResponse metadata = null;

        public CacheEntry() {
            values = new ArrayList<Long>();
        }

        public TemplateIdListResponse getRange(int start, int count) {

            // The end is capped at the server's total. Example: total 25, start 20, count 10 gives
            // an end of 25, so at least 25 ids must be cached and ids 20 to 24 are returned.
            int theCount = count + start;
            if (metadata != null) {
                if (metadata.getTemplateTotalCount() < start + count)
                    theCount = metadata.getTemplateTotalCount();
            }

            if (values.size() < theCount)
                return null;

            boolean hasNull = false;
            ArrayList<Long> ret = new ArrayList<Long>();
            // A null anywhere in the range makes the whole range count as not cached, and null is
            // returned.
            for (int i = start; i < theCount; i++) {
                Long obj = values.get(i);
                if (obj == null) {
                    hasNull = true;
                    break;
                } else ret.add(values.get(i));
            }

            if (hasNull) return null;

            // Returns the stored response object with its id list replaced. A later getRange on
            // the same entry changes the ids of a result the caller still holds.
            metadata.setTemplateIds(ret);
            return metadata;
        }

    }

    /**
     * Returns an empty string when nothing has been stored.
     */
    public static String getResumeActivity() {
        return new NamedPreferences("BeautyCircleResumeActivityFile")
                .getString("BeautyCircleResumeActivity", "");
    }

    public static void setResumeActivity(String resumeActivity) {
        SharedPreferences pref = new NamedPreferences("BeautyCircleResumeActivityFile");
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("BeautyCircleResumeActivity", resumeActivity);
        // commit writes synchronously, so the value is saved before this method returns.
        editor.commit();
    }

    /**
     * Only in debuggable builds. Available memory and threshold are logged in MB (bytes divided
     * twice by 1024), and total private dirty in MB (kB divided once).
     */
    public static void printDebugMeminfo() {
        if (isDebuggable()) {
            final ActivityManager activitymanager = (ActivityManager) getInstance().getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activitymanager.getMemoryInfo(info);

            Log.debug(TAG, "printDebugMeminfo debugMeminfo avaliable memory: " + info.availMem / 1024 / 1024);
            Log.debug(TAG, "printDebugMeminfo debugMeminfo memory threshold: " + info.threshold / 1024 / 1024);
            Log.debug(TAG, "printDebugMeminfo debugMeminfo current AP total private dirty: " + activitymanager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0].getTotalPrivateDirty() / 1024);
        }
    }

    /**
     * On the main thread the task runs at once, before this method returns. From any other thread
     * it is posted and runs later.
     */
    public static void runOnMainThread(final Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            postToMainThread(task);
        }
    }

    public static boolean isMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Handler.post returns false when the main looper is quitting, and the task is then dropped.
     */
    public static boolean postToMainThread(Runnable task) {
        return mainHandler.post(task);
    }

    public static void runOnUiThread(Runnable task) {
        runOnMainThread(task);
    }

    public static boolean postDelayedToMainThread(Runnable task, long delayMillis) {
        return mainHandler.postDelayed(task, delayMillis);
    }

    /**
     * Removes only pending posts of this same Runnable object; a run already in progress or
     * finished is not affected.
     */
    public static void removeFromMainThread(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    /**
     * The activity set uses weak keys compared by identity. An activity that is garbage collected
     * without being unregistered drops out by itself.
     */
    private static final class ActivityRegistry {
        private static final Set<Activity> activities = Collections.newSetFromMap(new IdentityWeakMap<Activity, Boolean>());

        static void initLibraries() {
            NativeEngine.ensureLoaded();
        }
    }

    /**
     * Holds the one-time set-up in a static field, so the constructor runs on the first
     * getInstance call and never again.
     */
    private static final class SdkInitializer {
        static final SdkInitializer instance = new SdkInitializer();

        static SdkInitializer getInstance() {
            return instance;
        }

        /**
         * Runs on the thread of the first initSdks call. The version history is recorded, native
         * libraries are loaded, the Facebook SDK is set up, then notification hours and a campaign
         * fetch are arranged.
         */
        private SdkInitializer() {
            PreferenceHelper.updateVersionHistory(BuildInfo.getVersionName());

            ActivityRegistry.initLibraries();

            FacebookSdk.sdkInitialize(Globals.getInstance());
            FacebookSdk.setIsDebugEnabled(isDebuggable());
            // Facebook SDK work runs on the bounded pool from createAsyncExecutor instead of the
            // SDK's own executor.
            FacebookSdk.setExecutor(createAsyncExecutor());

            final NetworkManager networkManager = NetworkManager.getInstance();
            final InitResponse initResponse = networkManager.getInitResponse();
            // Notification hours are set only when an init reply is already cached; otherwise the
            // scheduler keeps its current hours.
            if (initResponse != null) {
                NotificationScheduler.setAllowNotifyHours(initResponse.getAllowNotifyStartHour(), initResponse.getAllowNotifyEndHour());
            }
            // The last-modified value is read here, before the task is queued, so the campaign
            // request uses the value from set-up time.
            final long lastModified = NotificationScheduler.getLastModified();
            networkManager.addTask(new CancellableRunnable() {
                @Override public void run() {
                    NotificationScheduler.fetchCampaigns(AppInfoRequest.buildParamsWithLastModified(lastModified));
                }

                @Override public void onError(TaskError taskError) {
                    Log.error(TAG, "GetCampaigns: " + taskError);
                }
            });

            AdNetworkType.initStatics();

        }
    }

    /**
     * Sized from the core count: with 4 cores there are 5 core threads and up to 9 in all, extra
     * threads idle out after 1 second. Threads beyond the core count start only once the 128-slot
     * queue is full. With all 9 busy and the queue full, ThreadPoolExecutor's default policy
     * rejects the task with an exception.
     */
    private static Executor createAsyncExecutor() {
        final int numberOfCores = Runtime.getRuntime().availableProcessors();
        return new ThreadPoolExecutor(
                numberOfCores + 1,
                numberOfCores * 2 + 1,
                1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(128),
                new ThreadFactory() {
                    private final AtomicInteger threadNumber = new AtomicInteger(1);

                    @Override public Thread newThread(Runnable task) {
                        // Threads are named with a counter that starts at 1 and counts up for each
                        // new thread.
                        return new Thread(task, "AsyncTask #" + threadNumber.getAndIncrement());
                    }
                });
    }

    /**
     * Runs on AsyncTask's shared pool. Default categories are inserted before the collage frame
     * templates are upgraded.
     */
    public static void upgradeDatabaseAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                /* Upgrade TemplateCategory(FileCategory) */
                TemplateCategoryDb.getInstance().insertDefaultCategories();
                CollageFrameTemplate.upgradeTemplates();
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Gives the text "null" for a null object instead of throwing.
     */
    public static String toStringSafe(Object object) {
        return object == null ? "null" : object.toString();
    }

    /**
     * Stack index 3 is taken as the method that called logCallerStack and index 4 as its caller.
     * Every exception is swallowed, so a shallow stack logs nothing.
     */
    public static void logCallerStack() {
        try {
            final StackTraceElement callerElement = Thread.currentThread().getStackTrace()[4];
            final StackTraceElement calledElement = Thread.currentThread().getStackTrace()[3];
            final StringBuilder sb = new StringBuilder();
            sb.append("[MethodCaller] ");
            sb.append("Caller : ").append(callerElement.toString());
            sb.append(", Called : ").append(calledElement.toString());
            if (!isDebuggable()) {
                Crashlytics.getInstance().core.log(sb.toString());
            }
            Log.warn(TAG, sb.toString());
        } catch (final Exception e) {}
    }

    /**
     * Logs the message prefixed with revision, thread id and the caller's method name and line number.
     */
    public static void logWithStack(final String message) {
        // Index 3 is taken as the method that called logWithStack. In release builds the line also
        // goes to the Crashlytics log, and it is always written at warn level.
        try {
            final StackTraceElement callerElement = Thread.currentThread().getStackTrace()[3];
            final StringBuilder sb = new StringBuilder();
            sb.append("[Revision:").append(BuildInfo.getRevision()).append("]");
            sb.append("[Thread:").append(Thread.currentThread().getId()).append("]");
            sb.append("[").append(callerElement.getMethodName()).append("]");
            sb.append("[").append(callerElement.getLineNumber()).append("] ");
            sb.append(message);
            if (!isDebuggable()) {
                Crashlytics.getInstance().core.log(sb.toString());
            }
            Log.warn(TAG, sb.toString());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when a key built from this device is present in UnsupportedList of the bundled
     * AppConfig/Config.json. A missing file, unreadable JSON, a missing list or a list that is not
     * an object all return false.
     */
    public static boolean isDeviceUnsupported() {
        JSONObject jsonObject = null;
        InputStream is = null;
        try {
            is = Globals.getInstance().getApplicationContext().getAssets().open("AppConfig/Config.json");
            // The buffer is sized by available() and filled by one read call; the text is then
            // decoded as UTF-8.
            final byte[] buffer = new byte[is.available()];
            is.read(buffer);
            final String jsonStr = new String(buffer, "UTF-8");
            jsonObject = new JSONObject(jsonStr);
        } catch (final Exception e) {
            final String errorMsg = e.getMessage();
            Log.error(TAG, "isDeviceInUnSupportedList() error" + ", e=" + (errorMsg == null ? "Unknown error" : errorMsg));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final IOException e) {/* IGNORE */}
            }
        }
        if (jsonObject == null) {
            Log.error(TAG, "isDeviceInUnSupportedList() error, jsonObject is null");
            return false;
        }
        try {
            final Object unsupportedListObject = jsonObject.get("UnsupportedList");
            if (!(unsupportedListObject instanceof JSONObject)) {
                Log.error(TAG, "isDeviceInUnSupportedList() error, can't find UnsupportedList");
                return false;
            }
            final JSONObject unsupportedDeviceList = (JSONObject) unsupportedListObject;
            //Eg. HTC_glacier4U
            final String brand = Build.BRAND.toLowerCase(Locale.US).trim();
            final String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
            final String device = Build.DEVICE.toLowerCase(Locale.US).trim();
            // Keys are lowercase and trimmed. A brand "Acme" and device "X1" give "acme_x1"; the
            // manufacturer form and the unknown_ prefix are tried next, in that order.
            String key = brand + "_" + device;
            Log.debug(TAG, "isDeviceInUnSupportedList(), info. key=" + key);
            if (unsupportedDeviceList.has(key)) {
                return true;
            }
            //Eg. Manufacturer+Device
            key = manufacturer + "_" + device;
            Log.debug(TAG, "isDeviceInUnSupportedList(), info. key=" + key);
            if (unsupportedDeviceList.has(key)) {
                return true;
            }
            //Eg. unknown_hwY635-L29
            key = "unknown_" + device;
            Log.debug(TAG, "isDeviceInUnSupportedList(), info. key=" + key);
            if (unsupportedDeviceList.has(key)) {
                return true;
            }
        } catch (final JSONException e) {
            final String errorMsg = e.getMessage();
            Log.error(TAG, "isDeviceInUnSupportedList() error" + ", e" + (errorMsg == null ? "Unknown error" : errorMsg));
        }
        return false;
    }

    /**
     * Builds a label from the wider side over the narrower side, to two decimals. 1920 by 1080, or
     * 1080 by 1920, gives 1.78: "(16:9)" with isOnlyLabel, else "1.78 (16:9)". A ratio with no
     * named entry repeats the number, e.g. "1.20" or "1.20 1.20". A zero or negative side returns
     * "error".
     */
    public static String getAspectRatioLabel(int x, int y, boolean isOnlyLabel) {
        String frameAspectRatio = "error";

        if (x > 0 && y > 0) {
            int imageW, imageH;
            if (x >= y) {
                imageW = x;
                imageH = y;
            } else {
                imageW = y;
                imageH = x;
            }

            double ratio = ((double) imageW / (double) imageH);
            frameAspectRatio = String.format(Locale.US, "%.2f", ratio);

            String frameAspectRatioShow;
            switch (frameAspectRatio) {
                // Both 2.37 and 2.33 get the same 21:9 label; rounding decides which case a frame
                // lands in.
                case "2.37":
                case "2.33":
                    frameAspectRatioShow = "(21:9)";

                    break;
                case "1.78":
                    frameAspectRatioShow = "(16:9)";
                    break;
                case "1.67":
                    frameAspectRatioShow = "(15:9)";
                    break;
                case "1.60":
                    frameAspectRatioShow = "(16:10)";
                    break;
                case "1.71":
                    frameAspectRatioShow = "(128:75)";
                    break;
                case "1.50":
                    frameAspectRatioShow = "(3:2)";
                    break;
                case "1.33":
                    frameAspectRatioShow = "(4:3)";
                    break;
                case "1.25":
                    frameAspectRatioShow = "(5:4)";
                    break;
                case "1.00":
                    frameAspectRatioShow = "(1:1)";
                    break;
                default:
                    frameAspectRatioShow = frameAspectRatio;
                    break;
            }

            if (isOnlyLabel) {
                frameAspectRatio = frameAspectRatioShow;
            } else {
                frameAspectRatio = frameAspectRatio + " " + frameAspectRatioShow;
            }
        }

        return frameAspectRatio;
    }

    /**
     * Cancels the previous toast first, so a new message replaces an older one at once instead of
     * queueing behind it.
     */
    public static void showToast(CharSequence text, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getInstance(), text, duration);
        toast.show();
    }

    public static void showToast(CharSequence text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static int getColorCompat(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getInstance().getResources().getColor(color, null);
        } else {
            return getInstance().getResources().getColor(color);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawableCompat(int id) {
        Resources res = getInstance().getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return res.getDrawable(id, getInstance().getTheme());
        } else {
            return res.getDrawable(id);
        }
    }

    private LocationHelper locationHelper;

    /**
     * Created on first use with the application object; a new helper logs its hash at error level.
     */
    public LocationHelper getLocationHelper() {
        if (locationHelper == null) {
            locationHelper = new LocationHelper(getInstance());
            Log.error(TAG, "mLocationManager instance :" + Integer.toString(locationHelper.hashCode(), 16));
        }
        return locationHelper;
    }

    /**
     * Does nothing once the SDK is initialized. If it runs first, the SDK starts with a
     * single-thread executor.
     */
    public static synchronized void initFacebookSdk() {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getInstance().getApplicationContext());
            FacebookSdk.setExecutor(Executors.newSingleThreadExecutor());
        }
    }

    /**
     * Uses the country code from the latest app reply, and falls back to the stored preference
     * when no reply is held.
     */
    public static String getCountryCode() {
        if (BaseActivity.appResult != null)
            return BaseActivity.appResult.countryCode;
        else return PreferenceHelper.getCountryCode();
    }

    /**
     * Unlike getCountryCode, this never falls back to preferences and returns null when no app
     * reply is held.
     */
    public static String getCountryCodeOrNull() {
        if (BaseActivity.appResult != null)
            return BaseActivity.appResult.countryCode;
        else return null;
    }

    /**
     * A known country code decides alone: "cn" becomes "CN" and gives true. Without a code, only
     * the language code "chs" gives true.
     */
    public static boolean isChinaRegion() {
        String countryCode = getCountryCode();
        if (countryCode == null || countryCode.isEmpty()) {
            String languageCode = LocaleHelper.getLanguageCode();
            if (languageCode.equals("chs")) {
                return true;
            } else {
                return false;
            }
        } else {
            return countryCode.toUpperCase().equals("CN");
        }
    }

    /**
     * True only for the fully mounted state; a read-only mount counts as not mounted.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        Log.debug(TAG, "getExternalStorageState: " + state);
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * Inserts at the head, so the queue runs last in, first out: queue A then B, and B runs before
     * A.
     */
    public static void queueRunnable(Runnable r) {
        pendingRunnables.add(0, r);
    }

    public static void removeQueuedRunnable(Runnable r) {
        pendingRunnables.remove(r);
    }

    /**
     * The emptiness check comes before each pop, so runnables queued by a running task are run
     * too. The current view is cleared only after the queue is empty.
     */
    public static void runPendingAndClearView() {
        while (!pendingRunnables.isEmpty()) {
            pendingRunnables.remove(0).run();
        }
        getInstance().setCurrentView(null);
    }

    /**
     * Registration holds the activity weakly, so an activity that never unregisters does not stay
     * in memory.
     */
    public static void registerActivity(Activity activity) {
        ActivityRegistry.activities.add(activity);
    }

    public static void unregisterActivity(Activity activity) {
        ActivityRegistry.activities.remove(activity);
    }

    /**
     * True when every other registered activity is finishing, or when none is registered. Example:
     * only the caller plus one finishing activity gives true.
     */
    public static boolean isLastActivity(Activity activity) {
        for (Activity a : ActivityRegistry.activities) {
            if (a != activity && !a.isFinishing()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the checked manufacturer, ignoring case, whose model holds XT followed by four
     * digits strictly between 1060 and 1070. XT1064 gives true; XT1060 and XT1070 give false.
     */
    public static boolean isMotorolaXtModel() {
        boolean isXtModel = false;
        if (Build.MANUFACTURER.equalsIgnoreCase("motorola")) {
            Pattern pattern = Pattern.compile("XT(\\d{4})");
            Matcher matcher = pattern.matcher(Build.MODEL);
            if (matcher.find()) {
                int modelNumber = Integer.parseInt(matcher.group(1));
                if (modelNumber > 1060 && modelNumber < 1070) {
                    isXtModel = true;
                }
            }
        }
        return isXtModel;
    }

    /**
     * Later calls return at once; only the first call does the work, on its own thread.
     */
    public static void initSdks() {
        // A new initializer instance will be created during SdkInitializer.<clinit>()
        // Then, private constructor will be invoked once.
        SdkInitializer.getInstance();
    }




    /**
     * Same as the full overload with transparent set to false.
     */
    public static void startPermissionActivity(Activity activity, String permissionString, ArrayList<String> mustString, ArrayList<String> tryString, Class successClass,
                                               Class failClass, Intent successIntent) {
        startPermissionActivity(activity, permissionString, mustString, tryString, successClass, failClass, successIntent, false);
    }

    public static void startPermissionActivity(Activity activity, String permissionString, ArrayList<String> mustString, ArrayList<String> tryString, Class successClass,
                                               Class failClass, Intent successIntent, boolean transparent) {
        // The hint, success intent, success and fail classes and the two permission lists travel
        // as extras under fixed keys. The result comes back to the calling activity with request
        // code 1000.
        Intent intent = new Intent();
        intent.setClass(activity, PermissionActivity.class);
        intent.putExtra("PermissionHintString", permissionString);
        intent.putExtra("PermissionSuccessIntent", successIntent);
        intent.putExtra("PermissionTransparent", transparent);
        intent.putExtra("PermissionSuccessClass", successClass);
        intent.putExtra("PermissionFailClass", failClass);
        intent.putStringArrayListExtra("PermissionMustHaveList", mustString);
        intent.putStringArrayListExtra("PermissionNiceToHaveList", tryString);
        activity.startActivityForResult(intent, 1000);
    }
}

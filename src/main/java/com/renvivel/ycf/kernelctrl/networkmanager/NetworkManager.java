/*
 * Runs as one shared instance that chooses the API server domains, gets an init response from the
 * server before other network work, and queues downloads. The constructor installs an HTTP
 * response cache, takes a primary domain and backup domains from a list that the test config can
 * replace, and queues the push task and the init task on the main queue. The main queue holds
 * every other task back until an init response exists. It runs the init task in the waiting task's
 * place, then either runs that task or fails it. Downloads go through separate serial queues, and
 * tagged downloads are also kept in runningTasks so they can be cancelled by tag. The notify
 * methods update the download queue's per-id state and then call the registered listeners. The URL
 * getters join a static domain with a fixed path at call time, and failover, applyInitResponse and
 * getDomainFuture can overwrite those domains.
 */
package com.renvivel.ycf.kernelctrl.networkmanager;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Function;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.ProgressTaskCallback;
import com.renvivel.ycf.R;
import com.renvivel.ycf.baidupush.BaiduPushTask;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.networkmanager.download.CutoutDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadItem;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadPaths;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadTemplateTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadUriTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.FontDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.OverlayDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.PackageDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.future.FileDownloadTask;
import com.renvivel.ycf.kernelctrl.networkmanager.future.NetworkFutureTask;
import com.renvivel.ycf.kernelctrl.networkmanager.future.ProgressTask;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CancellableRunnable;
import com.renvivel.ycf.kernelctrl.networkmanager.task.InitResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.InitTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.Timestamped;
import com.renvivel.ycf.kernelctrl.texturecache.TextureCache;
import com.renvivel.ycf.utility.PathUtils;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutTemplateFactory;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NetworkManager {
    /**
     * Locale.US keeps the digits and the separators of "yyyy/MM/dd" the same whatever the device
     * locale is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    /**
     * Worked out once, when the class loads, from the external storage root. Every path built from
     * it, such as baiduIdPath, points under this folder.
     */
    public static final String baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vendor_app/ycf";
    /** Folder of the test config file (ycf_test.config), debug output and exports. */
    public static final String storageFolder = baseDir, exportFolder = baseDir, basePath = baseDir, rootPath = baseDir;

    private static final String TAG = "NetworkManager";
    private static final String regIdPath = baseDir + "/regid.txt";
    /**
     * createRegFile writes this file, and only in test mode.
     */
    private static final String baiduIdPath = baseDir + "/BaiduID.txt";
    /**
     * Both stay null until applyInitResponse sets them from an init response. getDomainFuture
     * reads them rather than its own input.
     */
    private static String productionDomain, testbedDomain;
    /**
     * The starting value only lasts until the constructor's prepareDomains replaces it with the
     * first entry of initDomains. After that the init retry callback, applyInitResponse and
     * getDomainFuture can all overwrite it.
     */
    private static String apiDomain = "http://app-api-01.example";
    private static String adDomain = "https://appadtest.example";
    private static String feedbackDomain = "https://feedback.example";
    /**
     * Ordered list in which the first entry becomes apiDomain and the rest become backups.
     * prepareDomains empties it after use, so a later prepareDomains call changes nothing unless
     * the list is filled again.
     */
    private static final ArrayList<String> initDomains = new ArrayList<>();
    /**
     * When true, triggerInitTask rewrites the registration file and queues a second init request.
     * needsReinit reports the same flag.
     */
    static AtomicBoolean needUpdateBaiduInfo = new AtomicBoolean(false);
    /**
     * isRetryableError compares an exception message against this text with exact equality.
     */
    private static String noConnectionMessage = "no connection";
    /**
     * Cleared after the first user-resolvable Play services error of any kind. That limits the
     * update dialog to one showing per process.
     */
    private static boolean showPlayServicesDialog = true;
    /**
     * Only the constructor's init callback completes this, and only on success. getDomainFuture
     * chains on it, so anything waiting on it waits for the first successful init.
     */
    private final SettableFuture<InitResponse> initFuture = SettableFuture.create();
    private final List<String> backupDomains = new ArrayList<>();
    private final ThreadPoolExecutor stickerDownloadExecutor =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), NamedThreadFactory.fixed("FunStickerDownloadThread"));
    /**
     * Each queue has its own single-thread executor. Tasks within one queue therefore run one at a
     * time in queue order, while the four queues run alongside each other.
     */
    private final MainTaskQueue taskQueue = new MainTaskQueue();
    private final DownloadQueue fileQueue = new DownloadQueue();
    private final DownloadQueue packageQueue = new DownloadQueue();
    private final DownloadQueue downloadQueue = new DownloadQueue();
    private final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android UserAgent");
    /**
     * Seeded from the current time and used only to pick the init retry delay.
     */
    private final Random random = new Random(new Date().getTime());
    /**
     * Maps a task tag to its queued task so that the cancel methods can find it. The download
     * methods enqueue and register a task under one lock on this map, so a cancel made under the
     * same lock sees both steps or neither.
     */
    private final ConcurrentHashMap<String, CancellableRunnable> runningTasks = new ConcurrentHashMap<>();
    /**
     * These lists are guarded by this object's monitor, because every add, remove and notify
     * method that touches them is synchronized.
     */
    private final ArrayList<CompletionListener> completionListeners = new ArrayList<>();
    private final ArrayList<ProgressListener> progressListeners = new ArrayList<>();
    private final ArrayList<ErrorListener> errorListeners = new ArrayList<>();
    private final ArrayList<CancelListener> cancelListeners = new ArrayList<>();
    private final ArrayList<StatusListener> statusListeners = new ArrayList<>();
    private final NewBadgeState mNewBadgeState = new NewBadgeState(this);
    /**
     * Holds the constructor's init task. It is set to null after a successful init, when
     * initResponse is no longer null and the main queue no longer needs it.
     */
    private InitTask initTask;
    private InitResponse initResponse;
    /**
     * Holds only the most recent task started by downloadUriToFile. cancelUriDownload acts on this
     * task and no earlier one.
     */
    private com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadUriTask uriDownloadTask;
    private BaiduPushTask baiduPushTask;

    static {
        if (Globals.isGoogleStore()) {
            initDomains.add("http://app-api-01.example");
        } else {
            initDomains.add("http://app-api-cn.example");
        }

        initDomains.add("http://app-api-02.example");
    }

    /**
     * The order matters here: the push task is built first, then the cache, then the domain list,
     * then the init task. startInitTasks needs baiduPushTask and initTask to exist already.
     */
    public NetworkManager(Context context) {
        // The push task is created only when both flags are set. Otherwise baiduPushTask stays
        // null and startInitTasks skips it.
        if (Globals.pushEnabled && Globals.baiduPushEnabled) {
            Log.debug(TAG, "Use Baidu push notification");
            baiduPushTask = new BaiduPushTask(context, this);
        }

        try {
            File httpCacheDir = new File(Globals.getInstance().getCacheDir(), "http");
            // The limit is 10 * 1024 * 1024 = 10,485,760 bytes, stored under "http" in the app
            // cache folder. If the install fails, the error is only logged and requests go out
            // uncached.
            long httpCacheSize = 10 * 1024 * 1024;
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            Log.error(TAG, "HTTP response cache installation failed:" + e);
        }

        // A comma-separated list replaces the built-in domains. For example, "a,b" makes a the
        // primary domain and b its backup. split does not trim, so spaces around the commas stay
        // part of the domain strings.
        String apiServers = TestConfigHelper.getInstance().getApiServers();
        if (!apiServers.isEmpty()) {
            initDomains.clear();
            initDomains.addAll(Arrays.asList(apiServers.split(",")));
        }
        // This has to run before the init task is queued, so that the first init request goes to
        // the chosen primary domain.
        prepareDomains();

        initTask = new InitTask(context, this, new InitTask.Callback() {
            // Counts the retries left on the current domain and resets to 3 on failover. Each
            // domain therefore gets one attempt plus three retries.
            private int retryCount = 3;

            @Override
            public void onResult(InitResponse result) {
                Log.debug(TAG, "InitTask complete");
                // The result is stored and initTask dropped before the future completes. Code
                // chained on initFuture then already sees getInitResponse() as non-null.
                initResponse = result;
                initTask = null;
                PreferenceHelper.setAboutLatestVersion(initResponse.getAppVersion());
                initFuture.set(initResponse);
            }

            @Override
            public void onError(TaskError error) {
                Log.error(TAG, "InitTask error: " + error);
                initResponse = null;

                // A "no connection" failure ends the retries here. Nothing is queued again and
                // initFuture stays pending.
                if (!isRetryableError(error)) {
                    return;
                }

                // Trace of the count: errors with retryCount at 3, 2 and 1 re-queue the task and
                // lower it to 0. The fourth error switches apiDomain to the next backup, taken in
                // list order and removed from the list. With no backups left, prepareDomains runs
                // on the already empty initDomains and no new attempt is queued.
                if (retryCount <= 0) {
                    if (!backupDomains.isEmpty()) {
                        apiDomain = backupDomains.remove(0);
                        retryCount = 3;
                        // HIGHEST puts the retry at the head of the main queue, ahead of tasks
                        // that are waiting for init.
                        addTask(initTask, TaskPriority.HIGHEST_TASK_PRIORITY);
                    } else {
                        prepareDomains();
                    }

                    Log.error(TAG, "mInitTask retryCount <= 0");
                } else {
                    Log.error(TAG, "InitTask init again: " + retryCount);
                    --retryCount;
                    // The retry is queued first, then this thread sleeps between 1000 and 1999 ms,
                    // so that failed attempts are spread out in time.
                    addTask(initTask, TaskPriority.HIGHEST_TASK_PRIORITY);

                    try {
                        int sleepTime = randomDelay();
                        Log.error(TAG, "InitTask sleep: " + sleepTime);

                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        Log.warn(TAG, "InitTask InterruptedException: ", e);
                    }
                }
            }

            @Override
            public void onCancel(Void param) {
                Log.error(TAG, "InitTask cancel");
            }
        });

        // Puts the push task and then the init task on the main queue. Both may run before an init
        // response exists.
        startInitTasks();
    }

    /**
     * The holder class creates the instance the first time this is called. The JVM's class
     * initialization guarantees that only one instance is built, even when several threads call at
     * once.
     */
    public static NetworkManager getInstance() {
        return SingletonHolder.instance;
    }

    public ListenableFuture<InitResponse> getInitFuture() {
        return initFuture;
    }

    public static boolean isTestConfig() {
        return DownloadFolderHelper.isTestConfig();
    }

    public static String getBaseFolder() {
        return DownloadFolderHelper.getBaseFolder();
    }

    public static String getAltBaseFolder() {
        return DownloadFolderHelper.getAltBaseFolder();
    }

    public static String getApiDomain() {
        return apiDomain;
    }

    /**
     * True under the test config or in consultation mode. Many of the predicates below forward to
     * this.
     */
    public static boolean isTestMode() {
        return TestConfigHelper.getInstance().isTestMode() || ConsultationModeUnit.isConsultationMode();
    }

    /**
     * Does nothing outside test mode. It replaces the registration file with a "userID=...,
     * channelID=..." line, a blank line and the installation id. Failures are only logged.
     */
    public void createRegFile(String userId, String channelId, Context context) {
        if (!isTestMode()) {
            return;
        }

        final File regFile = new File(baiduIdPath);
        regFile.delete();

        File regFileFolder = regFile.getParentFile();

        // If the folder is missing and cannot be created, the method returns silently and leaves
        // no file behind.
        if (!regFileFolder.exists() && !regFileFolder.mkdirs()) {
            return;
        }

        BufferedWriter bw = null;
        try {
            regFile.createNewFile();
            bw = new BufferedWriter(new FileWriter(regFile));

            String text = "userID=" + userId + ", channelID=" + channelId;
            String installationID = PreferenceHelper.fetchInstallationId(context);

            bw.write(text);
            bw.write(Globals.lineSeparator);
            bw.write(Globals.lineSeparator);
            bw.write(installationID);
        } catch (IOException e) {
            Log.warn(TAG, "[createRegFile] exception: ", e);
        } finally {
            // Flush and close sit in separate try blocks, so a failed flush still lets the writer
            // close. The media scan registers the file with the media provider.
            if (bw != null) {
                try {
                    bw.flush();
                } catch (final IOException ex) {
                    Log.warn(TAG, "[createRegFile] bw.flush() exception: ", ex);
                }
                try {
                    bw.close();
                } catch (final IOException ex) {
                    Log.warn(TAG, "[createRegFile] bw.close() exception: ", ex);
                }
                if (regFile.exists()) {
                    //noinspection NullableProblems
                    MediaScannerConnection.scanFile(Globals.getInstance(), new String[]{ regFile.getPath() }, null, null);
                }
            }
        }
    }

    /**
     * Takes the testbed domains in test mode and the production domains otherwise. For example,
     * outside test mode, apiDomain becomes getProductionDomain() of the response. The domain pair
     * is also stored for getDomainFuture.
     */
    public static void applyInitResponse(InitResponse initResponse) {
        boolean second = isTestMode();
        testbedDomain = initResponse.getTestbedDomain();
        productionDomain = initResponse.getProductionDomain();

        apiDomain = second ? testbedDomain : productionDomain;
        adDomain = second ? initResponse.getAdTestbedDomain() : initResponse.getAdDomain();
        feedbackDomain = second ? initResponse.getFeedbackTestbedDomain() : initResponse.getFeedbackDomain();
        Log.verbose(TAG, "sUriDomain: " + apiDomain);
    }

    /**
     * The function runs on the thread that completes initFuture, through directExecutor, and
     * writes apiDomain as a side effect. In test mode an empty testbedDomain falls back to
     * productionDomain. Both values come from the statics set by applyInitResponse, not from the
     * future's input.
     */
    public static ListenableFuture<String> getDomainFuture() {
        return Futures.transform(getInstance().getInitFuture(), new Function<InitResponse, String>() {
            public String apply(InitResponse input) {
                if (isTestMode() && !TextUtils.isEmpty(testbedDomain)) {
                    apiDomain = testbedDomain;
                } else {
                    apiDomain = productionDomain;
                }

                return apiDomain;
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Server data is cached locally except against the test server, whose data changes.
     */
    public static boolean isCacheEnabled() {
        return !isTestMode();
    }

    /**
     * This predicate and the ones down to shouldKeepDownloadedFiles only forward to
     * isCacheEnabled, isTestMode or the test config's debug-download flag. Their results therefore
     * change together.
     */
    public static boolean isTemplateCacheEnabled() {
        return isCacheEnabled();
    }

    public static boolean isNoticeCacheValid() {
        return isCacheEnabled();
    }

    public static boolean isTestServer() {
        return isTestMode();
    }

    public static boolean isTestingServer() {
        return isTestMode();
    }

    public static boolean isTestContentEnabled() {
        return isTestMode();
    }

    public static boolean isDebugMode() {
        return TestConfigHelper.getInstance().isDebugDownloadFile();
    }

    public static boolean keepDownloadedFiles() {
        return TestConfigHelper.getInstance().isDebugDownloadFile();
    }

    public static boolean shouldKeepDownloadedFiles() {
        return keepDownloadedFiles();
    }

    /**
     * Only MEDIA_MOUNTED counts as writable. MEDIA_MOUNTED_READ_ONLY and every other state return
     * false.
     */
    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * These folder getters down to getCacheFolderPath all forward to DownloadFolderHelper. The
     * cache getters use the alternate base folder.
     */
    public static String getDataFolder() {
        return getBaseFolder();
    }

    public static String getRootPath() {
        return getBaseFolder();
    }

    public static String getBaseFolderPath() {
        return getBaseFolder();
    }

    public static String getStorageRoot() {
        return getBaseFolder();
    }

    public static String getStorageRootPath() {
        return getBaseFolder();
    }

    public static String getDownloadRootPath() {
        return getBaseFolder();
    }

    public static String getCacheRoot() {
        return getAltBaseFolder();
    }

    public static String getCacheRootPath() {
        return getAltBaseFolder();
    }

    public static String getCacheFolderPath() {
        return getAltBaseFolder();
    }

    /**
     * Reads apiDomain at call time, so the value changes after a failover or after an init
     * response is applied.
     */
    public static String getServerUrl() {
        return apiDomain;
    }

    public static String fetchServerAddress() {
        return apiDomain;
    }

    /**
     * Each URL getter joins the current domain and a fixed path when called. A URL built before a
     * domain change keeps the old domain.
     */
    public static String getInitUrl() {
        return apiDomain + "/service/V2/init";
    }

    public static String getTemplateIdsUrl() {
        return apiDomain + "/service/gettemplateids";
    }

    public static String getTemplatesUrl() {
        return apiDomain + "/service/gettemplates";
    }

    public static String getTemplatesV2Url() {
        return apiDomain + "/service/V2/getTemplates";
    }

    public static String getTemplateDownloadCountUrl() {
        return apiDomain + "/service/V2/templateDownloadCount";
    }

    public static String getStatusUrl() {
        return apiDomain + "/service/V2/getStatus";
    }

    public static String getNoticesUrl() {
        return apiDomain + "/service/V2/getNotices";
    }

    public static String getFontsUrl() {
        return apiDomain + "/service/V2/getFonts";
    }

    public static String getDownloadItemsUrl() {
        return apiDomain + "/service/V2/getDownloadItems";
    }

    public static String getCollageTreeUrl() {
        return apiDomain + "/service/V2/collage/getTree";
    }

    public static String getFrameTreeUrl() {
        return apiDomain + "/service/V2/frame/getTree";
    }

    public static String getCategoryUrl() {
        return apiDomain + "/service/V2/getCategory";
    }

    public static String getSkusUrl() {
        return apiDomain + "/service/V2/getSkus";
    }

    /**
     * The ad endpoints use adDomain, which useAdApi02Domain can switch independently of apiDomain.
     */
    public static String getAdUnitListUrl() {
        return adDomain + "/service/V1/getADUnitList";
    }

    public static String getAdUnitContentUrl() {
        return adDomain + "/service/V1/getADUnitContent";
    }

    /**
     * Uses feedbackDomain, which only applyInitResponse changes.
     */
    public static String getFeedbackUrl() {
        return feedbackDomain + "/prog/support/app/feedback.jsp";
    }

    public static String getPromotionPagesUrl() {
        return apiDomain + "/service/V2/getPromotionPages";
    }

    public static String getUpdatePushSwitchUrl() {
        return apiDomain + "/service/V2/updatePushSwitch";
    }

    public static String getTemplateListWithBrandIdUrl() {
        return apiDomain + "/service/V2/getTemplateListWithBrandId";
    }

    public static String getBrandActivationUrl() {
        return apiDomain + "/service/V2/brandActivation";
    }

    public static String getTemplateListUrl() {
        return apiDomain + "/service/V2/getTemplateList";
    }

    public static String getCampaignsUrl() {
        return apiDomain + "/service/V2/getCampaigns";
    }

    public static String getMakeupItemByGuidsUrl() {
        return apiDomain + "/service/V3/getMakeupItemByGuids";
    }

    /**
     * The getters from here to getMakeupItemMetadataUrl are aliases for the getters above, so they
     * follow the same domain at call time.
     */
    public static String getOverlayUrl() {
        return getDownloadItemsUrl();
    }

    public static String getDeleteTemplatesUrl() {
        return getTemplateDownloadCountUrl();
    }

    public static String getTemplatesByIdUrl() {
        return getTemplatesV2Url();
    }

    public static String getFontServerUrl() {
        return getFontsUrl();
    }

    public static String getSkuUrl() {
        return getSkusUrl();
    }

    public static String getAdUnitUrl() {
        return getAdUnitListUrl();
    }

    public static String getGroupUrl() {
        return getAdUnitContentUrl();
    }

    public static String getFeedbackApiUri() {
        return getFeedbackUrl();
    }

    public static String getBrandTemplateListUrl() {
        return getTemplateListWithBrandIdUrl();
    }

    public static String getBrandDeviceUrl() {
        return getBrandActivationUrl();
    }

    public static String getNotificationCampaignUrl() {
        return getCampaignsUrl();
    }

    public static String getMakeupItemMetadataUrl() {
        return getMakeupItemByGuidsUrl();
    }

    /**
     * isBackupUrl and isFailoverExhausted perform the same check under two names. Both are true
     * when the URL already uses the ad backup domain.
     */
    public static boolean isBackupUrl(String urlString) {
        return isAdApi02(urlString);
    }

    public static boolean isFailoverExhausted(String urlString) {
        return isAdApi02(urlString);
    }

    public static void switchToBackupUrl() {
        useAdApi02Domain();
    }

    public static void switchToFailoverServer() {
        useAdApi02Domain();
    }

    /**
     * A plain substring match, so any URL containing the backup domain text counts. Null returns
     * false.
     */
    public static boolean isAdApi02(String urlString) {
        return (urlString == null) ? false : urlString.contains("http://appad-api-02.example");
    }

    /**
     * A one-way switch. In this class only applyInitResponse can later set adDomain to a different
     * value.
     */
    public static void useAdApi02Domain() {
        NetworkManager.adDomain = "http://appad-api-02.example";
    }

    public static boolean needsReinit() {
        return needUpdateBaiduInfo.get();
    }

    /**
     * Returns the device's default zone ID at call time, such as "Europe/London", so a change to
     * the system time zone shows up on the next call.
     */
    static String getTimeZoneId() {
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }

    /**
     * Ignores null. Uri.encode percent-encodes the product name, so a space in it becomes %20.
     */
    public static void addCommonParams(NetRequest req) {
        if (req == null)
            return;
        req.addParam("platform", "Android");
        req.addParam("product", Uri.encode("YouCam Fun"));
        req.addParam("version", "1.0");
        req.addParam("versiontype", "Android");
        // Sends the API level as a decimal string, for example "28", rather than the release name.
        req.addParam("osversion", String.valueOf(android.os.Build.VERSION.SDK_INT));
    }

    /**
     * Add common parameters and the language used in requests
     *
     * @param req the request to add the parameters to
     */
    public static void addParamsWithLang(NetRequest req) {
        if (req == null)
            return;
        addCommonParams(req);
        // The common parameters are added first and the locale last, so a request from here
        // carries both sets.
        req.addParam("lang", DeviceInfo.getLocale());
    }

    public static boolean hasGooglePlayServices(Activity activity) {
        return isGooglePlayAvailable(activity);
    }

    public static boolean checkPlayServices(Activity activity) {
        return isGooglePlayAvailable(activity);
    }

    public static boolean isGooglePlayServicesAvailable(Activity activity) {
        return isGooglePlayAvailable(activity);
    }

    /**
     * Returns true only on SUCCESS. A user-resolvable error shows the update dialog, with request
     * code 9000, only when it is SERVICE_VERSION_UPDATE_REQUIRED and no dialog was allowed before.
     * Any resolvable error then disables the dialog for the rest of the process. Errors that are
     * not resolvable are only logged.
     */
    public static boolean isGooglePlayAvailable(final Activity activity) {
        boolean isAvailable = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

        final int result = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            isAvailable = true;
        } else if (apiAvailability.isUserResolvableError(result)) {
            if (showPlayServicesDialog && result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                apiAvailability.getErrorDialog(activity, result, 9000).show();
            }
            showPlayServicesDialog = false;
        } else {
            Log.error(TAG, "This device is not supported.");
        }

        return isAvailable;
    }

    /**
     * Example: ["p","b1","b2"] sets apiDomain to p, appends b1 and b2 to backupDomains, and
     * empties the list. The addAll appends, so backups from earlier calls stay in place.
     */
    private synchronized void prepareDomains() {
        if (!initDomains.isEmpty()) {
            apiDomain = initDomains.get(0);
        }

        if (initDomains.size() > 1) {
            backupDomains.addAll(initDomains.subList(1, initDomains.size()));
        }

        initDomains.clear();
    }

    /**
     * nextInt(1000) gives 0 to 999, so the delay falls between 1000 and 1999 ms.
     */
    private int randomDelay() {
        return random.nextInt(1000) + 1000;
    }

    /**
     * The push task goes in first, so it runs before init. MainTaskQueue lets both run while
     * initResponse is still null.
     */
    private void startInitTasks() {
        if (baiduPushTask != null) {
            addTask(baiduPushTask);
        }

        addTask(initTask);
    }

    /**
     * Defaults to LOWEST, which appends to the tail of the main queue, so the task waits for init
     * and for everything queued before it.
     */
    public synchronized void addTask(CancellableRunnable task) {
        addTask(task, TaskPriority.LOWEST_TASK_PRIORITY);
    }

    public synchronized void addTask(CancellableRunnable task, TaskPriority priority) {
        taskQueue.addTask(task, priority);
    }

    public <Result> ListenableFuture<Result> addFutureTask(NetworkFutureTask<Result> task) {
        return addFutureTask(task, TaskPriority.LOWEST_TASK_PRIORITY);
    }

    public void execute(CancellableRunnable task) {
        addTask(task);
    }

    public void submit(CancellableRunnable task) {
        addTask(task);
    }

    public <Result> ListenableFuture<Result> submit(NetworkFutureTask<Result> task) {
        return addFutureTask(task);
    }

    public <Result> ListenableFuture<Result> submit(NetworkFutureTask<Result> task, TaskPriority priority) {
        return addFutureTask(task, priority);
    }

    public ListenableFuture<File> submit(String taskTag, ProgressTask<File> progressTask, TaskPriority priority) {
        return downloadFile(taskTag, progressTask, priority);
    }

    public void submit(CacheableRequest request, FileDownloadCallback callback) {
        downloadWithCache(request, callback);
    }

    public void enqueue(CacheableRequest request, FileDownloadCallback callback) {
        downloadWithCache(request, callback);
    }

    /**
     * cancel(String) and cancelUnzip both cancel by tag through runningTasks. The Long overloads
     * below cancel templates by tid.
     */
    public void cancel(String taskTag) {
        cancelDownloadFile(taskTag);
    }

    public void cancelUnzip(String taskTag) {
        cancelDownloadFile(taskTag);
    }

    public void cancel(Long tid) {
        cancelDownloadTemplate(tid);
    }

    public void cancelDownload(Long tid) {
        cancelDownloadTemplate(tid);
    }

    /**
     * Copies the keys first, because cancelDownloadFile removes entries while the loop runs.
     * Template, font, overlay and cutout tasks share this map, so they are cancelled too.
     */
    public void cancelAll() {
        synchronized (runningTasks) {
            for (String taskTag : new ArrayList<>(runningTasks.keySet())) {
                cancelDownloadFile(taskTag);
            }
        }
    }

    /**
     * Goes on the main queue, so the future resolves only after init has succeeded or failed for
     * this task.
     */
    public synchronized <Result> ListenableFuture<Result> addFutureTask(NetworkFutureTask<Result> task, TaskPriority priority) {
        taskQueue.addTask(task, priority);
        return task.future();
    }

    /**
     * Goes on the download queue without a runningTasks entry, so no tag can cancel it. Only the
     * returned future or the task itself can.
     */
    public <Result> ListenableFuture<Result> addProgressTask(ProgressTask<Result> progressTask, TaskPriority priority) {
        downloadQueue.addTask(progressTask, priority);
        return progressTask.future();
    }

    /**
     * @return the signed-in member's id; the app has no sign-in of its own, so none
     */
    public Long getMemberId() {
        return null;
    }

    public InitResponse getInitResponse() {
        return initResponse;
    }

    /**
     * Returns null before any init response and 0 after one. The response's content does not
     * change the value.
     */
    public Long getInitTimestamp() {
        if (initResponse == null) {
            Log.error(TAG, "mInitResp == null");
            return null;
        }

        return 0L;
    }

    /**
     * The item id is matched against the timestamps of queued Timestamped tasks.
     */
    public DownloadingState getDownloadingState(long itemID) {
        return downloadQueue.getState(itemID);
    }

    public interface CompletionListener {

        void onComplete(long id);
    }

    /**
     * Duplicates are detected with equals, so adding a listener a second time has no effect.
     */
    public synchronized void addCompletionListener(CompletionListener listener) {
        if (!completionListeners.contains(listener)) {
            completionListeners.add(listener);
        }
    }

    public void registerCompletionListener(CompletionListener listener) {
        addCompletionListener(listener);
    }

    public void unregisterCompletionListener(CompletionListener listener) {
        removeCompletionListener(listener);
    }

    public synchronized void removeCompletionListener(CompletionListener listener) {
        if (completionListeners.contains(listener)) {
            completionListeners.remove(listener);
        }
    }

    public void reportCompleted(long id) {
        notifyComplete(id);
    }

    public void reportCancelled(long id) {
        notifyCancel(id);
    }

    public void reportError(long id, TaskError error) {
        notifyError(id, error);
    }

    public void reportProgress(long id, ImmutableFraction progress) {
        notifyProgress(id, progress);
    }

    /**
     * The queue bookkeeping runs before the listeners. A listener that calls
     * getDownloadingState(id) already gets None. Listeners run while this object's lock is held,
     * and they must not add or remove listeners from inside the callback, because the list is
     * being iterated.
     */
    public synchronized void notifyComplete(long id) {
        downloadQueue.onComplete(id);

        for (CompletionListener listener : completionListeners) {
            listener.onComplete(id);
        }
    }

    public interface ProgressListener {

        void onProgress(long id, ImmutableFraction fraction);
    }

    public synchronized void addProgressListener(ProgressListener listener) {
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    public void registerProgressListener(ProgressListener listener) {
        addProgressListener(listener);
    }

    public void unregisterProgressListener(ProgressListener listener) {
        removeProgressListener(listener);
    }

    public synchronized void removeProgressListener(ProgressListener listener) {
        if (progressListeners.contains(listener)) {
            progressListeners.remove(listener);
        }
    }

    /**
     * Stores the latest fraction, so getDownloadingState returns it for an id that is Running. The
     * listeners are then called under this object's lock.
     */
    public synchronized void notifyProgress(long id, ImmutableFraction fraction) {
        downloadQueue.onProgress(id, fraction);

        for (ProgressListener listener : progressListeners) {
            listener.onProgress(id, fraction);
        }
    }

    public interface ErrorListener {

        void onError(long id, TaskError error);
    }

    public synchronized void addErrorListener(ErrorListener listener) {
        if (!errorListeners.contains(listener)) {
            errorListeners.add(listener);
        }
    }

    public void registerErrorListener(ErrorListener listener) {
        addErrorListener(listener);
    }

    public void unregisterErrorListener(ErrorListener listener) {
        removeErrorListener(listener);
    }

    public synchronized void removeErrorListener(ErrorListener listener) {
        if (errorListeners.contains(listener)) {
            errorListeners.remove(listener);
        }
    }

    /**
     * Clears the id's running state and progress before the listeners run, the same way
     * notifyComplete does.
     */
    public synchronized void notifyError(long id, TaskError error) {
        downloadQueue.onError(id, error);
        for (ErrorListener listener : errorListeners) {
            listener.onError(id, error);
        }
    }

    public interface CancelListener {
        void onCancel(long id);
    }

    public synchronized void addCancelListener(CancelListener listener) {
        if (!cancelListeners.contains(listener)) {
            cancelListeners.add(listener);
        }
    }

    public void registerCancelListener(CancelListener listener) {
        addCancelListener(listener);
    }

    public void unregisterCancelListener(CancelListener listener) {
        removeCancelListener(listener);
    }

    public synchronized void removeCancelListener(CancelListener listener) {
        if (cancelListeners.contains(listener)) {
            cancelListeners.remove(listener);
        }
    }

    /**
     * Clears the id the same way as notifyComplete, so a cancelled item then reports None.
     */
    public synchronized void notifyCancel(long id) {
        downloadQueue.onCancel(id);
        for (CancelListener listener : cancelListeners) {
            listener.onCancel(id);
        }
    }

    /**
     * Carries no id. The listeners are called through notifyBadgeStateChanged, which runs them on
     * the main thread.
     */
    public interface StatusListener {
        void onStatusChanged();
    }

    public synchronized void addStatusListener(StatusListener listener) {
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public synchronized void removeStatusListener(StatusListener listener) {
        if (statusListeners.contains(listener)) {
            statusListeners.remove(listener);
        }
    }

    public void addListener(StatusListener listener) {
        addStatusListener(listener);
    }

    public void removeListener(StatusListener listener) {
        removeStatusListener(listener);
    }

    /**
     * Runs on the calling thread while holding this object's lock. Use notifyBadgeStateChanged
     * when the listeners need the main thread.
     */
    public synchronized void notifyStatusListeners() {
        for (StatusListener listener : statusListeners) {
            listener.onStatusChanged();
        }
    }

    /**
     * If the file for the item already exists, onSuccess runs at once on the caller's thread and
     * nothing is queued. skuId is used only in the log line.
     */
    public void downloadSku(long skuId, DownloadItem downloadItem, DownloadPaths.DownloadListener downloadListener,
                            PackageDownloadTask.DownloadCallback downloadCallback) throws IOException {
        Log.debug(TAG, "downloadSku, skuId = " + skuId);
        String downloadPath = DownloadPaths.getDownloadPath(downloadItem);
        File file = new File(downloadPath);

        if (file.exists()) {
            downloadCallback.onSuccess(downloadPath);
        } else {
            PackageDownloadTask downloadTask =
                    new PackageDownloadTask(this, downloadItem, downloadListener, downloadCallback);

            packageQueue.addTask(downloadTask, TaskPriority.LOWEST_TASK_PRIORITY);
        }
    }

    /**
     * The tid is used only to build the cancel tag. The task itself gets the sticker record.
     */
    public void downloadTemplate(long tid, StickerRecord sticker,
                                 TemplateDownloadCallback templateDownloadCallback) throws IOException {
        Log.debug(TAG, "downloadTemplate, tid = " + tid);

        CancellableRunnable task = new DownloadTemplateTask(this, sticker);
        synchronized (runningTasks) {
            downloadQueue.addTask(task, TaskPriority.LOWEST_TASK_PRIORITY);
            runningTasks.put(DownloadTemplateTask.getTaskName(tid), task);
        }
    }

    /**
     * An unknown or already cancelled tid does nothing. The entry is removed before cancel, so a
     * second call cannot cancel the same task again.
     */
    public void cancelDownloadTemplate(long tid) {
        Log.debug(TAG, "cancelDownloadTemplate, tid = " + tid);

        synchronized (runningTasks) {
            String taskName = DownloadTemplateTask.getTaskName(tid);
            CancellableRunnable task = runningTasks.get(taskName);
            if (task != null) {
                runningTasks.remove(taskName);
                task.cancel();
            }
        }
    }

    public interface TemplateDownloadCallback extends ProgressTaskCallback<Void, TaskError, Void, ImmutableFraction> {
    }

    public void downloadItem(long fontId, FontCache.FontRequest request, ItemDownloadCallback callback) throws IOException {
        downloadFont(fontId, request, callback);
    }

    /**
     * fontId is used only to build the tag that cancels the task.
     */
    public void downloadFont(long fontId, FontCache.FontRequest request, ItemDownloadCallback callback) throws IOException {
        CancellableRunnable task = new FontDownloadTask(request, callback);

        synchronized (runningTasks) {
            downloadQueue.addTask(task, TaskPriority.LOWEST_TASK_PRIORITY);
            runningTasks.put(FontDownloadTask.taskTag(fontId), task);
        }
    }

    public interface ItemDownloadCallback extends ProgressTaskCallback<FontCache.FontRequest, TaskError, Void, ImmutableFraction> {
    }

    public void downloadElement(long tid, TextureCache.TextureRequest request, ElementDownloadCallback callback) throws IOException {
        downloadOverlay(tid, request, callback);
    }

    /**
     * tid is used only to build the tag for OverlayDownloadTask.overlayTaskName.
     */
    public void downloadOverlay(long tid, TextureCache.TextureRequest request, ElementDownloadCallback callback) throws IOException {
        CancellableRunnable task = new OverlayDownloadTask(request, callback);

        synchronized (runningTasks) {
            downloadQueue.addTask(task, TaskPriority.LOWEST_TASK_PRIORITY);
            runningTasks.put(OverlayDownloadTask.overlayTaskName(tid), task);
        }
    }

    public interface ElementDownloadCallback extends ProgressTaskCallback<TextureCache.TextureRequest, TaskError, Void, ImmutableFraction> {
    }

    /**
     * The cancel tag comes from template.getId(), so the template must have its id set before this
     * call.
     */
    public void downloadCutoutTemplate(final CutoutTemplateFactory.CutoutTemplate template, CutoutTemplateDownloadCallback callback) throws IOException {
        CancellableRunnable task = new CutoutDownloadTask(this, template, callback);

        synchronized (runningTasks) {
            downloadQueue.addTask(task, TaskPriority.LOWEST_TASK_PRIORITY);
            runningTasks.put(CutoutDownloadTask.taskTag(template.getId()), task);
        }
    }

    public interface CutoutTemplateDownloadCallback extends ProgressTaskCallback<CutoutTemplateFactory.CutoutTemplate, TaskError, Void, ImmutableFraction> {
    }

    /**
     * The tag is chosen by the caller, for example the URL. A second download with the same tag
     * replaces the map entry, so cancelDownloadFile then reaches only the later task, although
     * both stay queued.
     */
    public ListenableFuture<File> downloadFile(final String taskTag, ProgressTask<File> progressTask, TaskPriority priority) {
        Log.debug(TAG, "downloadFile, url = " + taskTag);

        synchronized (runningTasks) {
            downloadQueue.addTask(progressTask, priority);
            runningTasks.put(taskTag, progressTask);
        }

        return progressTask.future();
    }

    /**
     * Removing the entry and cancelling happen under one lock, so two calls with the same tag
     * cancel the task once.
     */
    public void cancelDownloadFile(final String taskTag) {
        Log.debug(TAG, "cancelDownloadFile, url = " + taskTag);

        synchronized (runningTasks) {
            CancellableRunnable task = runningTasks.get(taskTag);
            if (task != null) {
                runningTasks.remove(taskTag);
                task.cancel();
            }
        }
    }

    /**
     * getCachePath is where the finished file lives. isForceDownload makes an existing file there
     * be ignored.
     */
    public interface CacheableRequest {
        URI getUri();

        String getCachePath();

        boolean isForceDownload();
    }

    public interface FileDownloadCallback extends ProgressTaskCallback<String, TaskError, Void, ImmutableFraction> {
    }

    /**
     * On a cache hit onResult runs at once on the caller's thread. Otherwise an empty
     * "<cachePath>.tmp" is created and a FileDownloadTask goes on the file queue. On success the
     * callback gets cachePath, not the future's File.
     */
    public void downloadWithCache(CacheableRequest request, final FileDownloadCallback callback) {

        final String cachePath = request.getCachePath();
        String tempFilePath = cachePath + ".tmp";

        final File cacheFile = new File(cachePath);

        if (cacheFile.exists() && !request.isForceDownload()) {
            Log.debug(TAG, cacheFile + " hit cache !");
            callback.onResult(cacheFile.toString());
        } else {

            File tempFile = new File(tempFilePath);
            File tempDir = tempFile.getParentFile();

            // The result of mkdirs is not checked, and a failed createNewFile below reports the
            // problem instead. The .nomedia file keeps media scanners out of the folder.
            tempDir.mkdirs();
            PathUtils.createNoMediaFile(tempDir);

            try {
                tempFile.createNewFile();
                Log.debug(TAG, "Cache file created: " + tempFile.getAbsolutePath());
            } catch (Exception e) {
                Log.error(TAG, "Failed to create cache file: " + tempFile.getAbsolutePath());
                callback.onError(new TaskError(null, e));
                return;
            }

            FileDownloadTask task = new FileDownloadTask(request);
            Futures.addCallback(task.future(), new FutureCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    callback.onResult(cacheFile.toString());
                }

                @Override
                public void onFailure(Throwable t) {
                    // Cancelling the future counts as a cancel rather than an error. Any other
                    // failure is wrapped as an ERROR status.
                    if (t instanceof CancellationException) {
                        callback.onCancel(null);
                    } else {
                        callback.onError(new TaskError(ResponseStatus.ERROR, new Exception(t)));
                    }
                }
            }, MoreExecutors.directExecutor());

            task.addListener(new com.renvivel.ycf.kernelctrl.networkmanager.future.ProgressListener() {
                @Override
                public void onProgress(double progress) {
                    // The progress double is cut to a long, so 42.7 becomes 42. It is passed with
                    // 0 as the second argument of ImmutableFraction.
                    callback.onProgress(new ImmutableFraction((long) progress, 0));
                }
            });

            // The file queue keeps no runningTasks entry, so these downloads cannot be cancelled
            // by tag.
            fileQueue.addTask(task, TaskPriority.LOWEST_TASK_PRIORITY);
        }
    }

    /**
     * Removes and cancels the task for a known tag. An unknown tag only logs the map size.
     */
    public void removeDownloadTask(String taskTag) {
        CancellableRunnable task = runningTasks.remove(taskTag);
        if (task != null) {
            task.cancel();
        }

        Log.debug(TAG, "mFid2DownloadUriTask after remove, count = " + runningTasks.size());
    }

    public NewBadgeState getNewBadgeState() {
        return mNewBadgeState;
    }

    public NewBadgeState getUnreadStorage() {
        return mNewBadgeState;
    }

    /** The listeners show badges on their screens, so they hear of it on the main thread. */
    public void notifyBadgeStateChanged() {
        // Posting to the main thread makes the status listeners run after this method returns, not
        // inside it.
        Globals.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyStatusListeners();
            }
        });
    }

    public static String getErrorMessage(Throwable t) {
        return getNetworkErrorMessage(t);
    }

    public static String toErrorMessage(Throwable t) {
        return getNetworkErrorMessage(t);
    }

    public static String describeError(Throwable t) {
        return getNetworkErrorMessage(t);
    }

    public static boolean isNetworkAvailable() {
        return isNetworkConnected();
    }

    public static boolean hasNetworkConnection() {
        return isNetworkConnected();
    }

    public static boolean isActive() {
        return isNetworkConnected();
    }

    public static boolean isOfflineMode() {
        return !isNetworkConnected();
    }

    /**
     * Returns the "server not available" text only when a network is connected and t is an
     * UnknownHostException. Every other case, including a null t, gives the "network not
     * available" text.
     */
    public static String getNetworkErrorMessage(Throwable t) {
        String errorMessage = Globals.getInstance().getResources().getString(R.string.network_not_available);
        if (!isNetworkConnected()) {
            errorMessage = Globals.getInstance().getResources().getString(R.string.network_not_available);
        } else if (t != null && t instanceof UnknownHostException) {
            errorMessage = Globals.getInstance().getResources().getString(R.string.network_server_not_available);
        }
        return errorMessage;
    }

    /**
     * A null NetworkInfo means there is no active network, so the result is false.
     */
    public static boolean isNetworkConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Requires an active, connected network of type TYPE_WIFI, so a connected mobile network gives
     * false.
     */
    public static boolean isWifiConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * The instanceof test also covers a null service. Both lead to a null result, which the
     * callers read as no network.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        Object service = Globals.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (service instanceof ConnectivityManager) {
            ConnectivityManager manager = (ConnectivityManager) service;
            return manager.getActiveNetworkInfo();
        }
        return null;
    }

    /**
     * Only an exception whose message exactly equals noConnectionMessage counts as not retryable.
     * A null error, a null exception or a null message all allow a retry.
     */
    private static boolean isRetryableError(TaskError error) {
        return error == null || error.getException() == null || error.getException().getMessage() == null ||
                !error.getException().getMessage().equals(noConnectionMessage);
    }

    /**
     * Download a file from the network to a local file; does nothing if any argument is null
     *
     * @param uri          The uri of the file to download
     * @param downloadDir  The directory to put the file
     * @param filePath     The path ot the file
     * @param taskCallback The ProgressTaskCallback<File, TaskError, Void, ImmutableFraction> that has the onResult, onProgress, onCancel, onError functions
     */
    public void download(String uri, String downloadDir, String filePath, DownloadUriTask.DownloadCallback callback) {
        downloadUriToFile(uri, downloadDir, filePath, callback);
    }

    /**
     * Runs the download on the calling thread through run(), not through a queue. A null argument
     * returns without calling the callback at all. URI.create throws IllegalArgumentException for
     * a malformed string.
     */
    public void downloadUriToFile(String uri, String downloadDir, final String filePath, final ProgressTaskCallback<File, TaskError, Void, ImmutableFraction> taskCallback) {
        if (uri == null || downloadDir == null || filePath == null) return;

        File dir = new File(downloadDir);
        // deleteOnExit marks the directory for deletion when the VM ends normally, and a directory
        // is only deleted if it is empty then. mkdirs then makes sure it exists for the temp file.
        dir.deleteOnExit();
        dir.mkdirs();

        // The data goes to "<filePath>.temp" and is moved to filePath only on success, so readers
        // never see a partly written target.
        final String tempFilePath = filePath + ".temp";
        final File file = new File(tempFilePath);

        URI mediaUri = URI.create(uri);

        uriDownloadTask = new DownloadUriTask(mediaUri, file, new DownloadUriTask.DownloadCallback() {
            @Override
            public void onResult(File result) {
                // Move the downloaded temp file to its final path
                File tempFile = new File(filePath);
                // An existing file at the target is deleted first so that the rename can take its
                // place.
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                result.renameTo(tempFile);
                taskCallback.onResult(tempFile);
            }

            @Override
            public void onError(TaskError error) {
                taskCallback.onError(error);
            }

            @Override
            public void onCancel(Void param) {
                taskCallback.onCancel(param);
            }

            @Override
            public void onProgress(ImmutableFraction progress) {
                taskCallback.onProgress(progress);
            }
        });

        // The field is set before run(), so another thread can reach this download through
        // cancelUriDownload while it is running.
        uriDownloadTask.run();
    }

    /**
     * Cancel the download to File task
     */
    public void cancelUriDownload() {
        // Cancels only the latest download from downloadUriToFile and clears the field, so a
        // second call does nothing.
        if (uriDownloadTask != null) {
            uriDownloadTask.cancel();
            uriDownloadTask = null;
        }
    }

    /**
     * Keeps a per-id state for Timestamped tasks, using each task's timestamp as its id. An id is
     * waiting while the task is queued and running once the task is taken off the queue.
     * notifyProgress stores progress for it, and the notify methods clear it. The lock on
     * waitingIds guards all three collections.
     */
    private static final class DownloadQueue extends TaskExecutor<CancellableRunnable> {
        private final Collection<Long> waitingIds = new ArrayList<>();
        private final Collection<Long> runningIds = new ArrayList<>();
        private final LongSparseArray<ImmutableFraction> progressMap = new LongSparseArray<>();

        @Override
        void addTask(CancellableRunnable task, TaskPriority priority) {
            // The id must be added to waiting before super.addTask. That call may start the task
            // at once, and runNext moves the id to running, so the reverse order would leave the
            // id stuck as waiting.
            if (task instanceof Timestamped) {
                Timestamped timestamped = (Timestamped) task;
                synchronized (waitingIds) {
                    waitingIds.add(timestamped.getTimestamp());
                }
            }
            super.addTask(task, priority);
        }

        @Override
        public void runNext() {
            // The empty check and the READY update share the queue lock with addTask's BUSY check.
            // An add made at the same moment therefore either sees READY and starts the chain
            // again, or its task is found here.
            synchronized (queue) {
                int size = queue.size();
                if (size <= 0) {
                    status = Status.READY;
                    return;
                }
            }

            CancellableRunnable task = queue.remove();
            if (task instanceof Timestamped) {
                Timestamped timestamped = (Timestamped) task;
                synchronized (waitingIds) {
                    waitingIds.remove(timestamped.getTimestamp());
                    runningIds.add(timestamped.getTimestamp());
                }
            }
            executeTask(task, runNextCallback);
        }

        /**
         * Waiting is checked first. Example: a running id with no progress reported yet gives
         * Running with a null fraction. An id that is not tracked gives None.
         */
        DownloadingState getState(long itemID) {
            synchronized (waitingIds) {
                if (waitingIds.contains(itemID)) {
                    return new DownloadingState(DownloadingState.State.Waiting);
                } else if (runningIds.contains(itemID)) {
                    return new DownloadingState(DownloadingState.State.Running, progressMap.get(itemID));
                } else {
                    return new DownloadingState(DownloadingState.State.None);
                }
            }
        }

        /**
         * The id is removed from running and its progress dropped. Any waiting entry is left as it
         * is.
         */
        void onComplete(long id) {
            synchronized (waitingIds) {
                runningIds.remove(id);
                progressMap.remove(id);
            }
        }

        void onError(long id, TaskError error) {
            synchronized (waitingIds) {
                runningIds.remove(id);
                progressMap.remove(id);
            }
        }

        void onCancel(long id) {
            synchronized (waitingIds) {
                runningIds.remove(id);
                progressMap.remove(id);
            }
        }

        void onProgress(long id, ImmutableFraction progress) {
            synchronized (waitingIds) {
                progressMap.put(id, progress);
            }
        }
    }

    /**
     * Runs one task at a time. status is BUSY while a chain is active, and each task's callback
     * calls runNext, which starts the next task or sets READY when the queue is empty.
     */
    private abstract static class TaskExecutor<T extends CancellableRunnable> {
        final String TAG = "TaskExecutor";
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final BlockingDeque<T> queue = new LinkedBlockingDeque<>();
        /**
         * All three outcomes call runNext, so a task that fails or is cancelled does not stop the
         * rest of its queue.
         */
        final AsyncTaskRunner.Callback runNextCallback = new AsyncTaskRunner.Callback() {
            @Override
            public void onResult(Void result) {
                Log.debug("TaskExecutor", "runNext");
                runNext();
            }

            @Override
            public void onError(Exception e) {
                Log.error("TaskExecutor", "runNext");
                runNext();
            }

            @Override
            public void onCancel(Void param) {
                Log.debug("TaskExecutor", "cancel");
                runNext();
            }
        };
        Status status = Status.READY;
        CancellableRunnable currentTask;

        /**
         * HIGHEST adds at the head and any other priority at the tail. For example, adding C as
         * HIGHEST to [A, B] gives [C, A, B].
         */
        void addTask(T task, TaskPriority priority) {
            Log.debug("TaskExecutor", "[add] task: " + task);

            if (task instanceof Timestamped) {
                Timestamped timestamped = (Timestamped) task;

                switch (priority) {
                    case HIGHEST_TASK_PRIORITY:
                        queue.addFirst(task);
                        break;
                    case LOWEST_TASK_PRIORITY:
                    default:
                        queue.add(task);
                        break;
                }
            } else {
                switch (priority) {
                    case HIGHEST_TASK_PRIORITY:
                        queue.addFirst(task);
                        break;
                    case LOWEST_TASK_PRIORITY:
                    default:
                        queue.add(task);
                        break;
                }
            }

            // Checking and setting the status under the queue lock means only one caller starts
            // the chain. The other callers just leave their task queued for runNext.
            synchronized (queue) {
                if (status == Status.BUSY) {
                    Log.debug("TaskExecutor", "[add] State.BUSY");
                    return;
                }

                status = Status.BUSY;
            }
            Log.debug("TaskExecutor", "[add] runNext");
            runNext();
        }

        abstract void runNext();

        /**
         * currentTask is set before the runner starts. The runner reports to callback when the
         * task ends, and that keeps the chain going.
         */
        void executeTask(CancellableRunnable task, AsyncTaskRunner.Callback callback) {
            currentTask = task;
            AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner(task, callback);
            asyncTaskRunner.executeOnExecutor(executor);
        }
    }

    // Runs the init task first when a task arrives before the manager is initialized
    private final class MainTaskQueue extends TaskExecutor<CancellableRunnable> {
        /**
         * An inner class, not a static one, so it reads the outer instance's initResponse and
         * initTask. That link is what lets it hold tasks back until init.
         */
        @Override
        public void runNext() {
            int size = queue.size();
            Log.debug("TaskExecutor", "[runNext] size: " + size);

            synchronized (queue) {
                if (queue.size() <= 0) {
                    status = Status.READY;
                    return;
                }
            }

            final CancellableRunnable task = queue.remove();
            Log.debug("TaskExecutor", "[runNext] first: " + task);

            // Once an init response exists, every task runs in order with no check.
            if (initResponse != null) {
                executeTask(task, runNextCallback);
            } else {
                // The push and init tasks are let through even without an init response. Holding
                // them back would stop initResponse from ever being set.
                if (task instanceof BaiduPushTask || task instanceof InitTask) {
                    executeTask(task, runNextCallback);
                } else {
                    Log.debug("TaskExecutor", "[runNext] not initialized, run asyncInitTask");

                    // Once the init attempt ends, the held task is either put back at the head of
                    // the queue and the chain goes on, or it is failed with a TaskError if init
                    // still left no response.
                    AsyncTaskRunner.Callback callback = new AsyncTaskRunner.Callback() {
                        @Override
                        public void onResult(Void param) {
                            if (initResponse != null) {
                                // addFirst makes the held task the next one runNext takes, ahead
                                // of any task added while init was running.
                                queue.addFirst(task);
                                runNextCallback.onResult(param);
                            } else {
                                Exception reason = new Exception("NetworkManager can't initialize.");
                                task.onError(new TaskError(null, reason));
                                runNextCallback.onError(reason);
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            task.onError(new TaskError(null, exception));
                            runNextCallback.onError(exception);
                        }

                        @Override
                        public void onCancel(Void param) {
                            Log.error("TaskExecutor", "[runNext] Not expected code path, asyncInitTask can't be cancelled");

                            runNextCallback.onCancel(param);
                        }
                    };

                    // This runs the shared initTask field in the held task's place, so the queue
                    // waits for that init attempt before it decides about the task.
                    executeTask(initTask, callback);
                }
            }
        }
    }

    private static final class SingletonHolder {
        /**
         * Uses the application object from Globals as the Context, so the instance does not hold
         * on to an Activity.
         */
        static final NetworkManager instance = new NetworkManager(Globals.getInstance());
    }

    /**
     * These are unchecked exceptions, so they can be thrown through callbacks without being
     * declared.
     */
    public static final class TemplateNotFoundException extends RuntimeException {
        public TemplateNotFoundException() {
        }

        public TemplateNotFoundException(String msg) {
            super(msg);
        }
    }

    public static final class TemplateVersionTooLowException extends RuntimeException {
        public TemplateVersionTooLowException() {
        }

        public TemplateVersionTooLowException(String msg) {
            super(msg);
        }
    }

    public static final class StatusErrorException extends RuntimeException {
        public StatusErrorException(String msg) {
            super(msg);
        }
    }

    /**
     * Does nothing unless the flag is set. Its init task goes to the tail of the main queue, and
     * its callback only replaces initResponse. It leaves the domains, initFuture and the flag
     * itself unchanged.
     */
    public synchronized void triggerInitTask() {
        if (needUpdateBaiduInfo.get()) {
            Log.debug(TAG, "triggerInitTask() NeedUpdateBaiduInfo!");
            String channelId = PreferenceHelper.getBaiduChannelId();
            createRegFile(PreferenceHelper.getBaiduUserId(), channelId, Globals.getInstance().getApplicationContext());

            addTask(new InitTask(Globals.getInstance().getApplicationContext(), this, new InitTask.Callback() {
                @Override
                public void onResult(InitResponse result) {
                    Log.debug(TAG, "InitTask complete");
                    initResponse = result;
                }

                @Override
                public void onError(TaskError error) {
                    Log.error(TAG, "InitTask error: " + error);
                }

                @Override
                public void onCancel(Void param) {
                    Log.error(TAG, "InitTask cancel");
                }
            }));
        }
    }

    /**
     * downloadWithCache uses ERROR when it wraps a failed download.
     */
    public enum ResponseStatus {
        OK, ERROR, NOTFOUND, EXPIRED, EXCEEDLIMITATION, NETWORK_NO_CONNECTION
    }

    /**
     * READY means no task chain is active on a TaskExecutor. BUSY means one is, so a new addTask
     * only queues its task.
     */
    public enum Status {
        READY, BUSY
    }

    /**
     * HIGHEST adds to the head of a queue, while LOWEST and any other value add to the tail.
     */
    public enum TaskPriority {
        LOWEST_TASK_PRIORITY,
        HIGHEST_TASK_PRIORITY
    }
}

/*
 * Process-wide entry point that holds one lazily built instance plus static state shared by the
 * whole app. Static flags mirror saved preferences. They keep their defaults until loadPrefsAsync
 * reads the stored values on a background thread, and each setter writes both the field and the
 * preference. Server switching has two steps: setPendingServerMode records the target, and
 * applyServerMode saves it and updates serverMode on a PromisedTask. switchServer and
 * showServerPicker chain that task with a user-info refresh, a toast and a caller callback. Store
 * name and version name are derived from resources and package info.
 */
package com.torletro.beautycircle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;
import com.torletro.beautycircle.controller.fragment.ExploreFragment;
import com.torletro.beautycircle.controller.fragment.FollowerMessageFragment;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;
import com.torletro.beautycircle.controller.fragment.PfPageSearchFragment;
import com.torletro.beautycircle.controller.fragment.DiscoverFragment;
import com.torletro.beautycircle.model.PreferenceKey;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkApp;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.service.CloudAlbumService;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.StubTracker;
import com.renvivel.utility.LogSender;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import app.dialogs.AlertDialog;

/**
 * library entry
 */
public class BcLib {

    /**
     * Parsed from the FN_STORE_NAME string resource in getStoreName; any unmatched non-empty name
     * maps to Google.
     */
    public enum STORE_NAME {
        Google, //Default
        China,
        Huawei,
        Baidu,
        Tencent,
    }

    public static final String PRODUCTION = "PRODUCTION";

    /**
     * Volatile so the unsynchronized first check in getInstance reads a published reference.
     */
    private static volatile BcLib instance = null;
    /**
     * Cached result of getStoreName; null until a non-empty store resource has been parsed.
     */
    private static STORE_NAME storeName = null;
    /**
     * Makes loadPrefsAsync run at most once per process; it is set before the background work
     * starts.
     */
    private static boolean prefsLoaded = false;
    private static String versionName;
    /**
     * pendingServerMode is the target chosen by the user, and serverMode is the mode last saved.
     * Both start as PRODUCTION until loadPrefsAsync or applyServerMode changes them.
     */
    private static String pendingServerMode = PRODUCTION;
    private static String serverMode = PRODUCTION;

    public static final String PREF_KEY_SHOP_DEBUG_PANEL = "PREF_KEY_SHOP_DEBUG_PANEL";
    public static final String PREF_KEY_ADMOB_MEDIATION_SOURCE = "PREF_KEY_ADMOB_MEDIATION_SOURCE";

    /**
     * In-memory copies of saved flags; until loadPrefsAsync finishes, readers see these defaults.
     */
    public static Boolean firstTime = true;
    public static Boolean firstWallFall = true;
    public static Boolean firstPost = true;
    public static boolean viewedHowTo = false;
    public static boolean hasBcMessage = false;
    public static int numOfLaunch = 1;
    public static long numOfTryLook = 0;

    private static Class mainActivityClass = MainActivity.class;
    private static final Object instanceLock = new Object();

    private final HashSet<Integer> activeIds = new HashSet<>();
    private final CloudAlbumService.ServiceConnector albumService = new CloudAlbumService.ServiceConnector();

    /**
     * Latest task started by applyServerMode, kept so the next call can cancel it.
     */
    private static PromisedTask<?, ?, Boolean> serverTask = null;

    private BcLib() {

    }

    /**
     * Double-checked lazy init: the fast path skips the lock. The instance field is assigned
     * inside init(), not from the constructor result here.
     */
    public static BcLib getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (instanceLock) {
            if (instance == null) {
                new BcLib().init();
            }
        }
        return instance;
    }

    private void init() {
        BeautyCirclePreferences.getInstance();// Init preferences before use it.
        // From this point getInstance returns this object, even while the remaining init steps
        // still run.
        instance = this;
        CacheMaintenance.clearLegacyCache();
        initSettings();
    }

    public void loadPrefsAsync() {
        if (prefsLoaded) {
            return;
        }
        prefsLoaded = true;
        // All preference reads run off the calling thread, so callers may briefly see the default
        // field values.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                serverMode = BeautyCirclePreferences.getInstance().getString("BC_Server_Mode", PRODUCTION);
                // For example, a stored "PRODUCTION" gives true, and any other stored mode gives
                // false.
                NetworkApp.isProductionServer = serverMode.equals(PRODUCTION);

                firstTime = BeautyCirclePreferences.getInstance().getBoolean("IsFirstTime", true);
                firstWallFall = BeautyCirclePreferences.getInstance().getBoolean("IsFirstWallFall", true);
                firstPost = BeautyCirclePreferences.getInstance().getBoolean("IsFirstPost", true);
                viewedHowTo = BeautyCirclePreferences.getInstance().getBoolean("ViewedHowTo", false);
                hasBcMessage = BeautyCirclePreferences.getInstance().getBoolean("HasBCMessage", false);
                numOfLaunch = BeautyCirclePreferences.getInstance().getInt("NumOfLaunch", 1);
                try {
                    numOfTryLook = BeautyCirclePreferences.getInstance().getLong("NumOfTryLook", 0);
                } catch (ClassCastException e) {
                    BeautyCirclePreferences.getInstance().remove("NumOfTryLook");
                }

                LogSender.initialize();
                AccountManager.getAccountToken();
            }
        });
    }

    public boolean hasId(int id) {
        return activeIds.contains(id);
    }

    public void initSettings() {
        // Init AppLocale
        Map<String, String> options = new HashMap<>();
        // App_Locale is sent only when no account is signed in; otherwise the event gets an empty
        // option map.
        if (AccountManager.getAccount() == null /*not login*/) {
            options.put("App_Locale", AccountManager.getAppLocale());
        }
        StubTracker.logEvent(PfCommon.getContext(), BeautyCirclePreferences.getInstance(), options);
    }

    public static Class getMainActivityClass() {
        return mainActivityClass;
    }

    public static void markFirstTimeDone() {
        firstTime = false;
        BeautyCirclePreferences.getInstance().putBoolean("IsFirstTime", firstTime);
    }

    /** Whether the chat module runs for the signed-in account: its switches show while it does. */
    public static void setHasBcMessage(boolean has) {
        hasBcMessage = has;
        BeautyCirclePreferences.getInstance().putBoolean(PreferenceKey.PREF_KEY_HAS_BC_MESSAGE, has);
    }

    public static void setFirstWallFall(boolean isFirst) {
        firstWallFall = isFirst;
        BeautyCirclePreferences.getInstance().putBoolean("IsFirstWallFall", firstWallFall);
    }

    public static void setFirstPost(boolean val) {
        firstPost = val;
        BeautyCirclePreferences.getInstance().putBoolean("IsFirstPost", val);
    }

    public static String getServerMode() {
        return serverMode;
    }

    public static void setPendingServerMode(String serverMode) {
        pendingServerMode = serverMode;
    }

    public static String getPendingServerMode() {
        return pendingServerMode;
    }

    /**
     * Cancels any earlier task first. isProductionServer changes right away, but serverMode
     * changes only when the task runs. The task reads pendingServerMode at run time and returns
     * true once the mode is saved, or false if saving throws.
     */
    public static PromisedTask<?, ?, Boolean> applyServerMode() {
        if (serverTask != null) {
            serverTask.cancel();
            serverTask = null;
        }
        NetworkApp.isProductionServer = PRODUCTION.equals(pendingServerMode);
        serverTask = new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void input) {
                try {
                    String mode = BcLib.pendingServerMode;

                    BeautyCirclePreferences.getInstance().putString("BC_Server_Mode", mode);
                    serverMode = pendingServerMode;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }.start(null);

        return serverTask;
    }

    /**
     * When the store resource is empty, getStoreName returns null, and null is not Google, so this
     * returns true.
     */
    public static boolean isNotGoogleStore() {
        return getStoreName() != STORE_NAME.Google;
    }

    /**
     * Matching ignores case. For example, "huawei" gives Huawei and "Amazon" gives Google. An
     * empty name leaves the cache null, so the resource is read again on the next call.
     */
    public static STORE_NAME getStoreName() {
        if (storeName == null) {
            String name = ResourceUtils.getString(R.string.FN_STORE_NAME);
            if (!name.isEmpty()) {
                if (name.equalsIgnoreCase(STORE_NAME.China.toString())) {
                    storeName = STORE_NAME.China;
                } else if (name.equalsIgnoreCase(STORE_NAME.Huawei.toString())) {
                    storeName = STORE_NAME.Huawei;
                } else if (name.equalsIgnoreCase(STORE_NAME.Baidu.toString())) {
                    storeName = STORE_NAME.Baidu;
                } else if (name.equalsIgnoreCase(STORE_NAME.Tencent.toString())) {
                    storeName = STORE_NAME.Tencent;
                } else {
                    storeName = STORE_NAME.Google;
                }
            }
        }
        return storeName;
    }

    public static boolean isPlatformSupported() {
        return PackageUtils2.isYcp();
    }

    public static String getAppVersion() { return getVersionName(); }

    /**
     * Re-reads the package version and refreshes the cache on every call. For example,
     * "5.12.3.1234" splits (limit 4) into 5, 12, 3, 1234 and returns "5.12.3". "5.12" has only two
     * parts and returns "". A missing package is logged and also returns "".
     */
    public static String getVersionName() {
        String ret = "";
        try {
            versionName = PfCommon.getContext().getPackageManager().getPackageInfo(PfCommon.getContext().getPackageName(), 0).versionName;
            String[] vs = versionName.split("\\.", 4);
            if (vs.length >= 3) {
                ret = String.format("%s.%s.%s", vs[0], vs[1], vs[2]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Could not get versionName name: " + e);
        }

        return ret;
    }

    /**
     * Null until getVersionName has read the package info successfully.
     */
    public static String getCachedVersionName() {
        return versionName;
    }

    public CloudAlbumService.ServiceConnector getAlbumService() {
        return albumService;
    }

    /**
     * Read from preferences on every call; false when the key is not set.
     */
    public static boolean isShopDebugPanelEnabled() {
        return BeautyCirclePreferences.getInstance().getBoolean(PREF_KEY_SHOP_DEBUG_PANEL, false);
    }

    public static String getAdMobMediationSource() {
        // "Auto" when no source has been saved.
        return BeautyCirclePreferences.getInstance().getString(BcLib.PREF_KEY_ADMOB_MEDIATION_SOURCE, "Auto");
    }

    public static Class<? extends PagingListFragment> getWallFragmentClass() {
        return DiscoverFragment.class;
    }

    public static Class<? extends PagingListFragment> getPageSearchFragmentClass() {
        return PfPageSearchFragment.class;
    }

    public static Class<? extends PagingListFragment> getExploreFragmentClass() {
        return ExploreFragment.class;
    }

    public static Class<? extends PagingListFragment> getMessageFragmentClass() {
        return FollowerMessageFragment.class;
    }

    public static Class getSearchActivityClass() {
        return PfSearchActivity.class;
    }

    /**
     * Runs after applyServerMode. On success it waits for a user-info refresh against the newly
     * applied serverMode. Either way it shows a success or failure toast that names the pending
     * mode, then passes the Boolean on unchanged.
     */
    private static PromisedTask<?, ?, Boolean> applyServerModeAndNotify() {
        return applyServerMode().then(new PromisedTask<Boolean, Void, Boolean>() {
            @Override
            protected Boolean run(Boolean input) {
                if (input) {
                    try {
                        AccountManager.refreshUserInfo(false, true, getServerMode()).get();
                    } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
                        e.printStackTrace();
                    }
                }
                ToastUtils.showText(input ?
                        String.format(Locale.US, ResourceUtils.getString(R.string.bc_user_profile_change_webserver_success), getPendingServerMode()) :
                        String.format(Locale.US, ResourceUtils.getString(R.string.bc_user_profile_change_webserver_fail), getPendingServerMode()));
                return input;
            }
        });
    }

    /**
     * onDone runs after the notify step completes, whether the switch returned true or false.
     */
    public static void switchServer(String mode, final Runnable onDone) {
        setPendingServerMode(mode);
        applyServerModeAndNotify().then(new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object result) {
                handleResult((Boolean) result);
            }

            protected void handleResult(Boolean result) {
                if (onDone != null)
                    onDone.run();
            }
        });
    }

    public static void showServerPicker(Activity activity, final Runnable onSwitched) {
        final String[] servers = ApiClient.ServerNameProvider.getServerNames();
        String current = getServerMode();
        // -1 when the current mode is not in the server list; then any choice counts as a change.
        final int currentIndex = Arrays.asList(servers).indexOf(current);
        new AlertDialog.AndroidStyleBuilder(activity)
                .applyRadioGroupStyle(Arrays.asList(servers), currentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choosing the server already in use only closes the dialog.
                        if (which != currentIndex) {
                            switchServer(Arrays.asList(servers).get(which), onSwitched);
                        }
                        dialog.dismiss();
                    }
                })
                .setTitle("Change BeautyCircle Server")
                .show();
    }

    /**
     * Marks the session invalid before relogging in with the stored token. The user info is then
     * refreshed with the current serverMode both when relogin succeeds and when it fails. Refresh
     * errors are only printed, so the returned task completes with null.
     */
    public static PromisedTask<?, ?, Void> reloginAndRefresh() {
        NetworkUser.setSessionValid(false);
        return NetworkUser.relogin(AccountManager.getAccountToken()).then(new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void input) {
                try {
                    AccountManager.refreshUserInfo(true, false, getServerMode()).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onError(com.pf.common.utility.PromisedTask.TaskError error) {
                try {
                    AccountManager.refreshUserInfo(true, false, getServerMode()).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** The developer setting that leaves post images out, to test lists on slow networks. */
    private static boolean noImageMode;

    public static boolean isNoImageMode() {
        // The saved flag takes effect only while developer mode is also enabled.
        return noImageMode && com.pf.common.android.DeveloperMode.isEnabled();
    }

    public static void setNoImageMode(boolean enabled) {
        noImageMode = enabled;
    }
}

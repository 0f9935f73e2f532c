/*
 * Runs the app's home screen. onCreate binds the layout's buttons and the pager's collage tile to
 * click listeners, registers for NetworkManager status changes, and starts background work that
 * fetches status, recommendations and sticker templates and prepares preferences, effect presets
 * and font files. Every click listener passes through the shared tileClickBlocked flag and
 * setTilesClickable, which disable the pager buttons and the extra, recommend and setting buttons
 * before another screen opens; onResume enables them again when the launcher comes back. onResume
 * also resets the shared image state in StatusManager under instanceId and starts the banner
 * carousel, which onPause stops. releaseResources undoes the tiles and listeners when the activity
 * is destroyed.
 */
package com.renvivel.ycf.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.view.widgetpool.common.ObservableRelativeLayout;
import com.torletro.uma.UMAUniqueID;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.UInstallTrackEvent;
import com.renvivel.ycf.clflurry.YCF_LauncherEvent;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.database.ad.AdUnitInfo;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcam.CameraUtils;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.networkmanager.task.AdUnitTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GroupListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GroupTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.ItemListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.pages.banner.BannerManager;
import com.renvivel.ycf.pages.moreview.FunStickerDownloadHelper;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.setting.PhotoQuality;
import com.renvivel.ycf.utility.EventLogger;
import com.renvivel.ycf.utility.GlInfo;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.StoreUtils;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.renvivel.ycf.widgetpool.common.BannerCarousel;
import com.renvivel.ycf.widgetpool.common.TilePager;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFacePresetManager;
import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectUtility;
import com.renvivel.ycf.widgetpool.panel.effectpanel.PreParsePresetSettingTask;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;
import com.pf.common.android.ActivityLifecycleWatcher;
import com.pf.common.android.DeveloperMode;
import com.pf.common.debug.LogTimer;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewSet;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The activity is itself a NetworkManager status listener, used for the extras and notice badges;
 * the fun cam badge uses a separate listener that initFunCamBadge sets up.
 */
public class LauncherActivity extends BaseActivity
    implements NetworkManager.StatusListener
{
    /**
     * Pager that holds the collage tile. setTilesClickable enables and disables its buttons
     * together with the fixed buttons.
     */
    private TilePager tilePager;
    private View functionPanel;
    private View logoPanel;
    private View functionPanelBackground;
    public ImageView defaultBanner;
    public ImageView defaultBannerBg;
    private View defaultBannerContainer;
    private RelativeLayout nativeAdContainer;
    private BannerCarousel bannerWidget;
    private View extraButton;
    private View recommendButton;
    private View settingButton;
    private LinearLayout viewIndicator;
    private BannerManager.BannerListener panelListener;
    private View clLogo;
    /**
     * Tile items added to tilePager, kept here so that releaseResources can reset and drop them.
     * In the shown code only initTileClickListeners adds to it, and it adds one item: the collage
     * tile.
     */
    ArrayList<TilePager.TileItem> tiles = new ArrayList<TilePager.TileItem>();
    /**
     * Set when any pager page is selected and never cleared afterwards. The settings click passes
     * it on as the "Slide" extra.
     */
    private boolean pagerSwiped;
    private AsyncTask<?, ?, ?> backgroundTask;
    private long startTimeMillis;
    private Handler mainHandler;
    /**
     * Guard shared by the click listeners. setTilesClickable sets it to the negation of its
     * argument, so it is true exactly while the tiles have last been disabled.
     */
    private boolean tileClickBlocked;

    /**
     * Static, so there is one random value per loaded class, not one per activity instance. It is
     * passed to StatusManager as the owner whenever the image ids are reset.
     */
    public static final UUID instanceId = UUID.randomUUID();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Globals.runPendingAndClearView();
        // Restarts the step timer, so each LogTimer.log call below measures one stage of onCreate.
        LogTimer.resetStep();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);
        // Registered as the global activity only after the layout is set. releaseResources clears
        // it again only while it still points at this instance.
        Globals.getInstance().setActivity(this);

        LogTimer.log("setLauncherActivity");

        functionPanel = findViewById(R.id.launcherFunctionPanel);
        functionPanelBackground = findViewById(R.id.launcherFunctionPanelBackground);
        logoPanel = findViewById(R.id.launcherLogoPanel);
        tilePager = (TilePager) findViewById(R.id.tilePager);
        defaultBannerContainer = findViewById(R.id.default_banner_container);
        nativeAdContainer = (RelativeLayout) findViewById(R.id.launcher_native_ad_container);
        defaultBanner = (ImageView) findViewById(R.id.default_banner);
        defaultBannerBg = (ImageView) findViewById(R.id.default_banner_bg);
        setupBanner(defaultBanner, defaultBannerBg);
        extraButton = findViewById(R.id.launcherExtra);
        recommendButton = findViewById(R.id.launcherRecommendBtn);
        settingButton = findViewById(R.id.settingButton);
        viewIndicator = (LinearLayout) findViewById(R.id.launcherViewIndicator);
        extraButton.setOnClickListener(extrasClickListener);
        recommendButton.setOnClickListener(recommendClickListener);
        settingButton.setOnClickListener(settingClickListener);
        // Must run after setContentView, because it looks up the recommend, makeup and
        // beautyCircle buttons in this activity's layout.
        setupHuaweiLayout();

        Log.verbose("LauncherActivity", "initNetworkManager");
        // Fetches the singleton once here, before the listener registration and the tasks below
        // use it.
        NetworkManager.getInstance();

        // A failed play-services check only logs an error; startup carries on either way.
        if (Globals.requirePlayServices && !Globals.skipPlayServicesCheck && !NetworkManager.checkPlayServices(this)) {
            Log.error("LauncherActivity", "No Google Play Services.");
        }

        LogTimer.log("initNetworkManager");

        // init onclick listeners
        initTileClickListeners();
        // Order matters for onResume: bannerWidget must exist before onResume calls start on it,
        // and initPanelListener must run before onResume passes panelListener to BannerManager.
        initBannerWidget();
        initViewIndicator();
        initPanelListener();
        LogTimer.log("initBcTile");

        // start processing NetworkManager events
        registerNetworkListener();

        initEasterEgg();
        LogTimer.log("initEasterEgg");


        // This request and the ones below run through NetworkManager, so their callbacks update
        // badges, preferences and the SKU state after onCreate has already returned.
        requestBeautyTipStatus();

        // launcher background task
        requestRecommendation();
        // Runs on the main thread, except for the font move, which is handed to a thread pool.
        initPreferencesAndPresets();

        LogTimer.log("resetAppStatus");
        // Only logs how many sticker records were fetched; no view here depends on the result.
        requestTemplates();
        // Created last. Its handleMessage only defers to the base class.
        initMainHandler();
    }

    /**
     * Hides the recommend, makeup and beautyCircle buttons, but only for one store build; every
     * other store keeps the full layout.
     */
    private void setupHuaweiLayout() {
        Globals.STORE_NAME apkName = Globals.getInstance().getStoreName();
        if (apkName != Globals.STORE_NAME.Huawei) {
            return;
        }
        ViewSet.ofActivity(
                this,
                R.id.launcherRecommendBtn,
                R.id.makeupButton,
                R.id.beautyCircleButton
        ).hide();
    }

    private void initMainHandler() {
        mainHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Empty body, so the default banner and its background keep what the layout defines.
     */
    private void setupBanner(final ImageView bannerImg, final ImageView bg) {
    }

    /**
     * Triple-tapping the butterfly shows the version, the server type and the unique ID in a
     * toast, and copies the same text to the clipboard.
     */
    private void initEasterEgg() {
        final View butterfly = findViewById(R.id.launcherButterfly);
        butterfly.setOnTouchListener(new View.OnTouchListener() {
            // This state lives inside the anonymous listener, so the count and the toast belong to
            // this butterfly view alone.
            private int tapCount;
            private boolean tapInProgress;
            private Toast toast;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Only ACTION_DOWN starts or extends a burst. The first down opens a 600 ms
                // window, and the posted runnable resets the count when the window ends, so three
                // downs must land inside one window.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (!tapInProgress) {
                        tapInProgress = true;
                        tapCount = 0;
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tapInProgress = false;
                                tapCount = 0;
                            }
                        }, 600L);
                    }
                    ++tapCount;
                }

                // This check runs for every touch event, not only downs. For example, downs at 0,
                // 200 and 400 ms bring the count to 3, and the up and move events that follow
                // before 600 ms pass the check as well.
                if (tapCount >= 3) {
                    String version = BuildInfo.getVersionName();
                    String developVer = "";

                    if (NetworkManager.isTestServer())
                        developVer = "(Test Server)";
                    else
                        developVer = "(Prod. Server)";

                    // Cancelling the previous toast keeps a single toast on screen when the check
                    // passes several times in one burst.
                    if (toast != null) {
                        toast.cancel();
                        toast = null;
                    }

                    final String message = "Ver: " + version + developVer + ", UmaID:\n" + UMAUniqueID.getUniqueId(getApplicationContext());
                    toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);

                    toast.show();

                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, message);
                    clipboard.setPrimaryClip(clip);
                }
                return true;
            }
        });
        clLogo = findViewById(R.id.launcherCLLogo);
        // The logo opens expert settings; its listener does so only while developer mode is on.
        clLogo.setOnClickListener(expertSettingClickListener);
    }

    /**
     * Adds the activity itself as a status listener. A null manager is skipped silently, and
     * unregisterNetworkListener mirrors this.
     */
    private void registerNetworkListener() {
        final NetworkManager netMgr = NetworkManager.getInstance();
        if (netMgr == null)
            return;
        netMgr.addStatusListener(this);
    }

    private void unregisterNetworkListener() {
        final NetworkManager netMgr = NetworkManager.getInstance();
        if (netMgr == null) {
            return;
        }
        netMgr.removeStatusListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // A launcher still in use keeps its tiles and listeners: nothing rebuilds them before the next
        // onCreate. One that is finishing may let them go now, ahead of onDestroy.
        if (isFinishing()) {
            releaseResources();
        }
    }

    /**
     * Called from onDestroy, and from onLowMemory while the activity is finishing, so it can run
     * twice for one instance. On the second pass the tile list is already empty, and the global
     * activity slot is cleared only while it still holds this instance, so a newer launcher keeps
     * its registration.
     */
    private void releaseResources() {
        if (backgroundTask != null) {
            backgroundTask.cancel(true);
        }
        if (mainHandler != null) {
            mainHandler.removeCallbacks(getMainLooper().getThread());
            // Set to null so the handler is not reused; only initMainHandler, called from
            // onCreate, creates a new one.
            mainHandler = null;
        }
        if (tiles != null) {
            // Each tile is reset before the list is emptied. The pager then drops its own items
            // and removes the page listener that initTileClickListeners added.
            for (TilePager.TileItem item : tiles) {
                item.reset();
            }
            tiles.clear();
        }
        if (tilePager != null) {
            tilePager.clearItems();
        }
        if (tilePager != null) {
            tilePager.removePageChangeListener(pageChangeListener);
        }
        unregisterNetworkListener();
        if (Globals.getInstance().getActivity() == this) {
            Globals.getInstance().setActivity(null);
        }
        if (clLogo != null) {
            clLogo.setOnClickListener(null);
        }
        if (pendingView != null) {
            pendingView.setOnClickListener(null);
        }
    }

    @Override
    public void onResume()
    {
        // Timing restarts on each resume, so the log steps below cover only this pass.
        LogTimer.resetStep();

        super.onResume();
        LogTimer.log("Enter");

        startTimeMillis = System.currentTimeMillis();
        tilePager.attachPressListeners();

        //Log event
        new YCF_LauncherEvent(YCF_LauncherEvent.Operation.SHOW).send();

        LogTimer.log("processAds");

        Globals.incrementFeatureCount();
        LogTimer.log("getYMKInstallTrackStatus");

        setSlideIndex(0);
        LogTimer.log("YCPClicksInstantBeautifyProductInfoEvent");

        // YCP UInastllTrack Event
        String status = PreferenceHelper.getUInstallTrackStatus();
        if (!status.isEmpty()) {
            // A two-step tracker stored in preferences. Tile_Clicked becomes Installed once the
            // package is enabled, and Installed becomes Uninstalled once it is no longer enabled.
            // Because the new status is saved, each event is sent once per transition. Any other
            // stored value, including an empty one, changes nothing.
            if (status.equalsIgnoreCase(UInstallTrackEvent.STATUS.UInstallTrack_Tile_Clicked.toString())) {
                if (PackageUtils.isPackageEnabled("com.torletro.U")) {
                    PreferenceHelper.setUInstallTrackStatus(UInstallTrackEvent.STATUS.UInstallTrack_Installed);
                    new UInstallTrackEvent(UInstallTrackEvent.STATUS.UInstallTrack_Installed).send();
                }
            } else if (status.equalsIgnoreCase(UInstallTrackEvent.STATUS.UInstallTrack_Installed.toString())) {
                if (!PackageUtils.isPackageEnabled("com.torletro.U")) {
                    PreferenceHelper.setUInstallTrackStatus(UInstallTrackEvent.STATUS.UInstallTrack_Uninstalled);
                    new UInstallTrackEvent(UInstallTrackEvent.STATUS.UInstallTrack_Uninstalled).send();
                }
            }
        }
        LogTimer.log("getUInstallTrackStatus");

        // Reset current view
        Globals.getInstance().setCurrentView(null);
        Globals.setCurrentLabel("");
        setTilesClickable(true);
        updateNewBadges();
        LogTimer.log("updateNewBadge");

        // The buffer is released using the id read here, before setImageId overwrites it below;
        // swapping these steps would release -1 instead of the last image.
        long bufferId = StatusManager.getInstance().getImageId();
        ViewEngine.getInstance().release(bufferId, false);
        LogTimer.log("clearSourceBuffer");

        StatusManager.getInstance().clearImageStates();
        // -1 marks that there is no current image, and instanceId is passed as the owner of the
        // change.
        StatusManager.getInstance().setImageId(-1L, instanceId);
        StatusManager.getInstance().setImageIds(null, instanceId);

        // Paired with removeListener in onPause, so panelListener is registered only while the
        // launcher is in the foreground.
        BannerManager.getInstance().addListener(panelListener);
        BannerManager.getInstance().start();
        LogTimer.log("queryBeautyCircleStatus");

        Globals.printDebugMeminfo();

        LogTimer.log("printDebugMeminfo");
        new YCF_LauncherEvent(YCF_LauncherEvent.Operation.BANNER_SHOW).send();
        // Paired with bannerWidget.stop in onPause, so the carousel runs only while the launcher
        // is visible.
        bannerWidget.start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on each start, so the shared status reports the launcher with no open panel and auto
        // apply on, whatever the previous screen left behind.
        StatusManager.getInstance().setCurrentView(ViewName.launcher);
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_NONE);
        StatusManager.getInstance().setAutoApply(true);
    }

    @Override
    protected void onPause() {
        // Stops the carousel and marks the launcher as the Globals current view while it is away;
        // onResume resets that view to null.
        bannerWidget.stop();
        Globals.getInstance().setCurrentView(ViewName.launcher);
        BannerManager.getInstance().removeListener(panelListener);
        Globals.printDebugMeminfo();
        super.onPause();
    }

    /**
     * Sets both badges from NewBadgeState through setViewVisibility, which posts to the main
     * thread. Unlike onStatusChanged, this also hides a badge that is no longer new.
     */
    private void updateNewBadges() {
        final NetworkManager net = NetworkManager.getInstance();
        if (net == null) {
            return;
        }
        final NewBadgeState badgeState = net.getNewBadgeState();
        if (badgeState.isItemNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
            setViewVisibility(findViewById(R.id.launcherExtraNewIcon), View.VISIBLE);
        } else {
            setViewVisibility(findViewById(R.id.launcherExtraNewIcon), View.INVISIBLE);
        }
        if (badgeState.isItemNew(NewBadgeState.BadgeItemType.NoticeItem)) {
            setViewVisibility(findViewById(R.id.launcherNoticeNewIcon), View.VISIBLE);
        } else {
            setViewVisibility(findViewById(R.id.launcherNoticeNewIcon), View.INVISIBLE);
        }
    }

    /**
     * Sets the flag before the support check, so a second tap during this call returns at once.
     * An unsupported device clears it again, as the tiles stay clickable.
     */
    private void launchFunCam()
    {
        if (tileClickBlocked)
        {
            return;
        }
        tileClickBlocked = true;

        if (!CameraUtils.isSupported())
        {
            Globals.showToast(getString(R.string.Message_Dialog_Unsupport_Device));
            tileClickBlocked = false;
            return;
        }

        // On the supported path the flag stays set, and setTilesClickable(false) disables the
        // buttons too, before the camera starts and the launcher finishes.
        setTilesClickable(false);
        Globals.getInstance().setPendingFlag(false);
        YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.LAUNCHER_TILE);
        com.renvivel.ycf.Intents.startFunCam(this, new Intent());
        finish();
    }

    private void setTilesClickable(final boolean enabled)
    {
        // Keeps the guard flag tied to clickability: false disables the buttons and blocks clicks,
        // true enables the buttons and clears the block.
        tileClickBlocked = !enabled;
        tilePager.setButtonsClickable(enabled);
        // The fixed buttons are null-checked but tilePager is not, so this must not run before
        // onCreate has found the pager.
        if (extraButton != null) {
            extraButton.setClickable(enabled);
        }
        if (recommendButton != null) {
            recommendButton.setClickable(enabled);
        }
        if (settingButton != null) {
            settingButton.setClickable(enabled);
        }
    }

    private View pendingView;
    private final View.OnClickListener photoFunClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The event is sent before the guard, so a click that is then ignored is still logged.
            new YCF_LauncherEvent(YCF_LauncherEvent.Operation.PHOTO_FUN).send();

            // Returns early only when the block flag is set and the clicked view still reports
            // itself as clickable.
            if (tileClickBlocked && view.isClickable()) {
                return;
            }
            setTilesClickable(false);
            StatusManager.getInstance().setBufferId(-1L);
            StatusManager.getInstance().setImageIds(null, instanceId);
            Globals.getInstance().setPendingFlag(false);

            // Opens the library picker for the edit view with the photo edit toolbar mode, then
            // finishes the launcher.
            LibraryPickerActivity.State state = new LibraryPickerActivity.State(ViewName.editView);
            final Intent intent = new Intent(getApplicationContext(), LibraryPickerActivity.class);
            intent.putExtra("LibraryPickerActivity_STATE", state);
            BottomToolBar.BottomMode.PHOTO_EDIT.applyTo(intent);
            startActivity(intent);
            finish();
        }
    };

    private final View.OnClickListener collageClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // Unlike photo fun, this does not finish the launcher; onResume enables the tiles
            // again when the picker returns.
            if (tileClickBlocked && view.isClickable()) {
                return;
            }
            setTilesClickable(false);
            ((ObservableRelativeLayout) view).setOnPressStateChangeListener(null);
            StatusManager.getInstance().setBufferId(-1L);
            StatusManager.getInstance().setImageIds(null, instanceId);
            Globals.getInstance().setPendingFlag(false);

            final LibraryPickerActivity.State state = new LibraryPickerActivity.State(1, 6, ViewName.collageView);
            final Intent intent = new Intent(getApplicationContext(), LibraryPickerActivity.class);
            intent.putExtra("LibraryPickerActivity_STATE", state);
            startActivity(intent);
        }
    };


    /**
     * Scales a pressed layout to 110% and back to 100% when it is released, each animation lasting
     * 100 ms.
     */
    private final ObservableRelativeLayout.PressStateListener pressStateListener = new ObservableRelativeLayout.PressStateListener() {
        @Override
        public void onPressStateChanged(final ObservableRelativeLayout layout, final boolean isPressed) {
            float scale = isPressed ? 1.1f : 1.0f;
            layout.animate().scaleX(scale).scaleY(scale).setDuration(100L).start();
        }
    };

    /**
     * Opens the store page of the package named here with the "launcher" campaign. The launcher
     * stays open with its buttons disabled until onResume.
     */
    private final View.OnClickListener ycnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            if (tileClickBlocked && view.isClickable()) {
                return;
            }
            setTilesClickable(false);
            ((ObservableRelativeLayout) view).setOnPressStateChangeListener(null);
            StoreUtils.openInStoreWithCampaign(LauncherActivity.this, "com.renvivel.ycn", "launcher");
            setTilesClickable(false);
        }
    };

    private final View.OnClickListener funCamClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The event is sent and launchFunCam is called even while the tiles are blocked;
            // launchFunCam does its own check of the flag.
            new YCF_LauncherEvent(YCF_LauncherEvent.Operation.FUN_CAM).send();
            launchFunCam();

            // Runs whether or not the launch went ahead. A visible badge is hidden, and the
            // FunSticker16To9 item is cleared in NewBadgeState.
            final View badgeView = findViewById(R.id.funCamNewBadgeView);
            if (badgeView.getVisibility() == View.VISIBLE)
            {
                badgeView.setVisibility(View.INVISIBLE);
                NetworkManager.getInstance().getNewBadgeState().clearItemNew(NewBadgeState.BadgeItemType.FunSticker16To9);
            }
        }
    };

    private final View.OnClickListener makeupClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {

            new YCF_LauncherEvent(YCF_LauncherEvent.Operation.YMK).send();

            if (tileClickBlocked && view.isClickable()) {
                return;
            }

            // Opens the package's own screen by URI when it is enabled, and otherwise its store
            // page with a tile-specific campaign tag. Either way the launcher stays open with its
            // buttons disabled.
            if (PackageUtils.isPackageEnabled("com.torletro.youcammakeup")) {
                Intents.openUri(LauncherActivity.this, Uri.parse("ymk://action_trymakeupcamlooks/?Guid=thumb_live_1"), "", "");
            } else {
                StoreUtils.openInStoreWithCampaign(LauncherActivity.this, "com.torletro.youcammakeup", "launcher_ymk_tile");
            }
            tileClickBlocked = true;
            setTilesClickable(false);
        }
    };

    private final View.OnClickListener beautyCircleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            new YCF_LauncherEvent(YCF_LauncherEvent.Operation.YMK_BC).send();

            if (tileClickBlocked && view.isClickable()) {
                return;
            }

            // Same split as the makeup tile, but with its own URI and campaign tag.
            if (PackageUtils.isPackageEnabled("com.torletro.youcammakeup")) {
                Intents.openUri(LauncherActivity.this, Uri.parse("ymkbc://discover"), "", "");
            } else {
                StoreUtils.openInStoreWithCampaign(LauncherActivity.this, "com.torletro.youcammakeup", "launcher_bc_tile");
            }
            tileClickBlocked = true;
            setTilesClickable(false);
        }
    };

    private final View.OnClickListener cutoutClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (tileClickBlocked && view.isClickable()) {
                return;
            }
            setTilesClickable(false);
            Globals.getInstance().setPendingFlag(false);
            // Opens the download screen with type "cutout" and leaves the launcher open.
            Intent intent = new Intent(getApplicationContext(), ExtraDownloadActivity.class);
            intent.putExtra("type", "cutout");
            startActivity(intent);
        }
    };

    private final View.OnClickListener extrasClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            if (tileClickBlocked && view.isClickable()) {
                return;
            }
            setTilesClickable(false);
            Globals.getInstance().setPendingFlag(false);
            Intent intent = new Intent(getApplicationContext(), ExtrasActivity.class);
            startActivity(intent);
            finish();
            // Called after finish, so the slide animation applies to the switch to ExtrasActivity.
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    };

    private final View.OnClickListener recommendClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            if (tileClickBlocked && view.isClickable()) {
                return;
            }
            setTilesClickable(false);

            // Passes the launcher as the previous activity, the title string and the
            // recommendation group, then finishes with the same slide as the extras button.
            Intent intent = new Intent(getApplicationContext(), RecommendationActivity.class);
            intent.putExtra("BaseActivity_PREVIOUS_ACTIVITY", ViewName.launcher);
            intent.putExtra("title", getString(R.string.more_recommendation));
            RecommendationActivity.Groups.Recommendation.applyToIntent(intent);
            startActivity(intent);
            finish();

            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    };

    private final View.OnClickListener settingClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            new YCF_LauncherEvent(YCF_LauncherEvent.Operation.SETTING).send();
            if (tileClickBlocked && view.isClickable()) {
                return;
            }
            setTilesClickable(false);

            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            // Tells the settings screen whether the pager was swiped during this launcher's life.
            intent.putExtra("Slide", pagerSwiped);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    };

    protected View.OnClickListener expertSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Does nothing unless developer mode is enabled.
            if(DeveloperMode.isEnabled())
            {
                Intent intent = new Intent(getApplicationContext(), ExpertSettingActivity.class);
                startActivity(intent);
            }

        }
    };

    /**
     * Posting to the main thread lets callers on any thread use this; a null view is skipped.
     */
    private void setViewVisibility(final View view, final int visibility) {
        if (view != null) {
            Globals.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                }
            });
        }
    }

    /**
     * Only ever shows a badge that has become new; hiding one is left to updateNewBadges on the
     * next resume.
     */
    @Override
    public void onStatusChanged() {
        if (MoreViewHelper.isBadgeNew(NewBadgeState.BadgeItemType.ExtrasItem)) {
            MoreViewHelper.showIfNew(this, findViewById(R.id.launcherExtraNewIcon), NewBadgeState.BadgeItemType.ExtrasItem);
        }

        if (MoreViewHelper.isBadgeNew(NewBadgeState.BadgeItemType.NoticeItem)) {
            MoreViewHelper.showIfNew(this, findViewById(R.id.launcherNoticeNewIcon), NewBadgeState.BadgeItemType.NoticeItem);
        }
    }

    /**
     * Last step of the recommendation chain. A result logs the JSON and sets SHOW_RECOMMENDATION
     * to true, undoing the false that requestRecommendation wrote at the start; errors and cancels
     * only log.
     */
    private final AdUnitTask.Callback adUnitCallback = new AdUnitTask.Callback() {
        @Override
        public void onError(TaskError taskError) {
            logError(taskError);
        }

        @Override
        public void onCancel(Void aVoid) {
            logCancel(aVoid);
        }

        @Override
        public void onResult(ItemListResponse itemListResponse) {
            EventLogger.logEvent("GetADUnitContentTask", itemListResponse.getJson());
            PreferenceHelper.setBoolean(
                    "SHOW_RECOMMENDATION",
                    true);
        }

        public void logError(final TaskError taskError)
        {
            if (taskError != null) {
                Log.verbose("LauncherActivity", "[requestRecommendation] GetAdUnitContentTask", TaskError.toException(taskError));
            }
        }

        public void logCancel(final Void aVoid)
        {
            Log.debug("LauncherActivity", "[requestRecommendation] GetAdUnitContentTask cancel");
        }
    };


    /**
     * A result first updates the badge state and then refreshes the SKU state with the response.
     * An error refreshes the SKU state with null, and a cancel only logs.
     */
    private void requestBeautyTipStatus() {
        final NetworkManager net = NetworkManager.getInstance();
        net.execute(new GetStatusTask(new GetStatusTask.Callback() {
            @Override
            public void onError(TaskError taskError) {
                logError(taskError);
            }

            @Override
            public void onCancel(Void aVoid) {
                logCancel(aVoid);
            }

            @Override
            public void onResult(GetStatusResponse getStatusResponse) {
                Log.debug("LauncherActivity", "RetrieveBeautyTipStatusResponse complete");
                net.getNewBadgeState().updateBadges(getStatusResponse);
                saveBeautyTipStatus(getStatusResponse);
            }

            public void logError(TaskError taskError) {
                Log.error("LauncherActivity", "RetrieveBeautyTipStatusResponse error");
                saveBeautyTipStatus(null);
            }

            public void logCancel(Void aVoid) {
                Log.info("LauncherActivity", "RetrieveBeautyTipStatusResponse cancel");
            }
        }));
    }

    private void initPreferencesAndPresets() {

        // Stored once: a saved non-zero size is kept, while 0, which is also the default when the
        // key is missing, is replaced by the GL value.
        if (PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0) == 0)
            PreferenceHelper.setInt("TEXTURE_MAX_SIZE", GlInfo.maxTextureSize);
        // Rewritten on every start as eight hex digits; for example, a glVersion of 0x30002 is
        // stored as "0x00030002".
        PreferenceHelper.setString("INFO_GL_ES_VERSION", String.format("0x%08x", GlInfo.glVersion));

        final Integer totalMemoryKb = Globals.getInstance().getTotalMemoryKb();
        if (totalMemoryKb != null)
            PreferenceHelper.setInt("INFO_TOTAL_RAM", totalMemoryKb);

        // Loads presets for all four effect modes in advance, with no callback.
        PreParsePresetSettingTask.getInstance().loadEffect(EffectUtility.EffectMode.Live, null);
        PreParsePresetSettingTask.getInstance().loadEffect(EffectUtility.EffectMode.Capture, null);
        PreParsePresetSettingTask.getInstance().loadEffect(EffectUtility.EffectMode.LiveEdit, null);
        PreParsePresetSettingTask.getInstance().loadEffect(EffectUtility.EffectMode.CaptureEdit, null);
        // Parse all BF presets
        BestFacePresetManager.getInstance().loadPresets(null, null);
        StatusManager.getInstance().clearSelectedId();

        // Set photo quality to high if applying a large photo has failed
        if (PreferenceHelper.isApplyLargePhotoFailed()) {
            PreferenceHelper.setString("PHOTO_QUALITY", PhotoQuality.High.toString());
            // The once flag is recorded and the failure flag cleared, so this fallback runs one
            // time for each recorded failure.
            PreferenceHelper.setApplyLargePhotoFailedOnce();
            PreferenceHelper.clearApplyLargePhotoFailed();
        }

        // Turn off the eye blink feature if applying it has failed.
        if (PreferenceHelper.isApplyEyeBlinkFailed()) {
            PreferenceHelper.setBoolean("CAMERA_SETTING_EYE_BLINKING_V2", false);
            PreferenceHelper.setBoolean("KEY_EYE_BLINK_FRONT_SINGLE_V2", false);
            PreferenceHelper.setBoolean("KEY_EYE_BLINK_FRONT_MULTIPLE_V2", false);
            // Clearing the failure flag means the three options are switched off only once for
            // each recorded failure.
            PreferenceHelper.clearApplyEyeBlinkFailed();
        }

        ViewEngine.getInstance().reset();

        // Moves fonts that sit one folder too deep. For each folder X under the external files
        // "fonts" folder, X/X.ttf is moved up to fonts/X.ttf. Plain files and missing storage are
        // skipped.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (Globals.getInstance().getExternalFilesDir(null) != null) {
                    String path = Globals.getInstance().getExternalFilesDir(null).getAbsolutePath() + Globals.fileSeparator + "fonts";
                    File folder = new File(path);
                    File[] fontFolder = folder.listFiles();
                    if (fontFolder != null) {
                        for (final File file : fontFolder) {
                            if (file.isDirectory()) {
                                final String fontFile = file + Globals.fileSeparator + file.getName() + ".ttf";
                                final String fontFilePath = path + Globals.fileSeparator + file.getName() + ".ttf";
                                // For example, fonts/A/A.ttf is renamed to fonts/A.ttf; if the
                                // file is missing or the rename fails, the folder is left
                                // unchanged.
                                boolean success = new File(fontFile).renameTo(new File(fontFilePath));
                                if (success) {
                                    // File.delete succeeds only on an empty directory, so a folder
                                    // that still holds other files stays in place.
                                    file.delete();
                                    Log.debug("LauncherActivity", "Move font success: " + file.getName());
                                }
                            }
                        }
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Skipped entirely for the same store build that hides the recommend button.
     */
    private void requestRecommendation() {
        if (Globals.getInstance().getStoreName() == Globals.STORE_NAME.Huawei)
            return;

        // Reset before the request, so the recommendation flag stays false unless the ad unit task
        // below returns a result.
        PreferenceHelper.setBoolean("SHOW_RECOMMENDATION", false);

        final NetworkManager net = NetworkManager.getInstance();
        net.execute(new GroupTask(new GroupTask.Callback() {
            @Override
            public void onError(TaskError taskError) {
                logError(taskError);
            }

            @Override
            public void onCancel(Void aVoid) {
                logCancel(aVoid);
            }

            @Override
            public void onResult(GroupListResponse groupListResponse) {
                EventLogger.logEvent("GetADUnitListTask");
                EventLogger.logEvent("GetADUnitListTask", groupListResponse.getJson());
                List<AdUnitInfo> adUnitItemList = groupListResponse.getItems();
                List<String> adUnitId = new LinkedList<String>();
                // Collects one id per returned ad unit. For example, two units give a list of two
                // ids, which go to a single AdUnitTask; an empty list starts no second request.
                for (AdUnitInfo item : adUnitItemList) {
                    adUnitId.add(item.getAdUnitId());
                }

                if (!adUnitId.isEmpty())
                    net.execute(new AdUnitTask(adUnitCallback, adUnitId));
            }

            public void logError(TaskError taskError) {
                // has error?
                if (taskError != null) {
                    Log.verbose("LauncherActivity", "GetAdUnitListTask", TaskError.toException(taskError));
                }
            }

            public void logCancel(Void aVoid) {
                Log.debug("LauncherActivity", "[requestRecommendation] GetAdUnitListTask cancel");
            }
        }, new String[]{RecommendationActivity.Groups.Recommendation.toString(), RecommendationActivity.Groups.TorleTro.toString()}));
    }

    /**
     * Static, because it touches no activity state; the callback only logs the count or the
     * failure.
     */
    private static void requestTemplates() {
        FutureCallbacks.addCallback(FunStickerDownloadHelper.create(NetworkManager.getInstance()).fetch(), new AbstractFutureCallback<List<StickerRecord>>() {
            @Override
            public void onSuccess(final List<StickerRecord> stickerRecords) {
                logTemplateCount(stickerRecords);
            }

            public void logTemplateCount(final List<StickerRecord> stickerRecords) {
                Log.debug("LauncherActivity", "requestTemplates size=" + stickerRecords.size());
            }

            @Override
            public void onFailure(final Throwable throwable) {
                Log.verbose("LauncherActivity", "requestTemplates", throwable);
            }
        });
    }

    private static void setSlideIndex(int index) {
    }

    /**
     * Receives either the server response or null from the error path, and passes it on unchanged.
     */
    private static void saveBeautyTipStatus(GetStatusResponse getStatusResponse) {
        com.renvivel.ycf.kernelctrl.sku.SkuManager.getInstance().refresh(getStatusResponse);
    }

    /**
     * The listener has an empty body; it is only added and removed with BannerManager in onResume
     * and onPause.
     */
    private void initPanelListener() {
        panelListener = new BannerManager.BannerListener() {
            @Override
            public void onBannerChanged(int bannerId) {

            }
        };
    }

    /**
     * Add tile click listeners and start the fun cam animation and badge.
     */
    private void initTileClickListeners() {

        findViewById(R.id.funCamButton).setOnClickListener(funCamClickListener);
        findViewById(R.id.photoFunButton).setOnClickListener(photoFunClickListener);
        findViewById(R.id.makeupButton).setOnClickListener(makeupClickListener);
        findViewById(R.id.cutoutButton).setOnClickListener(cutoutClickListener);
        findViewById(R.id.beautyCircleButton).setOnClickListener(beautyCircleClickListener);
        // The collage tile lives in the tile pager.
        TilePager.TileItem collageTile = new TilePager.TileItem();
        collageTile.layoutResId = R.layout.view_tile_collage;
        collageTile.clickListener = collageClickListener;
        tiles.add(collageTile);
        // Inserted at position 0 of the pager, and tracked in tiles so that releaseResources can
        // reset it.
        tilePager.addItem(0, collageTile);
        tilePager.addPageChangeListener(pageChangeListener);
        initFunCamAnimation();
        initFunCamBadge();
    }

    /**
     * Keeps the fun cam badge in step with NetworkManager through its own listener, separate from
     * the activity's listener, and removes it when the activity is destroyed.
     */
    private void initFunCamBadge() {
        final NetworkManager.StatusListener statusListener = new NetworkManager.StatusListener() {
            @Override
            public void onStatusChanged() {
                findViewById(R.id.funCamNewBadgeView).setVisibility(hasFunCamNewBadge() ? View.VISIBLE : View.INVISIBLE);
            }
        };

        // Called once directly, so the badge is correct before any status callback arrives.
        statusListener.onStatusChanged();

        final NetworkManager networkManager = NetworkManager.getInstance();
        networkManager.addStatusListener(statusListener);
        // Unregister the badge listener when this activity is destroyed
        new ActivityLifecycleWatcher(this) {
            @Override
            protected void onDestroyed() {
                networkManager.removeStatusListener(statusListener);
            }
        };
    }

    private static boolean hasFunCamNewBadge() {
        final NewBadgeState badgeState = NetworkManager.getInstance().getNewBadgeState();
        return badgeState.isItemNew(NewBadgeState.BadgeItemType.FunSticker16To9);
    }

    private void initFunCamAnimation() {
        // The cast requires the image view's drawable to be an AnimationDrawable. Calling stop
        // before start makes the animation restart even if it was already running.
        AnimationDrawable animation = (AnimationDrawable) ((ImageView) findViewById(R.id.funCamAnimatedImageView)).getDrawable();
        animation.stop();
        animation.start();
    }

    private void initBannerWidget() {
        final ImageView bannerImageView = (ImageView) findViewById(R.id.bannerImageView);
        // Only creates the carousel here; onResume starts it and onPause stops it.
        bannerWidget = new BannerCarousel(this, bannerImageView, findViewById(R.id.bannerDescriptionContainer));

    }

    /*
     * Select the first page indicator.
     */
    private void initViewIndicator() {
        // The indicator's tag holds the index of the selected dot as an Integer, which
        // onPageSelected reads and updates.
        viewIndicator.setTag(0);
        View v = viewIndicator.getChildAt(0);
        if (v != null) {
            v.setSelected(true);
        }
    }

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Set before the range check, so even a page with no matching dot counts as a swipe.
            pagerSwiped = true;
            // Moves the selection between dots. For example, with the tag at 0 and page 1 selected
            // out of two dots, dot 0 is deselected, dot 1 selected and the tag set to 1.
            // Reselecting the current page returns early, and a position beyond the dot count
            // changes nothing.
            if (position < viewIndicator.getChildCount()) {
                Integer currentIndex = (Integer) viewIndicator.getTag();
                if (currentIndex != null) {
                    if (currentIndex == position) {
                        return;
                    } else {
                        View v = viewIndicator.getChildAt(currentIndex);
                        if (v != null) {
                            v.setSelected(false);
                        }
                    }
                }
                View v = viewIndicator.getChildAt(position);
                if (v != null) {
                    v.setSelected(true);
                }
                viewIndicator.setTag(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };
}

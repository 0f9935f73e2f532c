/*
 * Runs the live camera screen. When camera permissions are already granted at creation, it builds
 * a FunCamCtrl over the decor view and GL camera view and registers it as the surface holder
 * callback. It then forwards lifecycle, key and saved-state calls to that controller. Without
 * permission, resume shows a dialog that starts a permission request and finishes this screen.
 * Resume may first launch a GPU benchmark screen with request code 999, and resumes the controller
 * only once the benchmark is not needed or has reported back. Back press shows a leave ad when
 * ads, store build and network allow it, and otherwise finishes.
 */
package com.renvivel.ycf.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import app.dialogs.AdLeaveDialog;
import app.dialogs.AlertDialog;

import com.torletro.beautycircle.CacheMaintenance;
import com.torletro.beautycircle.utility.GdprManager;
import com.renvivel.rulenotification.NotificationScheduler;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.base.Lifecycle;
import com.renvivel.ycf.cache.CacheConfig;
import com.renvivel.ycf.clflurry.IdTableEvent;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.cloudResult.CloudImageUtils;
import com.renvivel.ycf.cloudResult.script.Script;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.funcam.FunCamCtrl;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.gpuimage.camera.GPUImageCameraView;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.utility.ads.AdConfig;
import com.renvivel.ycf.utility.ads.AdConfigExtended;
import com.renvivel.ycf.utility.ads.AppWallConfig;
import com.pf.appwall.request.WallLauncher;
import com.pf.appwall.request.WallRequest;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.ArrayList;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public final class FunCamActivity extends ExceptionHandlerActivity {
    private FunCamCtrl funCamCtrl;
    private GPUImageCameraView cameraView;
    /**
     * Computed once in onCreate. Every lifecycle forward checks it because funCamCtrl is only
     * built when it is true.
     */
    private boolean cameraPermitted;
    /**
     * Set when any result for request 999 arrives, whatever its result code. This stops
     * launchBenchmarkIfNeeded relaunching on the next resume even if the preference still asks for
     * a benchmark.
     */
    private boolean benchmarkDone;
    private ImageView appWallButton;
    /**
     * Animated script currently shown on the app wall button. It is started in onResume, stopped
     * in onPause and replaced by showAppWallImage.
     */
    private Script appWallImage;
    /**
     * Set from outside via setPendingAction and run when the user agrees in the GDPR dialog; if it
     * is still null at that moment, agreeing runs nothing.
     */
    private Runnable pendingAction;
    private AdLeaveDialog adDialog;

    /**
     * Starts as an already-unsubscribed placeholder so onDestroy can test it without a null check,
     * even if onCreate never reached the subscribe call.
     */
    private Subscription subscription = Subscriptions.unsubscribed();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CacheMaintenance.logMemoryUsage();
        // The saved bundle is not passed up to the base activity; only the controller receives it,
        // in restoreState below.
        super.onCreate(null);
        Log.debug("FunCamActivity", "Create");

        setContentView(R.layout.activity_fun_cam);
        ViewEngine.getInstance().release(-7L, true);
        // The null check matters because onDestroy destroys the controller and clears the field,
        // and without permission it is never created.
        registerOnTerminate(new Runnable() {
            @Override
            public void run() {
                if (funCamCtrl != null) {
                    funCamCtrl.destroy();
                }
            }
        });

        cameraView = (GPUImageCameraView) findViewById(R.id.cameraGLSurfaceView);
        // Permission is sampled only here; a later grant reaches this screen through the relaunch
        // that the permission flow in onResume sets up.
        cameraPermitted = RuntimePermissions.hasPermissions(this, FunCamCtrl.getCameraPermissions());
        if (cameraPermitted) {
            funCamCtrl = new FunCamCtrl(this, getWindow().getDecorView(), cameraView, funCamListener);
            funCamCtrl.create();
            // The controller receives surface create, change and destroy events; onDestroy removes
            // it again before destroying it.
            cameraView.getHolder().addCallback(funCamCtrl);
            funCamCtrl.restoreState(savedInstanceState);
            // The GDPR dialog is only considered when the camera is permitted and the controller
            // exists.
            if (GdprManager.shouldShowGdpr()) {
                GdprManager.showGdprDialog(this, new GdprManager.AgreeListener() {
                    @Override
                    public void onAgree() {
                        if (pendingAction != null) {
                            pendingAction.run();
                        }
                    }
                });
            }
        }

        initAnalytics();

        ConsultationModeUnit.updatePreviewVisibility(findViewById(R.id.consultation_mode_preview_text));

        appWallButton = (ImageView) findViewById(R.id.appWallBtn);

        // Each item emitted by the resume observable prepares the leave ad and the app wall; the
        // subscription is released in onDestroy.
        subscription = getResumeObservable()
            .subscribe(new Action1<Activity>() {
                @Override
                public void call(Activity activity) {
                    prepareAdDialog();
                    loadAppWall();
                }
            });

        NotificationScheduler.setLastUseStamp(System.currentTimeMillis());
    }

    private static void initAnalytics() {
        // The ID table event is sent only when its cache entry has expired. China builds report
        // the Baidu user and channel ids, all others the Firebase push token.
        if (CacheConfig.ycfIdTableCache.isExpired()) {
            if (Globals.getInstance().getStoreName().isChinaBuild) {
                IdTableEvent.newBuilder()
                        .withBaiduIds(PreferenceHelper.getBaiduUserId(),
                                PreferenceHelper.getBaiduChannelId())
                        .send();
            } else {
                IdTableEvent.newBuilder()
                        .withFcmId(PreferenceHelper.getPushNotificationToken("FIREBASE"))
                        .send();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.debug("FunCamActivity", "Start");

        if (cameraPermitted) funCamCtrl.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.debug("FunCamActivity", "Resume");

        // Cleared here; onPause records this screen as the current view again unless the
        // controller is leaving.
        Globals.getInstance().setCurrentView(null);

        if (!cameraPermitted) {
            // A copy of the launch intent is taken now so the permission flow can relaunch this
            // screen with the same extras on success.
            final Intent intent = new Intent(getIntent());
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.ask_camera_permission))
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Globals.postToMainThread(ActivityChecker.wrap(ActivityChecker.of(FunCamActivity.this), new Runnable() {
                                @Override
                                public void run() {
                                    ArrayList<String> list = new ArrayList<>();
                                    // Coarse location is requested only as a nice-to-have, and
                                    // only when the camera GPS setting is on; the camera
                                    // permissions are mandatory.
                                    if (PreferenceHelper.isCameraSettingGps()) {
                                        list.add("android.permission.ACCESS_COARSE_LOCATION");
                                    }
                                    RuntimePermissions.with(FunCamActivity.this)
                                            .withHintString(getString(R.string.permission_camera_fail))
                                            .withMustHaveList(FunCamCtrl.getCameraPermissions())
                                            .withNiceToHaveList(list)
                                            .withSuccessClass(FunCamActivity.class)
                                            .withFailClass(MyFunFiltersActivity.class)
                                            .withSuccessIntent(intent)
                                            .start();
                                    // This screen ends right after the request starts; success
                                    // relaunches FunCamActivity with the saved intent and failure
                                    // goes to MyFunFiltersActivity.
                                    finish();
                                }
                            }));
                        }
                    }).show().setCancelable(false);

        } else if (!launchBenchmarkIfNeeded()) {
            // The controller resumes only when no benchmark was launched. After a launch,
            // benchmarkDone is true on the next resume, so that resume reaches this call.
            funCamCtrl.resume();
        }

        if (appWallImage != null)
            appWallImage.start();

        if (adDialog != null)
            adDialog.startTracking();

        // Remote config defaults are set before reading performance_monitor_enable (default
        // false), which switches Lifecycle debug mode on every resume.
        com.renvivel.utility.RemoteConfigUtils.setDefaults(Globals.isDebuggable(), R.xml.remote_config_defaults);
        Lifecycle.setDebug(com.renvivel.utility.RemoteConfigUtils.getBoolean(Globals.isDebuggable(), R.xml.remote_config_defaults, "performance_monitor_enable", false));
    }

    @Override
    protected void onPause() {
        Log.debug("FunCamActivity", "Pause");

        if (cameraPermitted) {
            funCamCtrl.pause();
            // Records this screen as the current view unless the controller is leaving, which
            // pairs with the clear done in onResume.
            Globals.getInstance().setCurrentView(funCamCtrl.isLeaving() ? null : ViewName.funCamActivity);
        }

        if (adDialog != null)
            adDialog.stopTracking();

        super.onPause();

        if (appWallImage != null)
            appWallImage.stop();
    }

    @Override
    protected void onStop() {
        Log.debug("FunCamActivity", "Stop");

        if (cameraPermitted) funCamCtrl.stop();

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.debug("FunCamActivity", "Destroy");

        if (cameraPermitted) {
            // The holder callback is removed before destroy so later surface events cannot reach a
            // destroyed controller. Nulling the field makes the terminate runnable, key handlers
            // and state saving skip it.
            cameraView.getHolder().removeCallback(funCamCtrl);
            funCamCtrl.destroy();
            funCamCtrl = null;
        }

        if (!subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }

        super.onDestroy();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (funCamCtrl != null) {
            funCamCtrl.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.debug("FunCamActivity", "onRestoreInstanceState");

        if (funCamCtrl != null) {
            funCamCtrl.restoreState(savedInstanceState);
        }
    }


    /**
     * Any state change reported by the controller releases this screen and closes it.
     */
    private final FunCamCtrl.StateListener funCamListener = new FunCamCtrl.StateListener() {
        @Override
        public void onStateChanged() {
            release();
            finish();
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is offered to the controller first; the default handling runs only when the
        // controller did not consume it.
        boolean ret = false;
        if (funCamCtrl != null)
            ret = funCamCtrl.onKeyDown(keyCode, event);
        return ret || super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = false;
        if (funCamCtrl != null)
            ret = funCamCtrl.shouldConsumeKey(keyCode, event);
        return ret || super.onKeyUp(keyCode, event);
    }


    @Override
    public void handleBackPress() {
        new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.BACK).send();

        // The leave ad is shown only when ads are enabled, the build is not a China build and a
        // network is available. The controller is prepared for leaving before the dialog opens;
        // otherwise the screen finishes directly.
        if (isAdEnabled() && !Globals.getInstance().getStoreName().isChinaBuild && NetworkManager.isNetworkAvailable()) {
            if (funCamCtrl != null) {
                funCamCtrl.prepareForLeave();
            }
            showAdDialog();
        } else {
            finish();
            super.handleBackPress();
        }
    }


    private boolean isAdEnabled() {
        // Ads count as enabled whenever the picked ad unit code is anything other than 20.
        return AdConfigExtended.pickAdUnitId(AdConfigExtended.getLeaveAd().adUnitIds) != 20;
    }

    private void showAdDialog() {
        // Reuses a dialog built earlier by prepareAdDialog or by a previous dismiss, and builds
        // one only if none exists yet.
        if (adDialog == null) {
            adDialog = new AdLeaveDialog(this, R.style.PfAppAdPresetScreenTheme, AdConfigExtended.getLeaveAd(), false);
        }
        // On dismiss, the listener is detached from the old dialog and a fresh dialog is built
        // from the leave-ad config, so the next back press shows a new instance.
        adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (adDialog != null)
                    adDialog.setOnDismissListener(null);

                adDialog = new AdLeaveDialog(FunCamActivity.this, R.style.PfAppAdPresetScreenTheme, AdConfigExtended.getLeaveAd(), false);
            }
        });
        adDialog.show();
    }

    private void prepareAdDialog() {
        // Builds the dialog from the back-key ad config only when ads are enabled, the build is
        // not a China build and no dialog exists. Otherwise it creates an AdConfigExtended for the
        // back-key ad with an empty listener and keeps no reference to it.
        if (isAdEnabled() && !Globals.getInstance().getStoreName().isChinaBuild && adDialog == null) {
            adDialog = new AdLeaveDialog(this, R.style.PfAppAdPresetScreenTheme, AdConfig.buildBackKeyAd(), false);
        } else {
            new AdConfigExtended(AdConfig.buildBackKeyAd()).setListener(new AdConfig.AdListener() {
            });
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.debug("FunCamActivity", "OnNewIntent");
        // Replacing the stored intent means a later getIntent, such as the copy taken for the
        // permission flow, sees the newest launch intent.
        setIntent(intent);

        if (funCamCtrl != null) {
            funCamCtrl.refreshPanel();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.verbose("FunCamActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Only the benchmark request (999) is handled here, and it counts as done regardless of
        // resultCode or data.
        switch (requestCode) {
            case 999:
                benchmarkDone = true;
        }
    }

    /**
     * Returns true when the benchmark screen was started. For example, with the preference needing
     * a benchmark and benchmarkDone false, it launches and returns true, so onResume skips
     * funCamCtrl.resume.
     */
    private boolean launchBenchmarkIfNeeded() {
        boolean needed = PreferenceHelper.isGpuBenchmarkNeeded();
        if (!needed || benchmarkDone) {
            return false;
        }

        // launch benchmark
        Intent intent = new Intent(getApplicationContext(), FunCamBenchmarkActivity.class);
        startActivityForResult(intent, 999);

        return true;
    }

    private void loadAppWall() {
        // The app wall appears only when no valid consultation brand id is set and the build is
        // not a China build; otherwise the button keeps its layout visibility.
        if (!ConsultationModeUnit.hasValidBrandId() && !Globals.getInstance().getStoreName().isChinaBuild) {
            Globals.postToMainThread(ActivityChecker.wrap(ActivityChecker.of(this), new Runnable() {
                @Override
                public void run() {
                    appWallButton.setVisibility(View.VISIBLE);
                    // One request is built and preloaded before any tap, both with the application
                    // and without it, and the same request is shown on click.
                    final WallRequest request = AppWallConfig.createAppWallConfig(FunCamActivity.this);
                    WallLauncher.preload(getApplication(), request);
                    WallLauncher.preload(request);
                    appWallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.APP_WALL).send();
                            WallLauncher.show(FunCamActivity.this, request);
                        }
                    });

                    // A previously downloaded image is shown at once. A new download still starts,
                    // and its success replaces the image, while failures are ignored and leave the
                    // current image in place.
                    if (CloudImageUtils.ImageType.LAUNCHER_APP_WALL.isDownloaded())
                        showAppWallImage(CloudImageUtils.ImageType.LAUNCHER_APP_WALL.loadScript());

                    FutureCallbacks.addCallback(CloudImageUtils.ImageType.LAUNCHER_APP_WALL.download(), new AbstractFutureCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            onScriptLoaded((Script) result);
                        }

                        public void onScriptLoaded(Script script) {
                            showAppWallImage(script);
                        }

                        @Override
                        public void onFailure(Throwable t) {
                        }
                    });
                }
            }));
        }
    }

    private void showAppWallImage(Script s) {
        // Null scripts are ignored. The previous script is stopped before it is replaced, so only
        // the newest one animates on the button.
        if (s != null) {
            if (appWallImage != null)
                appWallImage.stop();
            appWallImage = s;
            appWallButton.setImageDrawable(appWallImage.getDrawable());
            appWallImage.start();
        }
    }

    public void setPendingAction(Runnable action) {
        pendingAction = action;
    }


}

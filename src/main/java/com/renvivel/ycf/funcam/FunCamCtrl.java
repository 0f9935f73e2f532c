/*
 * Drives a live camera screen. It opens and configures the hardware camera and feeds each NV21
 * preview frame, center-cropped when needed, into the live makeup controller. It turns taps, keys
 * and swipes into photo capture, video recording, and navigation to other screens. Camera open,
 * close and preview commands run on a dedicated handler thread, UI changes are posted to the main
 * looper, and filter changes are queued onto the camera view's GL thread. The camera starts only
 * when the surface is ready, the screen is on and the owner is resumed, so the host must call
 * create, start, resume, pause, stop and destroy in lifecycle order. A process-wide capturing flag
 * makes capture, facing changes and navigation claim the camera before acting, so a tap cannot
 * start one of them while another holds it.
 */
package com.renvivel.ycf.funcam;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.beautycircle.utility.GdprManager;
import com.torletro.clgpuimage.CLMakeupLiveFilter;
import com.torletro.clgpuimage.GPUImageRenderer;
import com.torletro.clgpuimage.LiveFilterGroup;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.renvivel.utility.ImageUtils;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.FunCamActivity;
import com.renvivel.ycf.activity.FunGifActivity;
import com.renvivel.ycf.activity.FunPlayActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.activity.MyFunFiltersActivity;
import com.renvivel.ycf.activity.SettingActivity;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.clflurry.YCF_SavingpageEvent;
import com.renvivel.ycf.clflurry.YCF_Select_PhotoEvent;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.renvivel.ycf.kernelctrl.gpuimage.camera.GPUImageCameraView;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.pages.moreview.FunStickerDownloadHelper;
import com.renvivel.ycf.utility.BestLocationProvider;
import com.renvivel.ycf.utility.LocationHelper;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.PathUtils;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;
import com.pf.common.PfCommon;
import com.pf.common.android.spans.StyledStringBuilder;
import com.pf.common.debug.Stopwatch;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.io.IO;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.LegacyResources;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.SwipeRelativeLayout;
import app.dialogs.AlertDialog;

/**
 * Implements the surface callback itself, so the surface's lifetime feeds directly into the flags
 * that gate camera start.
 */
public final class FunCamCtrl implements SurfaceHolder.Callback {
    private static final String TAG = "FunCamCtrl";
    /**
     * Static so the performance dialog is shown at most once per process, however many controllers
     * are created.
     */
    private static final AtomicBoolean hintShown = new AtomicBoolean(false);

    /**
     * Also static: the fps listener clears it the first time a low frame rate triggers the
     * performance hint, so later low readings in the same process are ignored.
     */
    private static boolean sAllowAutoStart = true;

    private final int cameraPanelContainerId = R.id.cameraPanelContainer;
    private final NewBaseActivity activity;
    private final View rootView;
    private final GPUImageCameraView cameraView;
    private final StateListener stateListener;
    private final Handler uiHandler;
    private final CameraHandlerThread cameraHandler;

    private final RecordingControls recordingControls = new RecordingControls();
    /**
     * startCamera needs all three of these flags. They are atomic because the camera thread reads
     * them while the main thread and the broadcast receiver write them.
     */
    private final AtomicBoolean screenOn = new AtomicBoolean(false);
    private final AtomicBoolean resumed = new AtomicBoolean(false);
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    private final Display display;
    private final SoundPlayer soundPlayer;
    private final LocationHelper locationHelper;

    private final FunCamParams funCamParams;
    private final OutputTarget outputTarget;
    private final ClickThrottle clickThrottle;

    /**
     * Registered in create and unregistered in destroy; those two calls must stay paired or
     * unregisterReceiver throws.
     */
    private BroadcastReceiver screenReceiver;

    // Controls
    private View myFunFilterPageButton;
    private View photoPickerButton;
    private View settingPageButton;
    private View cameraFacingButton;
    private ImageView countdownImageView;
    private FocusAreaView focusAreaView;
    private View cameraTopView;
    private View cameraArea;
    private View cameraGestureHintContent;
    private TextView cameraGestureHintTextView;
    private View actionHintContainer;
    private TextView actionHintTextView;
    private View multiFaceHint;
    private ImageView multiFaceImage;
    private TextView multiFaceTextView;
    private CameraZoomView cameraZoomView;

    private CameraSettingDialog cameraSettingDialog;
    private CountdownTimer countdownTimer;
    private TouchDispatcher touchDispatcher;
    private FlingGestureListener flingListener;
    private FocusController focusController;
    /**
     * Assigned and released on the camera handler thread by startCamera and stopCamera; null
     * whenever no camera is open.
     */
    private Camera camera;
    private int cameraId;
    /**
     * The requested facing; startCamera overwrites it with the facing of the camera it actually
     * opened.
     */
    private boolean facingBack = false;

    private boolean timerEnabled = false;
    private boolean filterEnabled = true;
    private boolean livePreviewEnabled = true;
    private boolean soundEnabled = true;
    private boolean faceMeteringEnabled = true;
    private boolean cameraSettingGps = false;
    private boolean autoFlipPhoto = true;

    private boolean flipRequested;
    /**
     * Set from the opened camera's parameters each time startCamera runs.
     */
    private boolean flipSupported;
    private boolean hasMeteringAreas;
    /**
     * True when the chosen preview is 640x480 or the benchmark score is negative; it arms the
     * low-fps performance hint.
     */
    private boolean lowResPreview;

    private final boolean consultationMode = ConsultationModeUnit.isConsultationMode();

    /**
     * Chosen in configurePreview for the camera that is open. It supplies the preview size,
     * cropped size and video bitrate, and stays null until the first camera start.
     */
    private LiveMakeupBenchmark.RecordingConfig recordingConfig;
    private final LiveMakeupCtrl liveMakeupCtrl;
    private final ApplyEffectCtrl applyEffectCtrl;

    private final MyFunFilterButtonCtrl myFunFilterButtonCtrl;

    /**
     * Holds the sticker active before a facing change so it can be reapplied once the new camera
     * is requested.
     */
    private FunStickerTemplate currentTemplate = FunStickerTemplate.NONE;
    private boolean leaving;

    /**
     * Auto-hide tasks posted with delays on uiHandler. Each show helper removes the pending copy
     * first, so a new hint restarts its timeout instead of stacking several hides.
     */
    private final Runnable hideCameraHint = new Runnable() {
        @Override
        public void run() {
            cameraGestureHintContent.setVisibility(View.INVISIBLE);
            cameraGestureHintTextView.setText("");
        }
    };
    private final Runnable hideActionHint = new Runnable() {
        @Override
        public void run() {
            actionHintTextView.setText("");
            ViewAnimationUtils.fadeOut(actionHintContainer, 200);
        }
    };
    private final Runnable hideMultiFaceHint = new Runnable() {
        @Override
        public void run() {
            if (multiFaceHint.getVisibility() == View.VISIBLE) {
                multiFaceHint.setVisibility(View.INVISIBLE);
                ViewAnimationUtils.fadeOut(multiFaceHint, 200);
            }
        }
    };

    /**
     * The renderer calls this with its measured frame rate, so the check is posted to the UI
     * thread. Example: in photo mode at 8 fps with a low-resolution preview, 8 < 10 passes and the
     * hint is shown once; at 12 fps nothing happens.
     */
    private final GPUImageRenderer.FpsListener fpsListener = new GPUImageRenderer.FpsListener() {
        @Override
        public void onFpsUpdated(final float fps) {
            if (isDebugInfoEnabled()) {
                postFps(fps);
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    int threshold = previewType.isVideo() ? 15 : 10;
                    if (fps < threshold && lowResPreview && !hintShown.get() && sAllowAutoStart) {
                        sAllowAutoStart = false;
                        // When the host activity has a consent screen pending, the hint is handed
                        // to the activity as a deferred action so the two dialogs do not overlap.
                        if (activity instanceof FunCamActivity && GdprManager.shouldShowGdpr()) {
                            ((FunCamActivity) activity).setPendingAction(new Runnable() {
                                @Override
                                public void run() {
                                    showPerformanceHintIfNeeded(true);
                                }
                            });
                        } else {
                            showPerformanceHintIfNeeded(true);
                        }
                    }
                }
            });
        }
    };

    private CtrlFragment ctrlFragment;

    /**
     * Only wires collaborators; views are looked up later in create. DebugInfoHandler resolves its
     * text views here, so rootView must already contain them.
     */
    public FunCamCtrl(NewBaseActivity activity, View rootView, GPUImageCameraView cameraView, StateListener stateListener) {
        this.activity = activity;
        this.rootView = rootView;
        this.cameraView = cameraView;
        this.stateListener = stateListener;
        this.clickThrottle = activity.getThrottle();
        // UI-thread handler whose callback renders debug messages with what codes 1 to 9. Plain
        // post calls bypass the callback and simply run their Runnable.
        uiHandler = new Handler(Looper.getMainLooper(), new DebugInfoHandler(this));
        // Starts the camera thread at once; every camera open, close and preview command goes
        // through it.
        cameraHandler = new CameraHandlerThread(this);

        liveMakeupCtrl = new LiveMakeupCtrl(this);
        applyEffectCtrl = liveMakeupCtrl.getApplyEffectCtrl();
        display = activity.getWindowManager().getDefaultDisplay();
        soundPlayer = new SoundPlayer(activity);
        locationHelper = new LocationHelper(activity);
        funCamParams = new FunCamParams.Builder(activity.getIntent()).build();
        outputTarget = new OutputTarget(activity.getIntent());

        myFunFilterButtonCtrl = new MyFunFilterButtonCtrl(activity);
    }

    /**
     * Unchecked cast to whatever view type the caller assigns; if the layout holds a different
     * type, the assignment fails with ClassCastException.
     */
    private <V extends View> V findView(int id) {
        return (V) rootView.findViewById(id);
    }

    Activity getActivity() {
        return activity;
    }

    GPUImageCameraView getCameraView() {
        return cameraView;
    }

    ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    LiveMakeupCtrl getLiveMakeupCtrl() {
        return liveMakeupCtrl;
    }

    /**
     * Reports the template guid to the debug overlay (code 8) and returns the sticker controller's
     * future, which completes once the sticker is applied.
     */
    ListenableFuture<FunStickerTemplate> applyTemplate(FunStickerTemplate template) {
        uiHandler.obtainMessage(8, template.getGuid()).sendToTarget();
        return liveMakeupCtrl.applySticker(template);
    }

    /**
     * Chooses between the plain action hint and the image-backed multi-face hint. A template with
     * no hints hides both kinds.
     */
    void showActionHints(FunStickerTemplate template) {
        List<FunStickerTemplate.ActionHint> hints = template.getActionHints();
        if (hints.isEmpty()) {
            hideActionHint();
            hideMultiFaceHint();
            return;
        }
        final int hintImageRes = hintImageRes(template.getActionHintImage());
        if (hintImageRes == 0) {
            showActionHint(buildHintText(hints));
        } else {
            showMultiFaceHint(hintImageRes, buildHintText(hints));
        }
    }

    /**
     * Keeps at most two hint strings: the first centered at normal size, the second on a new line,
     * centered at 85% size. Range.closed(0, n) contains 1 when n >= 1 and 2 when n >= 2, so with
     * three hints the third is dropped and with none the result is empty.
     */
    private static CharSequence buildHintText(Iterable<FunStickerTemplate.ActionHint> hints) {
        final List<String> hintStrings = hintStrings(hints);

        final StyledStringBuilder styledStringBuilder = new StyledStringBuilder();
        final StyledStringBuilder.SpanSpec align = new StyledStringBuilder.SpanSpec(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER));
        final Range<Integer> hintRange = Range.closed(0, hintStrings.size());
        if (hintRange.contains(1)) {
            styledStringBuilder.appendSpans(hintStrings.get(0), align);
        }
        if (hintRange.contains(2)) {
            styledStringBuilder
                    .append("\n")
                    .appendSpans(hintStrings.get(1), align,
                            new StyledStringBuilder.SpanSpec(new RelativeSizeSpan(0.85f)));
        }
        return styledStringBuilder;
    }

    /**
     * Returns 0 for any image kind other than the two multi-face ones; showActionHints reads 0 as
     * no image.
     */
    private static int hintImageRes(FunStickerTemplate.ActionHintImage actionHintImage) {
        switch (actionHintImage) {
        case MULTIFACE:
            return R.drawable.img_muilt_face;
        case MULTIFACE3:
            return R.drawable.img_muilt_face_3;
        default:
            return 0;
        }
    }

    /**
     * Maps each hint to its localized string. Unmapped kinds become null and are filtered out, so
     * the list can be shorter than the input or empty.
     */
    private static List<String> hintStrings(Iterable<FunStickerTemplate.ActionHint> hints) {
        return FluentIterable.from(hints).transform(new Function<FunStickerTemplate.ActionHint, String>() {
            @Override
            public String apply(FunStickerTemplate.ActionHint hint) {
                switch (hint) {
                case MOUTH_OPEN:
                    return Globals.getInstance().getString(R.string.fun_sticker_hint_open_your_mouth);
                case BLINK:
                    return Globals.getInstance().getString(R.string.fun_sticker_hint_blink_your_eye);
                case MULTIFACE:
                case MULTIFACE3:
                    return Globals.getInstance().getString(R.string.fun_sticker_hint_try_it_with_friends);
                default:
                    return null;
                }
            }
        }).filter(Predicates.notNull()).toList();
    }

    /**
     * Wraps the configuration in a future task so callers can wait until apply2 has run on the GL
     * thread; the task's result value is always null.
     */
    ListenableFuture<Void> applyConfiguration(final ApplyEffectCtrl.Configuration2 configuration) {
        final ListenableFutureTask<Void> task = ListenableFutureTask.create(new Runnable() {
            @Override
            public void run() {
                configuration.apply2();
            }
        }, null);
        runOnGlThread(task);
        return task;
    }

    /**
     * True when the launching intent carries an output Uri or is a still-image action, meaning the
     * photo goes back to the caller instead of the editor.
     */
    public boolean isLaunchedForResult() {
        return outputTarget.hasOutput;
    }

    private static boolean isDebugInfoEnabled() {
        return TestConfigHelper.getInstance().isDebugInfoEnabled();
    }

    /**
     * Order matters. initControllers creates the fling listener that findViews hands to the touch
     * dispatcher. findViews creates the settings dialog and focus controller that bindListeners
     * and loadPreferences use. The metering listener is set last because focusController exists
     * only after findViews.
     */
    public void create() {
        Log.e(TAG, "Create");
        initControllers();
        findViews();
        bindListeners();
        registerScreenReceiver();
        recordingControls.init();
        loadPreferences();
        CameraUtils.init(activity);
        BeautyParams.reset();
        liveMakeupCtrl.setMeteringListener(focusController);
    }

    public void start() {
        Log.e(TAG, "Start");
        focusAreaView.loadBitmaps();
    }

    /**
     * The start-as-video request from the intent is marked consumed, so a later resume does not
     * toggle the mode back.
     */
    public void resume() {
        Log.e(TAG, "Resume");
        YCF_LiveCamEvent.setStayStartTime(System.currentTimeMillis());
        new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.SHOW).send();

        if (funCamParams.shouldStartAsVideo()) {
            funCamParams.markConsumed();
            recordingControls.togglePreviewType();
        }

        // Controls stay disabled until onPreviewSizeReady enables them after the camera is up.
        setCapturing(false);
        setControlsEnabled(false);
        setSwitchVisible(true);

        // With a single camera there is nothing to switch to, so the facing button is hidden.
        if (Camera.getNumberOfCameras() == 1) {
            cameraFacingButton.setVisibility(View.INVISIBLE);
        }

        screenOn.set(true);
        resumed.set(true);

        liveMakeupCtrl.registerSensors();

        // If the surface survived the pause, the camera is restarted directly. Otherwise the
        // preview is hidden and the view's visibility is cycled, and the camera starts later from
        // surfaceCreated.
        if (surfaceReady.get()) {
            setControlsEnabled(false);
            cameraHandler.restartCamera();
        } else {
            setPreviewVisible(false);
            cameraView.setVisibility(View.INVISIBLE);
            cameraView.setVisibility(View.VISIBLE);
        }
        if (cameraSettingGps) {
            locationHelper.setEnabled(true);
        }
        // An unknown recorder status means no known recording state; the recorder is halted and
        // leftover temporary video files are deleted.
        if (recordingControls.getStatus().isUnknown()) {
            recordingControls.haltRecorder();
            clearVideoDir();
        }
    }

    /**
     * Mirror of resume. It clears the three start flags so a late camera-thread message cannot
     * reopen the camera, and it releases the camera through the StopPreview message, which calls
     * stopCamera. A video session in progress is reset.
     */
    public void pause() {
        Log.e(TAG, "Pause");
        locationHelper.setEnabled(false);
        Globals.getInstance().getActivityTracker().onActivityPaused(activity);
        cameraHandler.stopPreview();
        screenOn.set(false);
        resumed.set(false);
        surfaceReady.set(false);
        cameraZoomView.setCamera(null);
        countdownTimer.cancel();
        setPreviewVisible(false);
        liveMakeupCtrl.reset();
        liveMakeupCtrl.unregisterSensors();
        resetRecordingIfVideo();
    }

    public void stop() {
        Log.e(TAG, "Stop");
        focusAreaView.recycleBitmaps();
    }

    /**
     * Quits the camera thread first so no queued command runs after the resources below are
     * released.
     */
    public void destroy() {
        Log.e(TAG, "Destroy");
        cameraHandler.quit();
        activity.unregisterReceiver(screenReceiver);
        soundPlayer.release();
        liveMakeupCtrl.release();
        cameraTopView.setOnTouchListener(null);
        cameraView.getHolder().removeCallback(this);
        recordingControls.stopRecorder();
    }

    /** The user is about to leave the camera (the leave dialog shows). */
    public void prepareForLeave() {
        leaving = true;
    }

    public boolean isLeaving() {
        return leaving;
    }

    public void refreshPanel() {
        if (ctrlFragment instanceof FunStickerPanel) {
            ((FunStickerPanel) ctrlFragment).refreshPanel();
        }
    }

    public void saveState(Bundle outState) {
        if (ctrlFragment instanceof FunStickerPanel) {
            ((FunStickerPanel) ctrlFragment).saveState(outState);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (ctrlFragment instanceof FunStickerPanel) {
            ((FunStickerPanel) ctrlFragment).restoreState(activity, savedInstanceState);
        }
    }

    /**
     * Camera, enter and volume keys trigger a photo capture in photo mode only, and only when the
     * click throttle check returns false; in that case the key is reported as handled.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (!previewType.isVideo()
                && (keyCode == KeyEvent.KEYCODE_CAMERA
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && !clickThrottle.tryAcquire(400, TimeUnit.MILLISECONDS, null)) {
            onCaptureRequested();
            return true;
        }
        return false;
    }

    /**
     * Volume and camera keys are always claimed; back is claimed only while a capture is in
     * progress.
     */
    public boolean shouldConsumeKey(final int keyCode, final KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_CAMERA
                || keyCode == KeyEvent.KEYCODE_BACK && isCapturing();
    }

    PreviewType getPreviewType() {
        return previewType;
    }

    private void notifyStateChanged() {
        stateListener.onStateChanged();
    }

    // +++ SurfaceHolder.Callback +++

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, "surfaceCreated");
        // The surface counts as ready only when the screen is on and the controller is resumed;
        // otherwise resume or the screen-on broadcast sets the flag later.
        if (screenOn.get() && resumed.get()) {
            surfaceReady.set(true);
            setControlsEnabled(false);
            cameraHandler.restartCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, "surfaceDestroyed");
        // Clearing the flag first keeps startCamera from opening the camera onto a surface that no
        // longer exists.
        surfaceReady.set(false);
        cameraHandler.stopPreview();
        setPreviewVisible(false);
    }

    // --- SurfaceHolder.Callback ---

    private void setPreviewVisible(boolean previewVisible) {
        // Showing the preview also rebuilds the GL filter chain if needed. Hiding only changes
        // alpha, so the surface keeps existing.
        if (previewVisible) {
            cameraView.setAlpha(1.0f);
            applyPreviewFilter();
        } else {
            cameraView.setAlpha(0.0f);
        }

    }

    /**
     * Builds the countdown timer and the swipe handler that findViews passes to the touch
     * dispatcher.
     */
    private void initControllers() {
        countdownTimer = new CountdownTimer();
        flingListener = new FlingGestureListener() {
            private final ClickThrottle throttle = activity.getThrottle();

            @Override
            public void onFlingGesture(MotionEvent e1, MotionEvent e2, FlingGestureListener.Direction direction) {
                if (consultationMode) {
                    return;
                }

                if (!SwipeRelativeLayout.isHorizontalSwipe(e1, e2, direction)) {
                    return;
                }

                // A pending throttle window swallows the swipe, so a fling right after a tap does
                // not navigate; the throttle is reset in both branches.
                if (throttle.isThrottling()) {
                    throttle.reset();
                    return;
                }
                throttle.reset();

                final RecordingCtrl.Status recordingStatus = recordingControls.getStatus();
                final boolean videoMode = recordingStatus.isActive();
                // Swipes are ignored while a recording is active and when the camera was launched
                // for a result, because navigating finishes this activity.
                if (videoMode || isLaunchedForResult()) {
                    return;
                }

                switch (direction) {
                case LEFT:
                    new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.SWIPE_LEFT).send();
                    openFilterStore();
                    break;
                case RIGHT:
                    new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.SWIPE_RIGHT).send();
                    openLibraryPicker();
                    break;
                default:
                    break;
                }
            }
        };
    }

    private void findViews() {

        focusAreaView = findView(R.id.focusAreaView);
        cameraTopView = findView(R.id.cameraTopView);
        cameraArea = findView(R.id.CameraArea);
        countdownImageView = findView(R.id.countdownImageView);
        cameraZoomView = findView(R.id.cameraZoomView);
        cameraGestureHintContent = findView(R.id.cameraGestureHintContent);
        cameraGestureHintTextView = findView(R.id.cameraGestureHintTextView);
        actionHintContainer = findView(R.id.actionHintContainer);
        actionHintTextView = findView(R.id.actionHintTextView);
        multiFaceHint = findView(R.id.multiFaceHint);
        multiFaceImage = findView(R.id.multiFaceImage);
        multiFaceTextView = findView(R.id.multiFaceTextView);
        cameraFacingButton = findView(R.id.cameraFacingButton);
        photoPickerButton = findView(R.id.photoPickerButton);
        settingPageButton = findView(R.id.settingPageButton);
        myFunFilterPageButton = findView(R.id.myFunFilterPageButton);

        // Created here, after the views exist, because the focus controller draws into
        // focusAreaView and the touch dispatcher needs cameraZoomView.
        cameraSettingDialog = new CameraSettingDialog(activity);
        focusController = new FocusController(soundPlayer, focusAreaView);
        touchDispatcher = new TouchDispatcher(activity, new TouchDispatcher.TouchHandler() {
            @Override
            public boolean handleSingleTap(View v, MotionEvent event) {
                return focusController.onTouch(v, event);
            }
        }, cameraZoomView, flingListener);

        initPanel();

        if (isDebugInfoEnabled()) {
            findView(R.id.debugInfoContainer).setVisibility(View.VISIBLE);
        }
        myFunFilterButtonCtrl.refresh();

        // Consultation mode hides the picker and filter-store buttons; result mode also hides
        // settings.
        if (consultationMode) {
            ViewSet.ofViews(photoPickerButton, myFunFilterPageButton).setVisibility(View.INVISIBLE);
        }
        if (isLaunchedForResult()) {
            ViewSet.ofViews(photoPickerButton, myFunFilterPageButton, settingPageButton).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Attaches the sticker panel. When its template list loads, the filter-store button is
     * refreshed again; load failures are ignored.
     */
    private void initPanel() {
        {
            final FunStickerPanel funStickerPanel = new FunStickerPanel();
            funStickerPanel.attachControllers(this);
            attachFragment(funStickerPanel, true);
            FutureCallbacks.addCallback(funStickerPanel.getTemplatesFuture(), ActivityChecker.wrap(
                    ActivityChecker.of(activity),
                    new AbstractFutureCallback<List<StickerRecord>>() {
                        @Override
                        public void onFailure(Throwable t) {
                        }

                        @Override
                        public void onSuccess(List<StickerRecord> stickers) {
                            myFunFilterButtonCtrl.refresh();
                        }
                    }));
        }
    }

    /**
     * Each button goes through the shared click throttle, and each navigation or facing action
     * claims the capturing flag, so rapid taps cannot start two actions.
     */
    private void bindListeners() {
        cameraView.setKeepScreenOn(true);
        cameraView.getHolder().addCallback(this);

        focusAreaView.setOnTouchListener(touchDispatcher);

        cameraFacingButton.setOnClickListener(clickThrottle.throttle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only one facing change can be in flight; postClearCapturing clears the flag
                // after the camera thread restarts the camera.
                if (compareAndSetCapturing(false, true)) {
                    new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.CHANGE_CAMERA).send();
                    setControlsEnabled(false);
                    cameraHandler.changeFacing();
                }
            }
        }));

        photoPickerButton.setOnClickListener(clickThrottle.throttle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.EDIT_BTN).send();
                openLibraryPicker();
            }
        }));

        settingPageButton.setOnClickListener(clickThrottle.throttle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.SETTING).send();
                openSettings();
            }
        }));

        myFunFilterPageButton.setOnClickListener(clickThrottle.throttle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.FILTER_STORE).send();
                openFilterStore();
            }
        }));

        cameraSettingDialog.setSettingListener(new CameraSettingDialog.SettingListener() {
            @Override
            public void onSettingChanged(CameraSettingDialog.Setting setting) {
                applySetting(setting, true);
            }
        });
        // Dismissing the settings dialog clears the capturing flag and re-enables the controls.
        cameraSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setCapturing(false);
                setControlsEnabled(true);
            }
        });

        // onCapture clears the capturing flag before shooting; the two countdown variants decide
        // whether the timer ends in an autofocus or a direct capture.
        focusController.setFocusListener(new FocusController.FocusListener() {
            @Override
            public void onCapture() {
                setCapturing(false);
                countdownTimer.capture();
            }

            @Override
            public void onCountdown() {
                countdownTimer.setAutoFocusPending(false);
                countdownTimer.start();
            }

            @Override
            public void onCountdownWithAutoFocus() {
                countdownTimer.setAutoFocusPending(true);
                countdownTimer.start();
            }
        });

        // Returns false, so touches on the top view are not consumed and reach the views beneath.
        cameraTopView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Starts the picker with the current sticker configuration and finishes this activity. The
     * capturing flag prevents double navigation; resume clears it when a camera screen comes back.
     */
    private void openLibraryPicker() {
        if (compareAndSetCapturing(false, true)) {
            final LibraryPickerActivity.State state = new LibraryPickerActivity.State(ViewName.editView);
            final Intent targetIntent = new Intent(activity.getApplicationContext(),
                    LibraryPickerActivity.class)
                    .putExtra("LibraryPickerActivity_STATE", state)
                    .putExtra("Source", YCF_Select_PhotoEvent.Source.LAUNCHER.ordinal());
            BottomToolBar.BottomMode.PHOTO_EDIT.applyTo(targetIntent);
            attachParams(targetIntent);
            activity.startActivity(targetIntent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_left_fast, R.anim.slide_out_right_fast);
        }
    }

    private void openSettings() {
        if (compareAndSetCapturing(false, true)) {
            final Intent targetIntent = new Intent(
                    activity.getApplicationContext(),
                    SettingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            attachParams(targetIntent);
            activity.startActivity(targetIntent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_top_fast, R.anim.slide_out_bottom_fast);
        }
    }

    private void openFilterStore() {
        if (compareAndSetCapturing(false, true)) {
            final Intent targetIntent = new Intent(activity.getApplicationContext(), MyFunFiltersActivity.class);
            attachParams(targetIntent);
            activity.startActivity(targetIntent);
            activity.finish();
            activity.overridePendingTransition(R.anim.slide_in_right_fast, R.anim.slide_out_left_fast);
        }
    }

    /**
     * Only the sticker panel contributes parameters. In video mode a start-as-video flag is added
     * so the next camera screen opens in video mode.
     */
    private void attachParams(Intent intent) {
        if (ctrlFragment instanceof FunStickerPanel) {
            FunCamParams.Builder paramsBuilder = ((FunStickerPanel) ctrlFragment).createConfig();
            if (previewType.isVideo()) {
                paramsBuilder.enableStartAsVideo();
            }
            intent.putExtras(paramsBuilder.toIntent());
        }
    }

    /**
     * Screen off clears screenOn. Screen on sets screenOn and marks the surface ready, and a
     * camera button broadcast triggers capture.
     */
    private void registerScreenReceiver() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_CAMERA_BUTTON);
        screenReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                            screenOn.set(false);
                        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                            screenOn.set(true);
                            surfaceReady.set(true);
                        } else if (intent.getAction().equals(Intent.ACTION_CAMERA_BUTTON)) {
                            onCaptureRequested();
                        }
                        Log.e("isScreenOn", String.valueOf(screenOn.get()));
                    }
                };
        activity.registerReceiver(screenReceiver, screenStateFilter);
    }

    private void setFlipRequested(boolean flipRequested) {
        this.flipRequested = flipRequested;
    }

    /**
     * Settings are read with save=false, so the filter, preview and metering flags are stored
     * without touching the makeup controller. applyPreviewFilter pushes them on the GL thread once
     * the preview is shown.
     */
    private void loadPreferences() {
        facingBack = cameraSettingDialog.isFacingBack();
        applySetting(CameraSettingDialog.Setting.TIMER, false);
        applySetting(CameraSettingDialog.Setting.FILTER, false);
        applySetting(CameraSettingDialog.Setting.SOUND, false);
        applySetting(CameraSettingDialog.Setting.PREVIEW, false);
        applySetting(CameraSettingDialog.Setting.FACE_METERING, false);
        cameraSettingGps = PreferenceHelper.isGpsEnabled();
        autoFlipPhoto = PreferenceHelper.getBoolean("AUTO_FLIP_PHOTO", true);
    }

    /**
     * Ignored when no camera is open or another action already holds the capturing flag.
     */
    private void onCaptureRequested() {
        if (camera != null && compareAndSetCapturing(false, true)) {
            setControlsEnabled(false);
            if (timerEnabled) {
                countdownTimer.start();
            } else {
                countdownTimer.capture();
            }
        }
    }

    /**
     * Disabling also clears the pressed state, so a button held during the change does not stay
     * highlighted.
     */
    private void setControlsEnabled(boolean enabled) {
        final ViewSet controlsSet = ViewSet.ofViews(cameraFacingButton, photoPickerButton, settingPageButton, myFunFilterPageButton);

        final ViewSet recordingControlsSet = recordingControls.controlsSet();

        if (!enabled) {
            controlsSet.setPressed(false);
            recordingControlsSet.setPressed(false);
        }
        controlsSet.setClickable(enabled);
        recordingControlsSet.setClickable(enabled);
    }

    private void setSwitchVisible(boolean visible) {
        if (visible) {
            cameraFacingButton.setVisibility(View.VISIBLE);
        } else {
            cameraFacingButton.setVisibility(View.INVISIBLE);
        }
    }

    public interface StateListener {
        void onStateChanged();
    }

    /**
     * Runs on the camera thread. The UI is hidden on the main thread, then the camera is closed,
     * the makeup state is reset and the camera is opened again, so configurePreview picks sizes
     * for the current preview type.
     */
    private void reopenCamera() {
        Log.e(TAG, "reopenCamera");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
                setControlsEnabled(false);
            }
        });

        stopCamera();

        if (liveMakeupCtrl != null) {
            liveMakeupCtrl.reset();
        }

        startCamera();
    }

    /**
     * Runs on the camera thread. The StopPreview message queues behind this one, and the restart
     * is posted later from the main thread, so the camera is released before it is reopened with
     * the flipped facing.
     */
    private void changeCameraFacing() {
        Log.e(TAG, "changeCameraFacing");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setPreviewVisible(false);
            }
        });

        // Remember the current template, then switch to the empty one while the camera changes
        final FunStickerTemplate previousTemplate = liveMakeupCtrl.getCurrentSticker();
        currentTemplate = previousTemplate;
        applyTemplate(FunStickerTemplate.NONE);
        stopPreview();

        liveMakeupCtrl.reset();

        Globals.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // The flip happens before RestartCamera is sent, so startCamera reads the new
                // facing.
                facingBack = !facingBack;

                applyTemplate(currentTemplate);

                setControlsEnabled(false);
                cameraHandler.restartCamera();
            }
        });
    }

    /**
     * Skipped when the activity is gone or finishing. The dialog shows when the hint is enabled in
     * settings or the caller reports low fps, the user has not opted out, and this process has not
     * shown it yet. getAndSet marks it shown as part of the check.
     */
    private void showPerformanceHintIfNeeded(boolean isLowFps) {

        if (!ActivityChecker.of(activity).isAlive() || activity.isFinishing() || activity.isDestroyedCompat()) {
            return;
        }

        boolean hasShown = PreferenceHelper.getBoolean(
                "HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT",
                false);
        if ((CameraSettingDialog.isPerformanceHintEnabled() || isLowFps) && !hasShown && !hintShown.getAndSet(true) && ActivityChecker.of(activity).isAlive()) {
            Dialog dialog = new AlertDialog.Builder(activity)
                    .setCustomLayout(R.layout.dialog_camera_performance)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Checkable checkbox = (Checkable) ((Dialog) dialog)
                                    .findViewById(R.id.dontAskCheckBox);
                            // Only a checked box persists the opt-out; otherwise the hint can
                            // appear again in a later process.
                            if (checkbox.isChecked()) {
                                PreferenceHelper
                                        .setBoolean("HAS_SHOWN_LIVE_MAKEUP_PERFORMANCE_HINT",
                                                true);
                            }
                        }
                    })
                    .show();
            dialog.setCancelable(false);
        }
    }

    /**
     * Photo mode needs only the camera; getRecordPermissions adds storage and audio for video.
     */
    public static ArrayList<String> getCameraPermissions() {
        final ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        return permissions;
    }

    private static ArrayList<String> getRecordPermissions() {
        final ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        return permissions;
    }

    private boolean hasRecordPermissions() {
        return RuntimePermissions.hasPermissions(activity, getRecordPermissions());
    }

    private void showHint(String text) {
        showCameraHint(text, LegacyResources.sumDimensions(R.dimen.t40dp));
    }

    /**
     * Hides the other hint kinds and replaces any pending auto-hide, so the text disappears 2000
     * ms after the latest call.
     */
    private void showCameraHint(String text, float textHeight) {
        hideActionHint();
        hideMultiFaceHint();
        uiHandler.removeCallbacks(hideCameraHint);
        uiHandler.postDelayed(hideCameraHint, 2000);
        cameraGestureHintContent.setVisibility(View.VISIBLE);
        cameraGestureHintTextView.setText(text);
        cameraGestureHintTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight);
        ViewAnimationUtils.createPopAnimator(cameraGestureHintTextView, 300).start();
    }

    /**
     * Removes the pending task and runs it at once, hiding the hint now instead of after the
     * timeout.
     */
    private void cancelCameraHint() {
        uiHandler.removeCallbacks(hideCameraHint);
        hideCameraHint.run();
    }

    /**
     * Action hints fade in over 200 ms and hide after 1500 ms; the gesture and multi-face hints
     * are cleared first.
     */
    private void showActionHint(CharSequence text) {
        cancelCameraHint();
        hideMultiFaceHint();
        uiHandler.removeCallbacks(hideActionHint);
        uiHandler.postDelayed(hideActionHint, 1500);

        actionHintTextView.setText(text);
        ViewAnimationUtils.fadeIn(actionHintContainer, 200);
    }

    private void hideActionHint() {
        uiHandler.removeCallbacks(hideActionHint);
        hideActionHint.run();
    }

    /**
     * Same timing as the action hint but with an image; the hide task fades out only if the view
     * is still visible.
     */
    private void showMultiFaceHint(int multiFaceImageRes, CharSequence multiFaceText) {
        cancelCameraHint();
        hideActionHint();
        uiHandler.removeCallbacks(hideMultiFaceHint);
        uiHandler.postDelayed(hideMultiFaceHint, 1500);

        multiFaceHint.setVisibility(View.VISIBLE);
        multiFaceImage.setImageResource(multiFaceImageRes);
        multiFaceTextView.setText(multiFaceText);
        ViewAnimationUtils.fadeIn(multiFaceHint, 200);
    }

    private void hideMultiFaceHint() {
        uiHandler.removeCallbacks(hideMultiFaceHint);
        hideMultiFaceHint.run();
    }

    /**
     * Debug overlay message code 1; the value is sent as a string.
     */
    private void postFps(float fps) {
        uiHandler.obtainMessage(1, String.valueOf(fps)).sendToTarget();

    }

    /**
     * Code 9 carries the list's string form, such as "[0, 1]".
     */
    void postFaceIndices(List<Integer> faceIndices) {
        uiHandler.obtainMessage(9, String.valueOf(faceIndices)).sendToTarget();
    }

    /**
     * Runs on the camera thread. It does nothing unless the surface is ready, the screen is on,
     * the controller is resumed, the makeup controller is ready and no camera is open. A failed
     * open posts a permission warning toast and notifies the listener; any later failure releases
     * the camera and posts a no-camera toast.
     */
    private void startCamera() {
        boolean availableForCameraStart = (surfaceReady.get() && screenOn.get() && resumed.get());

        if (camera == null && availableForCameraStart && liveMakeupCtrl.isReady()) {
            Log.e(TAG, "startCamera");
            try {
                cameraId = CameraUtils.getCameraId(facingBack ? Camera.CameraInfo.CAMERA_FACING_BACK
                        : Camera.CameraInfo.CAMERA_FACING_FRONT);
                try {
                    camera = Camera.open(cameraId);
                } catch (Exception ex) {
                    // A partly opened camera is released and the field cleared, so the next
                    // attempt sees camera == null.
                    if (camera != null) {
                        try {
                            camera.release();
                        } catch (Exception ignored) {
                        }
                    }
                    camera = null;
                    if (PackageUtils.isPackageInstalled("com.huawei.pmplus")
                            || PackageUtils.isPackageInstalled("com.lbe.security.miui")
                            || Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                            || Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToastRes(R.string.camera_permission_warning_message, Toast.LENGTH_LONG);
                            }
                        });
                    } else {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToastRes(R.string.camera_permission_warning_message, Toast.LENGTH_LONG);
                            }
                        });
                    }
                    // The listener learns of the failure, and the method returns before anything
                    // is configured.
                    notifyStateChanged();
                    return;
                }
                // Must come first: it sets recordingConfig, which the crop sizes below read.
                configurePreview();

                // The opened camera's real facing replaces the request and is stored in the
                // settings dialog.
                facingBack = CameraUtils.getCameraFacing(cameraId) ==
                        Camera.CameraInfo.CAMERA_FACING_BACK;
                cameraSettingDialog.setFacingBack(facingBack);
                Log.trace("FacingBack", String.valueOf(facingBack));
                YCF_LiveCamEvent.setCameraFacing(facingBack ? YCF_LiveCamEvent.CameraFacing.BACK_CAMERA : YCF_LiveCamEvent.CameraFacing.FRONT_CAMERA);

                Camera.Parameters parameters = camera.getParameters();

                // A camera that supports flipping starts with no flip requested.
                if (CameraUtils.isFlipSupported(parameters)) {
                    flipSupported = true;
                    setFlipRequested(false);
                } else {
                    flipSupported = false;
                }

                // Metering areas are cleared at start; the flag also decides whether the
                // face-metering setting is offered.
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    parameters.setMeteringAreas(null);
                    hasMeteringAreas = true;
                } else {
                    hasMeteringAreas = false;
                }
                cameraSettingDialog.setFaceMeteringVisible(hasMeteringAreas);

                applyRotation(parameters);
                applyDisplayOrientation();

                // Runs after configurePreview, so where auto focus is supported it replaces the
                // continuous-picture mode chosen there.
                if (CameraUtils.isAutoFocusSupported(parameters)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                camera.setParameters(parameters);

                // previewSize is what the camera delivers and croppedSize is what the renderer
                // receives; they differ when the selected config crops.
                final int cropWidth = recordingConfig.previewSize.width;
                final int cropHeight = recordingConfig.previewSize.height;

                final int finalWidth = recordingConfig.croppedSize.width;
                final int finalHeight = recordingConfig.croppedSize.height;

                // Called on the camera thread for each preview frame.
                camera.setPreviewCallback(new Camera.PreviewCallback() {
                    private boolean first = true;
                    private final Stopwatch stopwatch = Stopwatch.createIf(isDebugInfoEnabled(), "cropNV21");

                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        if (data == null) {
                            return;
                        }
                        // Only the first delivered frame is submitted with mirrored set, and that
                        // frame also installs the fps listener on the renderer.
                        boolean mirror = first;
                        if (first) {
                            first = false;
                            cameraView.setRenderFramerateListener(fpsListener);
                        }
                        recordingControls.prepareRecording();
                        // A microsecond timestamp is attached only while the recorder is ready; -1
                        // marks frames that are not to be recorded.
                        final long videoTS = recordingControls.isRecordingReady() ? (System.nanoTime() / 1000) : -1L;

                        final LiveMakeupCtrl.FrameData frameData = new LiveMakeupCtrl.FrameData();
                        frameData.data = data;
                        frameData.width = finalWidth;
                        frameData.height = finalHeight;
                        frameData.callback = recordingControls.getFrameSink();
                        frameData.timestamp = videoTS;
                        frameData.mirrored = mirror;
                        // Crops the center in place. Example: a 1280x720 preview cropped to
                        // 960x720 gives offsetX (1280-960)/2 = 160 and offsetY 0, so the rect runs
                        // from 160,0 to 1120,720.
                        if (finalWidth != cropWidth || finalHeight != cropHeight) {
                            final Stopwatch.Timer cropTimer = stopwatch.start();
                            int offsetX = (cropWidth - finalWidth) / 2;
                            int offsetY = (cropHeight - finalHeight) / 2;
                            final Rect rect = new Rect(offsetX, offsetY, offsetX + finalWidth, offsetY + finalHeight);
                            CameraUtils.cropNV21(data, cropWidth, cropHeight, rect);
                            cropTimer.close();
                            frameData.data = data;
                        }
                        liveMakeupCtrl.submitFrame(frameData);
                    }
                });
                // The makeup controller gets the camera before the size is reported, so the UI
                // step that follows can start the preview.
                liveMakeupCtrl.attachCamera(camera, cameraId);
                onPreviewSizeReady(finalWidth, finalHeight);
            } catch (final Exception e) {
                Log.d(TAG, "startCamera", e);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastRes(R.string.launcherNoCameraAvailable, Toast.LENGTH_SHORT);
                        notifyStateChanged();
                    }
                });
            }
        }
    }

    /**
     * Frame rate the benchmark config must reach: 20 for video, 15 for photo.
     */
    private float getFpsThreshold() {
        return previewType.isVideo() ? 20 : 15;
    }

    /**
     * Posts the UI half of camera start. startPreview is requested only after padding, focus,
     * zoom, filter and controls are set; exceptions here are only logged.
     */
    private void onPreviewSizeReady(final int width, final int height
    ) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    adjustPreviewPadding(width, height);

                    updateFocusController();
                    cameraZoomView.setCamera(camera);

                    setPreviewVisible(true);
                    setControlsEnabled(true);
                    cameraHandler.startPreview();
                } catch (Exception e) {
                    Log.d(TAG, "setupCameraParameters", e);
                }
            }
        });
    }

    /**
     * Swaps the values so width is the long side before computing the padding.
     */
    private void adjustPreviewPadding(int width, int height) {
        ViewGroup parent = (ViewGroup) cameraArea.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        if (width <= height) {
            int swap = height;
            height = width;
            width = swap;
        }
        // Example: a 1280x720 preview in a 1080x2200 parent gives 1280*1080/720 = 1920 and a
        // bottom padding of 2200-1920 = 280.
        final Rect padding = computePreviewPadding(height, width, parentWidth, parentHeight);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cameraArea != null) {
                    cameraArea.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                }
            }
        });
    }

    // Bottom padding that leaves the parent's width-scaled preview height on screen
    private static Rect computePreviewPadding(int shortSide, int longSide, int parentWidth, int parentHeight) {
        // Integer arithmetic multiplies before dividing. The result is negative when the scaled
        // preview is taller than the parent.
        int bottom = parentHeight - longSide * parentWidth / shortSide;
        return new Rect(0, 0, 0, bottom);
    }

    /**
     * The rotation is derived from the display rotation and cameraId, so cameraId must already be
     * set.
     */
    private void applyRotation(Camera.Parameters parameters) {
        int rotation = display.getRotation();
        parameters.setRotation(CameraUtils.getPictureRotation(rotation, cameraId));
    }

    private void applyDisplayOrientation() {
        int rotation = display.getRotation();
        int displayOrientation = CameraUtils.getDisplayOrientation(rotation, cameraId);
        camera.setDisplayOrientation(displayOrientation);
    }

    /**
     * With save=false, as at startup, only the flags and the timer and sound side effects change.
     * With save=true, from the dialog, the makeup controller is updated at once as well.
     */
    private void applySetting(CameraSettingDialog.Setting setting, boolean save) {
        switch (setting) {
        case TIMER:
            timerEnabled = cameraSettingDialog.isTimerEnabled();
            focusController.setTimerEnabled(timerEnabled);
            break;
        case FILTER:
            filterEnabled = cameraSettingDialog.isFilterEnabled();
            if (save) {
                liveMakeupCtrl.setSmoothingActive(filterEnabled);
            }
            break;
        case SOUND:
            soundEnabled = cameraSettingDialog.isSoundEnabled();
            soundPlayer.setEnabled(soundEnabled);
            break;
        case PREVIEW:
            livePreviewEnabled = cameraSettingDialog.isLivePreviewEnabled();
            if (save) {
                liveMakeupCtrl.setMakeupActive(livePreviewEnabled);
            }
            break;
        case FACE_METERING:
            faceMeteringEnabled = cameraSettingDialog.isFaceMeteringEnabled();
            if (save) {
                liveMakeupCtrl.setMeteringAllowed(faceMeteringEnabled);
            }
            break;
        default:
            break;
        }
    }

    private void updateFocusController() {
        focusController.setCamera(camera);
        focusController.setFacingBack(facingBack);
    }

    public void stopPreview() {
        cameraHandler.stopPreview();
    }

    /**
     * Stops the preview, detaches the makeup controller, then releases the camera. Failures of
     * either camera call are only logged, so the field is always cleared.
     */
    private void stopCamera() {
        if (camera != null) {
            Log.e(TAG, "stopCamera");
            cameraView.setRenderFramerateListener(null);
            try {
                camera.stopPreview();
            } catch (Exception e) {
                Log.d(TAG, "stopCamera", e);
            }

            liveMakeupCtrl.detachCamera();

            try {
                camera.release();
            } catch (Exception e) {
                Log.d(TAG, "stopCamera", e);
            }
            camera = null;
            cameraZoomView.setCamera(null);
        }
    }

    /**
     * Runs on a background executor through CountdownTimer.capture. It logs the capture and hands
     * a callback to the makeup controller, which stops the preview once capture starts.
     */
    private void takePicture() {
        Log.trace("PICTURE_TAKEN", "[CameraCtrl] - capture with isPhotoFlipOn: " + autoFlipPhoto);
        YCF_LiveCamEvent.setCameraMode(YCF_LiveCamEvent.CameraMode.CAMERA);
        YCF_LiveCamEvent.setEffects(liveMakeupCtrl.getAppliedEffects());
        YCF_LiveCamEvent.trySessionSourceFromUri(liveMakeupCtrl.getCurrentSticker().getGuid());
        new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.CAPTURE).send();

        liveMakeupCtrl.captureImage(new LiveMakeupCtrl.CaptureCallback() {
            @Override
            public void onCaptureStart() {
                Log.trace("PICTURE_TAKEN", "[CameraCtrl] - onImageReady");
                cameraHandler.stopPreview();
            }

            @Override
            public void onImageSaved(Bitmap bitmap, List<VenusHelper.FaceData> faceDataList) {
                Log.trace("PICTURE_TAKEN", "[CameraCtrl] - onImageSaved");
                // When launched for a result, the bitmap goes to the caller's output and the
                // activity result is set. Any failure, including a malformed output path, yields
                // RESULT_CANCELED.
                if (outputTarget.hasOutput) {
                    try {
                        outputTarget.saveBitmap(bitmap);
                        activity.setResult(Activity.RESULT_OK);
                    } catch (Throwable t) {
                        Log.d(TAG, "saveToTarget", t);
                        activity.setResult(Activity.RESULT_CANCELED);
                    }
                    notifyStateChanged();
                    return;
                }

                // Hands the bitmap to the view engine under a fixed id, then releases the local
                // buffer reference.
                final ImageBuffer imageBuffer = new ImageBuffer();
                imageBuffer.setBitmap(bitmap);
                ViewEngine.getInstance().setImageBuffer(-7L, imageBuffer);
                imageBuffer.release();

                BeautyParams.setFilterEnabled(filterEnabled);

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the helper's current fix and falls back to the last known location;
                        // whichever it gets, possibly null, is stored.
                        Location lastknowLocation = locationHelper.getLocation();
                        if (lastknowLocation == null) {
                            Log.trace(TAG, "Can't get current location immediately. Try to get last know location.");
                            lastknowLocation = BestLocationProvider.getInstance().getLastKnownLocation(Globals.getInstance());
                        }
                        BestLocationProvider.getInstance().setLastLocation(lastknowLocation);

                        Log.e("onImageSaved", "startActivity");
                        YCF_SavingpageEvent.setStickerGuid(liveMakeupCtrl.getCurrentSticker().getGuid());
                        Intent intent = new Intent(activity.getApplicationContext(), FunGifActivity.class);
                        activity.startActivity(intent);
                        stopPanelDragging();
                    }
                });
            }

            @Override
            public void onNoFace() {
                // With no face found, the user must confirm a non-cancelable dialog, after which
                // the camera is reopened on the camera thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                                .setMessageRes(R.string.auto_beautifier_no_face_warning)
                                .setPositiveButton(R.string.dialog_Ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                setCapturing(false);
                                                setControlsEnabled(false);
                                                setSwitchVisible(true);
                                                cameraHandler.reopenCamera();
                                            }
                                        })
                                .show()
                                .setCancelable(false);
                    }
                });
            }
        }, facingBack, autoFlipPhoto);
    }
    // +++ capturing state +++

    private static final AtomicBoolean captureInProgress = new AtomicBoolean(false);

    static boolean isCapturing() {
        return captureInProgress.get();
    }

    static void setCapturing(boolean isCapturing) {
        captureInProgress.set(isCapturing);
    }

    /**
     * Returns true only for the caller that flips false to true, which is how capture, facing
     * change and navigation claim the camera. The flag is static, so it is shared across
     * controller instances.
     */
    static boolean compareAndSetCapturing(boolean expectedValue, boolean newValue) {
        return captureInProgress.compareAndSet(expectedValue, newValue);
    }

    // --- capturing state ---

    private void setPreviewType(PreviewType newPreviewType) {
        // If video is requested but unsupported, a dialog explains why and the mode stays
        // unchanged. Otherwise the hint is shown, the recorder is switched and the camera is
        // reopened so sizes are chosen for the new mode.
        Log.trace(TAG, "PreviewType=" + newPreviewType.name());
        if (newPreviewType.isVideo() && !CameraUtils.Video.isSupported()) {
            showVideoUnsupported();
        } else {
            previewType = newPreviewType;
            showHint(Globals.getInstance().getString(previewType.hintResId));
            recordingControls.applyPreviewType();
            if (!previewType.isPhoto() && ctrlFragment instanceof FunStickerPanel) {
                ((FunStickerPanel) ctrlFragment).refreshHint();
            }
            cameraHandler.reopenCamera();
        }
    }

    /**
     * Shows one reason, checked in order: OS, memory, device. If none applies, no dialog appears.
     */
    private void showVideoUnsupported() {
        if (ActivityChecker.of(activity).isAlive()) {
            if (!CameraUtils.Video.isOsSupported()) {
                new AlertDialog.Builder(activity)
                        .setTitleRes(R.string.fun_cam_video_os_unsupported_title)
                        .setTitleColor(Color.BLACK)
                        .setMessageRes(R.string.fun_cam_video_os_unsupported_message)
                        .setPositiveButton(R.string.common_Got_it, null)
                        .show();
            } else if (!CameraUtils.Video.hasEnoughMemory()) {
                new AlertDialog.Builder(activity)
                        .setMessageRes(R.string.fun_cam_video_memory_not_enough_message)
                        .setPositiveButton(R.string.common_Got_it, null)
                        .show();
            } else if (CameraUtils.Video.isUnsupportedDevice()) {
                new AlertDialog.Builder(activity)
                        .setMessageRes(R.string.Message_Dialog_Unsupport_Device)
                        .setPositiveButton(R.string.common_Got_it, null)
                        .show();
            }
        }
    }

    enum PreviewType {
        PHOTO(R.string.camera_hint_photo_mode),
        VIDEO(R.string.camera_hint_video_mode);

        final int hintResId;

        PreviewType(int hintResId) {
            this.hintResId = hintResId;
        }

        public boolean isPhoto() {
            return this == PHOTO;
        }

        public boolean isVideo() {
            return this == VIDEO;
        }

        /**
         * togglePreviewType uses this to compute the target mode.
         */
        public PreviewType opposite() {
            return this == PHOTO ? VIDEO : PHOTO;
        }
    }

    private PreviewType previewType = PreviewType.PHOTO;

    /**
     * Temporary recordings live here; clearVideoDir deletes the whole directory.
     */
    private static final File sVideoDir = new File(Globals.getCacheDirPath(), "FunCamVideo");

    private static void clearVideoDir() {
        FileUtils2.delete(sVideoDir);
    }

    /**
     * Runs on the camera thread right after open. The config is selected from the supported sizes,
     * the stored benchmark fps for the mode (0 when missing) and the mode's threshold.
     */
    private void configurePreview() {
        Camera.Parameters parameters = camera.getParameters();

        recordingConfig = LiveMakeupBenchmark.selectConfig(parameters.getSupportedPreviewSizes(),
                previewType.isVideo() ? PreferenceHelper.getFloat("GPU_BENCHMARK_VIDEO_FPS", 0.0f) : PreferenceHelper.getFloat("GPU_BENCHMARK_FPS", 0.0f),
                getFpsThreshold());
        final Camera.Size previewSize = recordingConfig.previewSize;
        liveMakeupCtrl.getMakeupFilter().setInputSize(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        if (previewType.isVideo()) {
            CameraUtils.applyVideoFpsRange(parameters);
        }
        postBenchmarkInfo(recordingConfig);

        // Sets the picture size equal to the preview size only if the camera lists that exact
        // size; otherwise the camera's default stays.
        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            boolean equalsPreviewSize = size.width == previewSize.width && size.height == previewSize.height;
            if (equalsPreviewSize) {
                parameters.setPictureSize(previewSize.width, previewSize.height);
                break;
            }
        }
        // Continuous-picture focus is preferred, with auto focus as the fallback.
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);

        liveMakeupCtrl.setPreviewSize(camera.new Size(recordingConfig.croppedSize.width, recordingConfig.croppedSize.height));
        // Example: a 640x480 preview, or any config with a negative score, counts as low-res and
        // arms the fps hint.
        lowResPreview = recordingConfig.previewSize.width == 640 && recordingConfig.previewSize.height == 480 ||
                recordingConfig.score < 0;
    }

    /**
     * Debug overlay codes 2 to 7; they are sent even when the debug container is hidden.
     */
    private void postBenchmarkInfo(LiveMakeupBenchmark.RecordingConfig recordingConfig) {
        uiHandler.obtainMessage(2, recordingConfig.previewSize.width + "x" + recordingConfig.previewSize.height).sendToTarget();
        uiHandler.obtainMessage(3, recordingConfig.score).sendToTarget();
        uiHandler.obtainMessage(4, recordingConfig.videoBitRate).sendToTarget();
        uiHandler.obtainMessage(5, PreferenceHelper.getFloat("GPU_BENCHMARK_CPU_FPS", 0.0f)).sendToTarget();
        uiHandler.obtainMessage(6, PreferenceHelper.getFloat("GPU_BENCHMARK_GPU_FPS", 0.0f)).sendToTarget();
        uiHandler.obtainMessage(7, recordingConfig.croppedSize.width + "x" + recordingConfig.croppedSize.height).sendToTarget();
    }

    /**
     * Beta builds show the error as a toast; other builds report it through the log.
     */
    private static void showVideoError(String error) {
        if (Globals.isBetaBuild()) {
            final String msg = error;
            showToast(msg, Toast.LENGTH_LONG);
        } else {
            Log.report(TAG, "handleVideoRecordingError", new Throwable(error));
        }
    }

    private static void showToastRes(final int msgResId, final int duration) {
        showToast(Globals.getInstance().getText(msgResId), duration);
    }

    /**
     * Posts to the main thread so callers on the camera or background threads can use it.
     */
    private static void showToast(final CharSequence msg, final int duration) {
        final CharSequence text = msg;
        Runnable showToast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Globals.getInstance(), text, duration).show();
            }
        };
        PfCommon.runOnMainThread(showToast);
    }

    /**
     * Derived once from the launching intent. A still-image action always writes to the exporter's
     * still-image path; otherwise EXTRA_OUTPUT is used, and a missing extra becomes Uri.EMPTY,
     * which hasOutput tests by identity.
     */
    private static final class OutputTarget {
        final boolean stillImageAction;
        final Uri outputUri;
        final boolean hasOutput;

        OutputTarget(Intent intent) {
            Uri outputUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            stillImageAction = MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA.equals(intent.getAction());
            if (stillImageAction) {
                outputUri = Uri.fromFile(new File(Exporter.getStillImagePath()));
            } else if (outputUri == null) {
                outputUri = Uri.EMPTY;
            }
            this.outputUri = outputUri;
            hasOutput = outputUri != Uri.EMPTY;
        }

        /**
         * Content Uris are written to a temporary file and then copied through the content
         * resolver. Other Uris are written directly to the media database path or else the Uri's
         * path. JPEG quality is 94.
         */
        void saveBitmap(Bitmap bitmap) throws IOException {
            String outputPath;
            boolean useTempFile;
            if (ContentResolver.SCHEME_CONTENT.equals(outputUri.getScheme())) {
                useTempFile = true;
                outputPath = ImageUtils.getTempImagePath(Globals.getInstance(), null);
            } else {
                useTempFile = false;
                outputPath = resolveMediaPath(outputUri);
                if (TextUtils.isEmpty(outputPath)) {
                    outputPath = outputUri.getPath();
                }
                // Outside still-image mode, a target inside the app's own data directory is
                // refused with FileNotFoundException.
                if (!stillImageAction && isInsideAppDataDir(new File(outputPath))) {
                    throw new FileNotFoundException(outputPath);
                }
            }
            final int quality = 94;
            Bitmaps.compress(bitmap, Bitmap.CompressFormat.JPEG, quality, new FileOutputStream(outputPath));

            if (useTempFile) {
                copyAndDelete(new File(outputPath), outputUri);
            }

            // Still-image results are also handed to the exporter with default options.
            if (stillImageAction) {
                Exporter.export(outputPath, new Exporter.ExportOptions());
            }
        }

        /**
         * Compares canonical paths, so relative segments are resolved before the prefix test; a
         * path that cannot be resolved counts as inside. The separator in the prefix keeps a
         * sibling such as dataDir2 from matching dataDir.
         */
        private static boolean isInsideAppDataDir(File file) {
            try {
                final String dataDir = new File(Globals.getInstance().getApplicationInfo().dataDir).getCanonicalPath();
                final String target = file.getCanonicalPath();
                return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }

        /**
         * Only paths of the form /external/images/media/<id> are resolved. Example:
         * "/external/images/media/42" splits into "" and "42", so photo 42 is looked up. Other
         * paths return null, and the caller then uses the Uri path.
         */
        private static String resolveMediaPath(Uri uri) {
            String path = null;
            if (uri.getPath().startsWith("/external/images/media/")) {
                String[] pathSegments = uri.getPath().split("/external/images/media/");
                Long id = pathSegments.length >= 2 ? Long.parseLong(pathSegments[1]) : null;
                if (id != null) {
                    path = DatabaseProvider.imageDao().getFilePath(DatabaseProvider.imageDao().getPhoto(id));
                }
            }
            return path;
        }

        /**
         * The temporary file is deleted whether or not the copy succeeds.
         */
        private static void copyAndDelete(File file, Uri target) throws FileNotFoundException {
            try {
                copyToUri(file, target);
            } finally {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }

        /**
         * Both streams are closed in finally, including when opening the output fails.
         */
        private static void copyToUri(File file, Uri target) throws FileNotFoundException {
            FileInputStream dataIn = null;
            OutputStream dataOut = null;
            try {
                dataIn = new FileInputStream(file);
                dataOut = Globals.getInstance().getContentResolver().openOutputStream(target);
                IO.copy(dataIn, dataOut, false);
            } finally {
                IO.closeAll(dataIn, dataOut);
            }
        }
    }

    /**
     * Owns the recorder and the recording buttons; button visibility follows the recorder status
     * through the view sets built in initButtonSets.
     */
    private final class RecordingControls {
        private final RecordingCtrl recordingCtrl = new RecordingCtrl();

        /**
         * Listeners, then views, then sets that reference those views, then the idle layout; each
         * step needs the one before it.
         */
        public void init() {
            setupRecordingListeners();
            bindViews();
            initButtonSets();
            showIdleUi();
        }

        private LiveRecordingProgressView recordingProgressView;
        private View videoRecBtn;
        private View videoRecStopBtn;
        private View videoRecModeBtn;
        private View videoRecPauseBtn;
        private View videoResetButton;
        private View focusCircleView;

        private ViewSet facingSet;
        private ViewSet focusCircleSet;
        private ViewSet recSet;
        private ViewSet recordingActiveSet;

        private ViewSet activeRecordSet;
        private ViewSet activeRecordHideSet;
        private ViewSet pausedSet;
        private ViewSet pausedHideSet;
        private ViewSet stopSet;
        private ViewSet stopHideSet;

        private long lastSecond = -1;

        private void setupRecordingListeners() {
            // Receives the recorded duration. The limit is 15 seconds: updates are posted while
            // below it and once when it is first reached, and that one posting ends the recording
            // automatically.
            final LiveRecordingFilter.FrameListener recordingListener = new LiveRecordingFilter.FrameListener() {
                boolean overLimit;

                @Override
                public void onProgress(final long micros) {
                    boolean exceedsLimit = TimeUnit.MICROSECONDS.toSeconds(micros) >= 15L;
                    // overLimit remembers that the limit was already reported, so later over-limit
                    // calls are dropped. Example: 14.9 s posts an update, 15.0 s posts and
                    // auto-stops, 15.1 s is ignored.
                    if (!exceedsLimit || !overLimit) {
                        overLimit = exceedsLimit;
                        updateLastSecond(TimeUnit.MICROSECONDS.toMillis(micros));
                        final boolean needAutoStop = exceedsLimit;
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                checkStopLimit(micros);
                                updateProgress(micros);
                                if (needAutoStop) {
                                    endRecording();
                                    // Taking the throttle for a second blocks taps right after the
                                    // automatic stop.
                                    clickThrottle.tryAcquire(1, TimeUnit.SECONDS, null);
                                }
                            }
                        });
                    }
                }

                // The pause button unlocks once 2 seconds are recorded; startRecord disables it.
                private void checkStopLimit(final long micros) {
                    boolean stopUnlock = TimeUnit.MICROSECONDS.toSeconds(micros) >= 2L;
                    if (stopUnlock) {
                        showPauseButton();
                    }
                }

                private void updateProgress(long pausedMicros) {
                    recordingProgressView.setPercentage(toFraction(pausedMicros));
                }

                // Example: 7.5 s is 7,500,000 µs over 15,000,000 µs, giving 0.5.
                private float toFraction(long pausedMicros) {
                    return (float) pausedMicros / TimeUnit.SECONDS.toMicros(15L);
                }
            };
            recordingCtrl.setFrameListener(recordingListener);
            recordingCtrl.setStatusListener(new LiveRecordingFilter.StatusListener() {
                @Override
                public void onCannotCreateMuxer(Exception e) {
                    showVideoError("cannotCreateMuxer: " + e);
                }

                @Override
                public void onCannotConfigureVideoEncoder(Exception e) {
                    showVideoError("cannotConfigureVideoEncoder: " + e);
                }

                @Override
                public void onCannotConfigureAudioEncoder(Exception e) {
                    showVideoError("cannotConfigureAudioEncoder: " + e);
                }

                @Override
                public void onCannotGetVideoOutputBuffer(Exception e) {
                    showVideoError("cannotGetVideoOutputBuffer: " + e);
                }

                @Override
                public void onAudioNotInitialized() {
                    showVideoError("audioIsNotInitialized:");
                }
            });
        }

        /**
         * Keeps the whole seconds recorded, which endRecording reports as the record time.
         * Example: 7999 ms stores 7.
         */
        private void updateLastSecond(long millis) {
            long lastSecond = TimeUnit.MILLISECONDS.toSeconds(millis);
            if (this.lastSecond != lastSecond) {
                this.lastSecond = lastSecond;
            }
        }

        private void bindViews() {
            focusCircleView = findView(R.id.focusCircleView);
            focusCircleView.setOnClickListener(clickThrottle.throttle(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceHelper.onShutterClicked();
                    onCaptureRequested();
                }
            }));
            videoRecBtn = findView(R.id.videoRecBtn);
            videoRecBtn.setOnClickListener(clickThrottle.throttle(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRecordClick();
                }
            }));
            recordingProgressView = findView(R.id.recordingProgressView);
            videoRecPauseBtn = findView(R.id.videoRecPauseBtn);
            // This button has a one-second throttle and calls endRecording, which stops, resets
            // and saves.
            videoRecPauseBtn.setOnClickListener(clickThrottle.throttle(1, TimeUnit.SECONDS, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    endRecording();
                }
            }));
            videoRecStopBtn = findView(R.id.videoRecStopBtn);
            // The stop button stops and saves without resetting the recorder first.
            videoRecStopBtn.setOnClickListener(clickThrottle.throttle(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopRecord();
                    saveVideo();
                }
            }));
            videoResetButton = findView(R.id.videoResetButton);
            videoResetButton.setOnClickListener(clickThrottle.throttle(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetRecording();
                    resetUi();
                }
            }));
            videoRecModeBtn = findView(R.id.videoRecModeBtn);
            // Not throttled; togglePreviewType checks permissions and folder creation itself.
            videoRecModeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePreviewType();
                }
            });
            if (isLaunchedForResult()) {
                ViewSet.ofViews(videoRecModeBtn).setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Switching to video without camera, storage and audio permissions starts the permission
         * flow instead. Otherwise the video folder must exist or be creatable, or nothing happens.
         */
        void togglePreviewType() {
            final PreviewType previewType = FunCamCtrl.this.previewType.opposite();
            if (previewType.isVideo() && !hasRecordPermissions()) {
                requestPermissions();
            } else {
                final File sd = new File(Exporter.getVideoFolder());
                if (sd.mkdirs() || sd.isDirectory()) {
                    switchPreviewType(previewType);
                    // Reads the field again because setPreviewType may refuse the change.
                    videoRecModeBtn.setActivated(FunCamCtrl.this.previewType.isVideo());
                }
            }
        }

        /**
         * Only an actual change updates the UI and logs a mode event. Leaving video discards the
         * recording and its temporary files.
         */
        private void switchPreviewType(PreviewType previewType) {
            final PreviewType oldType = FunCamCtrl.this.previewType;
            setPreviewType(previewType);
            if (FunCamCtrl.this.previewType != oldType) {
                YCF_LiveCamEvent.setEffects(liveMakeupCtrl.getAppliedEffects());
                if (oldType.isVideo()) {
                    resetRecording();
                    showIdleUi();
                    YCF_LiveCamEvent.setCameraMode(YCF_LiveCamEvent.CameraMode.CAMERA);
                    new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.CAMERA_BTN).send();
                } else {
                    resetUi();
                    YCF_LiveCamEvent.setCameraMode(YCF_LiveCamEvent.CameraMode.VIDEO);
                    new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.VIDEO_BTN).send();
                }
            }
        }

        /**
         * The file settings are written before startRecord toggles the recorder.
         */
        void onRecordClick() {
            logRecordStart();
            startRecordingFile();
            startRecord();
        }

        private void logRecordStart() {
            YCF_LiveCamEvent.setCameraMode(YCF_LiveCamEvent.CameraMode.VIDEO);
            YCF_LiveCamEvent.setEffects(liveMakeupCtrl.getAppliedEffects());
            YCF_LiveCamEvent.trySessionSourceFromUri(liveMakeupCtrl.getCurrentSticker().getGuid());
            new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.RECORD_START).send();
            YCF_LiveCamEvent.setCameraMode(YCF_LiveCamEvent.CameraMode.VIDEO_RECORDING);
        }

        /**
         * Uses a unique hidden temp file in the video cache and falls back to a fixed name when
         * creation fails. Without recordingConfig no settings are written.
         */
        private void startRecordingFile() {
            if (recordingConfig != null) {
                String fct;
                try {
                    sVideoDir.mkdirs();
                    PathUtils.createNoMediaFile(sVideoDir);
                    File vf = File.createTempFile(".FunCam", null, sVideoDir);
                    fct = vf.getAbsolutePath();
                } catch (Throwable ignored) {
                    fct = IO.withTrailingSlash(sVideoDir.getAbsolutePath()) + ".FunCam";
                }

                // The encoder orientation is 90 degrees off the sensor rotation. Example: 0 gives
                // 90, 90 gives 0, 180 gives 270, 270 gives 180.
                final int viewOrientation = liveMakeupCtrl.getSensorRotationNoOffset();
                recordingCtrl.setSettings(new LiveRecordingFilter.Builder()
                        .setPath(fct)
                        .setSize(recordingConfig.croppedSize.width, recordingConfig.croppedSize.height)
                        .setBitRate(recordingConfig.videoBitRate, 64000)
                        .setOrientation((viewOrientation % 180 == 0) ? (viewOrientation + 90) : (viewOrientation - 90))
                        .setViewOrientation(viewOrientation)
                        .build());
            }
        }

        /**
         * Ends the take: logs it with the seconds recorded, stops and resets the recorder, then
         * opens the playback screen.
         */
        private void endRecording() {
            YCF_LiveCamEvent.setCameraMode(YCF_LiveCamEvent.CameraMode.VIDEO);
            YCF_LiveCamEvent.setEffects(liveMakeupCtrl.getAppliedEffects());
            YCF_LiveCamEvent.setRecordTime(TimeUnit.SECONDS.toMillis(lastSecond));
            new YCF_LiveCamEvent(YCF_LiveCamEvent.getSource(), YCF_LiveCamEvent.Operation.RECORD_END).send();
            stopRecord();
            resetRecorder();
            saveVideo();
        }

        private void showPauseButton() {
            videoRecPauseBtn.setAlpha(1.0f);
            videoRecPauseBtn.setEnabled(true);
        }

        public void disablePauseButton() {
            videoRecPauseBtn.setAlpha(0.3f);
            videoRecPauseBtn.setEnabled(false);
        }

        /**
         * Starts a new take or resumes. The pause button stays disabled until 2 seconds pass, and
         * progress restarts at zero.
         */
        public void startRecord() {
            final RecordingCtrl.Status status = startOrToggle();
            updateUiForStatus(status);
            disablePauseButton();
            recordingProgressView.setPercentage(0);
        }

        public void togglePause() {
            final RecordingCtrl.Status status = toggleIfActive();
            updateUiForStatus(status);
        }

        public void stopRecord() {
            final RecordingCtrl.Status status = cancel();
            updateUiForStatus(status);
            resetUi();
        }

        /**
         * Opens playback with the recorder's current file name, size and fps.
         */
        public void saveVideo() {
            YCF_SavingpageEvent.setStickerGuid(liveMakeupCtrl.getCurrentSticker().getGuid());
            final Exporter.VideoSaveInfo info = new Exporter.VideoSaveInfo.Builder()
                    .setPath(recordingCtrl.getName())
                    .setWidth(recordingCtrl.getWidth())
                    .setHeight(recordingCtrl.getHeight())
                    .setFps(recordingCtrl.getFps())
                    .build();
            final Intent playVideo = new Intent(activity, FunPlayActivity.class)
                    .putExtra("INTENT_VIDEO_SAVE_INFO", info);

            activity.startActivity(playVideo);
            stopPanelDragging();
        }

        /**
         * Finishes this activity. The permission flow relaunches FunCamActivity with a copy of the
         * current intent plus the sticker config and a start-as-video flag, which resume consumes.
         */
        private void requestPermissions() {
            Intent onGrant = new Intent(activity.getIntent());
            if (ctrlFragment instanceof FunStickerPanel) {
                onGrant.putExtras(((FunStickerPanel) ctrlFragment).createConfig()
                        .enableStartAsVideo().
                                toIntent());
            }
            RuntimePermissions
                    .with(activity)
                    .withHintString(activity.getString(R.string.permission_camera_audio_fail))
                    .withMustHaveList(getRecordPermissions())
                    .withSuccessClass(FunCamActivity.class)
                    .withFailClass(FunCamActivity.class)
                    .withSuccessIntent(onGrant)
                    .start();
            activity.finish();
        }

        /**
         * From STOP or an unknown status, the old recorder is stopped first, so the toggle begins
         * a fresh take.
         */
        private RecordingCtrl.Status startOrToggle() {
            if (getStatus() == RecordingCtrl.Status.STOP || getStatus().isUnknown()) {
                stopRecorder();
            }
            recordingCtrl.toggle();
            return getStatus();
        }

        /**
         * Toggles only while a recording is active.
         */
        private RecordingCtrl.Status toggleIfActive() {
            if (getStatus().isActive()) {
                recordingCtrl.toggle();
            }
            return getStatus();
        }

        private RecordingCtrl.Status cancel() {
            recordingCtrl.cancel();
            return getStatus();
        }

        private void resetRecording() {
            recordingCtrl.stop();
            recordingCtrl.reset();
            clearVideoDir();
        }

        /**
         * Consultation mode leaves out the picker and filter-store buttons; facingSet also depends
         * on result mode.
         */
        private void initButtonSets() {
            focusCircleSet = ViewSet.ofViews(focusCircleView);
            recSet = ViewSet.ofViews(videoRecBtn);
            facingSet = facingSet();

            recordingActiveSet =
                    ViewSet.ofViews(videoRecPauseBtn, videoResetButton, videoRecStopBtn);

            activeRecordSet = ViewSet.ofViews(videoRecPauseBtn, videoRecStopBtn);
            activeRecordHideSet = ViewSet.ofViews(videoRecBtn, cameraFacingButton, videoRecStopBtn, photoPickerButton, settingPageButton, myFunFilterPageButton);
            pausedSet = consultationMode ?
                    ViewSet.ofViews(videoRecBtn, cameraFacingButton, videoRecStopBtn, settingPageButton) :
                    ViewSet.ofViews(videoRecBtn, cameraFacingButton, videoRecStopBtn, photoPickerButton, settingPageButton, myFunFilterPageButton);
            pausedHideSet = ViewSet.ofViews(videoRecPauseBtn);
            stopSet = consultationMode ?
                    ViewSet.ofViews(videoRecBtn, cameraFacingButton, videoRecStopBtn, settingPageButton) :
                    ViewSet.ofViews(videoRecBtn, cameraFacingButton, videoRecStopBtn, photoPickerButton, settingPageButton, myFunFilterPageButton);
            stopHideSet = ViewSet.ofViews(videoRecPauseBtn, videoRecStopBtn);
        }

        private ViewSet facingSet() {
            return consultationMode
                    ? ViewSet.ofViews(cameraFacingButton, settingPageButton)
                    : isLaunchedForResult() ?
                    ViewSet.ofViews(cameraFacingButton) :
                    ViewSet.ofViews(cameraFacingButton, photoPickerButton, settingPageButton, myFunFilterPageButton);
        }

        private boolean isLaunchedForResult() {
            return FunCamCtrl.this.isLaunchedForResult();
        }

        private void showIdleUi() {
            focusCircleSet.setVisibility(View.VISIBLE);
            recSet.setVisibility(View.INVISIBLE);
            facingSet.setVisibility(View.VISIBLE);
            recordingActiveSet.setVisibility(View.INVISIBLE);
        }

        private void resetUi() {
            focusCircleSet.setVisibility(View.INVISIBLE);
            recSet.setVisibility(View.VISIBLE);
            facingSet.setVisibility(View.VISIBLE);
            recordingActiveSet.setVisibility(View.INVISIBLE);
            updateLastSecond(0);
            updateUiForStatus(RecordingCtrl.Status.UNKNOWN);
        }

        /**
         * The mode button is disabled while active. Stop and reset are hidden first, then the
         * status sets decide; for START and RESUME the hide set runs after the show set, so the
         * stop button, listed in both, ends up hidden.
         */
        private void updateUiForStatus(RecordingCtrl.Status status) {
            videoRecModeBtn.setEnabled(!status.isActive());
            videoRecStopBtn.setVisibility(View.INVISIBLE);
            videoResetButton.setVisibility(View.INVISIBLE);
            updateButtonsForStatus(status);
        }

        private void updateButtonsForStatus(RecordingCtrl.Status status) {
            switch (status) {
            case PAUSE:
                pausedSet.setVisibility(View.VISIBLE);
                pausedHideSet.setVisibility(View.INVISIBLE);
                break;
            case START:
            case RESUME:
                activeRecordSet.setVisibility(View.VISIBLE);
                activeRecordHideSet.setVisibility(View.INVISIBLE);
                break;
            case STOP:
                stopSet.setVisibility(View.VISIBLE);
                stopHideSet.setVisibility(View.INVISIBLE);
                break;
            // UNKNOWN, passed by resetUi, arrives here and is only logged.
            default:
                Log.e(TAG, "[updateVideoUI] status=" + status);
                break;
            }
        }

        public void applyPreviewType() {
            if (previewType.isVideo()) {
                recordingCtrl.release();
            } else {
                recordingCtrl.dispose();
            }
        }

        public LiveRecordingFilter getRecordingFilter() {
            return recordingCtrl.getFilter();
        }

        /**
         * Called for each preview frame from the camera callback, before the ready check.
         */
        public void prepareRecording() {
            recordingCtrl.prepare();
        }

        public boolean isRecordingReady() {
            return recordingCtrl.isReady();
        }

        public GPUImageRenderer.ValueCallback<? super GPUImageRenderer.Frame> getFrameSink() {
            return recordingCtrl.asSink();
        }

        public RecordingCtrl.Status getStatus() {
            return recordingCtrl.getStatus();
        }

        public void stopRecorder() {
            recordingCtrl.stop();
        }

        public void resetRecorder() {
            recordingCtrl.reset();
        }

        public void haltRecorder() {
            recordingCtrl.stop();
        }

        public ViewSet controlsSet() {
            return ViewSet.ofViews(videoRecBtn, videoRecPauseBtn, videoRecStopBtn, videoRecModeBtn, videoResetButton);
        }

        /**
         * A known status is paused and stopped so its UI updates; an unknown one just resets the
         * UI. The recorder is stopped and reset in both cases.
         */
        public void resetRecordingState() {
            if (!recordingCtrl.getStatus().isUnknown()) {
                togglePause();
                stopRecord();
            } else {
                resetUi();
            }
            stopRecorder();
            resetRecorder();
        }
    }

    /**
     * A HandlerThread whose messages run one at a time, so camera open, close and reconfiguration
     * do not overlap. Each public method only enqueues a message.
     */
    private static final class CameraHandlerThread extends HandlerThread {
        private final Handler handler;

        CameraHandlerThread(FunCamCtrl cameraCtrl) {
            // The thread must be started before getLooper, which the handler below needs.
            super("CameraHandlerThread");
            start();
            handler = new Handler(getLooper(), new CameraMessageHandler(cameraCtrl));
        }

        private static final int StartPreview = 0;
        private static final int RestartCamera = 1;
        private static final int ReopenCamera = 2;
        private static final int StopPreview = 3;
        private static final int ChangeFacing = 4;

        void startPreview() {
            handler.sendEmptyMessage(StartPreview);
        }

        void restartCamera() {
            handler.sendEmptyMessage(RestartCamera);
        }

        void reopenCamera() {
            handler.sendEmptyMessage(ReopenCamera);
        }

        void stopPreview() {
            handler.sendEmptyMessage(StopPreview);
        }

        void changeFacing() {
            handler.sendEmptyMessage(ChangeFacing);
        }

        private static final class CameraMessageHandler implements Handler.Callback {
            /**
             * A weak reference, so queued messages do not keep the controller reachable; messages
             * arriving after it is collected are dropped.
             */
            private final Reference<FunCamCtrl> ctrlRef;

            CameraMessageHandler(FunCamCtrl cameraCtrl) {
                ctrlRef = new WeakReference<FunCamCtrl>(cameraCtrl);
            }

            @Override
            public boolean handleMessage(Message msg) {
                final FunCamCtrl cameraCtrl = ctrlRef.get();
                if (cameraCtrl == null) {
                    return false;
                }

                switch (msg.what) {
                case StartPreview:
                    startPreview(cameraCtrl);
                    return true;
                case RestartCamera:
                    restartCamera(cameraCtrl);
                    return true;
                case ReopenCamera:
                    reopenCamera(cameraCtrl);
                    return true;
                case StopPreview:
                    stopPreview(cameraCtrl);
                    return true;
                case ChangeFacing:
                    changeFacing(cameraCtrl);
                    return true;
                default:
                    return false;
                }
            }

            /**
             * If starting the preview throws, the camera is closed.
             */
            private static void startPreview(FunCamCtrl cameraCtrl) {
                try {
                    cameraCtrl.camera.startPreview();
                } catch (Exception e) {
                    try {
                        cameraCtrl.stopCamera();
                    } catch (Exception ignored) {
                    }
                }
            }

            /**
             * The capturing flag is cleared on the UI thread after the start attempt, whether or
             * not it succeeded.
             */
            private static void restartCamera(FunCamCtrl cameraCtrl) {
                cameraCtrl.startCamera();
                postClearCapturing(cameraCtrl.uiHandler);
            }

            private static void postClearCapturing(Handler uiHandler) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setCapturing(false);
                    }
                });
            }

            private static void reopenCamera(FunCamCtrl cameraCtrl) {
                cameraCtrl.reopenCamera();
            }

            private static void stopPreview(FunCamCtrl cameraCtrl) {
                cameraCtrl.stopCamera();
            }

            private static void changeFacing(FunCamCtrl cameraCtrl) {
                cameraCtrl.changeCameraFacing();
            }
        }
    }

    /**
     * A one-off CountDown Timer based on {@link Handler}
     */
    @SuppressWarnings("deprecation")
    private class CountdownTimer {
        /**
         * Countdown state; start resets remaining to 0.
         */
        private int remaining;
        private boolean autoFocusPending;
        private final int countdownStart = 0;
        private final int[] imageResIds = { 0 };
        private final Handler handler = new Handler();

        /**
         * A tick with remaining above zero shows that count's image, beeps and reschedules itself
         * after one second. At zero it either autofocuses or captures. Since start sets remaining
         * to 0, the first tick goes straight to the zero branch.
         */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                if (remaining > 0) {
                    countdownImageView.setImageResource(imageResIds[remaining]);
                    handler.postDelayed(this, 1000);
                    soundPlayer.play(2);
                    remaining--;
                } else {
                    countdownImageView.setImageResource(0);

                    if (autoFocusPending) {
                        autoFocusPending = false;
                        try {
                            // The focus controller is the autofocus callback; if autoFocus throws,
                            // the callback is called directly with failure.
                            camera.autoFocus(focusController);
                        } catch (Exception e) {
                            focusController.onAutoFocus(false, camera);
                        }
                    } else {
                        capture();
                    }
                }
            }
        };

        private final Runnable finishAndShoot = new Runnable() {
            @Override
            public void run() {
                setControlsEnabled(true);
                setCapturing(false);
            }
        };

        /**
         * Removes pending ticks and clears the countdown image.
         */
        public void cancel() {
            handler.removeCallbacks(tick);
            handler.removeCallbacks(finishAndShoot);

            countdownImageView.setImageResource(0);
        }

        public void start() {
            cancel();
            remaining = 0;
            tick.run();
        }

        /**
         * Plays sound 0, then runs takePicture off the main thread on the shared background
         * executor.
         */
        public void capture() {
            soundPlayer.play(0);
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    takePicture();
                    return null;
                }
            }.executeOnExecutor(BackgroundExecutors.executor);
        }

        public void setAutoFocusPending(boolean autoFocusPending) {
            this.autoFocusPending = autoFocusPending;
        }
    }

    /**
     * Drives the filter-store button: an attention pulse the first time and a cover image loaded
     * asynchronously.
     */
    private static final class MyFunFilterButtonCtrl {

        /**
         * Static, so only the first controller in a process plays the intro; the flag is cleared
         * when the first pulse ends.
         */
        private static boolean showIntroAnimation = true;
        private final Activity activity;
        private final ImageView button;
        private final ActivityPhotoZoom photoZoom;
        private final FunStickerDownloadHelper downloadHelper;

        MyFunFilterButtonCtrl(Activity activity) {
            this.activity = activity;
            this.button = (ImageView) activity.findViewById(R.id.myFunFilterPageButton);
            this.photoZoom = ActivityPhotoZoom.createFor(activity);
            photoZoom.setLoadingImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_pre_loading));
            photoZoom.setImageFadeIn(false);
            downloadHelper = FunStickerDownloadHelper.create(NetworkManager.getInstance());

            // After 2200 ms the button grows to 1.4x over 100 ms, following a further 200 ms
            // delay, and shrinks back over 100 ms.
            if (showIntroAnimation) {
                // pop animation
                ObjectAnimator pop = ObjectAnimator.ofPropertyValuesHolder(button,
                        PropertyValuesHolder.ofFloat("scaleX", 1.4f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.4f));
                pop.setDuration(100);
                pop.setStartDelay(200);
                pop.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator deflate = ObjectAnimator.ofPropertyValuesHolder(button,
                        PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.0f));
                deflate.setDuration(100);

                final AnimatorSet set = new AnimatorSet();
                set.setStartDelay(2200);
                set.playSequentially(pop, deflate);
                set.start();

                set.addListener(new Animator.AnimatorListener() {
                    private int pulseCount;

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The set restarts twice with a 600 ms delay, so the pulse plays three
                        // times before the listener removes itself.
                        if (pulseCount < 2) {
                            pulseCount++;
                            set.setStartDelay(600);
                            set.start();
                        } else {
                            set.removeListener(this);
                        }
                        showIntroAnimation = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
            }
        }

        /**
         * Resets the background color, then loads the cover; the image is shown only if the
         * activity is still alive when loading succeeds.
         */
        void refresh() {
            button.setBackgroundColor(Globals.getColorCompat(R.color.main_style_yellow));
            FutureCallbacks.addCallback(MyFunFiltersAdapter.loadCoverImage(downloadHelper), ActivityChecker.wrap(ActivityChecker.of(activity), new AbstractFutureCallback<File>() {
                @Override
                public void onFailure(Throwable t) {
                }

                @Override
                public void onSuccess(File file) {
                    photoZoom.showAssetImage(file.getAbsolutePath(), button);
                }
            }));
        }
    }

    /**
     * Renders debug messages. Codes 1 to 9 map to fps, preview size, estimated fps, bitrate, CPU
     * and GPU benchmarks, cropped size, sticker guid and face indices; other codes return false.
     */
    private static class DebugInfoHandler implements Handler.Callback {
        private final TextView fpsText;
        private final TextView previewSizeText;
        private final TextView estimatedFpsText;
        private final TextView bitRateText;
        private final TextView cpuBenchmarkText;
        private final TextView gpuBenchmarkText;
        private final TextView croppedSizeText;
        private final TextView funStickerGuidText;
        private final TextView faceIndicesText;

        DebugInfoHandler(FunCamCtrl funCamCtrl) {
            fpsText = funCamCtrl.findView(R.id.cameraFpsTextView);
            previewSizeText = funCamCtrl.findView(R.id.previewSizeTextView);
            estimatedFpsText = funCamCtrl.findView(R.id.estimatedFpsTextView);
            bitRateText = funCamCtrl.findView(R.id.videoBitRateTextView);
            cpuBenchmarkText = funCamCtrl.findView(R.id.cpuBenchmarkTextView);
            gpuBenchmarkText = funCamCtrl.findView(R.id.gpuBenchmarkTextView);
            croppedSizeText = funCamCtrl.findView(R.id.croppedSizeTextView);
            funStickerGuidText = funCamCtrl.findView(R.id.funStickerGuidTextView);
            faceIndicesText = funCamCtrl.findView(R.id.faceIndicesTextView);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    fpsText.setText("FPS : " + msg.obj);
                    return true;

                case 2:
                    previewSizeText.setText("Preview Size : " + msg.obj);
                    return true;

                case 3:
                    estimatedFpsText.setText("Estimated FPS : " + msg.obj);
                    return true;

                case 4:
                    bitRateText.setText("Video Bit Rate : " + msg.obj);
                    return true;

                case 5:
                    cpuBenchmarkText.setText("CPU Benchmark : " + msg.obj);
                    return true;

                case 6:
                    gpuBenchmarkText.setText("GPU Benchmark : " + msg.obj);
                    return true;

                case 7:
                    croppedSizeText.setText("Cropped Size : " + msg.obj);
                    return true;

                case 8:
                    funStickerGuidText.setText("Fun Sticker GUID : " + msg.obj);
                    return true;

                case 9:
                    faceIndicesText.setText("Face Indices : " + msg.obj);
                    return true;

                default:
                    return false;
            }
        }
    }

    private void stopPanelDragging() {
        if (ctrlFragment instanceof FunStickerPanel) {
            ((FunStickerPanel) ctrlFragment).stopDragging();
        }
    }

    /**
     * Sets the field when the activity runs the queued task, then commits the replacement on a
     * later main-thread turn. commitAllowingStateLoss lets the commit go through after state is
     * saved.
     */
    private void attachFragment(final CtrlFragment ctrlFragment, final boolean switchAnimate) {
        final NewBaseActivity act = activity;
        if (ActivityChecker.of(act).isAlive()) {
            act.runOrQueue(new Runnable() {
                @Override
                public void run() {
                    FunCamCtrl.this.ctrlFragment = ctrlFragment;
                    final FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                    if (switchAnimate) {
                        transaction.setCustomAnimations(R.animator.panel_slide_fade_in_top, 0);
                    }
                    Globals.postToMainThread(ActivityChecker.wrap(ActivityChecker.of(activity), new Runnable() {
                        @Override
                        public void run() {

                            transaction.replace(R.id.cameraPanelContainer, ctrlFragment);
                            transaction.commitAllowingStateLoss();

                        }
                    }));
                }
            });
        }
    }

    private LiveFilterGroup previewFilter;

    /**
     * Runs on the GL thread. Pushes orientation and the three setting flags, then rebuilds the
     * filter group only if none exists or the view's filter was replaced.
     */
    private void applyPreviewFilter() {
        runOnGlThread(new Runnable() {
            @Override
            public void run() {
                Log.trace(TAG, "applyOnPreview");
                final CLMakeupLiveFilter makeupFilter = liveMakeupCtrl.getMakeupFilter();
                liveMakeupCtrl.updateOrientation();
                liveMakeupCtrl.setSmoothingActive(filterEnabled);
                liveMakeupCtrl.setMakeupActive(livePreviewEnabled);
                liveMakeupCtrl.setMeteringAllowed(faceMeteringEnabled);

                if (previewFilter == null || previewFilter != cameraView.getFilter()) {
                    previewFilter = new LiveFilterGroup();
                    previewFilter.setMakeupFilter(makeupFilter);

                    // The recording filter joins the chain only when video is supported.
                    if (CameraUtils.Video.isSupported()) {
                        previewFilter.setRecordingFilter(recordingControls.getRecordingFilter());
                        recordingControls.applyPreviewType();
                    }
                    cameraView.setFilter(previewFilter);
                }
            }
        });
    }


    /**
     * Queued on the camera view's GL thread, so tasks run in order but asynchronously.
     */
    private void runOnGlThread(Runnable runnable) {
        cameraView.queueEvent(runnable);
    }

    /**
     * Called from pause; in photo mode there is no recording to reset.
     */
    public void resetRecordingIfVideo() {
        if (previewType.isVideo()) {
            recordingControls.resetRecordingState();
        }
    }
}

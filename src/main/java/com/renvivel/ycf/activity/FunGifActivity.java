/*
 * Shows the captured preview image at full screen width, with a saving panel and a share panel at
 * the bottom, and either saves that image or shares it to a chosen target. The save button and
 * every share path go through ImageSaveHelper.getSaveFuture, which starts the export at most once
 * and caches the resulting future, so later clicks reuse the same file. Each action first checks
 * the write-storage permission; when it is missing and no action is waiting, the click is stored
 * in pendingAction and replayed from onActivityResult. Share results reach ImageSaveCallback
 * subclasses that forward the ShareData to the ShareHelper controller, and finishOnStop decides
 * whether leaving for another app closes this screen.
 */
package com.renvivel.ycf.activity;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.dialogs.AlertDialog;

import com.torletro.youcammakeup.core.ImageBufferBridge;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.CrossType;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.clflurry.YCF_SavingpageEvent;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.compat.BusyViewSession;
import com.renvivel.ycf.funcam.CameraUtils;
import com.renvivel.ycf.funcam.ShareDialog2;
import com.renvivel.ycf.funcam.ShareHelper;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.renvivel.ycf.widgetpool.dialogs.RateUsDialog;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.ExtendedFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.ArrayList;

public class FunGifActivity extends NewBaseActivity {
    private static final String TAG = "FunGifActivity";
    /**
     * Request code that onActivityResult matches before running or clearing the stored permission
     * action.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 1000;

    /**
     * Action waiting for the storage permission. It is set only when a click finds the permission
     * missing while this is null, runs on RESULT_OK, and is cleared on any result for the
     * permission request code.
     */
    private Runnable pendingAction;
    private final ShareActionProvider shareActionProvider = new ShareActionProvider(this, ShareActionProvider.ShareFilterType.single, "image/*");
    /**
     * Holds the cached save future that the save button and every share target wait on.
     */
    private final ImageSaveHelper imageSaveHelper = new ImageSaveHelper();
    // Set once a share starts, so the activity finishes when it is stopped.
    boolean finishOnStop;
    /**
     * showSavingPanel and showSharePanel swap which of these two panels is visible; back presses
     * and taps on the image return from the share panel.
     */
    private View savingPanel;
    private View sharePanel;
    /**
     * Built in onCreate once the views exist; every share callback calls into it, so it must be
     * set before any save future completes.
     */
    ShareHelper controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_fun_gif);
        Log.info(TAG, "onCreate");

        CameraUtils.init(this);

        // initViews must run before setupViews, because the listeners installed there read
        // sharePanel and savingPanel.
        initViews();
        setupViews();
        controller = createController();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.info(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.info(TAG, "onResume");
        // Sent on every resume, so coming back from a share app or the permission screen records
        // another SHOW event.
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.SHOW, YCF_SavingpageEvent.Mode.PHOTO).send();
    }

    @Override
    protected void onPause() {
        Log.info(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.info(TAG, "onStop");
        // performShare sets this, so handing the image to another app ends this screen; on the
        // more-button path it is set only if the dialog reports a share.
        if (finishOnStop) {
            finish();
        }
        super.onStop();
    }

    @Override
    public void handleBackPress() {
        Log.info(TAG, "onBackConfirmed");
        logFragmentStack();
        // Back from the share panel returns to the saving panel instead of leaving; only from the
        // saving panel does the base back handling run and the cancel source and BACK event get
        // recorded.
        if (sharePanel.getVisibility() == View.VISIBLE) {
            showSavingPanel();
        } else {
            super.handleBackPress();
            YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.SAVING_PAGE_CANCEL);
            new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.BACK, YCF_SavingpageEvent.Mode.PHOTO).send();
        }
    }

    private void logFragmentStack() {
        // super.getFragmentManager bypasses the override below, so dumping the back stack does not
        // add a trace entry of its own.
        final FragmentManager fragmentManager = super.getFragmentManager();
        final int count = fragmentManager.getBackStackEntryCount();
        Log.info(TAG, "Fragment count=" + count);

        final Resources resources = this.getResources();
        for (int i = 0; i < count; i++) {
            Log.info(TAG, "Found fragment=" + describeBackStackEntry(fragmentManager, i, resources));
        }
    }

    private static String describeBackStackEntry(FragmentManager fragmentManager, int index, Resources resources) {
        final FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(index);

        // The entry id is tried as a fragment id first, then the entry name as a tag; if neither
        // matches, fragment stays null and prints as null.
        Fragment fragment = fragmentManager.findFragmentById(backStackEntry.getId());
        if (fragment == null) {
            fragment = fragmentManager.findFragmentByTag(backStackEntry.getName());
        }

        String resourceName = null;
        // getResourceName throws when the id is not a resource id, for example 0, so the failure
        // is swallowed and ResourceName prints as null.
        try {
            resourceName = resources.getResourceName(backStackEntry.getId());
        } catch (Throwable ignore) {
        }

        return "{Fragment=" + fragment +
                ", Id=" + backStackEntry.getId() +
                ", Name=" + backStackEntry.getName() +
                ", BreadCrumbTitle=" + backStackEntry.getBreadCrumbTitle() +
                ", BreadCrumbShortTitle=" + backStackEntry.getBreadCrumbShortTitle() +
                ", ResourceName=" + resourceName + "}";
    }

    @Override
    public FragmentManager getFragmentManager() {
        // Passing a NotAnError instance gives the trace entry the caller's stack, so each
        // fragment-manager lookup can be traced back to where it came from.
        Log.trace(TAG, "getFragmentManager", new NotAnError());
        return super.getFragmentManager();
    }

    private void initViews() {
        // The message button shows only outside the China region; setupViews still installs its
        // click handler either way.
        findViewById(R.id.makeupBcMessageButton).setVisibility(ShareHelper.isNonChinaRegion() ? View.VISIBLE : View.GONE);
        savingPanel = findViewById(R.id.funCamSavingBottomPanel);
        sharePanel = findViewById(R.id.funCamShareBottomPanel);
    }

    private void setupViews() {
        // The counter is bumped before the show check, so the count the dialog tests already
        // includes this visit.
        RateUsDialog.Mode.FUN_CAM_PREVIEW.incrementCount();
        if (RateUsDialog.Mode.FUN_CAM_PREVIEW.shouldShow()) {
            RateUsDialog.Mode.FUN_CAM_PREVIEW.show(this);
        }

        findViewById(R.id.retakeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps once the activity is dead or paused, so a late tap cannot set off
                // back handling.
                if (ActivityChecker.of(FunGifActivity.this).isAlive() && !isPaused()) {
                    onBackPressed();
                }
            }
        });
        final ImageView gifImageView = (ImageView) findViewById(R.id.gifImageView);

        // When the view engine has no buffer, the image is collapsed to zero height and a
        // non-cancelable dialog finishes the activity on OK.
        final Bitmap previewBitmap = getPreviewBitmap();
        gifImageView.setImageBitmap(previewBitmap);
        ViewGroup.LayoutParams layoutParams = gifImageView.getLayoutParams();
        if (previewBitmap == null) {
            layoutParams.height = 0;
            new AlertDialog.Builder(this).setMessageRes(R.string.CAF_Message_Info_File_Not_Exist)
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show().setCancelable(false);
        } else {
            // Scales the bitmap to the screen width while keeping its aspect ratio: a 540x720
            // bitmap on a 1080 px wide screen gives scale 2.0 and height 1440.
            float scale = (float) getResources().getDisplayMetrics().widthPixels / previewBitmap.getWidth();
            layoutParams.height = (int) (previewBitmap.getHeight() * scale);
        }

        // Add space for bottom button
        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
        float bottomButtonHeight = getResources().getDimension(R.dimen.t90dp);
        // Caps the height so the image leaves room for the bottom buttons. With a 1920 px screen
        // and the dimension at 270 px the limit is 1650, so a height of 1440 stays, while a scaled
        // height of 1920 is cut to 1650.
        if ((float) layoutParams.height >= (float) screenHeight - bottomButtonHeight) {
            layoutParams.height = (int) ((float) screenHeight - bottomButtonHeight);
        }

        gifImageView.setLayoutParams(layoutParams);
        gifImageView.setOnClickListener(getThrottle().throttle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the image only acts while the share panel is shown, and then brings
                // back the saving panel.
                if (sharePanel.getVisibility() == View.VISIBLE) {
                    showSavingPanel();
                }
            }
        }));

        findViewById(R.id.saveButton).setOnClickListener(getThrottle().throttle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the permission missing and nothing waiting, the save is deferred until
                // onActivityResult reports the outcome; otherwise it runs at once.
                if (!RuntimePermissions.hasPermissions(FunGifActivity.this, getStoragePermissions()) &&
                        pendingAction == null) {
                    requestStoragePermission();
                    pendingAction = new Runnable() {
                        @Override
                        public void run() {
                            saveImage();
                        }
                    };
                } else {
                    saveImage();
                }
            }

            // Sends the SAVE event, then waits on the shared save future. On success it sets the
            // save source and finishes the activity; on failure the ImageSaveCallback base shows
            // the error dialog.
            private void saveImage() {
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.SAVE, YCF_SavingpageEvent.Mode.PHOTO).send();
                ListenableFuture<ShareHelper.ShareData> saved = imageSaveHelper.getSaveFuture();
                ImageSaveCallback onSaved = new ImageSaveCallback() {
                    @Override
                    public void onSuccess(ShareHelper.ShareData result) {
                        handleResult(result);
                    }

                    public void handleResult(ShareHelper.ShareData result) {
                        YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.SAVING_PAGE_SAVE);
                        FunGifActivity.this.finish();
                    }
                };
                FutureCallbacks.addCallback(saved, ActivityChecker.wrap(ActivityChecker.of(FunGifActivity.this), onSaved));
            }
        }));

        // buttonId is final in each iteration, so every listener, and any Runnable it defers,
        // shares through the button that was actually clicked. These fixed buttons pass an empty
        // package name, and performShare chooses the route by id.
        final int[] SHARE_BUTTONS = {R.id.facebookButton, R.id.instagramButton, R.id.twitterButton, R.id.moreButton, R.id.makeupButton, R.id.makeupBcMessageButton};
        for (final int buttonId : SHARE_BUTTONS) {
            findViewById(buttonId).setOnClickListener(getThrottle().throttle(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!RuntimePermissions.hasPermissions(FunGifActivity.this, getStoragePermissions()) &&
                            pendingAction == null) {
                        requestStoragePermission();
                        pendingAction = new Runnable() {
                            @Override
                            public void run() {
                                performShare(buttonId, "");
                            }
                        };
                    } else {
                        performShare(buttonId, "");
                    }
                }
            }));
        }

        findViewById(R.id.shareButton).setOnClickListener(getThrottle().throttle(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only swaps the panels; nothing is exported until a save or a share target is
                // picked.
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.SHARE_BTN, YCF_SavingpageEvent.Mode.PHOTO).send();
                showSharePanel();
            }
        }));
    }

    private void showSavingPanel() {
        savingPanel.setVisibility(View.VISIBLE);
        sharePanel.setVisibility(View.INVISIBLE);
    }

    private void showSharePanel() {
        savingPanel.setVisibility(View.INVISIBLE);
        sharePanel.setVisibility(View.VISIBLE);
    }

    private ShareHelper createController() {
        // The share panel view and shareActionProvider go to the helper. Its listener applies the
        // same permission-deferral rule as the buttons and shares using the target's view id and
        // package name.
        return ShareHelper.builder(this, findViewById(R.id.funCamShareBottomPanel), shareActionProvider)
                .setMaxCount(2)
                .setListener(new ShareHelper.ShareTargetListener() {
                    @Override
                    public void onTargetSelected(final ShareHelper.ShareTarget target) {
                        if (!RuntimePermissions.hasPermissions(FunGifActivity.this, getStoragePermissions())
                                && pendingAction == null) {
                            requestStoragePermission();
                            pendingAction = new Runnable() {
                                @Override
                                public void run() {
                                    performShare(target.viewId, target.packageName);
                                }
                            };
                        } else {
                            performShare(target.viewId, target.packageName);
                        }
                    }
                })
                .setMimeType("image/*")
                .setTargets(ShareHelper.isChinaRegion() ? ShareHelper.CHINA_TARGETS : ShareHelper.DEFAULT_TARGETS)
                .build();
    }

    private static ImageBuffer getPreviewResult() {
        // The preview and the save both read the buffer through this one call with the same
        // arguments.
        return ViewEngine.getInstance().getImageBuffer(-7L, 1.0, null);
    }

    private static Bitmap getPreviewBitmap() {
        final ImageBuffer buffer = getPreviewResult();
        // Returns null when the engine has no buffer, which setupViews treats as a missing file.
        return buffer != null ? ImageBufferBridge.toBitmap(buffer.getHandle()) : null;
    }

    /**
     * Shown when the save future fails for a save or a share; OK finishes the activity, so a
     * failed export ends the screen.
     */
    private void showSaveError() {
        new AlertDialog.Builder(this).setMessageRes(R.string.CAF_Message_Info_Save_Error)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    private void performShare(int buttonId, String packageName) {
        // Set before the switch so every target finishes on stop, except the more button, which
        // clears the flag and leaves the decision to its dialog.
        finishOnStop = true;
        ExtendedFutureCallback<ShareHelper.ShareData> callback;
        switch (buttonId) {
            case R.id.facebookButton: {
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.FACEBOOK, YCF_SavingpageEvent.Mode.PHOTO).send();
                callback = createFacebookCallback();
                break;
            }
            case R.id.instagramButton: {
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.INSTAGRAM, YCF_SavingpageEvent.Mode.PHOTO).send();
                callback = createPackageCallback(packageName);
                break;
            }
            case R.id.makeupBcMessageButton: {
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.BC_MESSAGE, YCF_SavingpageEvent.Mode.PHOTO).send();
                // The two cross-platform targets both go through shareToYmk and differ only in the
                // key and CrossType they pass.
                callback = createCrossPlatformCallback("U_MESSAGE", CrossType.YCF_SHARE_FUNCAM_BCM);
                break;
            }
            case R.id.makeupButton: {
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.YMK_BC, YCF_SavingpageEvent.Mode.PHOTO).send();
                callback = createCrossPlatformCallback("BC_POST", CrossType.YCF_SHARE_FUNCAM);
                break;
            }
            case R.id.moreButton: {
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.SHARE_MORE, YCF_SavingpageEvent.Mode.PHOTO).send();
                callback = createMoreCallback();
                finishOnStop = false;
                break;
            }
            case R.id.weChatButton: {
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.WECHAT, YCF_SavingpageEvent.Mode.PHOTO).send();
                callback = createWeChatCallback();
                break;
            }
            case R.id.weChatMomentButton: {
                callback = createWeChatMomentCallback();
                break;
            }
            case R.id.weiboButton: {
                new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.WEIBO, YCF_SavingpageEvent.Mode.PHOTO).send();
                callback = createWeiboCallback();
                break;
            }
            default: {
                // And other apps.
                callback = createPackageCallback(packageName);
                break;
            }
        }
        // Every target waits on the same cached save future, so the export runs at most once
        // however many shares follow, and each share gets the same file Uri.
        FutureCallbacks.addCallback(imageSaveHelper.getSaveFuture(), ActivityChecker.wrap(ActivityChecker.of(this), callback));
    }

    private ExtendedFutureCallback<ShareHelper.ShareData> createFacebookCallback() {
        // Each factory below returns an ImageSaveCallback whose onSuccess forwards the ShareData
        // to one controller method; failures all reach the shared error dialog.
        return new ImageSaveCallback() {
            @Override
            public void onSuccess(ShareHelper.ShareData result) {
                handleResult(result);
            }

            public void handleResult(ShareHelper.ShareData result) {
                controller.shareToFacebook(result);
            }
        };
    }

    private ExtendedFutureCallback<ShareHelper.ShareData> createCrossPlatformCallback(final String packageName, final CrossType crossType) {
        return new ImageSaveCallback() {
            @Override
            public void onSuccess(ShareHelper.ShareData result) {
                handleResult(result);
            }

            public void handleResult(ShareHelper.ShareData result) {
                controller.shareToYmk(result, packageName, crossType);
            }
        };
    }

    private ExtendedFutureCallback<ShareHelper.ShareData> createWeChatCallback() {
        return new ImageSaveCallback() {
            @Override
            public void onSuccess(ShareHelper.ShareData result) {
                handleResult(result);
            }

            public void handleResult(ShareHelper.ShareData result) {
                controller.shareToWeChat(result);
            }
        };
    }

    private ExtendedFutureCallback<ShareHelper.ShareData> createWeChatMomentCallback() {
        return new ImageSaveCallback() {
            @Override
            public void onSuccess(ShareHelper.ShareData result) {
                handleResult(result);
            }

            public void handleResult(ShareHelper.ShareData result) {
                controller.shareToWeChatMoment(result);
            }
        };
    }

    private ExtendedFutureCallback<ShareHelper.ShareData> createWeiboCallback() {
        return new ImageSaveCallback() {
            @Override
            public void onSuccess(ShareHelper.ShareData result) {
                handleResult(result);
            }

            public void handleResult(ShareHelper.ShareData result) {
                controller.shareToWeibo(result);
            }
        };
    }

    private ExtendedFutureCallback<ShareHelper.ShareData> createMoreCallback() {
        return new ImageSaveCallback() {
            @Override
            public void onSuccess(ShareHelper.ShareData result) {
                handleResult(result);
            }

            public void handleResult(ShareHelper.ShareData result) {
                // Shows the controller's share dialog. On dismiss, finishOnStop is set from
                // whether the dialog reports a share, so cancelling the dialog keeps the activity
                // open.
                final ShareDialog2 shareDialog = controller.createDialog(result, true);
                shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        finishOnStop = shareDialog.isShared();
                    }
                });
            }
        };
    }

    private ExtendedFutureCallback<ShareHelper.ShareData> createPackageCallback(final String packageName) {
        return new ImageSaveCallback() {
            @Override
            public void onSuccess(ShareHelper.ShareData result) {
                handleResult(result);
            }

            public void handleResult(ShareHelper.ShareData result) {
                controller.shareToGenericApp(result, packageName);
            }
        };
    }

    private void requestStoragePermission() {
        // A copy of the launching intent is passed as the success intent of the permission flow.
        final Intent intent = new Intent(getIntent());
        RuntimePermissions.with(this)
                .withHintString(getString(R.string.permission_storage_fail))
                .withMustHaveList(getStoragePermissions())
                .withSuccessIntent(intent)
                .startForResult();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_REQUEST_PERMISSIONS: {
                // Runs the stored action only on RESULT_OK. Any result clears it, so that the
                // next click asks for the permission again.
                if (resultCode == RESULT_OK && pendingAction != null) {
                    pendingAction.run();
                }
                pendingAction = null;
                break;
            }
        }
    }

    /**
     * Builds a new list on each call holding only WRITE_EXTERNAL_STORAGE; both the permission
     * checks and the must-have list of the request use it.
     */
    private static ArrayList<String> getStoragePermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissions;
    }

    /**
     * Base of every save and share callback: it logs any failure and shows the save error dialog,
     * while subclasses supply onSuccess.
     */
    abstract class ImageSaveCallback extends AbstractFutureCallback<ShareHelper.ShareData> {
        @Override
        public void onFailure(Throwable t) {
            Log.error(TAG, "ImageSaveCallback", t);
            FunGifActivity.this.showSaveError();
        }
    }

    private final class ImageSaveHelper {
        /**
         * Cached after the first call, including the failed future when there is no buffer, so
         * every later call returns the same outcome without exporting again.
         */
        private ListenableFuture<ShareHelper.ShareData> pendingSave;

        ListenableFuture<ShareHelper.ShareData> getSaveFuture() {
            if (pendingSave != null) {
                return pendingSave;
            }
            // The busy indicator goes up before the export. It is closed right away when there is
            // no buffer, and otherwise in onComplete of the callback added below.
            final BusySession session = showBusyIndicator(0L, R.string.auto_beautifier_saving);
            final ImageBuffer result = getPreviewResult();
            if (result == null) {
                session.close();
                pendingSave = Futures.immediateFailedFuture(new IllegalArgumentException("No buffer for saving!!!"));
                return pendingSave;
            }
            // Exports with no rotation; whether location data goes in follows the camera GPS
            // preference.
            final ListenableFuture<Exporter.ExportResult> exported = Globals.getInstance().getExporter().exportImage(UIImageOrientation.ImageRotate0, result, PreferenceHelper.isCameraSettingGps());
            // Runs on the main thread, wraps the exported file as a file Uri in ShareData, and
            // then waits for the saved dialog future before completing.
            final ListenableFuture<ShareHelper.ShareData> saved = Futures.transformAsync(exported, new AsyncFunction<Exporter.ExportResult, ShareHelper.ShareData>() {
                @Override
                public ListenableFuture<ShareHelper.ShareData> apply(final Exporter.ExportResult input) {
                    return toSaveRequest(input);
                }

                public ListenableFuture<ShareHelper.ShareData> toSaveRequest(final Exporter.ExportResult input) {
                    final ShareHelper.ShareData saveRequest = new ShareHelper.ShareData(Uri.fromFile(input.getFile()), null);
                    return showSavedDialog(saveRequest);
                }
            }, CallingThread.MAIN);
            // Caches the future that FutureCallbacks.addCallback returns; its callback logs
            // failures and closes the saving busy session in onComplete.
            pendingSave = FutureCallbacks.addCallback(saved, new AbstractFutureCallback<ShareHelper.ShareData>() {
                @Override
                public void onSuccess(final ShareHelper.ShareData input) {
                    handleSaved(input);
                }

                public void handleSaved(ShareHelper.ShareData input) {
                }

                @Override
                public void onFailure(final Throwable t) {
                    Log.error(TAG, "ImageSaveHelper", t);
                }

                @Override
                public void onComplete() {
                    session.close();
                }
            });
            return pendingSave;
        }

        private ListenableFuture<ShareHelper.ShareData> showSavedDialog(final ShareHelper.ShareData result) {
            // A second busy indicator with no message hosts the inflated saved view; the cast
            // requires showBusyIndicator to return a BusyViewSession here.
            final BusyViewSession viewSession = (BusyViewSession) showBusyIndicator(0L, 0);
            final View view = View.inflate(FunGifActivity.this, R.layout.image_saved_dialog, null);
            viewSession.attachView(view);
            // The task carries result as its value, so when it runs it closes the saved view and
            // then completes with the ShareData. Until then every save or share callback waiting
            // on the chain is held back.
            final ListenableFutureTask<ShareHelper.ShareData> futureTask = ListenableFutureTask.create(new Runnable() {
                @Override
                public void run() {
                    viewSession.close();
                }
            }, result);

            // Close the saved dialog after one second and hand the result on.
            Globals.postDelayedToMainThread(futureTask, 1000L);
            return futureTask;
        }
    }
}

/*
 * Builds the settings screen: initViews binds each switch or row to a listener that writes a
 * preference, opens a choice dialog or starts another screen. Photo quality and save path are
 * cached in fields and written through savePhotoQuality and savePhotoPath, which also refresh
 * their labels; the choice dialogs read those fields to preselect an item. The push switch sends a
 * network task and puts itself back on error or cancel, while the location switch goes through a
 * permission check whose result comes back in onActivityResult. Lifecycle callbacks send page-show
 * and stay-time events and refresh the notice badge on each resume.
 */
package com.renvivel.ycf.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.renvivel.rulenotification.NotificationScheduler;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.clflurry.YCF_SettingEvent;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.funcam.CameraUtils;
import com.renvivel.ycf.funcam.FunCamParams;
import com.renvivel.ycf.kernelctrl.KernelDefaults;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.networkmanager.task.UpdatePushSwitch;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.setting.PhotoQuality;
import com.renvivel.ycf.utility.PackageUtils;
import com.renvivel.ycf.utility.RuntimePermissions;
import com.renvivel.ycf.utility.SelectorViews;
import com.renvivel.ycf.utility.StoreUtils;
import com.renvivel.ycf.utility.ViewName;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements ThrottleOwner by handing out the throttle of the shared support object, so all
 * throttled rows on this screen go through that one throttle.
 */
public final class SettingActivity extends BaseActivity implements ClickThrottle.ThrottleOwner {
    private static final String TAG = "SettingActivity";

    /**
     * Stored values for the save path. Index 0 and 1 follow the order of the labels in the
     * save-path dialog, so the index the dialog reports maps straight into this array.
     */
    private static final String[] savePathOptions = new String[]{"Local", "SD Card"};

    private TextView photoQualityView;
    private TextView savePathView;

    /**
     * Starts at the default only until initViews replaces it with PhotoQuality.getCurrent(); the
     * quality dialog compares against this field to preselect an item.
     */
    private PhotoQuality photoQuality = PhotoQuality.DEFAULT;
    /**
     * Compared case-insensitively with Local to preselect the save-path item, but exactly with
     * savePathOptions to decide whether a pick is a change.
     */
    private String savePath = "Local";
    private View saveLocationButton;
    /**
     * Created on each resume and read on each pause, so onPause depends on onResume having run
     * before it.
     */
    private YCF_SettingEvent.SettingStayTimer settingPageEvent;

    /**
     * Shared helper that supplies the click throttle and the busy indicator, and is passed to the
     * consultation mode unit.
     */
    private final NewBaseActivity.Support support = new NewBaseActivity.Support(this);

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            navigateBack();
        }
    };

    private final View.OnClickListener photoQualityClickListener = new View.OnClickListener() {
        // Holds the dialog that is showing, so a second click dismisses the old one before
        // building a new one.
        private Dialog dialog;

        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // Stays 0, the first item, when the current quality isn't among the selectable ones.
            int selectItem = 0;
            final PhotoQuality[] qualities = PhotoQuality.getSelectableQualities();
            final List<String> labels = new ArrayList();
            for (int i = 0; i < qualities.length; i++) {
                final PhotoQuality quality = qualities[i];
                if (photoQuality == quality) {
                    selectItem = i;
                }
                labels.add(qualityLabel(quality));
            }
            // Labels are built in the same order as qualities, so the index passed to the item
            // listener also indexes qualities.
            final String[] options = labels.toArray(new String[labels.size()]);
            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.SettingDialog);
            builder.setTitle(R.string.setting_photo_quality);
            builder.setSingleChoiceItems(options, selectItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog2, int which) {
                    // The dialog is closed on any pick, including a pick of the item already in
                    // use.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // Picking the quality already in use changes nothing.
                    if (photoQuality != qualities[which]) {
                        final Integer totalMemory = Globals.getInstance().getTotalMemoryKb();
                        // UltraHigh needs confirmation when a large photo has failed once before
                        // or total memory is 1,500,000 KB or less; e.g. 1,400,000 KB goes to
                        // confirmUltraHighQuality, while 2,000,000 KB with no past failure saves
                        // at once. Every other quality saves at once.
                        if (qualities[which] == PhotoQuality.UltraHigh && (PreferenceHelper.isApplyLargePhotoFailedOnce() || totalMemory.intValue() <= 1500000)) {
                            confirmUltraHighQuality(qualities[which]);
                        } else {
                            savePhotoQuality(qualities[which]);
                        }
                    }
                }
            });
            // Stored so the next click, or a pick, can dismiss it.
            dialog = builder.show();
            // Tints the title and its divider after show, since the views are looked up inside the
            // shown dialog.
            tintDialogDivider(dialog, Color.parseColor("#F9B207"));
        }
    };

    private final View.OnClickListener savePathClickListener = new View.OnClickListener() {
        private Dialog dialog;

        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            final boolean isLocal = savePath.equalsIgnoreCase("Local");
            final String[] options = new String[]{
                    getString(R.string.setting_photo_path_local),
                    getString(R.string.setting_photo_path_sdcard)};
            final boolean isSdcard = !isLocal;
            final boolean avaiable = Exporter.isExternalStorageMounted();
            // SD Card is preselected only when the stored path isn't Local and external storage is
            // mounted; with SD Card stored but storage unmounted, Local shows as selected.
            final int selectItem = avaiable && isSdcard ? 1 : 0;

            // Uses a custom row layout through an adapter instead of a plain string array.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.select_dialog_singlechoice_save_path, options);

            final AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this, R.style.SettingDialog);
            builder.setTitle(R.string.setting_photo_save_path);
            builder.setSingleChoiceItems(adapter, selectItem, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog2, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // Only a change is handled, and picking Local always saves at once.
                    if (!savePath.equals(savePathOptions[which])) {
                        // SD Card is handled by platform version: above KitKat with storage
                        // mounted, the user must confirm first; on KitKat itself, or above it
                        // without storage, only a warning is shown and nothing is saved.
                        if (which == 1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Exporter.isExternalStorageMounted()) {
                                    confirmSavePath(savePathOptions[which]);
                                    return;
                                }
                                showMessage(R.string.setting_save_photo_app_warning);
                                return;
                            }
                            // Below KitKat, SD Card is saved only when storage is mounted.
                            if (!Exporter.isExternalStorageMounted()) {
                                showMessage(R.string.setting_sdcard_not_mounted);
                                return;
                            }
                        }
                        savePhotoPath(savePathOptions[which]);
                    }
                }
            });
            dialog = builder.show();
            tintDialogDivider(dialog, Color.parseColor("#F9B207"));
        }
    };

    /**
     * Each of these switches writes its checked state straight to its named boolean preference;
     * initViews reads the same keys, each with its own default, to set the starting state.
     */
    private final CompoundButton.OnCheckedChangeListener launchWithCameraListener = new PreferenceSwitchListener("LAUNCH_WITH_CAMERA");

    private final CompoundButton.OnCheckedChangeListener continuousShotListener = new PreferenceSwitchListener("CONTINUOUS_SHOT");

    private final CompoundButton.OnCheckedChangeListener autoFlipPhotoListener = new PreferenceSwitchListener("AUTO_FLIP_PHOTO");

    private final CompoundButton.OnCheckedChangeListener incCameraBrightnessListener = new PreferenceSwitchListener("INC_CAMERA_SCREEN_BRIGHTNESS");
    private final CompoundButton.OnCheckedChangeListener cameraFilterListener = new PreferenceSwitchListener("CAMERA_SETTING_FILTER");
    private final CompoundButton.OnCheckedChangeListener cameraSoundListener = new PreferenceSwitchListener("CAMERA_SETTING_SOUND");
    private final CompoundButton.OnCheckedChangeListener previewQualityListener = new PreferenceSwitchListener("CAMERA_SETTING_PREVIEW_QUALITY");
    private final CompoundButton.OnCheckedChangeListener livePreviewListener = new PreferenceSwitchListener("CAMERA_SETTING_LIVE_PREVIEW");

    private final CompoundButton.OnCheckedChangeListener saveLocationListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Turning on goes through the permission check, which may turn the switch back
                    // off; turning off clears the preference directly.
                    if (isChecked) {
                        requestLocationPermission();
                    } else {
                        setLocationEnabled(false);
                    }
                }

            };

    private final View.OnClickListener rateUsListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The rated flag is set only when the store page could be opened; otherwise the
            // failure is only logged.
            if (StoreUtils.openInStore(SettingActivity.this)) {
                PreferenceHelper.setBoolean("HAS_RATE_THIS_APP", true);
            } else {
                Log.debug(TAG, "[onRateButtonClick] startActivity exception");
            }
        }
    };

    private final View.OnClickListener feedbackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts the feedback screen with the global feedback config and the two layouts it
            // uses for editing and preview.
            NetworkFeedback.FeedbackConfig config = Globals.getFeedbackConfig();
            Intents.startFeedbackActivity(SettingActivity.this, config, R.layout.activity_edit_feedback, R.layout.activity_preview_feedback);
        }
    };

    private final View.OnClickListener aboutListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Intent intent = new Intent(getApplicationContext(), AboutActivity.class);
            startActivity(intent);
        }
    };

    private final View.OnClickListener faqListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The FAQ needs a network; without one an alert is shown and no screen starts.
            if (!NetworkManager.isNetworkAvailable()) {
                showNetworkError();
                return;
            }

            // Opens the FAQ page in the in-app web viewer, passing the page address, a title and
            // top bar style 2.
            final Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
            intent.putExtra("RedirectUrl", "http://www.vendor.example/stat/faq/app/enu/Android-index.html");
            intent.putExtra("Title", getString(R.string.setting_faq));
            intent.putExtra("TopBarStyle", 2);
            startActivity(intent);
        }
    };

    private final View.OnClickListener followFacebookListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String url = getString(R.string.setting_follow_fb_url);
            try {
                final String link;

                // When the app package is enabled, a deep link is built: versions at or above the
                // threshold open the web address inside that app, older ones open the profile by
                // id. Otherwise the plain web address is used.
                if (PackageUtils.isPackageEnabled("com.facebook.katana")) {
                    final int fbVersion = PackageUtils.getVersionCode("com.facebook.katana");
                    if (fbVersion >= 3002850) {
                        link = "fb://facewebmodal/f?href=" + url;
                    } else {
                        link = "fb://profile/" + getString(R.string.setting_follow_fb_id);
                    }
                } else {
                    link = url;
                }

                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            } catch (Exception e) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    };

    public View.OnClickListener cloudAlbumListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // Looks for an activity that accepts image sends in the release package first, then in
            // the beta package.
            PackageManager pm = getPackageManager();
            String packageName = "com.torletro.U";
            ActivityInfo activityInfo = PackageUtils.resolveActivityInfo(pm, packageName,
                    Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, "image/*");
            if (activityInfo == null) {
                packageName = "com.torletro.U_beta";
                activityInfo = PackageUtils.resolveActivityInfo(getPackageManager(), packageName,
                        Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, "image/*");
            }

            // With neither package able to take the send, the store page of the release package
            // opens with a campaign tag.
            if (activityInfo == null) {
                StoreUtils.openInStoreWithCampaign(SettingActivity.this, "com.torletro.U", "CloudAlbum");
            } else {
                // launch U
                String targetPkg = activityInfo.packageName;
                String targetCls = activityInfo.name;
                // Launches the found activity by explicit package and class name, with extras
                // naming the calling product and asking for the album.
                Intent intent = new Intent();
                intent.setClassName(targetPkg, targetCls);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra("ProductName", "YouCamFun");
                intent.putExtra("Album", true);
                startActivity(intent);
            }
        }
    };

    private final View.OnClickListener noticeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getApplicationContext(), NoticeActivity.class);
            // Names the launcher as the previous view for the notice screen.
            intent.putExtra("BaseActivity_PREVIOUS_ACTIVITY", ViewName.launcher);
            startActivity(intent);
        }
    };

    private final CompoundButton.OnCheckedChangeListener pushNotificationListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton button, final boolean checked) {
            final NetworkManager network = NetworkManager.getInstance();

            // The busy indicator stays up until updateUi closes it on the UI thread, whichever of
            // the three callbacks fires.
            final BusySession busySession = support.showBusyIndicator();
            network.addTask(new UpdatePushSwitch(checked,
                    new UpdatePushSwitch.Callback() {

                        @Override
                        public void onError(final TaskError error) {
                            Log.error(TAG, "Switch push notification option error :" + error);
                            // A no-connection status gets the network-unavailable message; any
                            // other error status gets the server message.
                            updateUi(true, true, error.getStatus() == NetworkManager.ResponseStatus.NETWORK_NO_CONNECTION ? R.string.network_not_available : R.string.network_server_not_available);
                        }

                        @Override
                        public void onCancel(final Void result) {
                            updateUi(true, false, 0);
                        }

                        @Override
                        public void onResult(final Void result) {
                            // The preference is written only on success, and before updateUi,
                            // which reads it back for the scheduler.
                            PreferenceHelper.setEventsNotificationStatus(checked);
                            updateUi(false, false, 0);
                        }

                        private void updateUi(final boolean checkedState, final boolean showError, final int messageRes) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A true checkedState flips the switch back to the opposite of
                                    // its current state, without this listener (no new request).
                                    // Calls with false leave it as it is.
                                    if (checkedState) {
                                        button.setOnCheckedChangeListener(null);
                                        button.setChecked(!button.isChecked());
                                        button.setOnCheckedChangeListener(pushNotificationListener);
                                    }
                                    busySession.close();
                                    if (showError) {
                                        showMessage(messageRes);
                                    }
                                }
                            });
                            // Runs after every callback, including errors, so the scheduler always
                            // follows the stored preference. That preference is written only in
                            // onResult.
                            NotificationScheduler.setDisableNotification(!PreferenceHelper.isEventsNotificationEnabled());
                        }
                    }));
        }
    };

    // Five taps on the top bar within three seconds open the consultation mode dialog.
    private final View.OnClickListener consultationModeListener = new View.OnClickListener() {
        // Time of the first tap in the current series and the number of taps in it; both live in
        // this listener only.
        private long firstTapTime;
        private int tapCount;

        @Override
        public void onClick(View v) {
            final ActivityChecker.Checker activityChecker = ActivityChecker.of(SettingActivity.this);
            // Taps that arrive after the activity is gone are ignored and don't count.
            if (!activityChecker.isAlive()) {
                return;
            }

            // Taps at 0, 600, 1200, 1800 and 2400 ms count up to 5 and open the dialog. If the
            // fifth tap came at 3100 ms, more than 3000 ms after the first, the count resets and
            // that tap starts a new series with count 1.
            final long tapTime = System.currentTimeMillis();
            if (tapCount == 0) {
                firstTapTime = tapTime;
            } else if (tapTime - firstTapTime > 3000) {
                tapCount = 0;
                firstTapTime = tapTime;
            }

            if (++tapCount >= 5) {
                // Reset before starting the unit, so the next series starts from zero.
                tapCount = 0;
                new ConsultationModeUnit.Builder(SettingActivity.this, support).setShowInputDialog(true).buildAndStart();
            }
        }
    };

    @Override
    public ClickThrottle getThrottle() {
        return support.getThrottle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_setting);
        // Every control is set up from stored preferences here.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshNoticeBadge();
        // Clears the current view while this screen is shown; onPause sets it to the settings page
        // name again.
        Globals.getInstance().setCurrentView(null);
        // A new stay timer for each visit, sent in onPause, with a show event sent at once.
        this.settingPageEvent = new YCF_SettingEvent.SettingStayTimer();
        new YCF_SettingEvent.SettingOperationTracker(YCF_SettingEvent.Operation.SHOW).send();
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentView(ViewName.settingPage);
        // Sends the time spent on the page since the matching onResume, before the superclass
        // pauses.
        this.settingPageEvent.sendStayTime();
        super.onPause();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the first press of the back key is consumed and tracked, so navigation happens on
        // release; repeated presses go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Navigates back only for a tracked, uncancelled release when the fragment back stack is
        // empty; any other case is left to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && getFragmentManager().getBackStackEntryCount() == 0
                && event.isTracking() && !event.isCanceled()) {
            navigateBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean returnToHome() {
        // The source is set before the camera screen starts. Its parameters are built from this
        // activity's intent, then this screen finishes with a slide transition; true reports that
        // the return was handled.
        YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.SETTING);
        com.renvivel.ycf.Intents.startFunCam(this,
                new FunCamParams.Builder(this.getIntent()).toIntent());
        finish();

        overridePendingTransition(R.anim.slide_in_bottom_fast, R.anim.slide_out_top_fast);
        return true;
    }

    private void initViews() {
        findViewById(R.id.settingTopToolBar).setOnClickListener(consultationModeListener);
        // Defaults differ per switch and must match the defaults used wherever these keys are
        // read.
        final boolean launchWithCamera = PreferenceHelper.getBoolean("LAUNCH_WITH_CAMERA", false);
        SelectorViews.bindCheckable(findViewById(R.id.launchWithCameraBtn), R.string.setting_launch_with_camera, launchWithCameraListener, launchWithCamera);

        final boolean continuousShot = PreferenceHelper.getBoolean("CONTINUOUS_SHOT", false);
        SelectorViews.bindCheckable(findViewById(R.id.continuousShotBtn), R.string.setting_continuouss_shot, continuousShotListener, continuousShot);

        final boolean autoFlipPhoto = PreferenceHelper.getBoolean("AUTO_FLIP_PHOTO", true);
        SelectorViews.bindCheckable(findViewById(R.id.autoFlipPhotoBtn), R.string.setting_auto_flip_photo, autoFlipPhotoListener, autoFlipPhoto);

        final boolean cameraFilter = PreferenceHelper.getBoolean("CAMERA_SETTING_FILTER", true);
        SelectorViews.bindCheckable(findViewById(R.id.cameraFilterButton), R.string.camera_filter, cameraFilterListener, cameraFilter);

        final boolean cameraSound = PreferenceHelper.getBoolean("CAMERA_SETTING_SOUND", true);
        SelectorViews.bindCheckable(findViewById(R.id.cameraSoundButton), R.string.camera_sound, cameraSoundListener, cameraSound);

        // Preview quality defaults to on only where the feature is supported.
        final boolean cameraQuality = PreferenceHelper.getBoolean("CAMERA_SETTING_PREVIEW_QUALITY", KernelDefaults.isFeatureSupported);
        SelectorViews.bindCheckable(findViewById(R.id.cameraQualityButton), R.string.camera_preview_quality, previewQualityListener, cameraQuality);

        // Live preview defaults to off on low-end devices.
        final boolean cameraLivePreview = PreferenceHelper.getBoolean("CAMERA_SETTING_LIVE_PREVIEW", !CameraUtils.isLowEndDevice());
        SelectorViews.bindCheckable(findViewById(R.id.cameraLivePreviewButton), R.string.camera_preview_skin_smooth, livePreviewListener, cameraLivePreview);

        // Shows as on only when the preference is set and coarse location is granted now, so a
        // revoked permission shows the switch off even with the preference still set.
        final boolean saveLocation = PreferenceHelper.isCameraSettingGps() && RuntimePermissions.hasPermissions(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Kept so setLocationEnabled can change the switch later.
        saveLocationButton = SelectorViews.bindCheckable(findViewById(R.id.saveLocationBtn), R.string.setting_photo_save_location, saveLocationListener, saveLocation);

        final boolean incCameraBrightness = PreferenceHelper.isIncCameraScreenBrightness();
        SelectorViews.bindCheckable(findViewById(R.id.incCameraScreenBrightnessBtn), R.string.setting_inc_camera_screen_brightness, incCameraBrightnessListener, incCameraBrightness);

        photoQualityView = SelectorViews.bindGoto(findViewById(R.id.photoQualityBtn), R.string.setting_photo_quality, getThrottle().throttle(photoQualityClickListener));
        photoQualityView.setText(qualityLabel(photoQuality));
        // The cached quality is loaded from storage here and the label is set again to match it.
        photoQuality = PhotoQuality.getCurrent();
        photoQualityView.setText(qualityLabel(photoQuality));

        savePathView = ((TextView) findViewById(R.id.savePathTextView));
        // With no external storage mounted, the stored path is forced to Local before it is read
        // back, so savePath holds Local in that case.
        if (!Exporter.isExternalStorageMounted()) {
            savePhotoPath("Local");
        }
        String path = Exporter.getSaveFolderPath();
        savePath = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        // The label shows the folder path from Exporter, not the option name.
        savePathView.setText(path);

        // The save-path row may be absent from the layout, so it is bound only when found.
        if (findViewById(R.id.photoSavePathBtn) != null) {
            findViewById(R.id.photoSavePathBtn).setOnClickListener(getThrottle().throttle(savePathClickListener));
        }

        SelectorViews.bindGoto(findViewById(R.id.NoticesBtn), R.string.more_notice, getThrottle().throttle(noticeListener));
        // The push switch starts from the stored events-notification preference.
        SelectorViews.bindCheckable(findViewById(R.id.PushNotificationBtn), R.string.setting_push_notifications, pushNotificationListener, PreferenceHelper.isEventsNotificationEnabled());
        SelectorViews.bindGoto(findViewById(R.id.rateUsBtn), R.string.setting_rate_us, getThrottle().throttle(rateUsListener));

        // The feedback row is bound and made visible only when sessionFlag is set.
        if (Globals.sessionFlag) {
            SelectorViews.bindGoto(findViewById(R.id.sendFeedbackBtn), R.string.setting_feedback, getThrottle().throttle(feedbackListener));
            findViewById(R.id.sendFeedbackBtn).setVisibility(View.VISIBLE);
        }

        SelectorViews.bindGoto(findViewById(R.id.aboutBtn), R.string.AboutPage_About, getThrottle().throttle(aboutListener));
        SelectorViews.bindGoto(findViewById(R.id.faqBtn), R.string.setting_faq, getThrottle().throttle(faqListener));
        // The FAQ row is made visible only for an English default locale; otherwise its visibility
        // stays as the layout sets it.
        if (Locale.getDefault().getLanguage().equals("en")) {
            findViewById(R.id.faqBtn).setVisibility(View.VISIBLE);
        }
        SelectorViews.bindGoto(findViewById(R.id.followUsBtn), R.string.setting_follow_us, getThrottle().throttle(followFacebookListener));
        // The follow row shows only for the store build the flag names and is removed from layout
        // otherwise.
        findViewById(R.id.followUsBtn).setVisibility(Globals.isGoogleStore() ? View.VISIBLE : View.GONE);

        findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(getThrottle().throttle(backClickListener));
    }

    /**
     * Updates the field, the label and the stored value, which is written as the quality's
     * toString form.
     */
    private void savePhotoQuality(final PhotoQuality photoQuality) {
        this.photoQuality = photoQuality;
        photoQualityView.setText(qualityLabel(photoQuality));
        PreferenceHelper.setString("PHOTO_QUALITY", this.photoQuality.toString());
    }

    /**
     * The preference is written before the folder path is read for display.
     */
    private void savePhotoPath(final String path) {
        savePath = path;
        PreferenceHelper.setString("PHOTO_SAVE_PATH", savePath);
        String displayPath = Exporter.getSaveFolderPath();
        savePathView.setText(displayPath);
    }

    /**
     * Finds the platform title and divider views by resource name; either one missing is skipped,
     * so dialogs without them are left as they are.
     */
    public static void tintDialogDivider(Dialog dialog, int color) {
        Resources resources = dialog.getContext().getResources();
        View divider = dialog.findViewById(resources.getIdentifier("android:id/titleDivider", null, null));
        if (divider != null) {
            divider.setBackgroundColor(color);
        }

        TextView title = (TextView) dialog.findViewById(resources.getIdentifier("android:id/alertTitle", null, null));
        if (title != null) {
            title.setTextColor(color);
        }
    }

    private void requestLocationPermission() {
        ArrayList<String> perms = new ArrayList<String>();
        perms.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        final boolean hasPermissions = RuntimePermissions.hasPermissions(SettingActivity.this, perms);
        // Without permission, the switch and preference are turned off first, then the permission
        // screen starts; a granted result turns them on again through onActivityResult.
        if (!hasPermissions) {
            setLocationEnabled(false);
            final String explanation = getString(R.string.location_permission_fail);
            Globals.startPermissionActivity(SettingActivity.this, explanation, perms, null, null, null, null, true);
        } else {
            setLocationEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 1000 with RESULT_OK turns location on; other codes and results leave
        // it as is.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                setLocationEnabled(true);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The switch view is updated only when found, but the preference is always written, so the
     * stored value changes even if the view is missing.
     */
    private void setLocationEnabled(final boolean enable) {
        if (saveLocationButton != null && saveLocationButton.findViewById(R.id.bc_selector_image) != null) {
            ((CompoundButton) saveLocationButton.findViewById(R.id.bc_selector_image)).setChecked(enable);
        }
        PreferenceHelper.setCameraSettingGps(enable);
    }

    /**
     * Alert for a missing network, with a bold colored OK button and no action on it.
     */
    private void showNetworkError() {
        new app.dialogs.AlertDialog.Builder(this)
                .setMessageRes(R.string.network_not_available)
                .setPositiveButton(R.string.dialog_Ok, null)
                .setPositiveButtonColor(this.getResources().getColor(R.color.no_network_dialog_ok))
                .setPositiveButtonStyle(app.dialogs.AlertDialog.TextStyle.BOLD)
                .show();
    }

    /**
     * Turns a quality into its display text through the quality's label resource.
     */
    private String qualityLabel(PhotoQuality quality) {
        return getResources().getString(quality.getLabelResId());
    }

    /**
     * The message depends on whether a large photo has failed before; only OK saves the quality,
     * and Cancel keeps the old one.
     */
    private void confirmUltraHighQuality(final PhotoQuality quality) {
        new app.dialogs.AlertDialog.Builder(this)
                .setMessageRes(PreferenceHelper.isApplyLargePhotoFailedOnce() ? R.string.setting_ultra_high_warning_failed_once : R.string.setting_ultra_high_warning)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePhotoQuality(quality);
                    }
                })
                .setPositiveButtonColor(Globals.getInstance().getResources().getColor(R.color.no_network_dialog_ok))
                .setPositiveButtonStyle(app.dialogs.AlertDialog.TextStyle.BOLD)
                .setNegativeButton(R.string.dialog_Cancel, (DialogInterface.OnClickListener) null)
                .show();
    }

    /**
     * Shows the message only while the activity is alive, since it is called from dialog callbacks
     * that may run late.
     */
    private void showMessage(int msg) {
        final ActivityChecker.Checker activityChecker = ActivityChecker.of(this);
        if (activityChecker.isAlive()) {
            new app.dialogs.AlertDialog.Builder(this)
                    .setMessageRes(msg)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
        }
    }

    /**
     * Only OK saves the given path; Cancel keeps the stored path.
     */
    private void confirmSavePath(final String path) {
        new app.dialogs.AlertDialog.Builder(this)
                .setMessageRes(R.string.setting_save_photo_app_remove)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.debug(TAG, "save photo at sd card button ok click");
                        savePhotoPath(path);
                    }
                })
                .setPositiveButtonColor(Globals.getInstance().getResources().getColor(R.color.no_network_dialog_ok))
                .setNegativeButton(R.string.dialog_Cancel, (DialogInterface.OnClickListener) null)
                .show();
    }

    /**
     * The badge is hidden with INVISIBLE rather than GONE, so the row's layout keeps its space.
     */
    private void refreshNoticeBadge() {
        final View newBadge = findViewById(R.id.NoticesBtn).findViewById(R.id.bc_new_image);
        newBadge.setVisibility(MoreViewHelper.isItemNew(NewBadgeState.BadgeItemType.NoticeItem) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Holds only a preference key, so one class serves every simple switch, and being static it
     * keeps no reference to the activity.
     */
    private static class PreferenceSwitchListener implements CompoundButton.OnCheckedChangeListener {
        private final String prefKey;

        PreferenceSwitchListener(String prefKey) {
            this.prefKey = prefKey;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PreferenceHelper.setBoolean(prefKey, isChecked);
        }
    }
}

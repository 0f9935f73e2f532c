/*
 * Developer settings screen that lists build, location, language, device id and ad counters, and
 * offers actions that change preferences, developer mode, the server choice, banner state and
 * model files. onCreate inflates the layout, and initTopBar wires the back button and title and
 * then calls initSettingItems, which binds each row through SelectorViews with a label and one of
 * the listener fields. Toggle rows keep their on/off state in the view's selected flag and persist
 * it through PreferenceHelper, DeveloperMode or TestConfigHelper. Switching servers goes through
 * restartWithMessage, which restarts the app after the user confirms, and resetBannerState is
 * shared by the server switch and the request-time reset.
 */
package com.renvivel.ycf.activity;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.uma.UMAUniqueID;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.utility.BannerUtils;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.utility.SelectorViews;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.renvivel.ycf.widgetpool.dialogs.RateUsDialog;
import com.pf.common.android.DeveloperMode;
import com.pf.common.restart.RestartService;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class ExpertSettingActivity extends BaseActivity {

    TextView forceAdSourceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_expert);
        initTopBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setCurrentView(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setCurrentView(ViewName.settingExpertPage);
        super.onPause();
    }

    private void initTopBar() {
        View viewItemTopBar = findViewById(R.id.general_top_bar);
        if (viewItemTopBar != null) {
            viewItemTopBar.findViewById(R.id.topToolBarBackBtnContainer).setOnClickListener(backListener);
            ((TextView) viewItemTopBar.findViewById(R.id.moduleTitle)).setText(R.string.expert_title);
        }
        // initSettingItems runs only from here, so the rows are bound once per onCreate.
        initSettingItems();
    }

    /**
     * Listener fields are set up when the activity is constructed, so they are all non-null by the
     * time initSettingItems binds them.
     */
    private OnClickListener openBeautyCircleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openBeautyCircleInfo(ExpertSettingActivity.this);
        }
    };

    private OnClickListener backListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            goBack();
        }
    };

    private OnClickListener tutorialToggleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new state is the inverse of the row's selected flag, which initSettingItems
            // first sets from the stored preference, defaulting to false.
            boolean isChecked = !v.isSelected();
            v.setSelected(isChecked);
            PreferenceHelper.setBoolean("FORCE_ENABLE_TUTORIAL_MODE", isChecked);
        }
    };

    private OnClickListener copyUmaIdListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The id is read again on each click rather than taken from the text shown in
            // ExpertUmaIDText.
            String UMAID = UMAUniqueID.getId(getApplicationContext());

            Globals.showToast("Copy to Clipboard: " + UMAID);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, UMAID);
            clipboard.setPrimaryClip(clip);
        }
    };

    private OnClickListener clearUpgradeInfoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PreferenceHelper.clearUpgradeInfo();
            Globals.showToast("Clear Upgrade Info");
        }
    };

    private OnClickListener showUpgradeInfoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Shows the current upgrade info, then clears the stored info before checkUpgrade so
            // the check runs without it.
            Globals.showToast("Upgrade Info :" + BaseActivity.upgradeStatus.upgradeInfo);
            PreferenceHelper.clearUpgradeInfo();
            BaseActivity.checkUpgrade(ExpertSettingActivity.this);
        }
    };

    private OnClickListener openDeviceInfoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intents.openDeviceInfo(ExpertSettingActivity.this);
        }
    };

    private OnClickListener showPreferencesListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ExpertSettingActivity.this);
            // Two texts are built side by side: an HTML one for the dialog and a plain one for the
            // Copy button.
            String msg = "<br><small><small>[YOUCAMFUN_ANDROID_SETTING]:";

            String tempForCopy = "[YOUCAMFUN_ANDROID_SETTING]:";

            java.util.Map<String, ?> prefs = PreferenceHelper.getAll();
            // TreeMap sorts keys alphabetically; for example prefs {b=1, a=true} give the copy
            // text "[YOUCAMFUN_ANDROID_SETTING]:\na = true\nb = 1".
            Map<String, ?> sortedPrefs = new TreeMap<String, Object>(prefs);
            for (Map.Entry<String, ?> entry : sortedPrefs.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    msg += String.format("<br><br>%s = <font color=\"#00ff00\"><null></font>", entry.getKey());
                    tempForCopy += String.format("\n%s = <null>", entry.getKey());
                } else {
                    msg += String.format("<br><br>%s = <font color=\"#00ff00\">%s</font>", entry.getKey(), String.valueOf(value));
                    tempForCopy += String.format("\n%s = %s", entry.getKey(), String.valueOf(value));
                }
            }
            msg += "</small></small>";

            builder.setMessage(Html.fromHtml(msg));
            builder.setPositiveButton("Ok", null);
            // Copied to a final local so the inner dialog listener can capture it.
            final String copyText = tempForCopy;
            builder.setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, copyText);
                    clipboard.setPrimaryClip(clip);
                    Globals.showToast("Copy Preference to Clipboard");
                }
            });
            builder.show();
        }
    };

    private OnClickListener developerModeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The toggle inverts DeveloperMode's current state rather than the view's flag, and
            // the stored preference is read back from DeveloperMode after setting it.
            boolean isChecked = !DeveloperMode.isEnabled();
            v.setSelected(isChecked);
            DeveloperMode.setEnabled(isChecked);
            PreferenceHelper.setBoolean("FORCE_ENABLE_DEVELOPER_MODE_V2", DeveloperMode.isEnabled());
            Globals.showToast(isChecked ? "Enable developer Mode" : "Disable developer Mode");
        }
    };

    private OnClickListener clearPreferencesListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            PreferenceHelper.clearAll();
            Globals.showToast("All preference cleared.");
        }
    };

    private OnClickListener testingServerListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The new choice is committed and the banner request state cleared before the restart
            // prompt, so the other server is in use after relaunch.
            boolean isChecked = !NetworkManager.isTestingServer();
            TestConfigHelper.getInstance().setUseTestServer(isChecked);
            TestConfigHelper.getInstance().commit();
            resetBannerState();
            v.setSelected(isChecked);
            String message = (isChecked ? "Switch to Testing Server, " : "Switch to Production Server, ") + "Need ReLaunch.";
            restartWithMessage(message);
        }
    };

    private OnClickListener exportDatabaseListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The returned path of the exported copy is only shown in the toast.
            String extDirPath = com.renvivel.ycf.database.more.MoreDatabaseHelper.copyDatabaseToExternal();
            Globals.showToast("Export Database to:\n " + extDirPath);
        }
    };

    private OnClickListener raiseCrashListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Thrown on purpose from the click handler to crash the app for testing.
            throw new RuntimeException("Developer Raise a Crash for Test");
        }
    };

    private OnClickListener fiveStarListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            RateUsDialog.Mode.FUN_CAM_PREVIEW.show(ExpertSettingActivity.this);
        }
    };

    private OnClickListener clearRequestTimeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            resetBannerState();
            Globals.showToast("Last Request Time be Clean");
        }
    };

    private OnClickListener clearVenusModelListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // remove all files in the model directories
            File path = new File(Globals.davinciDir);
            // Only direct entries are deleted; File.delete removes files and empty folders only
            // and its result is ignored, so failures pass silently.
            if (path.isDirectory()) {
                File[] files = path.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
            // The same cleanup is repeated for the classifier directory.
            path = new File(Globals.classifierDir);

            if (path.isDirectory()) {
                File[] files = path.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }

            Globals.showToast("Venus model is clean");
        }
    };

    private void initSettingItems() {

        // bindGoto returns the row's TextView, used here for the value text; a null listener makes
        // the row display-only.
        SelectorViews.bindGoto(findViewById(R.id.ExpertBuildVersion), R.string.expert_version, null).setText(BuildInfo.getBuildNumber());
        SelectorViews.bindGoto(findViewById(R.id.ExpertBcBuildVersion), R.string.expert_beauty_circle_version, openBeautyCircleListener)
                .setText(getString(R.string.BC_BUILD_NUMBER) + "." + getString(R.string.BC_REVISION));
        SelectorViews.bindGoto(findViewById(R.id.ExpertDeviceInfo), R.string.expert_device_info, openDeviceInfoListener);
        SelectorViews.bindGoto(findViewById(R.id.ExpertShowAllPreference), R.string.expert_show_preference, showPreferencesListener);
        SelectorViews.bindGoto(findViewById(R.id.ExpertClearUpgradeInfo), R.string.expert_clear_upgrade_info, clearUpgradeInfoListener);
        SelectorViews.bindGoto(findViewById(R.id.ExpertUpgradeInfo), R.string.expert_upgrade_info, showUpgradeInfoListener);

        TextView locationTextView = SelectorViews.bindGoto(findViewById(R.id.ExpertLocationInfo), R.string.expert_location, null);
        String nowCountryCode = Globals.getCountryCodeOrNull();
        String preCountryCode = PreferenceHelper.getCachedCountryCode();
        // A null current code shows "Offline" and an empty cache shows "No Cache"; for example
        // current "US" with no cache reads "US (No Cache)".
        String country = nowCountryCode == null ? "Offline" : nowCountryCode;
        // getCachedCountryCode must not return null, since isEmpty is called on it directly.
        String preCountry = preCountryCode.isEmpty() ? "No Cache" : preCountryCode;
        locationTextView.setText(country + " (" + preCountry + ")");

        SelectorViews.bindGoto(findViewById(R.id.ExpertSystemLanguage), R.string.expert_device_language, null)
                .setText(LocaleHelper.getLanguageCode() + " / " + LocaleHelper.getLocaleName());
        String UMAID = UMAUniqueID.getId(getApplicationContext());
        findViewById(R.id.ExpertUmaIDBtn).setOnClickListener(copyUmaIdListener);
        ((TextView) findViewById(R.id.ExpertUmaIDText)).setText(UMAID);
        SelectorViews
                .bindGoto(findViewById(R.id.ExpertDisplayTimes), R.string.expert_display_times, null)
                .setText(String.valueOf(BannerUtils.getInstance().getNativeAdTimes()) + " / " + String.valueOf(BannerUtils.getInstance().getDefaultBannerTimes()));
        // bindClickable rows act as toggles, with their selected flag set from the current state.
        SelectorViews.bindClickable(findViewById(R.id.ExpertEnableDeveloperMode), R.string.expert_developer_mode, developerModeListener)
                .setSelected(DeveloperMode.isEnabled());
        SelectorViews.bindGoto(findViewById(R.id.ExpertCleanSharePreference), R.string.expert_clean_all_preference, clearPreferencesListener);
        SelectorViews.bindClickable(findViewById(R.id.ExpertTestingServer), R.string.expert_testing_server, testingServerListener)
                .setSelected(NetworkManager.isTestingServer());
        SelectorViews.bindGoto(findViewById(R.id.ExpertExportDatabase), R.string.expert_export_database, exportDatabaseListener);
        // Kept in a field, but bound with no click listener.
        forceAdSourceView = SelectorViews.bindGoto(findViewById(R.id.ExpertForceAdSource), R.string.expert_force_ad_source, null);
        SelectorViews.bindGoto(findViewById(R.id.ExpertRaiseCrash), R.string.expert_raise_crash, raiseCrashListener);
        SelectorViews.bindGoto(findViewById(R.id.ExpertGiveMeFiveStar), R.string.expert_give_me_five_star, fiveStarListener);
        SelectorViews.bindClickable(findViewById(R.id.ExpertShowTutorial), R.string.expert_tutorial_show, tutorialToggleListener).setSelected(PreferenceHelper.getBoolean("FORCE_ENABLE_TUTORIAL_MODE", false));
        SelectorViews.bindGoto(findViewById(R.id.ClearAllNativeAdsRequestTime), R.string.expert_clear_one_day_request_time, clearRequestTimeListener);
        SelectorViews.bindGoto(findViewById(R.id.ExpertClearVenusModel), R.string.expert_clear_venus_model, clearVenusModelListener);
        SelectorViews.bindGoto(findViewById(R.id.collage_editor_button), R.string.setting_collage_editor, new OnClickListener() {
            @Override
            public void onClick(View v) {
                com.renvivel.ycf.Intents.startCollageEditor(ExpertSettingActivity.this);
            }
        });
        // These rows get only a label and no listener.
        SelectorViews.bindGoto(findViewById(R.id.ExpertLauncherTopBanner), R.string.expert_launcher_top_banner, null);
        SelectorViews.bindGoto(findViewById(R.id.ExpertLauncherTile), R.string.expert_launcher_tile, null);
        SelectorViews.bindGoto(findViewById(R.id.ExpertResultPage), R.string.expert_result_page, null);
        SelectorViews.bindGoto(findViewById(R.id.ExpertTemplateCollage), R.string.expert_template_collage, null);
        SelectorViews.bindGoto(findViewById(R.id.ExpertTemplateFrame), R.string.expert_template_frame, null);
    }

    private void restartWithMessage(final String message) {
        // The restart steps run only after the user confirms the message.
        Globals.getInstance().getSharedHelper().showOkMessage(this, message, new Runnable() {
            @Override
            public void run() {
                // Pending work is run and the view cleared before the activity finishes and
                // RestartService restarts the app with the same message.
                Globals.getInstance().runPendingAndClearView();
                ExpertSettingActivity.this.finish();
                RestartService.restart(getApplicationContext(), message);
            }
        });
    }

    private void resetBannerState() {
        // Clears the stored request time and releases BannerUtils so banner state is rebuilt
        // afterwards.
        PreferenceHelper.clearRequestTime();
        BannerUtils.release();
    }
}

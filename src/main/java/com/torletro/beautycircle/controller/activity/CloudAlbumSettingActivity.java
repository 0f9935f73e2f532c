/*
 * Runs the settings screen that turns automatic cloud-album backup on or off and picks whether
 * backup runs on Wi-Fi only or on any network. The state lives in the integer preference
 * "CloudAlbumServiceMode": 0 is off, 1 is all networks and 2 is Wi-Fi only. Every write to it is
 * followed by a refresh of the album service. Turning backup on first needs storage permission,
 * then sign-in through enableAutoBackup, and only then setBackupEnabled writes the mode. A
 * permission denial or a failed or canceled sign-in unchecks the switch. The static methods let
 * other code read or change the mode without opening the screen.
 */
package com.torletro.beautycircle.controller.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.controller.clflurry.Setting;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.utility.PermissionHelperEx;
import com.pf.common.android.DeveloperMode;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.ResourceUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import rx.functions.Actions;

import w.PreferenceView;

public class CloudAlbumSettingActivity extends BaseActivity {

    /**
     * These views are created in initViews and reassigned on every rebuild, so the listeners
     * always act on the rows currently shown.
     */
    private PreferenceView cloudAlbumSwitch;
    private View wifiOnlyOption;
    private View allNetworkOption;
    private LinearLayout timingContainer;
    private LinearLayout optionList;

    /**
     * Turning the switch on without storage permission requests it and enables backup only once it
     * is granted. Turning it off writes mode 0 at once and logs the disable event.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked && !PermissionRequest.areAllGranted(CloudAlbumSettingActivity.this, getStoragePermissions())) {
                final PermissionRequest request = createPermissionRequest().build();
                // Actions.empty() is the error handler, so an error from the permission observable
                // is ignored and leaves the switch as it is.
                request.observe().subscribe(new PermissionRequest.RetryingRequest(request) {
                    @Override
                    public void onGranted() {
                        enableAutoBackup();
                    }

                    @Override
                    public void onDenied() {
                        super.onDenied();
                        cloudAlbumSwitch.setChecked(false);
                        new Setting(Setting.disableBackupLabel);
                    }
                }, Actions.empty());
            } else if (isChecked) {
                enableAutoBackup();
            } else {
                setBackupEnabled(false);
                new Setting(Setting.disableBackupLabel);
            }
        }

    };

    /**
     * Picks the all-networks option. Like the switch, it needs storage permission first, and a
     * denial turns the whole backup switch off rather than just refusing the option.
     */
    private final View.OnClickListener allNetworkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!PermissionRequest.areAllGranted(CloudAlbumSettingActivity.this, getStoragePermissions())) {
                final PermissionRequest request = createPermissionRequest().build();
                request.observe().subscribe(new PermissionRequest.RetryingRequest(request) {
                    @Override
                    public void onGranted() {
                        // The view selection is updated before setAllNetworkMode writes mode 1, so
                        // the rows and the stored mode agree.
                        setNetworkOptionSelected(false);
                        setAllNetworkMode();
                    }

                    @Override
                    public void onDenied() {
                        super.onDenied();
                        cloudAlbumSwitch.setChecked(false);
                        new Setting(Setting.disableBackupLabel);
                    }
                }, Actions.empty());
            } else {
                setNetworkOptionSelected(false);
                setAllNetworkMode();
            }
        }
    };

    /**
     * Mirrors the all-networks listener for the Wi-Fi-only option, which writes mode 2.
     */
    private final View.OnClickListener wifiOnlyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!PermissionRequest.areAllGranted(CloudAlbumSettingActivity.this, getStoragePermissions())) {
                final PermissionRequest request = createPermissionRequest().build();
                request.observe().subscribe(new PermissionRequest.RetryingRequest(request) {
                    @Override
                    public void onGranted() {
                        setNetworkOptionSelected(true);
                        setWifiOnlyMode();
                    }

                    @Override
                    public void onDenied() {
                        super.onDenied();
                        cloudAlbumSwitch.setChecked(false);
                        new Setting(Setting.disableBackupLabel);
                    }
                }, Actions.empty());
            } else {
                setNetworkOptionSelected(true);
                setWifiOnlyMode();
            }
        }
    };

    /**
     * Developer-only reset. Both containers are emptied before initViews runs again, because
     * initViews only adds rows and would otherwise duplicate them. Since the mode key was removed,
     * the rebuilt switch reads 0 and shows unchecked.
     */
    private final View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            clearCloudAlbumSettings();
            timingContainer.removeAllViews();
            optionList.removeAllViews();
            initViews();
        }
    };

    /**
     * Maps the view state to the stored mode. Enabling with allNetworkOption selected writes 1,
     * enabling with Wi-Fi selected writes 2, and disabling writes 0. The album service is
     * refreshed only after the write.
     */
    private void setBackupEnabled(boolean enabled) {
        if(enabled) {
            if (allNetworkOption.isSelected()) {
                BeautyCirclePreferences.getInstance().putInt("CloudAlbumServiceMode", 1);
            } else {
                BeautyCirclePreferences.getInstance().putInt("CloudAlbumServiceMode", 2);
            }
        } else {
            BeautyCirclePreferences.getInstance().putInt("CloudAlbumServiceMode", 0);
        }
        BcLib.getInstance().getAlbumService().refresh();
        Animation animation = AnimationUtils.loadAnimation(this, enabled ? R.anim.bc_fade_in_short : R.anim.bc_fade_out_short);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The container becomes visible when a fade-in starts, so the fade can be seen.
                if (enabled) {
                    timingContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The container is hidden only when a fade-out ends; hiding it earlier would cut
                // the fade short.
                if (!enabled) {
                    timingContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        timingContainer.startAnimation(animation);
    }

    /**
     * This one list is used both for the granted check and for the request, so the two always
     * cover the same permission.
     */
    private List<String> getStoragePermissions() {
        return Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns an unbuilt builder that carries the storage rationale text; each caller calls
     * build() itself.
     */
    private PermissionRequest.Builder createPermissionRequest() {
        return PermissionHelperEx.newBuilder(CloudAlbumSettingActivity.this, R.string.bc_permission_storage_for_save_photo)
                .permissions(getStoragePermissions());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_cloud_album_setting);

        // An optional top-bar style can be passed in the intent; 0, the default, keeps the
        // standard style.
        int styleResId = getIntent().getIntExtra("TopBarStyle", 0);
        if (styleResId != 0) {
            getTopBar().setStyle(styleResId);
        }
        setTopBarTitle(R.string.bc_setting_cloud_album_title);

        initViews();
    }

    /**
     * Builds all rows from stored preferences. For example, mode 2 gives a checked switch with
     * Wi-Fi selected. Mode 0 gives an unchecked switch and falls back to the remembered last
     * choice, which defaults to false and so also selects Wi-Fi.
     */
    protected void initViews() {
        TextView instructions = (TextView) findViewById(R.id.bc_backup_setting_instructions);
        if (instructions != null) {
            // The app name is put into the instruction template. Locale.US keeps the formatting
            // the same whatever the device locale.
            instructions.setText(String.format(Locale.US, ResourceUtils.getString(R.string.bc_setting_cloud_album_instructions), ResourceUtils.getString(R.string.app_name)));
        }

        timingContainer = (LinearLayout) findViewById(R.id.bc_auto_backup_timing);

        int cloudAlbumServiceMode = BeautyCirclePreferences.getInstance().getInt("CloudAlbumServiceMode", 0);
        boolean checked;
        boolean isAllNetworkEnabled;
        if (cloudAlbumServiceMode == 1) {
            checked = true;
            isAllNetworkEnabled = true;
        } else if (cloudAlbumServiceMode == 2) {
            checked = true;
            isAllNetworkEnabled = false;
        } else {
            checked = false;
            isAllNetworkEnabled = BeautyCirclePreferences.getInstance().getBoolean("CloudAlbumLastSelect3GAndWiFi", false);
        }
        optionList = (LinearLayout) findViewById(R.id.option_list);
        // The assignment inside addView keeps a reference to the switch, so listeners can uncheck
        // it later.
        optionList.addView(cloudAlbumSwitch = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_cloud_album_option)
                .checkedChangeListener(switchListener)
                .checked(checked)
                .build());

        if (DeveloperMode.isEnabled()) {
            optionList.addView(new UserProfileActivity.PreferenceItemBuilder(this)
                    .title(R.string.bc_developer_reset)
                    .clickListener(resetClickListener)
                    .build());
        }

        // Both option rows are selectable, and setNetworkOptionSelected keeps exactly one of them
        // selected.
        timingContainer.addView(wifiOnlyOption = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_cloud_album_when_backup_wifi)
                .clickListener(wifiOnlyClickListener)
                .selectable(true)
                .build());
        timingContainer.addView(allNetworkOption = new UserProfileActivity.PreferenceItemBuilder(this)
                .title(R.string.bc_setting_cloud_album_when_backup_all)
                .clickListener(allNetworkClickListener)
                .selectable(true)
                .build());
        // The initial visibility is set without animation; the animated changes happen only in
        // setBackupEnabled.
        timingContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
        // The value is negated because the parameter means Wi-Fi only, while the local flag means
        // all networks.
        setNetworkOptionSelected(!isAllNetworkEnabled);
    }

    private void setNetworkOptionSelected(boolean wifiOnly) {
        wifiOnlyOption.setSelected(wifiOnly);
        allNetworkOption.setSelected(!wifiOnly);
    }

    /**
     * Any nonzero mode, 1 or 2, counts as enabled.
     */
    public static boolean isCloudAlbumEnabled() {
        return BeautyCirclePreferences.getInstance().getInt("CloudAlbumServiceMode", 0) != 0;
    }

    public static boolean isWifiOnlyMode() {
        return BeautyCirclePreferences.getInstance().getInt("CloudAlbumServiceMode", 0) == 2;
    }

    /**
     * Also records false as the last choice, so opening the screen while backup is off preselects
     * Wi-Fi.
     */
    public static void setWifiOnlyMode() {
        BeautyCirclePreferences.getInstance().putBoolean("CloudAlbumLastSelect3GAndWiFi", false);
        BeautyCirclePreferences.getInstance().putInt("CloudAlbumServiceMode", 2);
        BcLib.getInstance().getAlbumService().refresh();
    }

    /**
     * Records true as the last choice, so opening the screen while backup is off preselects all
     * networks.
     */
    public static void setAllNetworkMode() {
        BeautyCirclePreferences.getInstance().putBoolean("CloudAlbumLastSelect3GAndWiFi", true);
        BeautyCirclePreferences.getInstance().putInt("CloudAlbumServiceMode", 1);
        BcLib.getInstance().getAlbumService().refresh();
    }

    public static void clearCloudAlbumSettings() {
        // Clear genesis config version.
        BeautyCirclePreferences.getInstance().remove("CloudAlbumServiceGenesisConfigVersion");
        // Once the mode is removed, reads fall back to 0, so backup counts as disabled.
        BeautyCirclePreferences.getInstance().remove("CloudAlbumServiceMode");
        BeautyCirclePreferences.getInstance().remove("LastSyncFileAddedDate");
        // Clear the local album database.
        // The album list is kept in the cache store, under keys that start with "CloudAlbum".
        com.pf.common.database.CacheDatabase.getStore().deleteCachesByPrefix("CloudAlbum");
        // The refresh comes after all the removals, so the service picks up the cleared state.
        BcLib.getInstance().getAlbumService().refresh();
    }

    /**
     * The mode is written only from onSignedIn. A failed or canceled sign-in logs the disable
     * event and unchecks the switch, so the switch never stays on without an account.
     */
    private void enableAutoBackup() {
        Register.popupName = "backup_popup";
        AccountManager.ensureSignedIn(this, ResourceUtils.getString(R.string.bc_promote_register_title_auto_backup_photos), new AccountManager.AccountCallback() {
            @Override
            public void onSignedIn(String newAccount) {
                new Setting(Setting.enableBackupLabel);
                // setBackupEnabled reads which option is currently selected, so the selected row
                // decides between mode 1 and mode 2.
                setBackupEnabled(true);
            }

            public void onSignInFailed() {
                new Setting(Setting.disableBackupLabel);
                cloudAlbumSwitch.setChecked(false);
            }

            public void onSignInCanceled() {
                new Setting(Setting.disableBackupLabel);
                cloudAlbumSwitch.setChecked(false);
            }
        });
    }
}

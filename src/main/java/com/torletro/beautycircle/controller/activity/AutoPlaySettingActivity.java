/*
 * Settings screen for video auto-play. It builds three checkable rows and marks the one matching
 * the stored mode. On each click it selects that row and saves the mode's enum name under the
 * AutoPlaySetting preference.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.R;

public class AutoPlaySettingActivity extends BaseActivity {
    /**
     * Modes are stored by constant name, so renaming a constant leaves earlier saved values
     * unreadable by valueOf.
     */
    public enum AutoPlayMode { MOBILE_AND_WIFI {}, WIFI {}, NONE {} }

    View mobileAndWifiOption, wifiOption, neverOption;

    private final View.OnClickListener mobileAndWifiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSelection(AutoPlayMode.MOBILE_AND_WIFI);
            // Each listener saves at once, so there is no separate save step and leaving the
            // screen keeps the last choice.
            BeautyCirclePreferences.getInstance().putString("AutoPlaySetting", AutoPlayMode.MOBILE_AND_WIFI.name());
        }
    };

    private final View.OnClickListener wifiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSelection(AutoPlayMode.WIFI);
            BeautyCirclePreferences.getInstance().putString("AutoPlaySetting", AutoPlayMode.WIFI.name());
        }
    };

    private final View.OnClickListener neverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateSelection(AutoPlayMode.NONE);
            BeautyCirclePreferences.getInstance().putString("AutoPlaySetting", AutoPlayMode.NONE.name());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleVisible = false;
        setContentView(R.layout.bc_activity_autoplay);
        setTopBarTitle(R.string.bc_setting_video_autoplay);

        bindOptions();
    }

    private void bindOptions() {
        LinearLayout autoPlayOptions = (LinearLayout) findViewById(R.id.bc_auto_play_timing);
        // Rows are added in the order wifiOption, mobileAndWifiOption, neverOption, which differs
        // from the enum's order.
        wifiOption = new UserProfileActivity.PreferenceItemBuilder(this).setText(R.string.bc_setting_cloud_album_when_backup_wifi).setOnClickListener(wifiListener)
                .setCheckable(true).build();
        autoPlayOptions.addView(wifiOption);
        mobileAndWifiOption = new UserProfileActivity.PreferenceItemBuilder(this).setText(R.string.bc_setting_cloud_album_when_backup_all).setOnClickListener(mobileAndWifiListener)
                .setCheckable(true).build();
        autoPlayOptions.addView(mobileAndWifiOption);
        neverOption = new UserProfileActivity.PreferenceItemBuilder(this).setText(R.string.bc_auto_play_never_auto_play).setOnClickListener(neverListener)
                .setCheckable(true).build();
        autoPlayOptions.addView(neverOption);
        // With nothing stored the mode is WIFI; a stored string that is not a constant name makes
        // valueOf throw IllegalArgumentException.
        AutoPlayMode mode = AutoPlayMode.valueOf(BeautyCirclePreferences.getInstance().getString("AutoPlaySetting", AutoPlayMode.WIFI.name()));
        // This must run after all three rows exist, since updateSelection sets each of them.
        updateSelection(mode);
    }

    private void updateSelection(AutoPlayMode newValue) {
        // Exactly one row ends up selected for any mode, as each comparison matches a different
        // constant.
        mobileAndWifiOption.setSelected(newValue == AutoPlayMode.MOBILE_AND_WIFI);
        wifiOption.setSelected(newValue == AutoPlayMode.WIFI);
        neverOption.setSelected(newValue == AutoPlayMode.NONE);
    }
}

/*
 * Shows a camera settings dialog whose toggle buttons flip five boolean options and persist them,
 * together with the camera facing, through PreferenceHelper. The constructor loads the stored
 * values and writes them straight back. onCreate then finds the buttons, wires one shared click
 * handler and syncs each button's selected state, and onStart shows or hides the face metering
 * row. Each click toggles one field, saves all six keys and tells the optional SettingListener
 * which setting changed. Setters that touch button views work only after onCreate has looked those
 * views up.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;

import app.dialogs.BaseDialog;

public final class CameraSettingDialog extends BaseDialog {
    public enum Setting {
        TIMER, FILTER, SOUND, PREVIEW, FACE_METERING
    }
    /**
     * No button controls this value; it changes only through setFacingBack and is persisted like
     * the toggles.
     */
    private boolean facingBack = false;

    private boolean timerEnabled = false; // for timer button
    private View timerButton;

    private boolean filterEnabled = true; // for filter button
    private View filterButton;

    private boolean soundEnabled = true; // for sound button
    private View soundButton;

    private boolean livePreviewEnabled = true; // for live preview button
    private View livePreviewButton;

    private boolean faceMeteringEnabled = true; // for face metering button
    private View faceMeteringContainer;
    private View faceMeteringDivider;
    private View faceMeteringButton;
    /**
     * This is read only in onStart, so setFaceMeteringVisible must be called before the dialog is
     * shown to affect that showing.
     */
    private boolean faceMeteringVisible;

    private SettingListener listener;

    /**
     * It is filled by the static initializer and refreshed by every constructor, so all dialogs
     * share it and it reflects the latest CameraUtils answer.
     */
    private static boolean sLivePreviewSupported;

    static {
        initLivePreviewSupport();
    }

    CameraSettingDialog(Activity ownerActivity) {
        super(ownerActivity, R.layout.dialog_camera_setting);

        initLivePreviewSupport();
        // Live preview defaults to on only when it is reported supported. A stored preference
        // overrides this in loadSettings.
        livePreviewEnabled = sLivePreviewSupported;

        // Loading and then saving writes every key back, so defaults get stored on first
        // construction. With no stored values, the timer is off, filter, sound and face metering
        // are on, and live preview matches device support.
        loadSettings();
        saveSettings();
    }

    private static void initLivePreviewSupport() {
        sLivePreviewSupported = CameraUtils.isLivePreviewSupported();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = getContentView();
        // Taps on the dialog's content view itself dismiss the dialog; the buttons carry their own
        // click listeners below.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        timerButton = view.findViewById(R.id.cameraTimerButton);
        filterButton = view.findViewById(R.id.cameraFilterButton);
        soundButton = view.findViewById(R.id.cameraSoundButton);
        livePreviewButton = view.findViewById(R.id.cameraLivePreviewButton);
        faceMeteringContainer = view.findViewById(R.id.faceMeteringContainer);
        faceMeteringDivider = view.findViewById(R.id.faceMeteringDivider);
        faceMeteringButton = view.findViewById(R.id.faceMeteringButton);

        View.OnClickListener settingClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This stays null only for a view other than the five buttons registered below,
                // and in that case the listener would receive null.
                Setting setting = null;
                if (v == timerButton) {
                    setting = Setting.TIMER;
                    setTimerEnabled(!timerEnabled);
                } else if (v == filterButton) {
                    setting = Setting.FILTER;
                    setFilterEnabled(!filterEnabled);
                } else if (v == soundButton) {
                    setting = Setting.SOUND;
                    setSoundEnabled(!soundEnabled);
                } else if (v == livePreviewButton) {
                    setting = Setting.PREVIEW;
                    setLivePreviewEnabled(!livePreviewEnabled);
                } else if (v == faceMeteringButton) {
                    setting = Setting.FACE_METERING;
                    setFaceMeteringEnabled(!faceMeteringEnabled);
                }

                // All six keys are rewritten on every click, not just the one that was toggled.
                saveSettings();

                if (listener != null) {
                    listener.onSettingChanged(setting);
                }
            }
        };

        timerButton.setOnClickListener(settingClickListener);
        filterButton.setOnClickListener(settingClickListener);
        soundButton.setOnClickListener(settingClickListener);
        livePreviewButton.setOnClickListener(settingClickListener);
        faceMeteringButton.setOnClickListener(settingClickListener);

        // This goes through super because this class's own setOnKeyListener throws. Returning true
        // consumes camera and volume keys while the dialog is up; any other key, such as back,
        // gets the default handling.
        super.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return (keyCode == KeyEvent.KEYCODE_CAMERA) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP) || (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
            }
        });

        // initial setting for for toggle the current state.
        setTimerEnabled(timerEnabled);
        // Together with the timer call above, this pushes the loaded values onto the selected
        // states of the newly found buttons.
        setFilterEnabled(filterEnabled);
        setSoundEnabled(soundEnabled);
        setLivePreviewEnabled(livePreviewEnabled);
        setFaceMeteringEnabled(faceMeteringEnabled);
    }

    private void loadSettings() {
        facingBack = PreferenceHelper.getBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", false);
        timerEnabled = PreferenceHelper.getBoolean("CAMERA_SETTING_TIMER", false);
        filterEnabled = PreferenceHelper.getBoolean("CAMERA_SETTING_FILTER", true);
        soundEnabled = PreferenceHelper.getBoolean("CAMERA_SETTING_SOUND", true);
        // When no preference is stored, this falls back to live preview support, matching the
        // constructor default.
        livePreviewEnabled = PreferenceHelper.getBoolean("CAMERA_SETTING_LIVE_PREVIEW", sLivePreviewSupported);
        faceMeteringEnabled = PreferenceHelper.getBoolean("CAMERA_SETTING_FACE_METERING", true);
    }

    private void saveSettings() {
        PreferenceHelper.setBoolean("CAMERA_SETTING_CAMERA_FACING_BACK", facingBack);
        PreferenceHelper.setBoolean("CAMERA_SETTING_TIMER", timerEnabled);
        PreferenceHelper.setBoolean("CAMERA_SETTING_FILTER", filterEnabled);
        PreferenceHelper.setBoolean("CAMERA_SETTING_SOUND", soundEnabled);
        PreferenceHelper.setBoolean("CAMERA_SETTING_LIVE_PREVIEW", livePreviewEnabled);
        PreferenceHelper.setBoolean("CAMERA_SETTING_FACE_METERING", faceMeteringEnabled);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This is applied on every start, so a visibility change takes effect the next time the
        // dialog is shown.
        if (faceMeteringVisible) {
            faceMeteringContainer.setVisibility(View.VISIBLE);
            faceMeteringDivider.setVisibility(View.VISIBLE);
        } else {
            faceMeteringContainer.setVisibility(View.GONE);
            faceMeteringDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Unsupported operation
     */
    @Override
    public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
        // Throwing keeps the camera and volume key handler installed in onCreate from being
        // replaced.
        throw new UnsupportedOperationException();
    }

    public boolean isTimerEnabled() {
        return timerEnabled;
    }

    /**
     * This updates only the field and the button; unlike a click, it neither saves nor notifies
     * the listener, and it needs onCreate to have set timerButton.
     */
    public void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
        timerButton.setSelected(timerEnabled);
    }

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    private void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
        filterButton.setSelected(filterEnabled);
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    private void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
        soundButton.setSelected(soundEnabled);
    }

    public boolean isLivePreviewEnabled() {
        return livePreviewEnabled;
    }

    private void setLivePreviewEnabled(boolean livePreviewEnabled) {
        this.livePreviewEnabled = livePreviewEnabled;
        livePreviewButton.setSelected(livePreviewEnabled);
    }

    public boolean isFaceMeteringEnabled() {
        return faceMeteringEnabled;
    }

    private void setFaceMeteringEnabled(boolean faceMeteringEnabled) {
        this.faceMeteringEnabled = faceMeteringEnabled;
        faceMeteringButton.setSelected(faceMeteringEnabled);
    }

    public void setFaceMeteringVisible(boolean faceMeteringVisible) {
        this.faceMeteringVisible = faceMeteringVisible;
    }

    public static boolean isLivePreviewSupported() {
        return sLivePreviewSupported;
    }

    /** Devices too slow for live preview get the performance hint. */
    static boolean isPerformanceHintEnabled() {
        // True exactly when live preview is reported unsupported.
        return !sLivePreviewSupported;
    }

    public boolean isFacingBack() {
        return facingBack;
    }

    public void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
        // This saves all six keys, including any toggles changed through setters without a click.
        saveSettings(); // always save camera facing change
    }

    public void setSettingListener(SettingListener listener) {
        this.listener = listener;
    }

    public interface SettingListener {
        void onSettingChanged(Setting setting);
    }
}

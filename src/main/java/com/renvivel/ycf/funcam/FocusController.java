/*
 * Sets camera focus and metering areas from taps and from face metering. onTouch turns a tap into
 * an area through setAreas, then asks the listener to count down, starts autofocus, or asks for
 * the photo at once. After autofocus, onAutoFocus plays a sound, shows the result on the focus
 * frame and asks for capture. The owner must set the camera and listener first; without them a tap
 * is not handled. The time of each tap is kept for face metering to read.
 */
package com.renvivel.ycf.funcam;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.pf.common.utility.Log;

import java.util.Collections;

/**
 * Tap to focus and shoot: a tap focuses the camera at that point and then takes the photo, after
 * the countdown when the timer is on. Tracked faces are metered through {@link #focusAt}.
 */
final class FocusController implements Camera.AutoFocusCallback, FocusMeteringListener {

    interface FocusListener {
        void onCapture();

        void onCountdown();

        void onCountdownWithAutoFocus();
    }

    /** Half the side of a focus area, in the camera's -1000..1000 area space. */
    private static final int AREA_HALF_SIZE = 100;

    private final SoundPlayer soundPlayer;
    private final FocusAreaView focusAreaView;
    private FocusListener focusListener;
    private Camera camera;
    private boolean facingBack;
    private boolean timerEnabled;
    /**
     * It is written on each tap and read by face metering; being volatile, a read on another
     * thread sees the latest tap.
     */
    private volatile long lastManualFocusTime;

    FocusController(SoundPlayer soundPlayer, FocusAreaView focusAreaView) {
        this.soundPlayer = soundPlayer;
        this.focusAreaView = focusAreaView;
    }

    void setFocusListener(FocusListener focusListener) {
        this.focusListener = focusListener;
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }

    void setFacingBack(boolean facingBack) {
        this.facingBack = facingBack;
    }

    void setTimerEnabled(boolean timerEnabled) {
        this.timerEnabled = timerEnabled;
    }

    @Override
    public long getLastManualFocusTime() {
        return lastManualFocusTime;
    }

    /** A tap: focus there, then count down or shoot. */
    boolean onTouch(View view, MotionEvent event) {
        if (camera == null || focusListener == null) {
            return false;
        }
        // The time is recorded before focusing, so face metering holds off even when the tap leads
        // to an immediate capture.
        lastManualFocusTime = System.currentTimeMillis();
        final boolean focusing = setAreas(view, event.getX(), event.getY(), false);
        // With the timer on, the listener takes over both focusing and shooting and is only told
        // whether a focus area was set.
        if (timerEnabled) {
            if (focusing) {
                focusListener.onCountdownWithAutoFocus();
            } else {
                focusListener.onCountdown();
            }
        } else if (focusing) {
            focusAreaView.setFocusCenter(event.getX(), event.getY());
            focusAreaView.showFocus();
            try {
                camera.autoFocus(this);
            } catch (RuntimeException e) {
                Log.w("FocusController", "autoFocus", e);
                // When autoFocus throws, the callback is called directly with failure so the photo
                // is still taken.
                onAutoFocus(false, camera);
            }
        } else {
            // No focus area could be set, for example because the focus mode is not auto, so the
            // photo is taken at once.
            focusListener.onCapture();
        }
        return true;
    }

    @Override
    public void focusAt(View view, float x, float y, boolean metering) {
        if (camera != null) {
            setAreas(view, x, y, metering);
        }
    }

    /** Sets the focus (unless metering only) and metering areas at x, y; true when the camera focuses there. */
    private boolean setAreas(View view, float x, float y, boolean metering) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            // Focus areas are used only if the camera supports them and is in auto mode, and never
            // for a metering-only call.
            final boolean canFocus = !metering && parameters.getMaxNumFocusAreas() > 0
                    && Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode());
            final boolean canMeter = parameters.getMaxNumMeteringAreas() > 0;
            if (!canFocus && !canMeter) {
                return false;
            }
            // The tap is normalised to 0..1 of the view; a view that has not been laid out yet
            // gives its centre.
            final float nx = view.getWidth() > 0 ? x / view.getWidth() : 0.5f;
            final float ny = view.getHeight() > 0 ? y / view.getHeight() : 0.5f;
            // The front camera's picture is mirrored on the screen.
            final int cx = Math.round(((facingBack ? nx : 1 - nx) * 2 - 1) * 1000);
            final int cy = Math.round((ny * 2 - 1) * 1000);
            // This is a square 200 units wide around the point, with each edge clamped to
            // -1000..1000, so a tap near a border gives a smaller area; for example, cx 950 spans
            // 850..1000.
            final Rect rect = new Rect(clamp(cx - AREA_HALF_SIZE), clamp(cy - AREA_HALF_SIZE),
                    clamp(cx + AREA_HALF_SIZE), clamp(cy + AREA_HALF_SIZE));
            final Camera.Area area = new Camera.Area(rect, 1000);
            if (canFocus) {
                parameters.setFocusAreas(Collections.singletonList(area));
            }
            if (canMeter) {
                parameters.setMeteringAreas(Collections.singletonList(area));
            }
            camera.setParameters(parameters);
            // The result is true only when a focus area was set, because only then should
            // autofocus run; a metering-only call returns false.
            return canFocus;
        } catch (RuntimeException e) {
            Log.w("FocusController", "setAreas", e);
            return false;
        }
    }

    private static int clamp(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The sound and the result are shown whether or not focus succeeded.
        soundPlayer.play(1);
        focusAreaView.showResult(success);
        // The photo is taken even when focus failed.
        if (focusListener != null) {
            focusListener.onCapture();
        }
    }
}

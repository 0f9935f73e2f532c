/*
 * Runs the face-reshape panel. Drag strokes from the shared touch gesture manager go to the Venus
 * helper as reshape calls. A mode and intensity given through setModeAndIntensity before the face
 * is ready start one automatic effect when onBeautifyReady fires. After that effect, mode is
 * cleared and only manual strokes remain.
 */
package com.renvivel.ycf.widgetpool.panel.reshape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.youperfect.jniproxy.ReshapeStroke;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.TouchGestureManager;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceGroup;

/**
 * Face reshape panel: each drag stroke reshapes the face. When the editor was opened with a
 * "Mode" and an "Intensity" extra, that reshape runs once at that intensity as soon as the face
 * is ready.
 */
public class FaceReshapePanel extends ReshapePanelBase
{
    /** The automatic reshape that an intent can ask for. */
    public enum Mode
    {
        RESHAPE, CONTOUR_FACE, CONTOUR_NOSE
    }

    /**
     * Null means no automatic effect is waiting. It is set by setModeAndIntensity and cleared once
     * onBeautifyReady has started the effect.
     */
    private Mode mode;
    /**
     * -1 means no intensity was given. Any negative value stops the automatic effect even when a
     * mode is set.
     */
    private int intensity = -1;

    public void setModeAndIntensity(Mode mode, int intensity)
    {
        this.mode = mode;
        this.intensity = intensity;
    }

    @Override
    protected BestFaceGroup getBestFacePanel()
    {
        // Returns null, so this panel has no best-face group.
        return null;
    }

    @Override
    protected StatusManager.Panel getPanelType()
    {
        return StatusManager.Panel.PANEL_FACE_RESHAPE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        titleResId = R.string.beautifier_face_reshape;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void bindSizeLevelClicks()
    {
        super.bindSizeLevelClicks();
        // The touch manager is activated before the listeners are added. The same gestureListener
        // gets press, move and release events, so it sees each stroke from start to end.
        globals.stateHolder.activate(TouchGestureManager.instanceId);
        TouchGestureManager.getInstance().addMoveListener(gestureListener);
        TouchGestureManager.getInstance().addPressListener(gestureListener);
        TouchGestureManager.getInstance().addReleaseListener(gestureListener);
    }

    @Override
    protected void startBeautify(ReshapeStroke points, VenusHelper.EffectCallback<Boolean> callback)
    {
        // A stroke that comes before the helper is ready is dropped, not queued. Ready strokes
        // reach the helper with venusCallback.
        if (!venusHelper.isReady())
            return;
        prepareEffectSession();
        venusHelper.reshape(points, venusCallback);
    }

    @Override
    protected void resetBeautify()
    {
        venusHelper.endBeautify();
    }

    @Override
    protected void onBeautifyReady()
    {
        // For example, with the default intensity -1 or no mode, only the close button is enabled
        // and the face is left unchanged.
        if (mode == null || intensity < 0) {
            setButtonEnabled(ButtonType.CLOSE, true);
            return;
        }
        prepareEffectSession();
        switch (mode) {
            case CONTOUR_FACE:
                venusHelper.applyContourFace(intensity, true, venusCallback);
                break;
            case CONTOUR_NOSE:
                venusHelper.applyContourNose(intensity, venusCallback);
                break;
            // Covers RESHAPE, the only constant not handled above.
            default:
                venusHelper.applyFaceReshape(intensity, venusCallback);
                break;
        }
        // Runs once; later strokes are manual.
        mode = null;
    }
}

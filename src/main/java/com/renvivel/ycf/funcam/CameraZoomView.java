/*
 * Turns pinch gestures into camera zoom steps and shows the zoom ratio as text while the pinch
 * lasts. setCamera resets the tracked zoom to 0 and hides the text. Each scale event reads the
 * camera parameters, moves the zoom index by the pinch, writes the parameters back and shows the
 * matching ratio.
 */
package com.renvivel.ycf.funcam;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.TextView;

import com.pf.common.utility.Log;

/**
 * Pinch zoom of the camera preview: a scale gesture moves the camera's zoom, and the view shows
 * the zoom ratio while the pinch lasts.
 */
public class CameraZoomView extends TextView implements ScaleGestureDetector.OnScaleGestureListener {

    private Camera camera;
    private float zoomAtStart;
    private float zoom;

    public CameraZoomView(Context context) {
        super(context);
    }

    public CameraZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** null while no camera is open; the gesture then does nothing. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        // The zoom is tracked here rather than read from the camera, so a newly set camera is
        // assumed to start at zoom 0.
        zoom = 0;
        setVisibility(INVISIBLE);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        zoomAtStart = zoom;
        return camera != null;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (camera == null) {
            return false;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            if (!parameters.isZoomSupported()) {
                return false;
            }
            int max = parameters.getMaxZoom();
            // Scale factors are per event, so each event adds (factor - 1) times max to the last
            // value. With max 60, zoom 10 and factor 1.1 the new zoom is 16, clamped to 0..max.
            zoom = Math.max(0, Math.min(max, zoomAtStart + (detector.getScaleFactor() - 1) * max));
            zoomAtStart = zoom;
            parameters.setZoom(Math.round(zoom));
            camera.setParameters(parameters);
            java.util.List<Integer> ratios = parameters.getZoomRatios();
            // Ratios are in hundredths, so 250 is shown as x2.5; the index is checked against the
            // list size first.
            if (ratios != null && Math.round(zoom) < ratios.size()) {
                setText(String.format(java.util.Locale.US, "x%.1f", ratios.get(Math.round(zoom)) / 100f));
                setVisibility(VISIBLE);
            }
            return true;
        } catch (RuntimeException e) {
            Log.w("CameraZoomView", "zoom", e);
            return false;
        }
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        setVisibility(INVISIBLE);
    }
}

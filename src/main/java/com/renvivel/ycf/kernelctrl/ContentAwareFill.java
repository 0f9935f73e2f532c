package com.renvivel.ycf.kernelctrl;

import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;

/**
 * The removal brush: the user paints over what is to disappear and apply fills it from its
 * surroundings. The filling is done by the native engine, which is not part of this program, so
 * apply leaves no result and the removal panel reports no change.
 */
public class ContentAwareFill {
    private static final ContentAwareFill INSTANCE = new ContentAwareFill();

    public enum brushMode {
        ADD_BRUSH_STATE, DEL_BRUSH_STATE
    }

    private Object listener;
    private brushMode mode = brushMode.ADD_BRUSH_STATE;
    private boolean started;
    private boolean touchAttached;
    private ImageBuffer result;

    public static ContentAwareFill getInstance() {
        return INSTANCE;
    }

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        result = null;
    }

    public void stop() {
        started = false;
        touchAttached = false;
        result = null;
    }

    public void attachTouch() {
        touchAttached = started;
    }

    public void detachTouch() {
        touchAttached = false;
    }

    public void setBrushMode(brushMode mode) {
        this.mode = mode;
    }

    /** Fills the painted area; without the native engine there is nothing to fill. */
    public void apply() {
        result = null;
    }

    /** Takes back the last fill of the removal panel; as apply makes none, the photo stays unfilled. */
    public void undo() {
        result = null;
    }

    /** Makes the last undone fill again; there is none without the native engine. */
    public void redo() {
        result = null;
    }

    /** The filled photo, or null when nothing was filled. */
    public ImageBuffer getImageBuffer() {
        return result;
    }
}

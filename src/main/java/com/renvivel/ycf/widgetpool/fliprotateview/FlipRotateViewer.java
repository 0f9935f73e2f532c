/*
 * An ImageViewer that keeps the ImageState of the image id it loads. It reloads its current-view
 * buffer whenever StatusManager reports a property change, but listens only while attached to a
 * window. Its session callbacks do nothing.
 */
package com.renvivel.ycf.widgetpool.fliprotateview;

import android.content.Context;
import android.util.AttributeSet;

import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

import java.util.UUID;

public class FlipRotateViewer extends ImageViewer implements SessionListener {

    /**
     * Static and generated once per class load, so every instance returns the same id.
     */
    public static UUID viewId = UUID.randomUUID();

    /** The state of the photo shown: its id, size, orientation and faces. */
    public ImageState imageState;

    public UUID getViewID() {
        return viewId;
    }

    /**
     * Always returns null.
     */
    public UUID getCurrentBehavior() {
        return null;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onSessionChanged(UUID behaviorId) {

    }

    public FlipRotateViewer(Context context) {
        super(context);
    }

    public FlipRotateViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlipRotateViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void loadImage(long imageId, Object arg1, Object arg2) {
        // The state is fetched before the base load, so imageState already matches imageId when
        // loading starts.
        imageState = StatusManager.getInstance().getImageStateInfo(imageId);
        super.loadImage(imageId, arg1, arg2);
    }

    /** A new orientation of the photo is loaded again, so that imageState holds it. */
    private final StatusManager.PropertyListener orientationListener = new StatusManager.PropertyListener() {
        @Override
        public void onPropertyChanged(StatusManager.IMAGE_PROPERTY property) {
            // The property argument is ignored, so any property change reloads curView.
            reloadBuffer(ImageLoader.BufferName.curView, null);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached, and removed again in onDetachedFromWindow before super
        // runs.
        StatusManager.getInstance().addPropertyListener(orientationListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        StatusManager.getInstance().removePropertyListener(orientationListener);
        super.onDetachedFromWindow();
    }
}

/*
 * Callbacks that FragmentRegistry sends to the registered fragment's listeners, plus PreviewState,
 * a mutable holder with public fields and no logic.
 */
package com.renvivel.ycf.kernelctrl.fragmentmonitor;

import android.graphics.Matrix;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;

import java.util.UUID;

public interface SessionListener {
    public static class PreviewState {
        public long timestamp;
        public int sourceWidth;
        public int sourceHeight;
        public UIImageOrientation orientation;
        public int previewWidth;
        public int previewHeight;
        public DevelopSetting developSetting;
        public Matrix transform;
        public ImageViewer.ViewerBounds displayBounds;
        public ImageViewer.ViewerBounds minBounds;
        public ImageViewer.ViewerBounds maxBounds;
        public ImageViewer.Gesture.GestureListener changeListener;
        public int width;
        public int height;
        public int cropWidth;
        public int cropHeight;
        public float zoomX;
        public float zoomY;
    }



    /**
     * Called through FragmentRegistry.activate() or notifySessionChanged(), only for listeners
     * whose weak reference is still alive.
     */
    void onSessionChanged(UUID sessionId);

    /**
     * Called through notifyReset() when the registered fragment is destroyed, before it is
     * unregistered.
     */
    void onReset();
}

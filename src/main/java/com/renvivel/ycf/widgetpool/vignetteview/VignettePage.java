/*
 * Fragment that inflates the vignette layout and links a VignettePanel to the activity's
 * GPUImagePanZoomViewer whichever of attachTo and onActivityCreated runs first: each stores its
 * side and hands the viewer to the panel once both exist. It also registers a state listener that
 * removes itself after the first completed or cancelled render, and reports the viewer as its
 * single session callback.
 */
package com.renvivel.ycf.widgetpool.vignetteview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomViewer;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.widgetpool.panel.vignettepanel.VignettePanel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VignettePage extends ManagedFragment {

    private VignettePanel panel;
    private GPUImagePanZoomViewer imageViewer = null;
    /**
     * One-shot: unregisters itself on complete or cancel; only completion notifies callbacks.
     */
    private final GPUImageViewer.ViewerStateChangeListener viewerListener = new GPUImageViewer.ViewerStateChangeListener() {
        @Override
        public void onComplete(final Object requestFrom) {
            // Unregistering first means a later completion cannot trigger clearListener again; the
            // post runs clearListener on the UI thread through the viewer's message queue.
            imageViewer.removeStateListener(this);
            imageViewer.post(new Runnable() {
                @Override
                public void run() {
                    clearListener();
                }
            });
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onError(Object requestFrom, String message) {
            // A render still queued when the panel's first setting is rendered ends in an error: the
            // page waits for the newer render's completion.
        }

        @Override
        public void onCancel(Object requestFrom, String message) {
            imageViewer.removeStateListener(this);
        }

        @Override
        public void onBoundaryChanged(int xBoundary, int yBoundary) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vignette_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle instance) {
        super.onActivityCreated(instance);
        // The viewer is looked up in the activity's view tree, not this fragment's layout, so the
        // activity's layout must contain R.id.gpuImageViewer.
        imageViewer = (GPUImagePanZoomViewer) getActivity().findViewById(R.id.gpuImageViewer);
        imageViewer.addStateListener(viewerListener);
        if (panel != null) {
            panel.setViewer(imageViewer);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.imageViewer.removeStateListener(viewerListener);
    }

    @Override
    public void attachTo(Fragment attacher) {
        // The cast requires the attacher to be a VignettePanel; any other fragment type throws
        // ClassCastException.
        this.panel = (VignettePanel) attacher;
        if (this.imageViewer != null) {
            this.panel.setViewer(this.imageViewer);
        }
    }

    @Override
    public Collection<WeakReference<SessionListener>> getCallbacks() {
        // Returns null rather than an empty list until onActivityCreated has found the viewer;
        // afterwards a one-element list whose weak reference does not keep the viewer alive.
        if (this.imageViewer == null) {
            return null;
        }
        WeakReference<SessionListener> session = new WeakReference<SessionListener>(this.imageViewer);
        List<WeakReference<SessionListener>> wr = new ArrayList<WeakReference<SessionListener>>();
        wr.add(session);
        return wr;
    }

}

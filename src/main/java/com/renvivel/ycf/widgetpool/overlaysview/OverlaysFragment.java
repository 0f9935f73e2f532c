/*
 * Hosts the general overlays editing view and links the activity's shared GPUImageViewer to an
 * OverlaysPanel. The viewer is looked up in onActivityCreated and the panel arrives through
 * attachTo, and whichever runs later hands the viewer to the panel. A viewer listener removes
 * itself on cancel, error or completion; on completion it also scrolls the panel to its start and
 * then queues clearListener to run afterwards.
 */
package com.renvivel.ycf.widgetpool.overlaysview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.widgetpool.panel.overlayspanel.OverlaysPanel;

/**
 * Provide the interface to manage a view shown in edit mode
 */
public class OverlaysFragment extends ManagedFragment {

    /**
     * Attached GPUImageViewer
     */
    private GPUImageViewer gpuImageViewer = null;

    /**
     * Attached overlays panel
     */
    private OverlaysPanel overlaysPanel = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the framework adds the view to the container.
        return inflater.inflate(R.layout.overlays_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The viewer lives in the activity's layout, so it is found through getActivity().
        gpuImageViewer = (GPUImageViewer) getActivity().findViewById(R.id.gpuImageViewer);
        gpuImageViewer.addViewerListener(viewerListener);
        // If attachTo has not run yet, it passes the viewer over itself later.
        if (overlaysPanel != null)
            overlaysPanel.setImageViewer(gpuImageViewer);
    }

    @Override
    public void onResume() {
        super.onResume();
        GLViewEngine.getInstance().resetEngines();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the case where the viewer never reported cancel, completion or error; this relies
        // on onActivityCreated having set gpuImageViewer.
        gpuImageViewer.removeViewerListener(viewerListener);
    }

    @Override
    public void attachTo(Fragment fragment) {
        // Throws ClassCastException for any fragment that is not an OverlaysPanel.
        overlaysPanel = (OverlaysPanel) fragment;
        if (gpuImageViewer != null)
            overlaysPanel.setImageViewer(gpuImageViewer);
    }

    private final GPUImageViewer.ViewerStateChangeListener viewerListener = new GPUImageViewer.ViewerStateChangeListener() {
        @Override
        public void onCancel(Object data, String reason) {
            gpuImageViewer.removeViewerListener(this);
        }

        @Override
        public void onComplete(Object data) {
            // The panel may not be attached yet, and in that case scrolling is skipped.
            if (overlaysPanel != null)
                overlaysPanel.scrollToStart();
            gpuImageViewer.removeViewerListener(this);

            // continue on the UI thread once the viewer has finished
            gpuImageViewer.post(new Runnable() {
                @Override
                public void run() {
                    // Runs only after this callback has returned and the listener has been
                    // removed.
                    clearListener();
                }
            });
        }

        @Override
        public void onError(Object data, String reason) {
            gpuImageViewer.removeViewerListener(this);
        }

        @Override
        public void onReady() {
            // do nothing
        }

        @Override
        public void onBoundaryChanged(int width, int height) {
            // do nothing
        }
    };
}

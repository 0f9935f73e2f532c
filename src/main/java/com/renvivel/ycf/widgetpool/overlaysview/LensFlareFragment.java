/*
 * Hosts the lens flare editing view and connects it to the activity's shared GPUImageViewer and to
 * a LensFlarePanel. The viewer and the lens flare view are looked up in onActivityCreated, and the
 * panel arrives through attachTo. Whichever of the two runs later hands both views to the panel,
 * so their order does not matter. A listener on the viewer removes itself on cancel, error or
 * completion; on completion it first scrolls the panel to its start and then queues clearListener
 * to run afterwards.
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
import com.renvivel.ycf.widgetpool.panel.overlayspanel.lensflare.LensFlarePanel;
import com.renvivel.ycf.widgetpool.panel.overlayspanel.lensflare.LensFlareView;

/**
 * Provide the interface to manage a view shown in edit mode
 */
public class LensFlareFragment extends ManagedFragment {

    /**
     * Attached GPUImageViewer
     */
    private GPUImageViewer gpuImageViewer = null;

    /**
     * Attached lens flare view
     */
    private LensFlareView lensFlareView = null;

    /**
     * Attached lens flare panel
     */
    private LensFlarePanel lensFlarePanel = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the framework adds the returned view to the container itself.
        return inflater.inflate(R.layout.lens_flare_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views belong to the activity's layout, not this fragment's, so they are found
        // through getActivity() once the activity has built its content.
        gpuImageViewer = (GPUImageViewer) getActivity().findViewById(R.id.gpuImageViewer);
        gpuImageViewer.addViewerListener(viewerListener);
        lensFlareView = (LensFlareView) getActivity().findViewById(R.id.lensFlareView);

        // attachTo may already have stored the panel; if it has not, attachTo passes the views
        // over itself when it runs.
        if (lensFlarePanel != null) {
            lensFlarePanel.setImageViewer(gpuImageViewer);
            lensFlarePanel.setLensFlareView(lensFlareView);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the shared GL engines each time the fragment returns to the foreground.
        GLViewEngine.getInstance().resetEngines();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the case where the viewer never reported cancel, completion or error;
        // gpuImageViewer is set in onActivityCreated, so that call must have run first.
        gpuImageViewer.removeViewerListener(viewerListener);
    }

    @Override
    public void attachTo(Fragment fragment) {
        // Throws ClassCastException if the fragment is not a LensFlarePanel.
        lensFlarePanel = (LensFlarePanel) fragment;
        if (gpuImageViewer != null) {
            lensFlarePanel.setImageViewer(gpuImageViewer);
            lensFlarePanel.setLensFlareView(lensFlareView);
        }
    }

    private final GPUImageViewer.ViewerStateChangeListener viewerListener = new GPUImageViewer.ViewerStateChangeListener() {
        @Override
        public void onCancel(Object data, String reason) {
            gpuImageViewer.removeViewerListener(this);
        }

        @Override
        public void onComplete(Object data) {
            // lensFlarePanel is used without a null check, so attachTo must have run before the
            // viewer completes.
            lensFlarePanel.scrollToStart();
            gpuImageViewer.removeViewerListener(this);

            // continue on the UI thread once the viewer has finished
            gpuImageViewer.post(new Runnable() {
                @Override
                public void run() {
                    // Because it is posted, this runs only after the callback and the listener
                    // removal above have returned.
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

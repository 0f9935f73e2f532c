/*
 * Links a SaturationPanel to the activity's GPUImageViewer and listens to that viewer's state
 * until one run ends. attachTo and onActivityCreated may come in either order: each stores its own
 * half and, if the other half is already set, calls setImageViewer, so the panel gets the viewer
 * once both are known. The listener is registered when the viewer is found and removed on
 * completion, error, cancel or destroy.
 */
package com.renvivel.ycf.widgetpool.adjust;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.widgetpool.panel.adjustpanel.SaturationPanel;

public class AdjustFragment extends ManagedFragment {
    SaturationPanel panel;
    GPUImageViewer viewer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.adjust_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up in the activity's layout, not this fragment's, so the activity must hold a
        // view with this id and of type GPUImageViewer.
        viewer = (GPUImageViewer) this.getActivity().findViewById(R.id.gpuImageViewer);
        viewer.addStateListener(viewerStateListener);

        if (panel != null) {
            panel.setImageViewer(viewer);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewer.removeStateListener(viewerStateListener);
    }

    @Override
    public void attachTo(Fragment fragment) {
        // Any fragment that is not a SaturationPanel throws ClassCastException here.
        panel = (SaturationPanel) fragment;

        if (viewer != null) {
            panel.setImageViewer(viewer);
        }
    }

    private final GPUImageViewer.ViewerStateChangeListener viewerStateListener = new GPUImageViewer.ViewerStateChangeListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onComplete(Object unused) {
            viewer.removeStateListener(viewerStateListener);

            // Posting defers clearListener to a later UI-thread message, so it runs after this
            // callback has returned.
            viewer.post(new Runnable() {
                @Override
                public void run() {
                    clearListener();
                }
            });
        }

        @Override
        public void onError(Object type, String message) {
            viewer.removeStateListener(viewerStateListener);
        }

        @Override
        public void onCancel(Object type, String message) {
            viewer.removeStateListener(viewerStateListener);
        }

        @Override
        public void onBoundaryChanged(int x, int y) {

        }
    };
}

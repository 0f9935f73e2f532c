/*
 * Hooks a WBPanel up to the activity's GPUImageViewer and listens to the viewer's state until one
 * run finishes. The panel comes from attachTo and the viewer from onActivityCreated, in either
 * order; the later of the two passes the viewer to the panel through setImageViewer. The listener
 * is added when the viewer is looked up and removed on completion, error, cancel or destroy.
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
import com.renvivel.ycf.widgetpool.panel.adjustpanel.WBPanel;

public class WhiteBalanceAdjustFragment extends ManagedFragment {
    WBPanel panel;
    GPUImageViewer viewer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.adjust_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resolved from the activity's layout rather than this fragment's, so that layout must
        // contain a GPUImageViewer with this id.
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
        // Any fragment other than a WBPanel throws ClassCastException on this cast.
        panel = (WBPanel) fragment;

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

            // clearListener is posted to the UI thread's queue, so it runs later, after this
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

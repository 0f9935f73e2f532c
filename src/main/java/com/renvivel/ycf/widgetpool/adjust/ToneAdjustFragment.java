/*
 * Pairs a TonePanel with the activity's GPUImageViewer and follows the viewer's state until one
 * run ends. attachTo supplies the panel and onActivityCreated supplies the viewer; both may come
 * first, and each calls setImageViewer only when the other field is already set, so the link is
 * made exactly when both are present. The listener is registered once the viewer is found and
 * removed on completion, error, cancel or destroy.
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
import com.renvivel.ycf.widgetpool.panel.adjustpanel.TonePanel;

public class ToneAdjustFragment extends ManagedFragment {
    TonePanel panel;
    GPUImageViewer viewer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.adjust_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Found through the activity, not this fragment's view, so the activity layout must hold a
        // GPUImageViewer under this id.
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
        // A fragment that is not a TonePanel makes this cast throw ClassCastException.
        panel = (TonePanel) fragment;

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

            // Posting delays clearListener to a later message on the UI thread, after this
            // completion callback has returned.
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

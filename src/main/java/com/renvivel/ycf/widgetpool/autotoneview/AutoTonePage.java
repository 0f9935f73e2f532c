/*
 * Builds a full-screen pan/zoom GPU image viewer with a transparent view layered on top of it.
 * Once the activity exists, the page finds the viewer by id, registers a state listener on it and
 * hands it to the linked auto-tone panel. The viewer and the panel can arrive in either order,
 * because attachTo and onActivityCreated each pass the viewer on only when the other side is
 * already present. When the viewer reports a completed load, the listener unregisters itself and
 * calls clearListener.
 */
package com.renvivel.ycf.widgetpool.autotoneview;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomViewer;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.widgetpool.panel.effect.AutoToneFragment;

public class AutoTonePage extends ManagedFragment {
    private AutoToneFragment autoToneFragment;
    private GPUImageViewer imageViewer;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // The viewer is created in code rather than inflated, and the id set below is how
        // onActivityCreated finds it again through the activity.
        final GPUImageViewer viewer = new GPUImagePanZoomViewer(context);
        viewer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewer.setId(R.id.gpuImageViewer);

        final FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameLayout.addView(viewer);

        // This view is added after the viewer, so the FrameLayout draws it fully transparent on
        // top of the viewer.
        final View maskView = new View(context);
        maskView.setBackgroundColor(Color.parseColor("#00000000"));
        maskView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frameLayout.addView(maskView);

        return frameLayout;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageViewer = (GPUImageViewer) getActivity().findViewById(R.id.gpuImageViewer);
        imageViewer.addStateListener(viewerListener);
        // The viewer is linked here only if attachTo already supplied the panel; if attachTo runs
        // later, it makes the link itself.
        if (autoToneFragment != null) {
            autoToneFragment.setImageViewer(imageViewer);
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener in case no complete, error or cancel callback removed it first;
        // imageViewer is only set in onActivityCreated, so that must have run.
        imageViewer.removeStateListener(viewerListener);
        super.onDestroy();
    }

    private final GPUImageViewer.ViewerStateChangeListener viewerListener = new GPUImageViewer.ViewerStateChangeListener() {

        @Override
        public void onComplete(Object issuer) {
            // The listener is one-shot and drops itself on the first completion.
            imageViewer.removeStateListener(this);
            // clearListener is posted to the viewer's UI queue instead of being called inside
            // the callback; only a completed load signals ready.
            imageViewer.post(new Runnable() {
                @Override
                public void run() {
                    clearListener();
                }
            });
        }

        @Override
        public void onError(Object issuer, String message) {
            // After a failure or cancel the page never calls clearListener.
            imageViewer.removeStateListener(this);
        }

        @Override
        public void onCancel(Object issuer, String message) {
            imageViewer.removeStateListener(this);
        }

        @Override
        public void onReady() {

        }

        @Override
        public void onBoundaryChanged(final int screenWidth, final int screenHeight) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the shared GL engine every time this page returns to the foreground.
        GLViewEngine.getInstance().resume();
    }

    @Override
    public void attachTo(Fragment targetFragment) {
        // The cast throws ClassCastException for any fragment that is not an AutoToneFragment.
        autoToneFragment = (AutoToneFragment) targetFragment;
        if (imageViewer != null) {
            autoToneFragment.setImageViewer(imageViewer);
        }
    }
}

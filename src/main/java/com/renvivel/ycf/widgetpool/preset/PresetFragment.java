/*
 * Hosts a GPU image viewer taken from the activity's layout and hands it, with this fragment as
 * host, to an Effect panel, in whichever order the viewer lookup and attachTo happen. A state
 * listener on the viewer unregisters itself on cancel, error or completion. On completion, it also
 * posts clearListener to run after the current callback returns. An optional drawing view is
 * hidden and given to the smart-focus helper, and onDestroy undoes this and removes the listener.
 */
package com.renvivel.ycf.widgetpool.preset;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.widgetpool.common.DrawingView;
import com.renvivel.ycf.widgetpool.panel.effectpanel.Effect;

public class PresetFragment extends ManagedFragment {

    private GPUImageViewer imageViewer = null;
    private Effect effect;
    private DrawingView drawingView = null;

    /**
     * Held in one final field so the same object that was added can later be removed.
     */
    private final GPUImageViewer.ViewerStateChangeListener viewerListener = new GPUImageViewer.ViewerStateChangeListener() {

        @Override
        public void onReady() {

        }

        @Override
        public void onBoundaryChanged(int boundaryWidth, int boundaryHeight) {

        }

        @Override
        public void onCancel(Object source, String description) {
            imageViewer.removeStateListener(this);
        }

        @Override
        public void onError(Object source, String description) {
            imageViewer.removeStateListener(this);
        }

        @Override
        public void onComplete(Object source) {
            // Removing it first means clearListener is queued once per registration.
            imageViewer.removeStateListener(this);
            // View.post defers clearListener to the UI thread's queue, after onComplete has
            // returned.
            imageViewer.post(new Runnable() {
                @Override
                public void run() {
                    clearListener();
                }
            });
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preset_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageViewer = (GPUImageViewer) getActivity().findViewById(R.id.gpuImageViewer);
        imageViewer.addStateListener(viewerListener);
        // The effect may have been attached through attachTo before the viewer was found.
        if (effect != null) {
            effect.setImageViewer(imageViewer);
            effect.setHostFragment(this);
        }

        drawingView = (DrawingView) getActivity().findViewById(R.id.drawImage);
        // The drawing view is optional; if the layout has no drawImage view, the smart-focus
        // helper is left untouched.
        if (drawingView != null) {
            drawingView.setVisibility(View.INVISIBLE);
            Globals.getInstance().getSmartFocusHelper().setDrawingView(drawingView);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onActivityCreated.
        GLViewEngine.getInstance().resetEngines();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onActivityCreated having set imageViewer; this runs after super.onDestroy.
        imageViewer.removeStateListener(viewerListener);

        Globals.getInstance().getSmartFocusHelper().setDrawingView(null);
        if (drawingView != null) {
            drawingView.release();
        }
    }

    @Override
    public void attachTo(Fragment panel) {
        // Throws ClassCastException if the panel is not an Effect; the field is kept even while
        // the viewer is still null.
        effect = (Effect) panel;
        // If the viewer is not found yet, onActivityCreated passes it to the effect later.
        if (imageViewer != null) {
            effect.setImageViewer(imageViewer);
            effect.setHostFragment(this);
        }
    }

}

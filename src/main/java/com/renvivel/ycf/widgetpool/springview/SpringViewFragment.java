/*
 * Places three horizontal guide lines over a GPU image viewer that belongs to the activity's
 * layout, not this fragment's. The fragment hands that viewer and itself to the spring effect
 * panel so the panel can drive the effect and toggle the lines. The lines start invisible, and
 * setLinesVisibility and getLinesVisibility treat them as one group. A viewer state listener calls
 * clearListener once, when the viewer reports it is ready. Each resume resets the GL view engines.
 */
package com.renvivel.ycf.widgetpool.springview;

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
import com.renvivel.ycf.widgetpool.panel.spring.SpringEffectFragment;

public class SpringViewFragment extends ManagedFragment {
    private View topLine;
    private View middleLine;
    private View bottomLine;
    private SpringEffectFragment panel;
    private GPUImageViewer gpuImageViewer = null;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.spring_view, container, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The viewer is looked up in the activity's view hierarchy, not in rootView, so it must
        // exist in the activity layout by the time this runs.
        gpuImageViewer = (GPUImageViewer) getActivity().findViewById(R.id.gpuImageViewer);
        gpuImageViewer.addStateListener(gpuListener);

        // attachTo and onActivityCreated may run in either order. Whichever runs with both panel
        // and viewer present hands the panel the viewer and this page's guide lines, so each order
        // does it once.
        if (panel != null && gpuImageViewer != null) {
            panel.setViewer(gpuImageViewer);
            panel.setSpringPanel(this);
        }

        topLine = rootView.findViewById(R.id.springViewTopLine);
        middleLine = rootView.findViewById(R.id.springViewMiddleLine);
        bottomLine = rootView.findViewById(R.id.springViewBottomLine);
        // Guide lines start hidden until the panel asks for them.
        setLinesVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        GLViewEngine.getInstance().resetEngines();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the smart focus helper's drawing view and stops listening to the viewer, which
        // outlives this fragment's own views.
        Globals.getInstance().getSmartFocusHelper().setDrawingView(null);
        gpuImageViewer.removeStateListener(gpuListener);
    }


    @Override
    public void attachTo(Fragment fragment) {
        // The fragment must be a SpringEffectFragment or the cast throws.
        panel = (SpringEffectFragment) fragment;
        if (gpuImageViewer != null) {
            panel.setViewer(gpuImageViewer);
            panel.setSpringPanel(this);
        }
    }

    private final GPUImageViewer.ViewerStateChangeListener gpuListener = new GPUImageViewer.ViewerStateChangeListener() {

        @Override
        public void onBoundaryChanged(int width, int height) {

        }

        @Override
        public void onReady() {
            // The listener removes itself so ready is handled once. clearListener is posted to the
            // viewer's queue, so it runs after this callback returns rather than while the viewer
            // is still notifying listeners.
            gpuImageViewer.removeStateListener(this);
            gpuImageViewer.post(new Runnable() {
                @Override
                public void run() {
                    clearListener();
                }
            });
        }

        @Override
        public void onComplete(Object result) {
        }

        @Override
        public void onCancel(Object result, String extra) {
        }

        @Override
        public void onError(Object result, String message) {

        }
    };

    public void setLinesVisibility(int visibility) {
        // Null checks let this be called before onActivityCreated has found the lines, in which
        // case it does nothing.
        if (topLine != null) {
            topLine.setVisibility(visibility);
        }

        if (middleLine != null) {
            middleLine.setVisibility(visibility);
        }

        if (bottomLine != null) {
            bottomLine.setVisibility(visibility);
        }
    }

    public int getLinesVisibility() {
        // Reports INVISIBLE until all three lines exist. After that, the top line's visibility
        // stands for all three, because setLinesVisibility always sets them together.
        if (topLine == null || middleLine == null || bottomLine == null) {
            return View.INVISIBLE;
        }
        return topLine.getVisibility();
    }
}

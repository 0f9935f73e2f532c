/*
 * Shows one image in a pan-and-zoom viewer that fits the screen, with a bird view and a custom
 * cursor view attached. When the removal panel is active and a preview id is set, the preview
 * image is loaded instead of the current one. The fragment registers itself with the application's
 * state holder both on creation and on each resume. It waits for the viewer's buffer to become
 * ready and then calls clearListener. Callers reach the viewer through getImageViewer,
 * getZoomState and getCallbacks after onActivityCreated has run.
 */
package com.renvivel.ycf.widgetpool.singleview;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.BirdView;
import com.renvivel.ycf.kernelctrl.TouchGestureManager;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.page.ViewerPage;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SingleViewFragment extends ManagedFragment implements ViewerPage {

    private PanZoomViewer panZoomViewer = null;

    private BirdView birdView;

    private FrameLayout rootLayout;

    private StatusManager.BufferListener bufferListener;

    @Override
    public void attachTo(Fragment fragment) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootLayout = (FrameLayout) inflater.inflate(R.layout.single_view, container, false);
        return rootLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        panZoomViewer = (PanZoomViewer) rootLayout.findViewById(R.id.panZoomViewer);
        StatusManager statusManager = StatusManager.getInstance();
        // The preview path needs both conditions; a preview id of -1 falls back to the current
        // image id even on the removal panel.
        boolean previewRemove = statusManager.getPanel() == StatusManager.Panel.PANEL_REMOVAL && statusManager.getPreviewId() != -1;

        long imageId = previewRemove ? statusManager.getPreviewId() : statusManager.getImageId();

        // The image is requested before initialize sets options and the gesture manager, and
        // before the bird view and cursor view are attached.
        panZoomViewer.loadImage(imageId, null, null);

        ImageViewer.ViewerOptions options = new ImageViewer.ViewerOptions();
        // fitScreen is the only option set here; the remaining ViewerOptions fields keep their
        // defaults.
        options.fitScreen = true;

        panZoomViewer.initialize(null, null, TouchGestureManager.getInstance(), options);

        birdView = (BirdView)rootLayout.findViewById(R.id.birdView);
        panZoomViewer.setBirdView(birdView);

        ImageView customCursorView = (ImageView) rootLayout.findViewById(R.id.customCursorView);
        panZoomViewer.setCustomCursorView(customCursorView);

        ((Globals) getActivity().getApplicationContext()).stateHolder.register(this);

        // Ready is reported only once the curView buffer reports an id of 2 or more. Other
        // buffers, null ids and smaller ids are ignored, and the listener stays registered until
        // that happens or onDestroy.
        StatusManager.getInstance().addBufferListener(
                bufferListener = new StatusManager.BufferListener() {
                    @Override
                    public void onBufferChanged(ImageLoader.BufferName name, Long bufferId) {
                        if (name == ImageLoader.BufferName.curView) {
                            if (bufferId != null && bufferId >= 2) {
                                StatusManager.getInstance().removeBufferListener(this);
                                clearListener();
                            }
                        }
                    }
                }
        );
    }


    @Override
    public void onResume() {
        super.onResume();
        ((Globals) getActivity().getApplicationContext()).stateHolder.register(this);
    }


    @Override
    public void onDestroy() {
        // The bird view is released first when present, then the viewer. The buffer listener is
        // removed in case the ready condition never fired.
        if (birdView != null)
            birdView.release();

        panZoomViewer.release();
        StatusManager.getInstance().removeBufferListener(bufferListener);
        super.onDestroy();
    }


    @Override
    public Collection<WeakReference<SessionListener>> getCallbacks() {
        // Returns one weak reference to the viewer so the monitor does not keep it alive, or null
        // before onActivityCreated has found it.
        if (panZoomViewer != null) {
            WeakReference<SessionListener> weakReference = new WeakReference<SessionListener>(panZoomViewer);
            List<WeakReference<SessionListener>> callbackList = new ArrayList<WeakReference<SessionListener>>();
            callbackList.add(weakReference);
            return callbackList;
        }
        return null;
    }

    /**
     * Delegates to the viewer, so it can only be called after onActivityCreated has set
     * panZoomViewer.
     */
    public SessionListener.PreviewState getZoomState() {
        return panZoomViewer.getPreviewState();
    }

    /**
     * Returns null until onActivityCreated has looked up the viewer.
     */
    public ImageViewer getImageViewer() {
        return panZoomViewer;
    }

    /** Lets go of the activity's shared busy indicator when the page goes away. */
    @Override
    public ViewerPage.Controller getPageController() {
        return new ViewerPage.Controller() {
            @Override
            public void detach(Activity activity) {
                Globals.getInstance().getSharedHelper().detach(activity);
            }
        };
    }
}

/*
 * Hosts the crop-and-rotate viewer, which is inflated from a layout. After the activity is
 * created, the page finds the viewer, gives it density-scaled handle bitmaps, links it two-way
 * with the crop panel, starts loading the image id held by StatusManager and registers itself as
 * the current page. A one-shot buffer listener calls clearListener on the first buffer change. The
 * panel link is made by whichever of attachTo and onActivityCreated runs second. onDestroy
 * releases the viewer, removes the listener, sends a null image-id notice and detaches the shared
 * helper.
 */
package com.renvivel.ycf.widgetpool.croprotateview;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.page.ViewerPage;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.panel.croppanel.CropPanel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class CropRotatePage extends ManagedFragment implements ViewerPage {

    private CropRotateViewer viewer = null;

    private CropPanel cropPanel;

    private StatusManager.BufferListener bufferListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.croprotate_view, container, false);

        // return the Fragment's root View
        return v;
    }

    // This function is called after onCreateView
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Notifies StatusManager listeners of a null image id before the viewer loads anything;
        // onDestroy sends the same null notice.
        StatusManager.getInstance().notifyImageIdChanged(null);

        viewer = (CropRotateViewer) getActivity().findViewById(R.id.cropRotateViewer);

        // Decoded bitmaps are scaled by inTargetDensity/inDensity, with the source treated as 480
        // dpi (XXHIGH). A 3.0-density screen gives 480/480 = 1x, and a 2.0-density screen gives
        // 320/480 = 2/3 size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = true;
        options.inDensity = DisplayMetrics.DENSITY_XXHIGH;
        options.inTargetDensity = (int) (160 * getResources().getDisplayMetrics().density);
        // Each normal/active pair decodes the same drawable into two separate Bitmap objects.
        Bitmap dot = BitmapFactory.decodeResource(getResources(), R.drawable.btn_crop_node_n, options);
        Bitmap dot_active = BitmapFactory.decodeResource(getResources(), R.drawable.btn_crop_node_n, options);
        Bitmap line = BitmapFactory.decodeResource(getResources(), R.drawable.btn_crop_node_m_n, options);
        Bitmap line_active = BitmapFactory.decodeResource(getResources(), R.drawable.btn_crop_node_m_n, options);
        Bitmap centerLine = BitmapFactory.decodeResource(getResources(), R.drawable.btn_crop_node_m_n_l, options);
        Bitmap centerLine_active = BitmapFactory.decodeResource(getResources(), R.drawable.btn_crop_node_m_n_l, options);
        viewer.setNodeBitmaps(dot, dot_active, line, line_active, centerLine, centerLine_active);

        StatusManager sm = StatusManager.getInstance();

        // The panel is linked here only if attachTo already ran; when attachTo comes later, it
        // makes the same two-way link.
        if (cropPanel != null) {
            viewer.setCropPanel(cropPanel);
            cropPanel.setCropViewer(viewer);
        }

        // Loads whatever image id StatusManager currently holds, which is the same instance as sm.
        viewer.loadImage(sm.getImageId(), null, null);

        ((Globals) getActivity().getApplicationContext()).stateHolder.setCurrentPage(CropRotatePage.this);

        // This listener is one-shot: it removes itself on the first buffer change, so
        // clearListener fires once per creation.
        StatusManager.getInstance().addBufferListener(bufferListener = new StatusManager.BufferListener() {
            @Override
            public void onBufferChanged(ImageLoader.BufferName name, Long imageId) {
                // Removes itself before calling clearListener, so later buffer changes do not
                // repeat the call.
                StatusManager.getInstance().removeBufferListener(this);

                clearListener();
            }
        });

        viewer.invalidate();
    }

    @Override
    public void onResume() {
        // Registers this page as current again on every resume, not only on creation.
        super.onResume();
        ((Globals) getActivity().getApplicationContext()).stateHolder.setCurrentPage(CropRotatePage.this);
    }

    @Override
    public void onDestroy() {
        // Assumes onActivityCreated has set viewer; otherwise this throws NullPointerException.
        viewer.release();
        // Covers the case where no buffer change arrived, so the one-shot listener is still
        // registered.
        StatusManager.getInstance().removeBufferListener(bufferListener);

        StatusManager.getInstance().notifyImageIdChanged(null);
        Globals.getInstance().getSharedHelper().detach(getActivity());
        super.onDestroy();
    }

    @Override
    public Collection<WeakReference<SessionListener>> getCallbacks() {
        // Returns null rather than an empty collection until onActivityCreated has found the
        // viewer.
        if (viewer != null) {
            // The weak reference does not by itself keep the viewer reachable.
            WeakReference<SessionListener> wk = new WeakReference<SessionListener>(viewer);
            ArrayList<WeakReference<SessionListener>> callbacks = new ArrayList<WeakReference<SessionListener>>();
            callbacks.add(wk);
            return callbacks;
        }
        return null;
    }

    public SessionListener.PreviewState getPreviewState() {
        // Requires viewer to be set, or this throws NullPointerException.
        return viewer.getPreviewState();
    }

    @Override
    public void attachTo(Fragment targetFragment) {
        cropPanel = (CropPanel) targetFragment;
        if (viewer != null) {
            viewer.setCropPanel(cropPanel);
            cropPanel.setCropViewer(viewer);
        }
    }

    /** Lets go of the activity's shared busy indicator when the page goes away. */
    @Override
    public ViewerPage.Controller getPageController() {
        // Builds a new controller on every call; its detach releases the shared helper for the
        // given activity, the same call onDestroy makes.
        return new ViewerPage.Controller() {
            @Override
            public void detach(Activity activity) {
                Globals.getInstance().getSharedHelper().detach(activity);
            }
        };
    }
}

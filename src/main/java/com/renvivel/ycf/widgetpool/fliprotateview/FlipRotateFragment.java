/*
 * Hosts a flip/rotate image viewer taken from the activity's layout and links it to a separate
 * panel fragment, in whichever order the viewer lookup and attachTo happen. Once the activity is
 * created, it loads the current image id into the viewer. It asks the panel to capture orientation
 * once the viewer's texture exists, either at once or through the texture callback. A one-shot
 * buffer listener calls clearListener on the first buffer change, and onDestroy unregisters
 * callbacks and releases the viewer.
 */
package com.renvivel.ycf.widgetpool.fliprotateview;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class FlipRotateFragment extends ManagedFragment implements ImageViewer.TextureAvailableCallback {
    private FlipRotateViewer viewer = null;
    private com.renvivel.ycf.widgetpool.panel.fliprotate.FlipRotateFragment panel;
    private StatusManager.BufferListener bufferListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fliprotate_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        StatusManager.getInstance().notifyImageIdChanged(null);

        viewer = (FlipRotateViewer) getActivity().findViewById(R.id.flipRotateViewer);

        // The panel may have been attached through attachTo before the viewer existed; this covers
        // that order.
        if (panel != null) {
            panel.setFlipRotateViewer(viewer);
        }

        // A texture that is already available would never fire the callback, so the handler is
        // called directly.
        if (viewer.isTextureAvailable()) {
            onTextureAvailable();
        } else {
            viewer.setViewerTextureAvailableCallback(this);
        }

        StatusManager s = StatusManager.getInstance();

        // The viewer's override fetches its ImageState for this id before the base class loads the
        // image.
        viewer.loadImage(s.getImageId(), null, null);

        bufferListener = new StatusManager.BufferListener() {

            @Override
            public void onBufferChanged(ImageLoader.BufferName name, Long key) {
                // Unregistering on the first event means clearListener runs once per registration.
                StatusManager.getInstance().removeBufferListener(this);
                clearListener();
            }
        };
        StatusManager.getInstance().addBufferListener(bufferListener);

        ((Globals) getActivity().getApplicationContext()).stateHolder.setCurrentFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Globals) getActivity().getApplicationContext()).stateHolder.setCurrentFragment(this);
    }

    @Override
    public void onDestroy() {
        // Relies on onActivityCreated having set viewer before the fragment is destroyed.
        viewer.setViewerTextureAvailableCallback(null);
        // The listener may already have unregistered itself after its first buffer change.
        if (bufferListener != null) {
            StatusManager.getInstance().removeBufferListener(bufferListener);
        }
        viewer.release();
        StatusManager.getInstance().notifyImageIdChanged(null);
        Globals.getInstance().getSharedHelper().detach(getActivity());
        super.onDestroy();
    }

    @Override
    public Collection<WeakReference<SessionListener>> getCallbacks() {
        // Returns null, not an empty list, while the viewer has not yet been found.
        ArrayList<WeakReference<SessionListener>> list = null;
        if (viewer != null) {
            WeakReference<SessionListener> ref = new WeakReference<SessionListener>(viewer);
            list = new ArrayList<WeakReference<SessionListener>>();
            list.add(ref);
        }
        return list;
    }

    @Override
    public void attachTo(Fragment effect) {

        // Throws ClassCastException if the fragment is not the flip/rotate panel.
        panel = (com.renvivel.ycf.widgetpool.panel.fliprotate.FlipRotateFragment) effect;
        // If the viewer is still null, onActivityCreated hands it to the panel later.
        if (viewer != null) {
            panel.setFlipRotateViewer(viewer);
            if (viewer.isTextureAvailable()) {
                panel.captureOrientation();
            }
        }

    }

    @Override
    public void onTextureAvailable() {
        if (panel != null) {
            panel.captureOrientation();
        }
    }
}

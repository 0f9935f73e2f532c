/*
 * Shows the current image under a frame preview, sized to keep the image's aspect ratio inside the
 * fragment's root layout. Once the root layout gets a size, a helper child view sizes the frame
 * viewer and the border TextureView to the same box. It then shows both views and loads the image.
 * The border's surface readiness is passed to the viewer, both when the surface appears and on
 * resume if it already exists. refresh redraws the frame chosen in the panel set by attachTo, and
 * it needs onActivityCreated to have created the handler first.
 */
package com.renvivel.ycf.widgetpool.frameview;

import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.ImageDao;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.panel.framepanel.FramePanel;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class FrameViewFragment extends ManagedFragment implements FramePanel.Refreshable {
    private FrameViewer frameViewer;
    private TextureView borderView;
    private Handler handler;
    private StatusManager.BufferListener bufferListener;

    public FramePanel framePanel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frame_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new Handler();
        final StatusManager statusManager = StatusManager.getInstance();

        final ViewGroup rootView = (ViewGroup)getView();

        borderView = (TextureView)rootView.findViewById(R.id.frameBorderImageView);
        frameViewer = (FrameViewer)rootView.findViewById(R.id.frameViewer);

        final long originalImageId = StatusManager.getInstance().getImageId();

        // A full-size child is added only to get onSizeChanged with the root's real width and
        // height, which the fit calculation below needs and which are not known yet when
        // onActivityCreated runs.
        rootView.addView(new View(getActivity()) {

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                long curImageId = StatusManager.getInstance().getImageId();

                // Nothing is sized or loaded when the activity is no longer alive or when no image
                // is selected (id -1).
                if (ActivityChecker.of(getActivity()).isAlive() && curImageId != -1) {
                    ImageState imageStateInfo = StatusManager.getInstance().getImageStateInfo(curImageId);

                    UIImageOrientation orientation;
                    long width, height;


                    ImageDao dao = DatabaseProvider.getImageDao();
                    // In-memory image state is preferred. Otherwise the database record's display
                    // size is used, and if that record is missing too, the call is logged with a
                    // stack trace and returns without sizing, showing or loading anything.
                    if (imageStateInfo != null) {
                        orientation = imageStateInfo.orientation;

                        width  = imageStateInfo.width;
                        height = imageStateInfo.height;
                    } else {
                        PhotoRecord photoRecord = dao.getPhotoRecord(curImageId);
                        if (photoRecord == null) {
                            Log.e("FrameView", "onSizeChanged originalImageId=" + originalImageId + ", curImageId=" + curImageId, new Throwable());
                            return;
                        }

                        orientation = photoRecord.getOrientation();

                        width  = photoRecord.getDisplayWidth();
                        height = photoRecord.getDisplayHeight();
                    }

                    // Rotated by 90 or 270 degrees: swap the image dimensions.
                    if (orientation == UIImageOrientation.ImageRotate90 || orientation == UIImageOrientation.ImageRotate90AndFlipHorizontal ||
                            orientation == UIImageOrientation.ImageRotate270 || orientation == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
                        long tmp = width;
                        width = height;
                        height = tmp;
                    }

                    // Width over height after any swap; for example, a 400x600 portrait image
                    // gives about 0.667.
                    final float imageAspect = width / (float) height;

                    // If the image is relatively taller than the box, height fills the box and
                    // width shrinks; otherwise width fills and height shrinks. For example, with a
                    // 1000x800 box and a 400x600 image, 600/800 = 0.75 is greater than 400/1000 =
                    // 0.4, so w becomes (int)(800 * 0.667) = 533 and h stays 800.
                    if (height / (float) h > width / (float) w) {
                        w = (int) (h * imageAspect);
                    } else {
                        h = (int) (w / imageAspect);
                    }

                    // The same params instance goes to both views, so the border overlay and the
                    // viewer get identical width and height.
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameViewer.getLayoutParams();

                    layoutParams.width = w;
                    layoutParams.height = h;
                    frameViewer.setLayoutParams(layoutParams);
                    borderView.setLayoutParams(layoutParams);

                    // Posted so that showing and loading happen after the current size-change
                    // callback returns. The image id is read again when the runnable runs, so it
                    // may differ from curImageId.
                    rootView.post(new Runnable() {
                        @Override
                        public void run() {
                            borderView.setVisibility(View.VISIBLE);
                            frameViewer.setVisibility(View.VISIBLE);
                            frameViewer.loadImage(statusManager.getImageId(), null, null);
                        }
                    });
                }
            }
        }, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        borderView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // This fires only when the surface first becomes available; onResume covers the
                // case where it already exists.
                frameViewer.onSurfaceAvailable();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells TextureView not to release the SurfaceTexture itself when
                // it is destroyed.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }

        });

        // Any buffer change, for any buffer name, removes this listener and calls clearListener on
        // the first call. onDestroy removes it as well for the case where no change ever arrived.
        StatusManager.getInstance().addBufferListener(
                bufferListener = new StatusManager.BufferListener() {

                    @Override
                    public void onBufferChanged(ImageLoader.BufferName name, Long curBufferId) {
                        StatusManager.getInstance().removeBufferListener(this);
                        clearListener();
                    }
                }
        );

        ((Globals) getActivity().getApplicationContext()).stateHolder.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Globals) getActivity().getApplicationContext()).stateHolder.register(this);

        if (borderView.isAvailable()) {
            frameViewer.onSurfaceAvailable();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the viewer, drops the buffer listener, notifies an image id change with null
        // and detaches the shared helper from the activity, all before the superclass teardown.
        frameViewer.release();
        StatusManager.getInstance().removeBufferListener(bufferListener);
        StatusManager.getInstance().notifyImageIdChanged(null);
        Globals.getInstance().getSharedHelper().detach(getActivity());
        super.onDestroy();
    }

    @Override
    public Collection<WeakReference<SessionListener>> getCallbacks() {
        // Hands the monitor one weak reference to the viewer, so the list does not keep it alive;
        // null is returned before onActivityCreated has found the viewer.
        if (frameViewer != null) {
            WeakReference<SessionListener> weakReference = new WeakReference<SessionListener>(frameViewer);
            List<WeakReference<SessionListener>> callbackList = new ArrayList<WeakReference<SessionListener>>();
            callbackList.add(weakReference);
            return callbackList;
        }
        return null;
    }

    @Override
    public void attachTo(Fragment fragment) {
        // The fragment must be a FramePanel or the cast throws; this fragment then registers
        // itself to receive refresh calls.
        framePanel = (FramePanel) fragment;
        framePanel.addListener(this);
    }

    @Override
    public void refresh() {
        // Posted through the handler made in onActivityCreated, so refresh must not be called
        // before then; the drawing runs later as a queued message.
        handler.post(new Runnable() {
            @Override
            public void run() {
                frameViewer.clearTextViews();
                Integer effectId = null;
                // An index of -1 means no frame is selected, so drawFrame gets null. Otherwise the
                // index is mapped through the frame order list to an effect id.
                if (framePanel.getSelectedIndex() > -1) {
                    effectId = FrameCtrl.getInstance().getFrameOrder().get(framePanel.getSelectedIndex());
                }
                frameViewer.drawFrame(effectId);
            }
        });
    }
}

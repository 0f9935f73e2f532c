/*
 * Runs the rotate-and-flip editing panel. Four buttons each map the current orientation to a new
 * one through fixed lookup tables, and the result goes to StatusManager as a preview state for the
 * viewer's image. A click is accepted only while StatusManager's auto-apply flag is on: the click
 * clears the flag and the next curView buffer sets it again, so clicks can't stack while a preview
 * is pending. Apply renders the image with the chosen orientation built into the pixels, either
 * directly through ViewEngine or, for photo-quality images, after a background pass over the edit
 * session, and stores it with orientation Rotate0. The viewer must be supplied through
 * setFlipRotateViewer before any click or Apply.
 */
package com.renvivel.ycf.widgetpool.panel.fliprotate;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.ImageDao;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngineListener;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngineResult;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.fliprotateview.FlipRotateViewer;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;

import java.util.List;

/**
 * Registers itself as a buffer listener only for the span of one click, so onBufferChanged answers
 * the buffer that follows that click.
 */
public class FlipRotateFragment extends BaseEffectFragment implements StatusManager.BufferListener {

    /**
     * Looked up in setupViews from the inflated panel; all four share clickListener and are told
     * apart by view id in onButtonClick.
     */
    private View rotateClockwiseBtn;
    private View rotateCounterclockwiseBtn;
    private View flipHorizontalBtn;
    private View flipVerticalBtn;

    /**
     * Supplied from outside through setFlipRotateViewer; its imageState gives the current
     * orientation, size and faces, and only captureOrientation and onBufferChanged check it for
     * null.
     */
    private FlipRotateViewer flipRotateViewer;
    /**
     * Null until captureOrientation records a value; compared with the viewer's orientation to
     * decide whether Apply is enabled, and set back to null in clearState.
     */
    private UIImageOrientation initialOrientation = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_flip_rotate, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // attachClickListeners uses the views found by setupViews, so these two must run in this
        // order; the base setup runs next, and the bottom bar is hidden only after it.
        setupViews();
        attachClickListeners();

        super.onActivityCreated(savedInstanceState);
        hideBottomBar();
    }

    @Override
    public void onDestroyView() {
        // After the base teardown, Apply and listener state are cleared, then the buttons are
        // detached; the viewer reference is dropped, so a new one must be set for the next view.
        super.onDestroyView();
        clearState();
        detachClickListeners();
        flipRotateViewer = null;
    }

    private void setupViews() {
        setupPanel(SliderMode.SLIDER_NONE, ButtonMode.BTN_HIDE, ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.rotate_and_flip);
        rotateClockwiseBtn = panelView.findViewById(R.id.rotateClockwiseBtn);
        rotateCounterclockwiseBtn = panelView.findViewById(R.id.rotateCounterclockwiseBtn);
        flipHorizontalBtn = panelView.findViewById(R.id.flipHorizontalBtn);
        flipVerticalBtn = panelView.findViewById(R.id.flipVerticalBtn);
        // Apply starts disabled and is turned on only by onBufferChanged once the orientation
        // differs from initialOrientation.
        setButtonEnabled(ButtonType.APPLY, false);
    }

    // Remembers the orientation the viewer showed first, so Apply is enabled only after a change.
    public void captureOrientation() {
        if (flipRotateViewer != null && flipRotateViewer.imageState != null) {
            // Only the first capture counts, so later calls keep the first orientation until
            // clearState sets the field back to null.
            if (initialOrientation == null) {
                initialOrientation = flipRotateViewer.imageState.orientation;
            }
        }
    }

    /**
     * Puts the panel back to its unchanged state: Apply off, listeners cleared, no captured
     * orientation.
     */
    private void clearState() {
        setButtonEnabled(ButtonType.APPLY, false);
        clearListeners();
        initialOrientation = null;

        // The top toolbar may be absent here, so it is released only when present.
        if (topToolBar != null)
            topToolBar.setCurrentPanel(null);
    }

    private void attachClickListeners() {
        rotateClockwiseBtn.setOnClickListener(clickListener);
        rotateCounterclockwiseBtn.setOnClickListener(clickListener);
        flipHorizontalBtn.setOnClickListener(clickListener);
        flipVerticalBtn.setOnClickListener(clickListener);
    }

    /**
     * The button fields are never cleared, so the views detached here are the same ones set up in
     * attachClickListeners.
     */
    private void detachClickListeners() {
        rotateClockwiseBtn.setOnClickListener(null);
        rotateCounterclockwiseBtn.setOnClickListener(null);
        flipHorizontalBtn.setOnClickListener(null);
        flipVerticalBtn.setOnClickListener(null);
    }

    /**
     * Shows the busy indicator here; applyOrientation hides it when it ends. Both branches end
     * in applyOrientation, and photo-quality images first get a background pass.
     */
    public void refreshPanel() {
        globals.getSharedHelper().showBusyIndicator(Globals.getInstance().getEditActivity());
        // Photo-quality images take the background pass, which itself ends by calling
        // applyOrientation on the main thread.
        final long curImageId = StatusManager.getInstance().getImageId();
        if (StatusManager.getInstance().isPhotoQuality(curImageId))
            applyOrientationAsync();
        else
            applyOrientation();
    }

    /**
     * Apply goes through refreshPanel, so the busy indicator is shown before any render starts.
     */
    @Override
    public void onApply(ToolBarHost host) {
        refreshPanel();
    }

    /**
     * Resetting the image state drops the preview orientation that onButtonClick set.
     */
    @Override
    public void onClose() {
        long curImageId = StatusManager.getInstance().getImageId();
        StatusManager.getInstance().resetImageState(curImageId);
        resetToolBars();
    }

    private void applyOrientation() {
        final long imageId = StatusManager.getInstance().getImageId();
        // Requests the image at scale 1.0 with its current develop setting; every callback of the
        // listener below hides the busy indicator that refreshPanel showed.
        DevelopSetting developSetting = DevelopCenter.getInstance().getDevelopSetting(imageId, true);
        ViewEngine.getInstance().requestImage(imageId, 1.0, developSetting, null, new ViewEngineListener() {
            @Override
            public void onStart(String filterId, Object callerContext) {


            }

            @Override
            public void onComplete(ViewEngineResult result, Object callerContext) {
                final long curImageId = StatusManager.getInstance().getImageId();

                // The orientation is read from the viewer when the render completes, not when
                // Apply was pressed, so flipRotateViewer must still be set at this point.
                UIImageOrientation newOrientation = flipRotateViewer.imageState.orientation;
                final ImageBuffer imageBuffer = new ImageBuffer();
                // Copies the rendered pixels into a new buffer in the target orientation; the
                // width and height below come from this copy, not from the render.
                imageBuffer.copyWithOrientation(result.getImageBuffer(), newOrientation);
                // Orientation is stored as Rotate0 because the rotation now lives in the pixels;
                // faces are cleared and the face count is set to -2.
                ImageState newState = ImageState.builder().setImageId(curImageId).setWidth(imageBuffer.getWidth()).setHeight(imageBuffer.getHeight()).setOrientation(UIImageOrientation.ImageRotate0).setFaces((List<VenusHelper.FaceData>) null).setFaceCount(-2).setPanel(StatusManager.Panel.PANEL_FLIP_ROTATE).build();

                // Each of the three outcomes releases the buffer and hides the busy indicator;
                // only success also resets the state, notifies of the image change, logs undo/redo
                // and resets the toolbars.
                StatusManager.applyImageStateWithCallback(newState, imageBuffer, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        StatusManager.getInstance().resetImageState(curImageId);
                        // Released once the state has been applied.
                        imageBuffer.release();
                        StatusManager.getInstance().notifyImageChanged();
                        StatusManager.getInstance().logUndoRedoState();
                        resetToolBars();
                        globals.getSharedHelper().hideBusyIndicator(Globals.getInstance().getEditActivity());
                    }

                    @Override
                    public void onFailure() {
                        imageBuffer.release();
                        globals.getSharedHelper().hideBusyIndicator(Globals.getInstance().getEditActivity());
                    }

                    @Override
                    public void onCancel() {
                        imageBuffer.release();
                        globals.getSharedHelper().hideBusyIndicator(Globals.getInstance().getEditActivity());
                    }
                });
            }

            @Override
            public void onCancel(ViewEngine.TaskCancelType cancelType, String panelName, Object callerContext) {
                globals.getSharedHelper().hideBusyIndicator(Globals.getInstance().getEditActivity());
            }
        });
    }

    /**
     * The edit session is fetched on the calling thread, while the pixel copy and state update run
     * on AsyncTask's shared thread pool.
     */
    private void applyOrientationAsync() {
        long curImageId = StatusManager.getInstance().getImageId();
        final EditSession editSession = (EditSession) StatusManager.getInstance().getEditSession(curImageId);
        class OrientationTask extends AsyncTask<Void, Void, Void> {

            protected Void doInBackground(Void... voids) {
                // The source is the session's current image, not a ViewEngine render, and it is
                // oriented by the viewer's orientation as read when the task runs.
                ImageBuffer srcImageBuffer = editSession.getCurrentImage().getImageBuffer();
                UIImageOrientation newOrientation = flipRotateViewer.imageState.orientation;
                final ImageBuffer dstImageBuffer = new ImageBuffer();
                dstImageBuffer.copyWithOrientation(srcImageBuffer, newOrientation);
                ImageState newState = ImageState.builder().setImageId(curImageId).setWidth(dstImageBuffer.getWidth()).setHeight(dstImageBuffer.getHeight()).setOrientation(UIImageOrientation.ImageRotate0).setFaces((List<VenusHelper.FaceData>) null).setFaceCount(-2).setPanel(StatusManager.Panel.PANEL_FLIP_ROTATE).build();
                ((EditSession) StatusManager.getInstance().getEditSession(curImageId)).updateState(newState, dstImageBuffer);
                // Released right after updateState, on the background thread.
                dstImageBuffer.release();
                return null;
            }

            /**
             * Runs on the main thread once the background pass is done and continues into the
             * usual render-and-apply path.
             */
            protected void onPostExecute(Void nada) {
                applyOrientation();
            }
        }
        new OrientationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBufferChanged(ImageLoader.BufferName bufferName, Long bufferGID) {
        if (bufferName == ImageLoader.BufferName.curView) {
            // Unregistering first makes this a one-shot reply to the click that registered it.
            StatusManager.getInstance().removeBufferListener(this);

            globals.getSharedHelper().hideBusyIndicator(getActivity());
            // Turns auto-apply back on, which lets onButtonClick accept the next click.
            setInteractionEnabled(false);
            if (flipRotateViewer != null && flipRotateViewer.imageState != null) {
                // Enum identity comparison. With Rotate0 captured, one clockwise click gives
                // Rotate90 and enables Apply; three more bring back Rotate0 and disable it. With
                // nothing captured, any non-null orientation enables it.
                setButtonEnabled(ButtonType.APPLY, !(initialOrientation == flipRotateViewer.imageState.orientation));
            }
        }
    }


    /**
     * Converts the dimension resource to pixels for whoever sizes this panel.
     */
    public int getPanelHeight() {
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }

    /**
     * Must be called before any click or Apply: onButtonClick, applyOrientation and the background
     * task read its imageState without a null check.
     */
    public void setFlipRotateViewer(FlipRotateViewer v) {
        flipRotateViewer = v;
    }

    /**
     * One listener serves all four buttons; onButtonClick tells them apart by id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick(v);
        }
    };

    private void onButtonClick(View v) {
        // Auto-apply acts as a pending flag: while it is off a preview is still on its way, and
        // the click is dropped.
        if (StatusManager.getInstance().isAutoApply()) {

            StatusManager.getInstance().setAutoApply(false);

            // The starting value is overwritten in every branch; any id other than the first three
            // maps to a vertical flip.
            ImageDao.OrientationOperation operation = ImageDao.OrientationOperation.ROTATE_CLOCKWISE;
            int id = v.getId();
            if (id == R.id.rotateClockwiseBtn) {
                operation = ImageDao.OrientationOperation.ROTATE_CLOCKWISE;
            } else if (id == R.id.rotateCounterclockwiseBtn) {
                operation = ImageDao.OrientationOperation.ROTATE_COUNTER_CLOCKWISE;
            } else if (id == R.id.flipHorizontalBtn) {
                operation = ImageDao.OrientationOperation.FLIP_HORIZONTAL;
            } else {
                operation = ImageDao.OrientationOperation.FLIP_VERTICAL;
            }

            // Passing true keeps auto-apply off; onBufferChanged passes false to turn it back on.
            setInteractionEnabled(true);
            // The listener is added before the state change below, so the buffer produced for that
            // change reaches onBufferChanged.
            StatusManager.getInstance().addBufferListener(this);
            globals.getSharedHelper().showBusyIndicator(getActivity());

            // Size, faces and face index are copied unchanged from the viewer's state; only the
            // orientation differs in the preview.
            final long imageId = flipRotateViewer.imageState.imageId;
            final UIImageOrientation originOrientation = flipRotateViewer.imageState.orientation;
            final long originWidth = flipRotateViewer.imageState.width;
            final long originHeight = flipRotateViewer.imageState.height;

            UIImageOrientation newOrientation = computeOrientation(originOrientation, operation);
            List<VenusHelper.FaceData> originFaces = flipRotateViewer.imageState.faces;
            int faceCount = flipRotateViewer.imageState.faceIndex;
            ImageState imageState = ImageState.builder().setImageId(imageId).setWidth(originWidth).setHeight(originHeight).setOrientation(newOrientation).setFaces(originFaces).setFaceCount(faceCount).setPanel(StatusManager.Panel.PANEL_FLIP_ROTATE).build();
            // The property notification follows the state update; the pixels stay untouched until
            // Apply.
            StatusManager.getInstance().setImageState(imageState);
            StatusManager.getInstance().notifyPropertyChanged(StatusManager.IMAGE_PROPERTY.ORIENTATION_ATTRIBUTE);
        }
    }

    /**
     * The meaning is inverted: enabling interaction turns auto-apply off, and disabling it turns
     * auto-apply back on.
     */
    public void setInteractionEnabled(Boolean enable) {
        StatusManager.getInstance().setAutoApply(!enable);
    }

    /**
     * Picks one of four tables; any operation other than the three tested falls through to a
     * horizontal flip.
     */
    private UIImageOrientation computeOrientation(UIImageOrientation origin, ImageDao.OrientationOperation op) {
        if (op == ImageDao.OrientationOperation.ROTATE_CLOCKWISE) {
            return rotateClockwise(origin);
        } else if (op == ImageDao.OrientationOperation.ROTATE_COUNTER_CLOCKWISE) {
            return rotateCounterClockwise(origin);
        } else if (op == ImageDao.OrientationOperation.FLIP_VERTICAL) {
            return flipVertical(origin);
        } else {
            return flipHorizontal(origin);
        }
    }

    /**
     * A clockwise quarter turn over eight orientations. The plain ones cycle Rotate0, 90, 180,
     * 270, and the flipped ones cycle FlipHorizontal, Rotate270AndFlipHorizontal, FlipVertical,
     * Rotate90AndFlipHorizontal, so four turns return to the start. Unknown counts as Rotate0, and
     * any other value gives null.
     */
    private UIImageOrientation rotateClockwise(UIImageOrientation origin) {
        if (origin == UIImageOrientation.ImageUnknownOrientation) {
            return rotateClockwise(UIImageOrientation.ImageRotate0);
        } else if (origin == UIImageOrientation.ImageRotate0) {
            return UIImageOrientation.ImageRotate90;
        } else if (origin == UIImageOrientation.ImageRotate90) {
            return UIImageOrientation.ImageRotate180;
        } else if (origin == UIImageOrientation.ImageRotate180) {
            return UIImageOrientation.ImageRotate270;
        } else if (origin == UIImageOrientation.ImageRotate270) {
            return UIImageOrientation.ImageRotate0;
        } else if (origin == UIImageOrientation.ImageFlipHorizontal) {
            return UIImageOrientation.ImageRotate270AndFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageRotate90AndFlipHorizontal) {
            return UIImageOrientation.ImageFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageFlipVertical) {
            return UIImageOrientation.ImageRotate90AndFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
            return UIImageOrientation.ImageFlipVertical;
        } else {
            return null;
        }
    }

    /**
     * Exact inverse of rotateClockwise: clockwise takes FlipHorizontal to
     * Rotate270AndFlipHorizontal, and this takes it back. Unknown counts as Rotate0, and other
     * values give null.
     */
    private UIImageOrientation rotateCounterClockwise(UIImageOrientation origin) {
        if (origin == UIImageOrientation.ImageUnknownOrientation) {
            return rotateCounterClockwise(UIImageOrientation.ImageRotate0);
        } else if (origin == UIImageOrientation.ImageRotate0) {
            return UIImageOrientation.ImageRotate270;
        } else if (origin == UIImageOrientation.ImageRotate90) {
            return UIImageOrientation.ImageRotate0;
        } else if (origin == UIImageOrientation.ImageRotate180) {
            return UIImageOrientation.ImageRotate90;
        } else if (origin == UIImageOrientation.ImageRotate270) {
            return UIImageOrientation.ImageRotate180;
        } else if (origin == UIImageOrientation.ImageFlipHorizontal) {
            return UIImageOrientation.ImageRotate90AndFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageRotate90AndFlipHorizontal) {
            return UIImageOrientation.ImageFlipVertical;
        } else if (origin == UIImageOrientation.ImageFlipVertical) {
            return UIImageOrientation.ImageRotate270AndFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
            return UIImageOrientation.ImageFlipHorizontal;
        } else {
            return null;
        }
    }

    /**
     * Pairs each value with one other, so flipping twice restores it: Rotate0 with FlipHorizontal,
     * Rotate90 with Rotate90AndFlipHorizontal, Rotate180 with FlipVertical, Rotate270 with
     * Rotate270AndFlipHorizontal.
     */
    private UIImageOrientation flipHorizontal(UIImageOrientation origin) {
        if (origin == UIImageOrientation.ImageUnknownOrientation) {
            return flipHorizontal(UIImageOrientation.ImageRotate0);
        } else if (origin == UIImageOrientation.ImageRotate0) {
            return UIImageOrientation.ImageFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageRotate90) {
            return UIImageOrientation.ImageRotate90AndFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageRotate180) {
            return UIImageOrientation.ImageFlipVertical;
        } else if (origin == UIImageOrientation.ImageRotate270) {
            return UIImageOrientation.ImageRotate270AndFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageFlipHorizontal) {
            return UIImageOrientation.ImageRotate0;
        } else if (origin == UIImageOrientation.ImageRotate90AndFlipHorizontal) {
            return UIImageOrientation.ImageRotate90;
        } else if (origin == UIImageOrientation.ImageFlipVertical) {
            return UIImageOrientation.ImageRotate180;
        } else if (origin == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
            return UIImageOrientation.ImageRotate270;
        } else {
            return null;
        }
    }

    /**
     * Also undoes itself, pairing Rotate0 with FlipVertical, Rotate90 with
     * Rotate270AndFlipHorizontal, Rotate180 with FlipHorizontal and Rotate270 with
     * Rotate90AndFlipHorizontal. For example, Rotate90 flipped vertically and then horizontally
     * gives Rotate270.
     */
    private UIImageOrientation flipVertical(UIImageOrientation origin) {
        if (origin == UIImageOrientation.ImageUnknownOrientation) {
            return flipVertical(UIImageOrientation.ImageRotate0);
        } else if (origin == UIImageOrientation.ImageRotate0) {
            return UIImageOrientation.ImageFlipVertical;
        } else if (origin == UIImageOrientation.ImageRotate90) {
            return UIImageOrientation.ImageRotate270AndFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageRotate180) {
            return UIImageOrientation.ImageFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageRotate270) {
            return UIImageOrientation.ImageRotate90AndFlipHorizontal;
        } else if (origin == UIImageOrientation.ImageFlipHorizontal) {
            return UIImageOrientation.ImageRotate180;
        } else if (origin == UIImageOrientation.ImageRotate90AndFlipHorizontal) {
            return UIImageOrientation.ImageRotate270;
        } else if (origin == UIImageOrientation.ImageFlipVertical) {
            return UIImageOrientation.ImageRotate0;
        } else if (origin == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
            return UIImageOrientation.ImageRotate90;
        } else {
            return null;
        }
    }
}

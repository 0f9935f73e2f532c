/*
 * Hosts a manual reshape editing panel: a drag on the image becomes a stroke that is handed to the
 * shared Venus helper, and the edited image is then reloaded in the viewer. Setup runs in
 * onActivityCreated, which finds the image viewer, starts the beautify session and wires the size
 * and undo/redo buttons. A press, then moves, then a release drive a floating mention view that
 * tracks the finger, and each release sends one stroke through startBeautify. Subclasses supply
 * the panel type and the beautify calls. Apply saves the effect, close reverts every edit, and
 * onDestroyView tears down listeners, the overlay and the helpers.
 */
package com.renvivel.ycf.widgetpool.panel.reshape;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.torletro.youperfect.jniproxy.ReshapePoint;
import com.torletro.youperfect.jniproxy.ReshapeStroke;
import com.google.common.base.Joiner;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.database.ImageDatabase;
import com.renvivel.ycf.kernelctrl.DianaHelper;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.TouchGestureManager;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ViewSpaceConverter;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceGroup;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;

public abstract class ReshapePanelBase extends BaseEffectFragment
{
    protected int titleResId = 0;
    /**
     * Brush size as an index into levelDiameters; it starts at 3 and is only ever set to 1 through
     * 5, so index 0 of the table is never read.
     */
    private int sizeLevel = 3;
    /**
     * Base diameters for levels 1 to 5, measured against a 1080-pixel-wide container; showMention
     * scales them to the real overlay width.
     */
    private int[] levelDiameters = { 0, 80, 120, 182, 220, 280 };

    private View sizeLevel1Button;
    private View sizeLevel2Button;
    protected View sizeLevel4Button;
    private View sizeLevel3Button;
    private View sizeLevel5Button;
    private View mentionView;
    private RelativeLayout.LayoutParams mentionLayoutParams;
    protected View redoButton;
    protected View undoButton;
    private ViewGroup overlayContainer;

    /**
     * Runs when a mention fade finishes. It hides the view only when no drag is in progress,
     * because a drag that began during the fade must keep the indicator visible. Alpha goes back
     * to 1 so the next show starts fully opaque.
     */
    private Animator.AnimatorListener mentionAnimListener = new ViewAnimationUtils.EmptyAnimatorListener()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            if (mentionView != null)
            {
                if (!isDragging)
                {
                    mentionView.setVisibility(View.INVISIBLE);
                }

                mentionView.setAlpha(1.0f);
            }
        }
    };

    /**
     * Combines the three gesture callbacks so that one object can be registered for move, press
     * and release together.
     */
    private interface GestureListener extends TouchGestureManager.OnMoveListener, TouchGestureManager.OnPressListener, TouchGestureManager.OnReleaseListener
    {
    };
    
    protected abstract StatusManager.Panel getPanelType();
    protected abstract void startBeautify(ReshapeStroke points, VenusHelper.EffectCallback<Boolean> callback);
    protected abstract void resetBeautify();
    protected abstract BestFaceGroup getBestFacePanel();
    protected abstract void onBeautifyReady();

    protected VenusHelper venusHelper;
    protected DianaHelper dianaHelper;
    protected ImageViewer imageViewer;
    /**
     * Checked in releaseViews to decide whether compare mode must be left; initViews resets it to
     * false.
     */
    private Boolean applyPending = false;

    /**
     * Counts edits, not undo position: any nonzero edit count in the Venus helper means there is
     * something to apply or compare.
     */
    protected boolean hasChanges()
    {
        return venusHelper.getEditCount() != 0;
    }

    /**
     * Shared result handler for strokes and undo/redo. On success it refreshes the undo, redo and
     * compare buttons, enables apply only when edits exist, reloads the current view without
     * clearing it, drops the fastBg and cachedImage buffers, and hides the busy indicator. Cancel
     * only hides the indicator, while error also enables both apply and close.
     */
    protected VenusHelper.EffectCallback<Boolean> venusCallback = new VenusHelper.EffectCallback<Boolean>()
    {

        @Override
        public void onComplete(Boolean Result)
        {
            updateUndoRedoState();
            setButtonEnabled(ButtonType.APPLY, hasChanges());
            setButtonEnabled(ButtonType.CLOSE, true);
            refreshCurView(false);
            clearBuffers();
            finishEffectSession();
        }

        @Override
        public void onCancel()
        {
            finishEffectSession();
        }

        @Override
        public void onError(Exception ex)
        {
            finishEffectSession();
            setButtonEnabled(ButtonType.APPLY, true);
            setButtonEnabled(ButtonType.CLOSE, true);
        }

    };

    /**
     * Forces the viewer to rebuild its curView buffer through the viewer task role; clear is
     * passed on to the task, and onActivityCreated calls this with true while completed edits pass
     * false. Nothing happens while there is no viewer.
     */
    public void refreshCurView(boolean clear)
    {
        if (imageViewer != null)
        {
            // Reload current view
            ImageLoader.LoadParams param = new ImageLoader.LoadParams();
            param.forceReload = true;
            param.taskParams = new ViewEngine.TaskParams(ViewEngine.TaskRole.ROLE_SV_VIEWER);
            param.taskParams.clear = clear;
            imageViewer.reloadBuffer(ImageLoader.BufferName.curView, param);
        }
    }

    /**
     * Reloads fastBg and cachedImage with default load parameters so that stale copies of the
     * pre-edit image are not shown.
     */
    public void clearBuffers()
    {
        if (imageViewer != null)
        {
            // Clear fastBg
            ImageLoader.LoadParams param = new ImageLoader.LoadParams();
            param.forceReload = true;
            imageViewer.reloadBuffer(ImageLoader.BufferName.fastBg, new ImageLoader.LoadParams());

            // Clear cachedImage
            imageViewer.reloadBuffer(ImageLoader.BufferName.cachedImage, new ImageLoader.LoadParams());
        }
    }

    /**
     * Caches the shared Venus and Diana helpers from Globals. When a bottom toolbar exists, its
     * hide listener is attached to the panel layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_beautifier_general, container, false);
        venusHelper = globals.getVenusHelper();
        dianaHelper = globals.getDianaHelper();
        if (bottomToolBar != null)
        {
            panelView.addOnLayoutChangeListener(bottomToolBar.hideOnLayoutListener);
        }
        return panelView;
    }

    /**
     * initViews must run first, because it looks up the size buttons that bindSizeLevelClicks
     * attaches listeners to. The bottom bar is hidden and the current view is reloaded with
     * clearing after the base setup.
     */
    @Override
    public void onActivityCreated(Bundle savedState)
    {
        initViews();
        bindSizeLevelClicks();
        super.onActivityCreated(savedState);

        hideBottomBar();
        StatusManager.getInstance().notifyPostAction();
        refreshCurView(true);
        clearBuffers();

    }

    /**
     * Apply and close stay disabled until the first completed edit, which venusCallback triggers.
     */
    protected void initViews()
    {

        setupPanel(SliderMode.SLIDER_IN_PANEL, ButtonMode.BTN_SHOW, ButtonMode.BTN_HIDE);
        showTopToolBar(this, titleResId);
        panelView.findViewById(R.id.panel_manual_reshape).setVisibility(View.VISIBLE);

        setButtonEnabled(ButtonType.APPLY, false);
        setButtonEnabled(ButtonType.CLOSE, false);

        // The image viewer is not held by this fragment. It is taken from the current managed
        // fragment's session callbacks, and the first live entry that is an ImageViewer is used.
        // The helper setup below reads imageViewer, so this search has to come first.
        ManagedFragment fm = globals.stateHolder.getCurrent().get();
        Collection<WeakReference<SessionListener>> list = fm.getCallbacks();

        if (list != null)
            for (WeakReference<SessionListener> cb : list)
            {
                SessionListener listener = cb.get();
                if (listener != null && listener instanceof ImageViewer)
                {
                    imageViewer = (ImageViewer) listener;
                    break;
                }
            }

        // Register Venus Helper
        initVenusHelper();
        // Register Diana Helper
        initDianaHelper();
        // Cleared on every init so that a new panel session never exits compare mode left over
        // from an earlier one.
        applyPending = false;

        // Size Buttons
        sizeLevel1Button = panelView.findViewById(R.id.reshapeSizeLevel1);
        sizeLevel2Button = panelView.findViewById(R.id.reshapeSizeLevel2);
        sizeLevel3Button = panelView.findViewById(R.id.reshapeSizeLevel3);
        sizeLevel4Button = panelView.findViewById(R.id.reshapeSizeLevel4);
        sizeLevel5Button = panelView.findViewById(R.id.reshapeSizeLevel5);

        // init Undo/Redo button
        initUndoRedoButtons();
        // update button state
        updateUndoRedoState();
    }
    
    /**
     * The face-reshape flag is read once here, from the panel that is active when the view is
     * built, and is reused for every later undo and redo. Both actions report through
     * venusCallback, so buttons and buffers refresh as they do after a stroke.
     */
    private void initUndoRedoButtons()
    {
    	final boolean isFaceReshape = StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_FACE_RESHAPE;
        undoButton = panelView.findViewById(R.id.EditViewUndoBtn);
        redoButton = panelView.findViewById(R.id.EditViewRedoBtn);
        
        View.OnClickListener cmd = new View.OnClickListener()
        {
            @Override
            public void onClick(View target)
            {
            	 venusHelper.undo(isFaceReshape,venusCallback);
            }

        };
        undoButton.setOnClickListener(cmd);
        
        cmd = new View.OnClickListener()
        {
            @Override
            public void onClick(View target)
            {
            	 venusHelper.redo(isFaceReshape, venusCallback);
            }
        };
        redoButton.setOnClickListener(cmd);
    }



    protected void updateUndoRedoState()
    {
    	// Update Undo/Redo and compare buttons
        undoButton.setEnabled(venusHelper.canUndo());
        redoButton.setEnabled(venusHelper.canRedo());
        compareButton.setEnabled(hasChanges());
    }

    /**
     * Points the Diana helper at the found viewer and refreshes it.
     */
    private void initDianaHelper()
    {
        dianaHelper.setView(imageViewer);
        dianaHelper.refresh();
    }

    /**
     * Shows the busy indicator and loads the original image buffer at scale 1.0 for the beautify
     * session. Each callback path releases the buffer. A false result throws, so the panel never
     * continues on a failed init. On success onBeautifyReady lets the subclass prepare before the
     * indicator is hidden.
     */
    protected void initVenusHelper()
    {
        Log.debug("BC_LOG", "[initVenusHelper]");
        long imageID = imageViewer.imageInfo.imageId;

        prepareEffectSession();
        
        Globals.logWithStack("[ReshapePanel][initVenusHelper] getOriginalBuffer enter imageID:" + imageID);
        final ImageBuffer buffer = ViewEngine.getInstance().getOriginalBuffer(imageID, 1.0, null);
        Globals.logWithStack("[ReshapePanel][initVenusHelper] getOriginalBuffer leave");

        Log.debug("BC_LOG", "[initVenusHelper] initBeautify");
        venusHelper.initBeautify(buffer, imageViewer, new VenusHelper.EffectCallback<Boolean>()
        {
            @Override
            public void onComplete(Boolean result)
            {
                buffer.release();
                if (!result)
                {
                    Log.debug("BC_LOG", "[initVenusHelper] mVenusHelper.initBeautify fail");
                    throw new RuntimeException("UNEXPECTED ERROR: mVenusHelper.initBeautify fail");
                }

                onBeautifyReady();
                finishEffectSession();
            }

            @Override
            public void onCancel()
            {
                Log.debug("BC_LOG", "[initVenusHelper] mVenusHelper.initBeautify has been canceled unexpectedly");
                buffer.release();
                finishEffectSession();
            }

            @Override
            public void onError(Exception ex)
            {
                buffer.release();
                finishEffectSession();
            }
        });
    }

    /**
     * The overlay view is created once, lazily, and added to the lobbyViewerLayout of the activity
     * window, so it can float above the panel. Later calls reuse it.
     */
    private void showMention()
    {
        if (mentionView == null)
        {
            Activity act = getActivity();
            Window window = act.getWindow();
            View decorView = window.getDecorView();
            overlayContainer = (ViewGroup) decorView.findViewById(R.id.lobbyViewerLayout);
            mentionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mentionView = View.inflate(globals.getApplicationContext(), R.layout.reshape_mention_layout, null);
            overlayContainer.addView(mentionView);
        }

        mentionView.setRotation(270);

        // Cancels any fade still running so it cannot hide the view that is about to be shown.
        mentionView.animate().cancel();

        mentionView.setAlpha(1.0f);
        // Size the mention by the selected level, scaled to the container width
        mentionLayoutParams.width = (int) ((double) 1.5f * levelDiameters[sizeLevel] * overlayContainer.getWidth() / 1080);
        mentionLayoutParams.height = mentionLayoutParams.width;

        // Centres the indicator in the overlay, using the new size rather than the view's current
        // measured size.
        mentionView.setX((overlayContainer.getWidth() - mentionLayoutParams.width) / 2);
        mentionView.setY((overlayContainer.getHeight() - mentionLayoutParams.height) / 2);

        mentionView.setLayoutParams(mentionLayoutParams);

        mentionView.setVisibility(View.VISIBLE);

        // Keeps the indicator visible for 700 ms, then fades it over 200 ms; mentionAnimListener
        // hides it at the end.
        mentionView.animate().alpha(0.0f).setDuration(200).setStartDelay(700).setListener(mentionAnimListener);
    }

    /**
     * True from the first move event until release. It keeps the mention visible and blocks size
     * changes while a stroke is being drawn.
     */
    private boolean isDragging = false;

    /**
     * Turns one touch gesture into one stroke. Each move updates pressPoint with the image-space
     * position and lastPoint with the screen position, and release builds the stroke from
     * pressPoint to the release point. The points are reused across gestures rather than allocated
     * per event.
     */
    protected GestureListener gestureListener = new GestureListener()
    {
        private ReshapePoint pressPoint = new ReshapePoint();

        private ReshapePoint movePoint = new ReshapePoint();

        private PointF lastPoint = new PointF(0.0f, 0.0f);

        private ReshapePoint releasePoint = new ReshapePoint();

        @Override
        public void onMove(float x, float y)
        {
            // The drag flag is set before the fade is cancelled so that a fade ending now will not
            // hide the view.
            isDragging = true;
            mentionView.animate().cancel();
            imageViewer.setFeaturePtVisibility(false);
            toImageSpace(x, y, pressPoint);
            moveMention((int) x, (int) y, null);
            lastPoint.x = x;
            lastPoint.y = y;
            return;
        }

        @Override
        public void onPress(float x, float y)
        {
            // The press stores its image-space point in movePoint; the stroke start is taken from
            // pressPoint, which onMove writes.
            moveMention((int) x, (int) y, lastPoint);
            toImageSpace(x, y, movePoint);
            return;
        }

        @Override
        public void onRelease(float x, float y)
        {
            isDragging = false;
            toImageSpace(x, y, releasePoint);

            // Rotates the indicator to point from the last move position to the release position.
            moveMention((int) x, (int) y, lastPoint);

            // Fades the indicator after 400 ms, shorter than the 700 ms used for size changes.
            mentionView.animate().alpha(0.0f).setDuration(200).setStartDelay(400).setListener(mentionAnimListener);

            // The stroke carries the brush level, not the pixel diameter.
            ReshapeStroke stroke = new ReshapeStroke(pressPoint, releasePoint, sizeLevel);

            startBeautify(stroke, venusCallback);
        }

        /**
         * Converts a screen coordinate to an image coordinate and stores it in result.
         */
        private ReshapePoint toImageSpace(float screenX, float screenY, ReshapePoint result)
        {

            // Scale point from screen space to image space based on image size
            ViewSpaceConverter.ViewSpaceOffset so = imageViewer.convert(screenX, screenY, false);
            // The converter returns fractional coordinates, which are multiplied by the current
            // image size; for example, pointX 0.25 on a 4000-pixel-wide image gives x = 1000.
            float px = so.pointX * imageViewer.getCurImageInfo().width;
            float py = so.pointY * imageViewer.getCurImageInfo().height;

            result.setX(px);
            result.setY(py);

            return result;
        }
    };

    /**
     * Centres the mention on the touch point using its measured size. With no reference point, the
     * view is centred on its own pivot and the arrow is hidden, and the rotation is left as it
     * was. With one, the view rotates to the direction of travel.
     */
    public void moveMention(int x, int y, PointF pressPoint)
    {
        mentionView.setVisibility(View.VISIBLE);

        mentionView.setX(x - mentionView.getWidth() / 2);
        mentionView.setY(y - mentionView.getHeight() / 2);

        if (pressPoint == null)
        {
            mentionView.setPivotX(mentionView.getWidth() / 2);
            mentionView.setPivotY(mentionView.getHeight() / 2);
            mentionView.findViewById(R.id.reshapeArrow).setVisibility(View.INVISIBLE);
        }
        else
        {

            // atan2 returns radians from the reference point to the current point, and the next
            // two lines convert them to degrees; a move from (100,100) to (200,200) gives π/4, or
            // 45 degrees.
            double rotateDeg = Math.atan2((y - pressPoint.y), (x - pressPoint.x));

            rotateDeg *= 180.0d;
            rotateDeg /= Math.PI;

            mentionView.setRotation((float) rotateDeg);
            mentionView.findViewById(R.id.reshapeArrow).setVisibility(View.VISIBLE);
        }
        mentionView.invalidate();
    }

    /**
     * Shared by all five size buttons. A view that is not one of them falls back to level 3. The
     * mention is shown with the new size before selection moves to the clicked button.
     */
    private View.OnClickListener sizeLevelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // prevent selection / deselection while dragging
            if (isDragging) return;

            // prevent duplicate selection
            if (view.isSelected()) return;

            // Get the select size
            if (view == sizeLevel1Button) sizeLevel = 1;
            else if (view == sizeLevel2Button) sizeLevel = 2;
            else if (view == sizeLevel3Button) sizeLevel = 3;
            else if (view == sizeLevel4Button) sizeLevel = 4;
            else if (view == sizeLevel5Button) sizeLevel = 5;
            else
            {
                sizeLevel = 3;
            }
            // Show the size mention icon
            showMention();
            // Unselect all buttons
            sizeLevel1Button.setSelected(false);
            sizeLevel2Button.setSelected(false);
            sizeLevel3Button.setSelected(false);
            sizeLevel4Button.setSelected(false);
            sizeLevel5Button.setSelected(false);
            // select the clicked button
            view.setSelected(true);
        }
    };
    
    public int getPanelHeight()
    {
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }

    /**
     * Order matters: the viewer transform is reset and curView reloaded while imageViewer is still
     * set, and only then is the field cleared. Apply is disabled and close enabled for the next
     * panel. The Venus helper is shared, so it is only detached from the viewer, while the Diana
     * helper is released.
     */
    protected void releaseViews()
    {
        if (overlayContainer != null)
        {
            overlayContainer.removeView(mentionView);
        }

        mentionView = null;
        mentionLayoutParams = null;

        setButtonEnabled(ButtonType.APPLY, false);
        setButtonEnabled(ButtonType.CLOSE, true);
        clearListeners();

        panelView = null;

        // Assumes that the viewer found in initViews is a PanZoomViewer.
        PanZoomViewer panZoomViewer = (PanZoomViewer) imageViewer;
        panZoomViewer.resetTransform();

        ImageLoader.LoadParams param = new ImageLoader.LoadParams();
        param.forceReload = true;
        imageViewer.reloadBuffer(ImageLoader.BufferName.curView, param);
        imageViewer = null;

        if (applyPending)
        {
            EditViewActivity activity = globals.getEditActivity();
            if (activity != null)
                activity.exitCompareMode();
            applyPending = false;
        }

        releaseVenusHelper();
        releaseDianaHelper();
    }

    /**
     * Detaches the viewer but keeps the shared helper instance, which onClose and other panels
     * still use.
     */
    private void releaseVenusHelper()
    {
        if (venusHelper != null)
        {
            venusHelper.setViewer(null);
        }
    }

    /**
     * Releases the helper and nulls the field, so later onClose calls skip the Diana reset.
     */
    private void releaseDianaHelper()
    {
        if (dianaHelper != null)
        {
            dianaHelper.setView(null);
            dianaHelper.release();
            dianaHelper = null;
        }
    }

    /**
     * unbindListeners runs before releaseViews because it needs mentionView, which releaseViews
     * sets to null.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        unbindListeners();
        releaseViews();
    }

    /**
     * Assumes initViews has already assigned the five buttons.
     */
    protected void bindSizeLevelClicks()
    {
        sizeLevel1Button.setOnClickListener(sizeLevelClickListener);
        sizeLevel2Button.setOnClickListener(sizeLevelClickListener);
        sizeLevel3Button.setOnClickListener(sizeLevelClickListener);
        sizeLevel4Button.setOnClickListener(sizeLevelClickListener);
        sizeLevel5Button.setOnClickListener(sizeLevelClickListener);
    }

    @Override
    protected void onCompareStart()
    {
        if (editViewActivity != null)
        {
            editViewActivity.enterCompareMode();
        }
    }

    @Override
    protected void onCompareEnd()
    {
    	if(editViewActivity != null)
    	{
    		editViewActivity.exitCompareMode();
    	}
    }

    /**
     * Restores the viewer's ReshapeSet feature set and reactivates the PanZoomViewer state, then
     * removes the gesture listener from all three gesture lists that a subclass may have joined.
     */
    private void unbindListeners()
    {

        StatusManager.getInstance().addFeatureSet(ImageViewer.FeatureSets.ReshapeSet);
        // Unbind compare button
        if (compareButton != null)
        {
            compareButton.setOnTouchListener(null);
        }

        // Detach mention animation listener
        if (mentionView != null)
        {
            mentionView.animate().setListener(null);
        }

        globals.stateHolder.activate(PanZoomViewer.instanceId);

        TouchGestureManager.getInstance().removeMoveListener(gestureListener);
        TouchGestureManager.getInstance().removePressListener(gestureListener);
        TouchGestureManager.getInstance().removeReleaseListener(gestureListener);
    }

    /**
     * Ends the beautify session before saving, and removes the activity's undo/redo listeners.
     * Without a valid image id or viewer, it only logs and resets the toolbars. Otherwise it saves
     * the effect, building an ImageState from the viewer when none is stored. Success, failure and
     * cancel all log the undo/redo state and reset the toolbars.
     */
    private void applyReshape()
    {
    	resetBeautify();
        
    	// disable undo redo button
    	Globals.getInstance().getEditActivity().setUndoRedoListeners(null, null);
    	
        long imageID = StatusManager.getInstance().getImageId();
        PanZoomViewer v = (PanZoomViewer) getActivity().findViewById(R.id.panZoomViewer);
        if (ImageDatabase.ImageIdChecker.isValid(imageID) && v != null)
        {
            ImageState state = StatusManager.getInstance().getImageStateInfo(v.imageInfo.imageId);
            if (null == state)
            {
                state = ImageState.builder().setImageId((v.imageInfo.imageId))
                        .setWidth(v.imageInfo.width)
                        .setHeight(v.imageInfo.height)
                        .setOrientation(v.imageInfo.orientation)
                        .setMirror(v.imageInfo.mirror)
                        .setAspectRatio(v.imageInfo.aspectRatio)
                        .setPanel(getPanelType())
                        .build();
            }

            venusHelper.saveEffect(state, getPanelType(), getBestFacePanel(), new CompletionCallback()
            {
                @Override
                public void onSuccess()
                {
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }

                @Override
                public void onFailure()
                {
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }

                @Override
                public void onCancel()
                {
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }
            });
        }
        else
        {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Reshape: Apply fail: imageID: ", imageID)));
            resetToolBars();
        }
    }

    /**
     * For images that report photo quality, the edits are first applied to the original;
     * applyReshape runs only on success. Error or cancel clear the large-photo failure preference
     * and do not call applyReshape.
     */
    @Override
    public void onApply(ToolBarHost toolBarHost)
    {
        if (StatusManager.getInstance().isPhotoQuality(imageViewer.imageInfo.imageId))
        {
            venusHelper.applyToOriginal(new VenusHelper.EffectCallback<Boolean>()
            {
                @Override
                public void onComplete(Boolean result)
                {
                    applyReshape();
                }

                @Override
                public void onError(Exception ex)
                {
                    Log.debug("BC_LOG", "[applyEffect] mVenusHelper error");
                    PreferenceHelper.clearApplyLargePhotoFailed();
                }

                @Override
                public void onCancel()
                {
                    Log.debug("BC_LOG", "[applyEffect] mVenusHelper has been canceled unexpectedly");
                    PreferenceHelper.clearApplyLargePhotoFailed();
                }
            });
        }
        else
        {
            applyReshape();
        }
    }

    /**
     * Discards every edit, resets the Venus helper and drops the cached buffers. The Diana helper
     * is detached and reset but not released. Undo/redo listeners are cleared before the toolbars
     * reset.
     */
    @Override
    public void onClose()
    {
        if (venusHelper != null)
        {
            venusHelper.revertAll();
            venusHelper.resetState();

            // Clear fastBg
            imageViewer.reloadBuffer(ImageLoader.BufferName.fastBg, new ImageLoader.LoadParams());

            // Clear cachedImage
            imageViewer.reloadBuffer(ImageLoader.BufferName.cachedImage, new ImageLoader.LoadParams());
        }

        if (dianaHelper != null)
        {
            dianaHelper.setView(null);
            dianaHelper.reset();
        }
        
        // disable redo undo buttons
        Globals.getInstance().getEditActivity().setUndoRedoListeners(null, null);
        StatusManager.getInstance().logUndoRedoState();
        resetToolBars();
    }
    
    /**
     * Shows the indicator only when it is not already showing, so overlapping operations do not
     * stack indicators. finishEffectSession hides it whenever it is called.
     */
    protected void prepareEffectSession()
    {
    	if(!globals.getSharedHelper().isShowing())
    	{
    		globals.getSharedHelper().showBusyIndicator(globals.getEditActivity());
    	}
    }

	protected void finishEffectSession()
	{
		globals.getSharedHelper().hideBusyIndicator(globals.getEditActivity());
	}
}

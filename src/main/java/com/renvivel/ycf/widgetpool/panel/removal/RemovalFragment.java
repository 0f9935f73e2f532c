/*
 * Runs the removal panel of the photo editor around a shared ContentAwareFill engine. onCreateView
 * inflates the panel, gives touch input to the engine, makes this fragment its listener and starts
 * it; onDestroyView undoes those steps in reverse and then releases the views. onActivityCreated
 * finds the brush, erase, apply, compare and undo/redo views and attaches their handlers, and a
 * StatusManager busy listener switches their clickability while work runs. Applying takes the
 * engine's image buffer, may first write it into the current EditSession, then commits an
 * ImageState through StatusManager while a busy indicator is shown until a callback arrives.
 */
package com.renvivel.ycf.widgetpool.panel.removal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Joiner;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.database.ImageDatabase;
import com.renvivel.ycf.kernelctrl.ContentAwareFill;
import com.renvivel.ycf.kernelctrl.TouchGestureManager;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.FragmentRegistry;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.util.Arrays;

public class RemovalFragment extends BaseEffectFragment {

    /**
     * Taken from Globals in onCreateView; it stays null until then, so every method that uses it
     * needs the view to have been created.
     */
    private ContentAwareFill contentAwareFill = null;
    private RemovalStatusListener statusListener;
    private View undoRedoPanel;
    private View brushButton = null;
    private View eraseButton = null;
    private Button panelApplyButton = null;
    /**
     * Mirrors the last mode sent to the engine. It starts as ADD to match the brush button that
     * initViews selects, and setBrushMode compares against it to skip repeat requests.
     */
    private ContentAwareFill.brushMode brushMode = ContentAwareFill.brushMode.ADD_BRUSH_STATE;

    private class RemovalStatusListener implements StatusManager.BusyListener {
        @Override
        public void onBusyChanged(final boolean busy) {
            // StatusManager reports busy, so the flag is inverted: busy true makes the buttons
            // non-interactive.
            setButtonsInteractive(!busy);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // globals is fetched again on each view creation because releaseViews sets it to null when
        // the view is destroyed.
        globals = Globals.getInstance();
        contentAwareFill = globals.getContentAwareFill();
        this.panelView = inflater.inflate(R.layout.panel_removal, container, false);
        if (this.bottomToolBar != null) {
            this.panelView.addOnLayoutChangeListener(this.bottomToolBar.hideOnLayoutListener);
        }

        // Touch input is given to the engine before it starts, so gestures reach it from its first
        // frame.
        setPanZoomEnabled(true);
        contentAwareFill.setListener(this);
        contentAwareFill.start();
        return this.panelView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // initViews must run first: bindListeners attaches handlers to the views it finds and
        // registers the statusListener it creates.
        this.initViews();
        this.bindListeners();
        super.onActivityCreated(savedInstanceState);
        hideBottomBar();
    }

    /**
     * True moves the session to TouchGestureManager and attaches the engine's touch handling;
     * false gives the session back to PanZoomViewer and detaches it.
     */
    private void setPanZoomEnabled(final Boolean enabled) {
        final FragmentRegistry stateHolder = globals.stateHolder;
        if (enabled) {
            stateHolder.notifySessionChanged(TouchGestureManager.instanceId);
            contentAwareFill.attachTouch();
        } else {
            stateHolder.notifySessionChanged(PanZoomViewer.instanceId);
            contentAwareFill.detachTouch();
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void initViews() {
        setupPanel(BaseEffectFragment.SliderMode.SLIDER_NONE, BaseEffectFragment.ButtonMode.BTN_SHOW,
                   BaseEffectFragment.ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.common_Removal);

        StatusManager.getInstance().applyCropRect(4, 4, 0, 0, 4);

        this.statusListener = new RemovalStatusListener();
        brushButton = this.panelView.findViewById(R.id.removalPanelBrushBtn);
        eraseButton = this.panelView.findViewById(R.id.removalPanelEraseBtn);
        // The initial selection matches the ADD default held in brushMode.
        if ((brushButton != null) && (eraseButton != null)) {
            eraseButton.setSelected(false);
            brushButton.setSelected(true);
        }
        panelApplyButton = (Button) this.panelView.findViewById(R.id.removalPanelApply);

        // Apply starts disabled and stays so until setApplyEnabled turns it on.
        setButtonEnabled(BaseEffectFragment.ButtonType.APPLY, false);

        touching = false;

        undoRedoPanel = this.panelView.findViewById(R.id.UndoRedoPanel);
        if (undoRedoPanel != null) {
            undoRedoPanel.setVisibility(View.VISIBLE);

            // The activity owns undo/redo click handling; both views are handed to it and start
            // disabled until it updates them.
            if (editViewActivity != null) {
                final View undoView = this.panelView.findViewById(R.id.EditViewUndoBtn);
                final View redoView = this.panelView.findViewById(R.id.EditViewRedoBtn);

                if (undoView != null && redoView != null) {
                    undoView.setOnClickListener(editViewActivity.undoListener);
                    redoView.setOnClickListener(editViewActivity.redoListener);
                    editViewActivity.setUndoRedoViews(undoView, redoView);
                    undoView.setEnabled(false);
                    redoView.setEnabled(false);
                }
            }
        }
    }

    /**
     * Runs after unbindListeners in onDestroyView, because unbindListeners still reads panelView,
     * which is set to null here.
     */
    private void releaseViews() {
        setButtonEnabled(BaseEffectFragment.ButtonType.APPLY, false);
        clearListeners();
        this.panelView = null;
        statusListener = null;
        // If the compare button was still held, the activity is taken out of compare mode so it is
        // not left showing the original image.
        if (touching) {
            final EditViewActivity editViewActivity = globals.getEditActivity();
            if (editViewActivity != null) {
                editViewActivity.exitCompareMode();
            }
            touching = false;
        }
        // Cleared last because the touching branch above still reads globals.
        globals = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This must come before releaseViews, since setPanZoomEnabled reads globals, which
        // releaseViews sets to null.
        setPanZoomEnabled(false);
        contentAwareFill.setListener(null);
        contentAwareFill.stop();
        this.unbindListeners();
        this.releaseViews();
        StatusManager.getInstance().logUndoRedoState();
    }

    private void setBrushMode(final Boolean addBrush) {
        // Returns early when the requested mode is already current. For example, with brushMode
        // ADD and addBrush true, neither the engine nor the buttons change.
        if (((brushMode == ContentAwareFill.brushMode.ADD_BRUSH_STATE) && addBrush) ||
            ((brushMode == ContentAwareFill.brushMode.DEL_BRUSH_STATE) && !addBrush)) {
            return; // Same Mode
        }
        brushMode = addBrush ? ContentAwareFill.brushMode.ADD_BRUSH_STATE : ContentAwareFill.brushMode.DEL_BRUSH_STATE;
        contentAwareFill.setBrushMode(addBrush ? ContentAwareFill.brushMode.ADD_BRUSH_STATE : ContentAwareFill.brushMode.DEL_BRUSH_STATE);

        if ((this.brushButton != null) && (this.eraseButton != null)) {
            eraseButton.setSelected(!addBrush);
            brushButton.setSelected(addBrush);
        }
    }

    private void bindListeners() {
        StatusManager.getInstance().addBusyListener(this.statusListener);

        if (brushButton != null && eraseButton != null) {
            brushButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    setBrushMode(true);
                }
            });
            eraseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View arg0) {
                    setBrushMode(false);
                }
            });
        }

        if (panelApplyButton != null) {
            panelApplyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Applies only while the auto-apply flag is set, and clears the flag first. A
                    // second tap then does nothing until setApplyEnabled sets the flag again.
                    if (StatusManager.getInstance().isAutoApply()) {
                        StatusManager.getInstance().setAutoApply(false);
                        contentAwareFill.apply();
                    }
                }
            });
        }

        if (compareButton != null) {
            compareButton.setOnTouchListener(compareTouchListener);
        }
    }

    @Override
    protected void onCompareStart() {
        if(editViewActivity != null)
            editViewActivity.enterCompareMode();
    }

    @Override
    protected void onCompareEnd() {
        if(editViewActivity != null)
            editViewActivity.exitCompareMode();
    }

    private void unbindListeners() {
        StatusManager.getInstance().removeBusyListener(statusListener);

        if (brushButton != null) {
            brushButton.setOnClickListener(null);
        }
        if (eraseButton != null) {
            eraseButton.setOnClickListener(null);
        }

        if (compareButton != null) {
            compareButton.setOnTouchListener(null);
        }

        // Looks the apply button up again through panelView, so this must run while panelView is
        // still set.
        this.panelView.findViewById(R.id.removalPanelApply).setOnClickListener(null);
    }

    /**
     * Only the clickID "Apply" maps to a button; any other ID leaves the button unchanged.
     * autoApply is only ever written as true here, so passing false never clears the flag.
     */
    public void setApplyEnabled(final String clickID, final Boolean enabled, final Boolean autoApply) {
        if (this.panelView == null)
            return;
        Button applyButton = null;
        if (clickID.equals("Apply")) {
            applyButton = (Button) this.panelView.findViewById(R.id.removalPanelApply);
        }

        if (applyButton != null) {
            applyButton.setEnabled(enabled);
        }
        if (autoApply) {
            StatusManager.getInstance().setAutoApply(autoApply);
        }
    }

    private void setButtonsInteractive(final boolean interactive) {
        // Makes no change unless all four buttons exist.
        if ((this.brushButton == null) ||
            (this.eraseButton == null) ||
            (this.panelApplyButton == null) ||
            (this.compareButton == null)) {
            return;
        }
        // While the compare button is held (touching), its listener and clickability are left as
        // they are so the ongoing press is not cut off.
        if (interactive){
            this.compareButton.setOnTouchListener(compareTouchListener);
        }else if (!touching) {
            this.compareButton.setOnTouchListener(null);
        }

        if (!touching) {
            this.compareButton.setClickable(interactive);
        }
        // Brush, erase and apply stay clickable only when interactive and not touching. For
        // example, interactive true with touching true leaves all three unclickable and clears
        // their pressed state.
        if (!interactive || touching) {
            this.resetPressed(this.brushButton);
            this.resetPressed(this.eraseButton);
            this.resetPressed(this.panelApplyButton);
        }
        this.brushButton.setClickable(interactive && !touching);
        this.eraseButton.setClickable(interactive && !touching);
        this.panelApplyButton.setClickable(interactive && !touching);
    }

    private void resetPressed(final View view) {
        if (view.isPressed()) {
            view.setPressed(false);
        }
    }

    private void onApplyFinish() {
        Log.debug("BC_LOG", "onApplyFinishHandler()");

        // Hides the indicator that apply() showed before the commit began.
        Globals.getInstance().getSharedHelper().hideBusyIndicator(this.getActivity());

        this.resetToolBars();
    }


    @SuppressWarnings("ConstantConditions")
    public void apply() {
        // An invalid image ID, a preview ID of -1 or a missing viewer logs the IDs and returns
        // without resetting the toolbars.
        final long imageID = StatusManager.getInstance().getImageId();
        final long previewId = StatusManager.getInstance().getPreviewId();

        final PanZoomViewer editViewPanZoomViewer = (PanZoomViewer) getActivity().findViewById(R.id.panZoomViewer);

        if (!ImageDatabase.ImageIdChecker.isValid(imageID) || (previewId == -1) || editViewPanZoomViewer == null) {
            // useForNull keeps the Joiner from throwing if any piece of the message is null.
            String s = Joiner.on("").useForNull("null").join(Arrays.asList("Removal: Apply fail: imageID: ", imageID, " reverseImageID: ", previewId));
            Log.error("BC_LOG", s);
            return;
        }

        final ImageBuffer imageBuffer = contentAwareFill.getImageBuffer();

        // With no buffer the toolbars are still reset, so the panel ends without committing
        // anything.
        if (imageBuffer == null) { // no change
            resetToolBars();
            return;
        }

        // Only for a photo-quality image is the buffer first written into the current EditSession.
        if (StatusManager.getInstance().isPhotoQuality(editViewPanZoomViewer.imageInfo.imageId)) {
            applyResultToStatus(imageBuffer);
        }

        // Every callback branch hides this indicator and resets the toolbars: success does so
        // through onApplyFinish, while failure and cancel do it directly.
        Globals.getInstance().getSharedHelper().showBusyIndicator(this.getActivity());

        // Width and height come from the engine's buffer; orientation, faces and the selected face
        // come from the viewer's imageInfo.
        StatusManager.applyImageStateWithCallback(com.renvivel.ycf.kernelctrl.status.ImageState.builder()
                .setImageId(imageID)
                .setWidth(imageBuffer.getWidth())
                .setHeight(imageBuffer.getHeight())
                .setOrientation(editViewPanZoomViewer.imageInfo.orientation)
                .setFaces(editViewPanZoomViewer.imageInfo.faceList)
                .selectedFace(editViewPanZoomViewer.imageInfo.selectedFace)
                .setPanel(StatusManager.Panel.PANEL_REMOVAL)
                .build(), imageBuffer, new CompletionCallback() {

            @Override
            public void onSuccess() {
                // Status listeners are told the image was applied before the panel's UI is
                // restored.
                StatusManager.getInstance().notifyImageApplied();
                onApplyFinish();
            }

            @Override
            public void onFailure() {
                Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
                resetToolBars();
            }

            @Override
            public void onCancel() {
                Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
                resetToolBars();
            }
        });

    }

    @Override
    public void onApply(final ToolBarHost toolBarHost) {
        this.apply();
    }

    /**
     * Closing restores the toolbars without committing the engine's buffer.
     */
    public void onClose() {
        this.resetToolBars();
    }

    @Override
    protected void resetToolBars() {
        super.resetToolBars();
        // Once the base toolbars are restored, the activity looks up its undo/redo buttons again
        // and the undo/redo state is logged.
        final EditViewActivity editViewActivity = Globals.getInstance().getEditActivity();
        if (editViewActivity != null) {
            editViewActivity.findUndoRedoButtons();
            StatusManager.getInstance().logUndoRedoState();
        }
    }

    /**
     * Assumes the current image's state is an EditSession. If its latest state has no buffer,
     * initLatestState creates one so that updateState has something to overwrite at the latest
     * index.
     */
    private void applyResultToStatus(final ImageBuffer imageBuffer) {
        final long imageID = StatusManager.getInstance().getImageId();
        final EditSession imageState = (EditSession) StatusManager.getInstance().getImageState(imageID);

        if (imageState.getLatestState().getBuffer() == null) {
            imageState.initLatestState();
        }
        imageState.updateState(imageState.getLatestStateIndex(), imageBuffer);
    }

    @SuppressWarnings("ConstantConditions")
    public int getDefaultBrushSize() {
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }
}

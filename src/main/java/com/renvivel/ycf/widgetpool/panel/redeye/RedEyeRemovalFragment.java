/*
 * Runs the red-eye removal panel. Once the activity exists, it builds the panel, binds listeners
 * and flips redEyeOn from false to true, so the shared DianaHelper starts a preview with removal
 * on; the on-off button flips it again. Each helper call shows the busy indicator, and its
 * callback hides it. Apply takes a checked path through a separate RedEyeRemovalHelper when a
 * viewer and an image state exist, and the plain path otherwise; close cancels and then restores.
 * StatusManager busy changes switch button touch handling, and onDestroyView unbinds everything
 * before releasing the helper, the viewer and globals.
 */
package com.renvivel.ycf.widgetpool.panel.redeye;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.database.ImageDatabase;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.kernelctrl.DianaHelper;
import com.renvivel.ycf.kernelctrl.RedEyeRemovalHelper;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceDataCenter;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceGroup;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RedEyeRemovalFragment extends BaseEffectFragment {

    /**
     * Forwards StatusManager busy changes: buttons stop taking input while busy and take it again
     * when idle.
     */
    private class StatusListener implements StatusManager.BusyListener {
        @Override
        public void onBusyChanged(boolean isBusy) {
            updateTouchState(!isBusy);
        }
    }

    private StatusListener statusListener;
    protected ImageViewer viewer;
    private View redEyeButton = null;

    private DianaHelper dianaHelper = null;
    /**
     * The state last requested from the helpers; it also decides whether Apply is enabled once a
     * preview finishes.
     */
    private Boolean redEyeOn = false;

    /**
     * Hides the indicator shown by toggleRedEye. Success also refreshes the preview. Success and
     * failure enable Apply only while redEyeOn is true, and cancel leaves Apply as it was.
     */
    private DianaHelper.Callback dianaCallback = new DianaHelper.Callback() {
        @Override
        public void onSuccess() {
            Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
            dianaHelper.refreshPreview();
            setButtonEnabled(ButtonType.APPLY, redEyeOn);
        }

        @Override
        public void onFailure() {
            Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
            setButtonEnabled(ButtonType.APPLY, redEyeOn);
        }

        @Override
        public void onCancel() {
            Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // globals is set here and cleared at the end of releasePanel.
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_red_eye_removal, container, false);

        if (bottomToolBar != null) {
            panelView.addOnLayoutChangeListener(bottomToolBar.hideOnLayoutListener);
        }

        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initPanel must come first, because it creates statusListener and finds redEyeButton,
        // which bindListeners then registers and wires.
        initPanel();
        bindListeners();
        super.onActivityCreated(savedInstanceState);
        hideBottomBar();
        StatusManager.getInstance().notifyPostAction();

        // initPanel left redEyeOn false, so this toggle turns removal on as soon as the panel
        // opens and marks the button selected.
        if (redEyeButton != null) {
            toggleRedEye();
            redEyeButton.setSelected(redEyeOn);
        }
    }

    private void initPanel() {
        setupPanel(SliderMode.SLIDER_NONE, ButtonMode.BTN_SHOW, ButtonMode.BTN_SHOW);
        showTopToolBar(this, R.string.bottomToolBar_red_eye);
        statusListener = new StatusListener();

        redEyeButton = panelView.findViewById(R.id.redEyeRemovalBtnOnOff);

        // The DianaHelper comes from Globals and is attached to the pan-zoom viewer;
        // releaseDianaHelper detaches and drops it. Apply stays off until a preview callback
        // enables it.
        dianaHelper = Globals.getInstance().getDianaHelper();
        dianaHelper.attachView(getActivity().findViewById(R.id.panZoomViewer));
        dianaHelper.initialize();
        setButtonEnabled(ButtonType.APPLY, false);

        // Takes the first live ImageViewer among the current fragment's session listeners,
        // skipping cleared references. If none is found, viewer stays null, the eye feature set
        // and redraw are skipped, and applyCurrent uses the plain path.
        ManagedFragment managedFragment = globals.stateHolder.getCurrent().get();
        Collection<WeakReference<SessionListener>> listeners = managedFragment.getCallbacks();
        if (listeners != null) {
            for (WeakReference<SessionListener> ref : listeners) {
                SessionListener l = ref.get();
                if (l != null && l instanceof ImageViewer) {
                    viewer = (ImageViewer) l;
                    break;
                }
            }
        }
        if (viewer != null) {
            viewer.setFeatureSet(ImageViewer.FeatureSets.EyeSet);

            // redraw image
            ImageLoader.BufferParams parm = new ImageLoader.BufferParams();
            parm.refresh = true;
            viewer.reloadBuffer(ImageLoader.BufferName.curView, parm);
        }

        redEyeOn = false;
        touching = false;
    }

    @Override
    protected void setFineTuneSelected(boolean e) {
        super.setFineTuneSelected(e);
        if (viewer != null) {
            viewer.setFeaturePtVisibilityAndUpdate(e);
        }
    }

    /**
     * If viewer is set, eye feature editing is turned off, the view transform is reset and the
     * buffer is redrawn before viewer is dropped.
     */
    private void releasePanel() {
        // Order matters: the Apply button and helper go first, and globals is cleared last because
        // the compare-mode exit below still reads it.
        setButtonEnabled(ButtonType.APPLY, false);
        releaseDianaHelper();
        clearListeners();

        this.panelView = null;
        statusListener = null;

        StatusManager.getInstance().addFeatureSet(ImageViewer.FeatureSets.EyeSet);
        if (viewer != null) {
            viewer.setFeatureEditEnabled(false);
            ((PanZoomViewer) viewer).resetTransform();

            // redraw image
            ImageLoader.BufferParams parm = new ImageLoader.BufferParams();
            parm.refresh = true;
            viewer.reloadBuffer(ImageLoader.BufferName.curView, parm);
            viewer = null;
        }

        redEyeOn = false;

        // If the compare button is still held, the activity is taken out of compare mode and
        // touching is cleared.
        if (touching) {
            final EditViewActivity eva = (globals).getEditActivity();
            if (eva != null) {
                eva.exitCompareMode();
            }
            touching = false;
        }
        globals = null;
    }

    @Override
    public void onDestroyView() {
        // unbindListeners runs first because it removes the busy listener through statusListener,
        // which releasePanel then sets to null.
        super.onDestroyView();
        unbindListeners();
        releasePanel();
    }

    private void toggleRedEye() {
        // The busy indicator shown here is hidden by dianaCallback in every outcome.
        Globals.getInstance().getSharedHelper().showBusyIndicator(getActivity());

        if (redEyeOn) {
            redEyeOn = false;
        } else {
            redEyeOn = true;
        }

        // The result comes back through dianaCallback.
        dianaHelper.setRedEyeRemoval(redEyeOn, dianaCallback);
    }

    private void onRedEyeButtonClick(View v) {
        if (redEyeButton != null) {
            toggleRedEye();
            redEyeButton.setSelected(redEyeOn);
        }
    }

    private void bindListeners() {
        StatusManager.getInstance().addBusyListener(statusListener);
        if (redEyeButton != null) {
            redEyeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRedEyeButtonClick(v);
                }
            });
        }
        if (compareButton != null) {
            compareButton.setOnTouchListener(compareTouchListener);
        }
    }

    @Override
    protected void onCompareStart() {
        // editViewActivity comes from the base class; without one, compare start and end do
        // nothing.
        if (editViewActivity != null) {
            editViewActivity.enterCompareMode();
        }
    }

    @Override
    protected void onCompareEnd() {
        if (editViewActivity != null) {
            editViewActivity.exitCompareMode();
        }
    }

    private void unbindListeners() {
        StatusManager.getInstance().removeBusyListener(statusListener);
        if (redEyeButton != null) {
            redEyeButton.setOnClickListener(null);
        }
        if (compareButton != null) {
            compareButton.setOnTouchListener(null);
        }
    }

    /**
     * Whether busy or not, compare keeps its touch listener while touching so the current press
     * can end; otherwise its listener and clickability follow isEnable. The red-eye button loses
     * any pressed state and is clickable only when not busy and not touching. Example: turning
     * busy while touching leaves compare as it is and makes the red-eye button unpressed and
     * unclickable.
     */
    private void updateTouchState(boolean isEnable) {
        // Both buttons are needed; without either, nothing changes.
        if (redEyeButton == null || compareButton == null) {
            return;
        }
        if (isEnable) {
            compareButton.setOnTouchListener(compareTouchListener);
        } else if (!touching) {
            compareButton.setOnTouchListener(null);
        }
        if (!touching) {
            compareButton.setClickable(isEnable);
        }
        if (!isEnable || touching) {
            releasePressed(redEyeButton);
        }
        redEyeButton.setClickable(isEnable && !touching);
    }

    private void releasePressed(View view) {
        if (view.isPressed()) {
            view.setPressed(false);
        }
    }

    private void applyRedEye() {
        // The viewer is looked up again from the activity here, shadowing the field, so this path
        // works even when the field is null.
        long imageID = StatusManager.getInstance().getImageId();
        final PanZoomViewer viewer = (PanZoomViewer) getActivity().findViewById(R.id.panZoomViewer);

        if (ImageDatabase.ImageIdChecker.isValid(imageID) && viewer != null) {
            ImageState state = StatusManager.getInstance().getImageStateInfo(viewer.imageInfo.imageId);
            // When StatusManager has no state for the image, one is built from the viewer's image
            // info and tagged with the red-eye panel.
            if (state == null) {
                state = ImageState.builder()
                        .setImageId(viewer.imageInfo.imageId)
                        .setWidth(viewer.imageInfo.width)
                        .setHeight(viewer.imageInfo.height)
                        .setOrientation(viewer.imageInfo.orientation)
                        .setFaces(viewer.imageInfo.faceList)
                        .selectedFace(viewer.imageInfo.selectedFace)
                        .setPanel(StatusManager.Panel.PANEL_RED_EYE)
                        .build();
            }

            // Every outcome logs the undo/redo state and resets the toolbars, so success, failure
            // and cancel all end the same way.
            dianaHelper.apply(state, StatusManager.Panel.PANEL_RED_EYE, buildBestFaceParams(), new CompletionCallback() {
                @Override
                public void onSuccess() {
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }

                @Override
                public void onFailure() {
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }

                @Override
                public void onCancel() {
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }
            });
        } else {
            // An invalid id or a missing viewer skips the apply; the id is logged and the toolbars
            // are reset anyway.
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Red Eye Removal: Apply fail: imageID: ", imageID)));
            resetToolBars();
        }
    }

    /**
     * Builds one PanelSetting for the panel StatusManager reports, with skin tone enabled and the
     * other arguments null and 0.
     */
    private BestFaceGroup buildBestFaceParams() {
        final StatusManager.Panel panel = StatusManager.getInstance().getPanel();

        final BestFaceDataCenter.PanelSetting.SkinToneSetting skinToneSetting = new BestFaceDataCenter.PanelSetting.SkinToneSetting();
        skinToneSetting.enabled = true;

        final List<BestFaceDataCenter.PanelSetting> list = new ArrayList<>();

        list.add(new BestFaceDataCenter.PanelSetting(panel, null, 0, skinToneSetting));

        return new BestFaceGroup(list);
    }

    /**
     * Runs when an image state already exists. A separate RedEyeRemovalHelper recomputes the
     * result on the session's current pixels; the session keeps it for the state that the normal
     * apply then adds, so undo still finds the current one. The helper is released and the normal
     * apply follows, whatever the outcome.
     */
    private void applyRedEyeWithCheck() {
        Globals.getInstance().getSharedHelper().showBusyIndicator(getActivity());

        // A separate helper, not the shared DianaHelper, recomputes on the viewer field; each
        // callback releases it.
        final RedEyeRemovalHelper helper = new RedEyeRemovalHelper();
        helper.attachViewer(viewer);
        helper.initialize();

        final DianaHelper.Callback callback = new DianaHelper.Callback() {
            @Override
            public void onSuccess() {
                Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
                // The getImageState result is cast to EditSession, and its current entry gets the
                // helper's result before applyRedEye runs.
                EditSession session = (EditSession) StatusManager.getInstance().getImageState(viewer.imageInfo.imageId);
                session.updateResult(session.getCurrentIndex(), helper.getResult());
                helper.release();
                applyRedEye();
            }

            @Override
            public void onFailure() {
                Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
                EditSession session = (EditSession) StatusManager.getInstance().getImageState(viewer.imageInfo.imageId);
                session.updateResult(session.getCurrentIndex(), helper.getResult());
                helper.release();
                applyRedEye();
            }

            @Override
            public void onCancel() {
                Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
                EditSession session = (EditSession) StatusManager.getInstance().getImageState(viewer.imageInfo.imageId);
                session.updateResult(session.getCurrentIndex(), helper.getResult());
                helper.release();
                applyRedEye();
            }
        };

        // The outcome returns through the callback above, which always continues to applyRedEye.
        helper.setRedEyeRemoval(redEyeOn, callback);
    }

    public void applyCurrent() {
        // The checked path needs viewer, so without one the plain apply is used.
        boolean check = viewer != null && StatusManager.getInstance().hasImageState(viewer.imageInfo.imageId);
        if (check) {
            applyRedEyeWithCheck();
        } else {
            applyRedEye();
        }
    }

    private void releaseDianaHelper() {
        dianaHelper.attachView(null);
        dianaHelper.release();
        dianaHelper = null;
    }

    @Override
    public void onApply(ToolBarHost toolBarHost) {
        applyCurrent();
    }

    @Override
    public void onClose() {
        // The busy indicator is hidden only inside the callbacks, and only while the panel is
        // still shown and StatusManager still reports the red-eye panel; otherwise none of the
        // restore steps run.
        Globals.getInstance().getSharedHelper().showBusyIndicator(getActivity());

        dianaHelper.cancel(new DianaHelper.Callback() {
            @Override
            public void onSuccess() {
                // releasePanel clears panelView, so a callback arriving after the view is
                // destroyed does nothing.
                if (panelView != null && StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_RED_EYE) {
                    dianaHelper.restore();
                    Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }
            }

            @Override
            public void onFailure() {
                if (panelView != null && StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_RED_EYE) {
                    dianaHelper.restore();
                    Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }
            }

            @Override
            public void onCancel() {
                if (panelView != null && StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_RED_EYE) {
                    dianaHelper.restore();
                    Globals.getInstance().getSharedHelper().hideBusyIndicator(getActivity());
                    StatusManager.getInstance().logUndoRedoState();
                    resetToolBars();
                }
            }
        });
    }

    public int getPanelHeight() {
        // Fixed height of 100dp, converted to pixels for the current density.
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }

}

/*
 * Runs an in-place mask editor for an effect: a fragment that shows the current image in an
 * editable pan-zoom viewer and passes the brush, erase, undo, redo, reset and auto-fit actions to
 * the shared SmartFocusHelper. attachTo must set the owning Effect before the view is built.
 * onActivityCreated then looks up the views, wires the listeners and switches touch sessions to
 * gesture editing, and onDestroyView undoes these steps. The Effect and SmartFocusHelper each hold
 * a reference to this panel while it is open, and the public setters keep button state in step.
 * StatusManager busy changes hide the undo, redo and reset buttons while work runs.
 */
package com.renvivel.ycf.widgetpool.panel.effectpanel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.SmartFocusHelper;
import com.renvivel.ycf.kernelctrl.TouchGestureManager;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.FragmentRegistry;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.IntroDialogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class EffectEditorPanel extends ManagedFragment implements StatusManager.BusyListener, StatusManager.IntroDialogListener {
    /**
     * Editable viewer from the layout; it is the only session listener returned by getCallbacks,
     * and it is released and nulled in onDestroyView.
     */
    private PanZoomViewer drawingView = null;
    private View rootView;

    /**
     * Any of these can be null when the layout lacks that id, so every use below is null-checked.
     */
    private View undoButton = null;
    private View redoButton = null;
    private View resetButton = null;
    private View brushButton = null;
    private View eraseButton = null;
    private View autoFitButton = null;
    private View closeButton = null;
    private View applyButton = null;

    /**
     * Set by attachTo and told the mask mode on close; releaseEffect clears it, so a close after
     * teardown reports to nobody.
     */
    private Effect effect = null;
    /**
     * Switches the helper to adding mask and selects brush over erase; the selection only changes
     * when both buttons exist.
     */
    private View.OnClickListener brushListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Globals.getInstance().getSmartFocusHelper().setBrushMode(SmartFocusHelper.brushMode.ADD_BRUSH_STATE);
            if (brushButton != null && eraseButton != null) {
                brushButton.setSelected(true);
                eraseButton.setSelected(false);
            }
        }
    };
    /**
     * Mirror of brushListener: the helper deletes mask and erase becomes the selected button of
     * the pair.
     */
    private View.OnClickListener eraseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Globals.getInstance().getSmartFocusHelper().setBrushMode(SmartFocusHelper.brushMode.DEL_BRUSH_STATE);
            if (brushButton != null && eraseButton != null) {
                brushButton.setSelected(false);
                eraseButton.setSelected(true);
            }
        }
    };
    /**
     * Bound to the auto-fit button; it runs processMask with both flags false behind a busy
     * indicator, and auto-fit is disabled so a second run cannot start before a callback
     * re-enables it.
     */
    private View.OnClickListener applyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final EditViewActivity activity = Globals.getInstance().getEditActivity();
            if (activity == null) {
                return;
            }
            if (autoFitButton != null)
                autoFitButton.setEnabled(false);
            Globals.getInstance().getSharedHelper().showBusy(activity, null, 0L);
            Globals.getInstance().getSmartFocusHelper().processMask(false, false, new SmartFocusHelper.EditCallback() {
                @Override
                public void onComplete() {
                    Globals.getInstance().getSharedHelper().hideBusy(activity);
                    Globals.getInstance().getSmartFocusHelper().refresh();
                    if (autoFitButton != null)
                        autoFitButton.setEnabled(true);
                    // Only success enables apply and reads undo/redo from the helper, but
                    // setUndoRedoResetEnabled then sets apply to the undo flag, so apply ends
                    // disabled when Undo is not enabled.
                    setApplyEnabled(true);
                    setUndoRedoResetEnabled(Globals.getInstance().getSmartFocusHelper().isActionEnabled("Undo"), Globals.getInstance().getSmartFocusHelper().isActionEnabled("Redo"), true);
                }

                @Override
                public void onError() {
                    Globals.getInstance().getSharedHelper().hideBusy(activity);
                    if (autoFitButton != null)
                        autoFitButton.setEnabled(true);
                }

                @Override
                public void onCancel() {
                    Globals.getInstance().getSharedHelper().hideBusy(activity);
                    if (autoFitButton != null)
                        autoFitButton.setEnabled(true);
                }
            });
        }
    };
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    @Override
    public void attachTo(Fragment parent) {
        // Throws ClassCastException if the parent is not an Effect; it must run before
        // onActivityCreated so initViews can hand this panel to the effect.
        effect = (Effect) parent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.panel_effect_editor, container, false);
        return rootView;
    }

    /**
     * true routes touch sessions to the gesture manager and starts mask editing; false returns
     * sessions to the pan-zoom viewer and stops editing. A null argument fails on unboxing.
     */
    private void setPanZoomMode(Boolean bOn) {
        FragmentRegistry stateHolder = Globals.getInstance().stateHolder;
        if (bOn) {
            stateHolder.notifySessionChanged(TouchGestureManager.instanceId);
            Globals.getInstance().getSmartFocusHelper().startEditing();
        } else {
            stateHolder.notifySessionChanged(PanZoomViewer.instanceId);
            Globals.getInstance().getSmartFocusHelper().stopEditing();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: initViews fills the button fields that bindListeners checks, and editing
        // starts only after the drawing view is set up.
        initViews();
        bindListeners();
        setPanZoomMode(true);
    }

    @Override
    public void onDestroyView() {

        // Listeners go first so no click reaches a half-released panel; the helper drops the
        // viewer before the viewer itself is released.
        unbindListeners();
        releaseEffect();
        Globals.getInstance().getSmartFocusHelper().setDrawingView(null);
        if (null != drawingView) {
            drawingView.release();
        }
        drawingView = null;

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void initViews() {
        // Read before the viewer is found so the image can be loaded as soon as the view exists.
        long imageId = StatusManager.getInstance().getImageId();
        if (effect != null) {
            effect.setEditorPanel(this);
        }
        drawingView = (PanZoomViewer) rootView.findViewById(R.id.effectEditorPanelDrawingleView);
        if (null != drawingView) {
            // Loads the current image and sets the viewer up in edit mode, with the helper's
            // drawing settings and the gesture manager as touch handler.
            drawingView.loadImage(imageId, null, null);
            ImageViewer.ViewerOptions options = new ImageViewer.ViewerOptions();
            options.editMode = true;
            drawingView.setup(null, SmartFocusHelper.getDrawingSetting(), TouchGestureManager.getInstance(), options);
        }
        ((Globals) getActivity().getApplicationContext()).stateHolder.register(this);
        {
            // getView() returns the rootView from onCreateView, so these lookups search the same
            // tree as the drawing view.
            undoButton = getView().findViewById(R.id.effectEditorPanelUndoBtn);
            redoButton = getView().findViewById(R.id.effectEditorPanelRedoBtn);
            resetButton = getView().findViewById(R.id.effectEditorPanelResetBtn);
            brushButton = getView().findViewById(R.id.effectEditorPanelBrushBtn);
            eraseButton = getView().findViewById(R.id.effectEditorPanelEraseBtn);
            autoFitButton = getView().findViewById(R.id.effectEditorPanelAutoFit);
            closeButton = getView().findViewById(R.id.effectEditorPanelCloseBtn);
            applyButton = getView().findViewById(R.id.effectEditorPanelApplyBtn);
            // Apply stays disabled until auto-fit or reset succeeds, or until undo state turns it
            // on.
            setApplyEnabled(false);
        }
        Globals.getInstance().getSmartFocusHelper().setEditorPanel(this);
        // Puts the helper in add mode to match brush being selected in bindListeners.
        Globals.getInstance().getSmartFocusHelper().setBrushMode(SmartFocusHelper.brushMode.ADD_BRUSH_STATE);
    }

    public void bindListeners() {
        // Close passes GET_ORI_FEATHER_MASK to the effect and apply passes CLEAR_ORI_FEATHER_MASK;
        // both remove the panel first.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeRestoringMask();
                }
            });
        }
        if (applyButton != null) {
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeClearingMask();
                }
            });
        }
        if (undoButton != null) {
            // Undo and redo start disabled and reset starts enabled; later state comes from
            // setUndoRedoResetEnabled.
            undoButton.setEnabled(false);
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Globals.getInstance().getSmartFocusHelper().undo();
                }
            });
        }
        if (redoButton != null) {
            redoButton.setEnabled(false);
            redoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Globals.getInstance().getSmartFocusHelper().redo();
                }
            });
        }
        if (resetButton != null) {
            resetButton.setEnabled(true);
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditViewActivity activity = Globals.getInstance().getEditActivity();
                    if (activity == null) {
                        return;
                    }
                    Globals.getInstance().getSharedHelper().showBusy(activity, null, 0L);
                    // prepareReset runs before processMask(true, false, ...) and finishReset runs
                    // only on success; on error or cancel only busy is cleared.
                    Globals.getInstance().getSmartFocusHelper().prepareReset();

                    Globals.getInstance().getSmartFocusHelper().processMask(true, false, new SmartFocusHelper.EditCallback() {
                        @Override
                        public void onComplete() {
                            Globals.getInstance().getSmartFocusHelper().finishReset();
                            Globals.getInstance().getSmartFocusHelper().refresh();
                            Globals.getInstance().getSharedHelper().hideBusy(activity);
                            setApplyEnabled(true);

                        }

                        @Override
                        public void onError() {
                            Globals.getInstance().getSharedHelper().hideBusy(activity);
                        }

                        @Override
                        public void onCancel() {
                            Globals.getInstance().getSharedHelper().hideBusy(activity);
                        }
                    });
                }
            });
        }
        if (brushButton != null) {
            brushButton.setSelected(true);
            brushButton.setOnClickListener(brushListener);
        }
        if (eraseButton != null) {
            eraseButton.setSelected(false);
            eraseButton.setOnClickListener(eraseListener);
        }
        if (autoFitButton != null) {
            autoFitButton.setOnClickListener(applyListener);
        }
        // Registers for busy and intro-dialog callbacks; unbindListeners removes it.
        StatusManager.getInstance().addListener(this);
    }

    public void releaseEffect() {
        if (effect != null) {
            effect.setEditorPanel(null);
        }
        // The registry is reset and unregistered only while this panel is still its registered
        // fragment, so a newer registrant is left in place.
        FragmentRegistry stateHolder = ((Globals) getActivity().getApplicationContext()).stateHolder;
        WeakReference<ManagedFragment> fragRef = stateHolder.getFragment();
        ManagedFragment frg = (fragRef != null ? fragRef.get() : null);
        if (frg == this) {
            stateHolder.notifyReset();
            stateHolder.unregister();
        }
        // Stops editing and returns touch sessions to the pan-zoom viewer before the effect link
        // is cleared.
        setPanZoomMode(false);
        effect = null;
        Globals.getInstance().getSmartFocusHelper().setEditorPanel(null);
    }

    public void unbindListeners() {
        if (brushButton != null) {
            brushButton.setOnClickListener(null);
        }
        if (eraseButton != null) {
            eraseButton.setOnClickListener(null);
        }
        if (autoFitButton != null) {
            autoFitButton.setOnClickListener(null);
        }
        if (undoButton != null) {
            undoButton.setOnClickListener(null);
        }
        if (redoButton != null) {
            redoButton.setOnClickListener(null);
        }
        if (resetButton != null) {
            resetButton.setOnClickListener(null);
        }
        StatusManager.getInstance().removeListener(this);
    }

    private void closePanel() {
        EditViewActivity activity = Globals.getInstance().getEditActivity();
        if (activity == null) {
            return;
        }
        // If the activity or panel area is missing nothing is removed, but both close methods
        // still notify the effect.
        FrameLayout panelArea = (FrameLayout) activity.findViewById(R.id.effectPanelEditorArea);
        if (panelArea == null) {
            return;
        }
        // Destroy mask panel
        FragmentManager fm = getFragmentManager();
        // commit schedules the removal rather than running it at once, so onDestroyView has not
        // yet cleared effect when the close methods notify it.
        FragmentTransaction tran = fm.beginTransaction();
        tran.remove(this);
        tran.commit();
        // The panel area is hidden right away even though the fragment removal runs later.
        panelArea.setVisibility(View.GONE);
    }

    public void closeClearingMask() {
        closePanel();
        if (effect != null) {
            effect.onEditorClosed(SmartFocusHelper.editGetMaskMode.CLEAR_ORI_FEATHER_MASK);
        }
    }

    public void closeRestoringMask() {
        closePanel();
        if (effect != null) {
            effect.onEditorClosed(SmartFocusHelper.editGetMaskMode.GET_ORI_FEATHER_MASK);
        }
    }

    public void setApplyEnabled(Boolean enabled) {
        if (applyButton != null)
            applyButton.setEnabled(enabled);
    }

    public void setUndoRedoResetEnabled(Boolean undoFlag, Boolean redoFlag, Boolean resetFlag) {
        if (undoButton != null)
            undoButton.setEnabled(undoFlag);
        if (redoButton != null)
            redoButton.setEnabled(redoFlag);
        if (resetButton != null)
            resetButton.setEnabled(resetFlag);
        // Apply follows the undo flag, so (false, true, true) enables redo and reset but disables
        // apply.
        setApplyEnabled(undoFlag);
    }

    public void setUndoRedoResetVisible(Boolean Flag) {
        if (undoButton != null)
            undoButton.setVisibility(Flag ? View.VISIBLE : View.INVISIBLE);
        if (redoButton != null)
            redoButton.setVisibility(Flag ? View.VISIBLE : View.INVISIBLE);
        if (resetButton != null)
            resetButton.setVisibility(Flag ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public Collection<WeakReference<SessionListener>> getCallbacks() {
        // A local copy keeps the null check and the wrapped viewer the same object; when there is
        // no viewer this returns null, not an empty list.
        PanZoomViewer view = drawingView;
        if (null == view)
            return null;
        WeakReference<SessionListener> rst = new WeakReference<SessionListener>(view);
        ArrayList<WeakReference<SessionListener>> rstList = new ArrayList<WeakReference<SessionListener>>();
        rstList.add(rst);
        return rstList;
    }

    @Override
    public void onIntroDialog(boolean pressOK, IntroDialogUtils.IntroDialogType type) {
    }

    @Override
    public void onBusyChanged(boolean isBusy) {
        // While busy the undo, redo and reset buttons are hidden, and they show again when busy
        // ends.
        setUndoRedoResetVisible(!isBusy);
    }

    @Override
    public void onResume() {
        // Registers again on every resume, as initViews did, so the registry points back to this
        // panel after the fragment returns.
        super.onResume();
        ((Globals) getActivity().getApplicationContext()).stateHolder.register(this);
    }
}

/*
 * Top toolbar fragment for the photo edit screen, with export, back, close and apply buttons, a
 * title and an undo/redo area. Button handlers run only while StatusManager reports auto-apply on,
 * which this class uses as its "not busy" flag: setBusy(true) turns auto-apply off and makes the
 * buttons unclickable until setBusy(false). Export goes through the current ExportPanel if one is
 * set, and otherwise through the exporter, ending in a share dialog. Close and apply are forwarded
 * to the current PanelCallback set by the host. applyState switches the buttons between edit and
 * import layouts. Views are bound in onActivityCreated, so view-touching methods need that to have
 * run.
 */
package com.renvivel.ycf.widgetpool.toolbar;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.compat.BusyViewSession;
import com.renvivel.ycf.funcam.ShareHelper.ShareData;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.Exporter.ExportResult;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.dialogs.EditedPhotoShareDialog;
import com.renvivel.ycf.widgetpool.dialogs.RateUsDialog;
import com.renvivel.ycf.widgetpool.panel.ExportPanel;
import com.renvivel.ycf.widgetpool.panel.PanelCallback;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

public class TopToolBar extends Fragment implements NetworkManager.StatusListener, StatusManager.BusyListener, ToolBarHost {

    public interface ExportClickListener {
        void onExportClick(View view);
    }

    /**
     * Describes how applyState should lay out the toolbar; applyState reads every field except
     * backEnabled.
     */
    public static class ToolbarState {
        /** If false, use importing state */
        public boolean inEditMode;
        public boolean backEnabled = true;
        public boolean closeVisible = true;
        public boolean titleVisible;
        public String title;
    }

    /**
     * Selects the button that setButtonEnabled changes.
     */
    public enum ToolbarButtonType {
        APPLY, CLOSE
    }

    private View rootView;
    private View normalToolBar;
    private View exportButton;
    private TextView titleText;
    private View undoRedoPanel;
    private View backButton;
    private View closeButton;
    private View applyButton;

    /**
     * Panel receiving apply and close; cleared on destroy, or after apply or close depending on
     * the panel type.
     */
    private PanelCallback currentPanel;
    /**
     * When true, dismissPanel keeps the current panel after closing it, as it does for the
     * effect-edit panel.
     */
    private boolean keepPanel = false;
    private View disablePanel;
    /**
     * Last toast shown, kept so a new error message can cancel it first and only one is on screen.
     */
    private Toast toast;
    /**
     * Told of export clicks before the export starts; may be null.
     */
    private ExportClickListener listener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned
        // view.
        rootView = inflater.inflate(R.layout.toolbar_top, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views exist only once onCreateView has run, so binding is done here rather than in
        // onCreate.
        bindViews();
        attachListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the click handlers and both manager registrations added in attachListeners, so
        // the singletons no longer reference this fragment.
        detachListeners();
        currentPanel = null;
    }

    private void bindViews() {
        normalToolBar =
                rootView.findViewById(R.id.normalTopToolBar);
        exportButton = rootView.findViewById(R.id.topToolBarExportBtn);
        titleText = (TextView) rootView.findViewById(R.id.moduleTitle);
        undoRedoPanel = rootView.findViewById(R.id.UndoRedoPanel);
        backButton = rootView.findViewById(R.id.topToolBarBackBtn);
        closeButton = rootView.findViewById(R.id.topToolBarCloseBtn);
        applyButton = rootView.findViewById(R.id.topToolBarApplyBtn);
        disablePanel = rootView.findViewById(R.id.disablePanel);
        StatusManager.getInstance().logUndoRedoState();
    }

    private void attachListeners() {
        exportButton.setOnClickListener(exportClickListener);
        backButton.setOnClickListener(closeClickListener);
        closeButton.setOnClickListener(closeClickListener);
        applyButton.setOnClickListener(applyClickListener);
        StatusManager.getInstance().addBusyListener(this);
        NetworkManager manager = NetworkManager.getInstance();
        // NetworkManager.getInstance can return null here, in which case no network listener is
        // registered; detachListeners does the same check.
        if (manager != null) {
            manager.addListener(this);
        }
    }

    private void detachListeners() {
        exportButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        applyButton.setOnClickListener(null);
        StatusManager.getInstance().removeBusyListener(this);
        NetworkManager manager = NetworkManager.getInstance();
        if (manager != null) {
            manager.removeListener(this);
        }
    }

    private void refresh() {

    }

    public void setListener(ExportClickListener l) {
        listener = l;
    }

    private final View.OnClickListener exportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Block all tool bar buttons if current is busy.
            if (StatusManager.getInstance().isAutoApply()) {
                setBusy(true);
                if (listener != null)
                    listener.onExportClick(v);

                // Cast assumes the fragment is hosted by an EditViewActivity; getActivity is null
                // once detached, and then no export starts.
                final EditViewActivity activity = (EditViewActivity) getActivity();
                if (activity != null) {
                    PanelCallback aPanel = currentPanel;
                    // An open ExportPanel exports through its own settings; otherwise the current
                    // image is exported directly.
                    if (aPanel instanceof ExportPanel) {
                        export((ExportPanel) aPanel);
                    } else {
                        startExport(activity);
                    }
                }
            }
        }

        // Shows a saving indicator, exports the current image, then shows the share dialog after a
        // short saved screen. The callbacks are wrapped with a checker built from the activity,
        // and onComplete closes the indicator and clears the busy state.
        private void startExport(final EditViewActivity activity) {
            final BusySession busySession = activity.getSupport().showBusyIndicator(0L, R.string.auto_beautifier_saving);
            final long imageId = StatusManager.getInstance().getImageId();
            final ActivityChecker.Checker checker = ActivityChecker.of(activity);
            FutureCallbacks.addCallback(exportImage(imageId, false),
                    ActivityChecker.wrap(
                            checker,
                            new AbstractFutureCallback<ShareData>() {
                                @Override
                                public void onSuccess(final ShareData result) {
                                    // Runs before the share UI so DevelopCenter hears of the
                                    // export with the same id that was exported.
                                    DevelopCenter.getInstance().onImageExported(imageId);

                                    final BusyViewSession reload = (BusyViewSession) activity.getSupport().showBusyIndicator(0L, 0);
                                    final View progressView = View.inflate(activity, R.layout.image_saved_dialog, null);
                                    reload.attachView(progressView);

                                    // Keeps the saved screen up for 500 ms before replacing it
                                    // with the share dialog and the rate-us check.
                                    Globals.postDelayedToMainThread(
                                            ActivityChecker.wrap(
                                                    checker,
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            reload.close();

                                                            createShareDialog(activity).onShareResult(result);

                                                            // The count is raised on each successful export
                                                            // before shouldShow is asked, so this export counts
                                                            // toward showing the dialog.
                                                            RateUsDialog.Mode.PHOTO_FUN_RESULT.incrementCount();
                                                            if (RateUsDialog.Mode.PHOTO_FUN_RESULT.shouldShow()) {
                                                                RateUsDialog.Mode.PHOTO_FUN_RESULT.show(activity);
                                                            }
                                                        }
                                                    }
                                            ), 500L
                                    );
                                }

                                @Override
                                public void onFailure(final Throwable t) {
                                    // The throwable's message is shown as a toast; a null message
                                    // gives an empty toast.
                                    Log.d(TAG, "exportCurrentImage", t);
                                    showError(t);
                                }

                                @Override
                                public void onComplete() {
                                    busySession.close();
                                    TopToolBar.this.setBusy(false);
                                }
                            }
                    )
            );
        }

        private EditedPhotoShareDialog createShareDialog(final EditViewActivity activity) {
            return new EditedPhotoShareDialog.Builder(activity)
                    .buildAndShow();
        }

    };

    /**
     * Bridges the exporter's ExportResult future into a ShareData future holding a file Uri and a
     * null second value. Reserved view-engine ids are exported from their image buffer at scale
     * 1.0 with no rotation; other ids go through exportImage with the isCircle flag.
     */
    private static ListenableFuture<ShareData> exportImage(final long imageId, final boolean isCircle) {
        final Globals global = Globals.getInstance();
        final SettableFuture<ShareData> future = SettableFuture.create();
        // Stays null for non-reserved ids; only the reserved branch below uses it.
        ImageBuffer imageBuffer = null;

        if (ViewEngine.ReservedIds.isReserved(imageId)) {
            imageBuffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        }

        ListenableFuture<ExportResult> f = ViewEngine.ReservedIds.isReserved(imageId) ?
                global.getExporter().exportBuffer(UIImageOrientation.ImageRotate0,
                        imageBuffer, (imageId == -7L)) : global.getExporter().exportImage(imageId, isCircle);
        FutureCallbacks.addCallback(f, new AbstractFutureCallback<ExportResult>() {
            @Override
            public void onSuccess(final ExportResult result) {
                future.set(new ShareData(Uri.fromFile(result.getFile()), null));
            }

            @Override
            public void onFailure(final Throwable t) {
                // Passes the exporter's failure through unchanged so callers see the original
                // throwable.
                future.setException(t);
            }
        });

        return future;
    }

    private static final String TAG = "TopToolBar";

    private final View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onCloseClicked();
        }
    };

    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onApplyClicked();
        }
    };

    /**
     * Closes the current panel and may also go back. Back press runs when the activity exists and
     * either no panel was dismissed while the status data is editView, or the panel at click time
     * was the cutout panel. For cutout, dismissPanel returns false, so that case reaches back
     * press through the second condition.
     */
    public void onCloseClicked() {
        // Block all tool bar buttons if current is busy.
        if (StatusManager.getInstance().isAutoApply()) {
            setBusy(true);
            boolean isDismiss = false;
            // Read before dismissPanel runs, so the decision uses the panel that was open when the
            // button was pressed.
            final StatusManager.Panel panel = StatusManager.getInstance().getPanel();
            isDismiss = dismissPanel();
            final EditViewActivity activity = Globals.getInstance().getEditActivity();
            if (activity != null &&
                    ((!isDismiss && StatusManager.getInstance().getData() == ViewName.editView) || panel == StatusManager.Panel.PANEL_CUTOUT)) {
                activity.handleBackPress();
            }
            // Cleared synchronously, since closing and back press finish within this call.
            setBusy(false);
        }
    }

    /**
     * Hands apply to the current panel with this toolbar as host. The panel reference is cleared
     * only if the status data is editView after onApply, which means the panel has returned to the
     * main edit view.
     */
    public void onApplyClicked() {
        // Block all tool bar buttons if current is busy.
        if (StatusManager.getInstance().isAutoApply()) {
            setBusy(true);
            if (currentPanel != null) {
                currentPanel.onApply(TopToolBar.this);
                if (StatusManager.getInstance().getData() == ViewName.editView) {
                    currentPanel = null;
                }
            }
            setBusy(false);
        }
    }

    /**
     * Exports through the panel; success saves the file Uri as the pending Uri, hides the busy
     * indicator and clears busy on the UI thread. Cancel only clears busy, and errors go to
     * showExportError.
     */
    private void export(final ExportPanel exportPanel) {
        final Globals globals = Globals.getInstance();
        exportPanel.export(new Exporter.ExportListener() {
            @Override
            public void onSuccess(final ExportResult result) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        globals.setPendingUri(Uri.fromFile(result.getFile()));
                        globals.getSharedHelper().hideBusyIndicator(getActivity());
                        setBusy(false);
                    }
                });
            }

            @Override
            public void onCancel() {
                unlockToolBar();
            }

            @Override
            public void onError(final Exporter.Error error) {
                showExportError(error);
            }
        });
    }


    private void showError(final Throwable t) {
        if (null != toast) {
            toast.cancel();
            toast = null;
        }
        // A null message becomes an empty string so makeText has text to show.
        String errorMsg = t.getMessage() != null ? t.getMessage() : "";
        toast = Toast.makeText(
                getActivity(),
                errorMsg,
                Toast.LENGTH_LONG
        );
        toast.show();
    }

    /**
     * Builds the toast text from the error: a Java error other than NoError wins over the native
     * error. For example FileNotFound gives "error code: " plus the localized file-not-found
     * string, another Java error gives its enum name, and NoError falls back to the native error's
     * toString.
     */
    @Deprecated
    private void showExportError(final Exporter.Error error) {
        final Globals globals = Globals.getInstance();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String errorMsg;
                if (error.getJavaError() != Exporter.Error.JavaError.NoError) {
                    if (error.getJavaError() == Exporter.Error.JavaError.FileNotFound) {
                        errorMsg = "error code: " + Globals.getInstance()
                                .getApplicationContext()
                                .getString(R.string.Message_Dialog_File_Not_Found);
                    } else {
                        errorMsg = "error code: " + error.getJavaError().name();
                    }
                } else {
                    errorMsg = "error code: " + error.getNativeError().toString();
                }

                // Cancels any earlier toast so a quick run of errors shows only the newest
                // message.
                if (null != toast) {
                    toast.cancel();
                    toast = null;
                }
                toast = Toast.makeText(
                        getActivity(),
                        errorMsg,
                        Toast.LENGTH_LONG
                );
                toast.show();
                globals.getSharedHelper().hideBusyIndicator(getActivity());
                // Error ends the export, so the indicator is hidden and the buttons are unlocked
                // here, as on success.
                setBusy(false);
            }
        });
    }

    @Deprecated
    private void unlockToolBar() {
        setBusy(false);
    }

    /**
     * Edit mode hides back, export and undo/redo (GONE) and shows close and apply only if
     * closeVisible (else INVISIBLE). Import mode shows back, export and undo/redo and makes close
     * and apply INVISIBLE. A null state changes nothing.
     */
    public void applyState(final ToolbarState state) {
        if (state == null) {
            return;
        }

        // editVisibility is VISIBLE in edit mode and GONE in import mode; importVisibility is the
        // reverse.
        final int editVisibility = visibilityOf(state.inEditMode);
        final int importVisibility = visibilityOf(!state.inEditMode);

        backButton.setVisibility(importVisibility);
        exportButton.setVisibility(importVisibility);
        undoRedoPanel.setVisibility(importVisibility);

        if (state.inEditMode && state.closeVisible) {
            closeButton.setVisibility(View.VISIBLE);
            applyButton.setVisibility(View.VISIBLE);
        } else if (state.inEditMode) {
            closeButton.setVisibility(View.INVISIBLE);
            applyButton.setVisibility(View.INVISIBLE);
        } else { // import mode
            closeButton.setVisibility(View.INVISIBLE);
            applyButton.setVisibility(View.INVISIBLE);
        }

        // titleVisible forces the title on; otherwise it follows editVisibility. For example
        // import mode with titleVisible false gives GONE, while edit mode with titleVisible false
        // still shows it.
        if (state.titleVisible) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(editVisibility);
        }
        // Text is set even when hidden, so the title is ready if later shown.
        titleText.setText(state.title);
    }

    /**
     * Returns GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    private static int visibilityOf(final boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    public void setCurrentPanel(PanelCallback panel) {
        currentPanel = panel;
    }

    public PanelCallback getPanel() {
        return currentPanel;
    }

    /**
     * Closes the current panel and returns whether the toolbar treats it as dismissed. No panel
     * gives false. Cutout clears the reference but returns false. Effect-edit, or keepPanel set,
     * keeps the reference and returns true. Any other panel is cleared and returns true.
     */
    public boolean dismissPanel() {
        boolean isDismiss = false;
        if (currentPanel != null) {
            // Panel type is read before onClose, since closing may change the status.
            StatusManager.Panel panel = StatusManager.getInstance().getPanel();
            currentPanel.onClose();
            if (panel == StatusManager.Panel.PANEL_CUTOUT) {
                currentPanel = null;
            } else if (panel == StatusManager.Panel.PANEL_EFFECT_EDIT || keepPanel){
                isDismiss = true;
            } else {
                currentPanel = null;
                isDismiss = true;
            }
        }
        return isDismiss;
    }

    public void setKeepPanel(boolean keep){
        keepPanel = keep;
    }

    /**
     * Follows busy changes from StatusManager, but only changes clickability; the auto-apply flag
     * is left to setBusy.
     */
    @Override
    public void onBusyChanged(boolean isBusy) {
        setButtonsClickable(!isBusy);
    }

    /**
     * Pressed states are cleared when
     * disabling, so no button stays drawn as pressed. The close button is not changed here.
     */
    private void setButtonsClickable(final boolean clickable) {
        if (!clickable) {
            resetPressed(exportButton);
            resetPressed(backButton);
            resetPressed(applyButton);
        }
        exportButton.setClickable(clickable);
        backButton.setClickable(clickable);
        applyButton.setClickable(clickable);
    }

    private void resetPressed(final View v) {
        if (v.isPressed()) {
            v.setPressed(false);
        }
    }

    /**
     * Both steps are needed: auto-apply off stops the click handlers from running, and unclickable
     * buttons stop presses from reaching them.
     */
    public void setBusy(boolean busy) {
        StatusManager.getInstance().setAutoApply(!busy);
        setButtonsClickable(!busy);
    }

    /**
     * Null checks let this be called before views are bound; such calls have no effect. setEnabled
     * is separate from the clickability changed by setBusy.
     */
    public void setButtonEnabled(ToolbarButtonType buttonType, boolean isEnabled) {
        if (ToolbarButtonType.APPLY == buttonType) {
            if (applyButton != null) {
                applyButton.setEnabled(isEnabled);
            }
        } else if (ToolbarButtonType.CLOSE == buttonType) {
            if (closeButton != null) {
                closeButton.setEnabled(isEnabled);
            }
        }
    }

    public void onPanelHidden() {
    }

    @Override
    public void onStatusChanged() {
    }

    /**
     * INVISIBLE rather than GONE keeps the panel's layout space when hidden; calls before views
     * are bound do nothing.
     */
    public void setDisablePanelVisible(boolean isVisible) {
        if (disablePanel != null) {
            disablePanel.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }
}

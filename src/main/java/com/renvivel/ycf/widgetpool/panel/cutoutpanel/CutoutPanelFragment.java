/*
 * Acts as an export panel that shows no view of its own. When a CutoutFragment listener has been
 * set, every panel action is passed to it. Otherwise the action falls back to the bottom toolbar's
 * default layout. attachTo must supply that toolbar before any fallback runs.
 */
package com.renvivel.ycf.widgetpool.panel.cutoutpanel;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.widgetpool.panel.ExportPanel;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;

public final class CutoutPanelFragment extends Fragment implements ExportPanel {

    BottomToolBar toolBar;
    private CutoutFragment listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a bare View hidden with GONE, so the fragment takes no layout space.
        final View v = new View(inflater.getContext());
        v.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resetState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // State is reset on detach only when no panel is active any more.
        if (StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE) {
            resetState();
        }
        // After detach, attachTo must be called again before showDefaultToolBar is used.
        toolBar = null;
    }

    public void resetState() {
    }

    public void attachTo(Fragment toolBar) {
        // The cast throws ClassCastException if the given fragment is not a BottomToolBar.
        this.toolBar = (BottomToolBar) toolBar;
    }

    @Override
    public void onApply(ToolBarHost host) {

        // With a listener, applying only tells it the panel is hidden; the host argument is not
        // used.
        if (listener != null)
            listener.onPanelHidden();
        else {
            showDefaultToolBar();
        }
    }

    @Override
    public void onClose() {

        if (listener != null)
            listener.hidePanel();
        else
            showDefaultToolBar();
    }

    void showDefaultToolBar() {
        BottomToolBar.VisibilityRequest request = new BottomToolBar.VisibilityRequest();
        // In the default layout only the second toolbar item stays visible.
        request.firstItemVisible = false;
        request.secondItemVisible = true;
        request.thirdItemVisible = false;
        request.fourthItemVisible = false;
        request.fifthItemVisible = false;
        toolBar.applyVisibility(request);
    }

    void setListener(CutoutFragment listener) {
        this.listener = listener;
    }

    @Override
    public void export(Exporter.ExportListener exportListener) {
        // Without a listener nothing is exported; the toolbar layout is restored instead.
        if (listener != null)
            listener.exportCutout(exportListener);
        else
            showDefaultToolBar();
    }
}

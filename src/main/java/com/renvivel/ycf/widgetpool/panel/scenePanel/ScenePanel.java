/*
 * Shows a one-row, horizontally scrolling strip of scene templates and applies the one the user
 * picks to the activity's current SceneBasicFragment. Grid position 0 is a download entry, the
 * next positions hold the downloaded templates and the rest hold the sample templates, so a
 * template's list index is its position minus one. updatePanelContent rebuilds the adapter on each
 * call. It picks the selection from a downloaded-template intent extra, the activity's pending
 * value, a random pick or the saved lastState, then, in a posted runnable, either applies that
 * template or refreshes the scene. A long press enters a delete mode backed by a touch mask,
 * StatusManager's busy flag enables and disables the grid, and its auto-apply flag is held off
 * while a picked template is being applied.
 */
package com.renvivel.ycf.widgetpool.panel.scenePanel;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.ExtraDownloadActivity;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneBasicFragment;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneTemplateSource;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneTemplateSource.SceneTemplateItem;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.List;

public final class ScenePanel extends Fragment {
    private static final String TAG = "ScenePanel";

    private StatusManager statusManager;

    private SceneTemplateSource sceneItemManager;
    private HorizontalGridView gridView;
    private ScenePanelAdapter adapter;
    private List<SceneTemplateItem> sampleItemInfoList;
    private StatusListener statusListener;
    private View panelView;

    private View openButtonArea;
    private View openButton;

    /**
     * Snapshot of the panel, selection and item count, taken before the adapter is rebuilt so that
     * a rebuild for the same panel keeps its selection rather than applying a template again.
     */
    private PanelState lastState = null;
    /**
     * Holds the panel and selection from before the first click that starts applying a template;
     * it is cleared when updatePanelContent takes a new lastState and when reloadPanelContent
     * resets.
     */
    private PanelState pendingState = null;
    /**
     * The StatusManager panel the adapter was last built for; while it is null, updatePanelContent
     * takes no lastState snapshot.
     */
    private StatusManager.Panel currentPanel = null;
    private View maskView;

    /**
     * Saved panel selection; itemCount is the total number of sample and downloaded templates, and
     * updatePanelContent uses it to shift the saved position when that total changes.
     */
    static public class PanelState {
        public int selectedPosition;
        public StatusManager.Panel panel;
        public int itemCount;
    }

    private AdapterView.ItemClickListener itemClickListener = new AdapterView.ItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // While in delete mode a click only leaves that mode, and a click on the already
            // selected position does nothing.
            Log.e(TAG, "onItemClick");

            if (adapter.isExpanded()) {
                setPanelExpanded(false);
            }
            else if (position != adapter.getSelectedPosition()) { // select item
                if (position == 0) {
                    // the first item opens the download page
                    if (adapter.isExpanded()) {
                        setPanelExpanded(false);
                    }

                    // Position 0 opens the download screen and never becomes the selection.
                    Intent intent = new Intent(Globals.getInstance().getApplicationContext(), ExtraDownloadActivity.class);
                    intent.putExtra("type", "imagechefs");
                    startActivity(intent);


                } else {

                    // Any other position applies its template; the cast assumes the host is a
                    // SceneActivity whose current fragment is a SceneBasicFragment.
                    final SceneBasicFragment basicFragment = (SceneBasicFragment) ((SceneActivity) getActivity()).getCurrentFragment();
                    final StatusManager manager = StatusManager.getInstance();
                    // blocking double selection on started animation
                    if (manager.isAutoApply()) {
                        // Auto-apply stays off until the posted runnable, or the over-limit
                        // branch, turns it back on, so any clicks that come before that do
                        // nothing.
                        manager.setAutoApply(false);
                        if (pendingState == null) {
                            pendingState = new PanelState();
                            pendingState.panel = StatusManager.getInstance().getPanel();
                            pendingState.selectedPosition = adapter.getSelectedPosition();
                        }

                        final SceneTemplateItem item = adapter.getTemplateItem(position);

                        // A template whose score fails isWithinLimit is not applied; the update
                        // message is shown instead, and auto-apply is restored so the user can
                        // pick other items.
                        if (!sceneItemManager.isWithinLimit(item.score)) {
                            basicFragment.showNeedUpdateMessage();
                            manager.setAutoApply(true);
                        } else {
                            // Visible children are unchecked and the new position is checked right
                            // away, before the template is applied.
                            clearAllSelection();
                            gridView.setItemChecked(position, true);
                            adapter.markSelected(view, position); //temp for notify List View to change image checked icon
                            adapter.setPendingItem(position);
                            // Applying is posted so that it runs after the check mark change is
                            // handled. An item whose selected flag is set has its new icon hidden,
                            // and both that flag and its favorite mark in the template source are
                            // cleared.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    final SceneTemplateItem item1 = adapter.getTemplateItem(position);

                                    if (item1.selected) {
                                        ((ScenePanelItem) view).setNewIconVisible(false);
                                        item1.selected = false;
                                        sceneItemManager.setFavorite(item1.id, false);
                                    }


                                    basicFragment.setSceneTemplate(item1.template);
                                    manager.setAutoApply(true);
                                }
                            });
                        }

                    }
                }
            }
        }
    };

    private AdapterView.ItemLongClickListener itemLongClickListener = new AdapterView.ItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Delete mode starts only when it is not already on and the adapter reports the
            // long-pressed position as selectable; returning false leaves the event unhandled.
            if (adapter.isExpanded() || !adapter.isSelectable(position)) {
                return false;
            }

            final boolean isExpanded = true;
            setPanelExpanded(isExpanded);
            return true;
        }
    };

    /**
     * Runs when the delete-mode touch mask is dismissed: the current selection is checked again in
     * the grid, delete mode ends and the optional mask view is hidden.
     */
    private ConfigurableDialogFragment.SimpleDismissListener dismissCallback = new ConfigurableDialogFragment.SimpleDismissListener() {
        @Override
        public void onDismissed() {
            gridView.setItemChecked(adapter.getSelectedPosition(), true);
            adapter.setExpanded(false);
            adapter.notifyDataSetChanged();
            if (maskView != null)
                maskView.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener openClickListener = new View.OnClickListener() {
        // The open button switches the activity to its full-panel mode.
        @Override
        public void onClick(final View view) {
            ((SceneActivity) getActivity()).enterFullPanelMode();
        }
    };

    private View.OnClickListener itemTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The tapped view's tag holds the grid position of the item to delete.
            final Integer position = (Integer) view.getTag();
            Log.d(TAG, "position: " + position);
            if (position != null) {
                // With no items left in the source nothing is removed. Because of the download
                // entry, the template index removed is one less than the grid position.
                if (!sceneItemManager.hasItems()) {
                    return;
                }

                // the first grid item is the download entry, so downloaded items start at 1
                sceneItemManager.removeItem(position - 1);
                // The selection is then fixed. If the deleted item was selected, the item the
                // adapter now returns at that position is applied and that position stays
                // selected. If the selection came after the deleted item, it moves back one; for
                // example, selection 5 becomes 4 when position 2 is deleted.
                final int selectedPosition = adapter.getSelectedPosition();
                if (selectedPosition == position) {
                    clearAllSelection();
                    final SceneActivity activity = (SceneActivity) getActivity();
                    final SceneBasicFragment basicFragment = (SceneBasicFragment) activity.getCurrentFragment();
                    final SceneTemplateItem item = adapter.getTemplateItem(position);

                    // If the item that moved into place fails the limit, the activity resets its
                    // panels and delete mode ends without applying anything.
                    if (!sceneItemManager.isWithinLimit(item.score)) {
                        activity.resetPanels();
                        setPanelExpanded(false);
                        return;
                    }

                    basicFragment.setSceneTemplate(item.template);
                    adapter.setSelectedPosition(selectedPosition);
                } else if (selectedPosition > position) {
                    adapter.setSelectedPosition(selectedPosition - 1);
                }

                // Delete mode ends once the source reports no items.
                if (!sceneItemManager.hasItems()) {
                    setPanelExpanded(false);
                }

                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Turning delete mode on shows the touch mask over the grid with dismissCallback; turning it
     * off dismisses the mask. In both cases the adapter flag is set and the grid is redrawn, and
     * the optional activity mask view is shown only while delete mode is on.
     */
    private void setPanelExpanded(final boolean expanded) {
        if (expanded) {
            DialogManager.showDeleteModeTouchMask(getActivity().getFragmentManager(), gridView, dismissCallback);
            adapter.setExpanded(true);
            adapter.notifyDataSetChanged();
        } else {
            DialogManager.dismissTouchMask();
            adapter.setExpanded(false);
            adapter.notifyDataSetChanged();
        }

        if (maskView != null)
            maskView.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        panelView = inflater.inflate(R.layout.scene_panel, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The open button area and the mask view are looked up in the activity layout, not in this
        // panel's view. initValue must run before registerListeners because registerListeners adds
        // the statusListener that initValue creates.
        gridView = (HorizontalGridView) panelView.findViewById(R.id.scenePanelGridArea);
        openButtonArea = getActivity().findViewById(R.id.scenePanelOpenBtnArea);
        openButton = openButtonArea.findViewById(R.id.scenePanelOpenBtn);

        initValue();
        registerListeners();

        // The disable_function_mask view may be absent; when it exists, a tap on it leaves delete
        // mode.
        maskView = getActivity().findViewById(R.id.disable_function_mask);

        if (maskView != null) {
            maskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPanelExpanded(false);
                }
            });
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are unregistered before being released so that removeBusyListener gets the
        // same instance that addBusyListener received.
        unregisterListeners();
        releaseListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid is redrawn on resume so that item state changed while the panel was hidden,
        // such as downloads, shows up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Create resource before show UI **/
    public void initValue() {
        Log.e(TAG, "initValue");
        // Both managers are shared singletons and the panels share their state.
        statusManager = StatusManager.getInstance();
        sceneItemManager = SceneTemplateSource.getInstance();

        statusListener = new StatusListener();
    }

    public void updatePanelContent() {
        Log.e(TAG, "updatePanelContent = " + statusManager.getPanel());

        boolean shouldApplyTemplate = true;

        // A snapshot is taken only when an adapter, a known panel and a selection all exist. Its
        // itemCount is computed before the reload, so it reflects the old lists.
        if (currentPanel != null && adapter != null && adapter.getSelectedPosition() != -1) {
            lastState = new PanelState();
            lastState.panel = currentPanel;
            lastState.selectedPosition = adapter.getSelectedPosition();
            lastState.itemCount = sampleItemInfoList.size() + sceneItemManager.templates.size();
            pendingState = null;
        }
        // The downloaded templates are reloaded before any positions are computed, so the
        // positions match the lists the new adapter receives.
        sceneItemManager.reloadDownloadedTemplates();
        sampleItemInfoList = sceneItemManager.getTemplates();

        currentPanel = statusManager.getPanel();

        Intent intent = getActivity().getIntent();
        // The downloaded-template extra is removed once it has been read, so later updates do not
        // select it again.
        EditViewActivity.EditDownloadedExtra editDownloadedExtra = (EditViewActivity.EditDownloadedExtra)intent.getSerializableExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");

        int defaultSelectedItemPos;
        if (editDownloadedExtra != null) {
            lastState = null;
            int pos = -1;
            // The position of the downloaded template with the matching id is its index plus one;
            // for example, a match at index 2 gives position 3. The position stays -1 when no
            // template matches.
            for (int i = 0; i < sceneItemManager.templates.size(); i++) {
                if (sceneItemManager.templates.get(i).id == editDownloadedExtra.tid) {
                    pos = i + 1;
                    break;
                }
            }

            defaultSelectedItemPos = pos;
        }
        else if(lastState == null){
            final int pos;
            // The activity's pending value, when set, wins. Otherwise the position is picked at
            // random: Math.random() is in [0,1), so after multiplying by the total, adding 1 and
            // truncating, it ranges from 1 to the total; with 10 templates that is 1 to 10. The
            // pending value is then cleared.
            final Integer pendingValue = ((SceneActivity) getActivity()).getPendingValue();
            if (pendingValue != null) {
                pos = (int) pendingValue;
            } else {
                // no pending selection: pick a random item
                pos = (int) (Math.random() * (sceneItemManager.templates.size() + sampleItemInfoList.size()) + 1);
            }

            defaultSelectedItemPos = pos;
            ((SceneActivity) getActivity()).setPendingValue(null);


            final SceneTemplateItem item;
            // The index looks in the downloaded list first and then in the sample list. With 2
            // downloaded templates, position 4 gives index 3, which is sample index 1.
            final int index = pos - 1;
            if (index < sceneItemManager.templates.size()) {
                item = sceneItemManager.templates.get(index);
            } else {
                item = sampleItemInfoList.get(index - sceneItemManager.templates.size());
            }

            // fall back to a random sample item
            if (!sceneItemManager.isWithinLimit(item.score)) {
                // If that item fails the limit, a random sample position is used: with 2
                // downloaded and 5 sample templates the range is 3 to 7.
                defaultSelectedItemPos = (int) (Math.random() * sampleItemInfoList.size() + sceneItemManager.templates.size() + 1);
            }
        }
        else if (lastState.panel == statusManager.getPanel()) {
            // On the same panel the saved position is kept, but if the item count changed the
            // selection is cleared and the position shifted by the difference; a saved position of
            // 6 with a count of 10 becomes 7 when the count is 11.
            defaultSelectedItemPos = lastState.selectedPosition;
            final int newItemCount = sampleItemInfoList.size() + sceneItemManager.templates.size();
            if (lastState.itemCount != newItemCount) {
                clearAllSelection();
                defaultSelectedItemPos = defaultSelectedItemPos + (newItemCount - lastState.itemCount);
            }
        }
        else {
            // Coming back from another panel leaves nothing selected and applies nothing.
            defaultSelectedItemPos = -1;
        }

        // When a snapshot for the same panel exists, the scene is only refreshed rather than
        // having its template applied again.
        final boolean isActivityRecreated = lastState != null && lastState.panel == statusManager.getPanel();

        final boolean isItemExpanded;
        // Delete mode is read from the old adapter so that it carries over to the new one.
        if (adapter != null) {
            isItemExpanded = adapter.isExpanded();
        } else {
            isItemExpanded = false;
        }

        Log.e(TAG, "defaultSelectedItemPos = " + defaultSelectedItemPos);
        Log.e(TAG, "sampleItemInfoList = " + sampleItemInfoList);
        Log.e(TAG, "downloadedItemInfoList = " + sceneItemManager.templates);

        // A new adapter is built on every call, which drops any per-adapter state except the
        // selection and expanded flag set below.
        adapter = new ScenePanelAdapter(gridView.getContext(), itemTagClickListener);
        adapter.setPanelMode(SceneActivity.PanelMode.ONEROW);
        adapter.setItems(sampleItemInfoList, sceneItemManager.templates);
        adapter.setSelectedPosition(defaultSelectedItemPos);
        gridView.setAdapter(adapter);
        gridView.scrollToPosition(defaultSelectedItemPos, 200);



        // Delete mode cannot stay on once no downloaded templates remain, so it is ended through
        // setPanelExpanded, which also dismisses the mask.
        if (isItemExpanded && sceneItemManager.templates.size() == 0) {
            setPanelExpanded(false);
        } else {
            adapter.setExpanded(isItemExpanded);
        }

        // A template is applied only when there is a selection and this is not a restore on the
        // same panel.
        shouldApplyTemplate = shouldApplyTemplate && defaultSelectedItemPos != -1 && !isActivityRecreated;
        final boolean shouldApply = shouldApplyTemplate;
        final int selectedPos = defaultSelectedItemPos;

        // Posted so that it runs after the grid has taken the new adapter; it does nothing if the
        // activity is no longer alive.
        panelView.post(new Runnable() {
            @Override
            public void run() {

                final SceneActivity activity = (SceneActivity) getActivity();

                if (!ActivityChecker.of(activity).isAlive()) {
                    return;
                }

                final SceneBasicFragment basicFragment = (SceneBasicFragment) activity.getCurrentFragment();

                if (shouldApply) {
                    final SceneTemplateItem item = adapter.getTemplateItem(selectedPos);

                    basicFragment.setSceneTemplate(item.template);

                    if (item.selected) {
                        // The child index is the position minus the first visible position; the
                        // result is null when the item is scrolled out of view.
                        final ScenePanelItem panelItem = (ScenePanelItem) gridView.getChildAt(selectedPos - gridView.getFirstVisiblePosition());
                        if (panelItem != null)
                            panelItem.setNewIconVisible(false);
                        item.selected = false;
                        sceneItemManager.setFavorite(item.id,false);
                    }
                } else {
                    // When nothing is applied, the fragment refreshes the current scene instead.
                    basicFragment.refreshScene(true);
                }
            }
        });
    }

    public void reloadPanelContent() {
        // Clearing the panel, adapter and snapshots makes updatePanelContent choose its selection
        // afresh and leave delete mode off.
        currentPanel = null;
        adapter = null;
        lastState = null;
        pendingState = null;
        updatePanelContent();
    }

    public void releaseListener() {
        statusListener = null;
    }

    public void registerListeners() {
        // The grid click listeners, the open button and the busy listener are all set here and
        // cleared together in unregisterListeners.
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        openButton.setOnClickListener(openClickListener);
        StatusManager.getInstance().addBusyListener(statusListener);

    }

    public void unregisterListeners() {
        gridView.setOnItemClickListener(null);
        gridView.setOnItemLongClickListener(null);
        openButton.setOnClickListener(null);
        StatusManager.getInstance().removeBusyListener(statusListener);
    }

    private class StatusListener implements StatusManager.BusyListener {
        @Override
        public void onBusyChanged(final boolean isBusy) {
            // While StatusManager reports busy, the grid is disabled.
            setGridEnabled(!isBusy);
        }
    }

    private void setGridEnabled(boolean enalbed) {
        gridView.setEnabled(enalbed);
    }

    private void clearAllSelection() {
        Log.e(TAG, "cleanAllGridItemSelected");
        // Only the children currently in view are unchecked; items off screen rely on the
        // adapter's selection of -1 when they are bound again.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            ScenePanelItem child = (ScenePanelItem) gridView.getChildAt(i);
            child.setImageChecked(false);
        }

        adapter.setSelectedPosition(-1);
    }

    public void selectItem(int position) {
        // Negative positions and the position already selected are ignored.
        if (position < 0 || position == getSelectedPosition()) {
            return;
        }

        // The adapter selection is set, the grid scrolls to center the item, and the item's child
        // is checked if it is currently in view.
        clearAllSelection();
        adapter.setSelectedPosition(position);
        gridView.setSelection(position);
        gridView.centerItem(position);
        final ScenePanelItem child = (ScenePanelItem) gridView.getChildAt(position - gridView.getFirstVisiblePosition());
        if (child != null) {
            child.setImageChecked(true);
        }
    }

    public int getSelectedPosition() {
        return adapter.getSelectedPosition();
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setPanelVisibility(int visibility) {
        // The open button area lives in the activity layout, so it is shown and hidden along with
        // this panel.
        panelView.setVisibility(visibility);
        if (openButtonArea != null) {
            openButtonArea.setVisibility(visibility);
        }
    }

}

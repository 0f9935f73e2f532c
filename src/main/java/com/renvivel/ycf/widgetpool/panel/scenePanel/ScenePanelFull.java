/*
 * Shows the scene templates in a three-column full-screen grid, used while the activity is in
 * full-panel mode. updatePanelContent builds an adapter from the sample templates and a new list
 * of the downloaded templates, and selects one less than the activity's panel state. Picking an
 * item stores its position plus one back into that panel state, switches the activity to one-row
 * mode and applies the template in a posted runnable; auto-apply is held off in the meantime. A
 * long press enters delete mode behind a touch mask. A tap on an item's tag deletes that
 * downloaded template and moves the selection, and a tap on empty grid space, the mask or an item
 * leaves delete mode.
 */
package com.renvivel.ycf.widgetpool.panel.scenePanel;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneBasicFragment;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneTemplateSource;
import com.renvivel.ycf.widgetpool.sceneBasicView.SceneTemplateSource.SceneTemplateItem;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

public class ScenePanelFull extends Fragment {
    private static final String TAG = "BC_LOG";

    private StatusManager statusManager;
    private SceneTemplateSource itemManager;
    private GridView gridView;
    private ScenePanelAdapter adapter;
    private List<SceneTemplateItem> sampleList; // for keep sample_item
    private List<SceneTemplateItem> downloadedList; // for keep download from online
    /**
     * Copy of the sample list, given to the adapter as its first list.
     */
    private List<SceneTemplateItem> templateList;
    private StatusListener statusListener;
    /**
     * Receives the grid's raw touches so that taps outside any item can be detected.
     */
    private GestureDetector gestureDetector;

    private View panelView;
    private View closeButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        panelView = inflater.inflate(R.layout.scene_panel_full, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initValue must run before registerListeners because the listeners it creates are
        // registered there.
        gridView = (GridView) panelView.findViewById(R.id.scenePanelVerticalGridArea);
        closeButton = panelView.findViewById(R.id.scenePanelCloseBtn);
        initValue();
        registerListeners();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Listeners are unregistered before being released so that removeBusyListener gets the
        // same instance that was added.
        unregisterListeners();
        releaseListener();
    }

    /** Create resource before show UI **/
    public void initValue() {
        Log.e(TAG, "initValue");
        statusManager = StatusManager.getInstance();
        itemManager = SceneTemplateSource.getInstance();
        statusListener = new StatusListener();

        // The detector is built here with the activity as its context, so it exists only after the
        // activity is created.
        gestureDetector = new GestureDetector(getActivity(), gestureListener);

    }

    public void releaseListener() {
        statusListener = null;
        gestureDetector = null;
    }

    /** Update UI before show UI so need put to HERE to sure data exist **/
    public void updatePanelContent() {
        Log.e(TAG, "updatePanelContent = " + statusManager.getPanel());

        // Both lists are new on each call, so the delete handler's removals from downloadedList
        // change only this panel's list; the source is updated separately through removeItem.
        templateList = new ArrayList<SceneTemplateItem>();

        downloadedList = new ArrayList<>();
        sampleList = itemManager.getTemplates();


        // The activity keeps the selection one higher than this grid's positions: a state of 4
        // selects position 3, and a state of 0 or less selects nothing (-1).
        int defaultSelectedItemPos = ((SceneActivity) getActivity()).getPanelState();
        defaultSelectedItemPos = defaultSelectedItemPos - 1;


        for (int i = 0; i < itemManager.templates.size(); i++) {
            final SceneTemplateItem item = itemManager.templates.get(i);
            downloadedList.add(item);
        }

        for (int i = 0; i < sampleList.size(); i++) {
            final SceneTemplateItem item = sampleList.get(i);
            templateList.add(item);
        }

        gridView.setNumColumns(3);

        if (defaultSelectedItemPos < 0) {
            defaultSelectedItemPos = -1;
        }

        // Delete mode is read from the old adapter so that it carries over to the new one.
        boolean isItemExpanded = false;
        if (adapter != null) {
            isItemExpanded = adapter.isExpanded();
        }

        adapter = new ScenePanelAdapter(gridView.getContext(), itemTagClickListener);
        adapter.setPanelMode(SceneActivity.PanelMode.FULL);
        adapter.setSelectedPosition(defaultSelectedItemPos);
        adapter.setItems(templateList, downloadedList);
        gridView.setAdapter(adapter);

        gridView.setSelection(defaultSelectedItemPos);

        // If no downloaded templates remain, delete mode is ended here by dismissing the mask
        // directly.
        if (isItemExpanded && downloadedList.size() == 0) {
            DialogManager.dismissTouchMask();
            adapter.setExpanded(false);
        } else {
            adapter.setExpanded(isItemExpanded);
        }
    }


    public void registerListeners() {
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        // The touch listener passes grid touches to the gesture detector without consuming them,
        // since the detector returns false for single taps.
        gridView.setOnTouchListener(touchListener);
        closeButton.setOnClickListener(closeClickListener);


        StatusManager.getInstance().addBusyListener(statusListener);

    }

    public void unregisterListeners() {
        gridView.setOnItemClickListener(null);
        gridView.setOnItemLongClickListener(null);
        gridView.setOnTouchListener(null);
        closeButton.setOnClickListener(null);

        StatusManager.getInstance().removeBusyListener(statusListener);
    }

    private class StatusListener implements StatusManager.BusyListener {
        @Override
        public void onBusyChanged(final boolean isBusy) {
            // While StatusManager reports busy, the grid is disabled.
            setGridEnabled(!isBusy);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // In delete mode a click only leaves that mode; a click on the selected position does
            // nothing.
            Log.e(TAG, "onItemClick");

            if (adapter.isExpanded()) {
                DialogManager.dismissTouchMask();
                adapter.setExpanded(false);
            } else if (position != adapter.getSelectedPosition()) {
                final SceneActivity activity = (SceneActivity) getActivity();
                final SceneBasicFragment basicFragment = (SceneBasicFragment) activity.getCurrentFragment();
                // Auto-apply is restored either in the over-limit branch or at the end of the
                // posted runnable.
                final StatusManager manager = StatusManager.getInstance();

                // blocking double selection on started animation
                if (manager.isAutoApply()) {
                    manager.setAutoApply(false);

                    final SceneTemplateItem item = adapter.getTemplateItem(position);

                    // A template whose score fails isWithinLimit shows the update message and is
                    // not applied.
                    if (!itemManager.isWithinLimit(item.score)) {
                        basicFragment.showNeedUpdateMessage();
                        manager.setAutoApply(true);
                    } else {
                        clearAllGridSelection();
                        gridView.setItemChecked(position, true);
                        adapter.markSelected(view, position); //temp for notify List View to change image checked icon
                        adapter.setPendingItem(position);
                        // After the check mark is updated, the posted runnable clears the item's
                        // new-icon flag and favorite mark, stores the position plus one as the
                        // panel state, switches to one-row mode and then applies the template.
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                final SceneTemplateItem item1 = adapter.getTemplateItem(position);

                                if (item1.selected) {
                                    ((ScenePanelItem) view).setNewIconVisible(false);
                                    item1.selected = false;
                                    itemManager.setFavorite(item1.id,false);
                                }

                                activity.setPanelState(position+1);
                                activity.enterOneRowMode();
                                basicFragment.setSceneTemplate(item1.template);
                                manager.setAutoApply(true);
                            }
                        });
                    }

                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // Delete mode starts only when it is not already on and the position is selectable.
            if (adapter.isExpanded() || !adapter.isSelectable(position)) {
                return false;
            }

            DialogManager.showDeleteModeTouchMask(getActivity().getFragmentManager(), gridView, dismissCallback);
            adapter.setExpanded(true);
            adapter.notifyDataSetChanged();
            return true;
        }
    };

    private ConfigurableDialogFragment.SimpleDismissListener dismissCallback = new ConfigurableDialogFragment.SimpleDismissListener() {
        @Override
        public void onDismissed() {

            // When the touch mask is dismissed, the selected position is checked again and delete
            // mode ends.
            gridView.setItemChecked(adapter.getSelectedPosition(), true);
            adapter.setExpanded(false);
            adapter.notifyDataSetChanged();
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(final View view, final MotionEvent event) {
            // Returns the detector's result, which is false for single taps, so the grid still
            // handles item clicks and long presses.
            return gestureDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event) {
            // A confirmed single tap whose coordinates match no item (pointToPosition returns -1)
            // ends delete mode; the tap is not consumed.
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // a tap outside any item leaves delete mode
            if (gridView.pointToPosition(x, y) == -1 && adapter.isExpanded()) {
                DialogManager.dismissTouchMask();
                adapter.setExpanded(false);
            }

            return false;
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        // The close button returns the activity to one-row mode.
        @Override
        public void onClick(final View view) {
            ((SceneActivity) getActivity()).enterOneRowMode();
        }
    };

    private View.OnClickListener itemTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The tag holds the grid position, which is used as the index into both the source and
            // the local downloaded list.
            final Integer position = (Integer) view.getTag();
            Log.d(TAG, "position: " + position);
            if (position != null) {
                final SceneActivity activity = (SceneActivity) getActivity();
                final SceneBasicFragment basicFragment = (SceneBasicFragment) activity.getCurrentFragment();

                itemManager.removeItem(position);
                // intValue makes this call List.remove(int index) rather than remove(Object),
                // which would look for an equal Integer instead.
                downloadedList.remove(position.intValue());

                int selectedPosition = adapter.getSelectedPosition();

                // Delete mode ends once the local downloaded list is empty.
                if (downloadedList.size() == 0) {
                    DialogManager.dismissTouchMask();
                    adapter.setExpanded(false);
                }

                // If the adapter is now empty and the deleted item was the selected one, the
                // activity resets its panels.
                if (adapter.getCount() == 0 && selectedPosition == position) {
                    activity.resetPanels();
                    return;
                } else {

                    if (selectedPosition == position) {
                        clearAllGridSelection();
                        // If the deleted selected item was the last one, the new last item is
                        // selected; for example, with 5 items left after deleting position 5,
                        // position 4 is selected. Otherwise the item that moved into the deleted
                        // position is applied. In both cases an over-limit item resets the panels
                        // instead.
                        if(position == adapter.getCount()){
                            final SceneTemplateItem item = adapter.getTemplateItem(position-1);
                            if (!itemManager.isWithinLimit(item.score)) {
                                activity.resetPanels();
                                return;
                            }
                            basicFragment.setSceneTemplate(item.template);
                            selectedPosition--;
                            adapter.setSelectedPosition(selectedPosition);
                        }
                        else{
                            final SceneTemplateItem item = adapter.getTemplateItem(position);
                            if (!itemManager.isWithinLimit(item.score)) {
                                activity.resetPanels();
                                return;
                            }
                            basicFragment.setSceneTemplate(item.template);
                            adapter.setSelectedPosition(selectedPosition);
                        }

                    } else if (selectedPosition > position) {
                        // A selection after the deleted item moves back one position.
                        selectedPosition--;
                        adapter.setSelectedPosition(selectedPosition);
                    }

                    adapter.notifyDataSetChanged();
                    final SceneActivity activity1 = (SceneActivity) getActivity();
                    // The panel state is stored one above the selection (selection 3 stores 4),
                    // matching the minus one in updatePanelContent.
                    activity1.setPanelState(selectedPosition+1);

                }

            }

        }
    };


    private void setGridEnabled(boolean enalbed) {
        gridView.setEnabled(enalbed);
    }

    private void clearAllGridSelection() {
        Log.e(TAG, "cleanAllGridItemSelected");
        // Only the children currently in view are unchecked; the adapter's selection of -1 covers
        // the rest when they are bound again.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            ScenePanelItem child = (ScenePanelItem) gridView.getChildAt(i);
            child.setImageChecked(false);
        }

        adapter.setSelectedPosition(-1);
    }

    public void setPanelVisibility(int visibility) {
        panelView.setVisibility(visibility);
    }

}

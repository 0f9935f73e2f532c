/*
 * Shows collage templates in an expandable grid of groups, lets the user pick, switch group or
 * delete templates, and slides itself in and out of view. After onActivityCreated has set up state
 * and listeners, updatePanelContent builds the adapter and selects the group for the current photo
 * count. A tap in the selected group loads the template into the activity's CollageBasicView,
 * while a tap in another group starts LibraryPickerActivity. A long press enters a delete mode
 * behind a touch mask. In that mode the `selection` field tracks the chosen cell while templates
 * are removed, and it is written back to the adapter when the mask is dismissed.
 */
package com.renvivel.ycf.widgetpool.panel.collagePanel;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.idunnololz.widgets.AnimatedExpandableListView;
import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.CollageViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageLayout;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageBasicView;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTemplateSource;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTemplateSource.TemplateItem;
import com.renvivel.ycf.widgetpool.common.BaseGridAdapter;
import com.renvivel.ycf.widgetpool.panel.PanelCallback;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.util.List;

/**
 * Fragment panel; its view starts invisible and is shown only through setPanelVisible.
 */
public class CollagePanelFull extends Fragment implements PanelCallback {

    private View rootView;
    private AnimatedExpandableListView listView;
    private View closeButton;
    private CollagePanelAdapter adapter;
    private StatusManager statusManager;
    private StatusListener statusListener;
    private GestureDetector gestureDetector;
    private CollageTemplateSource templateSource;
    /**
     * Snapshot of the adapter's selection taken on long press. The delete handler shifts it as
     * items vanish, and the dismiss listener writes it back to the adapter.
     */
    private BaseGridAdapter.CollagePosition selection;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.collage_panel_full, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Hidden until setPanelVisible(View.VISIBLE) animates it in.
        rootView.setVisibility(View.INVISIBLE);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.collagePanelExpandableGridView);
        closeButton = rootView.findViewById(R.id.collagePanelCloseBtn);
        // Must run before registerListeners, which hands statusListener to StatusManager and
        // relies on gestureDetector through touchListener.
        initValues();
        registerListeners();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering comes first because removeBusyListener needs the same statusListener
        // instance that releaseResources then drops.
        unregisterListeners();
        releaseResources();
    }

    /**
     * Init variables
     */
    public void initValues() {
        Log.e("BC_LOG", "initValue");
        statusManager = StatusManager.getInstance();
        templateSource = CollageTemplateSource.getInstance();
        statusListener = new StatusListener();
        gestureDetector = new GestureDetector(getActivity(), gestureListener);
        // -1 matches no real group or child, so the delete handler's group test fails until a long
        // press stores a real selection.
        selection = new BaseGridAdapter.CollagePosition(-1, -1);
    }

    /**
     * Release variables
     */
    public void releaseResources() {
        statusListener = null;
        gestureDetector = null;
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * Builds a fresh adapter on each call and preselects a cell. The group is the adapter's data
     * position for the photo count, and the child is the activity's 1-based panel index minus one,
     * so panel index 3 selects child 2.
     */
    public void updatePanelContent() {
        Log.e("BC_LOG", "updatePanelContent = " + statusManager.getPanel());
        List<Long> imageIds = statusManager.getImageIds();
        if (imageIds != null) {
            int photoCount = imageIds.size();
            int lastSelected = ((CollageViewActivity) getActivity()).getPanelIndex() - 1;
            adapter = new CollagePanelAdapter(listView.getContext(), itemClickListener, itemLongClickListener, childClickListener);
            adapter.setSelection(new BaseGridAdapter.CollagePosition(adapter.toDataPosition(photoCount), lastSelected));

            listView.setAdapter(adapter);
            // Every group starts expanded, so the group-click handler's first tap on any group
            // collapses it.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                listView.expandGroup(i);
            }
            // Scrolls the list to the group that matches the current photo count.
            listView.setSelectedGroup(adapter.toDataPosition(photoCount));
        } else {
            // With no image ids the adapter is not rebuilt, and the list keeps whatever it showed
            // before.
            Log.e("BC_LOG", "[onSavedInstanceState] null image ID array");
        }
    }

    public void registerListeners() {
        listView.setOnTouchListener(touchListener);
        listView.setOnGroupClickListener(groupClickListener);
        closeButton.setOnClickListener(closeClickListener);
        StatusManager.getInstance().addBusyListener(statusListener);
    }

    public void unregisterListeners() {
        listView.setOnItemClickListener(null);
        listView.setOnItemLongClickListener(null);
        listView.setOnTouchListener(null);
        closeButton.setOnClickListener(null);
        StatusManager.getInstance().removeBusyListener(statusListener);
    }

    private void setListEnabled(boolean enabled) {
        listView.setEnabled(enabled);
    }

    public void setPanelVisible(int visibility) {
        // Stops any view Animation still running on the root before starting the property
        // animations below.
        if (rootView.getAnimation() != null) {
            rootView.getAnimation().cancel();
        }
        int screenHeight = rootView.getHeight();
        View animationView = rootView.findViewById(R.id.collagePanelAnimationView);
        if (visibility == View.VISIBLE) {
            rootView.setVisibility(View.VISIBLE);
            animationView.setAlpha(0.3f);
            animationView.setVisibility(View.VISIBLE);
            animationView.setTranslationY(animationView.getHeight());
            // Slides the inner view up from one own-height below its place and fades it from 0.3
            // to 1 over 500 ms. setListener(null) drops the hide listener, so an interrupted hide
            // cannot make the root invisible after this show.
            animationView.animate().setDuration(500).translationY(0).alpha(1).setInterpolator(new DecelerateInterpolator()).setListener(null).start();
            // Posted, so the list fade starts on a later pass of the list's message queue after
            // the root has become visible.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setAlpha(0);
                    listView.setVisibility(View.VISIBLE);
                    listView.animate().alpha(1).setDuration(300).start();
                }
            });
        } else {
            // Slides down by the root's height while fading out, and the root becomes INVISIBLE
            // only when the animation ends.
            animationView.animate().setDuration(500).translationY(screenHeight).alpha(0).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new ViewAnimationUtils.EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rootView.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    @Override
    public void onApply(ToolBarHost toolBarHost) {

    }

    @Override
    public void onClose() {

    }

    /**
     * Disables the whole list while StatusManager reports busy, so no template can be picked or
     * deleted mid-operation.
     */
    private class StatusListener implements StatusManager.BusyListener {

        @Override
        public void onBusyChanged(boolean isBusy) {
            setListEnabled(!isBusy);
        }
    }

    private BaseGridAdapter.ItemClickListener itemClickListener = new BaseGridAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, final int groupPosition, final int childPosition) {
            Log.e("BC_LOG", "onItemClick");
            // In delete mode a tap on any item only leaves that mode and does nothing else.
            if (adapter.isSelectionMode()) {
                DialogManager.dismissTouchMask();
                adapter.setSelectionMode(false);
            } else {
                BaseGridAdapter.CollagePosition currentSelection = adapter.getSelection();
                final TemplateItem item = adapter.findGroupIndex(groupPosition, childPosition);
                // Tapping the already-selected cell is ignored.
                if (groupPosition != currentSelection.groupPosition || childPosition != currentSelection.childPosition) {
                    if (groupPosition != currentSelection.groupPosition) {
                        Activity activity = getActivity();
                        // CLEAR_TOP plus the template id and a picker State built from the tapped
                        // group's index send the user to pick photos for that group's layout.
                        final Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("BaseActivity_CALLER", ViewName.collageView);
                        intent.putExtra("EXTRA_KEY_SAMPLE_TEMPLATE", new CollageViewActivity.CollageExtra(item.tid));
                        int cameraPosition = adapter.getGroupIndex(groupPosition);
                        LibraryPickerActivity.State state = new LibraryPickerActivity.State(cameraPosition, cameraPosition, ViewName.collageView);
                        intent.setClass(activity, LibraryPickerActivity.class);
                        intent.putExtra("LibraryPickerActivity_STATE", state);
                        activity.startActivity(intent);
                        Globals.getInstance();
                        Globals.runPendingAndClearView();
                    } else {
                        final CollageViewActivity activity = (CollageViewActivity) getActivity();
                        final CollageBasicView basicView = (CollageBasicView) activity.getViewerFragment();
                        CollageLayout layout = basicView.getCollageLayout();
                        final StatusManager manager = StatusManager.getInstance();
                        // autoApply acts as a guard. It is cleared here and set again only after
                        // the template load, so taps that arrive before the posted runnable runs
                        // are dropped.
                        if (manager.isAutoApply() && layout.isReady()) {
                            manager.setAutoApply(false);
                            if (!templateSource.isTemplateReady(item.templateKey)) {
                                basicView.showUpdateNeededMessage();
                                // Restores the guard when the template is not ready, since no load
                                // will follow to restore it.
                                manager.setAutoApply(true);
                            } else {
                                adapter.setSelection(new BaseGridAdapter.CollagePosition(groupPosition, childPosition));
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the "new" badge both on screen and in
                                        // templateSource the first time the item is applied.
                                        if (item.isNew) {
                                            ((CollagePanelItem) view).setNewIconVisible(false);
                                            item.isNew = false;
                                            templateSource.setNew(item.tid, false);
                                        }
                                        // The activity keeps a 1-based index, so child 0 is stored
                                        // as 1.
                                        activity.setPanelIndex(childPosition + 1);
                                        activity.showPanel();
                                        basicView.loadCollageTemplate(item.folderPath, item.templateFile);
                                        manager.setAutoApply(true);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    };

    private BaseGridAdapter.ItemLongClickListener itemLongClickListener = new BaseGridAdapter.ItemLongClickListener() {
        // On mask dismissal the saved selection, as adjusted by any deletions, becomes the
        // adapter's selection again.
        private ConfigurableDialogFragment.SimpleDismissListener dismissListener = new ConfigurableDialogFragment.SimpleDismissListener() {
            @Override
            public void onDismissed() {
                if (adapter != null) {
                    adapter.setSelection(selection);
                    adapter.setSelectionMode(false);
                }
            }
        };

        @Override
        public void onItemLongClick(View view, int groupPosition, int childPosition) {
            // Enters selection mode only once, and only when adapter.isDeletable accepts the
            // position. The saved selection is what deletions later adjust.
            if (!adapter.isSelectionMode() && adapter.isDeletable(groupPosition, childPosition)) {
                selection = adapter.getSelection();
                // Lays the delete-mode mask over the list, and its dismissal fires
                // dismissListener.
                DialogManager.showDeleteModeTouchMask(getActivity().getFragmentManager(), listView, dismissListener);
                adapter.setSelectionMode(true);
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Passes every touch to the gesture detector, whose listener never consumes, so taps
            // still reach the list.
            return gestureDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            int pointedIndex = listView.pointToPosition((int) event.getX(), (int) event.getY());
            // A confirmed tap on empty space (no list position under the finger) while in delete
            // mode exits that mode.
            if (pointedIndex == AdapterView.INVALID_POSITION && adapter.isSelectionMode()) {
                DialogManager.dismissTouchMask();
                adapter.setSelectionMode(false);
            }
            return false;
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((CollageViewActivity) getActivity()).showPanel();
        }
    };

    private BaseGridAdapter.ChildClickListener childClickListener = new BaseGridAdapter.ChildClickListener() {
        @Override
        public void onChildClick(View v, int groupPosition, int positionInGroup) {
            Log.debug("BC_LOG", "groupPosition: " + groupPosition + ", childPosition: " + positionInGroup);
            CollageViewActivity activity = (CollageViewActivity) getActivity();
            CollageBasicView basicView = (CollageBasicView) activity.getViewerFragment();
            // Handles a delete button tap. positionInGroup counts across all item types in enum
            // order.
            TemplateItem item = adapter.findGroupIndex(groupPosition, positionInGroup);
            int groupIndex = adapter.getGroupIndex(groupPosition);
            int offset = positionInGroup;
            // Converts positionInGroup into an index within the item's own type by subtracting,
            // for each earlier type, that type's regular plus random counts in this group.
            // Example: an earlier type with 2 regular and 1 random item turns position 4 into
            // offset 1.
            for (CollageTemplateSource.ItemType type : CollageTemplateSource.ItemType.values()) {
                if (type == item.itemType) {
                    break;
                }
                List<TemplateItem> tempMoreItems = templateSource.randomTemplates.get(type).get(groupIndex);
                List<TemplateItem> tempNormalItems = templateSource.regularTemplates.get(type).get(groupIndex);
                offset -= tempNormalItems.size() + tempMoreItems.size();

            }
            templateSource.deleteTemplate(item.itemType, adapter.getGroupIndex(groupPosition), offset);
            // Selection bookkeeping only matters when the deletion happened in the selected group.
            if (groupPosition == selection.groupPosition) {
                if (positionInGroup == selection.childPosition) {
                    // Compared with the child count read after the delete. If the selected item
                    // was last (5 children, index 4 deleted, count now 4), selection moves back to
                    // index 3. Otherwise the item that slid into the same index becomes selected.
                    if (positionInGroup == adapter.getGroupChildCount(groupPosition)) {
                        item = adapter.findGroupIndex(groupPosition, positionInGroup - 1);
                        selection.childPosition--;
                    } else {
                        item = adapter.findGroupIndex(groupPosition, positionInGroup);
                    }
                    if (templateSource.isTemplateReady(item.templateKey)) {
                        basicView.loadCollageTemplate(item.folderPath, item.templateFile);
                    } else {
                        // When the replacement template is not ready, panels are hidden and the
                        // method returns before the adapter refresh and index update.
                        activity.hidePanels();
                        return;
                    }
                } else if (selection.childPosition > positionInGroup) {
                    selection.childPosition--;
                }
            }
            adapter.notifyDataSetChanged();
            ((CollageViewActivity) getActivity()).setPanelIndex(selection.childPosition + 1);
            // Delete mode ends when templateSource.isValid() reports false after this deletion.
            if (!templateSource.isValid()) {
                DialogManager.dismissTouchMask();
                adapter.setSelectionMode(false);
            }
        }
    };

    private ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
            if (listView.isGroupExpanded(groupPosition)) {
                listView.collapseGroupWithAnimation(groupPosition);
            } else {
                // Flat list position of the group's first child: one row per earlier group header,
                // plus the children of each expanded earlier group, plus one. Example: group 2
                // with group 0 expanded (4 children) and group 1 collapsed gives 2 + 4 + 1 = 7.
                int nextGroupPosition = groupPosition + 1;
                for (int i = 0; i < groupPosition; i++) {
                    if (listView.isGroupExpanded(i)) {
                        nextGroupPosition += adapter.getChildrenCount(i);
                    }
                }
                listView.expandGroupWithAnimation(groupPosition);
                listView.smoothScrollToPosition(nextGroupPosition);
            }
            // Returning true stops ExpandableListView's own toggle, so only the animated one runs.
            return true;
        }
    };
}

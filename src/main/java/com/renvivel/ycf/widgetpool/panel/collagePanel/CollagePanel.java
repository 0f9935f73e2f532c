/*
 * Shows a horizontal grid of collage templates for the current number of pictures and drives the
 * activity's collage viewer from it. Tapping an item loads that template into the viewer, position
 * 0 opens the download screen, and a long press on a deletable item enters a delete mode whose
 * per-item clicks remove templates. updatePanelContent reloads the template source, builds a new
 * adapter and picks the position to select from intent extras, the activity, a saved snapshot or
 * chance. The grid, open button and singletons are only set in onActivityCreated, so
 * updatePanelContent and the listeners need it to have run first. StatusManager's busy state turns
 * the grid on and off through EnabledListener.
 */
package com.renvivel.ycf.widgetpool.panel.collagePanel;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.CollageViewActivity;
import com.renvivel.ycf.activity.ExtraDownloadActivity;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageLayout;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageBasicView;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTemplateSource;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTopToolBar;
import com.renvivel.ycf.widgetpool.panel.PanelCallback;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.util.List;

public class CollagePanel extends Fragment implements PanelCallback
{
    public CollagePanel()
    {
    }
    /**
     * Both are singletons fetched in initValues, so they stay null until onActivityCreated has
     * run.
     */
    private StatusManager statusManager;
    private CollageTemplateSource templateSource;

    private View panelView;
    private HorizontalGridView gridView;
    private CollagePanelGridAdapter adapter;
    private EnabledListener enabledListener;

    private View openButtonArea;
    private View openButton;
    private View bottomToolBar;

    /**
     * Snapshot of the adapter's selected position and item count, taken at the start of each
     * updatePanelContent when an item is selected. It lets the selection be moved to the same
     * template after the adapter is rebuilt.
     */
    private SelectionState selection = null;
    /**
     * Position that was selected before a click started loading another template. A later click
     * keeps the first value, and a new snapshot or reloadPanelContent clears it.
     */
    private SelectionState pendingSelection = null;
    public static class SelectionState
    {
        public int position;
        public int count;
    }

    /**
     * Ignores the tap when there is no adapter or no picture list. Ends delete mode, opens the
     * download screen, or loads the tapped template, in that order of checks.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View itemView, final int position, long id)
        {
            Log.e("BC_LOG", "onItemClick");

            // The adapter is null before the first updatePanelContent and after releasePanel.
            if (adapter == null)
            {
                return;
            }

            // While deleting, a tap only closes the dialog and leaves delete mode; nothing is
            // selected.
            if (adapter.isDeleteMode())
            {
                DialogManager.dismiss();
                adapter.setDeleteMode(false);
                return;
            }

            List<Long> curImageIDArray = statusManager.getCurrentImageIds();
            if(curImageIDArray == null)
            {
                Log.e("BC_LOG", "curImageIDArray is null");
                return;
            }
            // The picture count is passed to the download screen as its collage filter.
            final int picNum = curImageIDArray.size();

            // Tapping the item that is already selected does nothing.
            if (position == adapter.getSelectedPosition())
            {
                return;
            }
            else if (position == 0)
            {
                if (adapter.isDeleteMode())
                {
                    DialogManager.dismiss();
                }

                // Go to ExtraDownloadActivity
                CollagePanel.this.getActivity().getIntent().removeExtra("BaseActivity_BACK_TARGET");
                CollagePanel.this.getActivity().getIntent().removeExtra("type");

                // Position 0 is the plus item, which opens the download screen for templates
                // matching the picture count and asks it to come back here afterwards.
                Intent intent = new Intent(Globals.getInstance().getApplicationContext(), ExtraDownloadActivity.class);
                intent.putExtra("type", "collages");
                intent.putExtra("EXTRA_KEY_CATEGORY_ID", ExtraDownloadActivity.extraDownloadId);
                intent.putExtra("EXTRA_KEY_CATEGORY_NAME", getString(R.string.more_new));
                intent.putExtra("EXTRA_KEY_COLLAGE_FILTER_TYPE", picNum);
                intent.putExtra("EXTRA_KEY_COLLAGE_BACK_TO_PREVIOUS", true);
                CollagePanel.this.startActivity(intent);
                return;
            }

            final CollageBasicView basicView = (CollageBasicView)((CollageViewActivity)CollagePanel.this.getActivity()).getViewerFragment();
            CollageLayout collageLayout = basicView.getCollageLayout();

            // The tap is dropped unless StatusManager is interactive and the layout is ready.
            // Interaction is switched off until the posted runnable or the not-ready branch turns
            // it back on, so taps cannot overlap.
            if(statusManager.isInteractive() && collageLayout.isReady() == true )
            {
                statusManager.setInteractive(false);

                if (pendingSelection == null)
                {
                    pendingSelection = new SelectionState();
                    pendingSelection.position = adapter.getSelectedPosition();
                }
                // Set the selected item
                {
                    final CollageTemplateSource.TemplateItem templateItem = adapter.getTemplateItem(position);
                    // The checked state changes at once. The template load is posted to the item
                    // view so it runs after this click has been handled.
                    if(templateSource.isTemplateReady(templateItem.templateKey) == true)
                    {
                        cleanAllGridItemSelected();
                        gridView.setItemChecked(position, true);
                        adapter.setCheckedView(itemView, position);
                        adapter.setClickedPosition(position);

                        itemView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final CollageTemplateSource.TemplateItem templateItem = adapter.getTemplateItem(position);
                                // The "new" badge is cleared on first selection and the flag is
                                // stored back through the template source.
                                if (templateItem.isNew == true)
                                {
                                    ((CollagePanelItem) itemView).setNewIconVisible(false);
                                    templateItem.isNew = false;
                                    templateSource.setNew(templateItem.tid, false);
                                }

                                basicView.loadCollageTemplate(templateItem.folderPath, templateItem.templateFile);

                                statusManager.setInteractive(true);
                            }
                        });
                    }
                    else
                    {
                        // A template that is not ready leaves the selection unchanged and restores
                        // interaction straight away.
                        basicView.showUpdateNeededMessage();
                        statusManager.setInteractive(true);
                    }
                }
            }
        }
    };

    private AdapterView.OnItemLongClickListener itemLongClickListener =
            new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Returning false leaves the long press unconsumed when already deleting or
                    // when the item cannot be deleted.
                    if (adapter.isDeleteMode()) return false;

                    if( adapter.isDeletable(position) == true )
                    {
                        // The dialog gets refreshCallback, so closing it restores the selection
                        // check and leaves delete mode.
                        DialogManager.show(CollagePanel.this.getActivity().getFragmentManager(), gridView, refreshCallback);

                        adapter.setDeleteMode(true);
                        adapter.notifyDataSetChanged();
                        return true;
                    }

                    return false;
                }
            };

    /**
     * When the delete dialog closes, the grid re-checks the adapter's selected position and
     * redraws without delete mode.
     */
    private ConfigurableDialogFragment.SimpleDismissListener refreshCallback = new ConfigurableDialogFragment.SimpleDismissListener()
    {
        @Override
        public void onDismissed()
        {
            if( adapter != null )
            {
                gridView.setItemChecked(adapter.getSelectedPosition(), true);
                adapter.setDeleteMode(false);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private View.OnClickListener openClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ((CollageViewActivity) getActivity()).showFullPanel();
        }
    };

    /**
     * Given to each adapter as the per-item click handler used in delete mode. The view's tag
     * carries the grid position of the template to delete.
     */
    private View.OnClickListener templateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Integer position = (Integer) view.getTag();
            Log.debug("BC_LOG", "position: " + position);

            List<Long> curImageIDArray = statusManager.getCurrentImageIds();
            if(curImageIDArray == null)
            {
                Log.e("BC_LOG", "curImageIDArray is null");
                return;
            }
            final int picNum = curImageIDArray.size();
			
            // A view without a position tag, or a picture count with nothing deletable, is
            // ignored.
            if( position == null || templateSource.hasDeletableTemplates(picNum) == false )
            {
                return;
            }
			
            CollageTemplateSource.TemplateItem templateItem = adapter.getTemplateItem(position);

            // index of the item within its own category
            int indexInCategory = position - 1;
            // Each category holds its regular and then random templates for this picture count,
            // in ItemType order after the plus item. For example, position 7 with 3 + 2 items in
            // the first category gives 6 - 5 = 1 inside the second. The adapter must list
            // categories in this same order.
            for (CollageTemplateSource.ItemType category : CollageTemplateSource.ItemType.values())
            {
                if (category == templateItem.itemType)
                    break;
                indexInCategory -= (templateSource.regularTemplates.get(category).get(picNum).size() + templateSource.randomTemplates.get(category).get(picNum).size());
            }

            // The source deletes by category, picture count and index within that category, not by
            // grid position.
            templateSource.deleteTemplate(templateItem.itemType, picNum, indexInCategory);

            int curSelectedItemPos = adapter.getSelectedPosition();
            // When the selected template is deleted, the item now at the same position is loaded.
            // If the position equals the adapter's count read after the deletion, the previous
            // item is used and the selection moves back one. For example, with count 5 and
            // position 5, item 4 is loaded and selected.
            if( curSelectedItemPos == position )
            {
                cleanAllGridItemSelected();

                CollageViewActivity activity = (CollageViewActivity)getActivity();
                CollageBasicView basicView = (CollageBasicView) activity.getViewerFragment();
                final CollageTemplateSource.TemplateItem currentlyItem;
                if( position == adapter.getCount() )
                {
                    currentlyItem = adapter.getTemplateItem(position - 1);
                    curSelectedItemPos--;
                    adapter.setSelectedPosition(curSelectedItemPos);
                }
                else
                {
                    currentlyItem = adapter.getTemplateItem(position);
                }

                // If the replacement template is not ready, the panels are hidden and delete mode
                // ends. This return skips the final redraw.
                if(templateSource.isTemplateReady(currentlyItem.templateKey) == false)
                {
                    activity.hidePanels();
                    DialogManager.dismiss();
                    adapter.setDeleteMode(false);
                    return;
                }
                else
                {
                    basicView.loadCollageTemplate(currentlyItem.folderPath, currentlyItem.templateFile);
                    adapter.setSelectedPosition(curSelectedItemPos);
                }
            }
            else if( curSelectedItemPos > position )
            {
                // Deleting an item before the selection shifts the selection one to the left, for
                // example from 6 to 5 when position 3 is removed.
                adapter.setSelectedPosition(curSelectedItemPos - 1 );
            }
            
            // Once nothing deletable is left for this picture count, the dialog closes and delete
            // mode ends.
            if( templateSource.hasDeletableTemplates(picNum) == false )
            {			
                DialogManager.dismiss();
                adapter.setDeleteMode(false);
            }
            
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the panel layout is inflated here. The open button lives in the activity's layout,
        // so it is looked up in onActivityCreated.
        panelView = inflater.inflate(R.layout.collage_panel, container, false);
        bottomToolBar = panelView.findViewById(R.id.collageBottomToolBar);
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        gridView = (HorizontalGridView)panelView.findViewById(R.id.collagePanelGridArea);

        // The open button area is found in the activity's view hierarchy, not in the panel.
        openButtonArea = getActivity().findViewById(R.id.collagePanelOpenBtnArea);
        openButton = openButtonArea.findViewById(R.id.collagePanelOpenBtn);

        // initValues must run before registerListeners, which uses statusManager and
        // enabledListener.
        initValues();
        registerListeners();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Listeners are removed before the adapter is released, undoing onActivityCreated in
        // reverse.
        unregisterListeners();
        releasePanel();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws the grid from the adapter's current data each time the fragment resumes.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void initValues()
    {
        Log.e("BC_LOG", "initValue");
        statusManager = StatusManager.getInstance();
        templateSource = CollageTemplateSource.getInstance();
        enabledListener = new EnabledListener();
    }

    /**
     * Rebuilds the grid for the current picture count and selects a position. The first match in
     * this order wins: an explicit position extra, a sample template id, a downloaded template id,
     * a first display with no snapshot, or a restore from the snapshot. It then keeps or ends
     * delete mode and, unless restoring, loads the selected template into the viewer.
     */
    public void updatePanelContent()
    {
    	Log.e("BC_LOG", "updatePanelContent = " + statusManager.getPanel());
        int listSelectedPosition;

        boolean needFixupSelection = true;

        // Get current picture list size
        List<Long> curImageIDArray = statusManager.getCurrentImageIds();
        if(curImageIDArray == null)
        {
            Log.e("BC_LOG", "curImageIDArray is null");
            return;
        }
        final int picNum = curImageIDArray.size();
        // The picture count is shared with the top tool bar through a static field.
        CollageTopToolBar.imageCount = picNum;

        // Save last state
        if (adapter != null && adapter.getSelectedPosition() != -1)
        {
            selection = new SelectionState();
            selection.position = adapter.getSelectedPosition();
            selection.count = adapter.getCount();
            pendingSelection = null;
        }

        // Check if pre-select an item (intent has EXTRA_KEY_TARGET_TEMPLATE_POSITION)
        final Intent intent = getActivity().getIntent();
        final int collageTargetTemplatePosition = intent.getIntExtra("EXTRA_KEY_TARGET_TEMPLATE_POSITION", -1);
        final CollageViewActivity.CollageExtra collageExtra = (CollageViewActivity.CollageExtra) intent.getSerializableExtra("EXTRA_KEY_SAMPLE_TEMPLATE");
        final CollageViewActivity.CollageDownloadedExtra collageDownloadedExtra = (CollageViewActivity.CollageDownloadedExtra) intent.getSerializableExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        // Each extra is read once and then removed, so a later call does not select the same
        // target again.
        intent.removeExtra("EXTRA_KEY_SAMPLE_TEMPLATE");
        intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        intent.removeExtra("EXTRA_KEY_TARGET_TEMPLATE_POSITION");
        
        // Delete mode is carried over from the old adapter to the new one.
        boolean previousItemLockStatus = false;
        if (adapter != null)
        {
            if(adapter.isDeleteMode())
                previousItemLockStatus = true;
        }
            
        // The source is reloaded before the new adapter is constructed.
        templateSource.reload();
        adapter = new CollagePanelGridAdapter(gridView.getContext(), templateClickListener);
        if( collageTargetTemplatePosition != -1 )
        {
            selection = null;
            listSelectedPosition = collageTargetTemplatePosition;
        }
        else if (collageExtra != null )
        {
            selection = null;
            // go to the item if the list already has it
            long matchTid = collageExtra.tid;
            // The search starts after the plus item. If no tid matches, pos ends equal to the
            // count and the selection becomes -1, so no template is loaded below.
            int pos = 1; // skip the plus position
            for(pos=1; pos < adapter.getCount();pos++)
            {
                CollageTemplateSource.TemplateItem item = adapter.getTemplateItem(pos);
                if( item.tid == matchTid )
                {
                    break;
                }
            }
            if( pos < adapter.getCount())
            {
                listSelectedPosition = pos;
            }
            else
            {
                listSelectedPosition = -1;
            }
        }
        else if (collageDownloadedExtra != null)
        {
            selection = null;
            // go to the item if the list already has it
            long matchTid = collageDownloadedExtra.tid;
            int pos = 1; // skip the plus position
            for(pos=1; pos < adapter.getCount();pos++)
            {
                CollageTemplateSource.TemplateItem item = adapter.getTemplateItem(pos);
                if( item.tid == matchTid )
                {
                    break;
                }
            }
            if( pos < adapter.getCount())
            {
                listSelectedPosition = pos;
            }
            else
            {
                listSelectedPosition = -1; // not found
            }
        }
        else if (selection == null)
        {
            // First display: the flag being false makes isRestoredMode false, so the chosen
            // template is loaded into the viewer.
            needFixupSelection = false;

            Integer initialSelectedPosition = ((CollageViewActivity) getActivity()).getSelectedPosition();
            if (initialSelectedPosition != null )
            {
                listSelectedPosition = initialSelectedPosition;
            }
            else
            {
                // A random position from 1 to count-1, skipping the plus item. For example, with
                // 10 items, Math.random()*9+1 gives 1 to 9.
                listSelectedPosition = (int)(Math.random()*(adapter.getCount()-1)+1);
            }
            ((CollageViewActivity) getActivity()).setSelectedPosition(null);

            CollageTemplateSource.TemplateItem templateItem = adapter.getTemplateItem(listSelectedPosition);
            if( templateSource.isTemplateReady(templateItem.templateKey) == false)
            {
                double d = Math.random();
                // If the chosen template is not ready, a random position is taken from 1 to the
                // number of regular MODERN templates for this picture count. For example, 4 such
                // templates give 1 to 4.
                listSelectedPosition = (int)(d * templateSource.regularTemplates.get(CollageTemplateSource.ItemType.MODERN).get(picNum).size()+1);
            }	
        }
        else
        {
            listSelectedPosition = selection.position;
            int curCount = adapter.getCount();
            if (selection.count != curCount)
            {
                cleanAllGridItemSelected(); // Clean the previously selected item
                // When the item count changed, the saved position is moved by the difference. For
                // example, position 5 saved with 12 items becomes 7 when there are now 14.
                listSelectedPosition += (curCount - selection.count);
            }
        }

        // True only in the restore branch. The viewer already shows that template, so it is not
        // loaded again.
        boolean isRestoredMode = needFixupSelection && selection != null;
        Log.debug("BC_LOG", "defaultSelectedItemPos = " + listSelectedPosition);
        // The adapter must be attached before selectItem, which scrolls the grid and reads its
        // children.
        gridView.setAdapter(adapter);
        selectItem(listSelectedPosition);
        
        // Delete mode survives the rebuild unless the reload left nothing deletable, in which case
        // the dialog is closed.
        if( previousItemLockStatus == true && templateSource.hasDeletableTemplates(picNum) == false )
        {
            DialogManager.dismiss(); 
            adapter.setDeleteMode(false);
        }
        else
            adapter.setDeleteMode(previousItemLockStatus);
        
        if( listSelectedPosition != -1 && isRestoredMode == false )
        {
            final int finalListSelectedPosition = listSelectedPosition;
            // Posted so the grid has laid out its children first. The child index is the position
            // minus the first visible position, and it is null when the item is off screen. The
            // badge flag is still cleared in the source in that case.
            panelView.post(new Runnable() {
                @Override
                public void run() {
                    final CollageTemplateSource.TemplateItem templateItem = adapter.getTemplateItem(finalListSelectedPosition);
                    CollageBasicView basicView = (CollageBasicView) ((CollageViewActivity) getActivity()).getViewerFragment();
                    basicView.loadCollageTemplate(templateItem.folderPath, templateItem.templateFile);

                    if (templateItem.isNew == true) {
                        int index = finalListSelectedPosition - gridView.getFirstVisiblePosition();
                        CollagePanelItem templateItemView = (CollagePanelItem) gridView.getChildAt(index);
                        if(templateItemView != null )
                            templateItemView.setNewIconVisible(false);
                        templateItem.isNew = false;
                        templateSource.setNew(templateItem.tid, false);
                    }
                }
            });
        }
    }

    /**
     * With no adapter and no snapshot, updatePanelContent takes the first-display path unless
     * intent extras name a target.
     */
    public void reloadPanelContent()
    {
        adapter = null;
        selection = null;
        pendingSelection = null;
        updatePanelContent();
    }

    /**
     * Called from onDestroyView after the busy listener has been removed.
     */
    public void releasePanel()
    {
        enabledListener = null;
        if (adapter != null)
        {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * Must be paired with unregisterListeners. The same enabledListener instance is added here and
     * removed there.
     */
    public void registerListeners()
    {
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);
        openButton.setOnClickListener(openClickListener);
        statusManager.addBusyListener(enabledListener);
    }

    public void unregisterListeners()
    {
        gridView.setOnItemClickListener(null);
        gridView.setOnItemLongClickListener(null);
        openButton.setOnClickListener(null);
        statusManager.removeBusyListener(enabledListener);
    }

    @Override
    public void onClose()
    {
    }

    @Override
    public void onApply(ToolBarHost toolbarHost)
    {
    }

    /**
     * Driven by StatusManager's busy state through EnabledListener.
     */
    private void setGridEnabled(boolean enabled)
    {
        gridView.setEnabled(enabled);
    }

    /**
     * Only the item views currently on screen are unchecked, and the adapter's selection is reset
     * to -1. Callers set the new selection afterwards.
     */
    private void cleanAllGridItemSelected()
    {
        Log.e("BC_LOG", "cleanAllGridItemSelected");
        for (int index = 0; index < gridView.getChildCount(); index++)
        {
            CollagePanelItem collagePanelItem = (CollagePanelItem) gridView.getChildAt(index);
            collagePanelItem.setImageChecked(false);
        }
        adapter.setSelectedPosition(-1);
    }

    /**
     * Disables the grid while StatusManager reports busy and enables it again when it is not.
     */
    private class EnabledListener implements StatusManager.BusyListener
    {
        public EnabledListener()
        {
        }
        @Override
        public void onBusyChanged(boolean busy)
        {
            setGridEnabled(!busy);
        }
    }

    /**
     * Returns null until an updatePanelContent call finds a selected item, and again after
     * reloadPanelContent.
     */
    public SelectionState getSelection()
    {
        return selection;
    }

    /**
     * The adapter's position is set at once. Scrolling and checking the item view are posted until
     * the grid has handled the new position, and nothing is checked when that view is not among
     * its children.
     */
    public void selectItem(final int position)
    {
    	cleanAllGridItemSelected();
        adapter.setSelectedPosition(position);
        gridView.post(new Runnable() {
            @Override
            public void run() {
                    gridView.scrollToPosition(position);
                    CollagePanelItem templateItemView = (CollagePanelItem) gridView.getChildAt(position - gridView.getFirstVisiblePosition());
                    if (templateItemView != null)
                        templateItemView.setImageChecked(true);
                }
        });
    }
    
    /**
     * Returns -1 when there is no adapter, the same value the adapter holds when nothing is
     * selected.
     */
    public int getSelectedPosition()
    {
    	if (adapter != null)
    		return adapter.getSelectedPosition();
    	else
    		return -1;
    }

    public void refresh()
    {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The open button area sits outside the panel view, so it is shown or hidden separately, and
     * only once it has been found.
     */
    public void setPanelVisibility(int visibility)
    {
        panelView.setVisibility(visibility);
        if (openButtonArea != null)
        {
            openButtonArea.setVisibility(visibility);
        }
    }

    public View getBottomToolBar()
    {
        return bottomToolBar;
    }
}

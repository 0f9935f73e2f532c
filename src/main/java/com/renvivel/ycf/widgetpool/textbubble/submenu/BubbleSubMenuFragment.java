/*
 * Drives the text-bubble template picker, which has two views: a horizontal strip when collapsed
 * and a three-column grid when the full panel is open. Each view has its own BubbleSelectAdapter,
 * and both share itemClickListener for deleting templates. Strip position 0 is the add button, so
 * a full-grid position is the strip index minus one; strip index 1 hides the opacity slider and is
 * applied with its image disabled. Long-pressing a downloaded template enters edit mode under a
 * touch mask, and dismissing the mask restores single choice and reapplies the selection.
 * setOpacityButton must be called before onActivityCreated, because initViews and setListeners
 * dereference the button.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.renvivel.ycf.ConfigurableDialogFragment.SimpleDismissListener;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.ExtraDownloadActivity;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.textbubble.utility.TextBubbleParser;
import com.renvivel.ycf.textbubble.utility.TextBubbleTemplate;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.textbubble.TextBubblePreviewFragment;
import com.pf.common.utility.Log;

/**
 * Fragment for bubble submenu in text bubble panel.
 */
public final class BubbleSubMenuFragment extends Fragment {
    /**
     * Receives opacity, panel, editing and template callbacks; every call site checks it for null
     * first.
     */
    private BubbleSubMenuListener listener;
    private BubbleSelectAdapter templateAdapter; // The adapter for template grid
                                                 // view
    private HorizontalGridView templateGridView; // The grid view that display
                                                 // all bubbles (collapsed
                                                 // state)
    private BubbleSelectAdapter fullPanelAdapter; // The adapter for bubble
                                                  // grid view
    private GridView fullPanelGridView; // The grid view that display all
                                        // bubbles (expanded state)
    private View opacityButton;
    /**
     * Found by the same id as sliderContainer; setSliderVisible toggles only this reference.
     */
    private View opacitySliderContainer;
    private View sliderContainer;
    private SeekBar opacitySeekBar;
    /**
     * Staged by setSelected and setOpacity before the view exists, and read only in initViews, so
     * later calls do not change the views.
     */
    private boolean selected = false;
    private int opacity = 100;
    private final int defaultOpacity = 100;
    private View fullPanelOpenButton;
    private View.OnClickListener fullPanelOpenListener;
    private View.OnClickListener fullPanelCloseListener;
    private View fullPanelCloseButton;
    /**
     * Set by requestDownloadedSelect and gates selectDownloadedTemplate; the intent extra is
     * removed once read, so later calls find nothing to select.
     */
    private boolean downloadPending = false;
    private int lastIndex = 0;
    private int lastPosition = 0;
    /**
     * True while the delete-mode touch mask is shown; taps in either grid then only leave edit
     * mode instead of selecting.
     */
    private boolean inEditMode = false;
    /**
     * While true, selectTemplate keeps the slider hidden even for a selectable index.
     */
    private boolean fullPanelShown = false;

    // Listener for delete button on each bubble
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast requires the clicked view to be a BubbleItem; a null view skips the whole
            // deletion.
            BubbleItem item = (BubbleItem) v;
            if (item != null) {
                long tid = item.getTid();
                // Deletion is limited to templates the strip adapter knows; any other tid is
                // logged and ignored.
                if (!templateAdapter.containsTid(tid)) {
                    Log.debug("BubbleSubMenuFragment", "template doesn't exist (tid=" + tid + ")");
                    return;
                }
                // Remove from TextBubbleParser
                TextBubbleParser.removeBubble(tid);
                // Refresh templateAdapter
                if (templateAdapter != null) {
                    // current selected
                    int current = templateAdapter.getSelectedIndex();
                    // removed
                    int removed = 0;
                    // Finds the strip index of the template before the reload shifts the list;
                    // with no match, removed stays 0.
                    for (int i = 0; i < templateAdapter.getCount(); i++) {
                        TextBubbleParser.TextBubbleItem bubbleItem = templateAdapter.getEntry(i);
                        if (bubbleItem != null && bubbleItem.templateId == item.getTid()) {
                            removed = i;
                            break;
                        }
                    }
                    // Remove downloaded
                    templateAdapter.reloadDownloaded();
                    // Notify datachanged
                    templateAdapter.notifyDataSetChanged();
                    // Update current selected and redraw selection
                    if (removed < current) {
                        // If removed before current selected
                        templateAdapter.setSelectedIndex(current - 1);
                        // Apply current selected template
                        applyTemplate(current - 1);
                    } else {
                        // When removed equals current, the index is kept and now points at the
                        // entry that followed the deleted one.
                        templateAdapter.setSelectedIndex(current);
                        // Apply current selected template
                        applyTemplate(current);
                    }
                    // Dismiss touch mask when no downloads
                    if (templateAdapter.getDownloadedCount() < 1) {
                        // When no downloaded templates remain there is nothing left to delete, so
                        // the mask is dismissed.
                        DialogManager.dismissTouchMask();
                    }
                }
                // Refresh fullPanelAdapter
                if (fullPanelAdapter != null) {
                    // Remove downloaded
                    fullPanelAdapter.reloadDownloaded();
                    // Notify datachanged
                    fullPanelAdapter.notifyDataSetChanged();
                }
                // Clear choice in grid view
                if (fullPanelGridView != null) {
                    // Drops the full grid's checked state, which refers to positions that shifted
                    // after the reload.
                    fullPanelGridView.clearChoices();
                }
            }
        }
    };

    // Called when the delete-mode touch mask is dismissed
    private SimpleDismissListener choiceModeCallback = new SimpleDismissListener() {
        @Override
        public void onDismissed() {
            // Set grid view choice mode to single
            if (templateGridView != null) {
                // The strip uses its own HorizontalGridView and is given a literal choice-mode
                // value rather than the GridView constant used below.
                templateGridView.setChoiceMode(1);
            }
            if (fullPanelGridView != null) {
                fullPanelGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            }
            // Flag
            inEditMode = false;
            // templateAdapter notifyDataSetChanged
            if (templateAdapter != null) {
                templateAdapter.notifyDataSetChanged();
            }
            // fullPanelAdapter notifyDataSetChanged
            if (fullPanelAdapter != null) {
                fullPanelAdapter.notifyDataSetChanged();
            }
            // Notify listener
            if (listener != null) {
                listener.onEditingChanged(false);
            }
            // Update current selected and redraw selection
            int current = templateAdapter.getSelectedIndex();
            selectTemplate(current);
            // Apply current selected template
            applyTemplate(current);
        }
    };

    /**
     * Set the clicked view in bubble option panel.
     */
    public void setOpacityButton(View opacityButton) {
        // This view comes from outside the fragment's layout; onDestroyView detaches its click
        // listener again.
        this.opacityButton = opacityButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false; the container only supplies layout parameters.
        View view = inflater.inflate(R.layout.text_bubble_submenu_bubble, container, false);

        this.sliderContainer = view.findViewById(R.id.tbBubbleOpacitySliderContainer);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first, because setListeners attaches to the views it looks up.
        initViews();
        setListeners();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initViews() {
        View view = getView();
        // Applies the staged values; setProgress runs before the seek bar listener exists, so it
        // raises no onOpacityChanged.
        this.opacityButton.setSelected(selected);
        this.opacitySeekBar = (SeekBar) view.findViewById(R.id.tbBubbleOpacitySlider);
        this.opacitySeekBar.setProgress(opacity);
        this.opacitySliderContainer = view.findViewById(R.id.tbBubbleOpacitySliderContainer);
        this.fullPanelOpenButton = view.findViewById(R.id.textBubbleFullPanelOpenBtn);
        this.fullPanelCloseButton = view.findViewById(R.id.fullPanelCloseBtn);
        this.templateGridView = (HorizontalGridView) view.findViewById(R.id.tbBubbleTemplateGridView);
        // initTemplateAdapter needs templateGridView to be assigned already.
        initTemplateAdapter();

        this.fullPanelGridView = (GridView) view.findViewById(R.id.bubbleFullPanelGridView);
        // The full panel grid view adapter is set up when the panel is opened
    }

    private void setListeners() {
        // Listener for opacity button
        opacityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local value shadows the field, so the field selected is not updated by a
                // toggle.
                boolean selected = !v.isSelected();
                v.setSelected(selected);
                if (listener != null) {
                    listener.onOpacityToggled(selected);
                }
            }
        });

        // Listener for opacity slider
        this.opacitySeekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (listener != null) {
                    // The raw progress is forwarded whether the change came from the user or from
                    // code, because the fromUser flag is ignored.
                    listener.onOpacityChanged(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Listener for fullPanelOpenButton
        this.fullPanelOpenListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (view != null) {
                    // Flag
                    fullPanelShown = true;
                    // Collapsed Panel
                    view.findViewById(R.id.bubbleGridViewContainer).setVisibility(View.GONE);
                    // Hides the strip, open button and slider, then shows the full panel; the
                    // close listener reverses each of these.
                    view.findViewById(R.id.textBubblePanelOpenBtnArea).setVisibility(View.GONE);
                    view.findViewById(R.id.tbBubbleOpacitySliderContainer).setVisibility(View.GONE);
                    // Full Panel
                    view.findViewById(R.id.bubbleFullPanel).setVisibility(View.VISIBLE);
                    // Set enabled for top toolbar
                    EditViewActivity activity = (EditViewActivity) getActivity();
                    if (activity != null) {
                        // The cast requires the host to be an EditViewActivity; any other host
                        // throws ClassCastException.
                        activity.setTopToolBarEnabled(true);
                    }
                    // Notify listener
                    if (listener != null) {
                        listener.onFullPanelToggled(true);
                    }
                    // Set up full panel grid
                    setupFullPanelGrid();
                }
            }
        };
        // Both listeners are kept in fields; full-grid item clicks close the panel through
        // fullPanelCloseButton.performClick.
        this.fullPanelOpenButton.setOnClickListener(this.fullPanelOpenListener);

        // Listener for fullPanelCloseButton
        this.fullPanelCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = getView();
                if (view != null) {
                    // Flag
                    fullPanelShown = false;
                    // Collapsed Panel
                    view.findViewById(R.id.bubbleGridViewContainer).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.textBubblePanelOpenBtnArea).setVisibility(View.VISIBLE);
                    // Follows the same index-1 rule as selectTemplate; fullPanelShown was just
                    // cleared, so only the index matters.
                    setSliderVisible(templateAdapter.getSelectedIndex() != 1);
                    // Full Panel
                    view.findViewById(R.id.bubbleFullPanel).setVisibility(View.GONE);
                    // Set enabled for top toolbar
                    EditViewActivity activity = (EditViewActivity) getActivity();
                    if (activity != null) {
                        activity.setTopToolBarEnabled(false);
                    }
                    // Notify listener
                    if (listener != null) {
                        listener.onFullPanelToggled(false);
                    }
                }
            }
        };
        this.fullPanelCloseButton.setOnClickListener(this.fullPanelCloseListener);

        // Listener for templateGridView
        this.templateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While in edit mode, a tap only ends it and never selects or opens anything.
                if (inEditMode) { // In edit mode
                    DialogManager.dismissTouchMask();
                    inEditMode = false;
                } else {
                    // Position 0 is the add button; it opens ExtraDownloadActivity with the extra
                    // type set to "bubbles".
                    if (position == 0 /* Add button position */) {
                        Globals globals = Globals.getInstance();
                        Intent intent = new Intent(globals.getApplicationContext(),
                                ExtraDownloadActivity.class);
                        intent.putExtra("type", "bubbles");
                        startActivity(intent);
                    } else if (position != templateAdapter.getSelectedIndex()) {
                        TextBubbleParser.TextBubbleItem bubbleItem = templateAdapter.getEntry(position);
                        // When isScaleAboveOne returns true for the entry's version, a message
                        // asking to update the app is shown and the selection stays unchanged.
                        if (TextBubbleParser.isScaleAboveOne(bubbleItem.version)) {
                            showUpdateAppDialog();
                        } else {
                            // If item not currently selected
                            selectTemplate(position);
                            applyTemplate(position);

                            // Update downloaded sign
                            if (view instanceof BubbleItem
                                    && bubbleItem.downloaded) {
                                // Clears the new badge in three places: the in-memory flag, the
                                // database isNew column and the item view.
                                bubbleItem.downloaded = false;
                                // Update db
                                TemplateMetadataDao daoInstance = MoreDatabaseProvider.getTemplateMetadataDao();
                                daoInstance.updateIsNew(daoInstance.queryByTemplateId(templateAdapter
                                        .getEntry(position).templateId), false);
                                ((BubbleItem) view).setNewBadgeVisible(false);
                            }
                        }
                    }

                }

            }
        });

        // LongClick listener for templateGridView
        this.templateGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed, so built-in templates get no
                // delete mode.
                boolean ret = true;
                TextBubbleParser.TextBubbleItem bubbleItem = templateAdapter.getEntry(position);
                // Edit mode is entered only when not already in it and the entry is null, has no
                // template, or is a downloaded template.
                if (!inEditMode && (bubbleItem == null || bubbleItem.template == null || bubbleItem.template.sourceType == TextBubbleTemplate.SourceType.DOWNLOAD)) {
                    // Show touch mask
                    DialogManager.showDeleteModeTouchMask(BubbleSubMenuFragment.this.getActivity().getFragmentManager(), templateGridView, choiceModeCallback);
                    // Set choice mode
                    templateGridView.setChoiceMode(0);
                    // Flag
                    inEditMode = true;
                    // Notify dataset changed
                    templateAdapter.notifyDataSetChanged();
                    // Notify listener
                    if (listener != null) {
                        listener.onEditingChanged(true);
                    }
                } else {
                    ret = false;
                }
                return ret;
            }
        });

        // Listener for itemClick in fullPanelGridView
        this.fullPanelGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent,
                                    View view, int position, long id) {
                // Same edit-mode rule as the strip: a tap only leaves delete mode.
                if (inEditMode) {
                    // Dismiss dialog
                    DialogManager.dismissTouchMask();
                    // Flag
                    inEditMode = false;
                } else {
                    // Scroll to selected item
                    scrollToTemplate(position + 1);
                    // Close full panel
                    fullPanelCloseButton.performClick();
                }
            }
        });

        // LongClick listener for itemLongClick in fullPanelGridView
        this.fullPanelGridView.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                boolean ret = true;
                // Looks up the entry in the full adapter, whose positions have no add button, and
                // applies the same delete-mode rule as the strip.
                TextBubbleParser.TextBubbleItem bubbleItem = fullPanelAdapter.getEntry(position);
                if (!inEditMode && (bubbleItem == null || bubbleItem.template == null || bubbleItem.template.sourceType == TextBubbleTemplate.SourceType.DOWNLOAD)) {
                    // Show touch mask
                    DialogManager.showDeleteModeTouchMask(BubbleSubMenuFragment.this.getActivity().getFragmentManager(), fullPanelGridView, choiceModeCallback);
                    // Set choiceMode
                    fullPanelGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
                    // Flag
                    inEditMode = true;
                    // Refresh gridview
                    fullPanelAdapter.notifyDataSetChanged();
                    // Notify listener
                    if (listener != null) {
                        listener.onEditingChanged(true);
                    }
                } else {
                    ret = false;
                }
                return ret;
            }
        });
    }

    private void scrollToTemplate(final int position) {
        // The click passes a null view, so the strip handler's instanceof BubbleItem check fails
        // and no new badge is cleared on this path.
        templateGridView.performItemClick(null, position, position);
        int firstV = templateGridView.getFirstVisiblePosition();
        int lastV = templateGridView.getLastVisiblePosition();
        if (!(position >= firstV && position <= lastV)) {
            // The scroll is posted so setSelection runs after the pending layout, and only when
            // the target is outside the visible range.
            templateGridView.post(new Runnable() {
                @Override
                public void run() {
                    templateGridView.setSelection(position);
                }
            });
        }
    }

    private void showUpdateAppDialog() {
        Globals.getInstance().getSharedHelper()
                .showMessage(getActivity(), getString(R.string.text_bubble_need_to_update_app));
    }

    /**
     * Request selecting the downloaded template when fragment become visible
     */
    public void requestDownloadedSelect() {
        // Marks a pending selection and tries it at once; onResume tries again later.
        downloadPending = true;
        selectDownloadedTemplate();
    }

    public void selectDownloadedTemplate() {
        if (downloadPending) {
            // Select downloaded item
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                // The extra is removed right after reading so the downloaded template is selected
                // only once per intent, even across resumes.
                EditViewActivity.EditDownloadedExtra extra = (EditViewActivity.EditDownloadedExtra) intent.getSerializableExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
                intent.removeExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
                if (extra != null) {
                    for (int i = 0; i < templateAdapter.getCount(); i++) {
                        TextBubbleParser.TextBubbleItem entry = templateAdapter
                                .getEntry(i);
                        // Matches the entry's templateId with the extra's tid and selects that
                        // strip index through scrollToTemplate.
                        if (entry != null && entry.templateId == extra.tid) {
                            scrollToTemplate(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void selectTemplate(int position) {
        // Updates both the adapter's stored index and the grid's checked item, so the highlight
        // and getSelectedIndex agree.
        templateAdapter.setSelectedIndex(position);
        templateGridView.setItemChecked(position, true);
        // Index 1 and the open full panel both hide the slider; any other index shows it.
        if (position == 1 || fullPanelShown) {
            setSliderVisible(false);
        } else {
            setSliderVisible(true);
        }
    }

    private void setSliderVisible(boolean visible) {
        if (visible) {
            opacitySliderContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the slider's space in the layout, so the panel does
            // not resize.
            opacitySliderContainer.setVisibility(View.INVISIBLE);
        }
    }

    public void setupFullPanelGrid() {
        // Set up adapter
        fullPanelAdapter = new BubbleSelectAdapter(itemClickListener);
        fullPanelAdapter.setPanelMode(BubbleSelectAdapter.PanelMode.FULL);
        fullPanelAdapter.setEditState(BubbleSubMenuFragment.this);
        fullPanelGridView.setAdapter(fullPanelAdapter);
        // Set up gridview
        fullPanelGridView.setNumColumns(3);
        // Scroll to selected
        int selectedIndex = templateAdapter.getSelectedIndex() - 1;
        selectedIndex = selectedIndex < 0 ? 0 : selectedIndex;
        // Set selection
        fullPanelGridView.setItemChecked(selectedIndex, true);
        fullPanelGridView.setSelection(selectedIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads downloaded templates on return, for example from ExtraDownloadActivity, before
        // trying any pending downloaded selection.
        initTemplateAdapter();
        selectDownloadedTemplate();
    }

    private void initTemplateAdapter() {
        // The first call creates the strip adapter and selects index 1 by default; later calls
        // reattach the adapter if needed, reload, and reselect the stored index.
        if (templateAdapter == null) {
            templateAdapter = new BubbleSelectAdapter(itemClickListener);
            templateAdapter.setEditState(BubbleSubMenuFragment.this);
            templateGridView.setAdapter(templateAdapter);
            selectTemplate(1);
        } else {
            if (templateGridView.getAdapter() == null) {
                templateGridView.setAdapter(templateAdapter);
            }
            templateAdapter.reloadDownloaded();
            selectTemplate(templateAdapter.getSelectedIndex());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The opacity button lives outside this fragment's layout, so its listener, which refers
        // to this fragment, is removed along with the view.
        clearOpacityClick();
    }

    private void clearOpacityClick() {
        this.opacityButton.setOnClickListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Notify that the full panel is closed when detached
        if (listener != null) {
            listener.onFullPanelToggled(false);
        }
    }

    public void setListener(BubbleSubMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Only read by initViews; calls after the view is built have no visible effect.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * The position is a strip index; nothing is applied when no listener is set.
     */
    private void applyTemplate(int position) {
        if (listener != null) {
            TextBubbleTemplate template = templateAdapter.getEntry(position).template;
            // Index 1 is applied with its image disabled, then restored, so the stored template
            // keeps its image for later use.
            if (position == 1) {
                // Disable the image while applying
                template.setImageDisabled(true);
                // Apply template
                listener.onTemplateApplied(template);
                // Restore the image
                template.setImageDisabled(false);
            } else {
                listener.onTemplateApplied(template);
            }
        }
    }

    /**
     * Dismiss the touch mask.
     */
    public void clearDialog() {
        DialogManager.dismissTouchMask();
    }

    /**
     * Interface that all listeners/callbacks of BubbleSubMenuFragment should
     * implement.
     */
    public interface BubbleSubMenuListener extends TextBubblePreviewFragment.OnEditingStateListener {

        /**
         * Called when user switches state of opacity slider button.
         *
         * @param enabled true if slider is enabled; false otherwise.
         */
        void onOpacityToggled(boolean enabled);

        /**
         * Called when the opacity is changed
         *
         * @param opacity
         */
        void onOpacityChanged(int opacity);

        /**
         * Called to notify listener of the current state of full panel.
         *
         * @param shown true if panel is open; false otherwise.
         */
        void onFullPanelToggled(boolean shown);

        /**
         * Called when user selects a template.
         *
         * @param template new selected template.
         */
        void onTemplateApplied(TextBubbleTemplate template);

    }
}

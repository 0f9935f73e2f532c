/*
 * Shows downloadable collage or frame templates as an expandable grid with one group per category.
 * The category list loads once, and template records and category names then load lazily in blocks
 * of 30 as views are bound. The public view class builds its inner adapter and registers itself
 * with it, so that filtering can notify the view. The adapter holds the loaded groups, an optional
 * filtered copy chosen by filterType, two id-keyed caches of fetched records, and Block objects
 * whose pending flag prevents repeat requests. Fetch results go into the caches on the UI thread
 * and trigger a redraw, and the next bind reads from the cache.
 */
package com.renvivel.ycf.pages.moreview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.util.LongSparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NetworkBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.activity.ExtraDownloadActivity;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.database.more.category.CollageCategory;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.TemplateCategoryCache;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.widgetpool.common.GridExpandableAdapter;
import com.renvivel.ycf.widgetpool.common.GroupedAdapter;
import com.pf.common.debug.NotAnError;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper that forwards filter and badge calls to its inner adapter; the two are linked through
 * the back reference set in the private constructor.
 */
public class DownloadItemExpandableGridView extends GridExpandableAdapter {
    private DownloadItemExpandableGridViewAdapter adapter;

    private DownloadItemExpandableGridView(Context context, DownloadItemExpandableGridViewAdapter adapter) {
        super(context, adapter);
        this.adapter = adapter;
        // Gives the adapter a reference to this view so applyFilter can call notifyDataSetChanged
        // on it; applyFilter skips that notification while the reference is null.
        this.adapter.setListView(this);
    }
    public DownloadItemExpandableGridView(NetworkBaseActivity activity, CategoryType categoryType, long categoryId, Object target, View.OnClickListener headerClickListener) {
        this(activity, new DownloadItemExpandableGridViewAdapter(activity, categoryType, categoryId, target, headerClickListener));
    }

    /**
     * Rebuilds the visible groups immediately: 0 shows every group, and any other value keeps only
     * templates whose count equals it.
     */
    public void setFilterType(int filterType) {
        adapter.applyFilter(filterType);
    }
    public int getFilterType() { return adapter.getFilterType(); }

    /**
     * Does not reload data: it marks the category's badge as read, cancels any toast and resets
     * the image loader.
     */
    public void refresh() { adapter.refreshBadges(); }



    public static class DownloadItemExpandableGridViewAdapter extends GroupedAdapter implements DownloadItemUtility.CategoryProvider {

        /**
         * Size of each child fetch (in templates) and each title fetch (in groups); a group of 65
         * templates splits into blocks starting at 0, 30 and 60.
         */
        private int blockSize = 30;

        private NetworkBaseActivity activity;
        private CategoryType categoryType;
        /**
         * Holds the waiting-cursor session opened in the constructor, closed when the category
         * load completes.
         */
        private final BusySession.BusySessionHolder requestScope = new BusySession.BusySessionHolder();
        private int itemLayoutRes;
        /**
         * 0 means unfiltered: getGroupSize and getGroupAt then read allGroups; any other value
         * makes them read filteredGroups.
         */
        private int filterType;
        private DownloadItemUtility dataManager;
        private List<DownloadItemUtility.CategoryBundle> allGroups;
        private List<DownloadItemUtility.CategoryBundle> filteredGroups;
        private Rect itemPadding;
        private long categoryId;

        /**
         * Template records already fetched, keyed by template id (the child's startId), so
         * rebinding a recycled view needs no new request; applyFilter does not clear it, since ids
         * stay valid across filters.
         */
        private LongSparseArray<StickerRecord> templateCache;
        /**
         * Category records keyed by category id, read by createGroupView for group titles.
         */
        private LongSparseArray<CollageCategory> categoryCache;

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupAt(groupPosition);
        }

        private GridExpandableAdapter listView;

        DownloadItemExpandableGridViewAdapter(NetworkBaseActivity activity, CategoryType categoryType, long categoryId, Object refreshTarget, View.OnClickListener headerClickListener) {
            this.activity = activity;
            this.categoryType = categoryType;
            this.categoryId = categoryId;
            this.filterType = 0;
            allGroups = new ArrayList<>();
            filteredGroups = new ArrayList<>();
            dataManager = new DownloadItemUtility(this.activity, this, headerClickListener);

            // The waiting cursor is opened before the asynchronous load and released in
            // onComplete.
            requestScope.setSession(this.activity.showWaitingCursor());

            // Loads every category bundle for categoryId; the callback is wrapped with an
            // ActivityChecker built for this activity.
            FutureCallbacks.addCallback(dataManager.loadCategoryItems(categoryId), ActivityChecker.wrap(ActivityChecker.of(this.activity), new AbstractFutureCallback<List<DownloadItemUtility.CategoryBundle>>(){

                @Override
                public void onSuccess(List<DownloadItemUtility.CategoryBundle> groups) {
                    addGroups(groups);
                }

                // Forwards to the adapter's addGroups; an unqualified call here would resolve to
                // this anonymous class's own method and recurse.
                public void addGroups(List<DownloadItemUtility.CategoryBundle> groups){
                    DownloadItemExpandableGridViewAdapter.this.addGroups(groups);
                }

                @Override
                public void onFailure(Throwable error) {
                    // Chooses the dialog: with no network the network-unavailable dialog,
                    // otherwise an error dialog with the text from describeError.
                    if (!NetworkManager.isNetworkAvailable()) {
                        DownloadItemExpandableGridViewAdapter.this.activity.showNetworkUnavailableDialog();
                    } else {
                        DownloadItemExpandableGridViewAdapter.this.activity.showErrorDialog(NetworkManager.describeError(error));
                    }
                }

                @Override
                public void onComplete(){
                    requestScope.close();
                }
            }));

            // Any other category type leaves itemLayoutRes at its default of 0.
            if (categoryType == CategoryType.COLLAGES) {
                itemLayoutRes = R.layout.download_collage_grid_item;
            } else if (categoryType == CategoryType.FRAMES) {
                itemLayoutRes = R.layout.download_frame_full_grid_item;
            }

            Display display = this.activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            itemPadding = new Rect(); // padding scaled from a 1080x1920 reference screen
            // Integer arithmetic: on a 720x1280 display, 25*720/1080 = 16 and 25*1280/1920 = 16,
            // so each side gets 16 pixels.
            itemPadding.right = itemPadding.left = 25 * size.x / 1080;
            itemPadding.bottom = itemPadding.top = 25 * size.y / 1920;

            templateCache = new LongSparseArray<>();
            // blockCache and blocks must exist before the load callback reaches applyFilter, which
            // clears both.
            blockCache = new LongSparseArray<>();

            blocks = new ArrayList<>();

            categoryCache = new LongSparseArray<>();
        }

        @Override
        public Object getChild(int groupPosition, int rowPosition) {
            // The position is used directly as an index into the group's template list.
            return getGroupAt(groupPosition).templates.get(rowPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group id is the category's itemId; it also keys blockCache and is the tag stored
            // on group header views.
            return getGroupAt(groupPosition).category.itemId;
        }

        @Override
        public long getChildId(int groupPosition, int rowPosition) {
            // The child id is startId, the same template id used as the templateCache key.
            TemplateCategoryCache.CategoryItem child = (TemplateCategoryCache.CategoryItem) getChild(groupPosition, rowPosition);
            return child.startId;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int rowPosition, boolean isLast, View view, ViewGroup parent) {
            DownloadGridItem item;
            // Views are recycled; a new item gets the download click listener and an empty
            // DownloadItemTag that later records which template it shows.
            if (view != null) {
                item = (DownloadGridItem) view;
            } else {
                TemplateQuery templateQuery = new TemplateQuery(OrderType.Download, categoryType);
                item = new DownloadGridItem(parent.getContext(), itemLayoutRes, templateQuery);
                item.setOnDownloadClickListener(dataManager.itemClickListener);
                item.setTag(new DownloadItemTag());
            }

            final TemplateCategoryCache.CategoryItem child = (TemplateCategoryCache.CategoryItem) getChild(groupPosition, rowPosition);
            final Long currentItemId = ((DownloadItemTag) item.getTag()).getTemplateId();
            final Long newTemplateId = child.startId;

            // Rebinding is skipped when the recycled item already shows this template. The tag is
            // set only after a cached record is bound, so an item still waiting for data is
            // rebound on the next pass.
            if (!newTemplateId.equals(currentItemId)) {
                dataManager.resetItem(item); // reset the recycled item before rebinding
                // check block
                List<Block> blocks = blockCache.get(getGroupId(groupPosition));
                // Child blocks are built on a group's first bind and cached by group id; a group
                // of 65 templates gets ceil(65/30) = 3 blocks, each with count 30, and
                // loadChildBlock trims the last.
                if (blocks == null) {
                    int startIndex = 0;
                    int blockCount = (int) Math.ceil(((double) getGroupAt(groupPosition).templates.size()) / blockSize);
                    blocks = new ArrayList<>();
                    for (int i = 0; i < blockCount; i++) {
                        Block block = new Block();
                        block.startIndex = startIndex;
                        block.count = blockSize;
                        blocks.add(block);

                        startIndex += blockSize;
                    }
                    blockCache.put(getGroupId(groupPosition), blocks);
                }

                // A cached record is bound at once and its template-category badge is updated for
                // this screen's categoryId.
                if (templateCache.get(child.startId) != null) {
                    ((DownloadItemTag) item.getTag()).setTemplateId(newTemplateId);
                    StickerRecord template = templateCache.get(child.startId);
                    dataManager.bindItem(template, item);
                    dataManager.updateBadge(NewBadgeState.DynamicBadgeName.TemplateCategory, template.getId(), categoryId, item);

                } else {
                    // Row 61 falls in block 61/30 = 2. The fetch starts only if that block is
                    // pending, so a block already in flight is not requested again; the item stays
                    // reset until the refresh after the fetch rebinds it.
                    int blockIndex = rowPosition/blockSize;
                    blocks = blockCache.get(getGroupId(groupPosition));
                    if (blocks.get(blockIndex).isPending()) {
                        loadChildBlock(groupPosition, blocks.get(blockIndex));
                    }
                }
            }

            return item;
        }

        /**
         * Fetches the template records for one block of a group's children, fills templateCache
         * and asks the activity to refresh its grids.
         */
        private void loadChildBlock(int groupPosition, final Block block) {
            int startRowIndex = block.startIndex;
            int count = block.count;

            // Trims the last block: with start 60, count 30 and 65 templates, count becomes 30 -
            // (90 - 65) = 5, covering indices 60 to 64.
            if (startRowIndex + count > getGroupAt(groupPosition).templates.size()) {
                count = count - (startRowIndex+count - getGroupAt(groupPosition).templates.size());
            }

            // The block is marked loaded before the request so that binds during the fetch do not
            // start duplicates; each failure path sets it back to pending so a later bind retries.
            block.markLoaded();
            final int expectedCount = count;

            // The slice is copied into a new list before it is passed to fetchTemplates.
            List<TemplateCategoryCache.CategoryItem> partialData = new ArrayList<>(getGroupAt(groupPosition).templates.subList(startRowIndex, startRowIndex+count));
            dataManager.fetchTemplates(partialData, new TaskCallback<List<StickerRecord>, Object, Object>(){
                @Override
                public void onResult(final List<StickerRecord> result) {
                    if (result != null && result.size() > 0) {
                        // Records go into the cache, and the refresh and the pending check run,
                        // on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (StickerRecord template : result) {
                                    templateCache.put(template.getId(), template);
                                }

                                // A partial result keeps the records that arrived, but the whole
                                // block becomes eligible for another fetch.
                                if (result.size() != expectedCount) {
                                    block.markPending(); // if not get all templates, reload the block again
                                }

                                ((ExtraDownloadActivity)activity).refreshGridViews();
                            }
                        });
                    } else {
                        // A null or empty result caches nothing and re-arms the block.
                        block.markPending();
                    }
                }

                @Override
                public void onError(Object error) {
                    Log.e("DownloadItemExpandableGridViewAdapter", "[getViewMetadata] error: " + error);
                    block.markPending();
                }

                @Override
                public void onCancel(Object cancelInfo) {
                    Log.debug("DownloadItemExpandableGridViewAdapter", "[getViewMetadata] cancel: " + cancelInfo);
                    block.markPending();
                }
            });
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int rowPosition) {
            return false;
        }

        @Override
        public int getGroupSize() {
            return filterType == 0 ? allGroups.size() : filteredGroups.size();
        }

        @Override
        public int getRowCount(int groupPosition) {
            // Each group is a single row; getChildSize returns all its templates, laid out in
            // getColumnCount columns.
            return 1;
        }

        @Override
        public int getChildSize(int groupPosition, int rowIndex) {
            return getGroupAt(groupPosition).templates.size();
        }

        @Override
        public View createGroupView(int groupPosition, boolean isExpanded, View groupView, ViewGroup parent) {
            // With one group there is no header, and a blank View stands in. A recycled blank view
            // is replaced by the inflated header once there are several groups, for example after
            // a filter change.
            if (groupView == null || (getGroupSize() > 1 && groupView.findViewById(R.id.DownloadItemGroupTitle) == null)) {
                if (getGroupSize() > 1) {
                    groupView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_group_store_sub_category, parent, false);
                } else {
                    groupView = new View(parent.getContext());
                }
            }

            TextView groupTitle = (TextView)groupView.findViewById(R.id.DownloadItemGroupTitle);
            View groupArrow = groupView.findViewById(R.id.DownloadItemGroupArrow);

            // The tag holds the id of the group whose title the header shows; a matching id skips
            // the lookup.
            Long currentViewGroupId = (Long)groupView.getTag();
            Long newGroupId = getGroupId(groupPosition);

            // With a single group the header has no title view, so this branch uses the same size
            // check as the view creation above.
            if (getGroupSize() > 1 && !newGroupId.equals(currentViewGroupId)) {
                groupTitle.setText(null);

                List<TemplateCategoryCache.CategoryEntry> categories = new ArrayList<>();
                categories.add(getGroupAt(groupPosition).category);

                TemplateCategoryCache.CategoryEntry entry = getGroupAt(groupPosition).category;
                // A cached name is shown at once. Otherwise the title stays blank until the
                // fetch's notifyDataSetChanged causes another bind.
                if (categoryCache.get(entry.itemId) != null) {
                    groupView.setTag(newGroupId);
                    groupTitle.setText(categoryCache.get(entry.itemId).getName());
                } else {
                    // Title blocks cover 30 groups each, so group 45 falls in block 45/30 = 1; the
                    // isEmpty check avoids indexing before applyFilter has built blocks.
                    int blockIdx = groupPosition / blockSize;
                    if (!blocks.isEmpty() && blocks.get(blockIdx).isPending()) {
                        loadCategoryBlock(blocks.get(blockIdx));
                    }
                }
            }

            if (groupArrow != null) {
                groupArrow.setSelected(isExpanded);
            }

            return groupView;
        }

        /**
         * Fetches category records for the groups in one title block, reading groups from the
         * visible list.
         */
        private void loadCategoryBlock(final Block block) {
            int startIndex = block.startIndex;
            int count = block.count;

            block.markLoaded();
            // Trims against the visible group count: with 40 groups, the block starting at 30 gets
            // count 30 - (60 - 40) = 10.
            if (startIndex + count > getGroupSize()) {
                count = count - (startIndex + count - getGroupSize());
            }

            List<TemplateCategoryCache.CategoryEntry> categories = new ArrayList<>();
            for (int j = startIndex; j < startIndex + count; j++) {
                categories.add(getGroupAt(j).category);
            }

            final int expectedCount = count;
            dataManager.fetchCategoryIcons(categories, new TaskCallback<List<CollageCategory>, Object, Object>(){
                @Override
                public void onResult(final List<CollageCategory> result) {
                    if (result != null && result.size() > 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (final CollageCategory category: result) {
                                    categoryCache.put(category.getCategoryId(), category);
                                }
                                if (result.size() != expectedCount) {
                                    block.markPending(); // if not get all categories, reload the block again
                                }
                                // Title loads redraw this adapter directly, while template loads
                                // go through the activity's refreshGridViews.
                                notifyDataSetChanged();
                            }
                        });
                    } else {
                        block.markPending();
                    }
                }

                @Override
                public void onError(Object error) {
                    Log.e("DownloadItemExpandableGridViewAdapter", error.toString());
                    block.markPending();
                }

                @Override
                public void onCancel(Object cancelInfo) {
                    Log.debug("DownloadItemExpandableGridViewAdapter", cancelInfo.toString());
                    block.markPending();
                }
            });
        }

        @Override
        public View getRowHeaderView(int groupPosition, int rowIndex, View view, ViewGroup parent) {
            return new View(activity); // empty placeholder view
        }

        @Override
        public int getColumnCount(int groupPosition) {
            // 2 columns for collages, 3 columns for frames
            return categoryType == CategoryType.FRAMES ? 3 : 2;
        }

        @Override
        public int getHorizontalSpacing(int groupPosition) {
            return 0;
        }

        @Override
        public int getVerticalSpacing(int groupPosition) {
            return 0;
        }

        @Override
        public Rect getChildBounds(int groupPosition) {
            // Every group returns the same Rect instance computed in the constructor.
            return itemPadding;
        }

        public DownloadItemUtility.CategoryBundle getGroupAt(int position) {
            // Positions index the filtered list whenever a filter is active, so callers must use
            // positions from the current filter.
            return filterType == 0 ? allGroups.get(position) : filteredGroups.get(position);
        }

        @Override
        public CategoryType getCategoryType() {
            return categoryType;
        }

        /**
         * Bundles with no templates are dropped, and the rest are appended to the groups already
         * held. The current filter is then reapplied, which rebuilds the blocks. The no-content
         * screen appears only when no group has been kept.
         */
        public void addGroups(List<DownloadItemUtility.CategoryBundle> groups) {
            List<DownloadItemUtility.CategoryBundle> newGroups = new ArrayList<>();
            for (DownloadItemUtility.CategoryBundle bundle : groups) {
                if (bundle.templates.size() != 0) {
                    newGroups.add(bundle);
                }
            }
            allGroups.addAll(newGroups);

            applyFilter(filterType);

            if (allGroups.size() == 0) {
                ((ExtraDownloadActivity)activity).showNoContent();
            }
        }

        /**
         * A range of indices with a pending flag; it starts pending so the first bind triggers a
         * fetch.
         */
        class Block {
            public int startIndex = -1;
            public int count = 0;
            private boolean pending = true;
            public boolean isPending() { return pending; }
            public void markLoaded() { pending = false; }
            public void markPending() { pending = true; }
        }

        /**
         * Title blocks over group positions, rebuilt by applyFilter.
         */
        private final List<Block> blocks;
        /**
         * Child blocks per group id, built lazily in getChildView and cleared by applyFilter.
         */
        private LongSparseArray<List<Block>> blockCache;

        public void setListView(GridExpandableAdapter listView) {
            this.listView = listView;
        }

        public void applyFilter(int type) {
            // Off the main thread it only logs a warning with a NotAnError stack trace and still
            // proceeds.
            if (!Globals.isMainThread()) {
                Log.warn("DownloadItemExpandableGridViewAdapter", "filterFrame not from main thread ", new NotAnError());
            }

            filteredGroups.clear();
            // Child blocks are dropped because a filtered group can hold a different template list
            // under the same group id, so its ranges must be recomputed.
            blockCache.clear();
            blocks.clear();

            int listSize = allGroups.size();
            // Title blocks are counted from allGroups, which is never smaller than the filtered
            // list, so every visible group index has a block; 70 groups give ceil(70/30) = 3
            // blocks at 0, 30 and 60.
            int blockCount = (int) Math.ceil(((double) listSize) / this.blockSize);
            Log.debug("DownloadItemExpandableGridViewAdapter", "filterFrame blockSize " + blockCount + " total count " + listSize);
            int startIndex = 0;
            for (int i = 0; i < blockCount; i++) {
                Block block = new Block();
                block.startIndex = startIndex;
                block.count = this.blockSize;
                blocks.add(block);

                startIndex += this.blockSize;
            }

            if (type != 0) {
                for (int i = 0; i < allGroups.size(); i++) {
                    DownloadItemUtility.CategoryBundle all = allGroups.get(i);
                    DownloadItemUtility.CategoryBundle bundle = new DownloadItemUtility.CategoryBundle();
                    bundle.category = all.category;
                    bundle.templates = new ArrayList<>();

                    for (int j = 0; j < all.templates.size(); j++) {
                        TemplateCategoryCache.CategoryItem item = all.templates.get(j);
                        // A template is kept only when its count equals the filter value; groups
                        // left empty are not added.
                        if (item.count == type) {
                            bundle.templates.add(item);
                        }
                    }

                    if (bundle.templates.size() > 0) {
                        filteredGroups.add(bundle);
                    }
                }
            }

            // filterType is set after filteredGroups is built and before the notification and
            // group expansion, because getGroupSize and getGroupAt switch on it.
            filterType = type;
            if (listView != null) {
                listView.notifyDataSetChanged();
            }
            // expand the groups
            for (int i = 0; i < getGroupSize(); i++) {
                ((ExtraDownloadActivity)activity).expandGroup(i);
            }

            // Consistency check: when any groups exist, blocks should not be empty; a mismatch is
            // only logged, with a NotAnError stack trace.
            if (!allGroups.isEmpty() || !filteredGroups.isEmpty()) {
                if (blocks.isEmpty()) {
                    Log.e("DownloadItemExpandableGridViewAdapter", "mList size " + allGroups.size() + ", mFilteredList size " + filteredGroups.size() + ", blockSize " + this.blocks.size(), new NotAnError());
                }
            }
        }

        public int getFilterType() {
            return filterType;
        }

        /**
         * Marks the template-category badge as read for this screen's categoryId, then cancels any
         * pending toast and resets the image loader.
         */
        public void refreshBadges() {
            dataManager.markBadgeRead(NewBadgeState.DynamicBadgeName.TemplateCategory, categoryId);
            dataManager.cancelToast();
            dataManager.resetImageLoader();
        }
    }
}

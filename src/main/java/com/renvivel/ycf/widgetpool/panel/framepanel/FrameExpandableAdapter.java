/*
 * Presents the applied frame packs as an expandable grid: each group is one pack and its children
 * are that pack's frames, read from the shared FrameRepository lists appliedKeys, appliedFrames
 * and appliedNames. The public adapter forwards data queries and the refresh, cache-clearing and
 * readiness calls to a private grouped-adapter delegate. The delegate builds group headers and
 * DownloadGridItem cells. Each cell is tagged with an ItemTag so that its click, long-click and
 * delete callbacks can report the group and child positions. The delegate also shows thumbnails
 * from an LRU cache, derives a download state from NetworkManager and the border file, and shows
 * delete buttons only while selection mode is on.
 */
package com.renvivel.ycf.widgetpool.panel.framepanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.LruCache;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.pages.moreview.DownloadGridItem;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.widgetpool.common.BaseGridAdapter;
import com.renvivel.ycf.widgetpool.common.GridExpandableAdapter;
import com.renvivel.ycf.widgetpool.common.GroupedAdapter;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;

import java.io.File;

public class FrameExpandableAdapter extends GridExpandableAdapter {
    /**
     * Delegate that answers the frame-specific queries; the constructors set it to the same object
     * that is passed to the superclass.
     */
    protected FrameExpandableDelegate impl;

    /**
     * Per-cell tag holding the positions the cell was last bound to, the download state worked out
     * for that bind, and the frame id, which is null when the position has no item.
     */
    public static class ItemTag {
        public int groupPosition;
        public int childPosition;
        public DownloadGridItem.DownloadState downloadState;
        public Long itemId;

        public ItemTag(int groupPosition, int childPosition, DownloadGridItem.DownloadState downloadState, Long itemId) {
            super();
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
            this.downloadState = downloadState;
            this.itemId = itemId;
        }
    }

    /**
     * Callers give the delegate both to the superclass and to this field, so both refer to a
     * single object.
     */
    FrameExpandableAdapter(Context context, FrameExpandableDelegate impl) {
        super(context, impl);
        this.impl = impl;
    }

    /**
     * Builds the delegate from the three listeners; any of them may be null, since the delegate's
     * callbacks skip null listeners.
     */
    public FrameExpandableAdapter(Context context, BaseGridAdapter.ItemClickListener clickListener, BaseGridAdapter.ItemLongClickListener longClickListener, BaseGridAdapter.ChildClickListener deleteListener) {
        this(context, new FrameExpandableDelegate(context, clickListener, longClickListener, deleteListener));
    }

    /**
     * A frame counts as deletable exactly when its ready flag is set; a position with no item
     * gives false.
     */
    public boolean isDeletable(int groupPosition, int childPosition) {
        return impl.isChildReady(groupPosition, childPosition);
    }

    public void refreshData() {
        impl.refreshData();
    }

    public void clearCache() {
        impl.clearCache();
    }

    /**
     * Reads the child through the superclass and casts it; a missing item comes back as null.
     */
    public FrameRepository.FrameItem getFrameItem(int groupPosition, int childPosition) {
        Object data = super.getChild(groupPosition, childPosition);
        return data != null ? (FrameRepository.FrameItem) data : null;
    }

    /**
     * Routed through getFrameItem so that callers always receive a FrameRepository.FrameItem or
     * null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getFrameItem(groupPosition, childPosition);
    }

    /**
     * Grouped data source: it maps group positions to pack ids through appliedKeys, then reads
     * each pack's frame list from appliedFrames.
     */
    private static class FrameExpandableDelegate extends GroupedAdapter {
        private Context context;
        private FrameRepository frameData;

        private ActivityPhotoZoom downloadHelper;

        private BaseGridAdapter.ItemClickListener clickListener;
        private BaseGridAdapter.ItemLongClickListener longClickListener;
        private BaseGridAdapter.ChildClickListener deleteListener;

        /**
         * Because sizeOf is not overridden, this cache counts entries, so it holds at most 50
         * thumbnails, keyed by the FrameItem object.
         */
        private LruCache<FrameRepository.FrameItem, Bitmap> bitmapCache;
        private NetworkManager networkManager;

        /**
         * Padding that every child cell shares; it is scaled to the screen in the constructor, and
         * its top stays 0.
         */
        private Rect thumbBounds;

        /** Indicate the set choose mode for current. */
        private boolean selectionMode;

        /**
         * The cast requires that the view was tagged by getChildView; nothing is forwarded when no
         * click listener was supplied.
         */
        private DownloadGridItem.OnDownloadClickListener onDownloadClickListener = new DownloadGridItem.OnDownloadClickListener() {
            @Override
            public void onDownloadClick(View view) {
                if (clickListener != null) {
                    ItemTag tag = (ItemTag) view.getTag();
                    clickListener.onItemClick(view, tag.groupPosition, tag.childPosition);
                }
            }
        };

        private DownloadGridItem.OnDownloadLongClickListener onDownloadLongClickListener = new DownloadGridItem.OnDownloadLongClickListener() {
            @Override
            public void onDownloadLongClick(View view) {
                if (longClickListener != null) {
                    ItemTag tag = (ItemTag) view.getTag();
                    longClickListener.onItemLongClick(view, tag.groupPosition, tag.childPosition);
                }
            }
        };

        private DownloadGridItem.OnDownloadDeleteClickListener onDownloadDeleteClickListener = new DownloadGridItem.OnDownloadDeleteClickListener() {
            @Override
            public void onDownloadDeleteClick(View view) {
                if (deleteListener != null) {
                    ItemTag tag = (ItemTag) view.getTag();
                    deleteListener.onChildClick(view, tag.groupPosition, tag.childPosition);
                }
            }
        };

        /**
         * The context must be an Activity, because it is cast to reach the fragment manager and
         * the window manager.
         */
        FrameExpandableDelegate(Context context, BaseGridAdapter.ItemClickListener clickListener, BaseGridAdapter.ItemLongClickListener longClickListener, BaseGridAdapter.ChildClickListener deleteListener) {
            this.context = context;
            frameData = FrameRepository.getInstance();
            downloadHelper = createDownloadHelper();
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.deleteListener = deleteListener;
            networkManager = NetworkManager.getInstance();
            bitmapCache = new LruCache<FrameRepository.FrameItem, Bitmap>(50);

            ImageCache.PhotoZoomConfig zoomConfig = new ImageCache.PhotoZoomConfig(context, null);
            zoomConfig.diskCacheEnabled = false;
            zoomConfig.setMemCacheSizePercent(0.15f);
            downloadHelper.addImageCache(((Activity) context).getFragmentManager(), zoomConfig);

            // scale the bounds to the screen size
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            final Point pt = new Point();
            display.getSize(pt);
            thumbBounds = new Rect();
            // The horizontal padding is scaled from 25 px on a 1080-wide screen, and the bottom
            // from 20 px on a 1920-high one; multiplying before dividing keeps integer precision.
            // For example, a 720x1280 screen gives left = right = 18000/1080 = 16 and bottom =
            // 25600/1920 = 13.
            thumbBounds.right = thumbBounds.left = 25 * pt.x / 1080;
            thumbBounds.bottom = 20 * pt.y / 1920;
        }

        /**
         * The helper gets a memory-only image cache (the disk cache is off) whose memory share is
         * set to 0.15.
         */
        private ActivityPhotoZoom createDownloadHelper() {
            ActivityPhotoZoom downloadHelper = ActivityPhotoZoom.forActivity((Activity) context);
            ImageCache.PhotoZoomConfig zoomConfig = new ImageCache.PhotoZoomConfig(context, null);
            zoomConfig.diskCacheEnabled = false;
            zoomConfig.setMemCacheSizePercent(0.15f);
            downloadHelper.addImageCache(((Activity) context).getFragmentManager(), zoomConfig);
            return downloadHelper;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupKey(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildData(groupPosition, childPosition);
        }

        /**
         * Returns null when the group is past appliedKeys or the pack has no entry in
         * appliedFrames; childPosition must be within the pack's list, because List.get is called
         * without a range check.
         */
        public FrameRepository.FrameItem getChildData(int groupPosition, int childPosition) {
            if (groupPosition < frameData.appliedKeys.size()) {
                long packId = frameData.appliedKeys.get(groupPosition);
                if (frameData.appliedFrames.containsKey(packId)) {
                    return frameData.appliedFrames.get(packId).get(childPosition);
                }
            }
            return null;
        }

        public Integer getGroupKey(int groupPosition) {
            return groupPosition;
        }

        /**
         * Every group reports -1 and hasStableIds is false, so ids are not used to track groups
         * across data changes.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return -1L;
        }

        /**
         * The position must resolve to an item, because frameId is read without a null check.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            FrameRepository.FrameItem item = getChildData(groupPosition, childPosition);
            return item.frameId;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getGroupSize() {
            return frameData.appliedKeys.size();
        }

        /**
         * Each group is laid out as one row that holds all of the pack's frames, and getChildSize
         * gives that row's length.
         */
        @Override
        public int getRowCount(int groupPosition) {
            return 1;
        }

        /**
         * Returns 0 for a group past appliedKeys or a pack missing from appliedFrames, so such a
         * group shows no cells.
         */
        @Override
        public int getChildSize(int groupPosition, int row) {
            if (groupPosition < frameData.appliedKeys.size()) {
                long packId = frameData.appliedKeys.get(groupPosition);
                if (frameData.appliedFrames.containsKey(packId)) {
                    return frameData.appliedFrames.get(packId).size();
                }
            }
            return 0;
        }

        /**
         * A new wrapper is inflated on every call, and convertView is not reused. An out-of-range
         * group gets an empty title, and the arrow's selected state follows isExpanded.
         */
        @Override
        public View createGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            FrameLayout layout = new FrameLayout(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View groupLayout = inflater.inflate(R.layout.view_item_group_collage, parent, false);

            TextView groupName = (TextView) groupLayout.findViewById(R.id.CollageItemGroupTitle);
            ImageView arrow = (ImageView) groupLayout.findViewById(R.id.CollageItemGroupArrow);
            String name = "";
            if (groupPosition < frameData.appliedKeys.size()) {
                long packId = frameData.appliedKeys.get(groupPosition);

                name = frameData.appliedNames.get(packId);
            }

            groupName.setText(name);
            arrow.setSelected(isExpanded);
            layout.addView(groupLayout);
            return layout;
        }

        @Override
        public View getRowHeaderView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            return new View(context);
        }

        /**
         * A recycled cell keeps the listeners it was given when it was created, so only new cells
         * need them attached.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            DownloadGridItem layout;
            if (convertView != null) {
                layout = (DownloadGridItem) convertView;
            } else {
                layout = new DownloadGridItem(context, R.layout.download_frame_full_grid_item, frameData.frameQuery);
                layout.setOnDownloadClickListener(onDownloadClickListener);
                layout.setOnDownloadLongClickListener(onDownloadLongClickListener);
                layout.setOnDownloadDeleteClickListener(onDownloadDeleteClickListener);
            }

            FrameRepository.FrameItem frameItem = getChildData(groupPosition, childPosition);
            // The tag must be set before updateDownloadState, which reads it. A fresh tag starts
            // in the Init state, so the download state is worked out once per bind.
            ItemTag tag = new ItemTag(groupPosition, childPosition, DownloadGridItem.DownloadState.Init, frameItem != null ? frameItem.frameId : null);
            layout.setTag(tag);
            // Clears the name, thumbnail, button state and progress a recycled cell may still show
            // from its previous position.
            resetItem(layout);

            Bitmap bitmap = null;
            if (frameItem != null) {
                // A cached bitmap that has been recycled is treated as a miss and reloaded. A
                // failed load is not cached and leaves the thumbnail cleared to null.
                bitmap = bitmapCache.get(frameItem);
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = frameData.loadBitmap(frameItem, FrameCtrl.FrameSourceType.thumb);
                    if (bitmap != null) {
                        bitmapCache.put(frameItem, bitmap);
                    }
                }
            }
            // thumb
            if (layout.thumbnail != null) {
                layout.thumbnail.setImageBitmap(bitmap);
            }

            // download state
            updateDownloadState(frameItem, layout);
            // Highlights the cell only when both of its positions equal the current selection.
            layout.setSelected(isSelectedPosition(groupPosition, childPosition));
            if (layout.closeButton != null) {
                // The delete button appears only in selection mode and only on frames whose ready
                // flag is set.
                if (selectionMode && isChildReady(groupPosition, childPosition)) {
                    layout.closeButton.setVisibility(View.VISIBLE);
                } else {
                    layout.closeButton.setVisibility(View.GONE);
                }
            }
            layout.setNewIconVisible(frameItem != null && frameItem.selected);
            return layout;
        }

        private void resetItem(DownloadGridItem layout) {
            layout.setThumbnailName("");
            layout.resetThumbnail();
            layout.setDownloadBtnState(DownloadGridItem.DownloadState.Init);
            layout.setProgressVisible(false);
        }

        /**
         * Maps the network state to a button state: Waiting gives Downloading at 0%, Running gives
         * Downloading at the converted percentage, and any other state gives Downloaded or
         * CanDownload. The result is written back to the tag.
         */
        private void updateDownloadState(FrameRepository.FrameItem frameItem, DownloadGridItem layout) {
            if (frameItem == null || layout == null) {
                return;
            }

            long frameId = frameItem.frameId;
            ItemTag tag = (ItemTag) layout.getTag();
            // Skips the work when the tag belongs to another frame or already holds a state other
            // than Init, so a cell's state is derived only once per bind.
            if (tag.itemId == null || tag.itemId.longValue() != frameId || tag.downloadState != DownloadGridItem.DownloadState.Init) {
                return;
            }

            DownloadGridItem.DownloadState downloadState = null;
            int progress = 0;
            DownloadingState state = networkManager.getDownloadingState(frameId);
            // A queued download already shows as Downloading, but its progress bar starts from
            // zero.
            if (state.getState() == DownloadingState.State.Waiting) {
                downloadState = DownloadGridItem.DownloadState.Downloading;
                // Initialize progress
                progress = 0;
            } else if (state.getState() == DownloadingState.State.Running) {
                downloadState = DownloadGridItem.DownloadState.Downloading;
                progress = MoreViewHelper.toPercent(state.getProgress());
            } else {
                // An asset-backed frame that is not an asset border counts as downloaded only if a
                // file exists at its border path; every other idle frame is treated as downloaded.
                if (frameItem.assetBacked && !frameItem.isAssetBorder()) {
                    // Check if this item is downloaded.
                    downloadState = new File(frameItem.getBorderPath()).exists() ? DownloadGridItem.DownloadState.Downloaded : DownloadGridItem.DownloadState.CanDownload;
                } else {
                    downloadState = DownloadGridItem.DownloadState.Downloaded;
                }
            }

            layout.setDownloadBtnState(downloadState);
            if (downloadState == DownloadGridItem.DownloadState.Downloading) {
                layout.setProgress(progress);
            }

            ((ItemTag) layout.getTag()).downloadState = downloadState;
        }

        @Override
        public int getColumnCount(int position) {
            return 3;
        }

        @Override
        public int getHorizontalSpacing(int position) {
            return 0;
        }

        @Override
        public int getVerticalSpacing(int position) {
            return 0;
        }

        /**
         * The same Rect instance is returned for every position.
         */
        @Override
        public Rect getChildBounds(int position) {
            return thumbBounds;
        }

        /**
         * Groups can be expanded only while selection mode is on.
         */
        @Override
        public boolean isExpandable() {
            return this.selectionMode;
        }

        /**
         * Stores its argument as the selection-mode flag, which isExpandable and the delete-button
         * visibility then read.
         */
        @Override
        public void setDimmed(boolean selectionMode) {
            this.selectionMode = selectionMode;
        }

        /**
         * Compare whether the current selection and given position are equal.
         *
         * @param groupPosition
         *            The group index
         * @param childPosition
         *            The position of the item in the group
         * @return Returns whether the current selection and given position are equal
         */
        public boolean isSelectedPosition(int groupPosition, int childPosition) {
            // Compares against the selection field that this class inherits from GroupedAdapter.
            return groupPosition == selection.groupPosition && childPosition == selection.childPosition;
        }

        /** Flushes and closes the image cache of the download helper. */
        public void refreshData() {
            downloadHelper.flushCache();
            downloadHelper.closeCache();
        }

        /**
         * Returns the ready flag of the item at the given position.
         *
         * @param groupPosition
         *            The index of group position
         * @param childPosition
         *            The index of the item in the group position
         * @return Returns the ready flag of the item, or false if there is no item.
         */
        public boolean isChildReady(int groupPosition, int childPosition) {
            // Any position that does not resolve to an item reports not ready.
            FrameRepository.FrameItem frameItem = getChildData(groupPosition, childPosition);
            return frameItem != null ? frameItem.ready : false;
        }

        /** Clear the frame cache. */
        public void clearCache() {
            bitmapCache.evictAll();
        }
    }
}

/*
 * Backs an expandable collage-template panel with one group per frame count from 1 to 6, each
 * showing all templates for that count in a 3-column grid. The public adapter wraps a private
 * CollageGridAdapter, handing it to the superclass and keeping it in gridAdapter so its lookups
 * and release can be forwarded. Templates come from the shared CollageTemplateSource and are
 * indexed by walking each ItemType's regular list and then its random list. Thumbnails load
 * through a memory-only image cache tied to the Activity, which release() flushes and closes. A
 * select mode, set through setDimmed, shows delete buttons on regular templates.
 */
package com.renvivel.ycf.widgetpool.panel.collagePanel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.widgetpool.collageBasicView.CollageTemplateSource;
import com.renvivel.ycf.widgetpool.common.BaseGridAdapter;
import com.renvivel.ycf.widgetpool.common.GridExpandableAdapter;
import com.renvivel.ycf.widgetpool.common.GroupedAdapter;

import java.util.List;

public class CollagePanelAdapter extends GridExpandableAdapter
{
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the TemplateItem that the superclass resolves for this group and child.
        return this.findGroupIndex(groupPosition, childPosition);
    }

    /**
     * The adapter is passed to super and also kept here, so later queries reach the same
     * CollageGridAdapter instance.
     */
    CollagePanelAdapter(Context context, CollageGridAdapter adapter)
    {
        super(context, adapter);
        gridAdapter = adapter;
    }

    public CollagePanelAdapter(Context context,
                               BaseGridAdapter.ItemClickListener clickListener,
                               BaseGridAdapter.ItemLongClickListener longClickListener,
                               BaseGridAdapter.ChildClickListener deleteListener)
    {
        // The context must be an Activity, because CollageGridAdapter casts it to attach an image
        // cache and read the display size.
        this(context, new CollageGridAdapter(context, clickListener, longClickListener, deleteListener));
    }

    public boolean isDeletable(int groupPosition, int childPosition)
    {
        // True only for children in a regular template list, which are the ones that may be
        // deleted.
        return gridAdapter.isRegularChild(groupPosition, childPosition);
    }

    public int toDataPosition(int position)
    {
        // Drops one leading slot, so position 1 maps to data index 0 and position 0 maps to -1.
        return position - 1;
    }

    public int getGroupIndex(int groupPosition)
    {
        // Groups are zero-based and frame numbers start at one, so group 0 gives 1 and group 5
        // gives 6.
        Integer frameNumber = gridAdapter.getFrameNumber(groupPosition);
        return (frameNumber != null) ? frameNumber : -1;
    }

    public int getGroupChildCount(int groupPosition)
    {
        // getChildSize ignores its second argument, so the 0 here only fills the signature.
        return gridAdapter.getChildSize(groupPosition, 0);
    }

    public void release() {
        gridAdapter.release();
    }

    public CollageTemplateSource.TemplateItem findGroupIndex(int groupPosition, int childPosition) {
        // The cast holds because CollageGridAdapter.getChild returns a TemplateItem.
        return (CollageTemplateSource.TemplateItem)super.getChild(groupPosition, childPosition);
    }

    protected CollageGridAdapter gridAdapter;

    private static class CollageGridAdapter extends GroupedAdapter
    {

        /**
         * Set through setDimmed and read by isExpandable and getChildView to show delete buttons.
         */
        private boolean selectMode;

        private Context context;
        private CollageTemplateSource templateSource;
        private BaseGridAdapter.ItemClickListener clickListener;
        private BaseGridAdapter.ItemLongClickListener longClickListener;
        private BaseGridAdapter.ChildClickListener deleteListener;
        private ActivityPhotoZoom imageLoader;
        /**
         * Child padding scaled from a 1080x1920 reference screen; the top stays 0.
         */
        private Rect padding;

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getTemplateItem(groupPosition, childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The group object is its frame number, boxed.
            return getFrameNumber(groupPosition);
        }

        CollageGridAdapter(Context context, BaseGridAdapter.ItemClickListener clickListener, BaseGridAdapter.ItemLongClickListener longClickListener, BaseGridAdapter.ChildClickListener deleteListener) {
            this.context = context;
            this.templateSource = CollageTemplateSource.getInstance();
            imageLoader  = ActivityPhotoZoom.forActivity((Activity) this.context);
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            this.deleteListener = deleteListener;
            ImageCache.PhotoZoomConfig imgConfig = new ImageCache.PhotoZoomConfig(this.context, null);
            // Thumbnails are kept only in memory, capped at 15% of the cache budget.
            imgConfig.diskCacheEnabled = false;
            imgConfig.setMemCacheSizePercent(0.15f);
            imageLoader.addImageCache(((Activity) this.context).getFragmentManager(), imgConfig);
            Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getSize(screenSize);

            this.padding = new Rect();
            // Integer math, so a 1440-pixel-wide screen gives 1440*25/1080 = 33 pixels left and
            // right.
            padding.right = screenSize.x * 25 / 1080;
            padding.left = padding.right;
            // A 2560-pixel-tall screen gives 2560*20/1920 = 26 pixels at the bottom.
            padding.bottom = screenSize.y * 20 / 1920;


        }

        /**
         * Maps a flat child index into the lists for this frame count: for each ItemType in
         * declaration order, the regular list comes first, then the random list. With 2 regular
         * and 3 random templates in the first type, child 4 fails 4<2, becomes 2, and returns
         * random[2]. An index past the total leaves templates at the last list, so get throws
         * IndexOutOfBoundsException.
         */
        public CollageTemplateSource.TemplateItem getTemplateItem(int groupPosition, int childPosition) {
            int frameNumber = getFrameNumber(groupPosition);
            List<CollageTemplateSource.TemplateItem> templates = null;
            for (CollageTemplateSource.ItemType type : CollageTemplateSource.ItemType.values()) {
                templates = templateSource.regularTemplates.get(type).get(frameNumber);
                if (childPosition < templates.size()) {
                    break;
                }
                childPosition -= templates.size();
                templates = templateSource.randomTemplates.get(type).get(frameNumber);
                if (childPosition < templates.size()) {
                    break;
                }
                childPosition -= templates.size();
            }
            return templates.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return (long)-1;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids come from the template's tid, but hasStableIds reports false, so the view does
            // not rely on them.
            return getTemplateItem(groupPosition, childPosition).tid;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CollagePanelItem view = null;
            // Listeners are attached only when a view is created; recycled views keep them, and
            // the tag set below tells them which position they now show.
            if (convertView == null) {
                view = new CollagePanelItem(this.context, R.layout.collage_panel_full_grid_item);
                view.setOnClickListener(onItemClickListener);
                view.setOnLongClickListener(onItemLongClickListener);
                view.setOnDeleteListener(onDeleteClickListener);
            } else {
                view = (CollagePanelItem)convertView;
            }
            // The click, long-click and delete handlers read this tag to report the current group
            // and child.
            view.setTag(new BaseGridAdapter.CollagePosition(groupPosition, childPosition));

            CollageTemplateSource.TemplateItem item = getTemplateItem(groupPosition, childPosition);

            if (item.direction == CollageTemplateSource.ItemDirection.LANDSCAPE) {
                view.setDisplayMode(CollagePanelItem.DisplayMode.LANDSCAPE);
            } else {
                view.setDisplayMode(CollagePanelItem.DisplayMode.PORTRAIT);
            }
            // The grid uses the large thumbnail, while CollagePanelGridAdapter uses the regular
            // one.
            view.loadPreview(imageLoader, item.folderPath.concat(item.largeThumbnailName));

            // Delete buttons appear only in select mode and only on regular templates, matching
            // isDeletable.
            if (selectMode && isRegularChild(groupPosition, childPosition)) {
                view.setCloseButtonVisible(true);
            }
            else {
                view.setCloseButtonVisible(false);
            }

            view.setImageChecked(isSelectedPosition(groupPosition, childPosition));

            view.setNewIconVisible(item.isNew);

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getGroupSize() {
            // Frame numbers 1 to 6, one group each.
            return 6;   // group for 1 ~ 6 frames
        }

        @Override
        public int getRowCount(int groupPosition) {
            return 1;
        }

        @Override
        public int getChildSize(int groupPosition, int childPosition) {
            // Total of regular and random templates over all item types for this frame count;
            // childPosition is not used.
            int frameNumber = getFrameNumber(groupPosition);
            int count = 0;
            int size = 0;
            for (CollageTemplateSource.ItemType type : CollageTemplateSource.ItemType.values()) {
                count = templateSource.randomTemplates.get(type).get(frameNumber).size();
                size += count;
                count = templateSource.regularTemplates.get(type).get(frameNumber).size();
                size += count;
            }
            return size;
        }

        @Override
        public View createGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new group view is inflated on every call and convertView is ignored.
            FrameLayout view = new FrameLayout(context);
            LayoutInflater inflater = LayoutInflater.from(this.context);
            View layout = inflater.inflate(R.layout.view_item_group_collage, parent, false);
            TextView title = (TextView) layout.findViewById(R.id.CollageItemGroupTitle);
            ImageView arrow = (ImageView) layout.findViewById(R.id.CollageItemGroupArrow);
            Integer frameNumber = getFrameNumber(groupPosition);
            String text = String.valueOf(frameNumber);
            text += " ";
            // The singular string is used for exactly one frame and the plural for more.
            text += (frameNumber > 1) ? parent.getContext().getString(R.string.common_Frames) : parent.getContext().getString(R.string.common_Frame);
            title.setText(text);
            arrow.setSelected(isExpanded);
            view.addView(layout);
            return view;
        }

        @Override
        public View getRowHeaderView(int groupPosition, int childPosition, View convertView, ViewGroup parent) {
            return new View(context);
        }

        @Override
        public int getColumnCount(int groupPosition) {
            return 3;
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
            return padding;
        }

        public Integer getFrameNumber(int groupPosition) {
            return groupPosition + 1;
        }

        @Override
        public boolean isExpandable() { return selectMode; }

        @Override
        public void setDimmed(boolean dimmed) { selectMode = dimmed; }

        private View.OnClickListener onItemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (clickListener != null)
                {
                    BaseGridAdapter.CollagePosition position = (BaseGridAdapter.CollagePosition)v.getTag();
                    clickListener.onItemClick(v, position.groupPosition, position.childPosition);
                }
            }
        };

        private View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if (longClickListener != null)
                {
                    BaseGridAdapter.CollagePosition position = (BaseGridAdapter.CollagePosition)v.getTag();
                    longClickListener.onItemLongClick(v, position.groupPosition, position.childPosition);
                }
                // Returning true consumes the long press even when no listener is set, so no
                // regular click follows it.
                return true;
            }
        };

        private View.OnClickListener onDeleteClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (deleteListener != null)
                {
                    BaseGridAdapter.CollagePosition position = (BaseGridAdapter.CollagePosition)v.getTag();
                    deleteListener.onChildClick(v, position.groupPosition, position.childPosition);
                }
            }
        };

        /**
         * Uses the same regular-then-random order as getTemplateItem. Each type subtracts both
         * list sizes, so an index inside a random list goes negative and the loop stops with
         * false. With 2 regular and 3 random, child 3 fails 3<2, becomes 3-5 = -2, and the next
         * pass breaks.
         */
        public boolean isRegularChild(int groupPosition, int childPosition) {
            int frameNumber = getFrameNumber(groupPosition);
            int random, regular;
            for (CollageTemplateSource.ItemType type : CollageTemplateSource.ItemType.values()) {
                if (childPosition < 0) {
                    break;
                }
                random = templateSource.randomTemplates.get(type).get(frameNumber).size();
                regular = templateSource.regularTemplates.get(type).get(frameNumber).size();
                if (childPosition < regular) {
                    return true;
                }
                childPosition -= regular + random;
            }
            return false;
        }

        public boolean isSelectedPosition(int groupPosition, int childPosition) {
            // selection is inherited; only one group and child pair counts as selected.
            return (groupPosition == selection.groupPosition) && (childPosition == selection.childPosition);
        }

        public void release() {
            // Flushes before closing, so the cache is no longer usable after this.
            imageLoader.flushCache();
            imageLoader.closeCache();
        }
    }
}

/*
 * Feeds a ViewPager with pages whose views are built beforehand and held by StickerPage objects in
 * one list. instantiateItem attaches a page's view to the pager. For a page with id "-999" or a
 * downloaded pack, it loads an image into each sticker ImageView that ChildViewIterator finds; for
 * any other page it fills in the pack's download views. highlightSticker and
 * clearBackgroundsExcept walk the same two-level layout and mark one sticker by comparing each
 * view's tag to a StickerObj instance. replaceItem, insertItems and removeItem edit the list, and
 * only replaceItem tells the pager the data changed.
 */
package com.torletro.you.sticker;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.you.R;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.utility.LoadImageUtils;

import java.util.List;

public class StickerPageAdapter extends PagerAdapter {

    /**
     * The caller's list itself is kept, not a copy, so insertItems, removeItem and clear change
     * that list.
     */
    private List<StickerPage> items;
    /**
     * Only stored and returned by isCircular; nothing in this adapter reads it.
     */
    private boolean circular;
    private Activity activity;

    public StickerPageAdapter(Activity activity, List<StickerPage> items, boolean circular) {
        this.items = items;
        this.circular = circular;
        this.activity = activity;

    }

    @Override
    public int getCount() {
        // The count is the list size whatever the circular flag holds.
        return items.size();
    }

    public StickerPage getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    /**
     * Every notifyDataSetChanged makes the pager drop and rebuild all pages.
     */
    @Override
    public int getItemPosition(Object object) {
        // Because of this, after replaceItem every page goes back through destroyItem and
        // instantiateItem.
        return POSITION_NONE;
    }


    public void highlightSticker(int position, StickerObj showStickerObj) {
        if (getItem(position).getView() instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) getItem(position).getView();
            ChildViewIterator childViewIterator = new ChildViewIterator(group);
            while (childViewIterator.hasNext()) {
                View viewAt =  childViewIterator.next() ;
                // Tags are compared by identity, so only the view holding this exact StickerObj
                // instance gets the border. Every other child loses its background, including
                // children that are not stickers.
                if (viewAt.getTag() == showStickerObj) {
                    viewAt.setBackgroundResource(R.drawable.u_bg_border_sticker_preview);
                } else {
                    clearBackground(viewAt);
                }
            }

        }
    }

    public void clearBackgroundsExcept(int position, StickerObj stickerObj) {
        if (getItem(position).getView() instanceof ViewGroup) {
            StickerPackObj packObj = getItem(position).getStickerPack();
            // Only pages that show sticker grids are cleared; download placeholder pages keep
            // their backgrounds.
            if(getItem(position).getId().equals("-999") || packObj.isDownloaded()) {
                ViewGroup group = (ViewGroup) getItem(position).getView();
                // Layouts whose first child is not a group are skipped, since the iterator casts
                // root children to ViewGroup.
                if (ChildViewIterator.hasNestedGroups(group)) {
                    ChildViewIterator childViewIterator = new ChildViewIterator(group);
                    while (childViewIterator.hasNext()) {
                        View viewAt =  childViewIterator.next() ;
                        if (viewAt.getTag() != stickerObj ) {
                            clearBackground(viewAt);
                        }
                    }
                }
            }
        }
    }

    private void clearBackground(View viewAt) {
        // View.setBackground exists only from API 16, so older versions get a transparent colour
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewAt.setBackground(null);
        } else {
            viewAt.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public long getItemId(int position) {
        // The string id is parsed as a long, so "-999" gives -999, and an id that is not a decimal
        // number throws NumberFormatException.
        return Long.parseLong(items.get(position).getId());
    }

    public void detachView(View view) {
        // Android's addView throws IllegalStateException for a child that already has a parent, so
        // this lets a view move into a new container.
        if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public synchronized void replaceItem(int index, List<StickerPage> replacementItems) {
        // Replacing index 2 with three pages, for example, puts them at 2, 3 and 4 and shifts
        // every later page by two.
        removeItem(index);
        insertItems(index, replacementItems);
        notifyDataSetChanged();
    }

    public void insertItems(int index, List<StickerPage> itemsToAppend) {
        items.addAll(index, itemsToAppend);
    }

    public void removeItem(int startPosition) {
        // The view is detached first so the removed page does not stay inside the pager container.
        detachView(items.get(startPosition).getView());
        items.remove(startPosition);
    }


    public boolean isCircular() {
        return circular;
    }

    public void clear() {
        items.clear();
    }

    public StickerPage getItem(int position) {
        return items.get(position);
    }

    public int countMatching(StickerPage indexStickersPage) {
        int count  = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(indexStickersPage)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is taken from the object argument, not looked up by position in the list.
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        StickerPage page = getItem(position);
        StickerPackObj stickerPackObj = page.getStickerPack();
        View layout = page.getView();
        // A plain view is always moved into this container. A group is added only when it has no
        // parent yet, so a group still attached elsewhere stays where it is.
        if (!(layout instanceof ViewGroup)) {
            detachView(layout);
            container.addView(layout);
        } else {
            ViewGroup layoutGroup = (ViewGroup) layout;
            layout = layoutGroup;

            if (layoutGroup.getParent() == null) {
                container.addView(layout);
            }
            if (page.getId().equals("-999") || stickerPackObj.isDownloaded()) {
                ChildViewIterator childViewIterator = new ChildViewIterator(layoutGroup);
                while (childViewIterator.hasNext()) {
                    View viewAt =  childViewIterator.next() ;
                    // Only children tagged with a StickerObj are treated as sticker images; the
                    // null check skips slots for which getChildAt returns null.
                    if (viewAt != null && viewAt.getTag() instanceof StickerObj) {
                        StickerObj stickerObj = (StickerObj) viewAt.getTag();
                        ImageView stickerImage = (ImageView) viewAt;
                        LoadImageUtils.loadStickerImage(activity, stickerObj, true, stickerImage, false);
                    }
                }
            } else {
                ImageView downloadPack = (ImageView) layoutGroup.findViewById(R.id.downloadPackImageView);
                TextView name = (TextView) layoutGroup.findViewById(R.id.downloadPackNameView);
                ProgressBar progress = (ProgressBar) layoutGroup.findViewById(R.id.downloadStickerProgress);
                TextView downloadFailWarning = (TextView) layoutGroup.findViewById(R.id.errorText);
                Button btnDownload = (Button) layoutGroup.findViewById(R.id.btnDownload);
                LoadImageUtils.loadPackImage(activity, stickerPackObj, downloadPack, false, true);
                name.setText(stickerPackObj.getName()) ;
                // Each tag is built from the pack id, so every pack's progress bar, button and
                // warning text gets its own tag.
                progress.setTag("progressBar_" + stickerPackObj.getPackId());
                btnDownload.setTag("downloadBtn_" + stickerPackObj.getPackId());
                btnDownload.setTag("downloadBtn_" + stickerPackObj.getPackId());
                downloadFailWarning.setTag("downloadFailWarning_" + stickerPackObj.getPackId());
            }

        }


        // The view itself is the key object, which is why isViewFromObject compares by identity
        // and destroyItem casts the object back to View.
        return layout;
    }

    // Walks the children of each nested group of the root, one group after another.
    private static class ChildViewIterator {
        ViewGroup root;
        int innerCount = 0;
        int groupIndex = 0;
        int childIndex = 0;
        ViewGroup currentGroup;
        final int rootChildCount;

        ChildViewIterator(ViewGroup root) {
            this.root = root;
            rootChildCount = root.getChildCount();
            // When the root has children, the first child must be a ViewGroup.
            if (rootChildCount > 0) {
                currentGroup = (ViewGroup) root.getChildAt(groupIndex);
                innerCount = currentGroup.getChildCount();
            }
        }

        boolean hasNext() {
            return !isExhausted();
        }

        boolean isExhausted() {
            // With two rows of three children, for example, row 0 yields children 0 to 2, and
            // hasNext stays true because groupIndex + 1 is 1, not 2. next then moves to row 1, and
            // after its third child groupIndex + 1 equals 2 and childIndex equals 3, so six views
            // are returned in all.
            return rootChildCount == groupIndex + 1 && innerCount == childIndex;
        }

        View next() {

            View child;
            if(childIndex < innerCount) {
                child = currentGroup.getChildAt(childIndex++);
            } else {
                // Once the current group is used up, the walk moves to the next root child and
                // returns its first child in the same call.
                childIndex = 0;
                groupIndex++;
                currentGroup = (ViewGroup) root.getChildAt(groupIndex);
                innerCount = currentGroup.getChildCount();
                child = currentGroup.getChildAt(childIndex++);
            }
            return child;
        }

        public static boolean hasNestedGroups(ViewGroup group) {
            // Only the first child is checked; the iterator still casts every later root child to
            // ViewGroup.
            return group.getChildAt(0) instanceof ViewGroup;
        }
    }
}

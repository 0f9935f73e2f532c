package com.renvivel.ycf.widgetpool.panel.effectpanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class EffectImageAdapter extends ArrayAdapter<Object> {
    /**
     * Static, so every adapter shares it and clearCache empties it for all of them. LruCache
     * counts entries by default, so it keeps at most 30 bitmaps, keyed by thumbnail path.
     */
    private static LruCache<String, Bitmap> thumbnailCache = new LruCache<String, Bitmap>(30);

    public static class ItemInfo {
        public PresetGridItemType type = PresetGridItemType.None;
        public long id;

        /**
         * Two items match only when both type and id are equal; a null argument never matches.
         */
        public boolean matches(ItemInfo i) {
            return i != null && i.type == type && i.id == id;
        }
    }

    public enum PresetGridItemType {
        Sample,
        Download,
        More,
        None,
    }

    public enum ItemStatus {
        Loading,
        Loaded,
        Cancel,
        Init,
        Error,
    }

    /**
     * Set as the tag of each grid cell, so a recycled cell carries the data position and preset it
     * last showed.
     */
    public static class ItemTag {
        public ItemInfo item;
        public ItemStatus status;
        public int position;

        public ItemTag(int pos, ItemStatus stat, ItemInfo info) {
            position = pos;
            status = stat;
            item = info;
        }
    }

    private PresetSettingListHandler dataSource;
    private View.OnClickListener itemClickListener;
    /**
     * Holds an adapter position, not a data position; -1 means nothing has been checked yet.
     */
    private int checkedPosition = -1;
    private ItemInfo selectedItem = null;

    public boolean enabled = true;
    public boolean allowDownload = false;

    private Context context;
    /**
     * Zero puts the More tile at adapter position 0; the value is also passed on every handler
     * call.
     */
    private int moreOffset = 0;

    public EffectImageAdapter(Context context, List<Object> objects, PresetSettingListHandler handler, View.OnClickListener itemListener, int moreOffset) {
        super(context, 0, objects);
        this.context = context;
        this.dataSource = handler;
        this.itemClickListener = itemListener;
        this.moreOffset = moreOffset;
    }

    public void detach() {
        dataSource = null;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // With moreOffset 0, adapter position 3 becomes data position 2, and position 0 becomes
        // -1, which is only stored in the More tile's tag.
        final int actualPosition = toDataPosition(position);

        final EffectGridItem item;
        if (view != null) {
            item = (EffectGridItem) view;
        } else {
            item = new EffectGridItem(context, itemClickListener);
        }

        // A recycled cell that belonged to another data position gets a fresh tag, so its old type
        // and id cannot leak into the check test below.
        if (item.getTag() == null || ((ItemTag) item.getTag()).position != actualPosition) {
            item.setTag(new ItemTag(actualPosition, ItemStatus.Loaded, new ItemInfo()));
        }

        final ItemTag tag = (ItemTag) item.getTag();

        if (position == 0 && moreOffset == 0) {
            tag.item.type = PresetGridItemType.More;
            item.setMoreVisible(true);
            NetworkManager networkManager = NetworkManager.getInstance();
            if (networkManager != null) {
                if (item.moreNewIcon != null) {
                    boolean newBadgeVisible = networkManager.getNewBadgeState().isItemNew(NewBadgeState.BadgeItemType.EffectItem);
                    item.moreNewIcon.setVisibility(newBadgeVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        } else {
            item.setMoreVisible(false);
            if (item.moreNewIcon != null) {
                item.moreNewIcon.setVisibility(View.INVISIBLE);
            }

            final String thumbfile = dataSource.getPhotoPath(moreOffset, actualPosition);

            item.showPreloadingImage();

            // Decoding runs inside getView on a cache miss, or when the cached bitmap was
            // recycled.
            Bitmap bm = thumbnailCache.get(thumbfile);
            if (bm == null || bm.isRecycled()) {
                InputStream is = null;
                // decode bitmap
                try {
                    if (thumbfile.indexOf("assets://") == 0) {
                        // android_asset
                        is = new BufferedInputStream(context.getAssets().open(thumbfile.substring("assets://".length())));
                        bm = BitmapFactory.decodeStream(is);
                    } else {
                        bm = BitmapFactory.decodeFile(thumbfile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                }
                // Only successful decodes are cached; a failed one leaves bm null, the cell gets a
                // null image, and the next getView tries again.
                if (bm != null) {
                    thumbnailCache.put(thumbfile, bm);
                }
            }

            item.setImage(bm);

            tag.item = dataSource.getPresetInfo(moreOffset, actualPosition);

            item.setNewIconVisible(dataSource.isNewItem(moreOffset, actualPosition));
            item.setCloseVisible(allowDownload && tag.item.type == PresetGridItemType.Download);
            // Precondition: every data position has a setting. A gap throws here, after the image
            // and badges are already set.
            if (!dataSource.hasSetting(moreOffset, actualPosition)) {
                throw new IllegalArgumentException("Preset setting list not complete.");
            }
            item.setEffectName(dataSource.getSettingName(moreOffset, actualPosition));

            tag.status = ItemStatus.Loaded;
        }

        // && binds tighter than ||, so either a type-and-id match with selectedItem or an equal
        // adapter position is enough.
        boolean checked = selectedItem != null && selectedItem.matches(tag.item) || checkedPosition == position;
        item.setEffectImageChecked(checked);
        item.setCheckVisible(allowDownload ? false : true);

        return item;
    }

    public int toDataPosition(int position) {
        return moreOffset == 0 ? position - 1 : position;
    }

    public void selectPosition(int position) {
        // The first valid position is 1 when the More tile is shown and 0 otherwise. Out of range
        // clears selectedItem but leaves checkedPosition unchanged.
        if (position < (moreOffset == 0 ? 1 : 0) || position >= this.getCount()) {
            selectedItem = null;
        } else {
            int dataPosition = toDataPosition(position);
            selectedItem = dataSource.getPresetInfo(moreOffset, dataPosition);
            setCheckedPosition(position);
        }
    }

    public void setSelectedItem(ItemInfo selectedItem) {
        this.selectedItem = selectedItem;
    }

    public ItemInfo getSelectedItem() {
        return this.selectedItem;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // While enabled is true, positions 0 and 1 are enabled without asking the handler; from 2
        // on, a position is enabled only if its setting exists.
        if (!enabled)
            return false;
        else if (position == 0 || position == 1)
            return true;
        else
            return dataSource.hasSetting(moreOffset, toDataPosition(position));
    }

    public int getCheckedPosition() {
        return checkedPosition;
    }

    public void setCheckedPosition(int position) {
        // Out-of-range input falls back to 0, not -1: with 5 items, 7 becomes 0.
        if (position > -1 && position < getCount()) {
            checkedPosition = position;
        } else {
            checkedPosition = 0;
        }
    }

    public void checkItem(ItemInfo item) {
        if (item == null)
            return;

        // Scans from adapter position 1, so position 0 is never compared. The first match is
        // checked, and if none matches, checkedPosition stays as it was.
        for (int i = 1; i < getCount(); i++) {
            final int actualPosition = toDataPosition(i);
            ItemInfo v = dataSource.getPresetInfo(moreOffset, actualPosition);
            if (v != null && v.matches(item)) {
                setCheckedPosition(i);
                return;
            }
        }
    }

    public void clearCache() {
        thumbnailCache.evictAll();
    }
}

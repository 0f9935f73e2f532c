/*
 * Feeds a horizontal frame picker from FrameCtrl's frame order, with one view per frame id.
 * Position 0 is shown as a more-button entry with a new badge from NetworkManager. Every other
 * position shows a cached thumbnail and the close, check, new-icon and in-place download controls.
 * setCallback must be called before positions other than 0 are bound, and the parent must be a
 * HorizontalGridView.
 */
package com.renvivel.ycf.widgetpool.panel.framepanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;

import java.io.File;
import java.util.List;

public class FrameListAdapter extends BaseAdapter {
    private final Context context;
    private FramePanel callback;

    private final FrameCtrl frameCtrl;
    /**
     * Frame ids in display order, taken from FrameCtrl; getCount and every position lookup index
     * into this list.
     */
    private final List<Integer> frameIds;
    /**
     * Holds at most 50 thumbnails, counted by entries and keyed by frame id.
     */
    private LruCache<Integer, Bitmap> bitmapCache;
    private View.OnClickListener closeListener;

    @Override
    public Object getItem(int position) {
        return getFrameId(position);
    }

    public FrameListAdapter(Context context, View.OnClickListener closeListener) {
        this.context = context;
        frameCtrl = FrameCtrl.getInstance();
        frameIds = frameCtrl.getFrameOrder();
        bitmapCache = new LruCache<Integer, Bitmap>(50);
        this.closeListener = closeListener;
    }

    @Override
    public int getCount() {
        return frameIds.size();
    }

    public Integer getFrameId(int position) {
        return frameIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports -1, so positions, not ids, identify rows.
        return -1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameItemView layout;
        if (convertView != null) {
            layout = (FrameItemView) convertView;
        } else {
            layout = new FrameItemView(context);
            layout.setOnCloseListener(closeListener);
        }

        layout.setTag(position);
        // Position 0 hides the content area, shows the more button, and shows its badge only when
        // the new-badge state marks the frame item type as new.
        if (position == 0) {
            layout.setContentVisible(true);
            NetworkManager networkManager = NetworkManager.getInstance();
            if (null != networkManager && null != layout.moreNewIcon)
                layout.moreNewIcon.setVisibility(networkManager.getNewBadgeState().isItemNew(NewBadgeState.BadgeItemType.FrameItem) ? View.VISIBLE : View.INVISIBLE);
        } else {
            layout.setContentVisible(false);
            if (null != layout.moreNewIcon)
                layout.moreNewIcon.setVisibility(View.INVISIBLE);
            // A recycled cached bitmap is reloaded. When no bitmap can be obtained, setImage falls
            // back to the default frame image.
            Bitmap bmp = bitmapCache.get(getFrameId(position));
            if (bmp == null || bmp.isRecycled()) {
                bmp = frameCtrl.getFrameBitmap(getFrameId(position), FrameCtrl.FrameSourceType.thumb);
                if (bmp != null) {
                    bitmapCache.put(getFrameId(position), bmp);
                }
            }
            // The close button shows only in choice mode and only for frames that FrameCtrl
            // reports as local.
            if (callback.isChoiceMode() && frameCtrl.isLocalFrame(getFrameId(position))) {
                layout.setCloseVisible(true);
            } else {
                layout.setCloseVisible(false);
            }

            // A checked item shows a selected check. An unchecked one hides the check in choice
            // mode and otherwise shows it unselected.
            if (((HorizontalGridView) parent).isItemChecked(position)) {
                layout.setCheckVisible(true);
                layout.setImageChecked(true);
            } else {
                if (callback.isChoiceMode()) {
                    layout.setCheckVisible(false);
                } else {
                    layout.setCheckVisible(true);
                    layout.setImageChecked(false);
                }
            }
            layout.setNewIconVisible(frameCtrl.getFrame(getFrameId(position)).isSelected());
            layout.setImage(bmp);
            // In-place download is offered for a frame that is downloaded, is not a border, and
            // has no file at its border path; every other frame gets the no-download state.
            if (frameCtrl.isDownloadedAt(position) && !frameCtrl.isBorderAt(position)) {
                FrameCtrl.FrameData frameData = frameCtrl.getFrame(getFrameId(position));
                layout.setCanInPlaceDownload(! new File(frameData.getBorderPath()).exists());
            } else {
                layout.setCanInPlaceDownload(false);
            }
        }
        return layout;
    }

    public void setCallback(FramePanel callback) {
        this.callback = callback;
    }

    public void clearCache() {
        bitmapCache.evictAll();
    }

    /**
     * Converts the position to its frame id, so that frame's thumbnail is reloaded on the next
     * bind.
     */
    public void removeFromCache(int position) {
        bitmapCache.remove(getFrameId(position));
    }
}

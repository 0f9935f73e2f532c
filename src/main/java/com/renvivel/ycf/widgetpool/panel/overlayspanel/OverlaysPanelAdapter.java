/*
 * Feeds overlay tiles to a HorizontalGridView, one per id in the list that OverlaysCtrl returned
 * when the adapter was built. getView reuses a recycled OverlaysItemView when one is given. It
 * fills the tile with the template name at the same position and with a thumbnail from a small LRU
 * cache, loading it through OverlaysCtrl on a miss. The checked state is read from the grid, and
 * the download button and progress come from TextureCache and NetworkManager. clearCache drops
 * every cached thumbnail, so the next getView calls load them again.
 */
package com.renvivel.ycf.widgetpool.panel.overlayspanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.texturecache.TextureCache;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.overlaysview.OverlaysCtrl;

import java.util.List;

final class OverlaysPanelAdapter extends BaseAdapter {

    private final OverlaysCtrl overlaysCtrl;
    private final List<Integer> overlayIds;
    private final LruCache<Integer, Bitmap> bitmapCache;
    private final Context context;

    @Override
    public Object getItem(int position) {
        return getOverlayId(position);
    }

    OverlaysPanelAdapter(Context context) {
        this.context = context;
        overlaysCtrl = OverlaysCtrl.getInstance();
        overlayIds = overlaysCtrl.getIds();
        // LruCache counts entries by default, so this holds at most 50 thumbnails whatever their
        // size, and the least recently used one is dropped first.
        bitmapCache = new LruCache<>(50);
    }

    @Override
    public int getCount() {
        return overlayIds.size();
    }

    public Integer getOverlayId(int position) {
        return overlayIds.get(position);
    }

    @Override
    public long getItemId(int i) {
        // No stable ids are offered: every position reports -1.
        return -1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        OverlaysItemView overlaysItemView;
        if (view == null) {
            overlaysItemView = new OverlaysItemView(context);
        } else {
            overlaysItemView = (OverlaysItemView) view;
        }

        overlaysItemView.setTag(i);

        final String[] templateFiles = overlaysCtrl.getTemplateFiles();
        // The template array is indexed by the same position as the id list; without a name the
        // whole download section below is skipped.
        if (templateFiles != null && templateFiles[i] != null) {
            overlaysItemView.setOverlayName(templateFiles[i]);
        }
        Bitmap overlayBitmap = bitmapCache.get(getOverlayId(i));
        // A cached bitmap that was recycled elsewhere is reloaded; a failed load is not cached, so
        // it is retried on the next bind, and setImage shows the default drawable meanwhile.
        if (overlayBitmap == null || overlayBitmap.isRecycled()) {
            overlayBitmap = overlaysCtrl.loadBitmap(getOverlayId(i), OverlaysCtrl.OverlaysSourceType.thumb);
            if (overlayBitmap != null) {
                bitmapCache.put(getOverlayId(i), overlayBitmap);
            }
        }

        // The cast requires this adapter to be attached to a HorizontalGridView.
        if (((HorizontalGridView) viewGroup).isItemChecked(i)) {
            overlaysItemView.setImageChecked(true);
        } else {
            overlaysItemView.setImageChecked(false);
        }

        overlaysItemView.setImage(overlayBitmap);

        if (templateFiles != null && templateFiles[i] != null) {
            // The first two items never show a download button.
            if (i < 2) {
                overlaysItemView.setDownloadButtonVisible(false);
            } else {
                // The button shows only when TextureCache has no local file for this name;
                // progress is hidden first so a recycled tile never keeps an earlier item's bar.
                overlaysItemView.setDownloadButtonVisible(TextureCache.getInstance().getCachedFile(overlaysItemView.getOverlayName()) == null);
                overlaysItemView.setProgressVisible(false);

                final long downloadingId = TextureCache.getInstance().getTextureId(overlaysItemView.getOverlayName());
                DownloadingState downloadingState = NetworkManager.getInstance().getDownloadingState(downloadingId);

                // Both Waiting and Running count as downloading; Waiting leaves progress at 0, so
                // the bar shows empty, and in either case the download button is hidden.
                if (isDownloading(downloadingState)) {
                    int progress = 0;
                    switch (downloadingState.getState()) {
                        case Running:
                            final ImmutableFraction fraction = downloadingState.getProgress();
                            if (fraction != null) {
                                progress = MoreViewHelper.toProgress(fraction);
                            }
                            break;
                        case Waiting:
                        default:
                            break;
                    }
                    // setProgress ignores values outside 0 to 100, and then the progress views
                    // stay hidden.
                    overlaysItemView.setProgress(progress);
                    overlaysItemView.setDownloadButtonVisible(false);
                }
            }
        }

        return overlaysItemView;
    }

    private static boolean isDownloading(DownloadingState downloadingState) {
        return downloadingState.getState() == DownloadingState.State.Waiting || downloadingState.getState() == DownloadingState.State.Running;
    }

    public void clearCache() {
        // Empties the thumbnail cache; the bitmaps themselves are not recycled here.
        bitmapCache.evictAll();
    }

    String[] getOverlayNames() {
        return overlaysCtrl.getTemplateFiles();
    }
}

/*
 * Base list adapter for a page of downloadable items. It fills itself with item ids from a data
 * source and renders each one as a DownloadItemView with a thumbnail and a download button. A tap
 * on an item the download manager reports as downloaded launches the subclass's intent and
 * finishes the activity. Otherwise the tap starts a download, whose progress, completion, error
 * and cancel callbacks are posted back to the row while it still shows that id. The context is
 * cast to Activity throughout, so it must be one.
 */
package com.renvivel.ycf.widgetpool.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.ProgressTaskCallback;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.pf.common.utility.Log;

import java.util.Collection;

public abstract class DownloadItemAdapter extends ArrayAdapter<Long> implements Refreshable{
    protected final Context context;
    private final DataSource dataSource;
    private final DownloadManager downloadManager;
    private final int layoutResId;
    /**
     * Image loader shared by all rows for thumbnails; created once in the constructor.
     */
    private final ActivityPhotoZoom downloadController;

    /**
     * Supplies the ids to show, a thumbnail URL per id, and a way to register for later additions.
     */
    public interface DataSource {
        public Collection<Long> getItemIds(CategoryType categoryType);
        public String getThumbnailUrl(Long tid);
        public void observeItems(CategoryType categoryType, DownloadItemAdapter.DownloadCallback observer);
    }

    public interface DownloadCallback {
        public void onItemAdded(long tid);
        public void onItemRemoved(long tid);
    }

    /**
     * isDownloaded decides, on every tap and bind, between launching the item and offering a
     * download.
     */
    public interface DownloadManager {
        public void download(long tid, ProgressTaskCallback<Void, TaskError, Void, ImmutableFraction> callback);
        public boolean isDownloaded(long tid);
    }

    public DownloadItemAdapter(Context context, int layoutResId, DataSource dataSource, DownloadManager downloadManager, CategoryType type) {
        super(context, 0);
        this.context = context;
        this.dataSource = dataSource;
        this.downloadManager = downloadManager;
        this.layoutResId = layoutResId;
        // createController runs before loadItems, so the image controller is in place before any
        // items are added.
        this.downloadController = createController();
        loadItems(type);
    }

    private ActivityPhotoZoom createController() {
        final ActivityPhotoZoom controller = ActivityPhotoZoom.forActivity((Activity) context);
        // Thumbnail cache kept in memory only (disk cache off), sized with a memory fraction of
        // 0.15.
        ImageCache.PhotoZoomConfig cacheConfig = new ImageCache.PhotoZoomConfig(context, null);
        cacheConfig.diskCacheEnabled = false;
        cacheConfig.setMemCacheSizePercent(0.15F);
        controller.addImageCache(((Activity) context).getFragmentManager(), cacheConfig);
        return controller;
    }

    private void loadItems(CategoryType type) {
        // Ids present now are added in the data source's order; ids reported later arrive through
        // the observer.
        addAll(dataSource.getItemIds(type));

        final Activity activity = (Activity) context;
        dataSource.observeItems(type, new DownloadItemAdapter.DownloadCallback() {
            @Override
            public void onItemAdded(final long tid) {
                // The observer may call from another thread, so the list change and notify are
                // moved to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        // Inserting at position 0 puts each newly added item at the top.
                        insert(tid, 0);
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onItemRemoved(long tid) {
            }
        });
    }

    public void refresh() {

    }

    /**
     * Puts a recycled row back to its placeholder thumbnail and a visible download button before
     * it is bound to another id.
     */
    private void resetView(DownloadItemView view) {
        view.resetThumbnail();
        view.setCurViewStateDownloadable(true);
    }

    /**
     * Hook for subclasses to fill extra row fields; called after resetView and before the
     * thumbnail is loaded.
     */
    protected void onBindItem(long tid, DownloadItemView view) {}

    public View getView(final int position, View convertView, ViewGroup parent) {
        final DownloadItemView itemView;

        if (convertView != null) {
            itemView = (DownloadItemView) convertView;
        }
        else {
            itemView = new DownloadItemView(context, layoutResId);
            itemView.setOnDownloadClickListener(downloadClickListener);
            // A fresh view is tagged -1L so it never counts as already bound to a real id.
            itemView.setTag(-1L);
        }

        final Long oldTid = (Long) itemView.getTag();
        final Long curTid = getItem(position);
        if (oldTid == curTid)
            return itemView;

        Log.debug("BC_LOG", "curTid: " + curTid + ", oldTid:" + oldTid);
        itemView.setTag(curTid);
        resetView(itemView);
        onBindItem(curTid, itemView);
        final Activity activity = (Activity) context;
        if (activity != null) {
            final DownloadItemView view = itemView;
            // The runnable returns if the view's tag no longer equals curTid. Otherwise it loads
            // the thumbnail and shows the row as downloaded or downloadable.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view == null || (Long) view.getTag() != curTid) {
                        return;
                    }
                    view.loadThumbnail(downloadController, dataSource.getThumbnailUrl(curTid));
                    if (downloadManager.isDownloaded(curTid)) {
                        view.setCurViewStateDownloadable(false);
                    } else {
                        // resetView left a ButtonState, so this rebuilds it, showing the button
                        // and hiding the progress bar.
                        view.setCurViewStateDownloadable(view.getCurViewStateDownloadable());
                    }
                }
            });
        }
        return itemView;
    }

    private DownloadItemView.DownloadClickListener downloadClickListener = new DownloadItemView.DownloadClickListener() {
        @Override
        public void onClick(View v) {
            final DownloadItemView itemView = (DownloadItemView) v;
            // The visual state moves first: from button to progress on a fresh tap, back to button
            // if the row is showing progress, and unchanged when hidden.
            itemView.advanceState();
            final long tid = (long) itemView.getTag();
            Log.debug("BC_LOG", "onItemClick, Tid:" + tid);

            // Already downloaded: open it through the subclass's intent.
            if (downloadManager.isDownloaded(tid)) {
                startAndFinish(createItemIntent(tid));
            } else {
                // Each callback below checks that the row still shows tid before touching it,
                // because the view may have been recycled for another id. It then posts the change
                // to the view's thread.
                downloadManager.download(tid, new ProgressTaskCallback<Void, TaskError, Void, ImmutableFraction>() {
                    @Override
                    public void onResult(Void result) {
                        handleComplete(result);
                    }

                    @Override
                    public void onError(TaskError err) {
                        handleError(err);
                    }

                    @Override
                    public void onCancel(Void ignore) {
                        handleCancel(ignore);
                    }

                    @Override
                    public void onProgress(ImmutableFraction progress) {
                        handleProgress(progress);
                    }

                    public void handleComplete(Void result) {
                        Log.info("BC_LOG", "BuildInDownloadItemAdapter#complete: " + result);
                        if (tid == (Long) itemView.getTag()) {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    itemView.setCurViewStateDownloadable(false);
                                }
                            });
                        }
                    }

                    public void handleError(TaskError err) {
                        Log.error("BC_LOG", "BuildInDownloadItemAdapter#error: " + err);
                        // On error the button comes back and a dialog offers a retry, which clicks
                        // the download button again and so re-enters this listener for the same
                        // row.
                        if (tid == (Long) itemView.getTag()) {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    itemView.setCurViewStateDownloadable(true);
                                    Activity activity = (Activity) context;
                                    Globals.getInstance().getSharedHelper().showErrorDialog(
                                            activity, R.string.network_not_available, R.string.dialog_Ok, null, R.string.more_retry,
                                            new Runnable() {
                                        @Override
                                        public void run() {
                                            itemView.performDownloadClick();
                                        }
                                        });
                                }
                            });
                        }
                    }

                    public void handleCancel(Void ignore) {
                        Log.error("BC_LOG", "BuildInDownloadItemAdapter#cancel");
                        if (tid == (Long) itemView.getTag()) {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    itemView.setCurViewStateDownloadable(true);
                                }
                            });
                        }
                    }

                    public void handleProgress(ImmutableFraction p) {
                        // Clamped at 100, so if toPercent returns 104 the bar shows 100; values
                        // below 0 are dropped by setProgress.
                        final int progress = Math.min(100, MoreViewHelper.toPercent(p));
                        Log.info("BC_LOG", "BuildInDownloadItemAdapter#progress: " + progress);
                        if (tid == (Long) itemView.getTag()) {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    boolean isInProgressState = itemView.isInProgressState();
                                    // Progress is applied only while the row is in ProgressState,
                                    // so a row tapped back to its button stops showing updates.
                                    if (isInProgressState) {
                                        itemView.setProgress(progress);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    };

    /**
     * Starts the next screen, then finishes the hosting activity so it leaves the back stack.
     */
    private void startAndFinish(Intent intent) {
        Activity activity = (Activity) context;
        context.startActivity(intent);
        activity.finish();
    }

    protected abstract Intent createItemIntent(long tid);
}

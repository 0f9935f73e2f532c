/*
 * Backs a grid of downloadable templates for one query. The adapter's items are template ids,
 * fetched in pages of 30 and appended when the last cell is shown. getView ties each recycled
 * DownloadGridItem to an id through its DownloadItemTag, then loads the record, thumbnail and
 * button state asynchronously, re-checking the tag's id before touching the view because the cell
 * may have been rebound meanwhile. The button's tag state decides whether a tap cancels a
 * download, starts one, or opens a downloaded template in the matching editor or the library
 * picker. The waiting cursor shown at construction is closed when a page request ends and the
 * activity is still alive.
 */
package com.renvivel.ycf.pages.moreview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.NetworkBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.CollageViewActivity;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.ExtraDownloadActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.IndexedUnzippedMetadata;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetTemplatesByIdTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateRevisionResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateRevisionTask;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.download.Refreshable;
import com.renvivel.ycf.widgetpool.dialogs.RateUsDialog;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Items are template ids, not records; the records live in metadataCache and are looked up per
 * cell. Refreshable.refresh releases the adapter's cached state.
 */
public final class DownloadGridAdapter extends ArrayAdapter<Long> implements Refreshable {
    private final NetworkBaseActivity activity;
    private final ActivityPhotoZoom viewerHelper;
    private static final String TAG = "DownloadItemAdapter";
    /**
     * Records fetched by id, keyed by tid. It is wrapped in a synchronized map so network
     * callbacks and UI reads can share it. A download click only proceeds when the tapped tid has
     * an entry here, because downloadTemplate passes the cached record on. refresh sets the field
     * to null.
     */
    private Map<Long, StickerRecord> metadataCache;
    /**
     * Query used for paging requests; its own category type picks the cell layout, the badge view
     * type, the flag cleared after a page arrives and the bubble background.
     */
    private final TemplateQuery category;
    private final TemplateFileInfoDao downloadedStore;
    private final NetworkManager networkManager;
    /**
     * Holds the busy session opened in the constructor so closeWaitingCursor can end it from the
     * request callbacks.
     */
    private final BusySession.BusySessionHolder waitingCursor = new BusySession.BusySessionHolder();
    private final int itemLayoutRes;
    /**
     * Badge key whose highest seen tid decides the "new" icon. refresh marks it seen and then
     * clears it, so a second refresh does not mark it again.
     */
    private NewBadgeState.BadgeViewType badgeViewType;
    private Toast toast;
    /**
     * Becomes false once a page comes back empty. After that, getView stops asking for more pages.
     */
    private boolean hasMore = true;
    /**
     * Set when a page request is submitted and cleared on the main thread in every request
     * callback. It keeps getView from starting a second request for the same offset while one is
     * pending.
     */
    private boolean isRequesting = false;
    /**
     * Given separately from the query. It decides whether a thumbnail name is shown and which
     * activity a downloaded template opens.
     */
    private final CategoryType categoryType;

    /**
     * Order matters: category must be assigned before the layout and badge type are derived from
     * it. requestList runs while the adapter is empty, so the first page starts at offset 0. When
     * NetworkManager.getInstance() returns null, no request is made and no cursor is shown.
     */
    public DownloadGridAdapter(NetworkBaseActivity activity, CategoryType _categoryType, TemplateQuery category) {
        super(activity, 0);
        this.activity = activity;
        this.category = category;
        // COLLAGES uses the collage cell, EFFECTS the preset cell, and every other type the full
        // frame cell.
        if (category.getCategoryType() == CategoryType.COLLAGES) {
            itemLayoutRes = R.layout.download_collage_grid_item;
        } else if (category.getCategoryType() == CategoryType.EFFECTS) {
            itemLayoutRes = R.layout.download_preset_grid_item;
        } else {
            itemLayoutRes = R.layout.download_frame_full_grid_item;
        }
        badgeViewType = MoreViewHelper.getBadgeViewType(this.category.getCategoryType());
        downloadedStore = MoreDatabaseProvider.getTemplateFileInfoDao();
        networkManager = NetworkManager.getInstance();
        categoryType = _categoryType;

        if (null != networkManager) {
            requestList();
            showWaitingCursor();
        }
        // Created after requestList is submitted. The page callback only adds ids and never reads
        // this map.
        metadataCache = Collections.synchronizedMap(new HashMap<Long, StickerRecord>());
        viewerHelper = ActivityPhotoZoom.forActivity(activity);
        // Thumbnails are cached in memory only: the disk cache is off and the memory cache is
        // sized at 15 percent.
        final ImageCache.PhotoZoomConfig zoomConfig = new ImageCache.PhotoZoomConfig(activity, null);
        zoomConfig.diskCacheEnabled = false;
        zoomConfig.setMemCacheSizePercent(0.15f);
        viewerHelper.addImageCache(activity.getFragmentManager(), zoomConfig);
        initViews();
    }

    /**
     * Cancels nothing in practice, because cancelPending is empty. After this call the metadata
     * cache, badge type and toast are all null.
     */
    @Override
    public void refresh() {
        cancelPending();
        if (null != metadataCache) {
            metadataCache.clear();
            metadataCache = null;
        }
        if (null != badgeViewType) {
            MoreViewHelper.markViewSeen(badgeViewType);
            badgeViewType = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private void initViews() {
    }

    private void cancelPending() {

    }

    /**
     * Requests the next page of up to 30 records after the items already shown. For example, after
     * two full pages getCount() is 60, so offset 60 is asked for next. The activity is captured
     * weakly so a pending task does not keep it reachable.
     */
    private void requestList() {
        Log.debug(TAG, "[requestListV2]");
        isRequesting = true;

        final TemplateQuery query = category;
        final int offset = getCount();
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        networkManager.submit(new TemplateRevisionTask(networkManager, query, offset, 30, new TemplateRevisionTask.Callback() {
            // A cancelled request is handled like a failure: the cursor closes and an error dialog
            // with an empty message is shown.
            public void onCancel(Void result) {
                Log.debug(TAG, "[requestList] cancel");
                Globals.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        isRequesting = false;
                        final NetworkBaseActivity activity = (NetworkBaseActivity) activityRef.get();
                        if (ActivityChecker.of(activity).isAlive()) {
                            closeWaitingCursor();
                            activity.showErrorDialog("");
                        }
                    }
                });
            }

            @Override
            public void onResult(final TemplateRevisionResponse response) {
                // When the activity is gone, the result is dropped before posting, so isRequesting
                // stays true for this adapter.
                final Activity activity = activityRef.get();
                if (false == ActivityChecker.of(activity).isAlive()) {
                    return;
                }
                Globals.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        isRequesting = false;
                        // With a null response, the flag is cleared but hasMore stays true. The
                        // next time the last cell is shown, the same offset is requested again.
                        if (null != response) {
                            final Collection<StickerRecord> records = response.getTemplates();
                            Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                                    "[requestList] complete: ", response.toString(),
                                    " length: ", records.size()
                            )));
                            // An empty page ends paging. Only when nothing at all was loaded does
                            // ExtraDownloadActivity get told to show its empty state.
                            if (records.isEmpty()) {
                                hasMore = false;
                                if (getCount() == 0) {
                                    if (activity instanceof ExtraDownloadActivity) {
                                        ((ExtraDownloadActivity) activity).showNoContent();
                                    }
                                }
                            } else {

                                // Only the tids are kept as adapter items. The full records are
                                // fetched again per cell through loadMetadata.
                                final Collection<Long> tids = new ArrayList<>(records.size());
                                for (StickerRecord record : records) {
                                    tids.add(record.getTid());
                                }
                                addAll(tids);
                                // Clears the stored flag for the query's category once any records
                                // have arrived.
                                PreferenceHelper.setCategoryFlag(query.getCategoryType(), false);
                            }
                        }
                        closeWaitingCursor();
                    }
                });
            }

            public void onError(TaskError error) {
                if (null != error) {
                    Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                            "[requestList] error ", error.toString()
                    )));
                }
                Globals.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        isRequesting = false;
                        final NetworkBaseActivity activity = (NetworkBaseActivity) activityRef.get();
                        if (ActivityChecker.of(activity).isAlive()) {
                            closeWaitingCursor();
                            // Picks the dialog from the current connectivity: no network shows the
                            // network dialog, otherwise the exception is turned into a message.
                            if (false == NetworkManager.isNetworkAvailable()) {
                                activity.showNetworkUnavailableDialog();
                            } else {
                                activity.showErrorDialog(NetworkManager.toErrorMessage(error.getException()));
                            }
                        }
                    }
                });
            }
        }));
    }

    /**
     * A recycled cell keeps its tag, so when it is shown again for the same id nothing is reset or
     * reloaded. Only a change of id triggers the reset and the asynchronous load.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final DownloadGridItem boundItem;
        if (null != convertView) {
            boundItem = (DownloadGridItem) convertView;
        } else {
            // New cells get the shared click listener and an empty tag. Its null id never equals a
            // real id, so the first bind always loads.
            boundItem = new DownloadGridItem(activity, itemLayoutRes, category);
            boundItem.setOnDownloadClickListener(downloadClickListener);
            boundItem.setTag(new DownloadItemTag());
        }
        final Long oldBoundTemplateId = ((DownloadItemTag) boundItem.getTag()).getTemplateId();
        final Long newBoundTemplateId = getItem(position);
        // A posted check compares the tag's id with the loaded record's tid, so a late result for
        // a cell that now shows another template is ignored.
        if (!newBoundTemplateId.equals(oldBoundTemplateId)) {
            ((DownloadItemTag) boundItem.getTag()).setTemplateId(newBoundTemplateId);
            resetItem(boundItem);
            loadMetadata(newBoundTemplateId, new ItemCallback<StickerRecord>() {
                @Override
                public void onLoaded(final StickerRecord model) {
                    // onLoaded result may be requested with old item
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean isBoundAsExpect = (((DownloadItemTag) boundItem.getTag()).getTemplateId() == model.getTid());
                            if (isBoundAsExpect) {
                                bindItem(model, boundItem);
                                updateNewBadge(model.getTid(), boundItem);
                            }
                        }
                    });
                }
            });
        }
        // Reaching the last position starts the next page, unless paging has ended or a request is
        // already pending.
        if (hasMore && !isRequesting && position == getCount() - 1) {
            requestList();
        }

        return boundItem;
    }

    /**
     * The icon is shown when the tid is above the highest tid already seen for this badge type.
     * For example, with a seen maximum of 120, tid 125 shows it and tid 120 does not.
     */
    private void updateNewBadge(Long tid, DownloadGridItem boundItem) {
        final long seenMaxId = networkManager.getNewBadgeState().getSeenMaxTid(badgeViewType);
        boundItem.setNewIconVisible(tid > seenMaxId);
    }

    /**
     * Returns the cell to a blank state while its new data loads. Setting the tag state to Init is
     * what lets updateDownloadButtonStatus fill in the real state later.
     */
    private static void resetItem(DownloadGridItem boundItem) {
        boundItem.setThumbnailName("");
        boundItem.resetThumbnail();
        boundItem.setDownloadBtnState(DownloadGridItem.DownloadState.Init);
        boundItem.setProgressVisible(false);
        ((DownloadItemTag) boundItem.getTag()).setState(DownloadGridItem.DownloadState.Init);
    }

    /**
     * A cache hit calls back immediately on the caller's thread. A miss queues a single-id
     * GetTemplatesByIdTask at the highest priority. On cancel or error the cell simply stays in
     * its reset state.
     */
    private void loadMetadata(Long tid, final ItemCallback<StickerRecord> callback) {
        Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                "[getMetadataAndSetViewer] tid: ", tid
        )));

        if (metadataCache.containsKey(tid)) {
            callback.onLoaded(metadataCache.get(tid));
        } else {
            final Collection<Long> ids = new ArrayList<>();
            ids.add(tid);
            GetTemplatesByIdTask task = new GetTemplatesByIdTask(ids, new GetTemplatesByIdTask.Callback() {
                public void onCancel(Void aVoid) {
                    Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                            "[getMetadataAndSetViewer] cancel", " tid: ", tid
                    )));
                }

                @Override
                public void onResult(TemplateListResponse response) {
                    Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                            "[getMetadataAndSetViewer] complete", " tid: ", tid
                    )));
                    if (null != response) {
                        final Collection<StickerRecord> records = response.getTemplates();
                        if (null != records) {
                            // Every non-null record returned is cached and passed to the callback,
                            // one call per record. Null entries are skipped.
                            for (StickerRecord record : records) {
                                if (null == record) {
                                    continue;
                                }
                                final long recordTid = record.getTid();
                                metadataCache.put(recordTid, record);
                                callback.onLoaded(record);
                            }
                        }
                    }
                }

                public void onError(TaskError error) {
                    if (null != error) {
                        Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                                "[getMetadataAndSetViewer] error: ", error.toString(), " tid: ", tid
                        )));
                    }
                }
            });
            networkManager.addTask(task, NetworkManager.TaskPriority.HIGHEST_TASK_PRIORITY);
        }
    }

    /**
     * Works out the button state from the download manager and the downloaded-file store, then
     * applies it on the main thread.
     */
    private void updateDownloadButtonStatus(StickerRecord model, final DownloadGridItem boundItem) {

        final long tid = model.getTid();

        // Stops when there is no cell, when the cell now shows another id, or when its state is no
        // longer Init. The last check keeps a state set by a click from being overwritten.
        if (null != boundItem) {
            DownloadItemTag tag = (DownloadItemTag) boundItem.getTag();
            if (tag.getTemplateId() != tid) {
                return;
            }
            if (tag.getState() != DownloadGridItem.DownloadState.Init) {
                return;
            }
        } else {
            return;
        }

        final DownloadGridItem.DownloadState state;
        final int progress;

        final DownloadingState downloadingState = networkManager.getDownloadingState(tid);
        // Waiting shows as Downloading at 0 percent, and Running as Downloading with its current
        // percent. Otherwise the template is Downloaded if the file store has the tid, or
        // CanDownload if not.
        if (DownloadingState.State.Waiting == downloadingState.getState()) {
            state = DownloadGridItem.DownloadState.Downloading;
            progress = 0;
        } else if (DownloadingState.State.Running == downloadingState.getState()) {
            state = DownloadGridItem.DownloadState.Downloading;
            progress = MoreViewHelper.progressPercent(downloadingState.getProgress());
        } else {
            state = downloadedStore.exists(tid) ? DownloadGridItem.DownloadState.Downloaded : DownloadGridItem.DownloadState.CanDownload;
            progress = 0;
        }
        if (ActivityChecker.of(activity).isAlive()) {
            Globals.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again inside the runnable, because the cell can be rebound between
                    // scheduling and running.
                    boolean isBoundStill = (((DownloadItemTag) boundItem.getTag()).getTemplateId() == tid);
                    if (isBoundStill) {
                        boundItem.setDownloadBtnState(state);
                        if (state == DownloadGridItem.DownloadState.Downloading) {
                            boundItem.setProgress(progress);
                        }
                        ((DownloadItemTag) boundItem.getTag()).setState(state);
                        Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                                "[updateDownloadButtonStatus]", " tid: ", tid, " state: ", state, " progress: ", progress
                        )));
                    }
                }
            });
        }
    }

    /**
     * Collage orientation follows the record's own category and layout. The thumbnail name follows
     * the constructor's categoryType, not the query's.
     */
    private void bindItem(StickerRecord model, DownloadGridItem boundItem) {
        if (model.getCategory() == CategoryType.COLLAGES) {
            if (model.getCollageLayout() == CollageLayoutType.LANDSCAPE) {
                boundItem.setLandscapeLayout();
            } else {
                boundItem.setPortraitLayout();
            }
        }
        if (categoryType == CategoryType.EFFECTS) {
            boundItem.setThumbnailName(model.getThumbnailName());
        }
        loadThumbnail(model, boundItem);
        updateDownloadButtonStatus(model, boundItem);
    }

    /**
     * Fetches the template's thumbnail file and shows it once the path arrives. Progress updates
     * are ignored.
     */
    private void loadThumbnail(StickerRecord request, final DownloadGridItem thumbItem) {
        final long tid = request.getTid();
        Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                "[setThumbnail] tid: ", tid
        )));
        final WeakReference<Activity> activityRef = new WeakReference<>(activity);
        networkManager.submit(new DownloadItemUtility.TemplateThumbnailRequest(request), new NetworkManager.FileDownloadCallback() {
            public void onCancel(Void aVoid) {
                Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                        "[setThumbnail] cancel, tid: ", tid
                )));
            }

            @Override
            public void onResult(final String path) {
                Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                        "[setThumbnail] complete: ", path, " tid: ", tid
                )));
                // Results that arrive after the activity has died are dropped. Otherwise the
                // cell's id is compared with the tid on the main thread before any drawing.
                if (false == ActivityChecker.of(activityRef.get()).isAlive()) {
                    return;
                }
                Globals.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (thumbItem != null && ((DownloadItemTag) thumbItem.getTag()).getTemplateId() == tid) {
                            // Bubble text thumbnails get a bubble background drawn behind the
                            // image.
                            if (DownloadGridAdapter.this.category.getCategoryType() == CategoryType.BUBBLETEXT) {
                                thumbItem.setThumbnailBackground(R.drawable.bubble_bg);
                            }
                            thumbItem.loadThumbnail(viewerHelper, path);
                        }
                    }
                });
            }

            public void onError(TaskError error) {
                if (null != error) {
                    Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                            "[setThumbnail] error: ", error.toString(), " tid: ", tid
                    )));
                }
            }

            public void onProgress(ImmutableFraction fraction) {
            }
        });
    }

    /**
     * Shared by every cell. The tag state of the tapped view selects the action: cancel while
     * Downloading, open when Downloaded, and start a download in any other state.
     */
    private final DownloadGridItem.OnDownloadClickListener downloadClickListener = new DownloadGridItem.OnDownloadClickListener() {

        private final TemplateMetadataDao metadataDao = MoreDatabaseProvider.getTemplateMetadataDao();

        // Writes to the metadata store only when the stored new flag differs from the wanted
        // value, and does nothing when no record exists for the tid.
        private void updateNewFlag(long tid, boolean value) {
            final StickerRecord templateRecord = metadataDao.queryByTemplateId(tid);
            if (null != templateRecord && (templateRecord.isNew() != value)) {
                metadataDao.updateIsNew(templateRecord, value);
            }
        }

        @Override
        public void onDownloadClick(View v) {
            final DownloadItemTag tag = ((DownloadItemTag) v.getTag());
            final Long tid = tag.getTemplateId();
            Log.debug(TAG, "onItemClick, tid:" + tid);

            final DownloadGridItem boundItem = (DownloadGridItem) v;

            // Cancels the download and returns the tag and button to CanDownload without waiting
            // for the manager's callback.
            if (tag.getState() == DownloadGridItem.DownloadState.Downloading) {
                if (null != tid) {
                    networkManager.cancelDownload(tid);
                    tag.setState(DownloadGridItem.DownloadState.CanDownload);
                    boundItem.setDownloadBtnState(DownloadGridItem.DownloadState.CanDownload);
                }
            } else if (tag.getState() == DownloadGridItem.DownloadState.Downloaded) {
                // A Downloaded state whose record is missing from the store does nothing.
                final TemplateRecord record = downloadedStore.findById(tid);
                if (null != record) {
                    // CLEAR_TOP clears any activities above the target if it is already in the
                    // task.
                    final Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("BaseActivity_CALLER", ViewName.extraDownloadPage);
                    if (categoryType == CategoryType.COLLAGES) {
                        updateNewFlag(tid, false);
                        intent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", new CollageViewActivity.CollageDownloadedExtra(tid,
                                record.getCollageType()));
                        IndexedUnzippedMetadata metadata = (IndexedUnzippedMetadata) record.getMetadata();

                        // When the number of currently selected image ids equals the template's
                        // index, the collage view opens at once. For example, an index of 3 with 3
                        // ids selected opens CollageViewActivity, while 2 selected ids open the
                        // picker. The picker is given the index twice.
                        List<Long> filterIds = StatusManager.getInstance().getImageIds();
                        if (filterIds != null && (metadata.getIndex() == filterIds.size())) {
                            intent.setClass(activity, CollageViewActivity.class);
                        } else {
                            LibraryPickerActivity.State state = new LibraryPickerActivity.State(
                                    metadata.getIndex(),
                                    metadata.getIndex(),
                                    ViewName.collageView);
                            intent.setClass(activity, LibraryPickerActivity.class);
                            intent.putExtra("LibraryPickerActivity_STATE", state);
                        }

                    } else if (categoryType == CategoryType.IMAGECHEFS) {
                        updateNewFlag(tid, false);
                        // An image id above -1 means an image is already chosen, so the scene
                        // opens directly. Otherwise the picker is opened for the scene view.
                        final long imageId = StatusManager.getInstance().getImageId();
                        intent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", new EditViewActivity.EditDownloadedExtra(tid,
                                record.getCategoryType()));

                        if (imageId > -1) {
                            intent.setClass(activity, SceneActivity.class);
                        } else {
                            LibraryPickerActivity.State state = new LibraryPickerActivity.State(ViewName.sceneView);
                            intent.setClass(activity, LibraryPickerActivity.class);
                            intent.putExtra("LibraryPickerActivity_STATE", state);
                        }
                    } else {
                        updateNewFlag(tid, false);
                        // Same rule as the scene branch, with EditViewActivity as the target.
                        final long imageId = StatusManager.getInstance().getImageId();
                        intent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", new EditViewActivity.EditDownloadedExtra(tid,
                                record.getCategoryType()));
                        if (imageId > -1) {
                            intent.setClass(activity, EditViewActivity.class);
                        } else {
                            LibraryPickerActivity.State state = new LibraryPickerActivity.State(ViewName.editView);
                            intent.setClass(activity, LibraryPickerActivity.class);
                            intent.putExtra("LibraryPickerActivity_STATE", state);
                        }
                    }
                    // Only collages keep the current image selection
                    if (categoryType != CategoryType.COLLAGES) {
                        StatusManager.getInstance().setImageIds(null, null);
                    }
                    // Every branch has set a class, so the component is present here. The picker
                    // path clears the buffer and image ids and keeps this activity. The direct
                    // paths finish this activity after starting the editor.
                    if (intent.getComponent().getClassName().equals(LibraryPickerActivity.class.getName())) {
                        StatusManager.getInstance().setBufferId(-1L);
                        StatusManager.getInstance().setImageId(-1L, null);
                        activity.startActivity(intent);
                    } else {
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
            } else {
                // Starting needs a cached record. Setting the state to Downloading first also
                // makes updateDownloadButtonStatus leave this cell alone. Each download started
                // counts toward the rate dialog.
                if (null != tid && metadataCache.get(tid) != null) {
                    tag.setState(DownloadGridItem.DownloadState.Downloading);
                    boundItem.setDownloadBtnState(DownloadGridItem.DownloadState.Downloading);
                    downloadTemplate(boundItem, tid);
                    showRateUsDialog();
                }
            }
        }
    };

    private void downloadTemplate(DownloadGridItem boundItem, Long tid) {
        Log.debug(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                "[downloadTemplate] tid: ", tid
        )));
        if (null != tid) {
            // The bar starts at 0 before the network call. An IOException is logged and the item
            // returns to CanDownload.
            boundItem.setProgress(0);
            try {
                // Hands the cached record to the manager along with the tid. Progress then arrives
                // through the manager's own state, not through this adapter.
                networkManager.downloadTemplate(tid, metadataCache.get(tid), null);
            } catch (IOException e) {
                Log.error(TAG, "downloadTemplate", e);
                ((DownloadItemTag) boundItem.getTag()).setState(DownloadGridItem.DownloadState.CanDownload);
                boundItem.setDownloadBtnState(DownloadGridItem.DownloadState.CanDownload);
            }
        }
    }

    /**
     * Every call adds one to the counter, and the dialog is shown only when that mode reports it
     * should be.
     */
    private void showRateUsDialog() {
        RateUsDialog.Mode.PHOTO_FUN_TEMPLATES.incrementCount();
        if (RateUsDialog.Mode.PHOTO_FUN_TEMPLATES.shouldShow()) {
            RateUsDialog.Mode.PHOTO_FUN_TEMPLATES.show(activity);
        }
    }

    private void showWaitingCursor() {
        // Keeps the session so a later close ends this exact cursor.
        waitingCursor.setSession(activity.showWaitingCursor());
    }

    private void closeWaitingCursor() {
        waitingCursor.close();
    }

    /**
     * Receives the loaded value for one cell. It may be called on the caller's thread or from a
     * task callback, so callers post their view updates.
     */
    private interface ItemCallback<T> {
        void onLoaded(T model);
    }


}

/*
 * Shows fun-sticker templates in a RecyclerView and tracks each template's download from network
 * to unpacked local folder. Each TemplateItem wraps a TemplateDownloadTask taken from a static
 * cache keyed by its TemplateSource, which compares by GUID, so items for the same source share
 * one task, its progress and its files. A download resolves a URI, fetches one or more zips
 * through the multi-part downloader, unzips them under a per-GUID folder, registers the result and
 * swaps in the parsed local template on the main thread. While any task is downloading, a
 * main-thread Handler wakes about every 100 ms and rebinds the download state of visible rows.
 * attachRecyclerView must run before tasks can reach this adapter, because tasks find it through
 * the RecyclerView they last saw.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.base.Lifecycle;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.funcamdatabase.downloadfailedlog.DownloadFailedLog;
import com.renvivel.ycf.funcamdatabase.downloadfailedlog.DownloadFailedLogDao;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerDao;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerInfo;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.future.MakeupItemMetadataRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.future.MakeupItemMetadataResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.InitResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.pages.moreview.FunStickerDownloadHelper;
import com.renvivel.ycf.widgetpool.recyclerview.ActionModeAdapter;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter.ViewHolderCreator;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.downloader.DownloadBuilder;
import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.downloader.Priority;
import com.pf.common.downloader.UnzipHelper;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.guava.FutureChain;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.References;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import w.SectorShapeView;

/**
 * Subclasses supply findPositionByGuid and may override getDefaultPosition, createFilter and
 * onGuidDownloaded. Download state does not live in the adapter: it sits in the static task cache,
 * so it outlives any one adapter instance and carries over to the next adapter attached to a
 * RecyclerView.
 */
@SuppressWarnings("OverlyCoupledClass")
public abstract class FunStickerBaseAdapter extends ActionModeAdapter<FunStickerBaseAdapter.TemplateItem, FunStickerBaseAdapter.TemplateViewHolder> {
    /**
     * Handed to each item's fetchThumbnail and fetchPromotionIcon, so online stickers fetch their
     * images through the same helper.
     */
    @NonNull
    final FunStickerDownloadHelper downloadHelper;
    /**
     * Loads thumbnail and promotion-icon files into ImageViews for every view holder bound by this
     * adapter.
     */
    private final ActivityPhotoZoom photoZoom;
    /**
     * Decoded once per adapter. It is the photo loader's loading image and is also set directly by
     * PromotionViewHolder before the real thumbnail arrives.
     */
    private final Bitmap loadingBitmap;

    FunStickerBaseAdapter(final Activity hostActivity, List<? extends ViewHolderCreator<TemplateViewHolder>> extraViewHolderCreators) {
        super(hostActivity, extraViewHolderCreators);
        photoZoom = ActivityPhotoZoom.createFor(hostActivity);
        loadingBitmap = BitmapFactory.decodeResource(hostActivity.getResources(), R.drawable.img_pre_loading);
        photoZoom.setLoadingImage(loadingBitmap);
        photoZoom.setExitTasksEarly(false);
        downloadHelper = FunStickerDownloadHelper.of(NetworkManager.getInstance());
        // Touching the lazy holder here makes the first adapter ever built start the single bulk
        // URI lookup for in-place templates; the returned instance itself is not needed.
        InPlaceUriCache.getInstance();
    }

    @Override
    public void bindViewHolder(final TemplateViewHolder viewHolder, final int position) {
        // The base class binds first, and then the item's own view holder binds thumbnail, badges
        // and download state using this adapter.
        super.bindViewHolder(viewHolder, position);
        final TemplateItem item1 = getItem(position);
        viewHolder.bindItemWithAdapter(item1, this);
    }

    @UiThread
    public void attachRecyclerView(@NonNull final RecyclerView recyclerView) {
        for (final TemplateDownloadTask task : TemplateDownloadTask.TASKS.asMap().values()) {
            task.setView(recyclerView);
        }
        AutoDownloader.setRecyclerView(recyclerView);
        notifyDataSetChanged();
    }

    /**
     * highPriority becomes the task's skipAnimation flag, which picks foreground download priority
     * and the highest metadata-request priority.
     */
    ListenableFuture<File> downloadTemplate(final TemplateItem item, RecyclerView recyclerView, final boolean highPriority) {
        return item.download(recyclerView, highPriority);
    }

    /**
     * Rebinds only the download state of the row for this GUID. If the row is off-screen,
     * findViewHolderForAdapterPosition returns null and nothing happens; the row picks up the
     * current state when it is next bound. A negative position means the adapter has no row for
     * the GUID.
     */
    private void refreshItemByTemplate(@NonNull TemplateSource templateSource, @NonNull RecyclerView recyclerView) {
        final int i = findPositionByGuid(templateSource.getGuid());
        if (i >= 0) {
            final TemplateViewHolder viewHolder = (TemplateViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                viewHolder.bindDownloadState(getItem(i));
            }
        }
    }

    /**
     * Called on the main thread after a download's final step succeeds, on whichever adapter the
     * finishing task's RecyclerView holds at that moment.
     */
    @CallSuper
    protected void onGuidDownloaded(final String guid) {

    }

    /**
     * cancel(false) does not interrupt running work; it fires each future's cancel callbacks,
     * which clear currentFuture on the old task objects. invalidateAll then drops every task, so
     * the next getTask builds fresh tasks that check disk and the DAO again.
     */
    public static void cancelAllDownloads() {
        for (final TemplateDownloadTask task : TemplateDownloadTask.TASKS.asMap().values()) {
            if (task.currentFuture != null) {
                task.currentFuture.cancel(false);
            }
        }
        TemplateDownloadTask.TASKS.invalidateAll();
    }

    /**
     * Holds one template's download state: its source, the template currently in effect, the
     * folders it unpacks into, the in-flight future and the progress counters. UI-thread methods
     * mutate most fields; only taskManager and savedProgress are also written from download
     * callbacks.
     */
    private static final class TemplateDownloadTask {
        /**
         * Each template unpacks to TEMPLATE_ROOT/<guid>, and its template content is expected in
         * TEMPLATE_ROOT/<guid>/<guid>. For example, GUID "abc" gives baseDir
         * ".../fun_sticker_template_V1_2/abc" and templateDir
         * ".../fun_sticker_template_V1_2/abc/abc".
         */
        private static final String TEMPLATE_ROOT = DownloadFolderHelper.getDownloadFolder() + "/fun_sticker_template_V1_2/";
        /**
         * Built with no size or time limit, so tasks stay until invalidateAll. Lookup uses each
         * source subclass's equals and hashCode, which compare by GUID.
         */
        private static final LoadingCache<TemplateSource, TemplateDownloadTask> TASKS =
                CacheBuilder.newBuilder().<TemplateSource, TemplateDownloadTask>build(new CacheLoader<TemplateSource, TemplateDownloadTask>() {
                    @Override
                    public TemplateDownloadTask load(final TemplateSource source) {
                        return new TemplateDownloadTask(source);
                    }
                });
        /**
         * Bound to the main looper, so polling and row refreshes run on the UI thread.
         */
        private static final Handler HANDLER = new Handler(Looper.getMainLooper(), new DownloadMessageCallback());
        /**
         * Runs the failed-download logging callback, so the database insert happens on one
         * background thread in submission order.
         */
        private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
        @NonNull
        final TemplateSource source;
        /**
         * The template the source gave when the task was created. revertTemplate restores it, and
         * built-in thumbnails are always read from it.
         */
        private final FunStickerTemplate originalTemplate;
        private final String baseDir;
        private final String templateDir;
        /**
         * Replaced by a template parsed from templateDir in applyLocalTemplate, and set back to
         * originalTemplate by revertTemplate.
         */
        FunStickerTemplate template;
        /**
         * Denominator for progress, in bytes. Each download start resets it to the source size;
         * online entries then add their sizes.
         */
        private long totalSize;
        /**
         * available caches the disk and DAO check, dirty forces the next isAvailable to redo it,
         * and pendingNotify marks a RecyclerView change that has not yet been answered with the
         * running future.
         */
        private boolean available, dirty, pendingNotify;
        /**
         * Not cleared when a download succeeds. isDownloading then turns false only because
         * isAvailable turns true after applyLocalTemplate.
         */
        private ListenableFuture<File> currentFuture;
        /**
         * Volatile because downloadFile callbacks on other threads replace or clear it while
         * getProgress reads it on the UI thread.
         */
        private volatile MultiPartTaskManager taskManager;
        /**
         * Fraction of totalSize from files that have already finished, so getProgress only needs
         * to add the part still in flight.
         */
        private volatile double savedProgress;
        /**
         * Weak, because tasks live in a static cache and must not hold a RecyclerView or its
         * activity alive.
         */
        private Reference<RecyclerView> recyclerViewRef = References.getEmptyReference();

        /**
         * The constructor checks availability right away, so creating a task reads the file system
         * and the DAO.
         */
        private TemplateDownloadTask(@NonNull final TemplateSource source) {
            this.source = source;
            template = this.source.getTemplate();
            originalTemplate = template;
            baseDir = TEMPLATE_ROOT + this.source.getGuid();
            templateDir = baseDir + "/" + this.source.getGuid();
            refreshAvailability();
        }

        static TemplateDownloadTask getTask(@NonNull final TemplateSource source) {
            // getUnchecked builds a task the first time a source is asked for; later equal sources
            // get that same instance.
            return TASKS.getUnchecked(source);
        }

        /**
         * Non-downloadable sources count as available with nothing on disk. Downloadable ones need
         * templateDir to exist as a directory and the DAO to hold a record for the GUID; either
         * alone is not enough.
         */
        private void refreshAvailability() {
            if (!source.isDownloadable()) {
                available = true;
            } else {
                final FunStickerDao dao = FunStickerDao.getInstance();
                final File file = new File(this.templateDir);
                available = file.exists() && file.isDirectory() && dao.getInfoByGuid(source.getGuid()) != null;
            }
            dirty = false;
        }

        /**
         * Returns the cached value until applyLocalTemplate or revertTemplate sets dirty. A dirty
         * downloadable source is rechecked and dirty is cleared; a dirty non-downloadable source
         * reports true without clearing it.
         */
        boolean isAvailable() {
            if (!dirty) {
                return available;
            }
            if (source.isDownloadable()) {
                refreshAvailability();
                return available;
            }
            return true;
        }

        /**
         * currentFuture is cleared on cancellation and on failure. After a successful download, availability
         * alone ends the downloading state.
         */
        boolean isDownloading() {
            // The polling handler keeps rescheduling only while some task returns true here.
            return !isAvailable() && currentFuture != null;
        }

        /**
         * The reference changes only when a different RecyclerView (or null) arrives, and only
         * then is pendingNotify set. A poll is scheduled either way, so progress shows even when
         * the view is unchanged.
         */
        void setView(@Nullable final RecyclerView recyclerView) {
            if (recyclerViewRef.get() != recyclerView) {
                recyclerViewRef = new WeakReference<>(recyclerView);
                pendingNotify = true;
            }
            DownloadMessageCallback.scheduleUpdate();
        }

        @Nullable
        private FunStickerBaseAdapter getAdapter() {
            // Null when the view has been collected or its adapter is not a FunStickerBaseAdapter.
            // Callers skip their UI work in that case.
            final RecyclerView recyclerView = recyclerViewRef.get();
            if (recyclerView != null) {
                final RecyclerView.Adapter<?> recyclerViewAdapter = recyclerView.getAdapter();
                return recyclerViewAdapter instanceof FunStickerBaseAdapter ? (FunStickerBaseAdapter) recyclerViewAdapter : null;
            }
            return null;
        }

        @UiThread
        ListenableFuture<File> download(@Nullable final RecyclerView recyclerView, final boolean skipAnimation) {
            if (isAvailable()) {
                return Futures.immediateFuture(new File(templateDir));
            }
            setView(recyclerView);
            // A running download with skipAnimation passes the current future to cancelTag; in the
            // non-online branch that same future is the key given to downloadFile. The running
            // future is handed back only once per view change. For example, if the auto-downloader
            // started the task and a tap then arrives from a newly attached view (pendingNotify
            // true, skipAnimation true), the tap gets the running future and a second tap gets
            // null.
            if (currentFuture != null) {
                if (skipAnimation) {
                    cancelFuture(currentFuture);
                }
                if (pendingNotify && skipAnimation) {
                    pendingNotify = false;
                    return currentFuture;
                }
                return null;
            } else {
                // A new download answers any pending view change by itself, because the caller
                // receives the new future.
                if (skipAnimation) {
                    pendingNotify = false;
                }
                // Without a connection the download fails at once with a ConnectException, before
                // any files are deleted.
                if (!NetworkManager.hasNetworkConnection()) {
                    return Futures.immediateFailedFuture(new ConnectException("No network connected!!!"));
                }
                // An empty GUID would make baseDir the shared root folder, so the download is
                // refused and logged.
                if (TextUtils.isEmpty(source.getGuid())) {
                    Log.wtf("FunStickerBaseAdapter", "newDownloadTask", new NotAnError("downloadData=" + source));
                    return Futures.immediateFailedFuture(new IllegalArgumentException("GUID can't be empty."));
                }
                // Deletes whatever is under baseDir and zeroes savedProgress, so files from an
                // earlier partial attempt don't mix with the new unzip.
                revertTemplate();
            }
            // Reset on every start, because online entries add their sizes to it during the
            // metadata step.
            totalSize = source.getSize();
            // A lifecycle is started for each download; the first callback below stops it only
            // when the download is cancelled.
            final Lifecycle lifecycle = new Lifecycle(source.getGuid());
            lifecycle.start();
            Log.debug("FunStickerBaseAdapter", "startDownload guid=" + source.getGuid());
            final ListenableFuture<File> existsFile = downloadZipPackage(skipAnimation, lifecycle);
            FutureCallbacks.addCallback(existsFile, new AbstractFutureCallback<File>() {
                @Override
                public void onSuccess(final File result) {
                    onFileReady(result);
                }

                protected void onFileReady(final File file) {

                }

                @Override
                public void onFailure(final Throwable t) {

                }

                @Override
                public void onCancelled() {
                    lifecycle.stop();
                }
            });
            // Set after the chain is built so isDownloading turns true. The poll scheduled next
            // starts the periodic row refresh.
            currentFuture = existsFile;
            DownloadMessageCallback.scheduleUpdate();
            final long startTime = System.nanoTime();
            // Runs on EXECUTOR. Only DownloadErrorException failures are logged, with the country
            // taken from the init response, or the device locale when there is none. The insert
            // gets the current failure count, and the counter grows only when insert returns a
            // position other than -1.
            FutureCallbacks.addCallback(existsFile, new AbstractFutureCallback<File>() {
                @Override
                public void onSuccess(final File result) {
                    onFileReady(result);
                }

                protected void onFileReady(final File file) {

                }

                @Override
                public void onFailure(final Throwable throwable) {
                    if (throwable instanceof MultiPartTaskManager.DownloadErrorException) {
                        final MultiPartTaskManager.DownloadErrorException downloadErrorException = (MultiPartTaskManager.DownloadErrorException) throwable;
                        final InitResponse initResponse = NetworkManager.getInstance().getInitResponse();
                        final String countryCode = null != initResponse ? initResponse.getCountryCode() : Locale.getDefault().getCountry();
                        final DownloadFailedLog downloadFailedLog = new DownloadFailedLog.DownloadFailedLogBuilder()
                                .setGuid(source.getGuid())
                                .setUri(downloadErrorException.report.uri.toString())
                                .setCountry(countryCode)
                                .setErrors(downloadErrorException.report.parts)
                                .build();
                        final DownloadFailedLogDao downloadFailedLogDao = DownloadFailedLogDao.getInstance();
                        final long position = downloadFailedLogDao.insert(FunStickerPreferences.getDownloadFailedCount(), downloadFailedLog);
                        if (position != -1) {
                            FunStickerPreferences.incrementDownloadFailedCount();
                        }
                    }
                }
            }, EXECUTOR);
            // The last callback finishes the UI side. Success tells the adapter through
            // onGuidDownloaded. Failure deletes the partial files, restores the original template,
            // clears currentFuture and refreshes the row. Cancellation clears currentFuture and
            // fully rebinds the row, but leaves files in place until the next start reverts them.
            return FutureCallbacks.addCallback(existsFile, new AbstractFutureCallback<File>() {
                @Override
                public void onSuccess(final File result) {
                    onFileReady(result);
                }

                protected void onFileReady(final File file) {
                    Log.debug("FunStickerBaseAdapter", "startDownload onSuccess guid=" + source.getGuid());
                    final FunStickerBaseAdapter adapter = getAdapter();
                    if (adapter != null) {
                        adapter.onGuidDownloaded(source.getGuid());
                    }
                }

                @Override
                public void onFailure(final Throwable throwable) {
                    Log.verbose("FunStickerBaseAdapter", "startDownload onFailure guid=" + source.getGuid(), throwable);
                    revertTemplate();
                    currentFuture = null;
                    notifyAdapter();
                }

                @Override
                public void onCancelled() {
                    currentFuture = null;
                    final FunStickerBaseAdapter adapter = getAdapter();
                    if (adapter != null) {
                        final int position = adapter.findPositionByGuid(source.getGuid());
                        if (position >= 0) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                }
            });
        }

        /**
         * Marks the task dirty so the next isAvailable checks the disk and DAO again, then parses
         * templateDir as the current template. A failure to set the source is only logged; the
         * parsed template stays in effect. Non-downloadable sources keep their template unchanged.
         */
        void applyLocalTemplate() {
            if (source.isDownloadable()) {
                dirty = true;
                template = FunStickerTemplate.fromFolder(templateDir);
                final FunStickerInfo.Source sourceType = source.getSource();
                try {
                    template.setSource(sourceType);
                } catch (Throwable thr) {
                    Log.wtf("FunStickerBaseAdapter", "source=" + sourceType + ", new template=" + template + ", original template=" + originalTemplate, thr);
                }
            }
        }

        /**
         * Deletes baseDir recursively, clears the current template, puts originalTemplate back and
         * zeroes savedProgress. The dirty flag makes availability get checked again.
         * Non-downloadable sources are left untouched.
         */
        void revertTemplate() {
            if (source.isDownloadable()) {
                savedProgress = 0;
                dirty = true;
                template.clear();
                FileUtils2.delete(new File(baseDir));
                template = originalTemplate;
            }
        }

        private static void cancelFuture(@Nullable final Future<File> currentFuture) {
            // Cancellation goes through the downloader's tag table, keyed by the object given to
            // downloadFile as key.
            FunStickerDownloader.cancelTag(currentFuture);
        }

        @UiThread
        private ListenableFuture<File> downloadZipPackage(final boolean skipAnimation, final Lifecycle lifecycle) {
            final ListenableFuture<File> finishFuture;
            // Online stickers with entries: fetch the entries' metadata, then download the package and every entry.
            if (source instanceof TemplateSource.OnlineSource && !CollectionUtils.isEmpty((((TemplateSource.OnlineSource) source).sticker.getEntries()))) {
                // skipAnimation decides whether the metadata request goes out at the highest or
                // the lowest task priority.
                finishFuture = FutureChain.of(NetworkManager.getInstance().submit(
                        new MakeupItemMetadataRequest(parseTemplateIds(((TemplateSource.OnlineSource) source).sticker)),
                        skipAnimation
                                ? NetworkManager.TaskPriority.HIGHEST_TASK_PRIORITY
                                : NetworkManager.TaskPriority.LOWEST_TASK_PRIORITY))
                        .transformAsync(new AsyncFunction<MakeupItemMetadataResponse, List<MakeupItemMetadata>>() {
                            @Override
                            public ListenableFuture<List<MakeupItemMetadata>> apply(final MakeupItemMetadataResponse result) {
                                // An empty response fails with the request id. Status code 1 fails
                                // with TemplateNotFoundException and 2 with
                                // TemplateVersionTooLowException, naming the entry's GUID; any
                                // other code adds that entry's size. For example, a 2 MB package
                                // with entries of 1 MB and 3 MB makes totalSize 6 MB before any
                                // bytes arrive.
                                final List<MakeupItemMetadata> items = result.getItems();
                                if (CollectionUtils.isEmpty(items)) {
                                    throw new NetworkManager.TemplateNotFoundException(result.getRequestId().toString());
                                } else {
                                    for (final MakeupItemMetadata info : items) {
                                        switch (info.getStatusCode()) {
                                            case 1:
                                                throw new NetworkManager.TemplateNotFoundException(info.getGuid());
                                            case 2:
                                                throw new NetworkManager.TemplateVersionTooLowException(info.getGuid());
                                            default:
                                                totalSize += info.getFileSize();
                                                break;
                                        }
                                    }
                                }
                                // Next the package itself is fetched to fun_sticker_zip/<guid>.zip
                                // and unzipped into baseDir. The metadata list is passed on
                                // unchanged for the entry step.
                                return FutureChain.of(source.getDownloadUri())
                                        .transformAsync(new AsyncFunction<URI, File>() {
                                            @Override
                                            public ListenableFuture<File> apply(final URI input) throws IOException {
                                                return downloadFile(SettableFuture.create(),
                                                        input,
                                                        source.getSize(),
                                                        FunStickerDownloader.createDownloadFile(
                                                                "fun_sticker_zip",
                                                                source.getGuid() + ".zip"),
                                                        skipAnimation,
                                                        isSelectedOnAdapter());
                                            }
                                        }, CallingThread.ANY)
                                        .transform(new Function<File, File>() {
                                            @Override
                                            public File apply(final File zip) {
                                                final File baseDirPathRow = new File(baseDir);
                                                UnzipHelper.unzipFile(zip, baseDirPathRow);
                                                return baseDirPathRow;
                                            }
                                        }, CallingThread.ANY)
                                        .transform(new Function<File, List<MakeupItemMetadata>>() {
                                            @Override
                                            public List<MakeupItemMetadata> apply(final File input) {
                                                return items;
                                            }
                                        }, CallingThread.ANY);
                            }
                        }, CallingThread.ANY)
                        .transformAsync(new AsyncFunction<List<MakeupItemMetadata>, List<File>>() {
                            @Override
                            public ListenableFuture<List<File>> apply(final List<MakeupItemMetadata> items) {
                                // Entries run one at a time on a new single-thread executor, and
                                // each blocks on get() until its own chain finishes. shutdown lets
                                // the queued entries finish and then ends the thread. allAsList
                                // fails the whole step if any entry fails.
                                final List<ListenableFuture<File>> futures = new ArrayList<>();
                                ListeningExecutorService service = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
                                for (final MakeupItemMetadata info : items) {
                                    futures.add(service.submit(new Callable<File>() {
                                        @Override
                                        public File call() throws IOException, InterruptedException, ExecutionException {
                                            return downloadOne();
                                        }

                                        private File downloadOne() throws IOException, InterruptedException, ExecutionException {
                                            // Each entry gets a fresh SettableFuture as its
                                            // download key, so entry downloads have keys separate
                                            // from the task's currentFuture.
                                            final ListenableFuture<File> downloadFile = downloadFile(SettableFuture.create(),
                                                    info.getDownloadUri(),
                                                    info.getFileSize(),
                                                    FunStickerDownloader
                                                            .createDownloadFile(
                                                                    "fun_sticker_zip",
                                                                    info.getGuid() + ".zip"),
                                                    skipAnimation,
                                                    isSelectedOnAdapter());
                                            return FutureChain.of(downloadFile)
                                                    .transform(new Function<File, File>() {
                                                        @Override
                                                        public File apply(final File zip) {
                                                            // Each entry unpacks to baseDir/<entry guid>, beside
                                                            // the package contents, and is registered from that
                                                            // folder as a downloaded template.
                                                            final File baseDirPathRow = new File(baseDir + "/" + info.getGuid());
                                                            UnzipHelper.unzipFile(zip, baseDirPathRow);
                                                            return baseDirPathRow;
                                                        }
                                                    }, CallingThread.ANY)
                                                    .transform(new Function<File, File>() {
                                                        @Override
                                                        public File apply(final File input) {
                                                            Log.debug("FunStickerBaseAdapter", "unzipped guid=" + info.getGuid());
                                                            final long startTime = System.nanoTime();
                                                            FunStickerTemplate.register(new File(baseDir + "/" + info.getGuid()), UIDataType.SourceType.DOWNLOAD);
                                                            return input;
                                                        }
                                                    }, CallingThread.ANY).get();
                                        }
                                    }));
                                }
                                service.shutdown();
                                return Futures.allAsList(futures);
                            }
                        }, CallingThread.ANY)
                        .transform(new Function<Object, File>() {
                            @Override
                            public File apply(final Object input) {
                                Log.debug("FunStickerBaseAdapter", "look parsed guid=" + source.getGuid());
                                applyLocalTemplate();
                                final long startTime = System.nanoTime();
                                return new File(baseDir);
                            }
                        }, CallingThread.MAIN);
            } else {
                // In-place and downloaded sources take a single zip. unzipFuture is both the
                // returned future and the download key, so cancelFuture(currentFuture) targets
                // this download. The chain resolves the URI, downloads, unzips into baseDir,
                // registers the template parsed from templateDir, then applies it on the main
                // thread.
                final SettableFuture<File> unzipFuture = SettableFuture.create();
                finishFuture = unzipFuture;
                unzipFuture.setFuture(
                        Futures.transform(
                                Futures.transform(FunStickerDownloader.unzipAsync(Futures.transformAsync(source.getDownloadUri(), new AsyncFunction<URI, File>() {
                                    @Override
                                    public ListenableFuture<File> apply(final URI input) throws IOException {

                                        return downloadFile(unzipFuture,
                                                input,
                                                source.getSize(),
                                                FunStickerDownloader.createDownloadFile("fun_sticker_zip", source.getGuid() + ".zip"),
                                                skipAnimation,
                                                isSelectedOnAdapter());
                                    }
                                }, CallingThread.ANY), new File(baseDir)), new Function<File, File>() {
                                    @Override
                                    public File apply(final File input) {
                                        Log.debug("FunStickerBaseAdapter", "unzipped guid=" + source.getGuid());
                                        final long startTime = System.nanoTime();
                                        FunStickerTemplate.register(FunStickerTemplate.parseFromDirectory(templateDir), UIDataType.SourceType.DOWNLOAD);
                                        return input;
                                    }
                                }, CallingThread.ANY),
                                new Function<File, File>() {
                                    @Override
                                    public File apply(final File input) {
                                        Log.debug("FunStickerBaseAdapter", "look parsed guid=" + source.getGuid());
                                        final long startTime = System.nanoTime();
                                        applyLocalTemplate();
                                        return input;
                                    }
                                },
                                CallingThread.MAIN));
            }
            return finishFuture;
        }

        /**
         * True when the adapter's position for this GUID equals its default position; false when
         * no adapter is reachable. The value is passed to downloadFile as active.
         */
        private boolean isSelectedOnAdapter() {
            final FunStickerBaseAdapter adapter = getAdapter();
            return adapter != null && adapter.findPositionByGuid(source.getGuid()) == adapter.getDefaultPosition();
        }

        /**
         * Entry names in record order, used as the ids in the metadata request. The list is empty
         * when the record has no entries.
         */
        private List<String> parseTemplateIds(final StickerRecord group) {
            final List<StickerRecord.Entry> entries = group.getEntries();
            final List<String> templateIds = new ArrayList<>();
            if (!CollectionUtils.isEmpty(entries)) {
                for (final StickerRecord.Entry entry : entries) {
                    templateIds.add(entry.getName());
                }
            }
            return templateIds;
        }

        /**
         * Builds one multi-part download tagged with key. minDelay picks foreground priority. The
         * file size is passed only when it fits the builder's int, so a size of 0 or above
         * Integer.MAX_VALUE sends none. Any exception while building or starting becomes a failed
         * future instead of being thrown to the caller.
         */
        ListenableFuture<File> downloadFile(final Object key, final URI source, final long size, final File output, final boolean minDelay, final boolean active) {
            try {
                final DownloadBuilder builder = FunStickerDownloader.getDownloadManager()
                        .setSourceAndTarget(source, output)
                        .setKey(key)
                        .setPriority(minDelay ? Priority.FOREGROUND : Priority.BACKGROUND);
                if (size > 0 && size <= Integer.MAX_VALUE) {
                    builder.setFileSize((int) size);
                }
                final MultiPartTaskManager manager = builder.build();
                final FutureChain<File> future = FutureChain.of(manager.start())
                        .transform(new Function<MultiPartTaskManager.DownloadReport, File>() {
                            @Override
                            public File apply(final MultiPartTaskManager.DownloadReport input) {
                                // A null report maps to a null file, which the success callback
                                // below then skips for progress.
                                return input != null ? input.file : null;
                            }
                        });
                if (active) {
                    FunStickerDownloader.cancelTag(key);
                }
                // The newest download replaces the manager that getProgress reads. Its file size
                // is captured now so the finished share can be added when it completes.
                taskManager = manager;
                final double progress = taskManager.getFileSize();
                final long startTime = System.nanoTime();
                FutureCallbacks.addCallback(future, new AbstractFutureCallback<File>() {
                    @Override
                    public void onSuccess(final File result) {
                        onFileReady(result);
                    }

                    // Only a finished file that exists adds its share. For example, a 2 MB package
                    // in a 6 MB total adds 2/6, about 0.333, to savedProgress.
                    protected void onFileReady(final File file) {
                        if (file != null && file.exists()) {
                            savedProgress += progress / totalSize;
                        }
                    }

                    // A failed file resets savedProgress to 0, and a cancelled one drops the
                    // manager, so getProgress falls back to savedProgress alone.
                    @Override
                    public void onFailure(final Throwable throwable) {
                        savedProgress = 0;
                    }

                    @Override
                    public void onCancelled() {
                        taskManager = null;
                    }
                }, CallingThread.ANY);
                return future;
            } catch (Throwable thr) {
                return Futures.immediateFailedFuture(thr);
            }
        }

        /**
         * Adds the live manager's average progress, weighted by its file size over totalSize, to
         * savedProgress. For example, with 0.333 saved and a 3 MB entry half done out of 6 MB:
         * 0.333 + 0.5 × 3 / 6 ≈ 0.583. The math is done in double, so a totalSize of 0 gives
         * Infinity or NaN rather than an exception.
         */
        final double getProgress() {
            final MultiPartTaskManager taskManager = this.taskManager;
            return taskManager == null ? savedProgress : savedProgress + taskManager.averageProgress() * taskManager.getFileSize() / totalSize;
        }

        /**
         * Rebinds only this GUID's visible row, using the RecyclerView the task currently holds.
         */
        private void notifyAdapter() {
            final FunStickerBaseAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.refreshItemByTemplate(source, recyclerViewRef.get());
            }
        }

        /**
         * Coalesces refresh requests from all tasks into one repeating main-thread poll.
         */
        private static final class DownloadMessageCallback implements Handler.Callback {

            private static final int WHAT_UPDATE = 1;

            /**
             * hasMessages drops repeat requests, so any number of calls within 100 ms lead to a
             * single refresh.
             */
            static void scheduleUpdate() {
                if (!HANDLER.hasMessages(WHAT_UPDATE)) {
                    HANDLER.sendEmptyMessageDelayed(WHAT_UPDATE, 100);
                }
            }

            @Override
            public boolean handleMessage(final Message msg) {
                switch (msg.what) {
                    case WHAT_UPDATE:
                        boolean running = false;
                        for (final TemplateDownloadTask task : TASKS.asMap().values()) {
                            if (task.isDownloading()) {
                                task.notifyAdapter();
                                running = true;
                            }
                        }
                        if (running) {
                            scheduleUpdate();
                        }
                        return true;
                }
                return false;
            }
        }
    }

    /**
     * Identifies what a task downloads and serves as its cache key. Each subclass defines equality
     * by GUID, so two source objects for the same GUID map to one task.
     */
    private abstract static class TemplateSource {
        abstract ListenableFuture<URI> getDownloadUri();

        /**
         * 0 means the size is unknown. downloadFile then sends no size hint, and progress works
         * from whatever totalSize gets.
         */
        long getSize() {
            return 0;
        }

        abstract boolean isDownloadable();

        abstract String getGuid();

        @NonNull
        abstract FunStickerTemplate getTemplate();

        abstract FunStickerInfo.Source getSource();

        /**
         * Wraps a template already registered on disk, along with the source it came from. It
         * always reports downloadable, so its availability follows the folder-plus-DAO check. Its
         * equals matches only other DownloadedSource objects.
         */
        static final class DownloadedSource extends InPlaceSource {
            @NonNull
            private final FunStickerInfo.Source source;

            DownloadedSource(@NonNull final FunStickerTemplate template, @NonNull final FunStickerInfo.Source source) {
                super(template);
                this.source = source;
            }

            @Override
            FunStickerInfo.Source getSource() {
                return source;
            }

            @Override
            boolean isDownloadable() {
                return true;
            }

            @Override
            public int hashCode() {
                return Objects.hashCode(template.getGuid());
            }

            @Override
            public boolean equals(@Nullable final Object obj) {
                return obj instanceof DownloadedSource && Objects.equal(template.getGuid(), ((DownloadedSource) obj).template.getGuid());
            }

            @Override
            public String toString() {
                return "Downloaded::source=" + source + ", " + template;
            }

        }

        /**
         * Wraps a bundled template. It can be downloaded in place only when the template has
         * in-place enabled; otherwise it is always available.
         */
        static class InPlaceSource extends TemplateSource {
            @NonNull
            protected final FunStickerTemplate template;

            InPlaceSource(@NonNull final FunStickerTemplate template) {
                this.template = template;
            }

            @Override
            @NonNull
            FunStickerTemplate getTemplate() {
                return template;
            }

            @NonNull
            @Override
            String getGuid() {
                return template.getGuid();
            }

            @Override
            ListenableFuture<URI> getDownloadUri() {
                // Uses the bulk-cached URI when there is one. Otherwise it sends a one-GUID
                // lookup. A URL that URI.create cannot parse, a task error or a cancellation all
                // end the returned future with an exception, so the download chain fails the
                // normal way.
                final String fileName = getGuid();
                Log.debug("FunStickerBaseAdapter", "retrieveDownloadUri fileName=" + fileName);
                final InPlaceUriCache.InPlaceUriEntry entry = InPlaceUriCache.getEntry(fileName);
                final URI uri = entry != null ? entry.url : null;
                if (uri != null) {
                    Log.debug("FunStickerBaseAdapter", "retrieveDownloadUri hit cache!!!");
                    return Futures.immediateFuture(uri);
                }

                Log.debug("FunStickerBaseAdapter", "retrieveDownloadUri no cache...");
                final NetworkManager manager = NetworkManager.getInstance();
                final SettableFuture<URI> result = SettableFuture.create();
                manager.submit(new GetDownloadItemsTask(new String[]{fileName}, new GetDownloadItemsTask.DownloadItemsCallback() {
                    @Override
                    public void onResult(final GetDownloadItemsResponse response) {
                        try {
                            final URI parsedUri = URI.create(response.getItemUrl(fileName));
                            result.set(parsedUri);
                        } catch (Throwable thr) {
                            result.setException(thr);
                        }
                    }

                    @Override
                    public void onError(final TaskError responseCode) {
                        result.setException(TaskError.toException(responseCode));
                    }

                    @Override
                    public void onCancel(final Void aVoid) {
                        result.setException(new CancellationException());
                    }
                }));

                return result;
            }

            @Override
            boolean isDownloadable() {
                return template.isInPlaceEnabled();
            }

            @Override
            FunStickerInfo.Source getSource() {
                return FunStickerInfo.Source.IN_PLACE_DOWNLOAD;
            }

            @Override
            public int hashCode() {
                return Objects.hashCode(template.getGuid());
            }

            @Override
            public boolean equals(@Nullable final Object obj) {
                return obj instanceof InPlaceSource && Objects.equal(template.getGuid(), ((InPlaceSource) obj).template.getGuid());
            }

            @Override
            long getSize() {
                // The size comes from the bulk-cache entry; without one, the base value 0 leaves
                // the download without a size hint.
                final InPlaceUriCache.InPlaceUriEntry entry = InPlaceUriCache.getEntry(getGuid());
                return entry != null ? entry.urlFileSize : super.getSize();
            }

            @Override
            public String toString() {
                return "InPlace::" + template;
            }
        }

        /**
         * Wraps a server sticker record. The template stays EMPTY until the download applies the
         * parsed local one, and the URI comes straight from the record without a lookup.
         */
        static final class OnlineSource extends TemplateSource {
            private final StickerRecord sticker;

            OnlineSource(final StickerRecord sticker) {
                this.sticker = sticker;
            }

            @NonNull
            @Override
            FunStickerTemplate getTemplate() {
                return FunStickerTemplate.EMPTY;
            }

            @Override
            String getGuid() {
                return sticker.getGuid();
            }

            @Override
            ListenableFuture<URI> getDownloadUri() {
                return Futures.immediateFuture(sticker.getUri());
            }

            @Override
            boolean isDownloadable() {
                return true;
            }

            @Override
            FunStickerInfo.Source getSource() {
                return FunStickerInfo.Source.ONLINE;
            }

            @Override
            public int hashCode() {
                return Objects.hashCode(sticker.getGuid());
            }

            @Override
            public boolean equals(@Nullable final Object obj) {
                return obj instanceof OnlineSource && Objects.equal(sticker.getGuid(), ((OnlineSource) obj).sticker.getGuid());
            }

            @Override
            long getSize() {
                return sticker.getFileSize();
            }

            @Override
            public String toString() {
                return "Online::" + sticker;
            }
        }
    }

    /**
     * One list row. Several items can share the same task, so download state and the current
     * template are read through task rather than kept per item.
     */
    public abstract static class TemplateItem extends ActionModeAdapter.ActionModeItem {
        final TemplateDownloadTask task;
        final int index;
        final boolean disabled;

        TemplateItem(final int index, @NonNull final TemplateDownloadTask task) {
            this(index, task, false);
        }

        TemplateItem(final int index, @NonNull final TemplateDownloadTask task, final boolean disabled) {
            this.index = index;
            this.task = task;
            this.disabled = disabled;
            // Items built after a download has finished still show the parsed local template,
            // because the constructor applies it whenever the task is already available.
            if (task.isAvailable()) {
                task.applyLocalTemplate();
            }
        }

        abstract String getGuid();

        public final ListenableFuture<File> download(@Nullable final RecyclerView recyclerView, final boolean skipAnimation) {
            return task.download(recyclerView, skipAnimation);
        }

        abstract ListenableFuture<File> fetchThumbnail(final FunStickerDownloadHelper downloadHelper);

        abstract ListenableFuture<PromotionIcon> fetchPromotionIcon(final FunStickerDownloadHelper downloadHelper);

        final boolean isDownloaded() {
            return task.isAvailable();
        }

        final boolean isDownloading() {
            return task.isDownloading();
        }

        final double getProgress() {
            return task.getProgress();
        }

        /**
         * Either the source's original template or the one parsed from disk, depending on the
         * task's current state.
         */
        final FunStickerTemplate getTemplate() {
            return task.template;
        }

        /**
         * Only selectable items revert, which deletes the task's unpacked folder and restores the
         * original template for every item sharing that task.
         */
        final void releaseTask() {
            if (isSelectable()) {
                task.revertTemplate();
            }
        }

        abstract void onClick();

        abstract boolean isDownloadable();

        abstract boolean isRemovable();

        abstract boolean hasPromotionIcon();

        public boolean isAd() {
            return false;
        }

        /**
         * Backed by an InPlaceSource task. It is selectable only when in-place download is
         * enabled, the files are present and the item is not disabled; it is removable whenever
         * in-place download is enabled.
         */
        static class BuiltInStickerItem extends TemplateItem {
            BuiltInStickerItem(final int index, @NonNull final FunStickerTemplate template) {
                this(index, template, false);
            }

            BuiltInStickerItem(final int index, @NonNull final FunStickerTemplate template, final boolean disabled) {
                super(index, TemplateDownloadTask.getTask(new TemplateSource.InPlaceSource(template)), disabled);
            }

            @Override
            String getGuid() {
                return task.template.getGuid();
            }

            @Override
            ListenableFuture<File> fetchThumbnail(final FunStickerDownloadHelper downloadHelper) {
                // Read from the original template's path, so the thumbnail shows before any
                // in-place download. A missing file fails the future with FileNotFoundException,
                // which the view holder ignores.
                final File file = new File(task.originalTemplate.getThumbnailPath());
                return file.exists() ? Futures.immediateFuture(file) : Futures.<File>immediateFailedFuture(new FileNotFoundException("template thumbnail not found"));
            }

            @Override
            ListenableFuture<PromotionIcon> fetchPromotionIcon(final FunStickerDownloadHelper downloadHelper) {
                return Futures.immediateFailedFuture(new UnsupportedOperationException("BuiltIn doesn't have promotion icon"));
            }

            @Override
            void onClick() {

            }

            @Override
            boolean isDownloadable() {
                return false;
            }

            @Override
            public boolean isSelectable() {
                return task.source.isDownloadable() && task.isAvailable() && !disabled;
            }

            @Override
            boolean isRemovable() {
                return task.source.isDownloadable();
            }

            @Override
            boolean hasPromotionIcon() {
                return false;
            }
        }

        /**
         * Backed by an OnlineSource task built from the sticker record.
         */
        static final class OnlineStickerItem extends TemplateItem {
            @NonNull
            private final StickerRecord sticker;

            OnlineStickerItem(final int index, @NonNull final StickerRecord sticker) {
                this(index, sticker, false);
            }

            OnlineStickerItem(final int index, @NonNull final StickerRecord sticker, final boolean disabled) {
                super(index, TemplateDownloadTask.getTask(new TemplateSource.OnlineSource(sticker)), disabled);
                this.sticker = sticker;
            }

            long getTid() {
                return sticker.getTid();
            }

            @Override
            String getGuid() {
                return sticker.getGuid();
            }

            @Override
            ListenableFuture<File> fetchThumbnail(final FunStickerDownloadHelper downloadHelper) {
                return downloadHelper.downloadThumbnail(sticker);
            }

            @Override
            ListenableFuture<PromotionIcon> fetchPromotionIcon(final FunStickerDownloadHelper downloadHelper) {
                // Three cases. No promotion icon fails with NoSuchElementException. An icon whose
                // value is an empty string gives an empty PromotionIcon, which shows the highlight
                // view without an image. Otherwise the icon file is downloaded and wrapped, with
                // the mapping run on the completing thread.
                return sticker.hasPromotionIcon() ?
                        sticker.getPromotionIcon().isEmpty() ? Futures.immediateFuture(new PromotionIcon()) :
                                Futures.transform(downloadHelper.downloadPromotionIcon(sticker), new Function<File, PromotionIcon>() {
                                    @Override
                                    public PromotionIcon apply(final File f) {
                                        return new PromotionIcon(f);

                                    }
                                }, MoreExecutors.directExecutor()) :
                        Futures.<PromotionIcon>immediateFailedFuture(new NoSuchElementException("No promotion icon"));
            }

            @Override
            void onClick() {
                // Clearing the record's new flag in the database stops the new badge from being
                // chosen the next time the row is built from that record.
                MoreDatabaseProvider.getTemplateMetadataDao().updateIsNew(sticker, false);
            }

            @Override
            boolean isDownloadable() {
                return sticker.isDownloadable();
            }

            @Override
            boolean isRemovable() {
                return true;
            }

            @Override
            public boolean isSelectable() {
                // Selectable only after download and when not disabled.
                return task.isAvailable() && !disabled;
            }

            @Override
            boolean hasPromotionIcon() {
                return sticker.hasPromotionIcon();
            }

            long getId() {
                return sticker.getId();
            }
        }

        /**
         * Backed by a DownloadedSource task. Its thumbnail path is fixed when the item is built.
         */
        static final class DownloadedStickerItem extends TemplateItem {
            /**
             * The field initializer runs after the super constructor, so task is set and any
             * applyLocalTemplate has already run. The captured path does not follow later template
             * swaps.
             */
            private final String thumbnailPath = task.template.getThumbnailPath();

            DownloadedStickerItem(final int index, final FunStickerTemplate template, final FunStickerInfo.Source source) {
                super(index, TemplateDownloadTask.getTask(new TemplateSource.DownloadedSource(template, source)));
            }

            @Override
            String getGuid() {
                return task.template.getGuid();
            }

            @Override
            ListenableFuture<File> fetchThumbnail(final FunStickerDownloadHelper downloadHelper) {
                return Futures.immediateFuture(new File(thumbnailPath));
            }

            @Override
            ListenableFuture<PromotionIcon> fetchPromotionIcon(final FunStickerDownloadHelper downloadHelper) {
                return Futures.immediateFailedFuture(new UnsupportedOperationException("Downloaded doesn't have promotion icon"));
            }

            @Override
            void onClick() {

            }

            @Override
            boolean isDownloadable() {
                return false;
            }

            @Override
            public boolean isSelectable() {
                // Files are already on disk, so only the disabled flag controls selection.
                return !disabled;
            }

            @Override
            boolean isRemovable() {
                return true;
            }

            @Override
            boolean hasPromotionIcon() {
                return false;
            }
        }

        /**
         * A placeholder row built as a built-in item over the EMPTY template. Its fetch methods
         * throw right away instead of returning failed futures, so it must only be bound by a
         * holder that never calls them, such as AdViewHolder.
         */
        static final class AdItem extends BuiltInStickerItem {
            interface AdContainerCallback {
                void onAdReady(ViewGroup container);
            }

            private final AdContainerCallback adContainer;

            AdItem(final int index, AdContainerCallback advAdapterData) {
                super(index, FunStickerTemplate.EMPTY);
                adContainer = advAdapterData;
            }

            @Override
            ListenableFuture<File> fetchThumbnail(final FunStickerDownloadHelper downloadHelper) {
                throw new UnsupportedOperationException("Ad doesn't supper this function");
            }

            @Override
            ListenableFuture<PromotionIcon> fetchPromotionIcon(final FunStickerDownloadHelper downloadHelper) {
                throw new UnsupportedOperationException("Ad doesn't supper this function");
            }

            @Override
            public boolean isAd() {
                return true;
            }
        }

    }

    /**
     * Separates an icon that is flagged but blank (empty, no file) from one with a downloaded
     * file.
     */
    final static class PromotionIcon {
        private final boolean empty;
        private final File file;

        private PromotionIcon() {
            empty = true;
            file = null;
        }

        private PromotionIcon(final File file) {
            empty = false;
            this.file = file;
        }

    }

    /**
     * Has two binding entry points: a full bind when the row is bound, and a download-state-only
     * refresh called by the polling task.
     */
    abstract static class TemplateViewHolder extends ActionModeAdapter.ActionModeViewHolder {

        public TemplateViewHolder(final View itemView, final int deleteViewId) {
            super(itemView, deleteViewId);
        }

        public TemplateViewHolder(final View itemView) {
            super(itemView);
        }

        abstract void bindDownloadState(@NonNull TemplateItem item);

        abstract void bindItemWithAdapter(@NonNull TemplateItem item, @NonNull FunStickerBaseAdapter adapter);

        /**
         * Binds nothing, for rows with no sticker content.
         */
        static final class EmptyViewHolder extends TemplateViewHolder {

            EmptyViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            void bindDownloadState(@NonNull final TemplateItem item) {
            }

            @Override
            void bindItemWithAdapter(@NonNull final TemplateItem item, @NonNull final FunStickerBaseAdapter adapter) {
            }
        }

        /**
         * Shows thumbnail and download state, and always hides the new badge and the highlight.
         */
        static class PlainViewHolder extends BaseStickerViewHolder {
            PlainViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            void bindItemWithAdapter(@NonNull final TemplateItem item, @NonNull final FunStickerBaseAdapter adapter) {
                loadThumbnail(item, adapter);
                bindDownloadState(item);
                setNewBadgeVisibility(View.INVISIBLE);
                setHighlightVisibility(View.INVISIBLE);
            }
        }

        /**
         * Child views are looked up in field initializers, which run after the super constructor
         * has stored itemView. The spinner drawable is then installed as the loading view's
         * background.
         */
        abstract static class BaseStickerViewHolder extends TemplateViewHolder {
            private final ImageView thumbnailView = (ImageView) findView(R.id.thumbImageView);
            private final View newBadgeView = findView(R.id.newBadgeView);
            private final View downloadButton = findView(R.id.downloadButton);
            private final View downloadProgressCover = findView(R.id.downloadProgressCover);
            private final View downloadLoadingCircleView = findView(R.id.downloadLoadingCircleView);
            private final View downloadProgressContainer = findView(R.id.downloadProgressContainer);
            private final SectorShapeView downloadProgressBar = (SectorShapeView) findView(R.id.downloadProgressBar);
            private final LoadingCircleDrawable loadingDrawable;
            private final ImageView highlightIcon = (ImageView) findView(R.id.highlightIcon);

            BaseStickerViewHolder(final View itemView) {
                super(itemView, R.id.deleteButton);
                loadingDrawable = LoadingCircleDrawable.createFromXml(itemView.getContext());
                downloadLoadingCircleView.setBackground(loadingDrawable);
            }

            final void setThumbnail(final Bitmap bitmap) {
                thumbnailView.setImageBitmap(bitmap);
            }

            /**
             * Failures are ignored, so the holder keeps whatever image it already shows. The
             * callback is tied to the adapter's activity through ActivityChecker.
             */
            final void loadThumbnail(final TemplateItem item, final FunStickerBaseAdapter adapter) {
                final String guid = item.getGuid();
                final ListenableFuture<File> future = item.fetchThumbnail(adapter.downloadHelper);
                FutureCallbacks.addCallback(future, ActivityChecker.wrap(ActivityChecker.of(adapter.getActivity()), new AbstractFutureCallback<File>() {
                    @Override
                    public void onSuccess(final File result) {
                        onFileReady(result);
                    }

                    protected void onFileReady(final File thumbnail) {
                        // guid is captured at bind time. A late result is applied only while that
                        // GUID's position still equals getAdapterPosition(), so a recycled holder keeps another
                        // row's image off.
                        if (adapter.findPositionByGuid(guid) == getAdapterPosition()) {
                            adapter.photoZoom.showAssetImage(thumbnail.getAbsolutePath(), thumbnailView);
                        }
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {

                    }
                }));
            }

            /**
             * Uses the same stale-row check as the thumbnail. A matching result shows the
             * highlight view, and only a non-empty icon loads an image into it.
             */
            final void loadPromotionIcon(final TemplateItem item, final FunStickerBaseAdapter adapter) {
                final String guid = item.getGuid();
                final ListenableFuture<PromotionIcon> future = item.fetchPromotionIcon(adapter.downloadHelper);
                FutureCallbacks.addCallback(future, ActivityChecker.wrap(ActivityChecker.of(adapter.getActivity()), new AbstractFutureCallback<PromotionIcon>() {
                    @Override
                    public void onSuccess(final PromotionIcon result) {
                        onIcon(result);
                    }

                    protected void onIcon(final PromotionIcon promotionIcon) {
                        if (adapter.findPositionByGuid(guid) == getAdapterPosition()) {
                            highlightIcon.setVisibility(View.VISIBLE);
                            if (!promotionIcon.empty) {
                                adapter.photoZoom.showAssetImage(promotionIcon.file.getAbsolutePath(), highlightIcon);
                            }
                        }
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {

                    }
                }));
            }

            @Override
            final void bindDownloadState(@NonNull final TemplateItem item) {
                downloadButton.setVisibility(item.isDownloaded() || item.isDownloading() ? View.INVISIBLE : View.VISIBLE);

                if (item.isDownloading()) {
                    final double progress = item.getProgress();
                    downloadProgressCover.setVisibility(View.VISIBLE);
                    if (progress > 0) {
                        downloadLoadingCircleView.setVisibility(View.INVISIBLE);
                        downloadProgressContainer.setVisibility(View.VISIBLE);
                        loadingDrawable.stopAnimation();
                    } else {
                        downloadLoadingCircleView.setVisibility(View.VISIBLE);
                        downloadProgressContainer.setVisibility(View.INVISIBLE);
                        loadingDrawable.startAnimation();
                    }
                    setDownloadProgress(progress);
                } else {
                    downloadProgressCover.setVisibility(View.INVISIBLE);
                    downloadLoadingCircleView.setVisibility(View.INVISIBLE);
                    downloadProgressContainer.setVisibility(View.INVISIBLE);
                    loadingDrawable.stopAnimation();
                }

            }

            private void setDownloadProgress(final double progress) {
                // Passes the raw fraction from getProgress, narrowed to float.
                downloadProgressBar.setPercentage((float) progress);
            }

            final void setNewBadgeVisibility(final int visibility) {
                newBadgeView.setVisibility(visibility);
            }

            final void setHighlightVisibility(final int visibility) {
                highlightIcon.setVisibility(visibility);
            }

        }

        static class PromotionViewHolder extends BaseStickerViewHolder {
            PromotionViewHolder(final View itemView) {
                super(itemView);
            }

            @Override
            void bindItemWithAdapter(@NonNull final TemplateItem item, @NonNull final FunStickerBaseAdapter adapter) {
                // The placeholder goes in first, so a recycled holder does not show the previous
                // row's thumbnail while the new one loads. The highlight is hidden until the
                // promotion icon callback shows it.
                setThumbnail(adapter.loadingBitmap);
                loadThumbnail(item, adapter);
                setHighlightVisibility(View.INVISIBLE);
                loadPromotionIcon(item, adapter);
                bindDownloadState(item);
                // The new badge shows only for downloadable stickers without a promotion icon, so
                // the two never appear together.
                setNewBadgeVisibility(item.isDownloadable() && !item.hasPromotionIcon() ? View.VISIBLE : View.INVISIBLE);
            }

        }

        /**
         * Expects an AdItem; any other item fails the cast in bindItemWithAdapter.
         */
        static final class AdViewHolder extends TemplateViewHolder {
            private final ViewGroup adContainer;

            AdViewHolder(final View itemView) {
                super(itemView);
                adContainer = (ViewGroup) itemView.findViewById(R.id.adContainer);
            }

            @Override
            void bindDownloadState(@NonNull final TemplateItem item) {

            }

            @Override
            void bindItemWithAdapter(@NonNull final TemplateItem item, @NonNull final FunStickerBaseAdapter adapter) {
                final TemplateItem.AdItem adItem = (TemplateItem.AdItem) item;
                // Hands this holder's container to the item's callback on every bind, including
                // rebinds of the same item.
                adItem.adContainer.onAdReady(adContainer);
            }
        }
    }

    /**
     * The default selects nothing, so auto-download only fetches stickers when a subclass supplies
     * a filter.
     */
    @NonNull
    protected TemplateFilter createFilter() {
        return new TemplateFilter() {
            @Override
            public List<TemplateItem> filter(final List<StickerRecord> templates) {
                return Collections.emptyList();
            }
        };
    }

    /**
     * Stores weak references to the view and filter. The first call also creates the single
     * AutoDownloader, which registers the connectivity receiver.
     */
    public void startAutoDownload(final RecyclerView recyclerView) {
        AutoDownloader.startAutoDownload(recyclerView, createFilter());
    }

    /**
     * Returns the row position for a GUID; callers treat any negative value as not shown.
     */
    abstract int findPositionByGuid(@NonNull String guid);

    /** The position selected when nothing else is; -1 for none. */
    protected int getDefaultPosition() {
        return -1;
    }

    /**
     * Static state shared by every adapter. It downloads whatever the current filter picks when
     * connectivity changes, and then rebinds the current RecyclerView.
     */
    protected final static class AutoDownloader {

        /**
         * Both are weak, so a dropped RecyclerView or filter leaves the receiver with nothing to
         * act on instead of holding it alive.
         */
        private static Reference<RecyclerView> recyclerView = References.getEmptyReference();
        private static Reference<TemplateFilter> templateFilter = References.getEmptyReference();
        private static final Set<String> visibleGuids = null;
        /**
         * Gates both the receiver and the sticker-list callback on whether the network manager is
         * active.
         */
        private static final ActivityChecker.Checker hasNetworkCheck = new ActivityChecker.Checker() {
            @Override
            public boolean isAlive() {
                return NetworkManager.isActive();
            }
        };

        /**
         * The references are updated before INSTANCE is touched. The holder class makes the
         * constructor, and so the receiver registration, run once no matter how many calls follow.
         */
        static AutoDownloader startAutoDownload(final RecyclerView recyclerView, final TemplateFilter filter) {
            AutoDownloader.recyclerView = new WeakReference<>(recyclerView);
            AutoDownloader.templateFilter = new WeakReference<>(filter);
            return AutoDownloaderHolder.INSTANCE;
        }

        static void setRecyclerView(final RecyclerView recyclerView) {
            AutoDownloader.recyclerView = new WeakReference<>(recyclerView);
        }

        private static void registerConnectivityReceiver() {
            // On each connectivity broadcast, an active network starts a sticker-list fetch;
            // otherwise downloader priority drops to background.
            Globals.getInstance().registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (hasNetworkCheck.isAlive()) {
                        requestTemplates();
                    } else {
                        FunStickerDownloader.setPriority(Priority.BACKGROUND);
                    }
                }

            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        }


        private AutoDownloader() {
            // When the test configuration is enabled, no receiver is registered, so auto-download
            // never runs.
            if (!TestConfigHelper.getInstance().isEnabled()) {
                registerConnectivityReceiver();
            }
        }

        private static void requestTemplates() {
            FutureCallbacks.addCallback(FunStickerDownloadHelper.of(NetworkManager.getInstance()).fetchStickers(),
                    ActivityChecker.wrap(hasNetworkCheck, new AbstractFutureCallback<List<StickerRecord>>() {

                        // Starts empty for each request, so a failed fetch runs the filter on an
                        // empty list.
                        private List<StickerRecord> stickers = new ArrayList<>();

                        @Override
                        public void onSuccess(@NonNull final List<StickerRecord> result) {
                            onTemplatesLoaded(result);
                        }

                        public void onTemplatesLoaded(final List<StickerRecord> templates) {
                            stickers = templates;
                            refresh();
                        }

                        @Override
                        public void onFailure(final Throwable t) {
                            Log.error("AutoDownload", "requestTemplates", t);
                            refresh();
                        }

                        // Runs on success and on failure. Filtered items start background-priority
                        // downloads, and the adapter is then rebound so rows show the new state.
                        private void refresh() {
                            final RecyclerView recyclerView = AutoDownloader.recyclerView.get();
                            final Set<String> everDeletedGuids = FunStickerPreferences.getEverDeletedGuids();
                            final TemplateFilter filter = templateFilter.get();
                            for (final TemplateItem item :
                                    filter != null ?
                                            filter.filter(stickers) :
                                            Collections.<TemplateItem>emptyList()) {
                                // GUIDs in the ever-deleted preference set are skipped, so
                                // auto-download does not bring those templates back.
                                if (!everDeletedGuids.contains(item.getGuid())) {
                                    // skipAnimation false means background download priority and
                                    // the lowest metadata priority. The result, which may be null
                                    // for a task already running, is not used.
                                    item.download(recyclerView, false);
                                }
                            }

                            if (recyclerView != null) {
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                    }));
        }

        private static final class AutoDownloaderHolder {
            private static final AutoDownloader INSTANCE = new AutoDownloader();

        }
    }

    /**
     * Holds download URLs and sizes for all in-place templates, fetched by one bulk request the
     * first time getInstance runs. On a miss, InPlaceSource falls back to a per-GUID lookup for
     * the URI and to size 0.
     */
    private static final class InPlaceUriCache {
        private static final Map<String, InPlaceUriEntry> entries = new HashMap<>();

        static InPlaceUriCache getInstance() {
            return InPlaceUriCacheHolder.INSTANCE;
        }

        private InPlaceUriCache() {
            retrieveAndCacheAllUris();
        }

        private static void retrieveAndCacheAllUris() {
            Log.debug("InPlaceUri", "retrieveAndCacheAllUris");
            final NetworkManager manager = NetworkManager.getInstance();
            // One request for every known template GUID. Errors and cancellations are ignored and
            // leave the map empty or partly filled.
            manager.submit(new GetDownloadItemsTask(FunStickerTemplate.getAllGuids().toArray(new String[0]), new GetDownloadItemsTask.DownloadItemsCallback() {


                @Override
                public void onResult(final GetDownloadItemsResponse response) {
                    final List<GetDownloadItemsResponse.Response.Item> items = response.getItems();
                    if (items != null) {
                        for (final GetDownloadItemsResponse.Response.Item item : items) {
                            // An item whose URL fails to parse is logged and skipped; the other
                            // items are still cached.
                            try {
                                final InPlaceUriEntry entry = new InPlaceUriEntry(item);
                                entries.put(entry.name, entry);
                            } catch (Throwable e) {
                                Log.warn("InPlaceUri", "retrieveAndCacheAllUris", e);
                            }
                        }
                    }
                }

                @Override
                public void onError(final TaskError responseCode) {

                }

                @Override
                public void onCancel(final Void aVoid) {

                }
            }));
        }

        static InPlaceUriEntry getEntry(String guid) {
            // Returns null for a GUID the bulk response did not include or has not filled in yet.
            return entries.get(guid);
        }

        private static final class InPlaceUriCacheHolder {
            private static final InPlaceUriCache INSTANCE = new InPlaceUriCache();
        }

        static final class InPlaceUriEntry {
            final String name;
            final URI url;
            final long lastModified;
            final long urlFileSize;

            InPlaceUriEntry(GetDownloadItemsResponse.Response.Item respItem) throws URISyntaxException {
                name = respItem.name;
                // Parsing from the string form turns a malformed URL into a URISyntaxException,
                // which the caller logs for that single item.
                url = new URI(respItem.url.toString());
                lastModified = respItem.lastModified;
                urlFileSize = respItem.urlFileSize;
            }
        }
    }

    /**
     * Builds every item eagerly in the constructor, so each item's task is fetched or created, and
     * its availability checked, up front. Removal is supported; additions fall back to
     * AbstractList, which rejects them.
     */
    public static final class TemplateList extends AbstractList<TemplateItem> {
        private final List<TemplateItem> items = new ArrayList<>();

        /**
         * Eager: one provider per record, made by the factory in iteration order.
         */
        static List<TemplateItemProvider> wrapTemplates(final Iterable<StickerRecord> records, final TemplateItemFactory factory) {
            final List<TemplateItemProvider> list = new ArrayList<>();
            for (final StickerRecord r : records) {
                list.add(factory.createItemFromMore(r));
            }
            return list;
        }

        /**
         * A lazy view: a provider is made the first time its index is read and then reused for
         * that index. The size always follows the backing list.
         */
        static List<TemplateItemProvider> wrapTemplateList(final List<FunStickerTemplate> templates, final TemplateItemFactory factory) {
            return new AbstractList<TemplateItemProvider>() {
                private final LoadingCache<Integer, TemplateItemProvider> cache = CacheBuilder.newBuilder().build(new CacheLoader<Integer, TemplateItemProvider>() {
                    @Override
                    public TemplateItemProvider load(@NonNull final Integer key) {
                        return factory.createItemFromTemplate(templates.get(key));
                    }
                });

                @Override
                public TemplateItemProvider get(final int index) {
                    return getCached(index);
                }

                @Override
                public int size() {
                    return templates.size();
                }

                public TemplateItemProvider getCached(final int index) {
                    return cache.getUnchecked(index);
                }
            };
        }

        public TemplateList(final List<TemplateItemProvider> providers) {
            for (final TemplateItemProvider p : providers) {
                items.add(p.createItem());
            }
        }

        public TemplateItem getItem(final int index) {
            return items.get(index);
        }

        @Override
        public TemplateItem get(final int index) {
            return getItem(index);
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public TemplateItem remove(final int index) {
            // Routing remove through removeItem lets callers using the List interface delete rows
            // from the same backing list.
            return removeItem(index);
        }

        public TemplateItem removeItem(final int index) {
            return items.remove(index);
        }

        /**
         * Defers item creation so the list decides when each TemplateItem, and so its task lookup,
         * is built.
         */
        public interface TemplateItemProvider {
            TemplateItem createItem();

        }

        /**
         * Builds providers either from a local template or from a server sticker record.
         */
        interface TemplateItemFactory {
            TemplateItemProvider createItemFromTemplate(FunStickerTemplate template);

            TemplateItemProvider createItemFromMore(StickerRecord record);
        }

    }

    /**
     * Picks which server sticker records the auto-downloader should fetch; its items' GUIDs are
     * then checked against the deleted set.
     */
    public interface TemplateFilter {
        List<TemplateItem> filter(final List<StickerRecord> allTemplates);
    }
}

/*
 * Supplies the fun-camera sticker records through one static future that all helpers share.
 * fetchStickers first gets a server status, from the cache, as null when offline, or from a
 * GetStatusTask. StickerStatusCallback then uses it to decide whether the template ids cached in
 * FunStickerPreferences still hold: if so, the records are read from the local database; if not,
 * the template list is fetched from the network, merged with the database, and its ids cached. A
 * second callback on the shared future clears "new" badges once and logs the guids. Callers get
 * the same future until it completes with a failure.
 */
package com.renvivel.ycf.funcam;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.future.TemplateListRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.future.TemplateListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CategoryInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.pages.moreview.FunStickerDownloadHelper;
import com.renvivel.ycf.widgetpool.about.BuildInfo;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.Log;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GenericStickerDownloadHelper extends FunStickerDownloadHelper {

    private static final String TAG = "GenericStickerDownloadHelper";

    /**
     * Static, so every instance joins one request; it is replaced only when polling it throws
     * something other than TimeoutException, that is, when it failed or was cancelled.
     */
    private static SettableFuture<List<StickerRecord>> cachedFuture = null;

    public GenericStickerDownloadHelper(NetworkManager networkManager) {
        super(networkManager);
    }

    @Override
    public ListenableFuture<List<StickerRecord>> fetchStickers() {
        if (cachedFuture != null) {
            try {
                // A zero timeout polls without blocking. A finished successful future is returned
                // directly, and an unfinished one throws TimeoutException and is also returned, so
                // callers join the request already in flight.
                Uninterruptibles.getUninterruptibly(cachedFuture, 0, TimeUnit.MILLISECONDS);
                return cachedFuture;
            }
            catch (TimeoutException e) {//not done yet
                return cachedFuture;
            } catch (Throwable t) {
                // fall through to re-query
            }
        }

        // The new future is completed only by StickerStatusCallback, from its status handling or
        // from the nested template request.
        cachedFuture = SettableFuture.create();

        FutureCallbacks.addCallback(requestStatus(), new StickerStatusCallback(networkManager, cachedFuture), CallingThread.ANY);
        // Runs only on success; onFailure is empty, so a failed fetch neither clears badges nor
        // logs guids.
        FutureCallbacks.addCallback(cachedFuture, new AbstractFutureCallback<List<StickerRecord>>() {
            void onResults(List<StickerRecord> result) {
                resetNewBadges(result);
                logGuids(result);
            }

            // Clears the "new" flag once for users whose upgrade history matches the current version
            private void resetNewBadges(Iterable<StickerRecord> unfiltered) {
                final String upgradeVersion = PreferenceHelper.getVersionUpgradeHistory();
                if (FunStickerPreferences.isNewBadgeClearedForNewUser() || !BuildInfo.getVersionName().equals(upgradeVersion)) {
                    return;
                }

                // Updates both the record handed to callers and the stored row, so the current
                // list and later database reads agree.
                for (StickerRecord record : unfiltered) {
                    record.setIsNew(false);
                    MoreDatabaseProvider.getTemplateMetadataDao().updateIsNew(record, false);
                }

                // Set only after the loop, so if an update throws partway, the flag stays unset
                // and the next successful fetch repeats the clearing.
                FunStickerPreferences.setClearNewBadgeForNewUser();
            }

            private void logGuids(Iterable<StickerRecord> templates) {
                final Collection guids = new ArrayList<>();
                for (StickerRecord t : templates) {
                    guids.add(t.getGuid());
                }
                Log.debug(TAG, "queried sticker GUIDs=" + Joiner.on(", ").join(guids));
            }

            @Override
            public void onFailure(Throwable t) {}

            @Override
            public void onSuccess(List<StickerRecord> result) {
                this.onResults(result);
            }
        }, CallingThread.ANY);

        return cachedFuture;
    }

    private ListenableFuture<GetStatusResponse> requestStatus() {
        Log.debug(TAG, "[requestStatus]");
        // Order of sources: a cached status, then a null result when offline, then a network task.
        // A null status still succeeds, and StickerStatusCallback goes straight to the cached ids.
        final GetStatusResponse cachedStatus = GetStatusTask.getCachedStatus();
        if (cachedStatus != null) {
            return Futures.immediateFuture(cachedStatus);
        }

        if (!NetworkManager.isNetworkAvailable()) {
            return Futures.immediateFuture(null);
        }

        final SettableFuture<GetStatusResponse> settableFuture = SettableFuture.create();
        final GetStatusTask                     task   = new GetStatusTask(new GetStatusTask.Callback() {
            @Override
            public void onResult(GetStatusResponse result) {
                // The network manager's badge state is updated before the future completes, so
                // callbacks run after the update.
                networkManager.getNewBadgeState().updateBadges(result);
                settableFuture.set(result);
            }

            @Override
            public void onError(TaskError taskError) {
                final Exception e = TaskError.toException(taskError);
                Log.d(TAG, "GetStatusTask", e);
                // Errors and cancellations both complete the future with an exception, so
                // StickerStatusCallback.onFailure fails the shared future and the next fetch
                // starts over.
                settableFuture.setException(e);
            }

            @Override
            public void onCancel(Void v) {
                Log.e(TAG, "cancellation");
                settableFuture.setException(new CancellationException());
            }
        });
        networkManager.addTask(task);

        return settableFuture;
    }

    /**
     * Turns a status into the final record list: it checks the status against the preferences
     * first and only then resolves records, so a cleared id cache forces a network fetch.
     */
    private static class StickerStatusCallback extends AbstractFutureCallback<GetStatusResponse> {
        private final NetworkManager                  networkManager;
        private final SettableFuture<List<StickerRecord>> result;

        private StickerStatusCallback(NetworkManager networkManager, SettableFuture<List<StickerRecord>> result) {
            this.networkManager = networkManager;
            this.result = result;
        }

        void handleStatus(GetStatusResponse status) {
            applyStickerPreferences(status);
            resolveStickers();
        }

        private static void applyStickerPreferences(GetStatusResponse status) {
            // A null status, whether offline or uncached with no network, leaves the cached ids as
            // they are.
            if (status == null) {
                return;
            }

            // The id cache is cleared when the category is missing, when its last-modified value
            // differs from the stored one, or when the stored supported version is below 4. For
            // example, a stored date that differs from the server's is replaced and the ids
            // cleared, so resolveStickers goes to the network.
            final CategoryInfo info = status.getStatus(CategoryType.FUN_STICKER_16TO9, CollageType.NONE);
            if (info == null) {
                FunStickerPreferences.clearCachedTids();
            } else if (info.getLastModified() != FunStickerPreferences.getStatusLastModifiedDate()) {
                FunStickerPreferences.setStatusLastModifiedDate(info.getLastModified());
                FunStickerPreferences.clearCachedTids();
            } else if (FunStickerPreferences.getStickerTemplateSupportedVersion() < 4) {
                FunStickerPreferences.setStickerTemplateSupportedVersion(4);
                FunStickerPreferences.clearCachedTids();
            }
        }

        private void resolveStickers() {
            final List<Long> cachedTids = FunStickerPreferences.getCachedTids();
            // Non-empty cached ids are served from the local database with no network request.
            if (!cachedTids.isEmpty()) {
                result.set(loadStickersByIds(cachedTids));
            } else {
                fillTemplateMetadata(result);
            }
        }

        private static List<StickerRecord> loadStickersByIds(Iterable<Long> ids) {
            final TemplateMetadataDao dao = MoreDatabaseProvider.getTemplateMetadataDao();
            final List<StickerRecord>       result = new ArrayList<>();

            for (Long id : ids) {
                // Null ids are skipped and ids with no row are dropped, so the result can be
                // shorter than the cached list.
                if (id == null) continue;

                final StickerRecord sticker = dao.queryByTemplateId(id);
                if (sticker != null) {
                    result.add(sticker);
                }
            }

            return result;
        }

        private void fillTemplateMetadata(final SettableFuture<List<StickerRecord>> target) {
            Log.debug(TAG, "[fillTemplateMetadata]");
            final List<StickerRecord>        stickers = new ArrayList<>();
            FutureCallbacks.addCallback(getTemplateMetadata(), new AbstractFutureCallback<List<StickerRecord>>() {
                void handleList(List<StickerRecord> templates) {
                    // Nulls are removed first; updateExisting fills stickers, then their tids are
                    // cached, so the next fetch with an unchanged status reads from the database.
                    updateExisting(new ArrayList<>(Collections2.filter(templates, Predicates.notNull())));
                    saveTids(stickers);
                    target.set(stickers);
                }

                private void saveTids(Iterable<StickerRecord> templates) {
                    final Collection<Long> ids = new ArrayList<>();
                    for (StickerRecord template : templates) {
                        if (template != null) {
                            ids.add(template.getTid());
                        }
                    }

                    // An empty template list stores an empty id list, and the next fetch goes to
                    // the network again.
                    FunStickerPreferences.setCachedTids(ids);
                }

                private void updateExisting(Iterable<StickerRecord> unfiltered) {
                    TemplateMetadataDao dao = MoreDatabaseProvider.getTemplateMetadataDao();
                    for (StickerRecord template : unfiltered) {
                        if (template == null) continue;

                        final StickerRecord existing = dao.queryByTemplateId(template.getTid());
                        if (existing != null) {
                            // The stored JSON is rewritten only on a version mismatch; the
                            // re-query keeps a template only if its row still exists after the
                            // update, while templates with no row are added as received.
                            if (existing.getVersion() != template.getVersion()) {
                                dao.updateJsonString(template);
                            }
                            if (dao.queryByTemplateId(template.getTid()) != null) {
                                stickers.add(template);
                            }
                        } else {
                            stickers.add(template);
                        }
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    Log.d(TAG, "getTemplateMetadata", t);
                    // Failure of the template request, including the offline ConnectException,
                    // fails the shared future.
                    target.setException(t);
                }

                @Override
                public void onSuccess(List<StickerRecord> result) {
                    this.handleList(result);
                }
            }, CallingThread.ANY);
        }

        private ListenableFuture<List<StickerRecord>> getTemplateMetadata() {
            Log.debug(TAG, "[getTemplateMetadata]");
            if (!NetworkManager.isNetworkAvailable()) {
                // Offline fails right away with no request queued, and the failure reaches the
                // shared future through fillTemplateMetadata's onFailure.
                return Futures.<List<StickerRecord>>immediateFailedFuture(new ConnectException("No network connection!!!"));
            }

            final TemplateListRequest request = new TemplateListRequest(DEFAULT_QUERY);
            final ListenableFuture          result  = networkManager.submit(request);
            // With the direct executor, the response is mapped on whichever thread completes the
            // request.
            return Futures.transform(result, new Function<TemplateListResponse, List<StickerRecord>>() {
                @Override
                public List<StickerRecord> apply(TemplateListResponse in) {
                    return in.getTemplates();
                }
            }, com.google.common.util.concurrent.MoreExecutors.directExecutor());
        }

        @Override
        public void onFailure(Throwable t) {
            Log.d(GenericStickerDownloadHelper.TAG, "requestStatus", t);
            // A failed status future fails the shared future too, which makes the next
            // fetchStickers build a new one.
            result.setException(t);
        }

        @Override
        public void onSuccess(GetStatusResponse result) {
            this.handleStatus(result);
        }
    }

}

/*
 * Turns a sticker record into a future local File for its thumbnail, downloadable package or
 * promotion icon. Each public getter builds a different cacheable request, and all of them go
 * through one resolver. The resolver either returns the cached file at once or downloads it
 * through the shared NetworkManager. Listing stickers is left to subclasses, and the static
 * factory chooses which subclass to build.
 */
package com.renvivel.ycf.pages.moreview;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.consultation.FunStickerMoreFetcher;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.funcam.GenericStickerDownloadHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Download StickerRecord (Fun Sticker)
 */
public abstract class FunStickerDownloadHelper
{
    protected final NetworkManager networkManager;

    /**
     * Available to subclasses as their default listing query: ordered by OrderType.New within
     * CategoryType.FUN_STICKER_16TO9.
     */
    protected static final TemplateQuery DEFAULT_QUERY = new TemplateQuery(OrderType.New, CategoryType.FUN_STICKER_16TO9);

    protected FunStickerDownloadHelper(NetworkManager networkManager)
    {
        this.networkManager = networkManager;
    }

    public ListenableFuture<File> getThumbnailPath(StickerRecord tpk)
    {
        return resolveFile(tpk, new DownloadItemUtility.TemplateThumbnailRequest(tpk));
    }

    public ListenableFuture<File> getDownloadPath(StickerRecord tpk)
    {
        return resolveFile(tpk, new DownloadItemUtility.TemplateDownloadRequest(tpk));
    }

    public ListenableFuture<File> downloadPromotionIcon(StickerRecord tpk)
    {
        return resolveFile(tpk, new DownloadItemUtility.PromotionIconRequest(tpk));
    }

    private ListenableFuture<File> resolveFile(final StickerRecord tpk, final NetworkManager.CacheableRequest cacheableRequest)
    {
        // The request's cache path is checked first; if a file already exists there, no network
        // call is made and the returned future is already complete.
        File file = new File(cacheableRequest.getCachePath());

        ListenableFuture<File> returnFuture;
        if (file.exists()) {
            returnFuture = Futures.immediateFuture(file);
        } else {
            // Completed once by the callback below: with the File on success, or with an exception
            // on error or cancellation.
            final SettableFuture<File> future = SettableFuture.create();

            NetworkManager.FileDownloadCallback fileDownloadCallback = new NetworkManager.FileDownloadCallback()
            {
                @Override
                public void onError(TaskError error)
                {
                    this.handleError(error);
                }

                @Override
                public void onCancel(Void aVoid)
                {
                    this.handleCancel(aVoid);
                }

                @Override
                public void onProgress(ImmutableFraction fraction)
                {
                    this.handleProgress(fraction);
                }

                @Override
                public void onResult(String path)
                {
                    // The path reported by the downloader is wrapped as-is; it is not compared
                    // with the cache path computed above.
                    future.set(new File(path));
                }

                public void handleError(TaskError error)
                {
                    Exception e = TaskError.toException(error);
                    Log.d("FunStickerDownloadHelper", "getThumbnailPath tid=" + tpk.getTid(), e);
                    // TaskError is converted to an Exception so callers see the failure through
                    // Futures callbacks, or as an ExecutionException from get().
                    future.setException(e);
                }

                public void handleCancel(Void aVoid)
                {
                    Log.e("FunStickerDownloadHelper", "cancellation");
                    // Cancellation is reported as a failed future holding a CancellationException
                    // rather than by cancelling the future, so isCancelled() stays false.
                    future.setException(new CancellationException());
                }

                // Progress is ignored; callers only learn about completion.
                public void handleProgress(ImmutableFraction fraction)
                {

                }
            };

            networkManager.downloadWithCache(cacheableRequest, fileDownloadCallback);

            returnFuture = future;
        }

        return returnFuture;
    }

    public abstract ListenableFuture<List<StickerRecord>> fetchStickers();

    /**
     * Returns FunStickerMoreFetcher when ConsultationModeUnit reports a valid brand ID, and
     * GenericStickerDownloadHelper otherwise. The check runs on every call, so a change in that
     * state affects only instances created later.
     */
    public static FunStickerDownloadHelper create(NetworkManager networkManager) {
        if(ConsultationModeUnit.hasValidBrandId()) {
            return new FunStickerMoreFetcher(networkManager);
        }else{
            return new GenericStickerDownloadHelper(networkManager);
        }
    }

    /**
     * Alias of create; fetch and downloadThumbnail below likewise only forward to fetchStickers
     * and getThumbnailPath.
     */
    public static FunStickerDownloadHelper of(NetworkManager networkManager) { return create(networkManager); }
    public ListenableFuture<List<StickerRecord>> fetch() { return fetchStickers(); }
    public ListenableFuture<File> downloadThumbnail(StickerRecord tpk) { return getThumbnailPath(tpk); }
}

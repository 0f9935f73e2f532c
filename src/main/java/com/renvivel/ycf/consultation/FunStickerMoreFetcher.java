/*
 * Fetches the consultation sticker records, preferring template ids cached in preferences over a
 * network request. When the cache is empty, a fetch asks the server for the brand's sticker list,
 * caches the ids of its non-built-in records and stores a try-sticker order, so later fetches read
 * only the local database. The cached-id path runs synchronously on the calling thread, while the
 * network result is processed on the main thread.
 */
package com.renvivel.ycf.consultation;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.funcam.FunCamStickerOrder;
import com.renvivel.ycf.funcam.FunCamStickerOrder.FunSticker;
import com.renvivel.ycf.funcam.FunStickerPreferences;
import com.renvivel.ycf.funcam.FunStickerTemplate;
import com.renvivel.ycf.funcamdatabase.funsticker.TryFunStickerDao;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.future.BrandTemplateListRequest;
import com.renvivel.ycf.kernelctrl.networkmanager.future.TemplateListResponse;
import com.renvivel.ycf.pages.moreview.FunStickerDownloadHelper;
import com.pf.common.concurrent.CallingThread;

import java.util.ArrayList;
import java.util.List;

public class FunStickerMoreFetcher extends FunStickerDownloadHelper {
    private static final TemplateQuery STICKER_QUERY = new TemplateQuery(OrderType.Custom, CategoryType.FUN_STICKER_16TO9);

    public FunStickerMoreFetcher(final NetworkManager networkManager) {
        super(networkManager);
    }

    @Override
    public ListenableFuture<List<StickerRecord>> fetchStickers() {
        List<Long> tids = FunStickerPreferences.getCachedTids();
        // Cached template ids are served from the local database; otherwise the list is requested.
        return !tids.isEmpty() ?
                Futures.immediateFuture(loadStickersByIds(tids)) :
                Futures.transform(
                        networkManager.submit(new BrandTemplateListRequest(STICKER_QUERY, ConsultationModeUnit.getBrandId())),
                        new Function<TemplateListResponse, List<StickerRecord>>() {
                            @Override
                            public List<StickerRecord> apply(TemplateListResponse response) {
                                // Null entries and built-in records are dropped here, so a
                                // response of online A (tid 5), null and built-in B makes the
                                // cached ids [5] and returns only A.
                                final List<Long> ids = new ArrayList<>();
                                final List<StickerRecord> stickers = new ArrayList<>();
                                for (final StickerRecord record : response.getTemplates()) {
                                    if (record != null && !record.isBuiltIn()) {
                                        ids.add(record.getTid());
                                        stickers.add(record);
                                    }
                                }
                                FunStickerPreferences.setCachedTids(ids);
                                // The order is saved from the full response, not the filtered
                                // list, so built-in records still enter the try-sticker order even
                                // though they are not returned.
                                saveFunStickerOrder(response.getTemplates());
                                return stickers;
                            }
                        },
                        CallingThread.MAIN
                );
    }

    private static List<StickerRecord> loadStickersByIds(final Iterable<Long> ids) {
        final TemplateMetadataDao db = MoreDatabaseProvider.getTemplateMetadataDao();
        final List<StickerRecord> stickers = new ArrayList<>();
        // Ids keep their cached order, and a null id or one without a stored record is skipped, so
        // the result can be shorter than the cache.
        for (final Long tid : ids) {
            final StickerRecord rec = tid != null ? db.queryByTemplateId(tid) : null;
            if (rec != null) {
                stickers.add(rec);
            }
        }
        return stickers;
    }

    private void saveFunStickerOrder(final List<StickerRecord> records) {
        final TryFunStickerDao dao = TryFunStickerDao.getInstance();
        final List<FunSticker> stickers = new ArrayList<>();
        for (final StickerRecord record : records) {
            if (record == null) {
                continue;
            }
            // Non-built-in records become online entries by guid and tid; a built-in record is
            // kept only if its guid is a known built-in or bundled template, and is otherwise
            // dropped without notice.
            if (!record.isBuiltIn()) {
                stickers.add(FunCamStickerOrder.StickerFactory.online(record.getGuid(), record.getTid()));
            } else if (FunStickerTemplate.isBuiltIn(record.getGuid()) || FunStickerTemplate.isBundledTemplate(record.getGuid())) {
                stickers.add(FunCamStickerOrder.StickerFactory.builtIn(record.getGuid()));
            }
        }
        // The whole list is handed over in one call, in response order.
        dao.addTryStickers(stickers);
    }
}

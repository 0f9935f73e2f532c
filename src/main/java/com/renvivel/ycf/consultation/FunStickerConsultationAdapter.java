/*
 * Supplies the sticker list for consultation mode from the stored try-stickers rather than from
 * the loaded template records. The filter path and the load callback build the same list: a
 * leading placeholder, a default entry, one provider per try-sticker, and a trailing placeholder.
 * The adapter acts as its own filter, and downloadAll starts a download for every item it
 * currently holds.
 */
package com.renvivel.ycf.consultation;

import android.app.Activity;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcam.FunCamStickerOrder.FunSticker;
import com.renvivel.ycf.funcam.FunStickerAdapter;
import com.renvivel.ycf.funcam.FunStickerBaseAdapter;
import com.renvivel.ycf.funcam.FunStickerBaseAdapter.TemplateFilter;
import com.renvivel.ycf.funcam.FunStickerBaseAdapter.TemplateItem;
import com.renvivel.ycf.funcam.FunStickerBaseAdapter.TemplateList;
import com.renvivel.ycf.funcam.FunStickerBaseAdapter.TemplateList.TemplateItemProvider;
import com.renvivel.ycf.funcam.FunStickerPanel;
import com.renvivel.ycf.funcam.FunStickerTemplate;
import com.renvivel.ycf.funcamdatabase.funsticker.TryFunStickerDao;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Lists2;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class FunStickerConsultationAdapter extends FunStickerAdapter implements FunStickerBaseAdapter.TemplateFilter {

    public FunStickerConsultationAdapter(Activity activity, FunStickerPanel panel) {
        super(activity, panel);
    }

    @Override
    protected TemplateFilter createFilter() {
        return this;
    }

    @Override
    public List<TemplateItem> filter(List<StickerRecord> stickers) {
        return new TemplateList(buildStickerItems(stickers));
    }

    @Override
    protected void onTemplatesLoaded(List<StickerRecord> stickers) {
        setItems(new TemplateList(buildStickerItems(stickers)));
    }

    @Override
    protected int getDefaultPosition() {
        // Index 2 is the first try-sticker in the list built below, after the leading placeholder
        // at 0 and the default entry at 1; with no try-stickers it lands on the trailing
        // placeholder.
        return 2;
    }

    public ListenableFuture<List<File>> downloadAll() {
        final List<ListenableFuture<File>> list = new ArrayList<>();
        // Every held item is included, including the placeholders and the default entry, and the
        // combined future fails if any single download fails.
        for (final TemplateItem e : items) {
            list.add(e.download(null, false));
        }
        return Futures.allAsList(list);
    }

    // The given records are not used; the items come from the stored try-stickers,
    // framed by a leading placeholder and default entry and a trailing placeholder.
    private static List<TemplateItemProvider> buildStickerItems(List<StickerRecord> stickers) {
        return Lists2.concat(
                Arrays.asList(new PaddingItemProvider(), new NoneItemProvider()),
                tryStickerItems(),
                Collections.singletonList(new PaddingItemProvider()));
    }

    private static List<TemplateItemProvider> tryStickerItems() {
        return wrapStickers(TryFunStickerDao.getInstance().getTryStickers());
    }

    private static List<TemplateItemProvider> wrapStickers(final List<FunSticker> stickers) {
        // This is a lazy view: its size follows the list read once from the DAO, and each get
        // builds a fresh provider, querying the template database again for online stickers on
        // every call.
        return new AbstractList<TemplateItemProvider>() {
            @Override
            public TemplateItemProvider get(int i) {
                final FunSticker e = stickers.get(i);
                // Online stickers are resolved by template id to a stored record; any other type
                // is looked up by guid as a built-in template.
                if (e.getStickerType() == FunSticker.StickerType.ONLINE) {
                    StickerRecord stickerRecord = MoreDatabaseProvider.getTemplateMetadataDao().queryByTemplateId(e.getTid());
                    return new OnlineItemProvider(ObjectUtils.requireNonNull(stickerRecord), true);
                } else {
                    return new BuiltInItemProvider(FunStickerTemplate.fromGuid(e.getGuid()), true);
                }
            }

            @Override
            public int size() {
                return stickers.size();
            }
        };
    }
}

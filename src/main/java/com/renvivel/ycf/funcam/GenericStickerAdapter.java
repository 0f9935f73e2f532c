/*
 * Builds the fun-camera sticker list from template records. A FunCamStickerOrder is assembled from
 * the records, initialGuids and userGuids, then buildEntries turns it into item providers framed
 * by padding and a "none" entry. Both filter and onTemplatesLoaded use that path, but only
 * onTemplatesLoaded installs the list and re-selects the sticker that was selected before.
 * Selecting an item adds its guid to userGuids, which later orders receive as excluded guids.
 * Sticker entries come from a lazy view over the order, so database lookups run when an index is
 * read, not when the list is built.
 */
package com.renvivel.ycf.funcam;

import android.app.Activity;
import android.text.TextUtils;

import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcam.FunCamStickerOrder.FunSticker;
import com.renvivel.ycf.funcam.FunCamStickerOrder.FunSticker.StickerType;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerDao;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Lists2;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GenericStickerAdapter extends FunStickerAdapter implements FunStickerBaseAdapter.TemplateFilter {

    private static final String TAG = "GenericStickerAdapter";

    public GenericStickerAdapter(Activity activity, FunStickerPanel stickersView) {
        super(activity, stickersView);
    }

    @Override
    protected FunStickerBaseAdapter.TemplateFilter createFilter() {
        return this;
    }

    @Override
    public List<FunStickerBaseAdapter.TemplateItem> filter(List<StickerRecord> stickerRecords) {
        // Returns a fresh list and leaves the adapter's items alone; unlike onTemplatesLoaded it
        // never pins the selected sticker and has no offline branch.
        final FunCamStickerOrder order   = new FunCamStickerOrder.Builder().withRecords(stickerRecords).withUserDownloads(this.initialGuids).withExcluded(this.userGuids).build();
        return new FunStickerBaseAdapter.TemplateList(buildEntries(order));
    }

    @Override
    protected void onTemplatesLoaded(final List<StickerRecord> stickerRecords) {
        final FunCamStickerOrder.Builder builder = new FunCamStickerOrder.Builder();
        final FunCamStickerOrder order;
        // With no records the offline order is built, and the user downloads, exclusions and pin
        // are not passed to the builder at all.
        if (stickerRecords.isEmpty()) {
            order = builder.buildOffline();
        } else {
            builder.withRecords(stickerRecords);
            builder.withUserDownloads(this.initialGuids);
            builder.withExcluded(this.userGuids);

            // Only pin the selected sticker when it can actually be shown
            if (FunStickerTemplate.isBuiltIn(this.selectedGuid) || NetworkManager.isNetworkAvailable()) {
                builder.withPinned(this.selectedGuid);
            }

            order = builder.build();
        }

        applyOrder(order);
    }

    @Override
    protected int getDefaultPosition() {
        // The default is the nutcracker guid's index, the same guid that switches on the pinned
        // flag in toStickerEntries.
        return findPositionByGuid("171226_nutcracker_ycf");
    }

    @Override
    protected void onItemSelected(int position) {
        // The guid is recorded before the superclass handles the selection, so every order built
        // afterwards passes it to withExcluded.
        userGuids.add(getItem(position).getGuid());
        super.onItemSelected(position);
    }

    private void applyOrder(FunCamStickerOrder order) {
        FunStickerBaseAdapter.TemplateItem selection = null;
        // The selected item is captured before setItems replaces the list, because afterwards the
        // old position may hold a different sticker.
        if (getItemCount() > 0 && getSelectedPosition() != -1) {
            selection = getSelectedItem();
        }

        setItems(new FunStickerBaseAdapter.TemplateList(buildEntries(order)));

        reselectPrevious(selection);
    }

    private void reselectPrevious(FunStickerBaseAdapter.TemplateItem selection) {
        if (selection != null) {
            for (int i = 0; i < getItemCount(); ++i) {
                // Matches by guid. If the old selection now sits at a new index, the listener
                // applies that index with false; if the index is unchanged, nothing is called.
                if (TextUtils.equals(getItem(i).getGuid(), selection.getGuid()) && i != getSelectedPosition()) {
                    if (selectionListener != null) {
                        selectionListener.applyPosition(i, false);
                    }
                }
            }
        }
    }

    private static List<FunStickerBaseAdapter.TemplateList.TemplateItemProvider> buildEntries(FunCamStickerOrder order) {
        // Layout is padding at 0, "none" at 1, stickers from 2, then one trailing padding; an
        // order of 3 stickers gives 6 entries, with sticker k at k + 2.
        return Lists2.concat(
                Arrays.<FunStickerBaseAdapter.TemplateList.TemplateItemProvider>asList(new PaddingItemProvider(), new NoneItemProvider()),
                toStickerEntries(order),
                Collections.<FunStickerBaseAdapter.TemplateList.TemplateItemProvider>singletonList(new PaddingItemProvider())
        );
    }

    private static List<FunStickerBaseAdapter.TemplateList.TemplateItemProvider> toStickerEntries(FunCamStickerOrder order) {
        // A view rather than a copy: each get builds a new provider, and online stickers query two
        // tables on every call.
        return new AbstractList<FunStickerBaseAdapter.TemplateList.TemplateItemProvider>() {
            // Becomes true once the nutcracker sticker has been reached and stays true for all later entries
            boolean pinnedFound = false;
            final List<FunSticker> stickers = order.getStickers();

            @Override
            public FunStickerBaseAdapter.TemplateList.TemplateItemProvider get(int index) {
                final FunSticker sticker = stickers.get(index);
                // The flag follows the order in which indices are read, not their position: once
                // any get has reached the nutcracker guid, every later get passes true.
                if (!pinnedFound && "171226_nutcracker_ycf".equals(sticker.guid)) {
                    pinnedFound = true;
                }

                final FunStickerBaseAdapter.TemplateList.TemplateItemProvider entry;
                // Only BUILTIN takes the built-in path; every other type is resolved as an online
                // sticker.
                if (sticker.stickerType == StickerType.BUILTIN) {
                    entry = builtinItem(sticker, pinnedFound);
                } else {
                    entry = onlineItem(sticker, pinnedFound);
                }

                return entry;
            }

            @Override
            public int size() {
                return stickers.size();
            }

            private FunStickerBaseAdapter.TemplateList.TemplateItemProvider builtinItem(FunSticker sticker, boolean pinned) {
                return new BuiltInItemProvider(FunStickerTemplate.fromGuid(sticker.guid), pinned);
            }

            private FunStickerBaseAdapter.TemplateList.TemplateItemProvider onlineItem(FunSticker sticker, boolean pinned) {
                final StickerRecord  record   = MoreDatabaseProvider.getTemplateMetadataDao().queryByTemplateId(sticker.tid);
                final FunStickerInfo funInfo  = FunStickerDao.getInstance().getInfoByGuid(sticker.guid);

                if (record == null && funInfo == null) {
                    // Only logged; an entry is still returned below, falling back to
                    // FunStickerTemplate.DEFAULT.
                    Log.e(TAG, "FunCam order return list with not exists online sticker need check order logic!!", new Throwable());
                }

                final FunStickerBaseAdapter.TemplateList.TemplateItemProvider entry;
                // The template record takes priority; with only fun-sticker info the sticker is
                // shown as built-in from its folder, and with neither the default template is
                // used.
                if (record != null) {
                    entry = new OnlineItemProvider(ObjectUtils.requireNonNull(record), pinned);
                } else {
                    entry = new BuiltInItemProvider(funInfo != null ? FunStickerTemplate.fromFolder(funInfo.getFolder()) : FunStickerTemplate.DEFAULT, pinned);
                }

                return entry;
            }
        };
    }
}

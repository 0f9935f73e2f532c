/*
 * Feeds a RecyclerView with fun-filter items: owned sticker records loaded asynchronously,
 * downloadable sticker infos not yet owned, and several template groups, with an ad item kept at
 * index 0 once one is ready. The records future starts while the fields initialize. Its callback
 * rebuilds stickerItems and hands the list to setItems, while a ready ad arrives through adLoaded,
 * which replaces or inserts the front entry. selectedNames collects the guids of selectable and
 * downloaded items, and releaseItem removes them again, which drives hasSelection. Static helpers
 * build a default item, its cover thumbnail and a shuffled list from saved template ids without
 * needing an adapter instance.
 */
package com.renvivel.ycf.funcam;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.YCF_MyFunFiltersEvent;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerDao;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerInfo;
import com.renvivel.ycf.pages.moreview.FunStickerDownloadHelper;
import com.renvivel.ycf.utility.ads.AdConfig;
import com.renvivel.ycf.utility.ads.AdConfigExtended;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.utility.Lists2;
import com.lanroRel.AdStatus;
import com.lanroRel.BaseAd;
import com.lanroRel.PFAdViewResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

public class MyFunFiltersAdapter extends FunStickerBaseAdapter {
    /**
     * Backing list passed to setItems on every change; index 0 holds an ad item when one has been
     * loaded. It and selectedNames are declared above templatesFuture because that field's
     * initializer attaches the callback that uses them.
     */
    private final List<TemplateItem> stickerItems = new ArrayList<>();
    /**
     * Guids counted as selected; hasSelection only reports whether this set is non-empty.
     */
    private final Set<String> selectedNames = new HashSet<>();
    /**
     * Placeholder until the constructor stores the subscription to the activity's destroy signal,
     * which release() cancels.
     */
    private Subscription activitySubscription = Subscriptions.unsubscribed();
    /**
     * Runs during field initialization, after the super constructor and before the constructor
     * body, so loading begins as soon as the adapter is created.
     */
    private final ListenableFuture<List<com.renvivel.ycf.database.more.template.StickerRecord>> templatesFuture = loadTemplatesFuture();
    private final AdConfigExtended adManager = new AdConfigExtended(AdConfig.buildFilterRoomAd());

    /**
     * Gathers the item sources in one list: owned records, downloadable stickers neither owned nor
     * hidden, then local, bundled and preset templates. The unowned ones use BuiltInItemFactory;
     * all others go through the same ItemFactoryProvider.
     */
    private static List<TemplateList.TemplateItemProvider> buildFilterItems(final List<StickerRecord> records) {
        final ItemFactoryProvider provider = new ItemFactoryProvider();
        return Lists2.concat(
                TemplateList.wrapTemplates(records, provider),
                unownedStickerItems(records, FunStickerTemplate.getHiddenGuids()),
                TemplateList.wrapTemplateList(FunStickerTemplate.getLocalTemplates(), provider),
                TemplateList.wrapTemplateList(FunStickerTemplate.getBundledTemplates(), provider),
                TemplateList.wrapTemplateList(FunStickerTemplate.getPresetTemplates(), provider));
    }

    /**
     * Returns providers for sticker infos whose guid is neither among the records nor in excludes.
     * Example: record guids {a, b}, excludes {c} and infos {a, c, d} leave only d, so the returned
     * list has size 1.
     */
    private static List<TemplateList.TemplateItemProvider> unownedStickerItems(List<StickerRecord> records,
                                                         List<String> excludes) {

        // unowned = all - owned
        final Set<String> ownedGuids = new HashSet<>();

        for (final StickerRecord record : records) {
            ownedGuids.add(record.getGuid());
        }

        ownedGuids.addAll(excludes);

        final List<FunStickerInfo> infos = FunStickerDao.getInstance().getLatestInfos(Integer.MAX_VALUE);
        // Copied into an ArrayList so the result is a fixed snapshot rather than Guava's live
        // filtered view, which would rescan infos on every size() and get().
        final List<FunStickerInfo> unowned = new ArrayList<>(Collections2.filter(infos, new Predicate<FunStickerInfo>() {
            @Override
            public boolean apply(FunStickerInfo info) {
                return !ownedGuids.contains(info.getGuid());
            }
        }));

        // Read-only list view: each get(i) builds a new BuiltInItemFactory and calls
        // FunStickerTemplate.fromFolder again, since nothing is cached.
        return new AbstractList<TemplateList.TemplateItemProvider>() {
            @Override
            public TemplateList.TemplateItemProvider get(int i) {
                return factoryAt(i);
            }

            @Override
            public int size() {
                return unowned.size();
            }

            TemplateList.TemplateItemProvider factoryAt(int i) {
                return new BuiltInItemFactory(FunStickerTemplate.fromFolder(unowned.get(i).getFolder()));
            }
        };
    }


    public MyFunFiltersAdapter(final NewBaseActivity activity) {
        super(activity, Arrays.asList(ViewType.values()));

        // When the activity's destroy completable fires, the adapter pauses ads and drops this
        // subscription.
        activitySubscription = activity.getDestroyCompletable().subscribe(new Action0() {
            @Override
            public void call() {
                MyFunFiltersAdapter.this.release();
            }
        });

        adManager.setListener(new AdConfig.AdListener() {});

        // Carries a ready ad config to the code that edits stickerItems.
        final PublishSubject<AdConfigExtended> adLoaded = PublishSubject.create();
        adManager.setCallback(new BaseAd.Callback() {});

        // Switches to the main thread before touching stickerItems and setItems; errors go to an
        // empty consumer and are ignored.
        adLoaded.observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<AdConfigExtended>() {
                    @Override
                    public void accept(AdConfigExtended adConfig) {
                        // Drops an earlier ad item so a new ad replaces it instead of stacking a
                        // second one at the front.
                        if (!stickerItems.isEmpty() && stickerItems.get(0) instanceof TemplateItem.AdItem) {
                            stickerItems.remove(0);
                        }

                        stickerItems.add(0, new AdItemFactory(adConfig).createItem());
                        setItems(stickerItems);

                    }
                }, io.reactivex.internal.functions.Functions.emptyConsumer());
        // Starts loading the ad; the status check below emits at once if the manager already
        // reports a loaded ad.
        adManager.load();

        {
            final AdStatus status = adManager.getStatus();
            // Only a non-null status whose isLoaded() is true inserts the ad here; otherwise no ad
            // item is added by the constructor.
            if (status != null && status.isLoaded()) {
                adLoaded.onNext(adManager);
            }
        }
    }

    public boolean isItemReady(int position) {
        // An item is ready when it reports itself selectable.
        return getItem(position).isSelectable();
    }

    public void releaseItem(int position) {
        // Removes the item's guid from the selection set, which can turn hasSelection false, then
        // lets the item release its task. An empty guid skips only the set removal.
        final TemplateItem itemToRelease = getItem(position);

        if (!TextUtils.isEmpty(itemToRelease.getGuid())) {
            selectedNames.remove(itemToRelease.getGuid());
        }

        itemToRelease.releaseTask();
    }

    public ListenableFuture<List<com.renvivel.ycf.database.more.template.StickerRecord>> getTemplatesFuture() {
        return templatesFuture;
    }

    private ListenableFuture<List<com.renvivel.ycf.database.more.template.StickerRecord>> loadTemplatesFuture() {
        // The callback is attached before the future is returned, so getTemplatesFuture hands out
        // the same future whose completion rebuilds the list.
        final ListenableFuture<List<com.renvivel.ycf.database.more.template.StickerRecord>> future = TemplateLoader.load();

        final AbstractFutureCallback<List<com.renvivel.ycf.database.more.template.StickerRecord>> callback = new AbstractFutureCallback<List<com.renvivel.ycf.database.more.template.StickerRecord>>() {
            @Override
            public void onSuccess(List<StickerRecord> result) {
                applyTemplates(result);
            }

            void applyTemplates(List<StickerRecord> result) {
                rebuildItems(result);
            }

            @Override
            public void onFailure(Throwable t) {
                // A failed load still rebuilds from no records, so the unowned and template
                // sections appear anyway.
                rebuildItems(Collections.<StickerRecord>emptyList());
            }

            // Any ad item at index 0 is kept across the rebuild. Both success and failure end up
            // here, so the list is always rebuilt from the given records.
            private void rebuildItems(final List<StickerRecord> records) {
                final TemplateItem adItem = !stickerItems.isEmpty() && stickerItems.get(0) instanceof TemplateItem.AdItem ? stickerItems.get(0) : null;
                stickerItems.clear();
                if (adItem != null) {
                    stickerItems.add(adItem);
                }
                // TemplateList turns the providers into items, and the adapter's contents are then
                // replaced.
                stickerItems.addAll(new TemplateList(buildFilterItems(records)));
                setItems(stickerItems);

                // remember the guids of selectable items not seen yet
                final Collection<TemplateItem> needSelection = Collections2.filter(stickerItems, new Predicate<TemplateItem>() {
                    @Override
                    public boolean apply(TemplateItem item) {
                        return !TextUtils.isEmpty(item.getGuid()) && !selectedNames.contains(item.getGuid()) && item.isSelectable();
                    }
                });

                selectedNames.addAll(Collections2.transform(needSelection, new Function<TemplateItem, String>() {
                    @Override
                    public String apply(TemplateItem stickerItem) {
                        return stickerItem.getGuid();
                    }
                }));
            }
        };

        FutureCallbacks.addCallback(future, callback);

        return future;
    }


    @Override
    int findPositionByGuid(String guid) {
        if (!TextUtils.isEmpty(guid)) {
            for (int i = 0; i < items.size(); ++i) {
                if (guid.equals(items.get(i).getGuid())) {
                    return i;
                }
            }
        }

        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // The index holds the ViewType ordinal set by the item factories below, so it lines up
        // with the ViewType.values() list given to the super constructor.
        return getItem(position).index;
    }

    public boolean isItemDeletable(int position) {
        // Only downloaded items can be deleted.
        return getItem(position).isDownloaded();
    }

    public ListenableFuture<File> exportItemImage(RecyclerView recyclerView, int i) {
        ListenableFuture<File> future = downloadTemplate(getItem(i), recyclerView, true);

        // When downloadTemplate returns null the caller gets a cancelled future instead, so it
        // never has to handle null.
        if (future == null) {
            future = Futures.immediateCancelledFuture();
        } else {
            future = FutureCallbacks.addCallback(future, new AbstractFutureCallback<File>() {
                @Override
                public void onSuccess(File result) {
                    onExported(result);
                }

                void onExported(File result) {

                }

                @Override
                public void onFailure(Throwable t) {
                }
            });
        }

        return future;
    }

    public FunStickerTemplate getTemplate(int position) {
        return getItem(position).getTemplate();
    }

    public String getItemName(int position) {
        return getItem(position).getGuid();
    }

    @Override
    protected void onGuidDownloaded(String guid) {
        // After the base handling, a newly downloaded guid counts as selected; an empty guid is
        // ignored.
        super.onGuidDownloaded(guid);

        if (!TextUtils.isEmpty(guid)) {
            selectedNames.add(guid);
        }
    }

    public boolean hasSelection() {
        return !selectedNames.isEmpty();
    }

    public boolean isItemHighlighted(int index) {
        // Ad items are the highlighted ones.
        return getItem(index).isAd();
    }

    /**
     * Creates the holder for each view type. The two sticker types share one layout but bind
     * through different holders, and the ad type has its own layout.
     */
    private enum ViewType implements SelectableAdapter.ViewHolderCreator<TemplateViewHolder> {
        STICKER_BUILT_IN(R.layout.item_my_fun_sticker) {
            @Override
            public TemplateViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                final View view = inflater.inflate(layoutId, parent, false);

                return new BuiltInStickerViewHolder(view);
            }
        },
        STICKER_ONLINE(R.layout.item_my_fun_sticker) {
            @Override
            public TemplateViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                final View view = inflater.inflate(layoutId, parent, false);

                return new OnlineStickerViewHolder(view);
            }
        },
        STICKER_AD(R.layout.item_filter_room_ad_sticker) {
            @Override
            public TemplateViewHolder createView(LayoutInflater inflater, ViewGroup parent) {
                final View view = inflater.inflate(layoutId, parent, false);
                return new TemplateViewHolder.AdViewHolder(view);
            }
        }
        ;

        /**
         * Layout resource that each createView inflates.
         */
        final int layoutId;

        ViewType(int layoutId) {
            this.layoutId = layoutId;
        }
    }

    /**
     * Picks the item the camera starts with. With no cached template ids it wraps the first
     * default template, or FunStickerTemplate.DEFAULT when that list is empty; otherwise it looks
     * up the record of the first cached id. If that lookup yields null, StickerItemFactory holds a
     * null record and a null template and falls back to a built-in item for DEFAULT.
     */
    static TemplateItem defaultItem() {
        final List<Long> cachedTids = FunStickerPreferences.getCachedTids();
        final TemplateItem defaultItem;

        if (cachedTids.isEmpty()) {
            final List<FunStickerTemplate> templates = FunStickerTemplate.getDefaultTemplates();
            final FunStickerTemplate first = templates.isEmpty() ? FunStickerTemplate.DEFAULT : templates.get(0);
            final TemplateList.TemplateItemProvider factory = new StickerItemFactory(first);
            defaultItem = factory.createItem();
        } else {
            final com.renvivel.ycf.database.more.template.TemplateMetadataDao dao = MoreDatabaseProvider.getTemplateMetadataDao();
            final com.renvivel.ycf.database.more.template.StickerRecord record = dao.queryByTemplateId(cachedTids.get(0));
            final TemplateList.TemplateItemProvider factory = new StickerItemFactory(record);
            defaultItem = factory.createItem();
        }

        return defaultItem;
    }

    /**
     * The thumbnail of the default item, which the camera shows on its "my fun filters" button.
     */
    public static ListenableFuture<File> loadCoverImage(FunStickerDownloadHelper downloadHelper) {
        // Builds a fresh default item on each call and starts its thumbnail fetch through the
        // given helper.
        return defaultItem().fetchThumbnail(downloadHelper);
    }

    static List<TemplateItem> randomItemsExcluding(final List<String> excluded) {
        // Builds the full item list from the records of the cached template ids, removes items
        // whose guid is in excluded, and shuffles the copy so each call returns a new order.
        final TemplateList list = new TemplateList(buildFilterItems(loadSavedTemplates()));

        final List<TemplateItem> items = new ArrayList<>(
                FluentIterable.from(list)
                        .filter(new Predicate<TemplateItem>() {
                            @Override
                            public boolean apply(TemplateItem item) {
                                return !excluded.contains(item.getGuid());
                            }
                        }).toList());

        Collections.shuffle(items);
        return items;
    }

    private static List<com.renvivel.ycf.database.more.template.StickerRecord> loadSavedTemplates() {
        // Resolves the cached template ids to records in the same order, skipping any id with no
        // record.
        final com.renvivel.ycf.database.more.template.TemplateMetadataDao dao = MoreDatabaseProvider.getTemplateMetadataDao();
        final List<Long> cachedTids = FunStickerPreferences.getCachedTids();
        final List<com.renvivel.ycf.database.more.template.StickerRecord> items = new ArrayList<>();

        for (final long tid : cachedTids) {
            final com.renvivel.ycf.database.more.template.StickerRecord record = dao.queryByTemplateId(tid);

            if (record != null) {
                items.add(record);
            }
        }

        return items;
    }

    /**
     * Wraps a template as a DownloadedStickerItem shown with the built-in view type and tagged
     * with the IN_PLACE_DOWNLOAD source.
     */
    private static final class BuiltInItemFactory implements TemplateList.TemplateItemProvider {
        final FunStickerTemplate template;

        private BuiltInItemFactory(FunStickerTemplate template) {
            this.template = template;
        }

        @Override
        public TemplateItem createItem() {
            return new TemplateItem.DownloadedStickerItem(ViewType.STICKER_BUILT_IN.ordinal(),
                    template,
                    FunStickerInfo.Source.IN_PLACE_DOWNLOAD);
        }
    }

    /**
     * Holds either a record or a template; the constructor used leaves the other one null.
     */
    private static final class StickerItemFactory implements TemplateList.TemplateItemProvider {
        final FunStickerTemplate template;
        final com.renvivel.ycf.database.more.template.StickerRecord onlineSticker;

        private StickerItemFactory(FunStickerTemplate template) {
            this.template = template;
            this.onlineSticker = null;
        }

        private StickerItemFactory(com.renvivel.ycf.database.more.template.StickerRecord sticker) {
            this.template = null;
            this.onlineSticker = sticker;
        }

        @Override
        public TemplateItem createItem() {
            // A record wins and yields an online item; otherwise a built-in item is made from the
            // template, or from FunStickerTemplate.DEFAULT when the template is null too.
            return onlineSticker != null ?
                    new TemplateItem.OnlineStickerItem(ViewType.STICKER_ONLINE.ordinal(), onlineSticker) :
                    new TemplateItem.BuiltInStickerItem(ViewType.STICKER_BUILT_IN.ordinal(), template != null ? template : FunStickerTemplate.DEFAULT);
        }
    }

    private static final class AdItemFactory implements TemplateList.TemplateItemProvider {
        final AdConfigExtended adUtils;

        private AdItemFactory(AdConfigExtended adUtils) {
            // The config is checked against null here, so a missing one fails at construction
            // rather than when the ad is rendered.
            this.adUtils = ObjectUtils.requireNonNullWithMessage(adUtils, "adUtils should not be null");
        }

        @Override
        public TemplateItem createItem() {
            return new TemplateItem.AdItem(ViewType.STICKER_AD.ordinal(), new TemplateItem.AdItem.AdContainerCallback() {
                @Override
                public void onAdReady(ViewGroup container) {
                    // Clearing first keeps a rebound container from holding the previous ad view
                    // next to the new one.
                    container.removeAllViews();

                    PFAdViewResult result = adUtils.renderAd(AdConfigExtended.PLACEMENT,
                            container,
                            null);

                    // On success the view is added and the ad is recorded as shown for the event.
                    // On failure only an expired ad triggers a refresh, and other errors leave the
                    // container empty.
                    View ad = result.view;
                    if (ad != null) {
                        container.addView(ad);
                        YCF_MyFunFiltersEvent.setAdsShown(true);
                    } else {
                        PFAdViewResult.ViewError error = result.error;

                        if (PFAdViewResult.ViewError.AD_EXPIRED == error) {
                            adUtils.refresh();
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps records and templates to StickerItemFactory providers for TemplateList.
     */
    private static class ItemFactoryProvider implements TemplateList.TemplateItemFactory {
        @Override
        public TemplateList.TemplateItemProvider createItemFromMore(StickerRecord more) {
            return new StickerItemFactory(more);
        }

        @Override
        public TemplateList.TemplateItemProvider createItemFromTemplate(FunStickerTemplate template) {
            return new StickerItemFactory(template);
        }
    }

    /**
     * Holder for online items, with clicks disabled and extra visibility rules on top of the
     * promotion holder.
     */
    private static final class OnlineStickerViewHolder extends TemplateViewHolder.PromotionViewHolder {

        OnlineStickerViewHolder(View view) {
            super(view);
        }

        @Override
        protected boolean isClickEnabled() {
            return false;
        }

        @Override
        void bindItemWithAdapter(TemplateItem item, FunStickerBaseAdapter adapter) {
            super.bindItemWithAdapter(item, adapter);
            // The progress cover is shown for an item that is neither downloaded nor downloading.
            if (!item.isDownloaded() && !item.isDownloading()) {
                findView(R.id.downloadProgressCover).setVisibility(View.VISIBLE);
            }
            View newBadgeView = findView(R.id.newBadgeView);
            View deleteButton = findView(R.id.deleteButton);
            View highLightIcon = findView(R.id.highlightIcon);

            // A visible delete button hides the new badge and the highlight icon, so of the three
            // only the delete button stays shown.
            if (deleteButton.getVisibility() == View.VISIBLE && newBadgeView.getVisibility() == View.VISIBLE) {
                newBadgeView.setVisibility(View.GONE);
            }

            if (deleteButton.getVisibility() == View.VISIBLE && highLightIcon.getVisibility() == View.VISIBLE) {
                highLightIcon.setVisibility(View.GONE);
            }
        }
    }

    private static final class BuiltInStickerViewHolder extends TemplateViewHolder.PlainViewHolder {

        BuiltInStickerViewHolder(View view) {
            super(view);
        }

        @Override
        protected boolean isClickEnabled() {
            return false;
        }

        @Override
        void bindItemWithAdapter(TemplateItem item, FunStickerBaseAdapter adapter) {
            super.bindItemWithAdapter(item, adapter);
            // Only removable items that are neither downloaded nor downloading get the progress
            // cover.
            if (item.isRemovable() && !item.isDownloaded() && !item.isDownloading()) {
                findView(R.id.downloadProgressCover).setVisibility(View.VISIBLE);
            }
        }
    }

    public void release() {
        // Called by the activity's destroy signal as well as by the owner; pauses the ad manager
        // and stops listening for destroy.
        adManager.pause();
        activitySubscription.unsubscribe();
    }

    public void resumeAds() {
        // Counterpart to release for the ad manager only; the destroy subscription is not
        // restored.
        adManager.resume();
    }
}

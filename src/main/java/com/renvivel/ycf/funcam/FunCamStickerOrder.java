/*
 * Produces the ordered sticker list for the fun camera from online records, built-in templates, a
 * saved order kept in TryFunStickerDao, user-downloaded guids and a cached pair of placeholder
 * stickers. Builder gathers those inputs. getStickers then picks a base list, adds placeholders,
 * and resolves the remaining guids into extras that do not repeat the base. It drops every sticker
 * that is not currently available. Outside offline mode the resolved extras are written back as
 * the saved order, and placeholders are regenerated only when their expiring preference reports
 * expiry.
 */
package com.renvivel.ycf.funcam;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.cache.CacheConfig;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerDao;
import com.renvivel.ycf.funcamdatabase.funsticker.TryFunStickerDao;
import com.pf.common.cache.ExpiringPreference;
import com.pf.common.debug.NotAnError;
import com.pf.common.json.InheritedMarker;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Lists2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class FunCamStickerOrder {

    /**
     * Server-provided records: when empty, the built-in template list becomes the base, and they
     * are also the first place resolveSource looks for a guid's tid.
     */
    private List<StickerRecord> onlineRecords = new ArrayList<>();
    private List<String> userDownloadList = new ArrayList<>();
    /**
     * Guids that resolveStickers never adds as extras.
     */
    private List<String> excludedGuids = new ArrayList<>();
    /**
     * Set only through Builder.buildOffline; it skips the merge and persistence in resolveStickers
     * and disables placeholders.
     */
    private boolean offlineOnly;
    /**
     * Appended as an extra when not already in the saved or user lists; null or empty means no
     * pinned sticker.
     */
    private String pinnedGuid;

    private FunCamStickerOrder() {
    }

    /**
     * Recomputes on every call, reading the DAOs and preferences each time and, outside offline
     * mode, overwriting the saved order.
     */
    List<FunSticker> getStickers() {
        return loadStickers();
    }

    public static void deleteSticker(String guid) {
        TryFunStickerDao.getInstance().containsGuid(guid);
    }

    /**
     * Final order is extras, then base, then placeholders, all filtered for availability; passing
     * placeholders plus base to resolveStickers keeps extras from repeating their guids. Example:
     * base [n, x], placeholders [p], saved order [x, y] give extras [y] and a result of [y, n, x,
     * p] when all are available.
     */
    private List<FunSticker> loadStickers() {
        List<FunSticker> acceptedStickers;

        // With no online records the base is the full template guid list; otherwise mergeRecords
        // builds it.
        if (onlineRecords.isEmpty()) {
            acceptedStickers = getTemplateList();
        }
        else {
            acceptedStickers = mergeRecords(onlineRecords);
        }

        List<FunSticker> filters = filterPlaceholders(acceptedStickers);

        List<FunSticker> extras = resolveStickers(Lists2.concat(filters, acceptedStickers));
        return filterAvailable(new ArrayList<>(Lists2.concat(extras, acceptedStickers, filters)));
    }


    /**
     * In offline mode the extras are just the available saved order. Otherwise they are saved
     * guids, then user downloads not already saved, then the pinned guid, minus empty, excluded
     * and already accepted guids, each typed by resolveSource. Example: saved [a, b], user [b, c],
     * pinned d give [a, b, c, d]; with c excluded and a accepted, [b, d] remains.
     */
    private List<FunSticker> resolveStickers(List<FunSticker> acceptedStickers) {
        List<FunSticker> loaded = loadSavedOrder();
        List<FunSticker> results;
        // offline mode: only the saved order is used
        if (offlineOnly) {
            results = filterAvailable(loaded);
        }
        else {

            List<String> dbGuids = extractGuids(loaded);
            // Both checks only log the first empty guid they meet; empty guids are still removed
            // later by isValidGuid.
            checkUserList();
            checkDbList(dbGuids);

            // User guids keep their own order but skip any already in the saved order, so they do
            // not repeat saved guids.
            List<String> userGuids =
                userDownloadList.isEmpty() ?
                    Collections.emptyList() :
                    new ArrayList<>(Collections2.filter(userDownloadList, new Predicate<String>() {
                        @Override public boolean apply(String input) {
                            return notInDbGuids(input);
                        }

                        public boolean notInDbGuids(String input) {
                            return !dbGuids.contains(input);
                        }
                    }));

            final List<String> acceptedGuids = extractGuids(acceptedStickers);

            List<String> newGuids = new ArrayList<>(Lists2.concat(dbGuids, userGuids));
            // The pinned guid goes last, and only if not already listed.
            if (!TextUtils.isEmpty(pinnedGuid) && !newGuids.contains(pinnedGuid)) {
                newGuids.add(pinnedGuid);
            }

            Collection<String> filtered = new ArrayList<>(Collections2.filter(newGuids, new Predicate<String>() {
                @Override public boolean apply(String input) {
                    return isValidGuid(input);
                }

                public boolean isValidGuid(String input) {
                    return !TextUtils.isEmpty(input) && !excludedGuids.contains(input) && !acceptedGuids.contains(input);
                }
            }));

            List<FunSticker> stickerList = new ArrayList<>();

            // A guid with no online record, no built-in template and no downloaded entry gets a
            // null source and is dropped here.
            for (String guid : filtered) {
                StickerSource source = resolveSource(guid);
                if (source != null) {
                    switch (source.type) {
                        case ONLINE:
                            stickerList.add(StickerFactory.online(guid, source.id));
                            break;
                        case BUILTIN:
                            stickerList.add(StickerFactory.builtIn(guid));
                            break;
                        case DOWNLOADED:
                            stickerList.add(StickerFactory.downloaded(guid));
                            break;
                    }
                }
            }

            results = filterAvailable(stickerList);
            // The persisted order holds only available extras, so the next loadSavedOrder starts
            // from this list.
            saveOrder(results);
        }
        return results;
    }

    /**
     * NotAnError is passed as the throwable so the log line carries a stack trace; the break keeps
     * it to one line per call.
     */
    private void checkUserList() {
        for (String user : userDownloadList) {
            if (TextUtils.isEmpty(user)) {
                Log.e("FunCamStickerOrder", " User download list has empty guid! ", new NotAnError());
                break;
            }
        }
    }


    private void checkDbList(List<String> userGuids) {
        for (String user : userGuids) {
            if (TextUtils.isEmpty(user)) {
                Log.e("FunCamStickerOrder", " DB try list has empty guid! ", new NotAnError());
                break;
            }
        }
    }

    /**
     * Base for the online case: the single default built-in sticker, the capped online stickers,
     * then the default template stickers only when isSmallScreen is true.
     */
    private List<FunSticker> mergeRecords(List<StickerRecord> onlineRecords) {
        final boolean isSmall = isSmallScreen();
        List<FunSticker> results =
            new ArrayList<>(Lists2.concat(defaultSticker(), toStickers(onlineRecords),
                                          isSmall ? getDefaultTemplates() : Collections.<FunSticker> emptyList()));
        return results;
    }

    /**
     * No placeholders on a small screen or offline; otherwise getFilterStickers supplies up to
     * two, given the base guids as its exclusion list.
     */
    private List<FunSticker> filterPlaceholders(List<FunSticker> acceptedStickers) {
        boolean shouldMock = isSmallScreen() || offlineOnly;
        return shouldMock ? Collections.<FunSticker> emptyList() : getFilterStickers(new ArrayList<>(acceptedStickers));
    }

    /**
     * True only when Globals.getLauncherCount() returns exactly 1; this flag lowers the online cap
     * from 13 to 6, adds default templates to the base and disables placeholders.
     */
    private static boolean isSmallScreen() {
        return Globals.getLauncherCount() == 1;
    }

    /**
     * A null result from the DAO becomes an empty list, so callers never receive null.
     */
    private static List<FunSticker> loadSavedOrder() {
        List<FunSticker> generateList = TryFunStickerDao.getInstance().getTryStickers();
        return generateList == null ? Collections.<FunSticker> emptyList() : filterAvailable(generateList);
    }

    private static void saveOrder(List<FunSticker> funSticker) {
        TryFunStickerDao.getInstance().addTryStickers(funSticker);
    }

    /**
     * A one-element mutable list holding one built-in sticker, which is placed first in the
     * online-case base.
     */
    private static List<FunSticker> defaultSticker() {
        return Lists.newArrayList(StickerFactory.builtIn("171226_nutcracker_ycf"));
    }

    private static List<FunSticker> getDefaultTemplates() {
        List<String> defaultList = FunStickerTemplate.getDefaultGuids();
        List<FunSticker> list = new ArrayList<>();
        for (String d : defaultList) {
            list.add(StickerFactory.builtIn(d));
        }
        return list;
    }

    private static List<FunSticker> getTemplateList() {
        List<String> defaultList = FunStickerTemplate.getTemplateGuids();
        List<FunSticker> list = new ArrayList<>();
        for (String d : defaultList) {
            list.add(StickerFactory.builtIn(d));
        }
        return list;
    }

    /**
     * Keeps records in order up to the cap; the counter is incremented before the check, so
     * exactly maxCount are taken. Example: 20 records on a small screen give the first 6, while 4
     * records give all 4.
     */
    private static List<FunSticker> toStickers(List<StickerRecord> records) {
        List<FunSticker> list = new ArrayList<>();

        final int maxCount = isSmallScreen() ? 6 : 13;

        for (int i = 0; i < records.size();) {
            StickerRecord record = records.get(i);
            list.add(StickerFactory.online(record.getGuid(), record.getTid()));
            i++;
            if (i >= maxCount) {
                break;
            }
        }
        return list;
    }

    /**
     * When the cache has expired, up to two filter items are turned into stickers by their
     * concrete item type, filtered and stored as JSON; otherwise the stored list is read back and
     * rechecked. The argument matters only on the expired path, and items of any other type are
     * skipped.
     */
    private List<FunSticker> getFilterStickers(List<FunSticker> funSticker) {
        List<FunSticker> jsonSticker;
        if (CacheConfig.funStickerCache.isExpired()) {
            List<FunStickerBaseAdapter.TemplateItem> filterItems = MyFunFiltersAdapter.randomItemsExcluding(extractGuids(funSticker));
            //select two placeholders from filter items
            List<FunStickerBaseAdapter.TemplateItem> leftItems = new ArrayList<>(filterItems.subList(0,Math.min(filterItems.size(), 2)));
            List<FunSticker> results = new ArrayList<>();
            for (FunStickerBaseAdapter.TemplateItem item : leftItems) {
                if (item instanceof FunStickerBaseAdapter.TemplateItem.OnlineStickerItem) {
                    results.add(StickerFactory.online(item.getGuid(), ((FunStickerBaseAdapter.TemplateItem.OnlineStickerItem) item).getTid()));
                }
                else if (item instanceof FunStickerBaseAdapter.TemplateItem.BuiltInStickerItem) {
                    results.add(StickerFactory.builtIn(item.getGuid()));
                }
                else if (item instanceof FunStickerBaseAdapter.TemplateItem.DownloadedStickerItem) {
                    results.add(StickerFactory.downloaded(item.getGuid()));
                }
            }
            jsonSticker = filterAvailable(results);
            saveToPreference(CacheConfig.funStickerCache, jsonSticker);
        }
        else {
            jsonSticker = loadFromPreference(CacheConfig.funStickerCache);
        }
        return jsonSticker;
    }

    /**
     * Wraps the list in OrderPayload so Gson writes an object with a funStickers field, the shape
     * loadFromPreference reads back.
     */
    private static void saveToPreference(ExpiringPreference name, List<FunSticker> funSticker) {
        OrderPayload payload = new OrderPayload();
        payload.funStickers = funSticker;
        name.setValue(JsonUtils.gson.toJson(payload));
    }

    /**
     * Gson returns null for a null stored value, which maps to an empty list; stored stickers are
     * rechecked because availability can change after saving.
     */
    private static List<FunSticker> loadFromPreference(ExpiringPreference funStickerIndices) {
        OrderPayload payload = JsonUtils.gson.fromJson(funStickerIndices.getValue(), OrderPayload.class);
        return payload != null ? filterAvailable(payload.funStickers) : Collections.<FunSticker> emptyList();
    }

    /**
     * Returns a new list of stickers available now: online ones whose tid is in the cached tid
     * list, built-in ones the template reports available, and downloaded ones with a FunStickerDao
     * entry. The tid list is read once per call when the predicate is created. Copying the
     * filtered view runs every check immediately, and a null stickerType throws
     * NullPointerException in the switch.
     */
    private static List<FunSticker> filterAvailable(List<FunSticker> unfiltered) {
        List<FunSticker> filteredStickers = new ArrayList<>(Collections2.filter(unfiltered, new Predicate<FunSticker>() {
            @Override public boolean apply(FunSticker input) {
                return matches(input);
            }

            public boolean matches(FunSticker input) {
                boolean matches = false;
                 switch (input.stickerType) {
                     case ONLINE:
                         matches = cachedTids.contains(input.tid);
                         break;
                     case BUILTIN:
                         matches = FunStickerTemplate.isAvailable(input.guid);
                         break;
                     case DOWNLOADED:
                         matches = isDownloaded(input.guid);
                         break;
                 }
                return matches;
            }

            private final List<Long> cachedTids = FunStickerPreferences.getCachedTids();

            private boolean isDownloaded(String guid) {
                return FunStickerDao.getInstance().getInfoByGuid(guid) != null;
            }
        }));
        return filteredStickers;
    }

    /**
     * Keeps the input order; FluentIterable.toList builds an ImmutableList, which rejects null
     * elements, so a sticker with a null guid makes this throw.
     */
    private static List<String> extractGuids(List<FunSticker> sticker) {
        return FluentIterable.from(sticker).transform(new Function<FunSticker, String>() {
            @Override public String apply(FunSticker fs) {
                return extractGuid(fs);
            }

            public String extractGuid(FunSticker input) {
                return input.guid;
            }
        }).toList();
    }


    /**
     * Gson wrapper for the placeholder list stored in the expiring preference.
     */
    @InheritedMarker
    private static final class OrderPayload {
        private List<FunSticker> funStickers = new ArrayList<>();
    }

    /**
     * The first online record with a matching guid wins and supplies its tid. Otherwise built-in
     * takes precedence over downloaded, both with tid -1. Null records are skipped, and null is
     * returned when no source knows the guid.
     */
    private StickerSource resolveSource(String guid) {
        StickerSource source = null;

        for (StickerRecord record : onlineRecords) {
            if (record != null && guid.equals(record.getGuid())) {
                source = new StickerSource(FunSticker.StickerType.ONLINE, record.getTid());
                return source;
            }
        }

        if (FunStickerTemplate.isBuiltIn(guid)) {
            source = new StickerSource(FunSticker.StickerType.BUILTIN, -1);
        }
        else if (FunStickerDao.getInstance().getInfoByGuid(guid) != null) {
            source = new StickerSource(FunSticker.StickerType.DOWNLOADED, -1);
        }

        return source;
    }

    /**
     * Pairs a resolved sticker type with the tid used when the type is ONLINE.
     */
    private final class StickerSource {
        final FunSticker.StickerType type;
        final long id;

        StickerSource(FunSticker.StickerType type, long id) {
            this.type = type;
            this.id = id;
        }
    }

    /**
     * Sticker value kept in the saved order and the preference; equality and hash use only guid,
     * so stickers with the same guid but a different type or tid count as equal.
     */
    @InheritedMarker
    public static final class FunSticker {
        private static final FunSticker EMPTY = new FunSticker();

        @javax.annotation.concurrent.Immutable
        public enum StickerType {
            BUILTIN, ONLINE, DOWNLOADED
        }

        String guid;
        long tid;
        StickerType stickerType;

        @Override
        public int hashCode() {
            return Objects.hashCode(guid);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FunSticker) {
                FunSticker fs = (FunSticker) o;
                return Objects.equal(guid, fs.guid);
            }

            return false;
        }

        /**
         * ContentValues row holding the guid plus the whole sticker serialized by Gson under
         * "source".
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("guid", guid);
            cv.put("source", JsonUtils.gson.toJson(this));
            return cv;
        }

        public String getGuid() {
            return guid;
        }

        public long getTid() {
            return tid;
        }

        public StickerType getStickerType() {
            return stickerType;
        }
    }

    public static final class StickerFactory {

        public static FunSticker builtIn(String guid) {
            FunSticker sticker = new FunSticker();
            sticker.guid = guid;
            sticker.stickerType = FunSticker.StickerType.BUILTIN;
            return sticker;
        }

        public static FunSticker online(String guid, long tid) {
            FunSticker sticker = new FunSticker();
            sticker.guid = guid;
            sticker.tid = tid;
            sticker.stickerType = FunSticker.StickerType.ONLINE;
            return sticker;
        }

        static FunSticker downloaded(String guid) {
            FunSticker sticker = new FunSticker();
            sticker.guid = guid;
            sticker.stickerType = FunSticker.StickerType.DOWNLOADED;
            return sticker;
        }
    }

    /**
     * List setters append rather than replace and ignore null, so repeated calls accumulate.
     */
    public static final class Builder {

        private List<StickerRecord> records = new ArrayList<>();
        private List<String> userDownloads = new ArrayList<>();
        private List<String> excludedGuids = new ArrayList<>();
        private boolean offlineOnly;
        private String pinnedGuid = "";

        public Builder() {
        }

        public Builder withRecords(List<StickerRecord> sticks) {
            if (sticks != null) {
                this.records.addAll(sticks);
            }
            return this;
        }

        public Builder withUserDownloads(List<String> userDownloads) {
            if (userDownloads != null) {
                this.userDownloads.addAll(userDownloads);
            }

            return this;
        }

        public Builder withExcluded(List<String> excludedGuids) {
            if (excludedGuids != null) {
                this.excludedGuids.addAll(excludedGuids);
            }
            return this;
        }

        /**
         * Null is accepted and treated like an empty guid later.
         */
        public Builder withPinned(String pinnedGuid) {
            this.pinnedGuid = pinnedGuid;
            return this;
        }

        public FunCamStickerOrder build() {
            return buildOrder();
        }

        /**
         * Clears records and sets offlineOnly on this builder itself, so a later build() on the
         * same builder is also offline with no records.
         */
        public FunCamStickerOrder buildOffline() {
            records = new ArrayList<>();
            offlineOnly = true;
            return buildOrder();
        }

        /**
         * Copies the builder's lists into the new order, so later builder changes do not reach an
         * order already built.
         */
        private FunCamStickerOrder buildOrder() {
            FunCamStickerOrder order = new FunCamStickerOrder();
            order.onlineRecords.addAll(this.records);
            order.userDownloadList.addAll(this.userDownloads);
            order.excludedGuids.addAll(this.excludedGuids);
            order.offlineOnly = this.offlineOnly;
            order.pinnedGuid = this.pinnedGuid;
            return order;
        }
    }
}

/*
 * Keeps the sticker settings in one named preferences store and exposes them through static
 * methods on an enum that has no constants. Cached template ids are saved as a single comma-joined
 * string under one key. Deleted guids are saved as a string set. The rest are flags, a failure
 * counter and a version number. Each getter passes its own default, so it works before anything
 * has been written.
 */
package com.renvivel.ycf.funcam;

import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.base.Splitter;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.renvivel.ycf.Globals;
import com.pf.common.utility.Log;
import com.pf.common.utility.NamedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum FunStickerPreferences {
    ;

    private static final NamedPreferences preferences = new NamedPreferences(Globals.getInstance(), "YOUCAMFUN_STICKER_SETTING");

    /**
     * The null default makes this a presence check, so a list stored empty by setCachedTids (an
     * empty string) still counts as set.
     */
    public static boolean isCachedTidsSet() {
        return preferences.getString("CACHED_TIDS_16TO9", null) != null;
    }

    /**
     * Null elements are skipped, so [3, null, 7] is stored as "3,7". An empty iterable stores "".
     */
    public static void setCachedTids(Iterable<Long> tids) {
        final String tidsString = Joiner.on(",").skipNulls().join(tids);
        Log.info("FunStickerPreferences", "setCachedTids=" + tidsString);
        preferences.putString("CACHED_TIDS_16TO9", tidsString);
    }

    public static List<Long> getCachedTids() {
        // A missing key reads as "", which splits to nothing, so the result is an empty list
        // rather than an error.
        final String value = preferences.getString("CACHED_TIDS_16TO9", "");

        // Pieces are trimmed and empty ones dropped, so " 3,,7 " gives [3, 7]. The returned list
        // is immutable.
        final ImmutableList<Long> list = FluentIterable.from(
                Splitter.on(',').trimResults().omitEmptyStrings().split(value)).transform(
                new Function<String, Long>() {
                    @Override
                    public Long apply(String input) {
                        // An entry that does not parse is logged and mapped to null, and the
                        // notNull filter then removes it. So "3,x,7" yields [3, 7] instead of
                        // failing the whole read.
                        try {
                            return Long.parseLong(input);
                        } catch (Throwable e) {
                            Log.warn("FunStickerPreferences", "getCachedTids input=" + input, e);
                        }
                        return null;
                    }
                }).filter(Predicates.notNull()).toList();

        Log.info("FunStickerPreferences", "getCachedTids=" + list);
        return list;
    }

    public static void clearCachedTids() {
        preferences.remove("CACHED_TIDS_16TO9");
    }

    public static void setStatusLastModifiedDate(long date) {
        preferences.putLong("STATUS_LAST_MODIFIED_DATE_16TO9", date);
    }

    public static long getStatusLastModifiedDate() {
        return preferences.getLong("STATUS_LAST_MODIFIED_DATE_16TO9", 0L);
    }

    public static void addEverDeletedGuid(String guid) {
        // Builds a new HashSet from the stored set with nulls removed and adds to that, so the set
        // returned by the store is not modified in place. A null or empty guid is not added, but
        // the set is still written back.
        final Set<String> guids = new HashSet<String>(Collections2.filter(getEverDeletedGuids(), Predicates.notNull()));
        if (!TextUtils.isEmpty(guid)) {
            guids.add(guid);
        }
        preferences.putStringSet("EVER_DELETED_GUIDS", guids);
    }

    public static Set<String> getEverDeletedGuids() {
        return preferences.getStringSet("EVER_DELETED_GUIDS", Collections.<String>emptySet());
    }

    public static void markFunStickerTemplateCopied() {
        preferences.putBoolean("HAD_COPIED_FUN_STICKER_TEMPLATE_1_4_2", true);
    }

    /**
     * Stays true until markFunStickerTemplateCopied has stored the flag.
     */
    public static boolean needsFunStickerTemplateCopy() {
        return !preferences.getBoolean("HAD_COPIED_FUN_STICKER_TEMPLATE_1_4_2", false);
    }

    public static boolean isNewBadgeClearedForNewUser() {
        return preferences.getBoolean("CLEAR_NEW_BADGE_FOR_NEW_USER", false);
    }

    public static void setClearNewBadgeForNewUser() {
        preferences.putBoolean("CLEAR_NEW_BADGE_FOR_NEW_USER", true);
    }

    public static long getDownloadFailedCount() {
        return preferences.getLong("DOWNLOAD_FAILED_COUNT", 0L);
    }

    public static void incrementDownloadFailedCount() {
        // Reads the current count, which is 0 if absent, and stores that value plus one.
        preferences.putLong("DOWNLOAD_FAILED_COUNT", getDownloadFailedCount() + 1);
    }

    public static int getStickerTemplateSupportedVersion() {
        return preferences.getInt("STICKER_TEMPLATE_SUPPORTED_VERSION", 0);
    }

    public static void setStickerTemplateSupportedVersion(int version) {
        preferences.putInt("STICKER_TEMPLATE_SUPPORTED_VERSION", version);
    }
}

/*
 * Holds one sticker's stored fields as an immutable value built through Builder, and turns them
 * into ContentValues for the FunStickerInfo table. The constructor rejects a null guid, source,
 * folder or categories. It copies categories into an immutable set, so later changes to the
 * builder's set never reach the built object. toContentValues leaves categories out; FunStickerDao
 * writes them to their own table.
 */
package com.renvivel.ycf.funcamdatabase.funsticker;

import android.content.ContentValues;

import com.google.common.collect.ImmutableSet;
import com.pf.common.objects.ObjectUtils;

import java.util.Set;

import javax.annotation.Nonnull;

public final class FunStickerInfo {

    public enum  Source
    {
        /**
         * databaseText is the string written to and read from the source column.
         */
        BUILT_IN("BUILT_IN"), IN_PLACE_DOWNLOAD("IN_PLACE_DOWNLOAD"), ONLINE("ONLINE");

        final String databaseText;
        Source(@Nonnull String text) {
            this.databaseText = text;
        }

        /**
         * Maps stored text back to a Source; text that matches no constant, including null, falls
         * back to BUILT_IN.
         */
        static Source fromDatabaseText(@Nonnull String text) {
            for (Source source : values()) {
                if (source.databaseText.equals(text))
                    return source;
            }
            return BUILT_IN;
        }
    }

    @Nonnull
    private final String guid;
    private final int version;
    @Nonnull
    private final Source source;
    @Nonnull
    private final String folder;
    @Nonnull
    private final Set<String> categories;

    private FunStickerInfo(Builder builder) {
        guid = ObjectUtils.requireNonNullWithMessage(builder.guid, "guid == null");
        // version is the only field without a check; if it is never set it stays 0.
        version = builder.version;
        source = ObjectUtils.requireNonNullWithMessage(builder.source, "source == null");
        folder = ObjectUtils.requireNonNullWithMessage(builder.folder, "folder == null");
        // ImmutableSet.copyOf also throws if the set holds a null element.
        categories = ImmutableSet.copyOf(ObjectUtils.requireNonNullWithMessage(builder.categories, "categories == null"));
    }

    @Nonnull
    public String getGuid() {
        return guid;
    }

    public int getVersion() {
        return version;
    }

    @Nonnull
    public Source getSource() {
        return source;
    }

    @Nonnull
    public String getFolder() {
        return folder;
    }

    @Nonnull
    public Set<String> getCategories() {
        return categories;
    }

    @Override
    public String toString() {
        return "FunStickerInfo [guid='" + guid + "', version=" + version + ", source=" + source + ", folder='" + folder
                + "', categories=" + categories + ']';
    }

    /**
     * Fills only the four info columns; source is stored as its databaseText, so ONLINE is stored
     * as "ONLINE".
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(FunStickerDao.InfoColumns.GUID, getGuid());
        values.put(FunStickerDao.InfoColumns.VERSION, getVersion());
        values.put(FunStickerDao.InfoColumns.SOURCE, getSource().databaseText);
        values.put(FunStickerDao.InfoColumns.FOLDER, getFolder());
        return values;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each setter returns the builder for chaining; the required-field checks run in build, so a
     * missing field throws there and not in its setter.
     */
    public static final class Builder {
        private String guid;
        private int version;
        private Source source;
        private String folder;
        private Set<String> categories;

        public Builder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder setVersion(int version) {
            this.version = version;
            return this;
        }

        public Builder setSource(Source source) {
            this.source = source;
            return this;
        }

        public Builder setFolder(@Nonnull String folder) {
            this.folder = folder;
            return this;
        }

        public Builder setCategories(Set<String> categories) {
            this.categories = categories;
            return this;
        }

        public FunStickerInfo build() {
            return new FunStickerInfo(this);
        }
    }
}

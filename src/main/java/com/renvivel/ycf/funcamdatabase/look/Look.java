/*
 * Immutable model of one LookInfo row, built through the nested Builder, whose only required value
 * is the guid. toContentValues maps the ten fields to LookInfo columns for LookDao to insert.
 * fromCursor reads the same ten columns back by name and passes them through the Builder. The
 * downloaded flag goes to the IsNew column as 1 or 0 and is read back as true for any nonzero
 * value.
 */
package com.renvivel.ycf.funcamdatabase.look;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of LookInfo: a look (a preset of makeup effects).
 */
public final class Look {
    /**
     * Table name that LookDao uses for its insert, query and delete calls.
     */
    public static final String TABLE = "LookInfo";

    private final String guid;
    /**
     * Stored in the Version column as a number; fromCursor reads it back with getFloat.
     */
    private final float version;
    private final String name;
    private final String description;
    private final String thumbnail;
    private final String previewImage;
    private final String sourceType;
    private final String supportedMode;
    private final boolean downloaded;
    private final String extra;

    /**
     * Copies every builder field into final fields, so builder calls made after build do not
     * change an already built Look.
     */
    private Look(Builder builder) {
        guid = builder.guid;
        version = builder.version;
        name = builder.name;
        description = builder.description;
        thumbnail = builder.thumbnail;
        previewImage = builder.previewImage;
        sourceType = builder.sourceType;
        supportedMode = builder.supportedMode;
        downloaded = builder.downloaded;
        extra = builder.extra;
    }

    public String getGuid() {
        return guid;
    }

    public float getVersion() {
        return version;
    }

    /** The LocalizedString JSON of the look's name. */
    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSupportedMode() {
        return supportedMode;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("Version", version);
        values.put("Name", name);
        values.put("Description", description);
        values.put("ThumbImage", thumbnail);
        values.put("PreviewImage", previewImage);
        // sourceType goes to the Source column, which LookDao.listBySources filters on.
        values.put("Source", sourceType);
        values.put("SupportMode", supportedMode);
        // The boolean is stored as an integer, true as 1 and false as 0. fromCursor tests for
        // nonzero, so a stored 2 would also read as downloaded.
        values.put("IsNew", downloaded ? 1 : 0);
        values.put("ExtraData", extra);
        return values;
    }

    /**
     * The column names here must match those in toContentValues. getColumnIndexOrThrow throws
     * IllegalArgumentException for a missing column, so a table without, for example, IsNew fails
     * on the first row read.
     */
    public static Look fromCursor(Cursor cursor) {
        return new Builder(cursor.getString(cursor.getColumnIndexOrThrow("GUID")))
                .version(cursor.getFloat(cursor.getColumnIndexOrThrow("Version")))
                .name(cursor.getString(cursor.getColumnIndexOrThrow("Name")))
                .description(cursor.getString(cursor.getColumnIndexOrThrow("Description")))
                .thumbnail(cursor.getString(cursor.getColumnIndexOrThrow("ThumbImage")))
                .previewImage(cursor.getString(cursor.getColumnIndexOrThrow("PreviewImage")))
                .sourceType(cursor.getString(cursor.getColumnIndexOrThrow("Source")))
                .supportedMode(cursor.getString(cursor.getColumnIndexOrThrow("SupportMode")))
                .downloaded(cursor.getInt(cursor.getColumnIndexOrThrow("IsNew")) != 0)
                .extra(cursor.getString(cursor.getColumnIndexOrThrow("ExtraData")))
                .build();
    }

    /**
     * Collects the fields of a Look; fields that are never set stay null, 0 or false. Each setter
     * returns the builder for chaining. build may be called more than once, and each call gives a
     * new Look with the values set so far.
     */
    public static final class Builder {
        private final String guid;
        private float version;
        private String name;
        private String description;
        private String thumbnail;
        private String previewImage;
        private String sourceType;
        private String supportedMode;
        private boolean downloaded;
        private String extra;

        /**
         * The guid is the only value required up front; it is written to the GUID column, which
         * LookDao.find looks up.
         */
        public Builder(String guid) {
            this.guid = guid;
        }

        public Builder version(float version) {
            this.version = version;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder thumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public Builder previewImage(String previewImage) {
            this.previewImage = previewImage;
            return this;
        }

        public Builder sourceType(String sourceType) {
            this.sourceType = sourceType;
            return this;
        }

        public Builder supportedMode(String supportedMode) {
            this.supportedMode = supportedMode;
            return this;
        }

        public Builder downloaded(boolean downloaded) {
            this.downloaded = downloaded;
            return this;
        }

        public Builder extra(String extra) {
            this.extra = extra;
            return this;
        }

        public Look build() {
            return new Look(this);
        }
    }
}

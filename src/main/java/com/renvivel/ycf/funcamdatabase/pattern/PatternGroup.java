/*
 * Maps one pattern row between an immutable PatternGroup and SQLite: toContentValues builds the
 * values for an insert, and fromCursor rebuilds the object from the cursor's current row. Several
 * fields go to columns under other names, so the two methods must be changed together; _id is not
 * written and is left to the table.
 */
package com.renvivel.ycf.funcamdatabase.pattern;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of PatternInfo: a pattern (a makeup shape with its masks). ExtraData is the JSON of the
 * group attributes (lipstick_type, eyebrow_mode); ExtStr1 is the default color.
 */
public final class PatternGroup {
    public static final String TABLE = "PatternInfo";

    /**
     * guid and type are the values GroupDao searches on, through the GUID and PatternType columns.
     */
    private final String guid;
    private final String type;
    private final String name;
    private final String thumbnail;
    private final String source;
    private final String supportMode;
    private final float version;
    private final boolean isNew;
    private final String skuGuid;
    /**
     * Kept as the raw JSON text; nothing in this class parses it.
     */
    private final String extraData;
    /**
     * Stored in the ExtStr1 column.
     */
    private final String defaultColor;
    private final String textureSupportedMode;

    public PatternGroup(String guid, String type, String name, String thumbnail, String source, String supportMode,
                        float version, boolean isNew, String skuGuid, String extraData, String defaultColor,
                        String textureSupportedMode) {
        this.guid = guid;
        this.type = type;
        this.name = name;
        this.thumbnail = thumbnail;
        this.source = source;
        this.supportMode = supportMode;
        this.version = version;
        this.isNew = isNew;
        this.skuGuid = skuGuid;
        this.extraData = extraData;
        this.defaultColor = defaultColor;
        this.textureSupportedMode = textureSupportedMode;
    }

    public String getGuid() {
        return guid;
    }

    public String getSource() {
        return source;
    }

    public String getSupportMode() {
        return supportMode;
    }

    public String getExtraData() {
        return extraData;
    }

    public String getTextureSupportedMode() {
        return textureSupportedMode;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("PatternType", type);
        values.put("Name", name);
        // The thumbnail field goes to ThumbPath, the key fromCursor reads back.
        values.put("ThumbPath", thumbnail);
        values.put("Source", source);
        values.put("SupportMode", supportMode);
        values.put("Version", version);
        // The flag is written as 1 or 0 under IsNew, and fromCursor turns any nonzero value back
        // into true.
        values.put("IsNew", isNew ? 1 : 0);
        values.put("SkuGUID", skuGuid);
        values.put("ExtraData", extraData);
        values.put("ExtStr1", defaultColor);
        // Stored under the same name; getTextureSupportedMode hands it out as read, with no
        // default for null.
        values.put("TextureSupportedMode", textureSupportedMode);
        return values;
    }

    /**
     * Reads without moving the cursor; each column is looked up by name, so a name missing from
     * the query makes getColumnIndexOrThrow throw IllegalArgumentException. Version comes back
     * through getFloat.
     */
    public static PatternGroup fromCursor(Cursor cursor) {
        return new PatternGroup(cursor.getString(cursor.getColumnIndexOrThrow("GUID")),
                cursor.getString(cursor.getColumnIndexOrThrow("PatternType")),
                cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                cursor.getString(cursor.getColumnIndexOrThrow("ThumbPath")),
                cursor.getString(cursor.getColumnIndexOrThrow("Source")),
                cursor.getString(cursor.getColumnIndexOrThrow("SupportMode")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("Version")),
                cursor.getInt(cursor.getColumnIndexOrThrow("IsNew")) != 0,
                cursor.getString(cursor.getColumnIndexOrThrow("SkuGUID")),
                cursor.getString(cursor.getColumnIndexOrThrow("ExtraData")),
                cursor.getString(cursor.getColumnIndexOrThrow("ExtStr1")),
                cursor.getString(cursor.getColumnIndexOrThrow("TextureSupportedMode")));
    }
}

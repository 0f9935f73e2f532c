/*
 * Maps one tattoo mask row between an immutable TattooMask and SQLite; toContentValues and
 * fromCursor must use the same column keys, which differ from the field names.
 */
package com.renvivel.ycf.funcamdatabase.tattoo;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of TattooMaskInfo: a tattoo mask image of a pattern, in its order, with its attributes
 * as JSON in ExtraData.
 */
public final class TattooMask {
    public static final String TABLE = "TattooMaskInfo";

    private final String patternId;
    /**
     * Kept as a string, so comparing it as text puts "10" before "2".
     */
    private final String order;
    private final String path;
    private final String extraData;
    private final String ext1;
    private final String ext2;

    public TattooMask(String patternId, String order, String path, String extraData, String ext1, String ext2) {
        this.patternId = patternId;
        this.order = order;
        this.path = path;
        this.extraData = extraData;
        this.ext1 = ext1;
        this.ext2 = ext2;
    }

    public String getOrder() {
        return order;
    }

    public String getPath() {
        return path;
    }

    public String getExtraData() {
        return extraData;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("PatternId", patternId);
        values.put("TattooMaskOrder", order);
        // Key spelt exactly as the column it writes; fromCursor reads the same key, so both must
        // change together.
        values.put("TattoMaskPath", path);
        values.put("ExtraData", extraData);
        // This table uses Ext_1 and Ext_2 with an underscore, unlike the Ext1 and Ext2 of the
        // palette table.
        values.put("Ext_1", ext1);
        values.put("Ext_2", ext2);
        return values;
    }

    /**
     * Reads the current row without moving the cursor; a key missing from the query makes
     * getColumnIndexOrThrow throw.
     */
    public static TattooMask fromCursor(Cursor cursor) {
        return new TattooMask(cursor.getString(cursor.getColumnIndexOrThrow("PatternId")),
                cursor.getString(cursor.getColumnIndexOrThrow("TattooMaskOrder")),
                cursor.getString(cursor.getColumnIndexOrThrow("TattoMaskPath")),
                cursor.getString(cursor.getColumnIndexOrThrow("ExtraData")),
                cursor.getString(cursor.getColumnIndexOrThrow("Ext_1")),
                cursor.getString(cursor.getColumnIndexOrThrow("Ext_2")));
    }
}

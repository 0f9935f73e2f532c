/*
 * Maps one palette row between an immutable Palette and SQLite: toContentValues builds the values
 * for an insert, and fromCursor rebuilds an object from the cursor's current row, so both must use
 * the same column names. _id is not written and is left to the table.
 */
package com.renvivel.ycf.funcamdatabase.palette;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of PaletteInfo: a palette, its color group (ColorSetGUID) and its place in the list.
 * ExtraData holds the pattern type (the template tag) the palette belongs to.
 */
public final class Palette {
    public static final String TABLE = "PaletteInfo";

    private final String guid;
    private final String colorGroupId;
    private final int colorCount;
    private final String name;
    private final String thumbnail;
    private final String source;
    private final float version;
    private final int order;
    private final boolean isNew;
    private final String skuGuid;
    /**
     * Stored in the ExtraData column, not in a column named after the field.
     */
    private final String type;
    private final String ext1;
    private final String ext2;

    public Palette(String guid, String colorGroupId, int colorCount, String name, String thumbnail, String source,
                   float version, int order, boolean isNew, String skuGuid, String type, String ext1, String ext2) {
        this.guid = guid;
        this.colorGroupId = colorGroupId;
        this.colorCount = colorCount;
        this.name = name;
        this.thumbnail = thumbnail;
        this.source = source;
        this.version = version;
        this.order = order;
        this.isNew = isNew;
        this.skuGuid = skuGuid;
        this.type = type;
        this.ext1 = ext1;
        this.ext2 = ext2;
    }

    public String getGuid() {
        return guid;
    }

    public String getColorGroupId() {
        return colorGroupId;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("ColorSetGUID", colorGroupId);
        // ColorCount and PaletteOrder are written as text and read back with getInt, which relies
        // on SQLite converting numeric text, so "12" reads as 12.
        values.put("ColorCount", String.valueOf(colorCount));
        values.put("Name", name);
        values.put("Thumbnail", thumbnail);
        values.put("Source", source);
        // Written as a Float and read back with getFloat.
        values.put("Version", version);
        values.put("PaletteOrder", String.valueOf(order));
        // The flag is stored as 1 or 0, and fromCursor turns any nonzero value back into true, so
        // true goes out as 1 and comes back true.
        values.put("isNew", isNew ? 1 : 0);
        values.put("SkuGUID", skuGuid);
        values.put("ExtraData", type);
        values.put("Ext1", ext1);
        values.put("Ext2", ext2);
        return values;
    }

    /**
     * Reads the row the cursor is on and does not move the cursor; getColumnIndexOrThrow throws
     * IllegalArgumentException if a column is missing from the query.
     */
    public static Palette fromCursor(Cursor cursor) {
        return new Palette(cursor.getString(cursor.getColumnIndexOrThrow("GUID")),
                cursor.getString(cursor.getColumnIndexOrThrow("ColorSetGUID")),
                cursor.getInt(cursor.getColumnIndexOrThrow("ColorCount")),
                cursor.getString(cursor.getColumnIndexOrThrow("Name")),
                cursor.getString(cursor.getColumnIndexOrThrow("Thumbnail")),
                cursor.getString(cursor.getColumnIndexOrThrow("Source")),
                cursor.getFloat(cursor.getColumnIndexOrThrow("Version")),
                cursor.getInt(cursor.getColumnIndexOrThrow("PaletteOrder")),
                cursor.getInt(cursor.getColumnIndexOrThrow("isNew")) != 0,
                cursor.getString(cursor.getColumnIndexOrThrow("SkuGUID")),
                cursor.getString(cursor.getColumnIndexOrThrow("ExtraData")),
                cursor.getString(cursor.getColumnIndexOrThrow("Ext1")),
                cursor.getString(cursor.getColumnIndexOrThrow("Ext2")));
    }
}

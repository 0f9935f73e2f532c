/*
 * Holds one ColorInfo row and converts it both ways: toContentValues maps each field to its column
 * for inserting, and fromCursor reads the same eight columns back by name into a new item. Every
 * item is built through the constructor, so a null guid becomes an empty string both for items
 * built in code and for rows read with a null Ext_1.
 */
package com.renvivel.ycf.funcamdatabase.color;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of ColorInfo: a color of a color group (Set_GUID). The color value (ExtraData) is the
 * JSON of UIDataType.ColorValue.Data; Ext_1 holds the color's own guid.
 */
public final class ColorItem {
    /**
     * Table name that ColorDao uses for its insert, query and delete calls.
     */
    public static final String TABLE = "ColorInfo";

    private final String colorGroupId;
    private final String type;
    private final String color;
    private final String intensity;
    private final String source;
    private final String colorValue;
    private final String guid;
    private final String ext2;

    public ColorItem(String colorGroupId, String type, String color, String intensity, String source,
                     String colorValue, String guid, String ext2) {
        this.colorGroupId = colorGroupId;
        this.type = type;
        this.color = color;
        this.intensity = intensity;
        this.source = source;
        this.colorValue = colorValue;
        // Keeps guid non-null: a null argument is stored as an empty string, and that empty string
        // is what toContentValues later writes to Ext_1.
        this.guid = guid != null ? guid : "";
        this.ext2 = ext2;
    }

    public String getColorGroupId() {
        return colorGroupId;
    }

    public String getColor() {
        return color;
    }

    public String getIntensity() {
        return intensity;
    }

    public String getColorValue() {
        return colorValue;
    }

    public String getGuid() {
        return guid;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("Set_GUID", colorGroupId);
        values.put("PatternType", type);
        values.put("Color", color);
        values.put("Intensity", intensity);
        values.put("Source", source);
        values.put("ExtraData", colorValue);
        // Ext_1 carries the guid, which the constructor has already turned from null into an empty
        // string.
        values.put("Ext_1", guid);
        values.put("Ext_2", ext2);
        return values;
    }

    public static ColorItem fromCursor(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the
        // table must have all eight columns. The arguments follow the constructor order, which
        // pairs Ext_1 with guid and Ext_2 with ext2.
        return new ColorItem(cursor.getString(cursor.getColumnIndexOrThrow("Set_GUID")),
                cursor.getString(cursor.getColumnIndexOrThrow("PatternType")),
                cursor.getString(cursor.getColumnIndexOrThrow("Color")),
                cursor.getString(cursor.getColumnIndexOrThrow("Intensity")),
                cursor.getString(cursor.getColumnIndexOrThrow("Source")),
                cursor.getString(cursor.getColumnIndexOrThrow("ExtraData")),
                cursor.getString(cursor.getColumnIndexOrThrow("Ext_1")),
                cursor.getString(cursor.getColumnIndexOrThrow("Ext_2")));
    }
}

/*
 * Immutable model of one MaskInfo row. The constructor takes all eight values, toContentValues
 * maps each field to its column for inserting, and fromCursor reads the same eight columns by name
 * into a new Mask. The thumbnail and the color group use the generic Ext_1 and Ext_2 columns, so
 * those two names must stay paired the same way in both methods.
 */
package com.renvivel.ycf.funcamdatabase.mask;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of MaskInfo: a mask image of a pattern, in its order. ExtraData is the JSON of the
 * mask's attributes (position, eye and brow anchors ...); Ext_1 is a thumbnail and Ext_2 the color
 * group of a colored mask.
 */
public final class Mask {
    /**
     * Name of the table that each Mask row belongs to.
     */
    public static final String TABLE = "MaskInfo";

    private final String patternId;
    private final String order;
    private final String path;
    private final String extraData;
    private final String thumbnail;
    /**
     * Written to Ext_2 but not exposed by a getter, so it can only be read from the table, not
     * from a Mask object.
     */
    private final String colorGroupId;
    private final String obbPath;
    private final String occluderPath;

    public Mask(String patternId, String order, String path, String extraData, String thumbnail,
                String colorGroupId, String obbPath, String occluderPath) {
        this.patternId = patternId;
        this.order = order;
        this.path = path;
        this.extraData = extraData;
        this.thumbnail = thumbnail;
        this.colorGroupId = colorGroupId;
        this.obbPath = obbPath;
        this.occluderPath = occluderPath;
    }

    public String getPatternId() {
        return patternId;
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

    public String getThumbnail() {
        return thumbnail;
    }

    public String getObbPath() {
        return obbPath;
    }

    public String getOccluderPath() {
        return occluderPath;
    }

    /**
     * Each value is keyed by its column name, so the order of the puts does not matter. ExtraData
     * receives the attributes JSON unchanged, as text.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("PatternId", patternId);
        values.put("MaskOrder", order);
        values.put("MaskPath", path);
        values.put("ExtraData", extraData);
        values.put("Ext_1", thumbnail);
        values.put("Ext_2", colorGroupId);
        values.put("ObbPath", obbPath);
        values.put("OccluderPath", occluderPath);
        return values;
    }

    /**
     * The arguments follow the constructor order, so Ext_1 feeds thumbnail and Ext_2 feeds
     * colorGroupId. getColumnIndexOrThrow throws IllegalArgumentException if any of the eight
     * columns is absent.
     */
    public static Mask fromCursor(Cursor cursor) {
        return new Mask(cursor.getString(cursor.getColumnIndexOrThrow("PatternId")),
                cursor.getString(cursor.getColumnIndexOrThrow("MaskOrder")),
                cursor.getString(cursor.getColumnIndexOrThrow("MaskPath")),
                cursor.getString(cursor.getColumnIndexOrThrow("ExtraData")),
                cursor.getString(cursor.getColumnIndexOrThrow("Ext_1")),
                cursor.getString(cursor.getColumnIndexOrThrow("Ext_2")),
                cursor.getString(cursor.getColumnIndexOrThrow("ObbPath")),
                cursor.getString(cursor.getColumnIndexOrThrow("OccluderPath")));
    }
}

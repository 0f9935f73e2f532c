/*
 * Turns one style row into ContentValues for an insert; the class has no reading method, and its
 * two named values live in the generic Ext1 and Ext2 columns.
 */
package com.renvivel.ycf.funcamdatabase.style;

import android.content.ContentValues;

/**
 * One row of StyleInfo: a blush/eye-shadow style (Ext1 inner ratio, Ext2 feather strength).
 */
public final class Style {
    public static final String TABLE = "StyleInfo";

    private final String guid;
    private final String extraData;
    /**
     * Kept as text and written to Ext1; featherStrength goes to Ext2.
     */
    private final String innerRatio;
    private final String featherStrength;
    private final String ext3;
    private final String ext4;
    private final String ext5;

    public Style(String guid, String extraData, String innerRatio, String featherStrength, String ext3, String ext4, String ext5) {
        this.guid = guid;
        this.extraData = extraData;
        this.innerRatio = innerRatio;
        this.featherStrength = featherStrength;
        this.ext3 = ext3;
        this.ext4 = ext4;
        this.ext5 = ext5;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Only these seven columns are written; _id is left to the table.
        values.put("GUID", guid);
        values.put("ExtraData", extraData);
        values.put("Ext1", innerRatio);
        values.put("Ext2", featherStrength);
        values.put("Ext3", ext3);
        values.put("Ext4", ext4);
        values.put("Ext5", ext5);
        return values;
    }

}

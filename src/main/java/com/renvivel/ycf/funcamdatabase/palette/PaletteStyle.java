/*
 * Maps one palette-style row, linking a palette GUID to a style GUID with three drawing values,
 * between an immutable object and SQLite; toContentValues and fromCursor must agree on the
 * snake_case column names.
 */
package com.renvivel.ycf.funcamdatabase.palette;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of PaletteStyleInfo: a style that a palette can be drawn with.
 */
public final class PaletteStyle {
    public static final String TABLE = "PaletteStyleInfo";

    private final String paletteGuid;
    private final String styleGuid;
    private final int innerRatio;
    private final int featherStrength;
    private final int intensity;

    public PaletteStyle(String paletteGuid, String styleGuid, int innerRatio, int featherStrength, int intensity) {
        this.paletteGuid = paletteGuid;
        this.styleGuid = styleGuid;
        this.innerRatio = innerRatio;
        this.featherStrength = featherStrength;
        this.intensity = intensity;
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("palette_guid", paletteGuid);
        values.put("style_guid", styleGuid);
        // The three numbers are written as text and read back with getInt in fromCursor, relying
        // on SQLite to convert them, so 40 goes out as "40" and returns 40.
        values.put("inner_ratio", String.valueOf(innerRatio));
        values.put("feather_strength", String.valueOf(featherStrength));
        values.put("intensity", String.valueOf(intensity));
        return values;
    }

    /**
     * Reads the cursor's current row without moving it; a column absent from the query makes
     * getColumnIndexOrThrow throw.
     */
    public static PaletteStyle fromCursor(Cursor cursor) {
        return new PaletteStyle(cursor.getString(cursor.getColumnIndexOrThrow("palette_guid")),
                cursor.getString(cursor.getColumnIndexOrThrow("style_guid")),
                cursor.getInt(cursor.getColumnIndexOrThrow("inner_ratio")),
                cursor.getInt(cursor.getColumnIndexOrThrow("feather_strength")),
                cursor.getInt(cursor.getColumnIndexOrThrow("intensity")));
    }
}

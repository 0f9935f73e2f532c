/*
 * Holds one immutable row that links a pattern GUID to a palette GUID with its color settings, and
 * copies it into a ContentValues keyed by column name. All fields are fixed at construction.
 */
package com.renvivel.ycf.funcamdatabase.pattern;

import android.content.ContentValues;

public class PatternPalette {
    /**
     * The instance never reads this table name.
     */
    public static final String TABLE = "PatternPaletteInfo";

    private final String patternGuid;
    private final String paletteGuid;
    private final String source;
    private final int colorCount;
    /**
     * Intensities, radius and hidden intensity stay as strings and are passed through without
     * parsing.
     */
    private final String colorIntensities;
    private final String radius;
    private final String hiddenIntensity;

    public PatternPalette(String patternGuid, String paletteGuid, String source, int colorCount, String colorIntensities, String radius, String hiddenIntensity) {
        this.patternGuid = patternGuid;
        this.paletteGuid = paletteGuid;
        this.source = source;
        this.colorCount = colorCount;
        this.colorIntensities = colorIntensities;
        this.radius = radius;
        this.hiddenIntensity = hiddenIntensity;
    }

    /**
     * Each call builds a new ContentValues, so editing the returned map never changes this object
     * or later results.
     */
    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("PatternGUID", patternGuid);
        cv.put("PaletteGUID", paletteGuid);
        cv.put("Source", source);
        // Boxing to Integer selects the Integer overload of put.
        cv.put("ColorCount", Integer.valueOf(colorCount));
        cv.put("ColorIntensities", colorIntensities);
        cv.put("Radius", radius);
        cv.put("HiddenIntensity", hiddenIntensity);
        return cv;
    }

}

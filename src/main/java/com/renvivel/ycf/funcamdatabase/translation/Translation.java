package com.renvivel.ycf.funcamdatabase.translation;

import android.content.ContentValues;

/**
 * One row of LocalizationInfo: the text of a name (the default-locale text) in one locale.
 */
public final class Translation {
    public static final String TABLE = "LocalizationInfo";

    private final String lang;
    private final String name;
    private final String value;

    public Translation(String lang, String name, String value) {
        this.lang = lang;
        this.name = name;
        this.value = value;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("Lang", lang);
        values.put("Name", name);
        values.put("Value", value);
        return values;
    }

}

/*
 * Write-only model of one LookCategoryInfo row. The constructor takes all seven values, and
 * toContentValues maps each one to its column so that LookCategoryDao can insert it. The type has
 * no getters.
 */
package com.renvivel.ycf.funcamdatabase.look;

import android.content.ContentValues;

/**
 * One row of LookCategoryInfo: the category (default-locale text) a look is listed under.
 */
public final class LookCategory {
    public static final String TABLE = "LookCategoryInfo";

    private final String guid;
    private final String type;
    private final String category;
    private final String extStr1;
    private final String extStr2;
    /**
     * Declared as Integer rather than int so that null can be passed; ContentValues.put with a
     * null Integer stores SQL NULL in ExtInt1 or ExtInt2.
     */
    private final Integer extInt1;
    private final Integer extInt2;

    public LookCategory(String guid, String type, String category, String extStr1, String extStr2,
                        Integer extInt1, Integer extInt2) {
        this.guid = guid;
        this.type = type;
        this.category = category;
        this.extStr1 = extStr1;
        this.extStr2 = extStr2;
        this.extInt1 = extInt1;
        this.extInt2 = extInt2;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("GUID", guid);
        values.put("Type", type);
        values.put("Category", category);
        values.put("ExtStr1", extStr1);
        values.put("ExtStr2", extStr2);
        values.put("ExtInt1", extInt1);
        values.put("ExtInt2", extInt2);
        return values;
    }
}

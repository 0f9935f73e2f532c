/*
 * Writes style rows into the style table and empties it; there is no query method.
 */
package com.renvivel.ycf.funcamdatabase.style;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;

import java.util.List;

/**
 * The styles (StyleInfo) of the template database.
 */
public final class StyleDao extends FunCamDatabase.BaseDao {

    /**
     * Each row is inserted on its own with no transaction opened here.
     */
    public void insert(List<Style> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (Style row : rows) {
            db.insert(Style.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), Style.TABLE);
    }
}

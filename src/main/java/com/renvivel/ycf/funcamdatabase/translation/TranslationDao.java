/*
 * Writes translated texts into the localization table and can empty it; nothing here reads them
 * back.
 */
package com.renvivel.ycf.funcamdatabase.translation;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;

import java.util.List;

/**
 * The translated texts (LocalizationInfo) of the template database.
 */
public final class TranslationDao extends FunCamDatabase.BaseDao {

    public void insert(List<Translation> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (Translation row : rows) {
            // Each row is inserted on its own with no transaction opened here, and insert's -1 on
            // failure is ignored.
            db.insert(Translation.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), Translation.TABLE);
    }
}

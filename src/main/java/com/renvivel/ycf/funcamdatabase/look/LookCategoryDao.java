/*
 * Writes and clears LookCategoryInfo. insert stores each LookCategory as one row in list order,
 * and deleteAll empties the table through the shared FunCamDatabase helper.
 */
package com.renvivel.ycf.funcamdatabase.look;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;

import java.util.List;

/**
 * The look categories (LookCategoryInfo) of the template database.
 */
public final class LookCategoryDao extends FunCamDatabase.BaseDao {

    public void insert(List<LookCategory> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (LookCategory row : rows) {
            db.insert(LookCategory.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), LookCategory.TABLE);
    }
}

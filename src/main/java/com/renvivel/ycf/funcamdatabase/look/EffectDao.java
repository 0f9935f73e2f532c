/*
 * Stores and reads EffectInfo rows as LookEffect objects. insert writes each effect through
 * toContentValues, and the two list methods filter by EffectType or by PresetGUID (the look's
 * guid) and return their matches sorted by _id. deleteAll empties the table.
 */
package com.renvivel.ycf.funcamdatabase.look;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The effects of each look (EffectInfo) in the template database.
 */
public final class EffectDao extends FunCamDatabase.BaseDao {

    public void insert(List<LookEffect> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (LookEffect row : rows) {
            db.insert(LookEffect.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), LookEffect.TABLE);
    }

    /**
     * Returns effects of one type across every look, sorted by _id.
     */
    public List<LookEffect> listByType(String effectType) {
        return list("EffectType=?", new String[]{effectType}, "_id");
    }

    /** The effects of a look, in the order they were stored. */
    public List<LookEffect> listByLook(String lookGuid) {
        return list("PresetGUID=?", new String[]{lookGuid}, "_id");
    }

    /**
     * Both list methods share this query path. It builds a LookEffect from each cursor row and
     * closes the cursor in finally, even when fromCursor throws.
     */
    private List<LookEffect> list(String selection, String[] args, String orderBy) {
        List<LookEffect> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(LookEffect.TABLE, null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                rows.add(LookEffect.fromCursor(cursor));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return rows;
    }
}

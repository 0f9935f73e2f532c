/*
 * Stores tattoo mask rows and reads back those of one pattern through a private query that builds
 * a TattooMask from each row and closes the cursor in a finally block.
 */
package com.renvivel.ycf.funcamdatabase.tattoo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The tattoo masks (TattooMaskInfo) of the template database.
 */
public final class TattooMaskDao extends FunCamDatabase.BaseDao {

    public void insert(List<TattooMask> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (TattooMask row : rows) {
            // No transaction is opened here; a row that fails to insert is skipped, since insert's
            // -1 result is ignored.
            db.insert(TattooMask.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), TattooMask.TABLE);
    }

    public List<TattooMask> listByPatternId(String patternId) {
        // Sorted by ascending _id, not by the TattooMaskOrder value.
        return list("PatternId=?", new String[]{patternId}, "_id");
    }

    private List<TattooMask> list(String selection, String[] args, String orderBy) {
        List<TattooMask> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TattooMask.TABLE, null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                rows.add(TattooMask.fromCursor(cursor));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return rows;
    }
}

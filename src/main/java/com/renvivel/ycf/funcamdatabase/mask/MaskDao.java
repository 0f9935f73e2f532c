/*
 * Stores and reads the mask rows of the template database: insert writes each Mask through its
 * ContentValues, deleteAll empties the table, and listByPatternId reads the masks of one pattern
 * back through the private list query.
 */
package com.renvivel.ycf.funcamdatabase.mask;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The pattern masks (MaskInfo) of the template database.
 */
public final class MaskDao extends FunCamDatabase.BaseDao {

    /**
     * No transaction is opened here, so each row is a separate insert; SQLiteDatabase.insert
     * returns -1 rather than throwing on a failed row, and that result is ignored.
     */
    public void insert(List<Mask> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (Mask row : rows) {
            db.insert(Mask.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), Mask.TABLE);
    }

    public List<Mask> listByPatternId(String patternId) {
        return list("PatternId=?", new String[]{patternId}, "_id");
    }

    private List<Mask> list(String selection, String[] args, String orderBy) {
        List<Mask> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(Mask.TABLE, null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                rows.add(Mask.fromCursor(cursor));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return rows;
    }
}

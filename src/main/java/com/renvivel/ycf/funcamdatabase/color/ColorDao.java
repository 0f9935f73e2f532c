/*
 * Reads and writes ColorInfo rows as ColorItem objects. insert stores each item through its
 * toContentValues, listByColorGroupId reads back the colors of one group sorted by _id, and
 * deleteAll clears the table through the shared FunCamDatabase helper.
 */
package com.renvivel.ycf.funcamdatabase.color;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The colors (ColorInfo) of the template database.
 */
public final class ColorDao extends FunCamDatabase.BaseDao {

    /**
     * Inserts one row per item in list order, so reads that sort by _id return the items in the
     * order they were stored.
     */
    public void insert(List<ColorItem> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (ColorItem row : rows) {
            db.insert(ColorItem.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), ColorItem.TABLE);
    }

    public List<ColorItem> listByColorGroupId(String colorGroupId) {
        return list("Set_GUID=?", new String[]{colorGroupId}, "_id");
    }

    private List<ColorItem> list(String selection, String[] args, String orderBy) {
        List<ColorItem> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null column list selects every column, and fromCursor then finds the columns it
            // needs by name.
            cursor = getReadableDatabase().query(ColorItem.TABLE, null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                rows.add(ColorItem.fromCursor(cursor));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return rows;
    }
}

/*
 * Stores palette-style rows and reads back those for one style GUID, through a private query that
 * turns each matching row into a PaletteStyle and closes the cursor in a finally block.
 */
package com.renvivel.ycf.funcamdatabase.palette;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The styles of each palette (PaletteStyleInfo) in the template database.
 */
public final class PaletteStyleDao extends FunCamDatabase.BaseDao {

    /**
     * No transaction is opened here, so each row is a separate insert; a row that fails returns -1
     * from insert and is skipped.
     */
    public void insert(List<PaletteStyle> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (PaletteStyle row : rows) {
            db.insert(PaletteStyle.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), PaletteStyle.TABLE);
    }

    public List<PaletteStyle> listByStyleGuid(String styleGuid) {
        // Rows come back in ascending _id order.
        return list("style_guid=?", new String[]{styleGuid}, "_id");
    }

    private List<PaletteStyle> list(String selection, String[] args, String orderBy) {
        List<PaletteStyle> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(PaletteStyle.TABLE, null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                rows.add(PaletteStyle.fromCursor(cursor));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return rows;
    }
}

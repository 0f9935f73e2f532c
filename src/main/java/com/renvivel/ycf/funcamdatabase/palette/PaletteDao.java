/*
 * Stores palette rows and looks them up by GUID; find and contains share the private list query,
 * which reads every column of each match into a Palette and closes the cursor in a finally block.
 */
package com.renvivel.ycf.funcamdatabase.palette;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The palettes (PaletteInfo) of the template database.
 */
public final class PaletteDao extends FunCamDatabase.BaseDao {

    /**
     * Each row gets its own insert with no transaction opened here; an empty list writes nothing.
     */
    public void insert(List<Palette> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (Palette row : rows) {
            db.insert(Palette.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), Palette.TABLE);
    }

    public boolean contains(String guid) {
        // Loads the full matching rows through find just to test for null.
        return find(guid) != null;
    }

    /** The palette with this guid, or null; the last stored one if there are several. */
    public Palette find(String guid) {
        // Descending _id puts the highest _id first: with two rows for GUID "a" at _id 3 and 7,
        // the one at 7 is returned.
        List<Palette> rows = list("GUID=?", new String[]{guid}, "_id DESC");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<Palette> list(String selection, String[] args, String orderBy) {
        List<Palette> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(Palette.TABLE, null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                rows.add(Palette.fromCursor(cursor));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return rows;
    }
}

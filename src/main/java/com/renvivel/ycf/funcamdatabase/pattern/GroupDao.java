/*
 * Stores pattern rows and reads them by GUID or by pattern type; both lookups run the private list
 * query, which builds a PatternGroup from each matching row and closes the cursor in a finally
 * block even if reading throws.
 */
package com.renvivel.ycf.funcamdatabase.pattern;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The patterns (PatternInfo) of the template database.
 */
public final class GroupDao extends FunCamDatabase.BaseDao {

    public void insert(List<PatternGroup> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (PatternGroup row : rows) {
            db.insert(PatternGroup.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), PatternGroup.TABLE);
    }

    /**
     * The pattern with this guid, or null. A look's effect stores its pattern again; the first
     * stored one, the pattern's own definition, is returned.
     */
    public PatternGroup find(String guid) {
        // Ascending _id puts the lowest _id first, unlike PaletteDao.find, which sorts descending.
        // With rows for one GUID at _id 2 and 9, the one at 2 is returned.
        List<PatternGroup> rows = list("GUID=?", new String[]{guid}, "_id");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<PatternGroup> listByType(String patternType) {
        // All patterns of the type, sorted by ascending _id.
        return list("PatternType=?", new String[]{patternType}, "_id");
    }

    private List<PatternGroup> list(String selection, String[] args, String orderBy) {
        List<PatternGroup> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(PatternGroup.TABLE, null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                rows.add(PatternGroup.fromCursor(cursor));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return rows;
    }
}

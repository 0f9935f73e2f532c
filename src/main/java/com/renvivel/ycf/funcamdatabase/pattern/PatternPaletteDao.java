package com.renvivel.ycf.funcamdatabase.pattern;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;

import java.util.List;

/**
 * The palettes each pattern can be drawn with (PatternPaletteInfo) in the template database.
 */
public final class PatternPaletteDao extends FunCamDatabase.BaseDao {

    public void insert(List<PatternPalette> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (PatternPalette row : rows) {
            db.insert(PatternPalette.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), PatternPalette.TABLE);
    }
}

/*
 * Stores and reads LookInfo rows as Look objects. insert writes each look through toContentValues.
 * listBySources and find both go through the private list method, which sorts by _id and always
 * closes its cursor. deleteAll empties the table.
 */
package com.renvivel.ycf.funcamdatabase.look;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;

import java.util.ArrayList;
import java.util.List;

/**
 * The looks (LookInfo) of the template database.
 */
public final class LookDao extends FunCamDatabase.BaseDao {

    public void insert(List<Look> rows) {
        SQLiteDatabase db = getWritableDatabase();
        for (Look row : rows) {
            db.insert(Look.TABLE, null, row.toContentValues());
        }
    }

    public int deleteAll() {
        return FunCamDatabase.deleteAll(getWritableDatabase(), Look.TABLE);
    }

    /** The looks of these sources, in the order they were stored. */
    public List<Look> listBySources(List<String> sources) {
        // Returns early for an empty list; otherwise the builder below would still emit one
        // placeholder that has no argument to bind.
        if (sources.isEmpty()) {
            return new ArrayList<>();
        }
        // Builds one placeholder per source, binding the sources in the same order. For example,
        // three sources give "Source IN (?,?,?)" with the three strings as arguments.
        StringBuilder selection = new StringBuilder("Source IN (?");
        for (int i = 1; i < sources.size(); ++i) {
            selection.append(",?");
        }
        return list(selection.append(')').toString(), sources.toArray(new String[0]), "_id");
    }

    /** The look with this guid, or null. */
    public Look find(String guid) {
        // If several rows share the guid, the one with the lowest _id is returned.
        List<Look> rows = list("GUID=?", new String[]{guid}, "_id");
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<Look> list(String selection, String[] args, String orderBy) {
        List<Look> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(Look.TABLE, null, selection, args, null, null, orderBy);
            while (cursor.moveToNext()) {
                rows.add(Look.fromCursor(cursor));
            }
        } finally {
            IO.closeQuietly(cursor);
        }
        return rows;
    }
}

/*
 * Stores and reads collage categories in the "CategoryMetadata" table, where each row is keyed by
 * Cid and holds the category's full JSON in the JsonString column. findByCategoryId rebuilds a
 * category by parsing that JSON. insertIfAbsent calls findByCategoryId first and writes a new row
 * only when nothing comes back. update rewrites the JSON of the row whose Cid matches the
 * category's own id. Failures are logged and reported as a null or false result rather than
 * thrown.
 */
package com.renvivel.ycf.database.more.category;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.DatabaseContract;
import com.pf.common.utility.Log;

import java.util.Arrays;

import org.json.JSONObject;

public class CategoryMetadataDao {

    /**
     * Both handles are fetched once, when the DAO is constructed, and every method reuses them.
     */
    private final SQLiteDatabase readableDb = MoreDatabaseProvider.getMoreReadableDb();
    private final SQLiteDatabase writableDb = MoreDatabaseProvider.getMoreWritableDb();

    /**
     * Returns null in several cases: the cursor is null, no row matches, the column is absent, or
     * parsing fails. For example, stored JSON lacking "name" makes the CollageCategory constructor
     * throw a JSONException, which the catch below turns into null. The finally block closes the
     * cursor on every path.
     */
    public CollageCategory findByCategoryId(long cid) {
        Cursor cursor = null;
        try {
            cursor = readableDb.query(
                    "CategoryMetadata",
                    /* columns */ DatabaseContract.CategoryMetadata.getColumns(),
                    /* selection */ "Cid=?",
                    /* selectionArgs */ new String[]{String.valueOf(cid)},
                    /* groupBy */ null,
                    /* having */ null,
                    /* orderBy */ null,
                    /* limit */ DatabaseProvider.oneString);

            if (cursor == null) {
                Log.e("BC_LOG", "Failed to query: cursor is null");
                return null;
            }

            // A false result means no row has this Cid. That null is what lets insertIfAbsent go
            // on to insert, which is why it is logged only at debug level.
            if (!cursor.moveToFirst()) {
                Log.debug("BC_LOG", "Failure of cursor.moveToFirst().");
                return null;
            }

            int columnIndex = cursor.getColumnIndex("JsonString");
            if (columnIndex < 0) {
                Log.e("BC_LOG", "cursor.getColumnIndex() returned negative number");
                return null;
            }
            String jsonStr = cursor.getString(columnIndex);
            // Only the first matching row is read; any further rows are ignored.
            return new CollageCategory(new JSONObject(jsonStr));
        } catch (Exception e) {
            Log.e("BC_LOG", "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The cid argument is used only for the existence lookup. The inserted row's Cid comes from
     * category itself, through toContentValuesWithId.
     */
    public CollageCategory insertIfAbsent(long cid, CollageCategory category) {
        String traceTag = "[insert] ";

        CollageCategory existing = findByCategoryId(cid);
        if (existing != null) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(
                    traceTag,
                    "Failed to insert: ",
                    category.getCategoryId(),
                    " because already exist: ",
                    existing)));
            // Returns the stored category rather than the argument, so the caller receives what
            // the table already holds.
            return existing;
        }

        ContentValues contentValues = category.toContentValuesWithId();
        try {
            Log.verbose("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(
                    traceTag,
                    "db.insert to ",
                    "CategoryMetadata",
                    ": ",
                    contentValues.toString())));

            // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, hence the
            // check below.
            long nidNew = writableDb.insert(
                    "CategoryMetadata",
                    null,
                    contentValues);

            if (nidNew < 0) {
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(
                        traceTag,
                        "db.insert id: ", nidNew
                )));
                return null;
            }
        } catch (Exception e) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(
                    traceTag,
                    "db.insert exception: ",
                    e.getMessage())));
            return null;
        }

        // On success, returns the caller's own object, not a copy re-read from the table.
        return category;
    }

    /**
     * Writes only the JsonString column, so the Cid key is never changed. Returns true only when
     * exactly one row changed. Zero rows (no row for this id) or more than one row yields false,
     * as does any exception.
     */
    public boolean update(CollageCategory category) {

        String traceTag = "[updateJSONString] ";

        try {
            ContentValues valuesToUpdate = category.toContentValues();

            long cid = category.getCategoryId();

            int rowsAffected = writableDb.update(
                    "CategoryMetadata",
                    valuesToUpdate,
                    "Cid=?",
                    new String[]{String.valueOf(cid)});
            if (rowsAffected != 1) {
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(
                        traceTag,
                        "update nid: ", cid,
                        ", rowsAffected != 1, rowsAffected: ", rowsAffected)));
                return false;
            }

            return true;
        } catch (Exception e) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(
                            traceTag,
                            "db.update exception: ", e.getMessage()))
            );

            return false;
        }
    }
}

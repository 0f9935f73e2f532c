/*
 * Reads and writes cached notices, each stored as its JSON text under a list index in the
 * NoticeCache table of the secondary database. Both connections are taken from
 * MoreDatabaseProvider when the DAO is created. getItem parses a row back into a NoticeItem,
 * putItem replaces the row of an index, and deleteAll empties the table.
 */
package com.renvivel.ycf.database.more.notice;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.DatabaseContract.NoticeCache;
import com.pf.common.utility.Log;

import org.json.JSONObject;

/**
 * The notice cache: one NoticeCache row per list index.
 */
public final class NoticeDao {
    private static final String TAG = "NoticeTagDao";

    private final SQLiteDatabase readDb = MoreDatabaseProvider.getMoreReadableDb();
    private final SQLiteDatabase writeDb = MoreDatabaseProvider.getMoreWritableDb();

    public NoticeItem getItem(long index) {
        try (Cursor cursor = readDb.query(NoticeCache.TABLE_NAME, NoticeCache.getColumns(), NoticeCache.NOTICE_INDEX + "=?",
                new String[]{String.valueOf(index)}, null, null, null, "1")) {
            // The query is limited to one row; an absent row gives null, and bad JSON or any other
            // exception is logged and also gives null.
            if (cursor.moveToFirst()) {
                return new NoticeItem(new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow(NoticeCache.NOTICE_JSONSTRING))));
            }
        } catch (Exception e) {
            Log.e(TAG, "getItem " + index, e);
        }
        return null;
    }

    public void putItem(long index, NoticeItem item) {
        if (item == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(NoticeCache.NOTICE_INDEX, index);
        values.put(NoticeCache.NOTICE_JSONSTRING, item.toString());
        // Deleting first leaves only the newer row for that index, so putting the same index twice
        // keeps the later notice.
        writeDb.delete(NoticeCache.TABLE_NAME, NoticeCache.NOTICE_INDEX + "=?", new String[]{String.valueOf(index)});
        writeDb.insert(NoticeCache.TABLE_NAME, null, values);
    }

    public void deleteAll() {
        writeDb.delete(NoticeCache.TABLE_NAME, null, null);
    }
}

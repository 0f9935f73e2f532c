/*
 * Keeps DownloadFailedLog objects as JSON in a small SQLite table and reads them back newest
 * first. insert writes one row with replace semantics, a slot id and a timestamp. getLogs queries
 * every row ordered by timestamp and parses each LOG value with the same Gson instance. Both
 * methods turn failures into -1 or an empty list instead of throwing.
 */
package com.renvivel.ycf.funcamdatabase.downloadfailedlog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores DownloadFailedLog objects as Gson JSON in one table. getInstance returns the shared
 * instance.
 */
public final class DownloadFailedLogDao extends FunCamDatabase.BaseDao {

    /**
     * Any exception, whether from the query, from moveToFirstOrThrow or from one unparsable row,
     * returns an empty list, so a single bad row hides all the others.
     */
    public List<DownloadFailedLog> getLogs() {
        final SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = null;
        try {
            cursor = db.query(DaoVocabulary.TABLE_NAME, DaoColumns.columns(), null, null, null,
                    null, DaoColumns.TIMESTAMP + " DESC", null);

            // The cursor is reassigned so the finally block closes the one actually read.
            cursor = moveToFirstOrThrow(cursor);
            return readEntries(cursor);

        } catch (Throwable e) {
            return Collections.emptyList();
        } finally {
            IO.closeQuietly(cursor);
        }
    }


    /**
     * The do-while reads the current row before advancing, so the cursor must already be on the
     * first row.
     */
    private List<DownloadFailedLog> readEntries(Cursor c) {
        final List<DownloadFailedLog> list = new ArrayList<DownloadFailedLog>();
        do {
            String string = c.getString(c.getColumnIndexOrThrow(DaoColumns.LOG));
            DownloadFailedLog log = JsonUtils.gson.fromJson(string, DownloadFailedLog.class);
            list.add(log);
        } while (c.moveToNext());
        return list;
    }


    /**
     * Returns replaceOrThrow's row id, or -1 on any failure; only SQLiteFullException is logged,
     * and other failures return silently.
     */
    public long insert(long index, DownloadFailedLog log) {
        final SQLiteDatabase db = getWritableDatabase();
        try {
            return db.replaceOrThrow(DaoVocabulary.TABLE_NAME, null, toContentValues(index, log));
        } catch (SQLiteFullException e) {
            Log.e("DownloadFailedLogDao",
                    "DownloadFailedLogDao insert failed with SQLiteFullException and index is " + index, e);
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * For the id, index 13 gives 3, the same as index 3 and 23, while -13 gives -3 because Java's
     * % keeps the dividend's sign.
     */
    private ContentValues toContentValues(long index, DownloadFailedLog log) {
        final ContentValues values = new ContentValues();
        // Ids wrap around, so at most ten log rows are kept.
        values.put(DaoColumns.ID, index % 10);
        values.put(DaoColumns.LOG, JsonUtils.gson.toJson(log));
        // This is wall-clock time in nanoseconds, so it keeps increasing across reboots and stays
        // above the uptime nanoTime of rows stored earlier; it serves only the DESC ordering in
        // getLogs.
        final long timestamp = System.currentTimeMillis() * 1000000L;
        values.put(DaoColumns.TIMESTAMP, timestamp);
        return values;
    }

    public static final class DaoColumns {
        public static final String ID = "_id";
        public static final String LOG = "log";
        public static final String TIMESTAMP = "timestamp";

        /**
         * readEntries looks LOG up by name, so this order only fixes the query's column order.
         */
        private static String[] columns() {
            return new String[]{
                    ID,
                    LOG,
                    TIMESTAMP
            };
        }
    }

    private static final class DaoVocabulary {
        public static final String TABLE_NAME = "DownloadFailedLogDao";

        private DaoVocabulary() {
        }
    }

    public static DownloadFailedLogDao getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The instance is built when getInstance first touches this holder, and JVM class
     * initialization runs that only once, even across threads.
     */
    private static final class InstanceHolder {
        private static final DownloadFailedLogDao instance = new DownloadFailedLogDao();
    }

    private DownloadFailedLogDao() {
    }
}

/*
 * Persists analytics events and queued connection strings in two SQLite tables, where each row
 * holds one text value keyed by an autoincrementing _ID. The nested helper creates the tables on
 * first open, moves any data left in a shared-preferences store into them, and then clears that
 * store. Construction runs a sweep that caps each table at its newest 1000 ids. After that,
 * callers add events and connections, read all events in timestamp order or clear them, and use
 * the connection table as a FIFO queue by reading and then deleting the lowest _ID.
 */
package com.torletro.uma.countly;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torletro.uma.UMA;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CountlyDatabase {
    private final Context context;
    private final DbHelper helper;

    /**
     * Opening helper for version 1 of the database; onCreate runs only when the database file does
     * not exist yet, and onUpgrade does nothing.
     */
    private class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, "countly.sqlite", null, 1);
        }

        /**
         * The tables are created outside the transaction, so they remain even if migration throws.
         * In that case the catch returns before setTransactionSuccessful, and endTransaction in
         * finally rolls back any rows the migration inserted.
         */
        public void onCreate(SQLiteDatabase db) {
            UMA.log.info("CountlyDatabase", "creating schema");
            createTables(db);

            db.beginTransaction();
            try {
                migrateLegacyData(db);
                UMA.log.info("CountlyDatabase", "Checked old data");
                db.setTransactionSuccessful();
                UMA.log.info("CountlyDatabase", "creating database success");
            } catch (Exception e) {
                UMA.log.error("CountlyDatabase", "Exception: " + e.getMessage());
                return;
            } finally {
                UMA.log.info("CountlyDatabase", "end transaction");
                db.endTransaction();
            }
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + "EVENT_TABLE" + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _VALUE TEXT, UNIQUE (_ID))");
            db.execSQL("CREATE TABLE " + "CONNECTION_TABLE" + " (_ID INTEGER PRIMARY KEY AUTOINCREMENT, _VALUE TEXT, UNIQUE (_ID))");
        }

        /**
         * Splits the legacy stored text on the "===" separator into one JSON object per event. A
         * piece that fails to parse, or for which fromJSON returns null, is dropped rather than
         * failing the whole migration.
         */
        private List<Event2> parseEvents(String json) {
            String[] strEvents = json.split("===");
            List<Event2> events = new ArrayList<>(strEvents.length);

            for (String strEvent : strEvents) {
                try {
                    Event2 event = Event2.fromJSON(new JSONObject(strEvent));
                    if (event != null) {
                        events.add(event);
                    }
                } catch (JSONException e) {
                    UMA.log.debug("CountlyDatabase", "Cannot parse Event json", e);
                }
            }

            // Orders the parsed events by ascending timestamp, so older events get lower _IDs when
            // they are inserted.
            Collections.sort(events, new Comparator<Event2>() {
                @Override
                public int compare(Event2 e1, Event2 e2) {
                    return e1.timestamp - e2.timestamp;
                }
            });

            return events;
        }

        private String[] splitConnections(String json) {
            return json.split("===");
        }

        /**
         * Reads the legacy "EVENTS" and "CONNECTIONS" strings, and an absent or empty key skips
         * that part. Any exception is swallowed here, so onCreate still commits whatever rows were
         * inserted before the failure.
         */
        private void migrateLegacyData(SQLiteDatabase db) {
            SharedPreferences sharedPrefs = null;

            try {
                sharedPrefs = context.getSharedPreferences("COUNTLY_STORE", Context.MODE_PRIVATE);
                String stored;

                // load old events if exist
                stored = sharedPrefs.getString("EVENTS", "");
                if (!TextUtils.isEmpty(stored)) {
                    List<Event2> oldEvents = parseEvents(stored);
                    for (Event2 event : oldEvents) {
                        insertEvent(db, event);
                    }
                }

                // load old connections if exist
                stored = sharedPrefs.getString("CONNECTIONS", "");
                if (!TextUtils.isEmpty(stored)) {
                    String[] oldConns = splitConnections(stored);
                    for (String conn : oldConns) {
                        insertConnection(db, conn);
                    }
                }

            } catch (Exception e) {
            } finally {
                // The store is cleared whether or not migration succeeded, so legacy data is read
                // at most once; apply writes the change asynchronously.
                if (sharedPrefs != null) {
                    sharedPrefs.edit().clear().apply();
                }
            }
        }
    }

    /**
     * Returns the highest _ID by querying one row in descending order. It returns -1 when the
     * table is empty, the column is missing or the query throws.
     */
    private long getLastId(String tableName) {
        long id = -1;
        Cursor cursor = null;

        try {
            String cols[] = new String[1];
            cols[0] = "_ID";

            SQLiteDatabase db = helper.getWritableDatabase();
            cursor = db.query(false, tableName, cols, null, null, null, null, "_ID DESC", "1");
            if (cursor == null || !cursor.moveToFirst()) {
                UMA.log.debug("CountlyDatabase", "[getLastId] Failed to query: cursor is null");
                return id;
            }
            int idx = cursor.getColumnIndex("_ID");
            if (idx < 0) {
                UMA.log.debug("CountlyDatabase", "[getLastId] cursor.getColumnIndex() returned negative number");
                return id;
            }

            id = cursor.getInt(idx);
        } catch (Exception ex) {
            UMA.log.debug("[getLastId] Exception: ", ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return id;
    }

    /**
     * Inserts one row with the given text. Null or empty values are skipped without notice, and
     * insert failures are logged but not rethrown, so callers cannot tell whether the row was
     * stored.
     */
    private void addRecord(SQLiteDatabase db, String tableName, String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                UMA.log.debug("CountlyDatabase", "[addRecord] " + tableName + ": " + value);

                ContentValues values = new ContentValues();
                values.put("_VALUE", value);
                long id = db.insert(tableName, null, values);

                if (id < 0) {
                    UMA.log.error("CountlyDatabase", "[addRecord] " + tableName + " db.insert fail, id: " + id);
                }
            } catch (Exception e) {
                UMA.log.error("CountlyDatabase", "[addRecord] " + tableName + " addRecord db.insert exception: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the row count, or 0 if the database cannot be opened or queried, so to callers a
     * failure looks like an empty table.
     */
    private long countEntries(String tableName) {
        long count = 0;
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            count = DatabaseUtils.queryNumEntries(db, tableName);
        } catch (Exception e) {
        }
        return count;
    }

    public void removeAll(String tableName) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete(tableName,null,null);
        } catch (Exception e) {
            UMA.log.error("CountlyDatabase", "[removeAll] " + tableName + " exception: " + e.getMessage());
        }
    }

    /**
     * Keeps only rows whose _ID is within limit of the newest one. Example: lastId 1500 and limit
     * 1000 give the bound 500, which deletes ids 1 to 500 and leaves at most 1000 rows. On an
     * empty table lastId is -1, so the bound is -1001 and nothing is deleted. Because ids are
     * never reused, gaps left by earlier deletes can leave fewer than limit rows.
     */
    private void trim(String tableName, long limit) {
        try {
            long lastId = getLastId(tableName);
            String arg = String.valueOf(lastId - limit);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.delete(tableName, "_ID <= ?", new String[]{arg});
        } catch (Exception e) {
            UMA.log.error("CountlyDatabase", "[trim] " + tableName + " exception: " + e.getMessage());
        }
    }

    /**
     * Each table is trimmed on its own, and only when it holds more than 1000 rows. Any error is
     * logged and ignored, so construction does not fail here.
     */
    private void sweep() {
        try {
            long limit = 1000;
            if (countEntries("CONNECTION_TABLE") > limit) {
                trim("CONNECTION_TABLE", limit);
            }
            if (countEntries("EVENT_TABLE") > limit) {
                trim("EVENT_TABLE", limit);
            }
        } catch (Throwable tr) {
            UMA.log.debug("CountlyDatabase", "[sweep] " + tr);
        }
    }

    /**
     * The sweep's first call to getWritableDatabase opens the file, so table creation and legacy
     * migration happen during construction, on the calling thread.
     */
    public CountlyDatabase(Context context) {
        this.context = context;
        helper = new DbHelper(this.context);
        sweep();
    }

    /**
     * A failure to open the database is logged and the event is dropped; insert errors are already
     * absorbed inside addRecord.
     */
    public void addEvent(Event2 event) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            insertEvent(db, event);
        } catch (Exception e) {
            UMA.log.debug("CountlyDatabase", "[addEvent] Exception: " + e.getMessage());
        }
    }

    /**
     * A null event is ignored; otherwise the event is stored as its JSON text.
     */
    private void insertEvent(SQLiteDatabase db, Event2 event) {
        if (event != null)
            addRecord(db, "EVENT_TABLE", event.toJSON().toString());
    }

    /**
     * Reads every stored event in _ID order, rebuilds each one from its JSON, and returns them
     * sorted by timestamp. The list is empty if the table is empty or the query fails. A row that
     * is not valid JSON throws and ends the loop, so only the rows read before it are returned,
     * and they are not sorted.
     */
    public List<Event2> getAllEvents() {
        List<Event2> events = new ArrayList<>();
        Cursor cursor = null;

        try {
            String cols[] = new String[1];
            cols[0] = "_VALUE";

            SQLiteDatabase db = helper.getWritableDatabase();
            cursor = db.query(false, "EVENT_TABLE", cols, null, null, null, null, "_ID ASC", null);

            if (cursor == null) {
                UMA.log.debug("CountlyDatabase", "[getAllEvent] Failed to query: cursor is null");
                return events;
            }
            if (!cursor.moveToFirst()) {
                UMA.log.debug("CountlyDatabase", "[getAllEvent] Failure of cursor.moveToFirst().");
                return events;
            }

            int idx = cursor.getColumnIndex("_VALUE");
            if (idx < 0) {
                UMA.log.debug("CountlyDatabase", "[getAllEvent] cursor.getColumnIndex() returned negative number");
                return events;
            }

            do {
                String jsonStr = cursor.getString(idx);
                JSONObject json = new JSONObject(jsonStr);
                Event2 e = Event2.fromJSON(json);
                if (e != null) {
                    events.add(e);
                }
            } while (cursor.moveToNext());

            Collections.sort(events, new Comparator<Event2>() {
                @Override
                public int compare(Event2 e1, Event2 e2) {
                    return e1.timestamp - e2.timestamp;
                }
            });
        } catch (Exception ex) {
            UMA.log.debug("CountlyDatabase", "[getAllEvent] Exception: " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return events;
    }

    public void clearEvents() {
        removeAll("EVENT_TABLE");
    }

    public long getEventCount() {
        return countEntries("EVENT_TABLE");
    }

    /**
     * The connection string is stored as given, and addRecord skips it if it is null or empty.
     */
    public void addConnection(String conn) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            insertConnection(db, conn);
        } catch (Exception e) {
            UMA.log.debug("CountlyDatabase", "[addConnection] Exception: " + e.getMessage());
        }
    }

    private void insertConnection(SQLiteDatabase db, String conn) {
        addRecord(db, "CONNECTION_TABLE", conn);
    }

    public long getConnectionCount() {
        return countEntries("CONNECTION_TABLE");
    }

    /**
     * Returns the value of the row with the lowest _ID, the oldest queued connection, without
     * removing it. Null means the table is empty or the read failed.
     */
    public String getFirstConnection() {
        Cursor cursor = null;

        try {
            String cols[] = new String[1];
            cols[0] = "_VALUE";

            SQLiteDatabase db = helper.getWritableDatabase();
            cursor = db.query(false, "CONNECTION_TABLE", cols, null, null, null, null, "_ID ASC", null);
            if (cursor == null) {
                UMA.log.debug("CountlyDatabase", "[getFirstConnection] Failed to query: cursor is null");
                return null;
            }
            if (!cursor.moveToFirst()) {
                UMA.log.debug("CountlyDatabase", "[getFirstConnection] Failure of cursor.moveToFirst().");
                return null;
            }

            int idx = cursor.getColumnIndex("_VALUE");
            if (idx < 0) {
                UMA.log.debug("CountlyDatabase", "[getFirstConnection] cursor.getColumnIndex() returned negative number");
                return null;
            }

            return cursor.getString(idx);

        } catch (Exception ex) {
            UMA.log.debug("CountlyDatabase", "[getFirstConnection] Exception: " + ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Deletes the row with the lowest _ID through a subquery, and pairs with getFirstConnection to
     * pop the queue. It returns true whenever the statement runs, including on an empty table
     * where nothing is deleted, and false only when an exception is thrown.
     */
    public boolean removeFirstConnection() {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            String sql = "DELETE FROM CONNECTION_TABLE WHERE _ID IN (SELECT _ID FROM CONNECTION_TABLE ORDER BY _ID ASC LIMIT 1)";
            db.execSQL(sql);
            return true;
        } catch (Exception e) {
        }

        return false;
    }
}

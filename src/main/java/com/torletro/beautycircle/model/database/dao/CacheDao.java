/*
 * Persists cache entries (id, lastModified, type and data text) in one SQLite table through
 * DatabaseManager's readable and writable handles. Reads go through getCaches, which fetches every
 * requested id in a single IN query and returns the rows in the caller's id order; getCache is a
 * one-id wrapper over it. Writes either insert-or-replace whole rows (save, saveAll) or change
 * only rows that already exist (update).
 */
package com.torletro.beautycircle.model.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pf.common.database.Contract;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.renvivel.model.Cache;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CacheDao {

    /**
     * Both handles are taken once, when the DAO is constructed, so DatabaseManager has to be able
     * to hand them out before any CacheDao is created.
     */
    private final SQLiteDatabase readDb = DatabaseManager.getReadableDb();
    private final SQLiteDatabase writeDb = DatabaseManager.getWritableDb();

    public CacheDao() {
    }

    // read
    public Cache getCache(String id) {
        // A null or empty id, or an id with no row, gives null; otherwise the single matching row
        // is returned.
        Cache cacheItem = null;
        if (!TextUtils.isEmpty(id)) {
            List<String> ids = new ArrayList<>();
            ids.add(id);
            List<Cache> result = getCaches(ids);
            if (!result.isEmpty()) {
                cacheItem = result.get(0);
            }
        }
        return cacheItem;
    }

    public List<com.renvivel.model.Cache> getCaches(final List<String> ids) {
        List<Cache> result = new ArrayList<>();
        // A null or empty id list returns an empty list without touching the database.
        if (CollectionUtils.isEmpty(ids)) {
            return result;
        }
        Cursor cursor = null;
        try {
            String[] projection = Contract.CACHE.columns();
            // The clause has one placeholder per id, so the ids are bound as arguments rather than
            // spliced into the SQL; with three ids, selectionArgs carries those three values in
            // the same order.
            String selection = Contract.CACHE.id.name + " IN ("
                    + DatabaseManager.SqlHelper.makePlaceholders(ids.size()) + ")";
            String[] selectionArgs = ids.toArray(new String[ids.size()]);
            cursor = readDb.query(
                    false,
                    Contract.CACHE.TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor == null) {
                Log.debug("Failed to query: cursor is null");
                return result;
            }

            // An empty result set ends here, so zero matches yields an empty list.
            if (!cursor.moveToFirst()) {
                Log.debug("Failure of cursor.moveToFirst().");
                return result;
            }

            int columnIdIndex = cursor.getColumnIndex(Contract.CACHE.id.name);
            int lastModifiedIndex = cursor.getColumnIndex(Contract.CACHE.lastModified.name);
            int typeIndex = cursor.getColumnIndex(Contract.CACHE.type.name);
            int dataIndex = cursor.getColumnIndex(Contract.CACHE.data.name);
            // If any expected column is absent from the cursor, an empty list is returned instead
            // of half-filled Cache objects.
            if (columnIdIndex < 0 || lastModifiedIndex < 0 || typeIndex < 0 || dataIndex < 0) {
                Log.debug("cursor.getColumnIndex() returned negative number");
                return result;
            }

            do {
                Cache cacheItem = new Cache();
                cacheItem.id = cursor.getString(columnIdIndex);
                long lastModified = cursor.getLong(lastModifiedIndex);
                // lastModified is stored as epoch milliseconds and rebuilt into a Date.
                cacheItem.lastModified = new Date(lastModified);
                cacheItem.type = cursor.getString(typeIndex);
                cacheItem.data = cursor.getString(dataIndex);
                result.add(cacheItem);
            } while (cursor.moveToNext());

            // Result ordered by ids
            Collections.sort(result, new Comparator<Cache>() {

                @Override
                public int compare(Cache left, Cache right) {
                    return compareByIndex(left, right);
                }

                public int compareByIndex(Cache left, Cache right) {
                    Integer indexLeft = ids.indexOf(left.id);
                    Integer indexRight = ids.indexOf(right.id);
                    return indexLeft.compareTo(indexRight);
                }
            });

            return result;
        } catch (Exception e) {
            Log.debug("Exception: ", e.getMessage());
            return result;
        } finally {
            // Runs on every exit path, including the early returns above, so the cursor is always
            // released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // write
    public void saveAll(com.renvivel.model.Cache[] data) {
        // Each entry is written separately through save; a null array throws NullPointerException
        // before anything is written.
        for (com.renvivel.model.Cache cache : data) {
            save(cache);
        }
    }

    public void save(com.renvivel.model.Cache data) {
        // replace inserts the row, or deletes a row that conflicts on a unique key and inserts
        // this one in its place, so every column is overwritten.
        writeDb.replace(
                Contract.CACHE.TABLE_NAME,
                null,
                Contract.CACHE.toContentValues(data));
    }

    public void update(com.renvivel.model.Cache entry) {
        // Only a row whose id equals entry.id changes; when no such row exists nothing is written
        // and nothing is inserted.
        String whereClause = Contract.CACHE.id.name + " = ?";
        String[] whereArgs = {String.valueOf(entry.id)};
        writeDb.update(
                Contract.CACHE.TABLE_NAME,
                Contract.CACHE.toContentValues(entry),
                whereClause,
                whereArgs);
    }
}

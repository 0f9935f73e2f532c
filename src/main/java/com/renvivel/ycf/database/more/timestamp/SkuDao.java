/*
 * Caches SKUs in the SkuCache table of the secondary database, one row per type and guid, with the
 * guid in the first extra column and the SKU's JSON text beside its id and time window. Reads go
 * through query, which parses each matching row back into a SkuDetail. put adds a row only when no
 * row of that type and guid exists, and delete removes rows by the same pair.
 */
package com.renvivel.ycf.database.more.timestamp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.DatabaseContract.SkuCache;
import com.pf.common.utility.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SKU cache: one SkuCache row per SKU type and guid (the guid is kept in Ext_1).
 */
public final class SkuDao {
    private static final String TAG = "SkuDao";

    private final SQLiteDatabase readDb = MoreDatabaseProvider.getMoreReadableDb();
    private final SQLiteDatabase writeDb = MoreDatabaseProvider.getMoreWritableDb();

    /**
     * The SKUs of a type whose start/end window holds the given time.
     */
    public Collection<SkuDetail> getSkus(String type, long now) {
        // Both bounds are inclusive: with now at 500, a SKU running from 500 to 900 is returned,
        // but one ending at 499 is not.
        return query(SkuCache.SKU_TYPE + "=? AND " + SkuCache.SKU_START_DATE + "<=? AND " + SkuCache.SKU_END_DATE + ">=?",
                type, String.valueOf(now), String.valueOf(now));
    }

    /**
     * Stores the SKU unless one of this type and guid is stored already, which is returned then.
     */
    public SkuDetail put(String type, String guid, SkuDetail sku) {
        List<SkuDetail> old = query(SkuCache.SKU_TYPE + "=? AND " + SkuCache.SKU_EXTRA_DATA_1 + "=?", type, guid);
        // An existing row wins: the new SKU is dropped and the stored one returned, so null means
        // no earlier row was found and an insert was made.
        if (!old.isEmpty()) {
            return old.get(0);
        }
        ContentValues values = new ContentValues();
        values.put(SkuCache.SKU_ID, sku.getId());
        values.put(SkuCache.SKU_TYPE, type);
        values.put(SkuCache.SKU_START_DATE, sku.getStartTime());
        values.put(SkuCache.SKU_END_DATE, sku.getEndTime());
        values.put(SkuCache.SKU_JSONSTRING, sku.toString());
        values.put(SkuCache.SKU_EXTRA_DATA_1, guid);
        writeDb.insert(SkuCache.TABLE_NAME, null, values);
        return null;
    }

    public void delete(String type, String guid) {
        writeDb.delete(SkuCache.TABLE_NAME, SkuCache.SKU_TYPE + "=? AND " + SkuCache.SKU_EXTRA_DATA_1 + "=?", new String[]{type, guid});
    }

    private List<SkuDetail> query(String selection, String... args) {
        List<SkuDetail> skus = new ArrayList<>();
        // Any failure, such as a row with bad JSON, is logged and ends the read, returning the
        // SKUs parsed before it.
        try (Cursor cursor = readDb.query(SkuCache.TABLE_NAME, SkuCache.getColumns(), selection, args, null, null, null)) {
            int column = cursor.getColumnIndexOrThrow(SkuCache.SKU_JSONSTRING);
            while (cursor.moveToNext()) {
                skus.add(new SkuDetail(new JSONObject(cursor.getString(column))));
            }
        } catch (Exception e) {
            Log.e(TAG, "query " + selection, e);
        }
        return skus;
    }
}

/*
 * Keeps a replaceable list of stickers in TryFunStickerTable, read back through the guid and
 * source columns, with each sticker stored as JSON in source. addTryStickers wipes the table and
 * writes the new list, getTryStickers parses the rows back with Gson, and containsGuid removes a
 * guid's rows and reports whether any existed. Failures are swallowed or logged and become 0, -1,
 * false or a partial list instead of exceptions.
 */
package com.renvivel.ycf.funcamdatabase.funsticker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.funcam.FunCamStickerOrder;
import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;
import com.pf.common.json.JsonUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;

public final class TryFunStickerDao extends FunCamDatabase.BaseDao {

    private static final String TAG = "TryFunStickerDao";

    private TryFunStickerDao() {}

    public static TryFunStickerDao getInstance() {
        return TryFunStickerDaoHolder.INSTANCE;
    }

    /**
     * Replaces the whole table with stickers and returns how many were inserted, or 0 if the
     * insert transaction fails. The delete runs outside that transaction, so a failed insert
     * leaves the table empty and does not restore the old rows.
     */
    public int addTryStickers(List<FunCamStickerOrder.FunSticker> stickers) {
        SQLiteDatabase db = getWritableDatabase();
        int insertedCount = 0;
        // A null where clause deletes every row; if the delete fails it returns -1, which is
        // ignored, so insertion still goes ahead.
        deleteRows(db, null, new String[]{});
        try {
            insertedCount = insertStickers(db, stickers);
        } catch (Throwable tr) {
            Log.wtf(TAG, " Add try stickers exception!", tr);
        }
        return insertedCount;
    }

    // Deletes the rows with this guid; true if any row was deleted.
    public boolean containsGuid(String guid) {
        SQLiteDatabase db = getWritableDatabase();
        String[] args = {guid};
        int deleted = deleteRows(db, TryStickerColumns.GUID + " = ?", args);
        // Because the rows are deleted, a second call with the same guid returns false; a failed
        // delete gives -1 and so also returns false.
        return deleted > 0 ? true : false;
    }

    public List<FunCamStickerOrder.FunSticker> getTryStickers() {
        List<FunCamStickerOrder.FunSticker> stickers = new ArrayList<FunCamStickerOrder.FunSticker>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query("TryFunStickerTable", TryStickerColumns.getColumns(), null,
                    new String[]{}, null,
                    null, null, null);
            cursor = moveToFirstOrThrow(cursor);
            do {
                int jsonSourceIndex = cursor.getColumnIndexOrThrow(TryStickerColumns.SOURCE);
                String sourceString = cursor.getString(jsonSourceIndex);
                // A row whose JSON Gson turns into null is skipped; malformed JSON throws and ends
                // the loop at that row.
                FunCamStickerOrder.FunSticker sticker = JsonUtils.gson.fromJson(sourceString, FunCamStickerOrder.FunSticker.class);
                if (sticker != null) {
                    stickers.add(sticker);
                }
            } while (cursor.moveToNext());
        } catch (Throwable tr) {
            // SILENCE: return the stickers read so far.
        } finally {
            IO.closeQuietly(cursor);
        }
        return stickers;
    }

    /**
     * Empties the table in one transaction and returns whether the delete succeeded.
     */
    public boolean clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            FunCamDatabase.deleteAll(db, "TryFunStickerTable");
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            Log.error(TAG, "deleteAll failed!!!", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private int deleteRows(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        int returnValue = -1;
        try {
            returnValue = db.delete("TryFunStickerTable", whereClause, whereArgs);
        } catch (Throwable tr) {
            // SILENCE: the default delete failed value is -1, returns it when catches exception ever
        }
        return returnValue;
    }

    /**
     * Inserts all stickers in one transaction, in list order, counting each insert that succeeds.
     */
    private int insertStickers(SQLiteDatabase db, List<FunCamStickerOrder.FunSticker> stickers) {
        int inserted = 0;
        db.beginTransaction();
        try {
            for (FunCamStickerOrder.FunSticker sticker : stickers) {
                db.insertOrThrow("TryFunStickerTable",
                        null, sticker.toContentValues());
                inserted++;
            }
            db.setTransactionSuccessful();
        } catch (Throwable tr) {
            // Rows inserted before the failure are rolled back when endTransaction runs without
            // success, so the count is reset to match what was kept.
            inserted = 0;
            // SILENCE: the default return value is 0, so returns it when catches exception ever
        } finally {
            db.endTransaction();
        }
        return inserted;
    }

    private static final class TryFunStickerDaoHolder {
        private static final TryFunStickerDao INSTANCE = new TryFunStickerDao();
    }

    public static final class TryStickerColumns {
        public static final String GUID = "guid";
        public static final String SOURCE = "source";

        private static String[] getColumns() {
            return new String[]{GUID, SOURCE};
        }
    }
}

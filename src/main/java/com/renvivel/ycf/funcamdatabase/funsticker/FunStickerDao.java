/*
 * Stores sticker records in SQLite: each sticker is one row in FunStickerInfo keyed by guid, and
 * its categories are separate guid/category rows in FunStickerCategory. Reads query the info table
 * and then run a second query for each row's guid to fetch its categories before building an
 * immutable FunStickerInfo. Writes and deletes change both tables inside one transaction, so both
 * sets of rows change or neither does. The query and write methods catch their failures, log them
 * and return an empty list, null or false instead of throwing.
 */
package com.renvivel.ycf.funcamdatabase.funsticker;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public final class FunStickerDao extends FunCamDatabase.BaseDao {

    private static final String TAG = "FunStickerDao";

    /**
     * Returns the single instance held by FunStickerDaoHolder, which is created when that holder
     * class is first initialized, that is, on the first call.
     */
    public static FunStickerDao getInstance() {
        return FunStickerDaoHolder.INSTANCE;
    }

    private FunStickerDao() {}

    /**
     * Returns up to maxSize stored stickers, highest _id first, each with its categories; a zero
     * or negative maxSize returns an empty list without opening the database. Example: with rows
     * _id 1 to 5 and maxSize 2, rows 5 and 4 come back in that order.
     */
    public List<FunStickerInfo> getLatestInfos(int maxSize) {
        if (maxSize <= 0)
            return Collections.emptyList();

        SQLiteDatabase db = getReadableDatabase();
        // The transaction also covers the per-row category queries that readInfo runs on the same
        // connection.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String orderBy = BaseColumns._ID + " DESC";
            cursor = db.query("FunStickerInfo", InfoColumns.getColumns(), null, new String[]{}, null, null, orderBy, Integer.toString(maxSize));
            // readInfos reads the current row before it advances, so the cursor must already be on
            // a row here; any exception from this point returns an empty list.
            cursor = moveToFirstOrThrow(cursor);
            List<FunStickerInfo> infos = readInfos(db, cursor);
            db.setTransactionSuccessful();
            return infos;
        } catch (Throwable e) {
            Log.error(TAG, "getLatestInfos", e);
            return Collections.emptyList();
        } finally {
            db.endTransaction();
            IO.closeQuietly(cursor);
        }
    }

    @Nonnull
    private static List<FunStickerInfo> readInfos(@Nonnull SQLiteDatabase db, @Nonnull Cursor cursor) {
        List<FunStickerInfo> infos = new ArrayList<>();
        do {
            FunStickerInfo info = readInfo(db, cursor);
            infos.add(info);
        } while (cursor.moveToNext());
        return infos;
    }

    /**
     * Returns the stored sticker with this guid and its categories, or null when the query or any
     * read step throws.
     */
    public FunStickerInfo getInfoByGuid(String guid) {
        SQLiteDatabase db = getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String selection = InfoColumns.GUID + "=?";
            String[] selectionArgs = {guid};
            cursor = db.query("FunStickerInfo", InfoColumns.getColumns(), selection, selectionArgs, null, null, null, null);
            cursor = moveToFirstOrThrow(cursor);
            FunStickerInfo info = readInfo(db, cursor);
            db.setTransactionSuccessful();
            return info;
        } catch (Throwable e) {
            Log.warn(TAG, "getInfoByGuid guid=" + guid, e);
            return null;
        } finally {
            db.endTransaction();
            IO.closeQuietly(cursor);
        }
    }

    @Nonnull
    private static FunStickerInfo readInfo(@Nonnull SQLiteDatabase db, @Nonnull Cursor cursor) {
        FunStickerInfo.Builder builder = FunStickerInfo.builder();
        builder.setGuid(cursor.getString(cursor.getColumnIndexOrThrow(InfoColumns.GUID)));
        builder.setVersion(cursor.getInt(cursor.getColumnIndexOrThrow(InfoColumns.VERSION)));
        builder.setSource(FunStickerInfo.Source.fromDatabaseText(cursor.getString(cursor.getColumnIndexOrThrow(InfoColumns.SOURCE))));
        builder.setFolder(cursor.getString(cursor.getColumnIndexOrThrow(InfoColumns.FOLDER)));
        // Categories come from a separate query per row, so reading n rows runs n extra queries.
        builder.setCategories(queryCategories(db, cursor.getString(cursor.getColumnIndexOrThrow(InfoColumns.GUID))));
        return builder.build();
    }

    @Nonnull
    private static Set<String> queryCategories(@Nonnull SQLiteDatabase db, @Nonnull String guid) {
        Set<String> categories;
        db.beginTransaction();
        Cursor cursor = null;
        try {
            String selection = CategoryColumns.GUID + "=?";
            String[] selectionArgs = {guid};
            cursor = db.query("FunStickerCategory", CategoryColumns.getColumns(), selection, selectionArgs, null, null, null, null);
            cursor = moveToFirstOrThrow(cursor);
            categories = readCategories(cursor);
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Log.error(TAG, "getCategoriesByGuid guid=" + guid, e);
            categories = Collections.emptySet();
        } finally {
            db.endTransaction();
            IO.closeQuietly(cursor);
        }
        return categories;
    }

    @Nonnull
    static private Set<String> readCategories(@Nonnull Cursor cursor) {
        Set<String> categories = new HashSet<>();
        do {
            categories.add(cursor.getString(cursor.getColumnIndexOrThrow(CategoryColumns.CATEGORY)));
        } while (cursor.moveToNext());
        return categories;
    }

    /**
     @return The stored info if one with the same guid exists, else the argument once inserted; null on failure.
     */
    public FunStickerInfo insert(FunStickerInfo info) {
        // The guid check runs in its own read transaction before the write transaction opens.
        FunStickerInfo existedInfo = getInfoByGuid(info.getGuid());
        if (null != existedInfo) {
            return existedInfo;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            long rowId;
            // Categories are inserted first in a transaction nested in this one; if they or the
            // info row fail, the outer endTransaction rolls back both, because
            // setTransactionSuccessful was never reached.
            insertCategories(db, info);
            rowId = db.insertOrThrow("FunStickerInfo", null, info.toContentValues());
            Log.debug(TAG, "insert success!!! rowId=" + rowId);
            db.setTransactionSuccessful();
            return info;
        } catch (Throwable e) {
            Log.error(TAG, "insert failed!!! info=" + info, e);
            return null;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds one FunStickerCategory row per category; an empty set inserts nothing. Exceptions are
     * not caught here, so they reach the caller's transaction.
     */
    private static void insertCategories(@Nonnull SQLiteDatabase db, @Nonnull FunStickerInfo info) {
        db.beginTransaction();
        try {
            for (String category : info.getCategories()) {
                ContentValues values = new ContentValues();
                values.put(CategoryColumns.GUID, info.getGuid());
                values.put(CategoryColumns.CATEGORY, category);
                db.insertOrThrow("FunStickerCategory", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public boolean deleteByGuid(String guid) {
        return deleteByGuid(getWritableDatabase(), guid);
    }

    /**
     * Empties both tables in one transaction; if either delete throws, it returns false and both
     * tables stay unchanged.
     */
    public boolean clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            FunCamDatabase.deleteAll(db, "FunStickerInfo");
            FunCamDatabase.deleteAll(db, "FunStickerCategory");
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            Log.error(TAG, "deleteAll failed!!!", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Takes the database as a parameter, so a caller can run it on its own connection and
     * transaction; category rows are matched through InfoColumns.GUID, which is the same "guid"
     * text as CategoryColumns.GUID.
     */
    public static boolean deleteByGuid(SQLiteDatabase db, String guid) {
        db.beginTransaction();
        try {
            FunCamDatabase.deleteByColumn(db, "FunStickerInfo", InfoColumns.GUID, guid);
            FunCamDatabase.deleteByColumn(db, "FunStickerCategory", InfoColumns.GUID, guid);
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            Log.error(TAG, "delete failed!!! guid=" + guid, e);
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Holds the singleton, so the instance is built lazily and only once, relying on the JVM's
     * class-initialization guarantees.
     */
    private static final class FunStickerDaoHolder {
        private static final FunStickerDao INSTANCE = new FunStickerDao();
    }

    public static final class InfoColumns {
        public static final String GUID = "guid";
        public static final String VERSION = "version";
        public static final String SOURCE = "source";
        public static final String FOLDER = "folder";

        /**
         * The projection used for info queries; readInfo looks up these names on the cursor.
         */
        private static String[] getColumns() {
            return new String[] {GUID, VERSION, SOURCE, FOLDER};
        }
    }

    public static final class CategoryColumns {
        public static final String GUID = "guid";
        public static final String CATEGORY = "category";

        private static String[] getColumns() {
            return new String[] {GUID, CATEGORY};
        }
    }
}

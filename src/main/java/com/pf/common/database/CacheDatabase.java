package com.pf.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pf.common.PfCommon;
import com.pf.common.android.DeviceFlags;
import com.pf.common.database.cache.CacheDao;
import com.pf.common.utility.Log;

/**
 * <p>
 * Obtain a reference to the common database.
 * </p>
 * <p>
 * A single {@link SQLiteOpenHelper} is shared per process, and the readable and writable {@link SQLiteDatabase}
 * objects it creates are cached and reused.
 * </p>
 *
 */
public abstract class CacheDatabase
{
    /**
     * Obtains the shared open helper of the cache database.
     *
     * @return The shared open helper.
     */
    private static synchronized CacheOpenHelper getHelper()
    {
        // Created lazily on first use from the shared application context. Every accessor here
        // locks on the class, so only one helper is ever created.
        if (helper == null)
            helper = new CacheOpenHelper(PfCommon.getContext());
        return helper;
    }

    /**
     * Obtains a reference to the shared readable cache database.
     *
     * @return The shared readable instance of the cache database.
     */
    public static synchronized SQLiteDatabase getReadable()
    {
        // Opened once and reused. This class never closes it, and closing it would affect every
        // caller sharing it.
        if (readable == null)
            readable = getHelper().getReadableDatabase();
        return readable;
    }

    /**
     * Obtains a reference to the shared writable cache database.
     *
     * @return The shared writable instance of the cache database.
     */
    public static synchronized SQLiteDatabase getWritable()
    {
        if (writable == null)
            writable = getHelper().getWritableDatabase();
        return writable;
    }

    /**
     * Obtains the shared cache store.
     *
     * @return The shared cache store.
     */
    public static synchronized CacheDao getStore()
    {
        if (store == null)
            store = new CacheDao();
        return store;
    }

    /**
     * Generate a string of SQL placeholders, "?".  Example usage might be for <code>IN (?,?,?)</code>
     */
    public static class SqlPlaceholders
    {
        /**
         * Generates a comma separated list of {@code "?"} placeholders.
         *
         * @param count Number of placeholders to generate
         * @return Placeholders
         */
        public static String placeholders(int count)
        {
            // count must be at least 1. For count 3 the capacity is 5, giving "?,?,?". For count 0
            // the capacity is -1 and the constructor throws.
            StringBuilder buf = new StringBuilder(count * 2 - 1);
            buf.append('?');
            for (int idx = 1; idx < count; idx++)
                buf.append(",?");
            return buf.toString();
        }
    }

    /**
     * Shared helper instance.
     */
    private static CacheOpenHelper helper;

    /**
     * Shared readable cache database.
     */
    private static SQLiteDatabase readable;

    /**
     * Shared writable cache database.
     */
    private static SQLiteDatabase writable;

    /**
     * Shared store for the cache database.
     */
    private static CacheDao store;

    /**
     * Helps open the cache database.
     */
    private static class CacheOpenHelper extends SQLiteOpenHelper
    {
        public CacheOpenHelper(Context context)
        {
            // Schema version 3. Changing it triggers onUpgrade or onDowngrade, both of which drop
            // the cache table.
            super(context, "pfcommon.sqlite", null, 3);
        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
            super.onOpen(db);

            if (!DeviceFlags.isDbEnabled())
            {
                // synchronous = OFF trades durability for speed, so a crash can lose recently
                // written cache rows.
                db.rawQuery("PRAGMA synchronous = OFF;", null).close();
                db.rawQuery("PRAGMA temp_store = MEMORY;", null).close();
                db.rawQuery("PRAGMA cache_size = 20000;", null).close();

                // Recreates the cache table if it is missing, even when onCreate is not called.
                ensureTable(db, Contract.CACHE);
            }
        }

        private void ensureTable(SQLiteDatabase db, Contract.TABLE table)
        {
            Cursor cursor = null;
            try
            {
                // The table name is bound as a parameter rather than concatenated into the SQL.
                cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type=? AND name=?;", new String[]{"table", table.TABLE_NAME});
                if (cursor.getCount() <= 0)
                    db.execSQL(table.CREATE_TABLE_COMMAND);
            }
            finally
            {
                // If rawQuery throws, cursor is still null. The exception from close is swallowed
                // so the original one propagates.
                try
                {
                    cursor.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }

        @Override public void onCreate(SQLiteDatabase db)
        {
            // Any exception is logged and not rethrown. The transaction then ends without being
            // marked successful, so the schema changes roll back.
            db.beginTransaction();
            try
            {
                Log.info("database.CacheOpenHelper", "creating schema");
                createSchema(db);
                db.setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                Log.error("database.CacheOpenHelper", "Exception: " + ex.getMessage());
            }
            finally
            {
                Log.info("database.CacheOpenHelper", "end transaction");
                db.endTransaction();
            }
        }

        private void createSchema(SQLiteDatabase db)
        {
            db.execSQL(Contract.CACHE.CREATE_TABLE_COMMAND);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.error("database.CacheOpenHelper",  "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // No migration: the cache table and all its rows are dropped, then rebuilt by
            // onCreate.
            db.execSQL("DROP TABLE IF EXISTS " + Contract.CACHE.TABLE_NAME);
            Log.error("database.CacheOpenHelper", "Downgrading done.");

            onCreate(db);
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.debug("database.CacheOpenHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Same as a downgrade: every cached row is lost on any version change.
            db.execSQL("DROP TABLE IF EXISTS " + Contract.CACHE.TABLE_NAME);
            Log.debug("database.CacheOpenHelper", "Upgrading done.");
            onCreate(db);
        }
    }
}

/*
 * Hands out the shared cache database's readable and writable handles, one lazily made CacheDao
 * for the cache table, and SQL placeholder text for queries.
 */
package com.torletro.beautycircle.model.database;

import android.database.sqlite.SQLiteDatabase;

import com.torletro.beautycircle.model.database.dao.CacheDao;
import com.pf.common.database.CacheDatabase;

/** The beauty circle's database: the shared cache database, and the DAO of its cache table. */
public class DatabaseManager {
    private static CacheDao cacheDao;

    public static SQLiteDatabase getReadableDb() {
        return CacheDatabase.getReadable();
    }

    public static SQLiteDatabase getWritableDb() {
        return CacheDatabase.getWritable();
    }

    /**
     * Synchronized so that two threads making the first call still create only one CacheDao; every
     * later call returns that same instance.
     */
    public static synchronized CacheDao getCacheDao() {
        if (cacheDao == null) {
            cacheDao = new CacheDao();
        }
        return cacheDao;
    }

    public static class SqlHelper {
        public static String makePlaceholders(int count) {
            return CacheDatabase.SqlPlaceholders.placeholders(count);
        }
    }
}

/*
 * Stores and reads string payloads in the cache table through CacheDatabase, keyed by an id that
 * the Request-based methods take from buildUrl(). Writes go through saveCache, which putData feeds
 * with the current time, so lastModified marks the latest write and sweep can delete rows older
 * than a given age. Reads go through queryCaches, which getCache wraps for a single id;
 * getDataById and getValidCache then treat a row with null or empty data as absent. The two read
 * queries close their cursor and log failures instead of throwing.
 */
package com.pf.common.database.cache;

import android.database.Cursor;
import android.text.TextUtils;

import com.renvivel.model.Cache;
import com.pf.common.database.CacheDatabase;
import com.pf.common.database.Contract;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CacheDao
{
    public CacheDao()
    {

    }

    /**
     * Returns null for an empty id or when no row matches, otherwise the one row queryCaches
     * found.
     */
    public Cache getCache(final String id)
    {
        if (!TextUtils.isEmpty(id)) {
            List<String> ids = new ArrayList<String>();
            ids.add(id);
            List<Cache> caches = this.queryCaches(ids);
            if (!caches.isEmpty()) {
                return caches.get(0);
            }
        }

        return null;
    }

    /**
     * A null or empty ids list returns an empty list without touching the database. Any failure is
     * logged and leaves the list as it was built up to that point.
     */
    public List<Cache> queryCaches(final List<String> ids)
    {
        final List<Cache> result = new ArrayList<Cache>();
        if (CollectionUtils.isEmpty(ids)) {
            return result;
        }

        Cursor c = null;
        try {

            String[] columns = Contract.CACHE.columns();
            // The clause gets a placeholder list sized to the id count, and the ids are bound as
            // its arguments in the same order.
            String selection = Contract.CACHE.id.name + " IN (" +
                    CacheDatabase.SqlPlaceholders.placeholders(ids.size()) + ")";
            String[] args = ids.toArray(new String[ids.size()]);

            c = CacheDatabase.getReadable().query(false, Contract.CACHE.TABLE_NAME, columns, selection, args, null, null, null, null);

            if (c == null) {
                Log.debug("CacheDao", "Failed to query: cursor is null");
                return result;
            }

            // An empty result also lands here, so a plain miss is logged as a failure.
            if (!c.moveToFirst()) {
                Log.debug("CacheDao", "Failure of cursor.moveToFirst().");
                return result;
            }

            final int idxId = c.getColumnIndex(Contract.CACHE.id.name);
            final int idxLastModified= c.getColumnIndex(Contract.CACHE.lastModified.name);
            final int idxType= c.getColumnIndex(Contract.CACHE.type.name);
            final int idxData = c.getColumnIndex(Contract.CACHE.data.name);

            // A missing column ends the read with an empty list instead of reading from a negative
            // index.
            if ((idxId < 0) || (idxLastModified < 0) || (idxType < 0) || (idxData < 0)) {
                Log.debug("CacheDao", "cursor.getColumnIndex() returned negative number");
                return result;
            }

            do {
                Cache cache = new Cache();
                cache.id = c.getString(idxId);
                // lastModified is stored as epoch milliseconds and rebuilt as a Date.
                cache.lastModified = new Date(c.getLong(idxLastModified));
                cache.type = c.getString(idxType);
                cache.data = c.getString(idxData);

                result.add(cache);

            } while (c.moveToNext());

            // Keep the order in which the ids were requested
            Collections.sort(result, new Comparator<Cache>() {
                // Ranks rows by position in the requested ids: for ids [b, a], rows read as a, b
                // sort to b, a. An id absent from the list ranks -1 and sorts first, and a
                // repeated id uses its first position.
                public int compareByIndex(Cache c1, Cache c2) {
                    Integer index1 = Integer.valueOf(ids.indexOf(c1.id));
                    Integer index2 = Integer.valueOf(ids.indexOf(c2.id));
                    return index1.compareTo(index2);
                }

                @Override
                public int compare(Cache c1, Cache c2) {
                    return compareByIndex(c1, c2);
                }
            });
        }
        catch (Exception e) {
            Log.debug("Exception: ", e.getMessage());
        }
        finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public void saveCache(Cache cache)
    {
        // SQLite replace inserts the row or replaces any row it conflicts with on a unique key.
        CacheDatabase.getWritable().replace(Contract.CACHE.TABLE_NAME, null, Contract.CACHE.toContentValues(cache));
    }

    public void deleteCache(String id)
    {
        final String selection = Contract.CACHE.id.name + " = ?";
        // String.valueOf turns a null id into the text "null", so the delete then matches only an
        // id with that text.
        final String[] args = { String.valueOf(id) };

        CacheDatabase.getWritable().delete(Contract.CACHE.TABLE_NAME, selection, args);
    }

    public void deleteCachesByPrefix(String prefix)
    {
        // Matches every id that starts with the prefix
	    String[] args = new String[]{prefix+"%"};

	    // Any % or _ inside prefix also acts as a LIKE wildcard, and SQLite LIKE ignores case for
	    // ASCII letters by default.
	    CacheDatabase.getWritable().delete(Contract.CACHE.TABLE_NAME, Contract.CACHE.id.name + " LIKE ?", args);
    }

	/**
	 * Sums the length of every data value for sweep's debug log. An empty table sums to NULL,
	 * which getLong reads as 0, and any failure also returns 0.
	 */
	private long getTotalSize()
	{
		String SQL_GetTotalSizeColumName = "totalSize";
		long result = 0;
		Cursor c = null;
		try {
			// SELECT SUM( LENGTH( data ) ) AS totalSize FROM the cache table
            String[] columns = { "SUM( LENGTH(" + Contract.CACHE.data.name + ") ) AS " + SQL_GetTotalSizeColumName };

            c = CacheDatabase.getReadable().query(false, Contract.CACHE.TABLE_NAME, columns, null, null, null, null, null, null);

			if (c == null) {
				Log.debug("CacheDao", "Failed to query: cursor is null");
				return 0;
			}

			if (!c.moveToFirst()) {
				Log.debug("CacheDao", "Failure of cursor.moveToFirst().");
				return 0;
			}

			final int idxTotalSize = c.getColumnIndex(SQL_GetTotalSizeColumName);

			if (idxTotalSize < 0) {
				Log.debug("CacheDao", "cursor.getColumnIndex() returned negative number");
				return 0;
			}

			// The aggregate yields a single row, so the loop keeps that row's value.
			do {
				result = c.getLong(idxTotalSize);
			} while (c.moveToNext());
		}
		catch (Exception e) {
			Log.debug("Exception: ", e.getMessage());
		}
		finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	public void sweepAll()
	{
		// A zero age puts the cutoff at the current time, deleting every row stamped before this
		// call.
		sweep(0);
	}

	/**
	 * sweep(3600000) at time T deletes rows stamped before T - 3600000, that is, older than one
	 * hour. The size queries before and after add two full-table reads only for logging.
	 */
	public void sweep(long milliseconds)
	{
		Log.debug("CacheDao", "BEFORE sweep: " + getTotalSize());
		String selection = Contract.CACHE.lastModified.name + " < ?";
		String[] args = { String.valueOf(System.currentTimeMillis() - milliseconds) };

		CacheDatabase.getWritable().delete(Contract.CACHE.TABLE_NAME, selection, args);
		Log.debug("CacheDao", "AFTER sweep: " + getTotalSize());
	}

	public void putByKey(Request request, String data)
	{
		if(request == null)
		{
			return;
		}

		putData(request.buildUrl(), data);
	}

	public void putData(String key, String data)
	{
		Cache cache = new Cache();
		cache.id = key;
		// Stamping the current time makes a later sweep measure age from the last write under this
		// key.
		cache.lastModified = new Date();
		cache.type =  "com.pf.common.database.dao.UrlCacheDao";
		cache.data = data;

		this.saveCache(cache);
	}

	public String getData(Request request)
	{
		if(request == null) {
			return null;
		}
		return getDataById(request.buildUrl());
	}

	public String getDataById(String id)
	{
		Cache cache = this.getCache(id);

		// Null or empty data counts as a miss, so callers get null rather than an empty string.
		if(cache == null || cache.data == null || cache.data.isEmpty()) {
			return null;
		}

		return cache.data;
	}

	public Cache getCacheByKey(Request request)
	{
		if(request == null)
		{
			return null;
		}
		// Applies the same null-or-empty rule as getData but returns the whole row, including
		// lastModified and type.
		return getValidCache(request.buildUrl());
	}

	public Cache getValidCache(String id)
	{
		Cache cache = this.getCache(id);

		if(cache == null || cache.data == null || cache.data.isEmpty()) {
			return null;
		}

		return cache;
	}

	public void deleteByKey(Request request)
	{
		if(request == null)
		{
			return;
		}
		// Removes the row putByKey wrote for an equal request, since both use buildUrl() as the
		// id.
		deleteCache(request.buildUrl());
	}
}

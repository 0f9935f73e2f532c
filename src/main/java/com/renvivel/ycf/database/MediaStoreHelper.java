/*
 * Looks up image rows in the Android media store by row id, file path or content URI, returning a
 * bucket id, a row id, or a path with its modification time, and deletes rows by path. Most
 * lookups first query the image table behind DatabaseProvider.externalImageUri and, if that gives
 * no cursor or no rows, close it and repeat the query against the external files table. Only the
 * first row is read; extra rows are logged and ignored. Failures such as a null cursor, no rows, a
 * missing column or an exception give null instead of throwing. All methods share one
 * ContentResolver taken from Globals, except getFilePathById, which fetches its own.
 */
package com.renvivel.ycf.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Joiner;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.pf.common.utility.Log;

import java.io.Serializable;
import java.util.Arrays;

public class MediaStoreHelper {

	private static final String[] BUCKET_PROJECTION = new String[] { MediaStore.Images.ImageColumns.BUCKET_ID };
	private static final String[] ID_PROJECTION = new String[] { MediaStore.Images.ImageColumns._ID };
	/**
	 * getMediaInfo reads both of these columns; if either is dropped, getColumnIndex returns -1
	 * and that method returns null.
	 */
	private static final String[] DATA_PROJECTION = new String[] { MediaStore.Images.ImageColumns.DATA,
			MediaStore.Images.ImageColumns.DATE_MODIFIED };

	private static final String[] FULL_PROJECTION = new String[] { MediaStore.Images.ImageColumns._ID,
			MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_MODIFIED };
	private static final String[] PATH_PROJECTION = new String[] { MediaStore.Images.ImageColumns.DATA };

	/**
	 * Resolved once when the helper is constructed, so Globals must already hold a content
	 * resolver by then.
	 */
	private ContentResolver contentResolver = Globals.getInstance().getContentResolver();

	/**
	 * Returns the bucket id of the row whose _id equals fileId, or null when neither table has the
	 * row, the column is absent or the query throws.
	 */
	public Long getAlbumId(long fileId) {
		final String TAG = "BC_LOG";
		Cursor cursor = null;
		try {
			long startTime = System.currentTimeMillis();
			cursor = contentResolver.query(DatabaseProvider.externalImageUri, BUCKET_PROJECTION, MediaStore.Images.ImageColumns._ID
					+ "=?", new String[] { String.valueOf(fileId) }, null);
			// Milliseconds divided by 1000.0 give fractional seconds for the log, so 250 ms is
			// logged as 0.25.
			double spendTime = (System.currentTimeMillis() - startTime) / 1000.0;
			Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getAlbumId(long)] ", "Querying takes ", spendTime, " seconds.")));
			// The first cursor is closed before it is replaced, so only one cursor is open at a
			// time and the finally block closes whichever one survives.
			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null)
					cursor.close();
				cursor = queryFilesByIds(new String[] { String.valueOf(fileId) }, null, BUCKET_PROJECTION);
			}

			if (cursor == null) {
				Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getAlbumId(long)] ", "Failed to query: cursor is null")));
				return null;
			}

			if (!cursor.moveToFirst()) {
				Log.d(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getAlbumId(long)] ", "Database has no records. fileId: ", fileId)));
				return null;
			}

			int bucketIdIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID);
			if (bucketIdIndex < 0) {
				Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getAlbumId(long)] ", "cursor.getColumnIndex() returned negative number")));
				return null;
			}

			startTime = System.currentTimeMillis();
			int count = cursor.getCount();
			// A primary key should match one row; more rows are only logged and the first row's
			// value is still returned.
			if (count > 1) {
				Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getAlbumId(long)] ", "cursor.getCount() > 1, count: ", count)));
			}

			long id = cursor.getLong(bucketIdIndex);
			spendTime = (System.currentTimeMillis() - startTime) / 1000.0;
			Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getAlbumId(long)] ", "Iterating takes ", spendTime, " seconds.")));
			return id;
		} catch (Exception e) {
			Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getAlbumId(long)] ", "Exception: ", e.getMessage())));
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Matches the DATA column exactly with "=?", so case must agree, unlike deleteByPath, which
	 * compares lowercased values.
	 */
	public Long getIdByPath(String path) {
		final String TAG = "BC_LOG";
		if (path == null)
			return null;
		Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(String)] ", "getId(), path: ", path)));
		Cursor cursor = null;
		try {
			long startTime = System.currentTimeMillis();
			String[] selectionArgs = new String[] { path };
			cursor = contentResolver.query(DatabaseProvider.externalImageUri, ID_PROJECTION, MediaStore.MediaColumns.DATA + "=?",
					selectionArgs, null);
			// The same path selection is retried against the external files table when the image
			// table has no match.
			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null)
					cursor.close();
				cursor = contentResolver.query(MediaStore.Files.getContentUri("external"), ID_PROJECTION,
						MediaStore.MediaColumns.DATA + "=?", selectionArgs, null);
			}

			if (cursor == null) {
				Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(String)] ", "Failed to query: cursor is null")));
				return null;
			}

			if (!cursor.moveToFirst()) {
				Log.d(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(String)] ", "Database has no records. path: ", path)));
				return null;
			}

			// If the _id column is missing, getIdFromCursor returns null, and unboxing that into a
			// long throws NullPointerException, which the catch turns into a null result.
			long id = getIdFromCursor("[getId(String)] ", cursor);

			double spendTime = (System.currentTimeMillis() - startTime) / 1000.0;
			Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(String)] ", "Querying takes ", spendTime, " seconds.")));
			return id;
		} catch (Exception e) {
			Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(String)] ", "Exception: ", e.getMessage())));
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Queries the given URI itself with no selection, so the id comes from the first row that URI
	 * addresses.
	 */
	public Long getIdByUri(Uri uri) {
		final String TAG = "BC_LOG";
		if (uri == null)
			return null;
		Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(Uri)] ", "getId(), uri: ", uri)));
		Cursor cursor = null;
		try {
			long startTime = System.currentTimeMillis();
			cursor = contentResolver.query(uri, ID_PROJECTION, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null)
					cursor.close();
				cursor = queryFilesByIds(null, null, ID_PROJECTION);
			}

			if (cursor == null) {
				Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(Uri)] ", "Failed to query: cursor is null")));
				return null;
			}

			if (!cursor.moveToFirst()) {
				Log.d(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(Uri)] ", "Database has no records. uri: ", uri)));
				return null;
			}

			long id = getIdFromCursor("[getId(Uri)] ", cursor);

			double spendTime = (System.currentTimeMillis() - startTime) / 1000.0;
			Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(Uri)] ", "Querying takes ", spendTime, " seconds.")));
			return id;
		} catch (Exception e) {
			Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[getId(Uri)] ", "Exception: ", e.getMessage())));
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Shared reader for the id lookups: it moves to the first row, finds _id, logs when more than
	 * one row exists and returns that row's id. messageHeader prefixes each log line with the
	 * caller's name. It returns null for a null cursor, no rows or a missing column, and it never
	 * closes the cursor, because the caller owns it.
	 */
	private Long getIdFromCursor(String messageHeader, Cursor cursor) {
		final String TAG = "BC_LOG";
		if (cursor == null) {
			Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(messageHeader, "Failed to query: cursor is null")));
			return null;
		}

		if (!cursor.moveToFirst()) {
			Log.d(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(messageHeader, "Database has no records.")));
			return null;
		}

		int idIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
		if (idIndex < 0) {
			Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(messageHeader, "cursor.getColumnIndex() returned negative number")));
			return null;
		}

		int count = cursor.getCount();
		if (count > 1) {
			Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(messageHeader, "cursor.getCount() > 1, count: ", count)));
		}

		return cursor.getLong(idIndex);
	}

	/**
	 * The selection has one placeholder, so inSelVals should hold exactly one id string to match
	 * it.
	 */
	private Cursor queryFilesByIds(String[] inSelVals, String inSortOrder, String[] inProjection) {
		Uri filesUri = MediaStore.Files.getContentUri("external");
		return contentResolver.query(filesUri, inProjection, MediaStore.Files.FileColumns._ID + "=?", inSelVals, inSortOrder);
	}

	/**
	 * Builds a MediaEntry from the given id plus the path and modification time of its row, using
	 * the same image-table-then-files-table fallback as getAlbumId.
	 */
	public MediaEntry getMediaInfo(long id) {
		final String TAG = "BC_LOG";
		Cursor cursor = null;
		try {
			long startTime = System.currentTimeMillis();
			cursor = contentResolver.query(DatabaseProvider.externalImageUri, DATA_PROJECTION, MediaStore.Images.ImageColumns._ID + "=?",
					new String[] { String.valueOf(id) }, null);
			double spendTime = (System.currentTimeMillis() - startTime) / 1000.0;
			Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[get(long)] ", "Querying takes ", spendTime, " seconds.")));

			if (cursor == null || !cursor.moveToFirst()) {
				if (cursor != null)
					cursor.close();
				cursor = queryFilesByIds(new String[] { String.valueOf(id) }, null, DATA_PROJECTION);
			}

			if (cursor == null) {
				Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[get(long)] ", "Failed to query: cursor is null")));
				return null;
			}

			if (!cursor.moveToFirst()) {
				Log.d(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[get(long)] ", "Database has no records. id: ", id)));
				return null;
			}

			int pathIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			int dateModifiedIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
			if (pathIndex < 0 || dateModifiedIndex < 0) {
				Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[get(long)] ", "cursor.getColumnIndex() returned negative number")));
				return null;
			}

			// The timer restarts here so the second log measures only reading the row, not the
			// query.
			startTime = System.currentTimeMillis();
			int count = cursor.getCount();
			if (count > 1) {
				Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[get(long)] ", "cursor.getCount() > 1, count: ", count)));
			}
			Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[get(long)] ", "count: ", count, " items.")));

			String filePath = cursor.getString(pathIndex);
			long dateModified = cursor.getInt(dateModifiedIndex);

			MediaEntry result = new MediaEntry(id, filePath, dateModified);
			spendTime = (System.currentTimeMillis() - startTime) / 1000.0;
			Log.v(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[get(long)] ", "Iterating takes ", spendTime, " seconds.")));
			return result;
		} catch (Exception e) {
			Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[get(long)] ", "Exception: ", e.getMessage())));
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Alias that returns exactly what getMediaInfo returns.
	 */
	public MediaEntry getEntry(long id) {
		return getMediaInfo(id);
	}

	/**
	 * Alias that returns exactly what getIdByUri returns.
	 */
	public Long findIdByUri(Uri uri) {
		return getIdByUri(uri);
	}

	/**
	 * Both sides are lowercased, so a row stored as "/sdcard/DCIM/A.jpg" is deleted for the path
	 * "/sdcard/dcim/a.jpg". Every matching row in the image table is removed, and the deleted-row
	 * count is discarded.
	 */
	public void deleteByPath(String path) {
		String where = "LOWER(" + MediaStore.MediaColumns.DATA + ") = LOWER(?)";
		String[] selectionArgs = { path };
		contentResolver.delete(DatabaseProvider.externalImageUri, where, selectionArgs);
	}

	/**
	 * Queries only the external files table. It returns "" rather than null on every failure,
	 * including when more than one row matches, where the other lookups would take the first row;
	 * callers must treat "" as not found.
	 */
	public String getFilePathById(long id) {
		ContentResolver cr = Globals.getInstance().getContentResolver();
		String[] filePathProjection = { MediaStore.Files.FileColumns.DATA };

		Cursor cursor = null;
		try {
			cursor = cr.query(MediaStore.Files.getContentUri("external"), filePathProjection, MediaStore.Files.FileColumns._ID + "=?",
					new String[] { String.valueOf(id) }, null);
			if (cursor == null) {
				return "";
			}

			if (!cursor.moveToFirst()) {
				Log.d("BC_LOG",
						Joiner.on("").useForNull("null").join(Arrays.asList("[getFilePathByFileId] ", "Database has no records. fileId: ", id)));
				return "";
			}

			int pathIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			if (pathIndex < 0) {
				return "";
			}

			int count = cursor.getCount();
			if (count > 1) {
				return "";
			}
			return cursor.getString(pathIndex);
		} catch (Exception e) {
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}

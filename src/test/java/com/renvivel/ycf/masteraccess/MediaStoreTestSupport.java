package com.renvivel.ycf.masteraccess;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's MediaStore in the tests: one table of files (photos and videos) in memory, queried
 * with the caller's own projection, selection and order. Thumbnails are never stored.
 */
public class MediaStoreTestSupport extends ContentProvider {
    private SQLiteDatabase db;

    public static MediaStoreTestSupport install() {
        return Robolectric.setupContentProvider(MediaStoreTestSupport.class, MediaStore.AUTHORITY);
    }

    /** The same, where a photo's thumbnail is read from its file (the caller scales it down), as the device's MediaStore makes it. */
    public static MediaStoreTestSupport installWithThumbnails() throws IOException {
        // Robolectric's native graphics look up their JNI classes (FileDescriptor, the nio buffers) once, keeping the latest
        // caller's JNIEnv in a global for it: two of the app's threads decoding their first thumbnails at once mix their
        // JNIEnvs, and the JVM hangs or aborts. A decode from a file descriptor here, on the test's thread, does it first.
        try (FileInputStream none = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(none.getFD());
        }
        return Robolectric.setupContentProvider(WithThumbnails.class, MediaStore.AUTHORITY);
    }

    public static class WithThumbnails extends MediaStoreTestSupport {
        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
            try (Cursor photo = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (!photo.moveToFirst()) {
                    throw new FileNotFoundException(uri.toString());
                }
                return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(photo.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY),
                        0, AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        }
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, title TEXT,"
                + " mime_type TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER, _size INTEGER,"
                + " width INTEGER, height INTEGER, orientation INTEGER, bucket_id INTEGER, bucket_display_name TEXT,"
                + " mini_thumb_magic INTEGER, duration INTEGER)");
        return true;
    }

    /** A photo file put into the gallery as the camera would; returns its MediaStore id. */
    public long addPhoto(File file, int width, int height, long dateTaken) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.getParent().toLowerCase().hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        return db.insert("files", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.getPath().contains("thumbnails")) {
            return new MatrixCursor(projection != null ? projection : new String[]{"_id"});
        }
        if (isItem(uri)) {
            selection = "_id=" + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!values.containsKey(MediaStore.Images.ImageColumns.BUCKET_ID) && values.containsKey(MediaStore.MediaColumns.DATA)) {
            File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, file.getParent().toLowerCase().hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", isItem(uri) ? "_id=" + ContentUris.parseId(uri) : selection, isItem(uri) ? null : selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, isItem(uri) ? "_id=" + ContentUris.parseId(uri) : selection, isItem(uri) ? null : selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }
}

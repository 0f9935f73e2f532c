/*
 * Keeps the Image table that maps each MediaStore photo to an app image id, and builds
 * PhotoRecords by joining that id with the photo's MediaStore columns. getImageId looks an id up
 * and inserts one on a miss. Because MediaId is unique, a repeated insert for the same photo
 * yields the id already stored. Records are rebuilt from the MediaStore on each call, so a photo
 * deleted there gives null even while its id stays in the table.
 */
package com.renvivel.ycf.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's image ids: each MediaStore photo the app opens gets one, kept in the Image table. The
 * photo's data is read from the MediaStore.
 */
public final class ImageDao {

    public enum OrientationOperation {
        ROTATE_CLOCKWISE,
        ROTATE_COUNTER_CLOCKWISE,
        FLIP_HORIZONTAL,
        FLIP_VERTICAL
    }

    /** @return the image id of the MediaStore photo, or -1 when it has none */
    public long queryImageId(long mediaStoreId) {
        try (Cursor cursor = DatabaseProvider.getReadableDb().query("Image", new String[]{"_id"}, "MediaId=?",
                new String[]{String.valueOf(mediaStoreId)}, null, null, null)) {
            // -1 is the not-found marker. It matches what insertWithOnConflict returns when a
            // conflict is ignored.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1L;
        }
    }

    public PhotoRecord insert(IdGenerator generator) {
        ContentValues values = new ContentValues();
        values.put("MediaId", generator.mediaStoreId);
        values.put("LastUsed", System.currentTimeMillis());
        // With CONFLICT_IGNORE, an existing MediaId makes the insert return -1 instead of
        // throwing. The lookup that follows then fetches the stored id, so the call still gives
        // that photo's id. LastUsed is left unchanged in that case.
        long imageId = DatabaseProvider.getWritableDb().insertWithOnConflict("Image", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (imageId == -1L) {
            imageId = queryImageId(generator.mediaStoreId);
        }
        Request request = loadRequest(generator.mediaStoreId);
        // When the MediaStore has no such photo, the record still gets an id, but with an empty
        // Request.
        return new PhotoRecord(imageId, request != null ? request : new Request());
    }

    /** The image id of the MediaStore photo, made when it has none. */
    public long getImageId(long mediaStoreId) {
        long imageId = queryImageId(mediaStoreId);
        // For example, MediaStore id 42 with no row gets a new row, and its new id is returned. A
        // second call for 42 finds that row directly and inserts nothing.
        return imageId != -1L ? imageId : insert(new IdGenerator(mediaStoreId)).getImageId();
    }

    public long findMediaId(long mediaStoreId) {
        return getImageId(mediaStoreId);
    }

    public long toImageId(long mediaStoreId) {
        return getImageId(mediaStoreId);
    }

    /** @return the MediaStore id of the image, or null for an unknown image */
    public Long getMediaStoreId(long imageId) {
        try (Cursor cursor = DatabaseProvider.getReadableDb().query("Image", new String[]{"MediaId"}, "_id=?",
                new String[]{String.valueOf(imageId)}, null, null, null)) {
            // An unknown image id gives a boxed null, not -1.
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }

    public Long query(long imageId) {
        return getMediaStoreId(imageId);
    }

    /** All images, by the given column, to their MediaStore ids. */
    public Map<Long, Long> queryMap(String column) {
        Map<Long, Long> map = new HashMap<>();
        try (Cursor cursor = DatabaseProvider.getReadableDb().query("Image", new String[]{column, "MediaId"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Each row's value in the given column becomes a key. Where that column's values
                // repeat, later rows overwrite earlier ones; keying by _id gives one entry per
                // image.
                map.put(cursor.getLong(0), cursor.getLong(1));
            }
        }
        return map;
    }

    /** @return the image's record, or null when the image or its photo is gone */
    public PhotoRecord getPhotoRecord(long imageId) {
        Long mediaStoreId = getMediaStoreId(imageId);
        Request request = mediaStoreId != null ? loadRequest(mediaStoreId) : null;
        // Null comes both for an id missing from the table and for a photo the MediaStore no
        // longer has.
        return request != null ? new PhotoRecord(imageId, request) : null;
    }

    public PhotoRecord getImageRecord(long imageId) {
        return getPhotoRecord(imageId);
    }

    public PhotoRecord getRecord(long imageId) {
        return getPhotoRecord(imageId);
    }

    /** The record of a MediaStore photo, by its MediaStore id. */
    public PhotoRecord getPhoto(long mediaStoreId) {
        Request request = loadRequest(mediaStoreId);
        // The image id may be -1 here when the photo was never given one. Unlike getImageId, this
        // lookup does not create an id.
        return request != null ? new PhotoRecord(queryImageId(mediaStoreId), request) : null;
    }

    public String getFilePath(PhotoRecord record) {
        return record != null ? record.getPath() : null;
    }

    /** Marks the image as used now. */
    public void touch(long imageId) {
        ContentValues values = new ContentValues();
        values.put("LastUsed", System.currentTimeMillis());
        // An unknown image id updates no row and raises no error.
        DatabaseProvider.getWritableDb().update("Image", values, "_id=?", new String[]{String.valueOf(imageId)});
    }

    public void refreshImage(long imageId) {
        touch(imageId);
    }

    private static Request loadRequest(long mediaStoreId) {
        String[] columns = {MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.DATE_MODIFIED};
        try (Cursor cursor = Globals.getInstance().getContentResolver().query(DatabaseProvider.externalImageUri, columns,
                MediaStore.Images.ImageColumns._ID + "=?", new String[]{String.valueOf(mediaStoreId)}, null)) {
            // A null cursor or no row for the id both give null. Callers turn that into a null
            // record or an empty Request.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            UIImageOrientation orientation = toOrientation(cursor.getInt(1));
            int width = cursor.getInt(4);
            int height = cursor.getInt(6);
            // Column indexes follow the order of the array above: 0 date taken, 1 orientation, 2
            // data path, 3 size, 4 width, 5 mime type, 6 height, 7 bucket name, 8 bucket id, 9
            // date modified. Reordering the array shifts every read.
            Request request = new Request(cursor.getLong(0), orientation, cursor.getString(2), cursor.getLong(3), width,
                    cursor.getString(5), height, width, height, cursor.getString(7), cursor.getLong(8), 0, orientation, orientation,
                    cursor.getLong(9));
            request.mediaStoreId = mediaStoreId;
            return request;
        }
    }

    private static UIImageOrientation toOrientation(int degrees) {
        // The MediaStore gives orientation in degrees. Any value other than 90, 180 or 270,
        // including 0, maps to no rotation.
        switch (degrees) {
            case 90:
                return UIImageOrientation.ImageRotate90;
            case 180:
                return UIImageOrientation.ImageRotate180;
            case 270:
                return UIImageOrientation.ImageRotate270;
            default:
                return UIImageOrientation.ImageRotate0;
        }
    }
}

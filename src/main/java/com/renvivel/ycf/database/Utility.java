package com.renvivel.ycf.database;

import android.content.Context;

import com.renvivel.ycf.DatabaseProvider;

import java.io.File;

/**
 * Photo lookups for the picker.
 */
public final class Utility {
    private Utility() {
    }

    /** By the app's image id. */
    public static PhotoRecord getPhotoRecord(long imageId) {
        return DatabaseProvider.getImageDao().getPhotoRecord(imageId);
    }

    /** By the MediaStore id. */
    public static PhotoRecord findPhoto(long mediaStoreId) {
        return DatabaseProvider.getImageDao().getPhoto(mediaStoreId);
    }

    /** Whether the image's photo is still in the MediaStore and on disk. */
    public static boolean isValidImage(Context context, long imageId) {
        PhotoRecord record = getPhotoRecord(imageId);
        return record != null && record.getPath() != null && new File(record.getPath()).exists();
    }
}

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

    /** By the photo's MediaStore id (the picker cell's photo id); the record holds the app's image id. */
    public static PhotoRecord getPhotoRecord(long mediaStoreId) {
        return DatabaseProvider.getImageDao().getPhoto(mediaStoreId);
    }

    /** Whether the photo (by MediaStore id) is still in the MediaStore and on disk. */
    public static boolean isValidImage(Context context, long mediaStoreId) {
        PhotoRecord record = getPhotoRecord(mediaStoreId);
        return record != null && record.getPath() != null && new File(record.getPath()).exists();
    }
}

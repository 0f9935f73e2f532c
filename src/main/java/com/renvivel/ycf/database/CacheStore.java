package com.renvivel.ycf.database;

import com.renvivel.ycf.Globals;

import java.io.File;
import java.util.Locale;

/**
 * Files cached for images, one folder per kind of content under the app's cache folder.
 */
public final class CacheStore {

    public boolean delete(long imageId, ContentDatabase database) {
        File folder = new File(Globals.getInstance().getCacheDir(), database.name().toLowerCase(Locale.US));
        return new File(folder, String.valueOf(imageId)).delete();
    }
}

package com.renvivel.utility;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Where the app's own files go, and file URIs in one form. */
public class ImageFileHelper {

    /** The zip that LogSender packs the logs into. */
    public static String getLogZipPath(Context context) {
        return new File(context.getCacheDir(), "logs.zip").getPath();
    }

    /** A bare path becomes a file URI; other URIs stay as they are. */
    public static Uri normalizeUri(Uri uri) {
        if (uri != null && uri.getScheme() == null && uri.getPath() != null) {
            return Uri.fromFile(new File(uri.getPath()));
        }
        return uri;
    }

    /** A new photo path in the app's pictures folder. */
    public static String createPhotoPath(Context context) {
        File dir = context.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        return new File(dir != null ? dir : context.getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg").getPath();
    }
}

package com.torletro.beautycircle.controller.utility;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import com.torletro.beautycircle.R;

import java.io.File;

/** Whether the storage that media is read from and written to can be used. */
public class StorageChecker {

    /** True when the external storage is mounted for writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the media file can be read; else says so, runs onFail (when given) and gives false. */
    public static boolean check(Activity activity, String path, Runnable onFail) {
        if (path != null && new File(path).canRead()) {
            return true;
        }
        Toast.makeText(activity, R.string.bc_storage_unavailable, Toast.LENGTH_SHORT).show();
        if (onFail != null) {
            onFail.run();
        }
        return false;
    }
}

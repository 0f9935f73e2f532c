package com.pf.common.utility;

import android.os.Environment;

import com.pf.common.PfCommon;
import com.pf.common.io.IO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils2 {
    private FileUtils2() {
    }

    /**
     * Deletes a file, or a directory with all it holds. A null or missing file counts as deleted.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    /**
     * The size of a file, or of all the files under a directory, in bytes.
     */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        long size = file.isFile() ? file.length() : 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /**
     * Bytes free for the app on its external storage, or on its internal storage when there is no
     * external one.
     */
    public static long getFreeSpace() {
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : PfCommon.getContext().getFilesDir();
        return dir.getUsableSpace();
    }

    /**
     * Copies the stream to its end; neither stream is closed.
     */
    public static boolean copy(InputStream in, OutputStream out) {
        return IO.copy(in, out, false);
    }

    public static boolean copy(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out;
        try {
            out = new FileOutputStream(dst);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        return IO.copy(in, out, true);
    }
}

package com.renvivel.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pf.common.PfCommon;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The app's log files: their folder, and a zip of them to send with a report. */
public class LogSender {
    private static final String TAG = "LogSender";

    /** Makes the log folder. */
    public static void initialize() {
        File folder = getLogFolder(true);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w(TAG, "cannot make " + folder);
        }
    }

    /** The log folder; internal storage, or the app's external files when internal is false. */
    public static File getLogFolder(boolean internal) {
        Context context = PfCommon.getContext();
        File base = internal ? context.getFilesDir() : context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "logs");
    }

    private static List<File> attached;

    /** The files that the next send carries instead of the whole log folder. */
    public static void attachLogFiles(Context context, List<File> files) {
        attached = new ArrayList<>(files);
    }

    /** Sends the logs (the attached files, or the log folder) as a zip through the app the user picks. */
    public static void send(Context context) {
        List<File> files = attached;
        attached = null;
        if (files == null) {
            File[] all = getLogFolder(true).listFiles();
            files = all == null ? new ArrayList<File>() : Arrays.asList(all);
        }
        if (!zipLogFiles(context, files)) {
            return;
        }
        Uri zip = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(ImageFileHelper.getLogZipPath(context)));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, zip).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void sendLogs(Context context) { send(context); }

    /** Packs the files into the zip of ImageFileHelper.getLogZipPath. */
    public static boolean zipLogFiles(Context context, List<File> files) {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ImageFileHelper.getLogZipPath(context)))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "zip", e);
            return false;
        }
    }
}

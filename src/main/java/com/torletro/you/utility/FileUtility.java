package com.torletro.you.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.widget.Toast;

import com.pf.common.PfCommon;
import com.torletro.you.pages.photoimport.ImageItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * File and message helpers of the module.
 */
public class FileUtility {

    /**
     * Copies the file at {@code src} to {@code dst}, creating the destination folder.
     */
    public static void copyFile(String src, String dst) throws IOException {
        File out = new File(dst);
        out.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        }
    }

    public static void showMessage(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessageDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    private static final AtomicLong lastId = new AtomicLong();

    /**
     * A new local id, unique in this process and increasing with the clock.
     */
    public static long generateId() {
        long now = System.currentTimeMillis();
        while (true) {
            long last = lastId.get();
            long next = Math.max(now, last + 1);
            if (lastId.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    public static ImageItem createImageItem(Context context, String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        return new ImageItem("", generateId(), file.getName(), file.getPath(), file.getName(), (int) file.length(), -1, "");
    }

    /**
     * Copies the content behind the uri into the module's media folder first.
     */
    public static ImageItem createImageItemFromUri(Context context, Uri uri) {
        long id = generateId();
        String dst = getMediaFilePath(context, String.valueOf(id)) + ".jpg";
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        } catch (Exception e) {
            return null;
        }
        return new ImageItem("", id, uri.getLastPathSegment(), dst, new File(dst).getName(), (int) new File(dst).length(), -1, "");
    }

    /**
     * The file path of a content or file uri; the uri's own path when the media store has none.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("content".equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) {
                    return c.getString(0);
                }
            } catch (Exception ignored) {
            }
        }
        return uri.getPath();
    }

    /**
     * The playable file of a video path: the path itself, or the same name with a known video
     * extension.
     */
    public static String findVideoPath(String path) {
        if (path == null || new File(path).exists()) {
            return path;
        }
        int dot = path.lastIndexOf('.');
        String base = dot > 0 ? path.substring(0, dot) : path;
        for (String ext : new String[]{".mp4", ".3gp", ".mov"}) {
            if (new File(base + ext).exists()) {
                return base + ext;
            }
        }
        return path;
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    /**
     * Width and height of an image file, without decoding its pixels.
     */
    public static Pair<Integer, Integer> getImageDimension(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /**
     * Where the module keeps the local file of a media id.
     */
    public static String getMediaFilePath(Context context, String mediaId) {
        File dir = new File(context.getFilesDir(), "umodule" + File.separator + "media");
        dir.mkdirs();
        return new File(dir, mediaId).getPath();
    }

    public static String getVoiceFolder(Context context) {
        File dir = new File(context.getFilesDir(), "umodule" + File.separator + "voice");
        dir.mkdirs();
        return dir.getPath();
    }

    /**
     * Makes the two JPEGs that a photo upload sends: a small one (longer side 320) and a big one
     * (longer side maxSide, 1280 when it is not positive), named after the image id. Null when
     * the image can't be read.
     */
    public static Pair<String, String> obtainImages(String imageId, String imagePath, int maxSide, boolean keepOriginal) {
        Bitmap source = BitmapFactory.decodeFile(imagePath);
        if (source == null) {
            return null;
        }
        String base = getMediaFilePath(PfCommon.getContext(), imageId);
        String small = base + "_s.jpg";
        String big = keepOriginal ? imagePath : base + "_b.jpg";
        try {
            saveScaled(source, 320, small);
            if (!keepOriginal) {
                saveScaled(source, maxSide > 0 ? maxSide : 1280, big);
            }
        } catch (IOException e) {
            return null;
        }
        return new Pair<>(small, big);
    }

    private static void saveScaled(Bitmap source, int maxSide, String path) throws IOException {
        float scale = Math.min(1f, maxSide / (float) Math.max(source.getWidth(), source.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
        try (OutputStream os = new FileOutputStream(path)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }
}

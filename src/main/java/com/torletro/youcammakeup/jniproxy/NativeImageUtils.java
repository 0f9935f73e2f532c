package com.torletro.youcammakeup.jniproxy;

import android.graphics.BitmapFactory;

/**
 * Reads an image file's header without decoding its pixels.
 */
public final class NativeImageUtils {
    private NativeImageUtils() {
    }

    /**
     * Fills width, height and channel count (4, as decoded buffers are ARGB); false when the file
     * can't be read as an image.
     */
    public static boolean readImageInfo(String filePath, NativeImageInfo info) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return false;
        info.setWidth(options.outWidth);
        info.setHeight(options.outHeight);
        info.setChannels(4);
        return true;
    }
}

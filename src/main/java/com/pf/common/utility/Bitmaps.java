package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import java.io.IOException;
import java.io.OutputStream;

public final class Bitmaps {
    private Bitmaps() {
    }

    /**
     * Where a bitmap is decoded from, so it can be read more than once (bounds first, then pixels).
     */
    public interface BitmapSource {
        Bitmap decode(Rect outPadding, BitmapFactory.Options options);
    }

    public static BitmapSource fileSource(final String path) {
        return new BitmapSource() {
            @Override
            public Bitmap decode(Rect outPadding, BitmapFactory.Options options) {
                return BitmapFactory.decodeFile(path, options);
            }
        };
    }

    /**
     * Not null and not recycled.
     */
    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        return Bitmap.createBitmap(source, x, y, width, height, m, filter);
    }

    /**
     * Writes the bitmap and closes the stream.
     */
    public static boolean compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality, OutputStream out) throws IOException {
        try {
            return bitmap.compress(format, quality, out);
        } finally {
            out.close();
        }
    }

    public static String describe(Bitmap bitmap) {
        if (bitmap == null) {
            return "Bitmap[null]";
        }
        return "Bitmap[" + bitmap.getWidth() + "x" + bitmap.getHeight() + ", " + bitmap.getConfig()
                + (bitmap.isRecycled() ? ", recycled" : "") + "]";
    }
}

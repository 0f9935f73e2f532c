/*
 * A Glide bitmap transformation that redraws the source at the given opacity onto a pooled
 * ARGB_8888 bitmap. The result keeps the source's size. Its cache key, equality and hash all come
 * from the class ID plus alpha, so Glide reuses a cached result only for the same opacity.
 */
package com.pf.common.glide.transformation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Draws the image at a given opacity, 0 (clear) to 1 (as is).
 */
public class AlphaTransformation extends BitmapTransformation {
    private static final String ID = "com.pf.common.glide.transformation.AlphaTransformation";

    private final double alpha;

    public AlphaTransformation(double alpha) {
        this.alpha = alpha;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = pool.get(toTransform.getWidth(), toTransform.getHeight(), Bitmap.Config.ARGB_8888);
        // A pooled bitmap can hold old pixels, so it is cleared to transparent before drawing.
        result.eraseColor(0);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Scales alpha to the 0–255 range, e.g. 0.5 gives round(127.5) = 128.
        paint.setAlpha((int) Math.round(255 * alpha));
        new Canvas(result).drawBitmap(toTransform, 0, 0, paint);
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((ID + alpha).getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlphaTransformation && ((AlphaTransformation) o).alpha == alpha;
    }

    @Override
    public int hashCode() {
        return (ID + alpha).hashCode();
    }
}

package com.renvivel.ycf.utility;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.pf.common.utility.Log;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.venus.VenusHelper;
import com.torletro.youcammakeup.jniproxy.FaceRect;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap helpers shared by the editor, camera and picker: creation, copies, crops, decoding and saving.
 */
public enum BitmapUtils2 {
    ;

    private static final String TAG = "BitmapUtils2";
    private static final Paint FILTER_PAINT = createPaint();

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public static Bitmap createBitmap(int[] colors, int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(colors, width, height, config);
    }

    public static Bitmap createScaledBitmap(Bitmap src, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(src, width, height, filter);
    }

    public static Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height) {
        return Bitmap.createBitmap(src, x, y, width, height);
    }

    public static Bitmap cropBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
        return Bitmap.createBitmap(src, x, y, width, height, m, filter);
    }

    /**
     * The square around the face, whose rectangle is in the photo's state.width x state.height
     * (src may be smaller), as a new bitmap; src is recycled when recycle is set.
     */
    public static Bitmap cropToFace(Bitmap src, VenusHelper.FaceData face, ImageState state, boolean recycle) {
        float scale = (float) src.getWidth() / state.width;
        FaceRect rect = face.faceRect;
        int side = Math.min(Math.min(src.getWidth(), src.getHeight()),
                Math.round(Math.max(rect.getRight() - rect.getLeft(), rect.getBottom() - rect.getTop()) * scale));
        int left = Math.round((rect.getLeft() + rect.getRight()) / 2f * scale - side / 2f);
        int top = Math.round((rect.getTop() + rect.getBottom()) / 2f * scale - side / 2f);
        Bitmap cropped = Bitmap.createBitmap(src, Math.max(0, Math.min(left, src.getWidth() - side)),
                Math.max(0, Math.min(top, src.getHeight() - side)), Math.max(1, side), Math.max(1, side));
        if (recycle && cropped != src) {
            src.recycle();
        }
        return cropped;
    }

    public static Bitmap copy(Bitmap src) {
        return src == null ? null : src.copy(src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888, true);
    }

    public static Bitmap copyBitmap(Bitmap src) {
        return isValid(src) ? copy(src) : null;
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static boolean isValidBitmap(Bitmap bitmap) {
        return isValid(bitmap) && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    public static void recycle(Bitmap bitmap) {
        if (isValid(bitmap)) {
            bitmap.recycle();
        }
    }

    public static Paint createPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    }

    public static Paint getFilterPaint() {
        return FILTER_PAINT;
    }

    public static Bitmap decodeResource(Resources res, int id) {
        return BitmapFactory.decodeResource(res, id);
    }

    /**
     * Decodes the stream; when close is true, the stream is closed afterwards.
     */
    public static Bitmap decode(InputStream in, boolean close) {
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            if (close) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Decodes the file at a power-of-two sample size that fits it in width x height and in maxPixels.
     * With exact, the result is then scaled to width x height.
     */
    public static Bitmap decodeScaledBitmap(String path, int width, int height, int maxPixels, boolean exact) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height
                || (long) (options.outWidth / sample) * (options.outHeight / sample) > maxPixels) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (exact && bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            Bitmap scaled = createScaledBitmap(bitmap, width, height, true);
            recycle(bitmap);
            bitmap = scaled;
        }
        return bitmap;
    }

    public static byte[] toByteArray(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (recycle) {
            recycle(bitmap);
        }
        return out.toByteArray();
    }

    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path, boolean recycle) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap", e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (recycle) {
                recycle(bitmap);
            }
        }
    }

    /**
     * Mirrors the width x height block at (x, y) of an ARGB pixel array in place.
     */
    public static void flipHorizontally(int[] pixels, int width, int height, Bitmap.Config config, int offset, int stride, int x, int y) {
        for (int row = y; row < y + height; ++row) {
            int left = offset + row * stride + x;
            int right = left + width - 1;
            while (left < right) {
                int t = pixels[left];
                pixels[left++] = pixels[right];
                pixels[right--] = t;
            }
        }
    }

    /**
     * A shadow of the source's alpha in the given colour, blurred by the largest of the radii.
     */
    public static Bitmap createShadowBitmap(Bitmap src, int width, int height, float radius, float radiusSmall, float radiusLarge, int color) {
        float blur = Math.max(radius, Math.max(radiusSmall, radiusLarge));
        Bitmap alpha = src.extractAlpha();
        Bitmap shadow = createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = createPaint();
        paint.setColor(color);
        if (blur > 0) {
            paint.setMaskFilter(new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL));
        }
        new Canvas(shadow).drawBitmap(alpha, 0, 0, paint);
        recycle(alpha);
        return shadow;
    }
}

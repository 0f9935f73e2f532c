/*
 * Static helpers that move Android bitmaps into native ImageBuffer objects and decode bitmaps from
 * files or app assets. saveBitmap goes through createCopy, which attaches a temporary buffer to
 * the bitmap, copies it into a new buffer and releases the temporary one before returning; the
 * caller then releases the copy. Decoding uses shared ARGB_8888 options unless others are passed.
 */
package com.renvivel.ycf.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.ImageRegion;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.pf.common.restart.RestartService;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static methods may be used to decode existing bitmap from bitmap file or asset file ...
 */
public enum BitmapUtils {
    /**
     * An enum with no constants cannot be instantiated and serves only as a holder for static
     * members.
     */
    ;

    /**
     * One shared, mutable options object, so a change to it affects every default decode.
     */
    public static final BitmapFactory.Options OPTIONS = new BitmapFactory.Options();

    static {
        OPTIONS.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * @return false in case of exception
     */
    public static boolean saveBitmap(Bitmap srcBitmap, String path, boolean isNeedDownScale) {

        // Any exception from copying, downscaling or saving gives false. The buffer is released in
        // finally either way.
        ImageBuffer image = null;
        try {
            image = createCopy(srcBitmap);
            if (isNeedDownScale) {
                // Down-scale the image before saving.
                ImageBuffer.downscale(image);
            }
            return image.saveToFile(path);
        } catch (Exception e) {
            return false;
        } finally {
            if (image != null) {
                image.release();
            }
        }
    }

    public static ImageBuffer createCopy(Bitmap srcBitmap) {
        // src is released in finally whether or not the copy succeeds, while the returned copy is
        // left for the caller to release.
        ImageBuffer src = attachBitmap(srcBitmap);
        try {
            final ImageBuffer result = new ImageBuffer(src.getFormat());
            result.copyFrom(src, (ImageRegion) null);
            return result;
        } finally {
            releaseImage(src);
        }
    }

    public static ImageBuffer attachBitmap(Bitmap inputBitmap) {
        final ImageBuffer buffer = new ImageBuffer();
        // Throws IllegalStateException with a description of the bitmap if it can't be attached.
        if (!buffer.attach(inputBitmap)) {
            throw new IllegalStateException("Couldn't attach to bitmap. " + Bitmaps.describe(inputBitmap));
        }
        return buffer;
    }

    /**
     * Detaches from the bitmap before deleting the buffer.
     */
    public static void releaseImage(ImageBuffer src) {
        src.detach();
        src.delete();
    }

    /**
     * decodeBitmap with default options.
     */
    public static Bitmap decodeBitmap(String path) {
        return decodeBitmap(path, OPTIONS);
    }

    /**
     * Decode bitmap from given path.
     *
     * @param inOptions can be null
     */
    public static Bitmap decodeBitmap(String path, BitmapFactory.Options inOptions) {
        Bitmap result = null;
        if (path != null) {
            try {
                if (path.indexOf("assets://") == 0) {
                    final InputStream is = new BufferedInputStream(
                            Globals.getInstance().getAssets().open(path.substring("assets://".length()))
                    );
                    try {
                        result = BitmapFactory.decodeStream(is, null, inOptions);
                    } finally {
                        is.close();
                    }
                } else {
                    result = BitmapFactory.decodeFile(path, inOptions);
                }
            } catch (IOException e) {
                Log.error("BitmapUtils", "", e);
            } catch (OutOfMemoryError e) {
                Log.error("BitmapUtils", "", e);
                RestartService.requestRestart(Globals.getInstance(), R.string.memory_low_cannot_apply);
            }
        }
        return result;
    }

}

/*
 * Each convert turns src into a Bitmap through ImageBufferBridge, returns false when that gives
 * null, builds a scaled or transformed Bitmap, and copies it into dst. The two-argument form uses
 * bilinear scaling. Only the orientation form can change the image's shape.
 */
package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.torletro.youcammakeup.core.ImageBufferBridge;

/**
 * Copies one image buffer into another through a Bitmap, scaled to dst's size when it has one,
 * or turned by an orientation.
 */
class Converter {
    boolean convert(final ImageBuffer src, final ImageBuffer dst) {
        return convert(src, dst, UIInterpolation.BILINEAR);
    }

    boolean convert(final ImageBuffer src, final ImageBuffer dst, final UIInterpolation interpolation) {
        final Bitmap bitmap = ImageBufferBridge.toBitmap(src);
        if (bitmap == null) return false;
        Bitmap result = bitmap;
        // A dst with zero width or height takes src's size unchanged; a 400x300 source into a
        // 200x150 dst is scaled down, and any interpolation other than BILINEAR samples without
        // filtering.
        if (dst.getWidth() > 0 && dst.getHeight() > 0) {
            result = Bitmap.createScaledBitmap(bitmap, (int) dst.getWidth(), (int) dst.getHeight(), interpolation == UIInterpolation.BILINEAR);
        }
        ImageBufferBridge.copyFromBitmap(result, dst);
        return true;
    }

    boolean convert(final ImageBuffer src, final ImageBuffer dst, final UIImageOrientation orientation) {
        final Bitmap bitmap = ImageBufferBridge.toBitmap(src);
        if (bitmap == null) return false;
        final Matrix matrix = new Matrix();
        // Orientations not listed keep the identity matrix, so the image is copied as it is.
        switch (orientation) {
            case ImageFlipHorizontal:
                matrix.setScale(-1, 1);
                break;
            case ImageFlipVertical:
                matrix.setScale(1, -1);
                break;
            case ImageRotate90:
                matrix.setRotate(90);
                break;
            case ImageRotate180:
                matrix.setRotate(180);
                break;
            case ImageRotate270:
                matrix.setRotate(270);
                break;
            case ImageRotate90AndFlipHorizontal:
                matrix.setRotate(90);
                // postScale is applied after the rotation, so the image is turned first and then
                // mirrored.
                matrix.postScale(-1, 1);
                break;
            case ImageRotate270AndFlipHorizontal:
                matrix.setRotate(270);
                matrix.postScale(-1, 1);
                break;
            default:
                break;
        }
        // createBitmap sizes its result to the transformed bounds, so a 90 or 270 degree turn
        // makes a 400x300 source 300x400 in dst.
        ImageBufferBridge.copyFromBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true), dst);
        return true;
    }
}

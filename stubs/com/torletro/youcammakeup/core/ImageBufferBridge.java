// Stand-in for the engine's native Bitmap bridge.
package com.torletro.youcammakeup.core;

import android.graphics.Bitmap;

import com.torletro.youcammakeup.jniproxy.ImageBuffer;
import com.torletro.youcammakeup.jniproxy.UIVenusJNI;

/**
 * Stand-in for the engine's native Bitmap bridge: copies pixels between an Android Bitmap and an
 * engine image buffer.
 */
public final class ImageBufferBridge {
    private ImageBufferBridge() {
    }

    /** A new ARGB_8888 bitmap of the buffer's pixels, or null when the buffer is empty. */
    public static Bitmap toBitmap(ImageBuffer buffer) {
        return UIVenusJNI.UIImageBuffer_toBitmap(ImageBuffer.getCPtr(buffer));
    }

    public static void copyFromBitmap(Bitmap bitmap, ImageBuffer buffer) {
        UIVenusJNI.UIImageBuffer_copyFromBitmap(ImageBuffer.getCPtr(buffer), bitmap);
    }
}

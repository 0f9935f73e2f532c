// Stand-in for the GPU renderer's texture upload.
package com.torletro.clgpuimage;

import android.graphics.Bitmap;

/**
 * Stand-in for the GPU renderer's texture upload: no GL, so it returns the given id (or 0 for a
 * new one) and recycles the bitmap when asked.
 */
public final class BitmapTextureUtil {
    private BitmapTextureUtil() {
    }

    public static int loadTexture(Bitmap bitmap, int textureId, boolean recycle) {
        if (recycle && bitmap != null) bitmap.recycle();
        return textureId == -1 ? 0 : textureId;
    }
}

package com.torletro.roma.render;

import android.graphics.Bitmap;

/**
 * Frees bitmaps the renderer no longer needs.
 */
final class RecycleUtils {
    private RecycleUtils() {
    }

    static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}

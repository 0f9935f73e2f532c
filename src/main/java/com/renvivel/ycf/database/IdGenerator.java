package com.renvivel.ycf.database;

import android.content.res.Resources;
import android.graphics.Point;

import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.utility.DeviceQuirks;

/**
 * Asks ImageDao for a new image id for a MediaStore photo. Also holds the size limits that images
 * are loaded and previewed at.
 */
public final class IdGenerator {
    /** Used until a start screen stored the device's GL limit. */
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 2048;

    final long mediaStoreId;

    public IdGenerator(long mediaStoreId) {
        this.mediaStoreId = mediaStoreId;
    }

    /** The longest side a GL texture may have: a device override, else the GL limit the start screens stored. */
    public static int getMaxTextureSize() {
        int size = DeviceQuirks.getMaxTextureSize();
        if (size <= 0) {
            size = PreferenceHelper.getInt("TEXTURE_MAX_SIZE", 0);
        }
        return size > 0 ? size : DEFAULT_MAX_TEXTURE_SIZE;
    }

    /** The size an image of width x height is previewed at: scaled down, keeping its aspect, to the screen's longer side. */
    public static Point getPreviewSize(int width, int height) {
        android.util.DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return fit(width, height, Math.max(metrics.widthPixels, metrics.heightPixels));
    }

    /** The preview size of a large (photo-quality) image: scaled down to the texture limit only. */
    public static Point getLargePreviewSize(int width, int height) {
        return fit(width, height, getMaxTextureSize());
    }

    private static Point fit(int width, int height, int maxSide) {
        int longer = Math.max(width, height);
        if (longer <= maxSide || longer <= 0) {
            return new Point(width, height);
        }
        float scale = (float) maxSide / longer;
        return new Point(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
    }
}

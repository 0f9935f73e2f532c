package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.PfCommon;
import com.pf.common.io.IO;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's files by path, where "assets://dir/name" names an asset and any other path a
 * file.
 */
public final class AssetUtils {
    public static final String ASSET_PREFIX = "assets://";

    private AssetUtils() {
    }

    public static InputStream openStream(String path) throws IOException {
        if (path.startsWith(ASSET_PREFIX)) {
            return PfCommon.getContext().getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        return new FileInputStream(path);
    }

    /**
     * Null when the file can't be read or decoded.
     */
    public static Bitmap loadBitmap(String path) {
        InputStream in = null;
        try {
            in = openStream(path);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.warn("AssetUtils", "loadBitmap " + path, e);
            return null;
        } finally {
            IO.closeQuietly(in);
        }
    }
}

package com.pf.common.utility;

import android.content.Context;
import android.content.res.AssetManager;

import com.pf.common.io.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetCopier {
    private AssetCopier() {
    }

    /**
     * Copies the asset folder with all it holds under the destination, keeping its name: assets
     * "scene/a/b.png" becomes "dst/scene/a/b.png". A path that lists nothing is copied as a file.
     */
    public static void copyAssets(Context context, String assetPath, File dst) throws IOException {
        AssetManager assets = context.getAssets();
        String[] children = assets.list(assetPath);
        File target = new File(dst, assetPath);
        if (children == null || children.length == 0) {
            target.getParentFile().mkdirs();
            InputStream in = assets.open(assetPath);
            FileOutputStream out;
            try {
                out = new FileOutputStream(target);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            IO.copy(in, out, true);
            return;
        }
        target.mkdirs();
        for (String child : children) {
            copyAssets(context, assetPath + "/" + child, dst);
        }
    }
}

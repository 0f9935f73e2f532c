package com.pf.common.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class GlideUtils {
    private GlideUtils() {
    }

    /**
     * Fetches the image into Glide's caches ahead of its display.
     */
    public static void preload(Context context, String url) {
        Glide.with(context).load(url).preload();
    }

    /**
     * Called once a local file has been uploaded to the URL: the URL's data goes into Glide's disk
     * cache now, so showing it later needs no download.
     */
    public static void cacheLocalFile(Context context, String url, String localPath) {
        Glide.with(context).downloadOnly().load(url).submit();
    }
}

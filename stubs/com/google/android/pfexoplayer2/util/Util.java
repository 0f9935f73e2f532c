/* Stand-in for the app's video player fork (pfexoplayer2, an ExoPlayer fork that no registry serves): plays through Android's MediaPlayer. */
package com.google.android.pfexoplayer2.util;

import android.os.Build;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    /** The stream type a path names by its extension. */
    public static int inferContentType(String path) {
        String p = path == null ? "" : path.toLowerCase();
        if (p.endsWith(".mpd")) {
            return TYPE_DASH;
        } else if (p.endsWith(".m3u8")) {
            return TYPE_HLS;
        } else if (p.endsWith(".ism") || p.endsWith(".isml") || p.endsWith(".ism/manifest")) {
            return TYPE_SS;
        }
        return TYPE_OTHER;
    }

    private Util() {
    }
}

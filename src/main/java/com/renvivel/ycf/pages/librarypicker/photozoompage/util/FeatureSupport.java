package com.renvivel.ycf.pages.librarypicker.photozoompage.util;

import android.os.Build;

/**
 * Whether plain BitmapDrawables can be cached (API 11 and up keep bitmap memory on the heap).
 */
public enum FeatureSupport {
    ;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}

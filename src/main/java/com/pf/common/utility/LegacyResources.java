/*
 * Deprecated resource helper whose static fields read the display metrics once, at class load,
 * from PfCommon.getContext(); sumDimensions forwards to ResourceUtils.
 */
package com.pf.common.utility;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.pf.common.PfCommon;

@Deprecated
public final class LegacyResources {

    // Statics.
    private static final Resources resources = PfCommon.getContext().getResources();
    private static final DisplayMetrics metrics = resources.getDisplayMetrics();

    /**
     * Screen width in dp, e.g. 1080 px at density 3.0 gives 360.
     */
    private static final float screenWidthDp = metrics.widthPixels / metrics.density;

    /**
     * Same as {@link ResourceUtils#sumDimensions(int...)}.
     */
    public static float sumDimensions(int... dimensionRes) {
        return ResourceUtils.sumDimensions(dimensionRes);
    }

}

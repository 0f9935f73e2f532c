package com.pf.common.utility;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.pf.common.PfCommon;

import java.util.Locale;

public final class ResourceUtils {

    /**
     * Screen sizes are in pixels, taken from the application context's display metrics.
     */
    public static int getScreenHeight() {
        return PfCommon.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return PfCommon.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    // The dp to pixel conversion rate
    public static float getDensity() {
        return PfCommon.getContext().getResources().getDisplayMetrics().density;
    }

    // Returns the name of the DPI bucket of the activity's screen.
    public static String getDensityBucket(final Activity activity) {
        // "" for a null activity.
        String bucket = "";

        if (null != activity) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            final int density = metrics.densityDpi;

            switch (density) {
                case DisplayMetrics.DENSITY_LOW:
                    bucket = "ldpi"; // 120
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    bucket = "mdpi"; // 160
                    break;
                case DisplayMetrics.DENSITY_TV:
                    bucket = "tvdpi"; // 213
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    bucket = "hdpi"; // 240
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    bucket = "xhdpi"; // 320
                    break;
                case DisplayMetrics.DENSITY_400:
                    bucket = "400dpi"; // 400
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    bucket = "xxhdpi"; // 480
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    bucket = "xxxhdpi"; // 640
                    break;
                default:
                    // Densities not listed above give "Unknown(420)" and the like. Locale.US keeps
                    // the digits ASCII.
                    bucket = String.format(Locale.US, "Unknown(%d)", density);
                    break;
            }
        }

        return bucket;
    }

    /**
     * Similar to {@link Color#parseColor(String)} but does not throw an exception if the string cannot be
     * interpreted as a color. Instead, it returns the default value specified.
     * 
     * @param colorString - supports RGB, ARGB, RRGGBB, AARRGGBB
     * @param default_color The color to return if the string cannot be interpreted as a color
     * @return A color integer in the default Android format which is 0xAARRGGBB.
     */
    public static int parseColorOr(String colorString, int default_color) {
    	int color;
        try {
            // Any exception, including Color.parseColor's IllegalArgumentException for an
            // unparseable string, falls back to default_color.
            color = Color.parseColor(colorString);
        } catch (Exception ex) {
            color = default_color;
        }
        return color;
    }

    /**
     * Converts a string representation of a color into an android color integer.
     * Various formats are supported.
     * 
     * @param colorString - supports RGB, ARGB, RRGGBB, AARRGGBB
     * @return A color integer in the default Android format which is 0xAARRGGBB. If the string cannot
     *         be interpreted as a color, then 0XFFFFFFFF will be returned.
     */
    public static int parseColor(String colorString) {		
        // 0XFFFFFFFF is opaque white.
        return parseColorOr(colorString, 0XFFFFFFFF);
    }
    
    @TargetApi( Build.VERSION_CODES.M )
    public static int getColor(int id) {
        // From M the theme-aware overload is used with a null theme; older releases only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PfCommon.getContext().getResources().getColor(id, null);
        } else {
            return PfCommon.getContext().getResources().getColor(id);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Drawable getDrawable(int id) {
        Resources resources = PfCommon.getContext().getResources();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Resolves theme attributes against the application context's theme.
            return resources.getDrawable(id, PfCommon.getContext().getTheme());
        } else {
            return resources.getDrawable(id);
        }
    }

    public static String getString(int id) {
        return PfCommon.getContext().getResources().getString(id);
    }

    public static String getFormattedString(int id, Object... formatArgs) {
        String pattern = PfCommon.getContext().getResources().getString(id);
        // Formats with the default locale.
        return String.format(pattern, formatArgs);
    }

    public static String getQuantityFormattedString(int id, int quantity, Object... formatArgs) {
        return PfCommon.getContext().getResources().getQuantityString(id, quantity, formatArgs);
    }

    public static int getDimensionPixelSize(int id) {
        // Truncates, so 10.7 px becomes 10. Resources.getDimensionPixelSize would round instead.
        float size = PfCommon.getContext().getResources().getDimension(id);
        return (int) size;
    }

    /**
     * Sum in pixels of the given dimension resources; no arguments gives 0.
     */
    public static float sumDimensions(int... dimensionRes) {
    	float value = 0;
    	for (int i = 0; i < dimensionRes.length; i++) {
    		Integer dimenRes = dimensionRes[i];
    		value += PfCommon.getContext().getResources().getDimension(dimenRes);
    	}
    	
    	return value;
    }

    public static int dpToPx(int dp) {
        float density = PfCommon.getContext().getResources().getDisplayMetrics().density;
        // Truncates: 3 dp at density 1.5 is 4.5 and becomes 4.
        return (int) (dp * density);
    }
}

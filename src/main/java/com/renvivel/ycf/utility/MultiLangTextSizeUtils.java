/*
 * Works out text sizes that depend on the device's UI language and screen width.
 * getLocalizedTextSize scales a size factor by the screen width in dp against a reference width,
 * using the first entry that lists the current language. parseTextSizeConfig turns a compact
 * config string into entries keyed by id. applyLocalizedTextSize rescales a TextView's current
 * size by the ratio between the "default" entry and the current language's entry.
 */
package com.renvivel.ycf.utility;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.pf.common.utility.Log;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An enum with no constants serves as a holder for static methods that cannot be instantiated.
 */
public enum MultiLangTextSizeUtils
{
    ;

    public static Float getLocalizedTextSize(Display display, LocalizedTextSize... localizedTextSizes)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return getLocalizedTextSize(displayMetrics, localizedTextSizes);
    }

    public static Float getLocalizedTextSize(DisplayMetrics displayMetrics, LocalizedTextSize... localizedTextSizes)
    {
        // Screen width in density-independent pixels, used for scaling
        float screenWidth = displayMetrics.widthPixels / displayMetrics.density;
        String language = Locale.getDefault().getLanguage();

        // Entries are tried in argument order and the first one listing the language wins;
        // language codes are compared ignoring case.
        for (LocalizedTextSize localizedTextSize : localizedTextSizes)
        {
            boolean isLangFound = false;
            for (String lang : localizedTextSize.languages)
            {
                if (language.equalsIgnoreCase(lang))
                {
                    isLangFound = true;
                }
            }

            if (isLangFound)
            {
                // Example: 1080 px at density 3 gives 360 dp; with sizeFactor 16 and
                // referenceWidth 360 the result is 360 × 16 / 360 = 16.
                return screenWidth * localizedTextSize.sizeFactor
                        / localizedTextSize.referenceWidth;
            }
        }

        // null means no entry matched, so callers must keep their own size.
        return null;
    }

    public static class LocalizedTextSize
    {
        private final float referenceWidth;
        private final float sizeFactor;

        private final String[] languages;

        public LocalizedTextSize(float referenceWidth, float sizeFactor, String... languages)
        {
            this.referenceWidth = referenceWidth;
            this.sizeFactor = sizeFactor;
            this.languages = languages;
        }
    }

    public static Map<String, LocalizedTextSize> parseTextSizeConfig(String raw)
    {
        // Format: spaces are removed, entries are split by ';', and each entry is
        // referenceWidth:sizeFactor:id1,id2. For example "360:16:en,ja" maps both "en" and "ja" to
        // (360, 16).
        String[] configArray = raw.replaceAll(" ", "").split(";");
        Map<String, MultiLangTextSizeUtils.LocalizedTextSize> targetMap = new HashMap<>();

        for (String config : configArray)
        {
            String[] fields = config.split(":");

            try
            {
                String[] ids = fields[2].split(",");
                for (String id : ids)
                {
                    // Entries built here list no languages, so they suit applyLocalizedTextSize
                    // and not the language loop above. A later entry with the same id overwrites
                    // an earlier one.
                    targetMap.put(id, new MultiLangTextSizeUtils.LocalizedTextSize(Float.parseFloat(fields[0]), Float.parseFloat((fields[1]))));
                }
            }
            catch (Exception ex)
            {
                // An entry with fewer than three fields or a non-numeric number is logged and
                // skipped; the rest still parse.
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.<Serializable>asList("MultiLangTextSizeUtils", config, ex)));
            }
        }

        return targetMap;
    }


    /**
     * The size changes only when both the current language and "default" have entries. If just one
     * exists the current pixel size is set back unchanged, and if neither exists nothing is
     * touched.
     */
    public static void applyLocalizedTextSize(TextView mTextView,boolean mIsUserSource, Map<String, LocalizedTextSize> configs)
    {
        final DisplayMetrics metrics = mTextView.getResources().getDisplayMetrics();

        final String languageId = Locale.getDefault().getLanguage();
        final LocalizedTextSize localizedTextSize = configs.get(languageId);
        final LocalizedTextSize localizedTextSizeDefault = configs.get("default");
        float btnWidth = metrics.widthPixels / metrics.density;

        if (localizedTextSize == null && localizedTextSizeDefault == null)
        {
            return;
        }

        float textSize = mTextView.getTextSize();

        if (localizedTextSizeDefault != null && localizedTextSize != null)
        {
            // Scales by (default width/factor) ÷ (language width/factor). Example: default 360/16
            // = 22.5, language 360/18 = 20, so 40 px becomes 40 × 1.125 = 45 px.
            textSize = localizedTextSizeDefault.referenceWidth / localizedTextSizeDefault.sizeFactor / (localizedTextSize.referenceWidth / localizedTextSize.sizeFactor) * textSize;
        }

        // getTextSize returns pixels, so the size is set back in pixels to avoid a second density
        // scaling.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }
}

/*
 * Maps font names to bundled font files and loads them as Typefaces, falling back to
 * Typeface.DEFAULT whenever a name is unknown or no file loads, so no lookup returns null. Loaded
 * Typefaces are kept in a static cache shared by the asset and file loaders. getTypeface tries the
 * app's assets first and then the same file name under the external files directory.
 * getTypefaceFromDir and getStyledTypeface let names in the built-in table take precedence over
 * arbitrary directories and FontCache downloads.
 */
package com.renvivel.ycf.textbubble.utility;

import android.graphics.Typeface;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.networkmanager.download.FontDownloadTask;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class TypefaceUtils {
    private final static String assetFontDir = "fonts" + File.separator;
    private final static String externalFontDir = "fonts" + File.separator;

    /**
     * Keyed by the full path passed to the loader ("fonts/" plus the file name for assets, or the
     * absolute file path), so the same font loaded from assets and from storage is cached twice;
     * failed loads are never stored and are retried on the next call.
     */
    private final static Map<String, Typeface> typefaceCache = new HashMap<>();
    /**
     * Several display names can point to one file, and the value "Android Default" marks names
     * that resolve to the system default face instead of a file.
     */
    private final static Map<String, String> fontFileNames = new HashMap<>();

    static {
        fontFileNames.put("3Dumb", "3Dumb.ttf");
        fontFileNames.put("AlphaMac AOE", "AlphaMacAOE.ttf");
        fontFileNames.put("AlphaMack AOE", "AlphaMacAOE.ttf");
        fontFileNames.put("AlphaMackAOE", "AlphaMacAOE.ttf");
        fontFileNames.put("ArchitectsDaughter", "ArchitectsDaughter.ttf");
        fontFileNames.put("georgia", "georgia.ttf");
        fontFileNames.put("Heffer", "Heffer.ttf");
        fontFileNames.put("impact", "impact.ttf");
        fontFileNames.put("Mesquito", "Mesquito.ttf");
        fontFileNames.put("montmartre regular", "Montmartre.ttf");
        fontFileNames.put("PaperCute", "papercute.ttf");
        fontFileNames.put("ParisBlack", "ParisBlack.ttf");
        fontFileNames.put("Playbill", "Playbill.ttf");
        fontFileNames.put("roboto_regular", "roboto_regular.ttf");
        fontFileNames.put("Roboto-Black", "Roboto-Black.ttf");
        fontFileNames.put("Roboto-BlackItalic", "Roboto-BlackItalic.ttf");
        fontFileNames.put("Roboto-Light", "Roboto-Light.ttf");
        fontFileNames.put("robotoslab-bold", "robotoslab-bold.ttf");
        fontFileNames.put("robotoslablight", "robotoslablight.ttf");
        fontFileNames.put("robotoslab-regular", "robotoslab-regular.ttf");
        fontFileNames.put("Rufscript", "Rufscript.ttf");
        fontFileNames.put("verdana_regular", "verdana_regular.ttf");

        // Entries put later replace earlier ones with the same key, and lookups are
        // case-sensitive, which is why both "Impact" and "impact" are listed.
        fontFileNames.put("Arial", "Android Default");
        fontFileNames.put("Roboto", "Android Default");
        fontFileNames.put("Impact", "impact.ttf");
        fontFileNames.put("Montmartre", "Montmartre.ttf");
        fontFileNames.put("Georgia", "georgia.ttf");
        fontFileNames.put("Paris", "ParisBlack.ttf");
        fontFileNames.put("Verdana", "verdana_regular.ttf");
        fontFileNames.put("Verdana", "Android Default");

        fontFileNames.put("Georgia-BoldItalic", "Roboto-BlackItalic.ttf");
        fontFileNames.put("MarkerFelt-Thin", "Montmartre.ttf");
        fontFileNames.put("AmericanTypewriter", "robotoslablight.ttf");
        fontFileNames.put("AmericanTypewriter-Bold", "robotoslab-regular.ttf");
        fontFileNames.put("Arial-BoldItalicMT", "Roboto-BlackItalic.ttf");
        fontFileNames.put("Arial-BoldMT", "Roboto-Black.ttf");
        fontFileNames.put("FrederickatheGreat-Regular", "FrederickatheGreat-Regular.ttf");
        fontFileNames.put("Frijole-Regular", "Frijole-Regular.ttf");
        fontFileNames.put("LoveYaLikeASister", "LoveYaLikeASister.ttf");
        fontFileNames.put("MarckScript-Regular", "MarckScript-Regular.ttf");
        fontFileNames.put("Sacramento-Regular", "Sacramento-Regular.ttf");
        fontFileNames.put("Slackey", "Slackey.ttf");
        fontFileNames.put("SpecialElite", "SpecialElite.ttf");
        fontFileNames.put("WalterTurncoat", "WalterTurncoat.ttf");

        fontFileNames.put("Android Default", "Android Default");
    }

    public static boolean isMapped(String fontName) {
        return fontFileNames.get(fontName) != null;
    }

    /**
     * Returns the mapped file name without a ".ttf" or ".otf" extension, e.g. "montmartre regular"
     * gives "Montmartre.ttf" and then "Montmartre"; "Android Default" is returned unchanged and an
     * unmapped name returns null.
     */
    public static String getFontFileBaseName(String fontName) {
        String font = fontFileNames.get(fontName);
        if(font == null) {
            Log.d("TypefaceUtils", "Cannot find mapping: " + fontName);
        } else {
            if(font.endsWith(".ttf") || font.endsWith(".otf")) {
                font = font.substring(0, font.length() - 4);
            }
        }
        return font;
    }

    public static Typeface getTypeface(String fontName) {
        String filename = fontFileNames.get(fontName);
        Typeface tf = null;
        // Unmapped names, empty mappings and the "Android Default" marker all skip file loading
        // entirely.
        if (filename == null || filename.equalsIgnoreCase("")||filename.equalsIgnoreCase("Android Default")) {
            tf = Typeface.DEFAULT;
        } else {
            try {
                String absoluteFilename = assetFontDir + filename;
                tf = typefaceCache.get(absoluteFilename);
                if (tf == null) {
                    // createFromAsset throws when the asset is missing; the catch below leaves tf
                    // null so the external directory is tried next.
                    tf = Typeface.createFromAsset(Globals.getInstance().getResources().getAssets(), absoluteFilename);
                    typefaceCache.put(absoluteFilename, tf);
                }
            } catch (Exception e) {
                Log.e("TypefaceUtils", Joiner.on("").useForNull("null").join(Arrays.asList(new Serializable[]{"getFromassets: " + fontName, e})));
            }

            // not from assets
            if (tf == null) {
                // getExternalFilesDir returns null when shared storage is unavailable, in which
                // case the default face is returned without a file attempt.
                if(Globals.getInstance().getExternalFilesDir(null) == null){
                    return Typeface.DEFAULT;
                }
                File externalFilesDir = Globals.getInstance().getExternalFilesDir(null);
                if (externalFilesDir != null) {
                    String path = externalFilesDir.getAbsolutePath() + Globals.fileSeparator + externalFontDir + filename;
                    // createTypefaceFromFile never returns null, so the check below only matters
                    // when the external path is skipped.
                    tf = createTypefaceFromFile(path);
                }
            }
            if (tf == null) {
                tf = Typeface.DEFAULT;
            }
        }
        return tf;
    }

    /**
     * Loads a font from an absolute path through the shared cache, logging any failure and
     * returning Typeface.DEFAULT instead of null.
     */
    public static Typeface createTypefaceFromFile(String path) {
        Typeface tf = null;
        try {
            tf = typefaceCache.get(path);
            if (tf == null) {
                tf = Typeface.createFromFile(path);
                typefaceCache.put(path, tf);
            }
        } catch (Exception e) {
            Log.e("TypefaceUtils", Joiner.on("").useForNull("null").join(Arrays.asList(new Serializable[]{"getFromFile: " + path, e})));
        }

        if (tf == null) {
            tf = Typeface.DEFAULT;
        }
        return tf;
    }

    public static Typeface getTypefaceFromDir(String searchDir, String fontName) {
        // names in the built-in mapping are resolved first
        if (TypefaceUtils.isMapped(fontName)) {
            return TypefaceUtils.getTypeface(fontName);
        }
        // A null or empty directory cannot locate an unmapped font, so the default face is
        // returned.
        if (searchDir != null && !searchDir.equals("")) {
            File file = new File(searchDir, fontName);
            return TypefaceUtils.createTypefaceFromFile(file.getAbsolutePath());
        } else {
            return Typeface.DEFAULT;
        }
    }

    /**
     * When FontCache knows the id but has no cached file, a download is requested with the
     * callback while this call still returns a typeface built now from the fonts folder path,
     * which falls back to the default face if nothing loads there. Unknown ids resolve the same
     * way without a download, and Typeface.create applies the requested style on top of whichever
     * base face is found.
     */
    public static Typeface getStyledTypeface(String fontResourceId, int style, FontCache.FontListener callback) {
        FontCache fontCache = FontCache.getInstance();
        Typeface tf;
        if (fontCache.getFontId(fontResourceId) != -1L) {
            FontCache.CachedFile cachedFile = fontCache.getCachedFile(fontResourceId);
            if (cachedFile == null) {
                fontCache.download(fontResourceId, callback);
                tf = Typeface.create(
                        TypefaceUtils.getTypefaceFromDir(FontDownloadTask.getFontsFolderPath((FontCache.FontRequest) null), fontResourceId),
                        style);
            } else {
                tf = Typeface.create(TypefaceUtils.getTypefaceFromDir(cachedFile.getPath(), cachedFile.getFileName()), style);
            }
        } else {
            tf = Typeface.create(TypefaceUtils.getTypefaceFromDir(FontDownloadTask.getFontsFolderPath((FontCache.FontRequest) null), fontResourceId), style);
        }
        return tf;
    }

}

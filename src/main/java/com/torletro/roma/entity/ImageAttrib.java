/*
 * Holds the layout and styling attributes for one image template, which arrive as strings and are
 * parsed into typed fields as each setter is called. Most numeric setters catch parse failures and
 * store null, and the array setters read six floats or four ints from a comma-and-space list.
 * setFontName swaps some font names for local substitutes through a static map that is built on
 * first use, and keeps the raw name as well. applyStyleDefaults needs setStyleName called first
 * and reads fontColor, so any explicit font color must be set before it runs. The color getters
 * turn the stored hex strings into packed ARGB ints.
 */
package com.torletro.roma.entity;

import android.graphics.Color;

import com.torletro.roma.util.WeLog;

import java.util.Arrays;
import java.util.HashMap;

public class ImageAttrib {
    private String styleName;

    /**
     * Six floats from parseFloatArray, or null when the string was missing or could not be parsed.
     */
    private float[] textMatrix;
    private String font;
    private String fontName; // original, unmapped font name
    private Float fontSize;
    private Integer oldTextStyle;
    private Integer capital;
    private Integer shadowType;
    private String fontColor;
    /**
     * Hex color strings without a leading '#'; applyStyleDefaults may overwrite borderColor and
     * fills textColor for the style names it knows.
     */
    private String borderColor = null;
    private String textColor = null;
    /**
     * Four ints from parseIntArray, or null; getFontRectOrDefault prefers alternateFontRect over
     * this one.
     */
    private int[] fontRect;
    private int[] alternateFontRect;
    private String overlayPhoto;
    private String overlayPhoto2;
    private String backgroundPhoto;
    private float[] userPhotoMatrix;
    private String userPhotoFilter;

    private String defaultText;
    private String sourceText = null;

    private String filteroverlay;
    private String filteroverlay2;
    private String overlayPhotoMode;
    /**
     * Stays 0.0 until setScale is called, and setScale stores 1.0 when given null.
     */
    private double scale;

    private Float photoYOffset;

    private Integer textLayer;

    private static final String TAG = ImageAttrib.class.getSimpleName();

    // Maps font names that iOS uses to compatible font names available here.
    private static HashMap<String, String> fontNameMap = null;

    /**
     * Runs lazily from setFontName the first time fontNameMap is still null, so the map exists
     * before any lookup.
     */
    static private void initFontNameMap()
    {
        fontNameMap = new HashMap<String, String>();
        fontNameMap.put("Georgia-BoldItalic", "Roboto-BlackItalic");
        fontNameMap.put("MarkerFelt-Thin", "Montmartre");
        fontNameMap.put("AmericanTypewriter", "robotoslablight");
        fontNameMap.put("AmericanTypewriter-Bold", "robotoslab-regular");
        fontNameMap.put("Arial-BoldItalicMT", "Roboto-BlackItalic");
        fontNameMap.put("Arial-BoldMT", "Roboto-Black");
    }

    // Convert string of comma + space delimited float values to float array
    // Returns null if conversion fails
    private float[] parseFloatArray(final String in) {
        float[] out = null;
        if (in != null) {
            // Commas are removed and the text is split on single spaces, so "1, 0, 0, 1, 10, 20"
            // becomes "1 0 0 1 10 20" and yields six tokens. A list written with commas but no
            // spaces merges into one token and ends in the IndexOutOfBounds branch.
            final String testInput = in.replace(",", "");
            final String[] splitValues = testInput.split(" ");
            try {
                // Only the first six tokens are read and any extra ones are ignored. Because out
                // is assigned only after all six parse, a failure leaves it null and never returns
                // a partly filled array.
                out = new float[] {
                        Float.parseFloat(splitValues[0]),
                        Float.parseFloat(splitValues[1]),
                        Float.parseFloat(splitValues[2]),
                        Float.parseFloat(splitValues[3]),
                        Float.parseFloat(splitValues[4]),
                        Float.parseFloat(splitValues[5])
                };
            } catch (NumberFormatException e) {
                // The failure is logged and out stays null, so callers must treat a null matrix as
                // "not provided or invalid".
                WeLog.logException(TAG, "converStringToFloatArray | " +
                        "NumberFormatException for string ::" + testInput, e);
            } catch (IndexOutOfBoundsException e) {
                WeLog.logException(TAG, "converStringToFloatArray | " +
                        "IndexOutOfBoundsException for string ::" + testInput, e);
            }
        }
        return out;
    }

    // Convert string of comma + space delimited int values to int array
    // Returns null if conversion fails
    private int[] parseIntArray(final String in) {
        int[] out = null;
        if (in != null) {
            final String testInput = in.replace(",", "");
            final String[] splitValues = testInput.split(" ");
            try {
                // Exactly four tokens are needed. Integer.parseInt rejects decimals, so a value
                // like "20.5" sends the whole rectangle to null.
                out = new int[] {
                        Integer.parseInt(splitValues[0]),
                        Integer.parseInt(splitValues[1]),
                        Integer.parseInt(splitValues[2]),
                        Integer.parseInt(splitValues[3])
                };
            } catch (NumberFormatException e) {
                WeLog.logException(TAG, "converStringToIntegerArray | " +
                        "NumberFormatException for string ::" + testInput, e);
            } catch (IndexOutOfBoundsException e) {
                WeLog.logException(TAG, "converStringToIntegerArray | " +
                        "IndexOutOfBoundsException for string ::" + testInput, e);
            }
        }
        return out;
    }

    public void setTextMatrix(final String in) {
        textMatrix = parseFloatArray(in);
    }

    public void setFontName(final String name) {
        if (fontNameMap == null)
            initFontNameMap();

        fontName = name; // keep original name
        // For example, "Arial-BoldMT" gives font "Roboto-Black" while fontName keeps
        // "Arial-BoldMT". Names missing from the map are used unchanged, and a null name leaves
        // both fields null.
        if (fontNameMap.containsKey(name)) {
            font = fontNameMap.get(name);
        } else {
            font = fontName; // default to existing name
        }
    }

    public void setFontSize(final String in) {
        try {
            // Float.parseFloat throws NullPointerException on null input, which is why both
            // exceptions are caught here.
            fontSize = Float.parseFloat(in);
        } catch (NumberFormatException | NullPointerException e) {
            fontSize = null;
        }
    }

    public void setOldTextStyle(final String in) {
        try {
            oldTextStyle = Integer.parseInt(in);
        } catch (NumberFormatException | NullPointerException e) {
            oldTextStyle = null;
        }
    }

    public void setCapital(final String in) {
        try {
            capital = Integer.parseInt(in);
        } catch (NumberFormatException | NullPointerException e) {
            capital = null;
        }
    }

    public void setShadowType(final String in) {
        try {
            // Integer.parseInt(null) throws NumberFormatException, so a null input also ends with
            // shadowType set to null.
            shadowType = Integer.parseInt(in);
        } catch (NumberFormatException e) {
            shadowType = null;
        }
    }

    public void applyStyleDefaults()
    {
        // styleName must be non-null here or equalsIgnoreCase throws. The checks have no else
        // branches, so a later matching block overwrites colors set by an earlier one, and any
        // match replaces a borderColor set through setBorderColor.
        if (styleName.equalsIgnoreCase("Color Border"))
        {
            borderColor = "86B7D7";
            textColor = "FFFFFF";
        }

        if (styleName.equalsIgnoreCase("Sparkle Frame"))
        {
            borderColor = "F355B3";
            textColor = "F355B3";
        }

        if (styleName.equalsIgnoreCase("Sticky Note"))
        {
            borderColor =  "9fd9fe";
            textColor =  "15226E";
        }

        if (styleName.equalsIgnoreCase("Poem Color"))
        {
            borderColor =  "0D6298";
            textColor =  "FFFFFF";
        }

        if (styleName.equalsIgnoreCase("CSoccer JerseyC"))
        {
            borderColor =  "14941E";
            textColor =  "FFFFFF";
        }

        if (styleName.equalsIgnoreCase("Baseball Jersey"))
        {
            borderColor =  "FFFFFF";
            textColor =  "FC0D1B";
        }

        if (styleName.equalsIgnoreCase("Floating Hearts Text"))
        {
            borderColor =  "000000";
            textColor =  "FFFFFF";
        }

        if (styleName.equalsIgnoreCase("Bikini Bottoms"))
        {
            borderColor =  "15226E";
            textColor =  "9fd9fe";
        }

        if (styleName.equalsIgnoreCase("Text Square"))
        {
            borderColor =  "F9C0E3";
            textColor =  "871F5C";
        }

        if (styleName.equalsIgnoreCase("Color Border"))
        {
            borderColor =  "9fd9fe";
            textColor =  "15226E";
        }


        //Use the textColor if the fontColor was not set in the meta
        if (fontColor == null && textColor != null){
            fontColor = textColor;
        }
    }

    public void setFontColor(final String in) {
        fontColor = in;
    }

    public void setBorderColor(final String in) {
        borderColor = in;
    }

    public void setFontRect(final String in) {
        fontRect = parseIntArray(in);
    }

    public void setAlternateFontRect(final String in) {
        alternateFontRect = parseIntArray(in);
    }

    public void setOverlayPhoto(final String in) {
        overlayPhoto = in;
    }

    public void setOverlayPhoto2(final String in) {
        overlayPhoto2 = in;
    }

    public void setBackgroundPhoto(final String in) {
        backgroundPhoto = in;
    }

    public void setUserPhotoMatrix(final String in) {
        userPhotoMatrix = parseFloatArray(in);
    }

    public void setUserPhotoFilter(final String in) {
        userPhotoFilter = in;
    }

    public void setDefaultText(final String in) {
        defaultText = in;
    }

    public void setFilteroverlay(final String in) {
        filteroverlay = in;
    }

    public void setFilteroverlay2(final String in) {
        filteroverlay2 = in;
    }

    public void setOverlayPhotoMode(final String in) {
        overlayPhotoMode = in;
    }

    public void setPhotoYOffset(final String in) {
        try {
            photoYOffset = Float.parseFloat(in);
        } catch (NumberFormatException | NullPointerException e) {
            photoYOffset = null;
        }
    }

    public void setTextLayer(final String in) {
        try {
            textLayer = Integer.parseInt(in);
        } catch (NumberFormatException | NullPointerException e) {
            textLayer = null;
        }
    }

    public void setStyleName(final String in)
    {
        styleName = in;
    }

    public void setSourceText(final String in)
    {
        sourceText = in;
    }

    public void setScale(final String in)
    {
        // Only null falls back to 1.0. A non-numeric string makes Double.parseDouble throw
        // NumberFormatException out to the caller.
        scale = 1.0;
        if (in != null)
        {
            scale = Double.parseDouble(in);
        }
    }

    public float[] getTextMatrix() {
        return textMatrix;
    }

    public String getFont() {
        return font;
    }

    public String getFontName() {
        return fontName;
    }

    public Float getFontSize() {
        return fontSize;
    }

    public Integer getCapital() {
        return capital;
    }

    public Integer getShadowType() {
        return shadowType;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getFontColorValue() {
        if( this.getFontColor() != null) {
            try {
                // "FF0000" becomes "#FF0000" and parses to 0xFFFF0000. A null or malformed value
                // returns 0, the same int as fully transparent black, so callers cannot tell
                // "absent" from that color.
                return Color.parseColor("#" + this.getFontColor());
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    public int getBorderColorValue() {
        if( this.getBorderColor() != null) {
            try {
                // Same hex-to-int conversion as getFontColorValue, applied to the border color,
                // which may have come from applyStyleDefaults.
                return Color.parseColor("#" + this.getBorderColor());
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns the stored array itself, so changes made by a caller affect this object.
     */
    public int[] getFontRect() {
        return fontRect;
    }

    public String getOverlayPhoto() {
        return overlayPhoto;
    }

    public String getOverlayPhoto2() {
        return overlayPhoto2;
    }

    public String getBackgroundPhoto() {
        return backgroundPhoto;
    }

    public float[] getUserPhotoMatrix() {
        return userPhotoMatrix;
    }

    public String getUserPhotoFilter() {
        return userPhotoFilter;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public String getFilteroverlay() {
        return filteroverlay;
    }

    public String getFilteroverlay2() {
        return filteroverlay2;
    }

    public String getOverlayPhotoMode() {
        return overlayPhotoMode;
    }

    public Integer getTextLayer() {
        return textLayer;
    }

    public String getStyleName() {
        return styleName;
    }

    public double getScale() {
        return scale;
    }

    /**
     * alternateFontRect takes precedence. Otherwise fontRect is returned when present, and a new
     * fixed rectangle when neither is set.
     */
    public int[] getFontRectOrDefault() {
        if (alternateFontRect != null)
            return alternateFontRect;
        if (fontRect != null)
            return fontRect;
        // A new array is built on every call, so a caller that changes the fallback rectangle does
        // not alter later results.
        return new int[] {20, 300, 360, 80};
    }

    @Override
    public String toString() {
        // Leaves out styleName, fontName, borderColor, textColor, alternateFontRect, sourceText
        // and scale, so the output is not a full dump of the object's state.
        return "ImageAttrib [textMatrix=" + Arrays.toString(textMatrix)
                + ", font=" + font + ", fontSize=" + fontSize
                + ", oldTextStyle=" + oldTextStyle + ", capital=" + capital
                + ", shadowType=" + shadowType + ", fontColor=" + fontColor
                + ", fontRect=" + Arrays.toString(fontRect) + ", overlayPhoto=" + overlayPhoto
                + ", overlayPhoto2=" + overlayPhoto2 + ", backgroundPhoto=" + backgroundPhoto
                + ", userPhotoMatrix=" + Arrays.toString(userPhotoMatrix) + ", userPhotoFilter="
                + userPhotoFilter
                + ", defaultText=" + defaultText + ", filteroverlay=" + filteroverlay
                + ", filteroverlay2=" + filteroverlay2
                + ", overlayPhotoMode=" + overlayPhotoMode + ", photoYOffset=" + photoYOffset
                + ", textLayer=" + textLayer + "]";
    }
}

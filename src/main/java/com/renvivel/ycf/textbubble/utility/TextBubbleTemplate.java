/*
 * Holds one text bubble template's settings in public fields and turns them into drawing objects:
 * a text-box rectangle, a transform matrix, a typeface, the bubble image and thumbnail, and the
 * text for the current language. sourceType decides whether images are read as files under
 * basePath or as assets under the parser's bubble folder. Static helpers convert template strings
 * into colors, alpha values, versions and number arrays, logging and falling back to a default on
 * unparsable input. getTextBox, getTransform and getText catch failures from missing or short data
 * and return empty, identity or default values.
 */
package com.renvivel.ycf.textbubble.utility;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.google.common.base.Joiner;
import com.renvivel.model.ModelX;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.utility.model.NormalText;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * This class represents a text bubble template.
 */
public class TextBubbleTemplate {

    // Tag.
    private static final String TAG = "TextBubbleTemplate";

    public static enum SourceType {
        DEFUALT, DOWNLOAD;

        /**
         * Matches "download" in any case; every other string, including the empty one, maps to
         * DEFUALT. The argument must not be null, since the method is called on it.
         */
        public static SourceType parse(String strSourceType) {
            if (strSourceType.equalsIgnoreCase("download"))
                return SourceType.DOWNLOAD;
            else
                return SourceType.DEFUALT;
        }
    }

    private String basePath;

    private boolean imageDisabled;

    public void setImageDisabled(boolean imageDisabled) {
        this.imageDisabled = imageDisabled;
    }

    public void setBasePath(String basePath) {
        // Null becomes "", so paths built in getImage and getThumbnail never begin with the text
        // "null".
        basePath = (basePath == null) ? "" : basePath;
        this.basePath = basePath;
    }

    public TextBubbleTemplate() {
        basePath = "";
        imageDisabled = false;
    }

    public int bubbleOpacity;

    public String imageFileName;
    public String thumbnailFileName;
    public SourceType sourceType;
    public String fontFileName;
    public int strokeColor;
    public double version;
    public int color;
    public int[] textBoxRect;
    public float[] transformValues;
    public String guid;
    public int textOpacity;
    public boolean shadowEnabled;

    public NormalText textData;

    // Joins the parts into one log message.
    private static String concat(Serializable... parts) {
        // Null parts print as "null", and an exception part contributes its toString text, with no
        // separator between parts.
        return Joiner.on("").useForNull("null").join(Arrays.asList(parts));
    }

    public Typeface getTypeface() {
        return TypefaceUtils.getTypefaceFromDir("", fontFileName);
    }

    public RectF getTextBox() {
        try {
            // textBoxRect holds x, y, width and height, so [10, 20, 100, 50] gives edges 10, 20,
            // 110, 70. A null or short array throws inside the try and yields an empty RectF after
            // logging.
            return TextBubbleLayout.createRect(textBoxRect[0], textBoxRect[1], textBoxRect[2], textBoxRect[3]);
        } catch (Exception e) {
            Log.e(TAG, concat("getTextBox", e));
            return new RectF();
        }
    }

    public Matrix getTransform() {
        try {
            // Values are in a, b, c, d, tx, ty order as createMatrix expects; a null or short
            // array yields the identity matrix.
            return TextBubbleLayout.createMatrix(transformValues[0], transformValues[1], transformValues[2],
                    transformValues[3], transformValues[4], transformValues[5]);
        } catch (Exception e) {
            Log.e(TAG, concat("getTextBox", e));
            return new Matrix();
        }
    }

    public Bitmap getImage() {
        // Only the full image honors imageDisabled; getThumbnail loads regardless.
        if (imageDisabled)
            return null;
        Bitmap bitmap;
        // Downloaded templates read the file at basePath plus the name, and all others read an
        // asset; a missing file makes BitmapFactory return null.
        if (sourceType == SourceType.DOWNLOAD)
            bitmap = BitmapFactory.decodeFile(basePath + imageFileName);
        else
            bitmap = loadImageFromAsset(TextBubbleParser.BUBBLE_FOLDER + imageFileName);
        return bitmap;
    }

    public Bitmap getThumbnail() {
        return sourceType == SourceType.DOWNLOAD ? BitmapFactory.decodeFile(basePath + thumbnailFileName)
                : loadImageFromAsset(TextBubbleParser.BUBBLE_FOLDER + thumbnailFileName);
    }

    public String getText() {
        String languageCode = LocaleHelper.getLanguageCode();
        String strResult;
        try {
            // Reads the public field of NormalText named by the language code. An empty
            // translation falls back to the default text. Any failure, such as no field for that
            // code, a null textData or a null element, lands in the catch and also gives the
            // default, or null when there is no default.
            Field field = textData.getClass().getField(languageCode);
            ModelX.ValueElement ve = (ModelX.ValueElement) field.get(textData);
            strResult = (ve.value.isEmpty()) ? textData.def.value : ve.value;
        } catch (Exception e) {
            strResult = (textData != null && textData.def != null) ? textData.def.value : null;
        }
        return strResult;
    }

    public static Bitmap loadImageFromAsset(final String sAssetPath) {

        AssetManager mngr = Globals.getInstance().getAssets();
        Bitmap bitmapGlobal = null;

        InputStream is = null;

        // The outer try only ensures the stream is closed on every path. An open failure returns
        // null at once, and a decode failure is logged and also gives null.
        try {
            try {
                is = mngr.open(sAssetPath);
            } catch (Exception exception) {
                Log.e(TAG, concat("loadImageFromAsset | Exception for string ::" + sAssetPath, exception));
                return bitmapGlobal;
            }

            try {
                bitmapGlobal = BitmapFactory.decodeStream(is);
            } catch (Exception exception) {
                Log.e(TAG, concat("loadImageFromAsset | Exception for string ::" + sAssetPath, exception));
            }

        } finally {
            IO.closeQuietly(is);
        }

        return bitmapGlobal;
    }

    public static int convertColorString(final String sColor) {
        int colorVal = 0;

        // Null or empty input gives 0, fully transparent black, and an unparsable string such as
        // "#12" also ends as 0 after logging.
        if (sColor == null || sColor.equalsIgnoreCase(""))
            return 0;
        try {
            colorVal = Color.parseColor(sColor);
        } catch (Exception exception) {
            Log.e(TAG, concat("convertColorString | Exception for string ::" + sColor, exception));
        }

        return colorVal;
    }

    public static int convertOpacityString(final String sOpacity) {
        int OpacityVal = 255;

        // Converts a percentage to an 8-bit alpha: "50" gives 127 (127.5 truncated), "150" clamps
        // to 100 and gives 255, and "-5" gives 0. A null or non-numeric string yields 100,
        // unscaled.
        try {
            OpacityVal = Integer.parseInt(sOpacity);
            OpacityVal = OpacityVal < 0 ? 0 : OpacityVal;
            OpacityVal = OpacityVal > 100 ? 100 : OpacityVal;
            OpacityVal = (int) (((double) OpacityVal / 100) * 255);

            OpacityVal = (OpacityVal) < 0 ? 0 : OpacityVal;
            OpacityVal = OpacityVal > 255 ? 255 : OpacityVal;

        } catch (NumberFormatException exception) {
            Log.e(TAG, concat("convertOpacityString | NumberFormatException for string ::" + sOpacity, exception));
            OpacityVal = 100;
        }
        return (OpacityVal);
    }

    public static double convertVersionString(final String sVersion) {
        // A string that fails to parse is read as version 1.0.
        double result = 1.0f;

        try {
            result = Double.parseDouble(sVersion);
        } catch (NumberFormatException exception) {
            Log.e(TAG, concat("convertVersionString | NumberFormatException for string ::" + sVersion, exception));
        }
        return (result);
    }

    public static int[] parseIntArray(final String sInt) {
        if (sInt == null)
            return null;
        // "1, 2,3" becomes [1, 2, 3]. Any element that does not parse, including the empty one in
        // "1,,2", makes the whole result null; float arrays below follow the same rules.
        String[] separated = splitCommaList(sInt);
        try {
            int[] result = new int[separated.length];
            for (int i = 0; i < result.length; i++)
                result[i] = Integer.parseInt(separated[i]);
            return result;
        } catch (NumberFormatException exception) {
            Log.e(TAG, concat("converStringToIntegerArray | NumberFormatException for string ::" + sInt, exception));
        } catch (IndexOutOfBoundsException exception) {
            Log.e(TAG,
                    concat("converStringToIntegerArray | IndexOutOfBoundsException for string ::" + sInt, exception));
        }
        return null;
    }

    public static float[] parseFloatArray(final String sFloat) {
        if (sFloat == null)
            return null;
        String[] separated = splitCommaList(sFloat);
        try {
            float[] result = new float[separated.length];
            for (int i = 0; i < result.length; i++)
                result[i] = Float.parseFloat(separated[i]);
            return result;
        } catch (NumberFormatException exception) {
            Log.e(TAG, concat("converStringToFloatArray | NumberFormatException for string ::" + sFloat, exception));
        } catch (IndexOutOfBoundsException exception) {
            Log.e(TAG,
                    concat("converStringToFloatArray | IndexOutOfBoundsException for string ::" + sFloat, exception));
        }
        return null;
    }

    public static String[] splitCommaList(final String target) {
        if (target == null)
            return null;
        // Removes only space characters, not tabs. String.split drops trailing empty pieces, so
        // "1,2," gives two elements while ",1" keeps a leading empty one.
        String targetRemoveSpace = target.replace(" ", "");
        return targetRemoveSpace.split(",");
    }

}

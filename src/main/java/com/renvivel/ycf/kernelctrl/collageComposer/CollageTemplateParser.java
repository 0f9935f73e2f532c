/*
 * Loads a collage template from an app asset or a file path, reads it as UTF-8 text, and passes it
 * to ModelX.parse to build the nested Collage model. loadTemplate then records the base path and
 * file name in the model's TemplateInfo, and save later writes the model's toString() back to that
 * same path. The nested classes hold raw string attributes and convert them on demand into ints,
 * colors, scaled rectangles, typeface flags, shadows and localized text. Most of these conversions
 * fall back to zero or null on bad input.
 */
package com.renvivel.ycf.kernelctrl.collageComposer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.google.common.base.Joiner;
import com.renvivel.model.ModelX;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageData.Rect2;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageData.Shadow;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.utility.model.NormalText;
import com.pf.common.utility.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class CollageTemplateParser
{
    /**
     * Used only to reach the asset manager when a base path starts with the assets prefix.
     */
    public Context context;

    public CollageTemplateParser(Context context)
    {
        this.context = context;
    }

    public Collage loadTemplate(String basePath, String fileName)
    {
        InputStream is = null;
        try
        {
            Collage t;
            String path = basePath.concat(fileName);
            // Only basePath is tested, and the prefix must sit at index 0; any other path is
            // opened as a plain file.
            if (basePath.indexOf("assets://") == 0)
            {
                String assetPath = path.substring("assets://".length());
                is = this.context.getAssets().open(assetPath);
            }
            else
                is = new FileInputStream(path);

            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String str;
            // readLine drops line terminators and lines are appended with nothing between them, so
            // the parser sees the whole template as a single line.
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            t = ModelX.parse(Collage.class, sb.toString());
            if (t == null)
            {
                return null;
            }
            // These two values are what save later concatenates to find the file to overwrite.
            t.templateInfo.basePath = basePath;
            t.templateInfo.fileName = fileName;
            return t;
        }
        catch(Exception e)
        {
            return null;
        }
        finally
        {
            // Runs on both the success and failure paths; closing the underlying stream also ends
            // the reader built on it.
            if(is != null)
            {
                try { is.close(); } catch(Exception e) { }
            }
        }
    }

    /**
     * Null or empty gives 0; any other non-numeric text throws NumberFormatException to the
     * caller.
     */
    private static float parseFloat(String f)
    {
        if(f == null || f.isEmpty()) return 0.0f;
        return Float.valueOf(f);
    }

    private static int parseInt(String i)
    {
        if(i == null || i.isEmpty()) return 0;
        return Integer.valueOf(i);
    }

    /**
     * Null or empty gives fully transparent 0; an unrecognised color string makes Color.parseColor
     * throw.
     */
    private static int parseColor(String c)
    {
        if(c == null || c.isEmpty()) return 0x00000000;
        return Color.parseColor(c);
    }

    /**
     * Expects "x,y,width,height", so "10,20,30,40" gives x=10, y=20, width=30, height=40. Any
     * other comma count returns null. Parts are not trimmed, so "10, 20,30,40" throws.
     */
    private static Rect2 parseRect(String r)
    {
        if(r == null) return null;
        String[] rr = r.split(",");
        if(rr.length != 4) return null;
        Rect2 r2 = new Rect2();
        r2.x = parseInt(rr[0]);
        r2.y = parseInt(rr[1]);
        r2.width = parseInt(rr[2]);
        r2.height = parseInt(rr[3]);
        return r2;
    }

    static public class Collage extends ModelX
    {
        /**
         * Not one of the parsed attributes; loadTemplate fills it after parsing.
         */
        public TemplateInfo templateInfo = new TemplateInfo();
        public ModelX.Attribute guid;
        public ModelX.Attribute version;
        public ModelX.Attribute coverImage;
        public ModelX.Attribute coverMask;
        public ModelX.Attribute type;
        public ModelX.Attribute bgImage;
        public ModelX.Attribute globalMask;
        public ModelX.Attribute thumbImage;
        public ModelX.Attribute thumbImageTiny;
        public ModelX.Attribute bgColor;
        public ModelX.Attribute width;
        public ModelX.Attribute height;
        public ArrayList<Image> images;
        public ArrayList<Text> texts;

        /**
         * Returns 0 both when the width attribute is absent (the null access is caught) and when
         * it is not an integer.
         */
        public int getWidth()
        {

            int r = 0;
            try {
                r = Integer.parseInt(this.width.value);
            } catch (Exception e) {
            }
            return r;
        }

        public int getHeight()
        {
            int r = 0;
            try {
                r = Integer.parseInt(this.height.value);
            } catch (Exception e) {
            }
            return r;
        }

        /**
         * Returns 0, which is transparent, when the attribute is absent or is not a valid color.
         */
        public int getBgColor()
        {
            int r = 0;
            try {
                r = Color.parseColor(this.bgColor.value);
            } catch (Exception e) {
            }
            return r;
        }


        static public class Type extends ModelX.Attribute
        {
            static public final String TYPE_TEXT_NORMAL = "normal";
            static public final String TYPE_TEXT_DATETIME = "datetime";
            static public final String TYPE_TEXT_LOCATION = "location_";
            static public final String TYPE_TEXT_LOCATION_CITY = "location_city";
            static public final String TYPE_TEXT_LOCATION_COUNTRY = "location_country";
            static public final String TYPE_IMAGE_DYNAMIC = "dynamic";

            public Type(String value)
            {
                super(value);
            }

            public boolean isNormal()
            {
                return this.value != null && this.value.equals(TYPE_TEXT_NORMAL);
            }

            public boolean isDatetime()
            {
                return this.value != null && this.value.equals(TYPE_TEXT_DATETIME);
            }

            /**
             * This is a prefix test, so "location_city", "location_country" and any other
             * "location_" value all count as location.
             */
            public boolean isLocation()
            {
                return this.value != null && this.value.startsWith(TYPE_TEXT_LOCATION);
            }

            public boolean isDynamic()
            {
                return this.value != null && this.value.equals(TYPE_IMAGE_DYNAMIC);
            }
        }

        static public abstract class ItemBase extends ModelX
        {
            public ModelX.Attribute zIndex;
            public Layout layout;
            public Type type;
        }

        static public class Layout extends ModelX.Attribute
        {
            public Layout(String value)
            {
                super(value);
            }

            /**
             * Scales the start and end edges and derives the size from them, so rectangles that
             * touch stay touching after truncation. For x=3, width=3 and scale 0.5, the end is
             * (int)3.0=3 and x is (int)1.5=1, so the width is 2. Scaling the width directly would
             * give 1. A scale of exactly 1.0 returns the parsed rectangle as is, even when it is
             * null.
             */
            public Rect2 getScaledRect(double scale)
            {
                Rect2 r = parseRect(this.value);
                if(scale == 1.0) return r;
                int r_end_x = (int)(((double)(r.x + r.width)) * scale);
                int r_end_y = (int)(((double)(r.y + r.height)) * scale);
                r.x = (int)(((double)(r.x)) * scale);
                r.y = (int)(((double)(r.y)) * scale);
                r.width = r_end_x - r.x;
                r.height = r_end_y - r.y;

                return r;
            }
        }



        static public class Image extends ItemBase
        {
            static public class ImageMask extends ModelX
            {
                @Override
                protected String getTagName()
                {
                    // Overrides the tag name that ModelX uses for this element.
                    return "imageMask";
                }
                public ModelX.Attribute src;
                public Layout layout;
            }

            public ModelX.Attribute imagePath;
            public ArrayList<ImageMask> imageMasks;
        }

        static public class FontStyle extends ModelX.Attribute
        {
            public FontStyle(String value)
            {
                super(value);
            }

            /**
             * Matching ignores case and looks for substrings, so "BoldItalic" sets both BOLD and
             * ITALIC. A null value throws.
             */
            public int getStyleFlags()
            {
                int flags = 0;
                if(this.value.toLowerCase(Locale.US).contains("bold"))
                    flags |= Typeface.BOLD;
                if(this.value.toLowerCase(Locale.US).contains("italic"))
                    flags |= Typeface.ITALIC;
                return flags;
            }
        }

        static public class Text extends ItemBase
        {
            public ModelX.Attribute format;
            public NormalText normalText;
            public ModelX.Attribute fontFamily;
            public ModelX.Attribute size;
            public FontStyle fontStyle;
            public ModelX.Attribute color;
            public ModelX.Attribute shadowColor;
            public ModelX.Attribute shadowOffset;
            public ModelX.Attribute shadowRadius;
            public ModelX.Attribute align;
            public ModelX.Attribute alignVertical;
            public ModelX.Attribute multiLineSpace;
            public ModelX.Attribute multiLineNumber;

            /**
             * Unlike getColor, a non-numeric size throws rather than returning 0.
             */
            public int getSize()
            {
                return (parseInt(this.size.value));
            }

            public int getColor()
            {
                int r = 0;
                try {
                    r = Color.parseColor(this.color.value);
                } catch (Exception e) {
                }
                return r;
            }
            public Shadow getShadow()
            {
                float shadowRadius = parseFloat(this.shadowRadius.value);
                float offsetX = 0.0f;
                float offsetY = 0.0f;
                // The offset is expected as "x,y". "2,3" gives 2.0 and 3.0, and any other number
                // of parts leaves both at 0.
                String[] offsetXY = this.shadowOffset.value.split(",");
                if (offsetXY.length == 2)
                {
                    offsetX = parseFloat(offsetXY[0]);
                    offsetY = parseFloat(offsetXY[1]);
                }
                int shadowColor = parseColor(this.shadowColor.value);
                return new Shadow(shadowRadius, offsetX, offsetY, shadowColor);
            }

            // Reads the NormalText field named after the current language code, falling back to the default text.
            public String getLocalizedText()
            {
                String lang = LocaleHelper.getLanguageCode();
                String text = null;
                try
                {
                     // The language code is used as a public field name on NormalText, so an
                     // unsupported language throws NoSuchFieldException and ends up in the catch
                     // block.
                     Field localeField = normalText.getClass().getField(lang);
                     ModelX.ValueElement attr = (ModelX.ValueElement)localeField.get(normalText);
                    // A locale entry that exists but is empty also falls back to the default text.
                    text = attr.value.isEmpty() ? normalText.def.value : attr.value;
                }
                catch(Exception e)
                {
                    // This also covers a null normalText or a null def, returning null instead of
                    // throwing.
                    text = this.normalText != null && this.normalText.def != null ? this.normalText.def.value : null;
                }
                return text;
            }
        }

        /**
         * Overwrites the file at the path recorded by loadTemplate. If that path was never set,
         * the null concat is caught and only logged, so callers get no signal that the write
         * failed.
         */
        public void save()
        {
            FileWriter fw = null;
            try
            {
                String path = this.templateInfo.basePath.concat(this.templateInfo.fileName);
                fw = new FileWriter(path);
                fw.write(this.toString());
                fw.flush();
                fw.close();
            }
            catch (Exception e)
            {
                // Wraps the single exception in a list so Joiner renders it as text, with null
                // shown as "null".
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new Exception[]{e})));
            }
            finally {
                if(fw != null)
                {
                    try {
                        // The close here covers the case where writing threw before the close
                        // inside the try was reached.
                        fw.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        public class TemplateInfo
        {
            public String basePath;
            public String fileName;
        }
    }
}

package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Typeface;

import com.torletro.roma.render.IcLayer;
import com.torletro.roma.util.BitmapUtils2;

import java.io.File;

/**
 * Helpers shared by the layered template classes: points, images and fonts named by a template.
 */
public final class MumphUtility {
    private MumphUtility() {
    }

    /**
     * Expects "x y" separated by one space, so "12.5 40" gives (12.5, 40); null gives null.
     */
    public static PointF parsePoint(String pointString) {
        PointF p = null;
        if (null != pointString) {
            String[] points = pointString.split(" ", -1);
            p = new PointF(Float.parseFloat(points[0]), Float.parseFloat(points[1]));
        }
        return p;
    }

    /**
     * The image named by a template: the file basePath + name (with ".png" added when the name has
     * no extension) when it exists, else the app drawable of that name in appPackageName; null
     * when neither exists.
     */
    public static Bitmap getDrawableRes(Context context, String name, String basePath, String appPackageName) {
        if (name == null || name.isEmpty()) return null;
        final String fileName = name.contains(".") ? name : name + ".png";
        if (basePath != null) {
            final File file = new File(basePath, fileName);
            if (file.isFile()) return BitmapUtils2.decodeBitmap(file.getAbsolutePath());
        }
        final String resName = fileName.substring(0, fileName.lastIndexOf('.')).toLowerCase().replace(" ", "_").replace("-", "_");
        final int id = context.getResources().getIdentifier(resName, "drawable", appPackageName);
        return id != 0 ? BitmapFactory.decodeResource(context.getResources(), id) : null;
    }

    /**
     * The font named by a template, looked up as IcLayer does: in the assets, then in
     * externalFontPath, then basePath, then a system typeface.
     */
    public static Typeface getTypeface(Context context, String fontName, String basePath, String externalFontPath) {
        if (fontName == null || fontName.isEmpty()) return Typeface.DEFAULT;
        final String path = externalFontPath != null && !hasFont(externalFontPath, fontName)
                && basePath != null && hasFont(basePath, fontName)
                ? basePath : (externalFontPath != null ? externalFontPath : basePath);
        return IcLayer.loadTypeface(context.getResources(), fontName, path);
    }

    private static boolean hasFont(String dir, String fontName) {
        final String[] names = new File(dir).list();
        if (names == null) return false;
        for (String n : names) {
            if (n.equals(fontName) || n.startsWith(fontName + ".")) return true;
        }
        return false;
    }
}

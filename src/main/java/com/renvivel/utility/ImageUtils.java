package com.renvivel.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Bitmap helpers: decoding a picture from a URI, drawing a view, and scaling before an upload. */
public class ImageUtils {

    /** How a picture is scaled before it is uploaded. */
    public enum CompressSetting {
        NoResize(0), Resize1024(1024);

        private final int maxSide;

        CompressSetting(int maxSide) {
            this.maxSide = maxSide;
        }

        public Bitmap apply(Bitmap bitmap) {
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (maxSide <= 0 || side <= maxSide) {
                return bitmap;
            }
            float scale = (float) maxSide / side;
            return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
    }

    /** The picture at the URI (content, file or resource), or null when it can't be read. */
    public static Bitmap decodeBitmap(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static Bitmap drawViewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap getViewDrawingCache(View view) {
        return drawViewToBitmap(view);
    }

    /** A new file path in the app's cache, for a picture made for a share or an upload. */
    public static String getTempImagePath(Context context, String extension) {
        return new File(context.getCacheDir(), "temp_" + System.currentTimeMillis() + (extension == null ? ".jpg" : extension)).getPath();
    }
}

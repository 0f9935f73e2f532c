package com.renvivel.ycf.kernelctrl.collageComposer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;

import com.pf.common.utility.Log;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageData.Rect2;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser.Collage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Draws a collage template with its photos into one bitmap: background colour and image, each
 * photo cropped to fill its cell (cut to the cell's mask, if any), then the texts, in z order.
 */
public class CollageComposer {
    private static final String TAG = "CollageComposer";
    private static final CollageComposer INSTANCE = new CollageComposer();

    public interface Callback {
        void onComposed(Bitmap composedBitmap);

        void onError(String errorMsg);

        void onCancel();
    }

    public static CollageComposer getInstance() {
        return INSTANCE;
    }

    /** Composes at the template's own size off the UI thread; the callback comes on the UI thread. */
    public void compose(final Context context, final CollageLayout layout, final Callback callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Scale 1.0 gives a bitmap of exactly the template's width and height.
                return render(context, layout, 1.0);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // render returns null when the layout has no template or the scaled size is zero
                // or less.
                if (bitmap == null) {
                    callback.onError("cannot compose the collage");
                } else {
                    callback.onComposed(bitmap);
                }
            }

            @Override
            protected void onCancelled() {
                callback.onCancel();
            }
        }.execute();
    }

    /** The collage at scale times the template's size, or null without a template or size. */
    public Bitmap render(Context context, CollageLayout layout, double scale) {
        final Collage collage = layout.getTemplate();
        if (collage == null) {
            return null;
        }
        // The scaled size is truncated, not rounded: a 1000-pixel-wide template at scale 0.333
        // gives 333.
        int width = (int) (collage.getWidth() * scale);
        int height = (int) (collage.getHeight() * scale);
        if (width <= 0 || height <= 0) {
            Log.error(TAG, "[render] template has no size");
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Filled first, so any area that no background, photo or text covers shows this colour.
        canvas.drawColor(collage.getBgColor());
        String basePath = collage.templateInfo.basePath;
        Bitmap background = loadBitmap(context, basePath, value(collage.bgImage));
        if (background != null) {
            // With a null source rectangle the whole background picture is stretched to the
            // bitmap, without keeping its aspect ratio.
            canvas.drawBitmap(background, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        }

        List<Collage.ItemBase> items = new ArrayList<Collage.ItemBase>();
        if (collage.images != null) {
            items.addAll(collage.images);
        }
        if (collage.texts != null) {
            items.addAll(collage.texts);
        }
        // Collections.sort is stable, so items with equal z index keep their list order: images
        // before texts, each in template order. A missing or non-numeric z index counts as 0.
        Collections.sort(items, new Comparator<Collage.ItemBase>() {
            @Override
            public int compare(Collage.ItemBase a, Collage.ItemBase b) {
                return Integer.compare(zIndex(a), zIndex(b));
            }
        });
        for (Collage.ItemBase item : items) {
            Rect2 cell = item.layout == null ? null : item.layout.getScaledRect(scale);
            if (cell == null) {
                continue;
            }
            if (item instanceof Collage.Image) {
                // The photo is chosen by the item's position in collage.images, not by its place
                // in the sorted list.
                drawPhoto(canvas, layout.getPhoto(collage.images.indexOf(item)), cell, maskOf(context, basePath, (Collage.Image) item));
            } else if (item instanceof Collage.Text) {
                drawText(context, canvas, (Collage.Text) item, cell, scale);
            }
        }
        return result;
    }

    private static int zIndex(Collage.ItemBase item) {
        try {
            // A null value makes parseInt throw NumberFormatException, which also ends in 0.
            return Integer.parseInt(value(item.zIndex));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String value(com.renvivel.model.ModelX.Attribute attribute) {
        return attribute == null ? null : attribute.value;
    }

    private static Bitmap maskOf(Context context, String basePath, Collage.Image image) {
        if (image.imageMasks == null || image.imageMasks.isEmpty()) {
            return null;
        }
        return loadBitmap(context, basePath, value(image.imageMasks.get(0).src));
    }

    /** Draws the photo cropped to fill the cell, keeping only what the mask covers. */
    private static void drawPhoto(Canvas canvas, Bitmap photo, Rect2 cell, Bitmap mask) {
        if (photo == null || cell.width <= 0 || cell.height <= 0) {
            return;
        }
        // The larger ratio makes the photo cover the cell, cropping the overflow. For a 200x100
        // cell and a 400x400 photo, scale is max(0.5, 0.25) = 0.5. The source is then 400x200,
        // taken from top 100, so the middle band is kept.
        float scale = Math.max((float) cell.width / photo.getWidth(), (float) cell.height / photo.getHeight());
        int srcWidth = Math.round(cell.width / scale);
        int srcHeight = Math.round(cell.height / scale);
        int left = (photo.getWidth() - srcWidth) / 2;
        int top = (photo.getHeight() - srcHeight) / 2;
        Rect src = new Rect(left, top, left + srcWidth, top + srcHeight);
        Rect dst = new Rect(cell.x, cell.y, cell.x + cell.width, cell.y + cell.height);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (mask == null) {
            canvas.drawBitmap(photo, src, dst, paint);
            return;
        }
        // The mask is applied on a separate bitmap, so DST_IN cuts only the photo piece and leaves
        // what is already on the collage canvas.
        Bitmap piece = Bitmap.createBitmap(cell.width, cell.height, Bitmap.Config.ARGB_8888);
        Canvas pieceCanvas = new Canvas(piece);
        pieceCanvas.drawBitmap(photo, src, new Rect(0, 0, cell.width, cell.height), paint);
        Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // DST_IN keeps the piece's pixels only as far as the mask's alpha covers them.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        pieceCanvas.drawBitmap(mask, null, new Rect(0, 0, cell.width, cell.height), maskPaint);
        canvas.drawBitmap(piece, cell.x, cell.y, paint);
        // The piece has already been drawn onto the collage, so its pixels are released here.
        piece.recycle();
    }

    private static void drawText(Context context, Canvas canvas, Collage.Text text, Rect2 cell, double scale) {
        CollageTextPainter painter = new CollageTextPainter(context);
        painter.setPosition(cell.x, cell.y);
        painter.setSize(cell.width, cell.height);
        painter.setText(text.getLocalizedText());
        if (text.size != null) {
            // The template's text size scales with the collage and is rounded to whole pixels.
            painter.setTextSize((int) Math.round(text.getSize() * scale));
        }
        if (text.color != null) {
            painter.setTextColor(text.getColor());
        }
        if (text.fontStyle != null) {
            painter.setTypeface(Typeface.defaultFromStyle(text.fontStyle.getStyleFlags()));
        }
        // A shadow is set only when its radius, offset and colour are all given.
        if (text.shadowRadius != null && text.shadowOffset != null && text.shadowColor != null) {
            painter.setShadow(text.getShadow());
        }
        painter.setAlignment(value(text.align));
        painter.draw(canvas);
    }

    /** A picture of the template, from its folder or the app's assets; null when missing. */
    static Bitmap loadBitmap(Context context, String basePath, String name) {
        if (name == null || name.isEmpty() || basePath == null) {
            return null;
        }
        // The name is appended to basePath as it is, with no separator added between them.
        String path = basePath.concat(name);
        if (path.startsWith("assets://")) {
            try (InputStream in = context.getAssets().open(path.substring("assets://".length()))) {
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return null;
            }
        }
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }
}

package com.renvivel.ycf.kernelctrl.collageComposer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.text.Format;
import java.util.Date;
import java.util.Locale;

/**
 * Draws one text of a frame or collage into its box: at a position, in a size, colour, typeface
 * and alignment ("left", "center" or "right"). A date text formats its date with the given format.
 */
public class CollageTextPainter {
    private final Context context;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Point position = new Point();
    private int width;
    private int height;
    private String text = "";
    private String alignment = "left";
    private Format dateFormat;

    public CollageTextPainter(Context context) {
        this.context = context;
    }

    public void setPosition(int x, int y) {
        position.set(x, y);
    }

    public void setPosition(Point point) {
        position.set(point.x, point.y);
    }

    public Point getPosition() {
        return new Point(position);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setTextSize(int size) {
        paint.setTextSize(size);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public void setDateFormat(Format format) {
        this.dateFormat = format;
    }

    /** Shows the date in the date format; without one the text stays as it is. */
    public void setDate(Date date) {
        if (dateFormat != null && date != null) {
            setText(dateFormat.format(date));
        }
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment == null ? "left" : alignment.toLowerCase(Locale.US);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void setShadow(CollageData.Shadow shadow) {
        if (shadow != null) {
            paint.setShadowLayer(shadow.radius, shadow.offsetX, shadow.offsetY, shadow.color);
        }
    }

    /** Where the text is drawn, in the canvas's pixels. */
    public Rect getTextRect() {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int left = position.x + alignOffset((int) paint.measureText(text));
        int top = position.y + Math.max(0, (height - bounds.height()) / 2);
        return new Rect(left, top, left + (int) paint.measureText(text), top + bounds.height());
    }

    private int alignOffset(int textWidth) {
        if ("center".equals(alignment)) {
            return (width - textWidth) / 2;
        }
        if ("right".equals(alignment)) {
            return width - textWidth;
        }
        return 0;
    }

    public void draw(Canvas canvas) {
        Rect rect = getTextRect();
        canvas.drawText(text, rect.left, rect.bottom - paint.descent() / 2, paint);
    }
}

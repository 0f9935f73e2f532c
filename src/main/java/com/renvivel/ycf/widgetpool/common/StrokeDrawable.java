/*
 * Draws a rectangle outline that follows its bounds. onBoundsChange resizes the RectShape, and
 * draw strokes it with a paint that uses STROKE style, the given width and an opaque color.
 * setAlpha and setColorFilter ignore their input, and getOpacity reports TRANSLUCENT.
 */
package com.renvivel.ycf.widgetpool.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RectShape;

import com.renvivel.ycf.utility.BitmapUtils2;

public class StrokeDrawable extends Drawable
{
    private StrokeRectShape shape = new StrokeRectShape();
    private Paint paint = BitmapUtils2.createPaint();

    public StrokeDrawable(int color, float strokeWidth)
    {
        // STROKE style makes RectShape.draw outline the rectangle instead of filling it.
        paint.setStyle(Paint.Style.STROKE);
        setColor(color);
        setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onBoundsChange(final Rect bounds)
    {
        super.onBoundsChange(bounds);
        // The shape keeps the last size it was given, so it must be resized whenever the bounds
        // change.
        shape.onResize(bounds.width(), bounds.height());
    }

    @Override
    public void draw(Canvas canvas)
    {
        shape.draw(canvas, paint);
    }

    @Override
    public void setAlpha(int alpha)
    {
        // do nothing
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        // do nothing
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    public void setStrokeWidth(float strokeWidth)
    {
        // The stroke is centered on the rectangle edge, so half of its width lies outside the
        // bounds.
        paint.setStrokeWidth(strokeWidth);
    }

    public void setColor(int color)
    {
        // Forces alpha to 0xFF so the paint stays opaque; 0x00FF0000
        // becomes 0xFFFF0000.
        paint.setColor(0xFF000000 | color);
    }

    /**
     * Only forwards onResize to RectShape; drawing comes from RectShape unchanged.
     */
    private class StrokeRectShape extends RectShape
    {
        @Override
        public void onResize(float width, float height)
        {
            super.onResize(width, height);
        }
    }
}

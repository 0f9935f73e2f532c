package com.renvivel.ycf.utility;

import android.graphics.Point;
import android.graphics.RectF;

public class AspectFit
{
    /**
     * Returns the largest size with the target's aspect ratio that fits in the source. For a
     * 1000x500 source and a 1x1 target, the ratios are 1000 and 500, so scaleX is 0.5 and the
     * result is 500x500.
     */
    public static Point fitSize( int sourceWidth,  int sourceHeight,  int targetWidth,  int targetHeight)
    {
        float scaleX = 1.0f;
        float scaleY = 1.0f;
        float aspectRatio = (float) sourceWidth / targetWidth;
        float targetRatio = (float) sourceHeight / targetHeight;

        if (aspectRatio < targetRatio)
        {
            // Source image is too tall, fit to width.
            scaleY = aspectRatio / targetRatio;
        }
        else if (aspectRatio > targetRatio)
        {
            // Source image is too wide, fit to height.
            scaleX = targetRatio / aspectRatio;
        }

        int resultX = Math.round(sourceWidth * scaleX);
        int resultY = Math.round(sourceHeight * scaleY);

        return new Point(resultX, resultY);
    }

    /**
     * Returns the rect of the size given by {@link #fitSize} centered in the source (sourceWidth, sourceHeight)
     * as a {@link RectF} using float value and rounding.
     * @param sourceWidth width of the area the rect is centered in
     * @param sourceHeight height of the area the rect is centered in
     * @param targetWidth width giving the aspect ratio of the rect
     * @param targetHeight height giving the aspect ratio of the rect
     * @return location using rounded float coordinate
     */
    public static RectF fitRect( int sourceWidth,  int sourceHeight,  int targetWidth,  int targetHeight)
    {
        Point fitSize = AspectFit.fitSize(sourceWidth, sourceHeight, targetWidth, targetHeight);

        // Offsets are rounded to whole pixels. With a 1000x500 source and a 500x500 fit, the rect
        // is (250, 0, 750, 500).
        float left = Math.round((sourceWidth - fitSize.x) / 2f);
        float top = Math.round((sourceHeight - fitSize.y) / 2f);
        return new RectF(left, top, left + fitSize.x, top + fitSize.y);
    }
}

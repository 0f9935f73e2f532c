/*
 * Turns touch events on a TextBubbleView into moving, resizing and rotating a TextBubble. On
 * ACTION_DOWN a hit test picks the mode: the shadow area means scaling and the body means moving.
 * saveTouchDown then takes a snapshot of the bubble's position, size, rotation and center into
 * fields. A second finger can switch the gesture to two-finger rotate and scale. Each ACTION_MOVE
 * clamps the touch to the given bounds, works out the new angle, scale, size and position from
 * that snapshot, and writes them back to the bubble. ACTION_UP or ACTION_CANCEL commits the layout
 * if the size changed, then clears every field, so each gesture must begin with ACTION_DOWN.
 */
package com.renvivel.ycf.textbubble;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.renvivel.ycf.widgetpool.textbubble.TextBubbleView;

public class TextBubbleGestureHandler
{
    /**
     * Bubble that is read and changed by the gesture. The constructor guarantees it is never null.
     */
    private TextBubble textBubble;

    /**
     * Mode flags for the current gesture. ACTION_DOWN sets moving or scaling, and a second pointer
     * sets rotating. changed records that a size was written, so ACTION_UP knows to call
     * updateLayout.
     */
    private boolean moving = false;
    private boolean scaling = false;
    private boolean rotating = false;
    private boolean changed = false;

    /**
     * Touch position at the start of the gesture, after the view offsets are subtracted. It
     * anchors the move delta, the clamping rules and the angle swept around the center.
     */
    private float downX = 0;
    private float downY = 0;

    /**
     * Center of the bubble box in scaled coordinates, computed as posX*scale plus half of
     * baseWidth*scale.
     */
    private float centerX = 0;
    private float centerY = 0;

    private float rotationAngle = 0;

    private float originalLeft = 0;
    private float originalTop = 0;

    private float originalWidth = 0;
    private float originalHeight = 0;

    /**
     * Copied from the bubble's translateX and translateY. These are later used as the
     * width-to-height ratio when a size is clamped.
     */
    private float originalAspectX = 0;
    private float originalAspectY = 0;

    /**
     * Half-diagonal of the scaled box, used to turn the drag distance into a scale. For example, a
     * 200x100 box gives sqrt(100²+50²) ≈ 111.8, so a touch 223.6 away from the center gives a
     * scale of 2.
     */
    private double centerRadius = 0;

    /**
     * Signed angle around the center from the mapped bottom-right corner to the touch-down point.
     * It is added to every angle computed while scaling or rotating.
     */
    private float startAngleOffset = 0;

    /**
     * One object reused for every pointer read, so no new coordinates are allocated on each event.
     */
    private MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();

    /**
     * Positions of the two fingers when the second one went down, and the distance between them.
     * Two-finger rotation and scale are measured against these values.
     */
    private float firstPointerStartX = 0;
    private float firstPointerStartY = 0;
    private float secondPointerStartX = 0;
    private float secondPointerStartY = 0;
    private double startPointerDistance = 0;

    /**
     * Maps a point in place through the inverse of a matrix. The buffers are static and shared by
     * every caller.
     */
    private static class InverseMatrixMapper
    {
        private static float[] points = new float[8];
        private static Matrix inverseMatrix = new Matrix();

        public static void mapPoint(final Matrix matrix, final PointF point)
        {
            // If the matrix cannot be inverted, the point is left unchanged.
            if (matrix.invert(inverseMatrix))
            {
                points[0] = point.x;
                points[1] = point.y;

                // With a count of 1, only the first x,y pair in the buffer is mapped.
                inverseMatrix.mapPoints(points, 0, points, 0, 1);

                point.x = points[0];
                point.y = points[1];
            }
        }
    }

    public TextBubbleGestureHandler(TextBubble textBubble)
    {
        if(textBubble == null)
            throw new NullPointerException("textBubbleRenderer cannot be null.");

        this.textBubble = textBubble;
    }

    /**
     * Clears the per-gesture snapshot and mode flags, but not the two-finger start values.
     * ACTION_UP calls both this and resetPointers.
     */
    private void reset()
    {
        moving = false;
        scaling = false;
        rotating = false;
        changed = false;

        downX = 0;
        downY = 0;

        centerX = 0;
        centerY = 0;

        rotationAngle = 0;

        originalLeft = 0;
        originalTop = 0;

        originalWidth = 0;
        originalHeight = 0;

        originalAspectX = 0;
        originalAspectY = 0;

        centerRadius = 0;

        startAngleOffset = 0;
    }

    /**
     * Ends a two-finger rotation by clearing rotating and the finger start values. When the second
     * finger lifts, moving stays false because rotation had already cleared it.
     */
    private void resetPointers()
    {
        rotating = false;

        firstPointerStartX = 0;
        firstPointerStartY = 0;
        secondPointerStartX = 0;
        secondPointerStartY = 0;
        startPointerDistance = 0;
    }

    /**
     * Records the touch point and a snapshot of the bubble. The center and radius use sizes
     * multiplied by scale, while originalLeft, originalTop, originalWidth and originalHeight stay
     * unscaled.
     */
    private void saveTouchDown(float x, float y)
    {
        downX = x;
        downY = y;

        originalLeft = textBubble.posX;
        originalTop = textBubble.posY;

        rotationAngle = textBubble.rotation;

        originalWidth = textBubble.baseWidth;
        originalHeight = textBubble.baseHeight;

        originalAspectX = textBubble.translateX;
        originalAspectY = textBubble.translateY;

        final float actualWidth = textBubble.baseWidth * textBubble.scale;
        final float actualHeight = textBubble.baseHeight * textBubble.scale;

        float offsetX = actualWidth / 2;
        float offsetY = actualHeight / 2;

        float actualLeft = textBubble.posX * textBubble.scale;
        float actualTop = textBubble.posY * textBubble.scale;

        centerX = actualLeft + offsetX;
        centerY = actualTop + offsetY;

        // radius of circle to center of bounding box
        centerRadius = Math.sqrt(offsetX * offsetX + offsetY * offsetY);

        // calculate angle between starting point and rotation base axis
        PointF rotatePoint = new PointF(actualLeft + actualWidth, actualTop + actualHeight);
        // The bottom-right corner is mapped through the inverse of touchMatrix, so the start angle
        // offset is measured from the corner as the bubble actually lies.
        InverseMatrixMapper.mapPoint(textBubble.touchMatrix, rotatePoint);

        startAngleOffset = computeAngle(rotatePoint.x, rotatePoint.y, x, y, centerX, centerY);
    }

    /**
     * offsetX and offsetY move the touch into bubble coordinates, and bounds is the area the touch
     * may reach. The pointer coordinates read for two-finger math are not offset, but only their
     * differences and angles are used, so the offset cancels out.
     */
    public void onTouchEvent(TextBubbleView view, MotionEvent ev, final float offsetX, final float offsetY, final RectF bounds)
    {
        int action = ev.getActionMasked();
        float x = ev.getX() - offsetX;
        float y = ev.getY() - offsetY;

        if(action == MotionEvent.ACTION_DOWN)
        {
            // The shadow is tested first, so a touch inside both areas starts scaling. A touch in
            // neither area sets no mode, and later moves change nothing.
            if(textBubble.isInsideShadow(x, y))
            {
                scaling = true;
            }
            else if(textBubble.isInsideBody(x, y))
            {
                moving = true;
            }

            saveTouchDown(x, y);
        }
        else if(action == MotionEvent.ACTION_POINTER_DOWN && ev.getPointerCount() == 2 && !scaling)
        {
            saveTouchDown(x, y);

            // Rotation starts only if the bubble center lies inside bounds. Otherwise the earlier
            // mode stays as it was.
            if(bounds.contains(centerX, centerY))
            {
                rotating = true;
                moving = false;

                ev.getPointerCoords(0, pointerCoords);
                firstPointerStartX = pointerCoords.x;
                firstPointerStartY = pointerCoords.y;

                ev.getPointerCoords(1, pointerCoords);
                secondPointerStartX = pointerCoords.x;
                secondPointerStartY = pointerCoords.y;

                double dx = secondPointerStartX - firstPointerStartX;
                double dy = secondPointerStartY - firstPointerStartY;
                startPointerDistance = Math.sqrt(dx * dx + dy * dy);
            }
        }
        else if(action == MotionEvent.ACTION_POINTER_UP && ev.getPointerCount() <= 2)
        {
            resetPointers();
        }
        else if(action == MotionEvent.ACTION_MOVE)
        {
            // limit position inside preview area, but still allow translation parallel to the axis
            if(!bounds.contains(x, y))
            {
                if(bounds.contains(downX, downY))
                {
                    if(x < bounds.left)
                        x = bounds.left;

                    if(x > bounds.right)
                        x = bounds.right;

                    if(y < bounds.top)
                        y = bounds.top;

                    if(y > bounds.bottom)
                        y = bounds.bottom;
                }
                else
                {
                    // get new x, y position that is parallel
                    if(downX < bounds.left)
                    {
                        if(x < downX)
                            x = downX;
                    }
                    else if(x < bounds.left)
                        x = bounds.left;

                    if(downX > bounds.right)
                    {
                        if(x > downX)
                            x = downX;
                    }
                    else if(x > bounds.right)
                        x = bounds.right;

                    if(downY < bounds.top)
                    {
                        if(y < downY)
                            y = downY;
                    }
                    else if(y < bounds.top)
                        y = bounds.top;

                    if(downY > bounds.bottom)
                    {
                        if(y > downY)
                            y = downY;
                    }
                    else if(y > bounds.bottom)
                        y = bounds.bottom;
                }
            }

            if(rotating || scaling)
            {
                // compute the angle between touch position and center of bounding box
                float angle = computeAngle(downX, downY, x, y, centerX, centerY);

                // add the original rotation angle and initial angle offset
                angle = angle + rotationAngle + startAngleOffset;
                angle = TextBubble.normalizeAngle(angle);

                // Two fingers: the second finger is shifted by the first finger's drift, so the
                // first finger acts as a fixed pivot. For example, with starts at (0,0) and
                // (100,0) and current positions (10,0) and (10,100), the adjusted point is
                // (0,100). computeAngle then returns -90, so the angle becomes rotationAngle + 90.
                if(rotating)
                {
                    ev.getPointerCoords(0, pointerCoords);
                    float p1x = pointerCoords.x;
                    float p1y = pointerCoords.y;

                    // assume first pointer is fixed and compute the parallel second pointer position
                    ev.getPointerCoords(1, pointerCoords);
                    p1x = firstPointerStartX - p1x;
                    p1y = firstPointerStartY - p1y;

                    float rotateX = pointerCoords.x + p1x;
                    float rotateY = pointerCoords.y + p1y;

                    float diff = computeAngle(rotateX, rotateY, secondPointerStartX, secondPointerStartY, firstPointerStartX, firstPointerStartY);
                    angle = TextBubble.normalizeAngle(rotationAngle - diff);
                }

                // determine if the angle is approximate to right angle
                if(Math.abs(angle - 0) < 5 || Math.abs(angle - 360) < 5)
                    angle = 0;
                else if(Math.abs(angle - 90) < 5)
                    angle = 90;
                else if(Math.abs(angle - 180) < 5)
                    angle = 180;
                else if(Math.abs(angle - 270) < 5)
                    angle = 270;

                // One finger: scale is the distance from the touch to the center divided by
                // centerRadius. Two fingers: it is the current finger spread divided by the start
                // spread, so 150/100 gives 1.5.
                double scale = 1;
                {
                    // compute distance from current touch position to center of bounding box
                    {
                        double dx = centerX - x;
                        double dy = centerY - y;
                        scale = Math.sqrt(dx * dx + dy * dy) / centerRadius;
                    }

                    if(rotating)
                    {
                        ev.getPointerCoords(0, pointerCoords);
                        float p1x = pointerCoords.x;
                        float p1y = pointerCoords.y;

                        ev.getPointerCoords(1, pointerCoords);
                        float p2x = pointerCoords.x;
                        float p2y = pointerCoords.y;

                        double dx = p2x - p1x;
                        double dy = p2y - p1y;
                        double stopPointerDistance = Math.sqrt(dx * dx + dy * dy);

                        scale = stopPointerDistance / startPointerDistance;
                    }
                }

                // compute size from base size and scale
                float dstWidth = (float)(originalWidth * scale);
                float dstHeight = (float)(originalHeight * scale);

                // keep aspect ratio to minimum size
                {
                    // If only one dimension falls below its minimum, that dimension is set to the
                    // minimum and the other is derived from the ratio
                    // originalAspectX:originalAspectY. If both are below, both are left for the
                    // check further down.
                    if(dstWidth < TextBubble.minWidth || dstHeight < TextBubble.minHeight)
                    {
                        if(dstWidth < TextBubble.minWidth && dstHeight >= TextBubble.minHeight)
                        {
                            dstWidth = TextBubble.minWidth;
                            dstHeight = dstWidth / originalAspectX * originalAspectY;
                        }

                        if(dstHeight < TextBubble.minHeight && dstWidth >= TextBubble.minWidth)
                        {
                            dstHeight = TextBubble.minHeight;
                            dstWidth = dstHeight / originalAspectY * originalAspectX;
                        }
                    }

                    // The same rule applies to the 1000 cap. With a 2:1 ratio, 1200x600 becomes
                    // 1000x500.
                    if(dstWidth > 1000 || dstHeight > 1000)
                    {
                        if(dstWidth > 1000 && dstHeight <= 1000)
                        {
                            dstWidth = 1000;
                            dstHeight = dstWidth / originalAspectX * originalAspectY;
                        }

                        if(dstHeight > 1000 && dstWidth <= 1000)
                        {
                            dstHeight = 1000;
                            dstWidth = dstHeight / originalAspectY * originalAspectX;
                        }
                    }
                }

                // calculate delta size from current scale to base scale
                float dw = (dstWidth - originalWidth) / 2;
                float dh = (dstHeight - originalHeight) / 2;

                // new top-left position is the original position minus to delta size
                float tranX = originalLeft - dw;
                float tranY = originalTop - dh;

                // Rotation is applied even when the size check below rejects the new size.
                textBubble.setRotation(angle);

                // The new size and position are written unless both dimensions are below their
                // minimums or both are above 1000.
                if((dstWidth >= TextBubble.minWidth || dstHeight >= TextBubble.minHeight) && (dstWidth <= 1000 || dstHeight <= 1000))
                {
                    changed = true;
                    textBubble.setPosition(tranX, tranY);
                    textBubble.setSize(dstWidth, dstHeight, false);
                }
                view.invalidate();
            }
            else if(moving)
            {
                // The raw touch delta since down is added to the unscaled start position.
                float transX = originalLeft + x - downX;
                float transY = originalTop + y - downY;

                textBubble.setPosition(transX, transY);
                view.invalidate();
            }
        }
        else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            // Only a gesture that wrote a size asks the bubble to update its layout, so a plain
            // move does not.
            if(changed)
            {
                textBubble.updateLayout(true);
            }
            reset();
            resetPointers();
            view.invalidate();
        }
    }

    /**
     * Uses the law of cosines to find the angle in degrees at p0 between the rays to p1 and p2,
     * signed by the side of the p1-to-p2 line on which p0 lies.
     */
    public static float computeAngle(float p1x, float p1y, float p2x, float p2y, float p0x, float p0y)
    {
        double a1 = p2x - p0x;
        double b1 = p2y - p0y;
        double a2 = p1x - p0x;
        double b2 = p1y - p0y;
        double a3 = p2x - p1x;
        double b3 = p2y - p1y;

        double l1 = a1 * a1 + b1 * b1;
        double l2 = a2 * a2 + b2 * b2;
        double l3 = a3 * a3 + b3 * b3;

        // For example, p0 = (0,0), p1 = (1,0) and p2 = (0,1) give l1 = 1, l2 = 1 and l3 = 2, so r
        // = 0 and the angle is 90. The side test gives (0-1)(0-1) - (1-0)(0-1) = 1 > 0, so the
        // result is +90. If p1 or p2 coincides with p0, the denominator is zero and the result is
        // NaN.
        double r = (l1 + l2 - l3) / (2.0f * Math.sqrt(l1 * l2));
        double angle = Math.toDegrees(Math.acos(r));

        // Ensure correct sign on angle. This depends on whether
        // the touch position lands on the
        // left hand side or the right hand size of the line that runs
        // from the center of the widget to the knob position.
        if((p0y - p1y) * (p2x - p1x) - (p2y - p1y) * (p0x - p1x) > 0)
            return (float)angle;
        else
            return (float)-angle;
    }
}

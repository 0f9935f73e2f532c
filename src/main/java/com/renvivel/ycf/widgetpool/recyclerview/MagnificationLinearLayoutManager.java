/*
 * A LinearLayoutManager held to HORIZONTAL that sizes each child by how far its center lies from
 * the middle of the width. Children shrink down to 1 - minScale at radiusFactor times half the
 * width and beyond. Rescaling follows the parent's own scroll and layout steps, and onItemScaled
 * gives subclasses a per-child hook after each child's scale is set.
 */
package com.renvivel.ycf.widgetpool.recyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rescales every child after each scroll or completed layout. The scaling measures horizontal
 * distance only.
 */
public class MagnificationLinearLayoutManager extends LinearLayoutManager {

    /**
     * minScale is the amount taken off full size at the radius, so the default 0.25 gives a
     * smallest scale of 0.75. radiusFactor multiplies half the width to set that radius.
     */
    private float minScale = 0.25F;
    private float radiusFactor = 1.0F;

    public MagnificationLinearLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    public MagnificationLinearLayoutManager(Context context, @RecyclerView.Orientation int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public MagnificationLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setOrientation(@RecyclerView.Orientation int orientation) {
        // super applies the orientation before the check, so a rejected value is already stored
        // when the exception is thrown.
        super.setOrientation(orientation);
        checkOrientation(orientation);
    }

    private static void checkOrientation(@RecyclerView.Orientation int orientation) {
        if (orientation != RecyclerView.HORIZONTAL) {
            throw new IllegalArgumentException("Unsupported orientation!!! orientation=" + orientation);
        }
    }

    private void scaleChildren() {
        // Children shrink linearly with their distance from the horizontal center.
        final float parentCenter = getWidth() * 0.5F;
        final float circleRadius = parentCenter * radiusFactor;

        final float minDistance = 0.0F;
        // The local minScale and maxScale are the scales at distance 0 and at the radius, so the
        // larger of the two is named minScale.
        final float maxDistance = circleRadius;

        final float minScale = 1;
        final float maxScale = 1.0F - this.minScale;
        // RANGE is negative, so scale falls as distance grows. Example: getWidth() = 1000 and
        // radiusFactor 1 give a radius of 500. A child centered at 750 is 250 away, so factor is
        // 0.5 and scale is 1 - 0.5 * 0.25 = 0.875.
        final float RANGE = (maxScale - minScale);
        for(int i = 0, LEN = getChildCount(); i < LEN; ++i) {
            final View child = this.getChildAt(i);
            final float centerChild = (getDecoratedLeft(child) + getDecoratedRight(child)) * 0.5F;
            // Clamping to the radius keeps factor within 0..1. Children at or beyond the radius
            // all get 1 - this.minScale (0.75 by default) and never shrink further.
            final float distance = Math.min(maxDistance, Math.abs(parentCenter - centerChild));

            final float factor = (distance - minDistance) / (maxDistance - minDistance);
            final float scale = factor * RANGE + minScale;
            child.setScaleX(scale);
            child.setScaleY(scale);

            // Called once per child, after both scale axes are set.
            onItemScaled(child);
        }
    }

    @SuppressWarnings("EmptyMethod")
    protected void onItemScaled(View child) {

    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The distance consumed by super is returned unchanged; scaling only follows it.
        final int retVal = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return retVal;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Rescales after a vertical scroll the same way as after a horizontal one.
        final int retVal = super.scrollVerticallyBy(dy, recycler, state);
        scaleChildren();
        return retVal;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        // Rescales after layout, so freshly laid-out children get their scale without waiting for
        // a scroll.
        super.onLayoutCompleted(state);
        scaleChildren();
    }
}

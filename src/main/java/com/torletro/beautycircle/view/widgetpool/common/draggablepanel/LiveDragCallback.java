/*
 * Drives a DraggableLiveView through ViewDragHelper. Only its dragged view is captured. When the
 * view is expanded, drags are bounded by the container's padding, and each move updates the
 * horizontal alpha effect through updateScale. Otherwise both axes stay locked at the child's
 * current position. When a settle that ended a transition goes idle, the view's alpha, position
 * and scale are restored before onTransitionEnd clears the transition flags. Fast releases either
 * close to the left or slide to the corner.
 */
package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.support.v4.widget.ViewDragHelper;
import android.view.View;

public class LiveDragCallback extends ViewDragHelper.Callback {
    private View container;
    /**
     * Previous drag state, used to spot the settling-to-idle change that ends a transition.
     */
    private int lastDragState;
    protected DraggableLiveView liveView;
    protected View draggedView;

    public LiveDragCallback(DraggableLiveView liveView, View draggedView, View container) {
        this.liveView = liveView;
        this.draggedView = draggedView;
        this.container = container;
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx,
                                      int dy) {
        if (liveView.isExpanded()) {
            liveView.updateScale();
        } else {
            liveView.updateDraggedViewScale();
            liveView.updateDraggedViewPosition();
        }
    }

    /**
     * When expanded, the lower bound is the left padding with a minimum of 1, and the upper bound
     * keeps the same gap on the right. With container width 1080, child width 360 and no padding,
     * the range is 1 to 719, so a left of 800 returns 719. When not expanded, the child's current
     * left is returned, so it does not move sideways.
     */
    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        int fromLeft = 1;
        int toRight = child.getLeft();

        if (liveView.isExpanded()) {
            fromLeft = container.getPaddingLeft() < 1 ? 1 : container.getPaddingLeft();
            toRight = container.getWidth() - child.getWidth() - fromLeft;

            return Math.min(Math.max(left, fromLeft), toRight);
        } else {
            return toRight;
        }
    }

    /**
     * Same rule as the horizontal clamp, using top padding and heights. When not expanded, the
     * child's current top is returned.
     */
    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        int fromTop = 1;
        int toBottom = child.getTop();

        if (liveView.isExpanded()) {
            fromTop = container.getPaddingTop() < 1 ? 1 : container.getPaddingTop();
            toBottom = container.getHeight() - child.getHeight() - fromTop;

            return Math.min(Math.max(top, fromTop), toBottom);
        } else {
            return toBottom;
        }
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        return child.equals(draggedView);
    }

    @Override
    public void onViewDragStateChanged(int state) {
        super.onViewDragStateChanged(state);

        if (state == ViewDragHelper.STATE_IDLE) {
            liveView.updateDragState();
        }

        // Only a settle that ends during a transition counts. expand and collapse may set the
        // alpha to 0, so it is put back to 1 before onTransitionEnd sets expanded if an expand was
        // pending.
        if (lastDragState == ViewDragHelper.STATE_SETTLING
                && state == ViewDragHelper.STATE_IDLE
                && liveView.isTransitioning()) {
            liveView.setAlpha(1.0f);

            liveView.updateDraggedViewPosition();
            liveView.updateDraggedViewScale();

            liveView.onTransitionEnd();
        }

        // Stored after both checks so the next call compares against this state.
        lastDragState = state;
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        super.onViewReleased(releasedChild, xvel, yvel);

        // A fling counts as leftward only when it is faster than 1500 and xvel is below yvel. xvel
        // -2000 with yvel -500 closes left; yvel -2000 with xvel -100 takes the second branch.
        if (xvel < 0.0f && xvel <= -1500.0f && xvel < yvel) {
            // Fast swipe left.
            liveView.closeToLeft();
        } else if (yvel < 0.0f && yvel <= -1500.0f && xvel > yvel) {
            // Fast swipe up slides the live view to the corner.
            liveView.slideToCorner();
        }
    }
}

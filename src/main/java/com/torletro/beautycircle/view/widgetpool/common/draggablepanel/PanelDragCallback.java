/*
 * Turns ViewDragHelper callbacks into DraggableView state changes. Only the dragged view is
 * captured. In a minimized state, moving the view only rescales it. In other states, each move
 * updates the drag state, the dragged view's scale and position, the background alpha, and the
 * second view's position and alpha. On release, a minimized view that is not at the bottom settles
 * sideways. Any other view settles vertically. Both cases use a velocity threshold and then the
 * panel's should... checks.
 */
package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.view.View;

class PanelDragCallback extends android.support.v4.widget.ViewDragHelper.Callback {
    protected DraggableView panel;
    protected View draggedView;

    public PanelDragCallback(
            DraggableView panel, View draggedView) {
        this.panel = panel;
        this.draggedView = draggedView;
    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx,
                                      int dy) {
        if (panel.isMinimized()) {
            panel.updateScale();
        } else {
            panel.updateDragState();

            panel.updateDraggedViewScale();
            panel.updateDraggedViewPosition();

            panel.updateBackgroundAlpha();
            panel.updateSecondViewPosition();

            panel.updateSecondViewAlpha();
        }
    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
        super.onViewReleased(releasedChild, xvel, yvel);

        if (panel.isMinimized() && !panel.isDraggedViewAtBottom()) {
            settleHorizontal(xvel);
        } else {
            settleVertical(yvel);
        }
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
        return child.equals(draggedView);
    }

    /**
     * The left is held at its current value unless the panel is expanded with a step above 5
     * pixels, or minimized and not at the bottom. An expanded, non-minimized panel moving with dx
     * 3 stays put; with dx 8 it follows the finger.
     */
    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
        if ((!panel.isExpanded() || Math.abs(dx) <= 5)
                && (!panel.isMinimized() || panel.isDraggedViewAtBottom())) {
            return draggedView.getLeft();
        } else {
            return left;
        }
    }

    /**
     * When not dragging vertically, the top is pinned at defaultTop, which sits the dragged view's
     * height plus top margin above the panel's bottom.
     */
    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
        int defaultTop = panel.getHeight() - panel.getDraggedViewHeightPlusMarginTop();

        // Vertical movement is allowed for an expanded panel only once a step reaches 15 pixels,
        // so small jitters are ignored. It is always allowed while the panel is neither expanded
        // nor minimized.
        if ((panel.isExpanded() && Math.abs(dy) >= 15)
                || (!panel.isExpanded() && !panel.isMinimized())) {
            int fromTop = panel.getPaddingTop();
            // The lower bound also subtracts the dragged view's own bottom padding. A top below
            // paddingTop is raised to it.
            int toBottom = panel.getHeight() - panel.getDraggedViewHeightPlusMarginTop() - draggedView.getPaddingBottom();

            return Math.min(Math.max(top, fromTop), toBottom);
        } else {
            return defaultTop;
        }
    }

    /**
     * Set the final position of the captured view.
     *
     * @param yvel Y velocity of the final release.
     */
    protected void settleVertical(float yvel) {
        // An upward fling of at least 1000 collapses and a downward one of at least 1000 expands.
        // For example, yvel -1200 collapses, while yvel 400 falls through to shouldCollapse.
        final float minVel = 1000.0f;

        if (yvel < 0.0f && yvel <= -minVel) {
            panel.collapse();
        } else if (yvel > 0.0f && yvel >= minVel) {
            panel.expand();
        } else {
            if (panel.shouldCollapse()) {
                panel.collapse();
            } else {
                panel.expand();
            }
        }
    }

    protected void settleHorizontal(float xvel) {
        // Flings of at least 1500 close toward their direction. Slower releases try the left
        // check, then the right, and expand if neither applies.
        final float minVel = 1500.0f;

        if (xvel < 0.0f && xvel <= -minVel) {
            panel.closeToLeft();
        } else if (xvel > 0.0f && xvel >= minVel) {
            panel.closeToRight();
        } else {
            if (panel.shouldCloseToLeft()) {
                panel.closeToLeft();
            } else if (panel.shouldCloseToRight()) {
                panel.closeToRight();
            } else {
                panel.expand();
            }
        }
    }
}

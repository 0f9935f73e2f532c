/*
 * A FrameLayout whose first child is dragged with a ViewDragHelper. Touches go to the helper, and
 * computeScroll keeps its settle animations running. The update* methods derive scale, corner
 * translation, background alpha and the second child's position and alpha from the dragged view's
 * current top and left. Those methods are public and have no caller in this class, so they take
 * effect only when called. expand, collapse and the close methods slide the view to a target and
 * notify the listener. The children and the helper are only set in onFinishInflate, so the view
 * must be inflated before any dragging.
 */
package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.util.DraggedViewScaler;

/**
 * A panel whose first child (the dragged view) is dragged between full size at the top and a small
 * copy in the bottom-right corner, and closed by a side swipe; a second child follows it below.
 */
public class DraggableView extends FrameLayout {
    /** Where the minimized view sits, relative to the bottom-right corner. */
    public static class Transformer {
        /**
         * Distance from the right edge that the minimized view is moved in by, at full bottom
         * offset.
         */
        private int marginRight;
        private int marginBottom;
        private boolean resize;

        public int getCornerOffsetX() {
            return marginRight;
        }

        public int getCornerOffsetY() {
            return marginBottom;
        }
    }

    public interface DraggableListener {
        void onMaximized();

        void onMinimized();

        void onClosedToLeft();

        void onClosedToRight();
    }

    protected View draggedView;
    protected View secondView;
    protected ViewDragHelper viewDragHelper;
    protected final Transformer transformer = new Transformer();
    /**
     * With 2, the view shrinks to half size at the bottom.
     */
    protected float xScaleFactor = 2f;
    protected float yScaleFactor = 2f;
    private boolean horizontalAlphaEffect;
    private DraggableListener listener;

    public DraggableView(Context context) {
        super(context);
    }

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are taken by position: child 0 is dragged and child 1 follows it. Any further
        // children are ignored.
        if (getChildCount() > 0) {
            draggedView = getChildAt(0);
        }
        if (getChildCount() > 1) {
            secondView = getChildAt(1);
        }
        initDragHelper();
    }

    protected void initDragHelper() {
        // The callback gets this panel and the dragged view. A null dragged view is passed as is,
        // but the touch methods refuse to work without one.
        viewDragHelper = ViewDragHelper.create(this, 1.0f, new PanelDragCallback(this, draggedView));
    }

    public void setDraggableListener(DraggableListener listener) {
        this.listener = listener;
    }

    public void setTopViewResize(boolean resize) {
        transformer.resize = resize;
    }

    public void setTopViewMarginRight(int margin) {
        transformer.marginRight = margin;
    }

    public void setTopViewMarginBottom(int margin) {
        transformer.marginBottom = margin;
    }

    public void setHorizontalAlphaEffectEnabled(boolean enable) {
        horizontalAlphaEffect = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepts only when the helper decides a drag has begun on this panel.
        return viewDragHelper != null && draggedView != null && viewDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (viewDragHelper == null || draggedView == null) {
            return false;
        }
        viewDragHelper.processTouchEvent(event);
        // Every event reaches the helper, but the touch is claimed only when it falls on the
        // dragged view. Touches elsewhere go back to the views below.
        return isViewHit(draggedView, (int) event.getX(), (int) event.getY());
    }

    @Override
    public void computeScroll() {
        if (viewDragHelper != null && viewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    protected boolean isViewHit(View view, int x, int y) {
        if (view == null) {
            return false;
        }
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        int[] parentLocation = new int[2];
        getLocationOnScreen(parentLocation);
        // Converts the panel-relative touch point to screen coordinates, so it can be compared
        // with the dragged view's position even after that view has moved.
        int screenX = parentLocation[0] + x;
        int screenY = parentLocation[1] + y;
        return screenX >= viewLocation[0] && screenX < viewLocation[0] + view.getWidth()
                && screenY >= viewLocation[1] && screenY < viewLocation[1] + view.getHeight();
    }

    /** Lays the dragged view out again once a drag has stopped, so later layouts keep it in place. */
    public void updateDragState() {
        if (draggedView != null && viewDragHelper != null && viewDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            ViewCompat.offsetLeftAndRight(draggedView, 0);
        }
    }

    /** 0 at the top, 1 at the bottom. */
    protected float getVerticalDragOffset() {
        // The vertical travel is the panel height minus the dragged view's height and top padding.
        // With height 1000, view 400 and padding 0, the range is 600, and a top of 300 gives 0.5.
        // The result is clamped to 0..1.
        int range = getHeight() - getDraggedViewHeightPlusMarginTop();
        return range <= 0 ? 0f : Math.max(0f, Math.min(1f, draggedView.getTop() / (float) range));
    }

    public void updateDraggedViewScale() {
        if (draggedView != null) {
            // Goes linearly from 1 at the top to 1/xScaleFactor at the bottom. With factor 2, an
            // offset of 0.5 gives 0.75.
            DraggedViewScaler.scale(draggedView, 1f - getVerticalDragOffset() * (1f - 1f / xScaleFactor));
        }
    }

    public void updateDraggedViewPosition() {
        if (draggedView != null) {
            float offset = getVerticalDragOffset();
            // Moves the view toward the corner in proportion to the offset. With a right margin of
            // 20 and offset 0.5, the translation is -10 px.
            draggedView.setTranslationX(-transformer.getCornerOffsetX() * offset);
            draggedView.setTranslationY(-transformer.getCornerOffsetY() * offset);
        }
    }

    public void updateScale() {
        if (horizontalAlphaEffect && draggedView != null && getWidth() > 0) {
            // Fades the view by how far it has moved sideways. On a 1080 px panel, a left of 270
            // gives alpha 0.75.
            DraggedViewScaler.apply(draggedView, 1f - Math.abs(draggedView.getLeft()) / (float) getWidth());
        }
    }

    public void updateBackgroundAlpha() {
        if (getBackground() != null && draggedView != null) {
            // The background is fully opaque at the top and clear at the bottom. An offset of 0.5
            // gives an alpha of 127.
            getBackground().setAlpha((int) (255 * (1f - getVerticalDragOffset())));
        }
    }

    public void updateSecondViewPosition() {
        if (secondView != null && draggedView != null) {
            // Keeps the second view directly under the dragged view's bottom edge.
            secondView.setY(draggedView.getBottom());
        }
    }

    public void updateSecondViewAlpha() {
        if (secondView != null) {
            secondView.setAlpha(1f - getVerticalDragOffset());
        }
    }

    public boolean isExpanded() {
        // Measured against the top padding, which is where expand slides the view to.
        return draggedView != null && draggedView.getTop() <= getPaddingTop();
    }

    public boolean isMinimized() {
        // A view that is at the bottom but slid off to either side counts as closed, not
        // minimized.
        return draggedView != null && isDraggedViewAtBottom() && !isClosed();
    }

    public boolean isClosed() {
        // Closed only once the view is entirely past the left or right edge.
        return draggedView != null && (draggedView.getRight() <= 0 || draggedView.getLeft() >= getWidth());
    }

    public boolean isDraggedViewAtBottom() {
        return draggedView != null && draggedView.getTop() >= getHeight() - getDraggedViewHeightPlusMarginTop();
    }

    public int getDraggedViewHeightPlusMarginTop() {
        return draggedView == null ? 0 : draggedView.getHeight() + getPaddingTop();
    }

    public boolean shouldCollapse() {
        // Past the halfway point of the vertical travel.
        return getVerticalDragOffset() > 0.5f;
    }

    public boolean shouldCloseToLeft() {
        // On a 1080 px panel, this is true when the view's right edge is below 270.
        return draggedView != null && draggedView.getRight() < getWidth() / 4;
    }

    public boolean shouldCloseToRight() {
        // On a 1080 px panel, this is true when the view's left edge is above 810.
        return draggedView != null && draggedView.getLeft() > getWidth() * 3 / 4;
    }

    /** Moves the dragged view to full size at the top. */
    public void expand() {
        // The listener fires whenever slideTo returns true. That includes the case where the view
        // is already at the target and nothing moves.
        if (slideTo(0, getPaddingTop()) && listener != null) {
            listener.onMaximized();
        }
    }

    /** Moves the dragged view to the bottom, where it shrinks into the corner. */
    public void collapse() {
        if (slideTo(0, getHeight() - getDraggedViewHeightPlusMarginTop()) && listener != null) {
            listener.onMinimized();
        }
    }

    public void closeToLeft() {
        // Slides the view left by its full width and keeps its current top.
        if (draggedView != null && slideTo(-draggedView.getWidth(), draggedView.getTop()) && listener != null) {
            listener.onClosedToLeft();
        }
    }

    public void closeToRight() {
        if (slideTo(getWidth(), draggedView == null ? 0 : draggedView.getTop()) && listener != null) {
            listener.onClosedToRight();
        }
    }

    private boolean slideTo(int left, int top) {
        if (draggedView == null || viewDragHelper == null) {
            return false;
        }
        // smoothSlideViewTo returns true when motion is needed. The invalidation triggers
        // computeScroll, which advances the slide frame by frame.
        if (viewDragHelper.smoothSlideViewTo(draggedView, left, top)) {
            ViewCompat.postInvalidateOnAnimation(this);
            onSmoothSlideStarted();
        }
        // Returns true even when no animation started, so callers still notify.
        return true;
    }

    /** Called when a settle animation starts. */
    protected void onSmoothSlideStarted() {
    }
}

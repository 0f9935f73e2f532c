package com.torletro.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.beautycircle.view.widgetpool.common.draggablepanel.util.DraggedViewScaler;

/**
 * Draggable view whose dragged view only handles touches while the view is expanded.
 */
public class DraggableLiveView extends DraggableView {
    private boolean expanded;

    // Flag indicating whether the panel is under transition.
    private boolean transitioning;

    // Flag indicating whether the panel is being snapped to the destination of the
    // transition.
    private boolean snapping;

    private boolean scalingAnimationEnabled = true;

    // This variable is used for the delayed setting of "expanded" flag
    // when the panel is expanding.
    private boolean expandPending;

    private boolean horizontalAlphaEnabled;
    private GestureDetector gestureDetector;

    public DraggableLiveView(Context context) {
        super(context);
    }

    public DraggableLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableLiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // This intercepts only when all of these hold: no transition is running, the base class
        // would intercept, the view is expanded, and the touch lands on the dragged view.
        return !transitioning && super.onInterceptTouchEvent(ev) && expanded
                && isViewHit(draggedView, (int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches on the dragged view are handled, and only while expanded.
        boolean hit = isViewHit(draggedView, (int) event.getX(), (int) event.getY()) && expanded;

        // On a miss, the drag helper gets no input. Only the drag state is refreshed, and false
        // lets the touch pass to views below.
        if (hit) {
            viewDragHelper.processTouchEvent(event);

            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        } else {
            updateDragState();
        }

        return hit;
    }

    @Override
    protected void initDragHelper() {
        viewDragHelper = ViewDragHelper.create(this, 1.0f, new LiveDragCallback(this, draggedView, this));
    }

    @Override
    public void expand() {
        // The view is hidden at alpha 0 during the slide. expanded turns true only in
        // onTransitionEnd, through expandPending, so touches stay ignored until the settle
        // finishes.
        if (!expanded && !transitioning) {
            setAlpha(0.0f);
            super.expand();

            transitioning = true;
            snapping = true;
            expandPending = true;
        }
    }

    @Override
    public void collapse() {
        // Unlike expand, this clears expanded at once. The view is hidden only when the scaling
        // animation is off.
        if (expanded && !transitioning) {
            if (!scalingAnimationEnabled) {
                setAlpha(0.0f);
            }

            super.collapse();

            transitioning = true;
            snapping = true;
            expanded = false;
        }
    }

    @Override
    public boolean isExpanded() {
        return expanded;
    }

    public boolean isTransitioning() {
        return transitioning;
    }

    /**
     * LiveDragCallback calls this when a settle ends during a transition. It turns a pending
     * expand into expanded.
     */
    public void onTransitionEnd() {
        transitioning = false;
        snapping = false;

        if (expandPending) {
            expandPending = false;
            expanded = true;
        }
    }

    @Override
    public void updateScale() {
        if (horizontalAlphaEnabled) {
            // Alpha falls as the horizontal offset from the left padding grows, with a floor of
            // 0.1. With a width of 1000 and no padding, a left of 300 or -300 gives 0.7, and a
            // left of 950 gives 0.1.
            float alpha = Math.max(0.1f, 1.0f - Math.abs(draggedView.getLeft() - getPaddingLeft())
                    / (float) getWidth());
            DraggedViewScaler.apply(draggedView, alpha);
        }
    }

    @Override
    public void setHorizontalAlphaEffectEnabled(boolean enable) {
        horizontalAlphaEnabled = enable;
    }

    public void setGestureDetector(GestureDetector detector) {
        gestureDetector = detector;
    }

    public float getXScaleRatio() {
        // With an xScaleFactor of 2 this gives 0.5, and with 4 it gives 0.75.
        return 1.0f - 1.0f / xScaleFactor;
    }

    public float getYScaleRatio() {
        return 1.0f - 1.0f / yScaleFactor;
    }

    public void setScalingAnimationEnable(boolean enable) {
        scalingAnimationEnabled = enable;
    }

    public View getDraggedView() {
        return draggedView;
    }

    public void slideToCorner() {
        // The target is x = width minus the corner offset and y = the negative corner offset.
        // Invalidation and onSmoothSlideStarted run only when the helper reports that it is
        // settling.
        boolean settling = viewDragHelper.smoothSlideViewTo(draggedView,
                getWidth() - transformer.getCornerOffsetX(), -transformer.getCornerOffsetY());

        if (settling) {
            ViewCompat.postInvalidateOnAnimation(this);
            onSmoothSlideStarted();
        }
    }
}

/*
 * Reports each scroll offset change and a three-state scroll lifecycle to one listener, and acts
 * as a nested scrolling child. onScrollChanged reports TOUCH_SCROLL on the first offset change
 * after idle. computeScroll runs on each redraw and polls the base class's own scroller: it
 * reports FLING while the scroller runs and IDLE once it stops with no finger down. The touching
 * flag links these to the touch handlers, which set it on down and clear it on up or cancel. Down
 * also asks ancestors not to intercept until up or cancel. Intercept declines vertical drags past
 * the touch slop unless a vertical nested scroll is active.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.pf.common.utility.Log;

import java.lang.reflect.Field;

public class ObservableHorizontalScrollView extends HorizontalScrollView implements NestedScrollingChild {

    /**
     * onScrolled gets the new and old offsets on every scroll change while a listener is set, and
     * onScrollStateChanged gets a SCROLL_STATE constant as each transition is detected.
     */
    public interface ScrollListener {
        void onScrolled(ObservableHorizontalScrollView scrollView, int l, int t, int oldl, int oldt);
        void onScrollStateChanged(ObservableHorizontalScrollView scrollView, int newState);
    }

    /**
     * Latched on the first scroll change after idle so TOUCH_SCROLL is reported once per scroll,
     * including fling steps and programmatic scrolls; it is cleared only when computeScroll
     * reports IDLE, and with no listener set it is never latched.
     */
    private boolean touchScrolling = false;
    // True while a finger is down: a stopped scroller then means a drag, not idle.
    private boolean touching = false;
    private boolean scrollSuspended = false;
    private int scrollState = SCROLL_STATE_IDLE;
    private ScrollListener listener = null;
    /**
     * The base class's OverScroller from initScroller, or null if that lookup failed, in which
     * case FLING and IDLE are never reported.
     */
    private OverScroller scroller = null;
    /**
     * Both are set on each down only, so moves measure total vertical travel from the down point,
     * not from the previous move.
     */
    private int lastTouchY;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    /**
     * TOUCH_SCROLL is reported on the first scroll change after idle. FLING is reported while the
     * internal scroller is still running, and IDLE once it stops with no finger down.
     */
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_TOUCH_SCROLL = 1;
    public static final int SCROLL_STATE_FLING = 2;

    private int touchSlop;
    private final NestedScrollingChildHelper nestedScrollingHelper;

    public ObservableHorizontalScrollView(Context context) {
        this(context, null);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Nested scrolling starts enabled, and touchSlop is the density-scaled distance a finger must
     * move before a drag counts; initScroller comes last so the base view is fully constructed.
     */
    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        initScroller();
    }

    // Reads the private scroller of HorizontalScrollView to detect flings
    private void initScroller() {
        try {
            Field scrollerField =  HorizontalScrollView.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = (OverScroller)scrollerField.get(this);
        } catch (final Exception e) {
            Log.e(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // Ancestors are asked not to intercept before the base class handles the down, and
        // released on up or cancel so they can take later gestures again.
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                requestParentsDisallowIntercept(true);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                requestParentsDisallowIntercept(false);
                stopNestedScroll();
                touching = false;
                // Redraw once, so computeScroll reports IDLE after a drag that ends without a fling.
                ViewCompat.postInvalidateOnAnimation(this);
                break;
            }
        }

        if (!super.onTouchEvent(ev)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isIntercept = false;

        final int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastTouchY = (int) ev.getY();
                activePointerId = ev.getPointerId(0);
                touching = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                stopNestedScroll();
                touching = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int activePointerId = this.activePointerId;
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    break;
                }
                final int pointerIndex = ev.findPointerIndex(activePointerId);
                // findPointerIndex returns -1 when this event does not carry the pointer; the move
                // then goes to the base class without the vertical check.
                if (pointerIndex == -1) {
                    Log.e("Invalid pointerId=" + activePointerId + " in onInterceptTouchEvent");
                    break;
                }

                final int y = (int) ev.getY(pointerIndex);
                // Example: with a 16 px slop and no vertical nested scroll, a move 20 px below the
                // down point returns false before the base class sees it, so no horizontal drag
                // starts from that move.
                final int dy = y - lastTouchY;
                // Vertical drag without a vertical nested scroll: leave it to others
                if (Math.abs(dy) > touchSlop
                        && (ViewGroupCompat.getNestedScrollAxes(this) & ViewCompat.SCROLL_AXIS_VERTICAL) == 0) {
                    return isIntercept;
                }
                break;
            }
        }

        isIntercept = super.onInterceptTouchEvent(ev);
        return isIntercept;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            if (!touchScrolling) {
                touchScrolling = true;
                Log.debug("SCROLL_STATE_TOUCH_SCROLL");
                scrollState = SCROLL_STATE_TOUCH_SCROLL;
                listener.onScrollStateChanged(this, scrollState);
            }
            listener.onScrolled(this, l, t, oldl, oldt);
        }
    }

    @Override
    public void computeScroll() {
        // Example, drag then fling: the first offset change gives TOUCH_SCROLL, the running
        // scroller gives FLING on the next redraw, and once it finishes with the finger up it
        // gives IDLE, resetting touchScrolling so the next scroll reports TOUCH_SCROLL again.
        // scrollState changes even with no listener set.
        super.computeScroll();
        if (!scrollSuspended)
        {
            if (scroller == null) {
                Log.debug("mScroller in null");
            } else if (scroller.computeScrollOffset()) {
                if (scrollState != SCROLL_STATE_FLING) {
                    Log.debug("SCROLL_STATE_FLING");
                    scrollState = SCROLL_STATE_FLING;
                    if (listener != null) {
                        listener.onScrollStateChanged(this, scrollState);
                    }
                }
            } else {
                if (scrollState != SCROLL_STATE_IDLE && !touching) {
                    Log.debug("SCROLL_STATE_IDLE");
                    touchScrolling = false;
                    scrollState = SCROLL_STATE_IDLE;
                    if (listener != null) {
                        listener.onScrollStateChanged(this, scrollState);
                    }
                }
            }
        }
    }

    /**
     * A non-null direct parent gets the request, then the walk climbs to the root and also sends
     * it to the parent of each SwipeRefreshLayout it passes, so a SwipeRefreshLayout as direct
     * parent means both it and its parent are called.
     */
    private void requestParentsDisallowIntercept(boolean disallowIntercept) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
        }
        while ((parent != null)) {
            // Also pass the request to the parent of every SwipeRefreshLayout up the tree
            if ( parent instanceof SwipeRefreshLayout) {
                parent = parent.getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(disallowIntercept);
                }
                continue;
            }
            parent = parent.getParent();
        }
    }

    /**
     * Holds one listener; a new call replaces it, and null stops all callbacks.
     */
    public void setOnScrollChangeListener(ScrollListener listener) {
        this.listener = listener;
    }

    // Nested Scroll implements
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}

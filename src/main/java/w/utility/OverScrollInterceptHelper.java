/*
 * Built with with(view) and Builder. The owning view must forward its touch events to onTouchEvent
 * and its overScrollBy arguments to onOverScrollBy. On ACTION_DOWN the helper resets its count and
 * stops the nearest ancestor of the target type from intercepting. During drags it adds up
 * movement that goes beyond the scroll range along one axis. Once that sum passes the threshold,
 * it lets the ancestor intercept again.
 */
package w.utility;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Lets a scrolling view keep a gesture from an enclosing scroller of a given type until the view
 * has been pulled past its edge, in one direction, by more than a threshold; then the enclosing
 * scroller may take the gesture over.
 */
public final class OverScrollInterceptHelper {

    public enum To {
        HORIZONTAL, VERTICAL
    }

    private final View view;
    private final Class<?> target;
    private final To direction;
    private final int threshold;
    /**
     * Sum of over-edge movement in the current gesture; reset on each ACTION_DOWN.
     */
    private int overScrolled;

    private OverScrollInterceptHelper(Builder builder) {
        view = builder.view;
        target = builder.target;
        direction = builder.direction;
        threshold = builder.threshold;
    }

    public static Builder with(View view) {
        return new Builder(view);
    }

    private ViewParent findTarget() {
        // Walks up from the view's parent and returns the nearest ancestor that is an instance of
        // target, or null.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (target.isInstance(parent)) {
                return parent;
            }
        }
        return null;
    }

    public void onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            overScrolled = 0;
            ViewParent parent = findTarget();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    public void onOverScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                               int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only drag-driven overscroll counts; flings and other non-touch scrolls leave the sum as
        // it is.
        if (!isTouchEvent) {
            return;
        }
        final boolean horizontal = direction == To.HORIZONTAL;
        final int delta = horizontal ? deltaX : deltaY;
        final int next = (horizontal ? scrollX : scrollY) + delta;
        final int range = horizontal ? scrollRangeX : scrollRangeY;
        // With range 500, scrollX 490 and deltaX 20, next is 510 > 500, so 20 is added. With
        // threshold 30, a second such move brings the sum to 40 and releases the ancestor.
        if (next < 0 || next > range) {
            overScrolled += Math.abs(delta);
            if (overScrolled > threshold) {
                ViewParent parent = findTarget();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
    }

    public static final class Builder {
        private final View view;
        /**
         * The default matches any ViewParent, that is, the immediate parent.
         */
        private Class<?> target = ViewParent.class;
        private To direction = To.HORIZONTAL;
        /**
         * The default of 0 releases the ancestor on the first overscroll movement.
         */
        private int threshold;

        Builder(View view) {
            this.view = view;
        }

        public Builder target(Class<?> target) {
            this.target = target;
            return this;
        }

        public Builder direction(To direction) {
            this.direction = direction;
            return this;
        }

        public Builder threshold(int threshold) {
            this.threshold = threshold;
            return this;
        }

        public OverScrollInterceptHelper build() {
            return new OverScrollInterceptHelper(this);
        }
    }
}

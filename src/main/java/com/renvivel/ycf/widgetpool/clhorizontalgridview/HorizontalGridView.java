/*
 * Lays out one child per adapter item edge to edge in a single row and scrolls the row by changing
 * scrollX between 0 and maxScroll. populate rebuilds the children whenever the adapter is set or
 * reports a change, offering each previous view for reuse. In dispatchTouchEvent, every event goes
 * through a GestureDetector: drags and flings move the row, and taps and long presses map the
 * touch x plus scrollX to a child and call the base class click handlers. The dragging and
 * childTouched flags decide when children keep the gesture. The scroll methods compute a target
 * scrollX and jump there or animate through the OverScroller, which computeScroll drives frame by
 * frame.
 */
package com.renvivel.ycf.widgetpool.clhorizontalgridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-row grid that scrolls sideways. Every item of the adapter has a child view; the row is moved with scrollX.
 */
public class HorizontalGridView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    private final List<View> itemViews = new ArrayList<>();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    /**
     * Set by onScroll and cleared on down, up and cancel. While it is set, onInterceptTouchEvent
     * takes the gesture from the children and long presses are ignored.
     */
    private boolean dragging;
    /** A child of a cell (its X, say) took the gesture's down: the tap is the child's, not the item's. */
    private boolean childTouched;

    /**
     * Both callbacks rebuild every child, so any data change makes the row match the adapter
     * again.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public HorizontalGridView(Context context) {
        this(context, null);
    }

    public HorizontalGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stopping a running fling on touch lets the finger catch the row where it is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Children are laid out in content coordinates, so scrollX is added to the touch
                // x; for example, a tap at x 40 with scrollX 300 looks for the child covering 340.
                // Each item's child sits at the item's own index, so the child index is also the
                // adapter position.
                int position = positionAt(e.getX() + getScrollX());
                // childTouched stays true when a child handled the down, so that tap belongs to
                // the child and not to the item.
                if (position != INVALID_POSITION && isEnabled() && !childTouched) {
                    performItemClick(getChildAt(position), position, adapter.getItemId(position));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int position = positionAt(e.getX() + getScrollX());
                // A long press after the row has been dragged is not treated as an item long
                // press.
                if (position != INVALID_POSITION && isEnabled() && !dragging) {
                    performItemLongClick(getChildAt(position), position, adapter.getItemId(position));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                dragging = true;
                // dx is the distance since the last scroll event and is positive when the finger
                // moves left, so adding it moves the content with the finger; clamp keeps the
                // result between 0 and maxScroll.
                scrollTo(clamp(getScrollX() + (int) dx), 0);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The velocity is negated because a leftward fling has a negative vx and must
                // raise scrollX. The fling is bounded to 0 through maxScroll, and computeScroll
                // applies it.
                scroller.fling(getScrollX(), 0, (int) -vx, 0, 0, maxScroll(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }
        });
        gestureDetector.setIsLongpressEnabled(true);
        // A tap on a cell soon after another is a tap too, not the second half of a double tap.
        gestureDetector.setOnDoubleTapListener(null);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        // Unregistering first stops the old adapter from rebuilding this view after the switch.
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        // Emptying the old views before populate keeps views of the old adapter from being passed
        // to the new one as convertView.
        itemViews.clear();
        // Checked positions refer to the old items, so they are dropped.
        clearChoices();
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrollTo(0, 0);
        populate();
    }

    @Override
    public int getFirstVisiblePosition() {
        // Every item has a child, so child 0 is always position 0; the base getLastVisiblePosition
        // therefore gives count minus 1, which may lie off screen.
        return 0;
    }

    /** Makes one child per adapter item, handing each old view back to the adapter for reuse. */
    private void populate() {
        // The InLayout variants change children without a layout request per view; a single
        // requestLayout follows the loop.
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        List<View> views = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The view previously at the same index is offered for reuse, whichever item it
            // showed.
            View convertView = i < itemViews.size() ? itemViews.get(i) : null;
            View child = adapter.getView(i, convertView, this);
            // An adapter may return a view that still has another parent, and adding such a view
            // throws an IllegalStateException, so it is detached first.
            if (child.getParent() instanceof ViewGroup && child.getParent() != this) {
                ((ViewGroup) child.getParent()).removeView(child);
            }
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // The last argument true suppresses a layout request; children without params get a
            // wrap-content width and a match-parent height.
            addViewInLayout(child, i, lp != null ? lp : generateDefaultLayoutParams(), true);
            // The checked state is applied here because refreshCheckedStates only reaches children
            // that already exist.
            applyCheckedState(child, i);
            views.add(child);
        }
        // Swapping the list only after the loop keeps the convertView lookups on the previous
        // views while the loop runs.
        itemViews.clear();
        itemViews.addAll(views);
        requestLayout();
        invalidate();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int contentWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A child with a fixed width gets it exactly; otherwise it is measured unconstrained,
            // so wide content is never squeezed to the row's width.
            int childWidthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Fixed heights are exact. Otherwise MATCH_PARENT children fill the row's height,
            // WRAP_CONTENT children get that height as a limit, and an unspecified row height
            // leaves them unconstrained.
            int childHeightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(height, lp.height == ViewGroup.LayoutParams.MATCH_PARENT
                            ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            child.measure(childWidthSpec, childHeightSpec);
            // The wanted width is the sum of the child widths plus padding; for example, three 80
            // px items with 8 px padding on each side ask for 256 px, which resolveSize then
            // limits by the parent's spec.
            contentWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        // An exact height is used as given; otherwise the height is the tallest child plus
        // vertical padding, limited by the spec.
        setMeasuredDimension(width, heightMode == MeasureSpec.EXACTLY ? height
                : resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit edge to edge from the left padding with no gaps, all at the top
            // padding, so position i starts after the summed widths of the items before it.
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // Clamping again after layout keeps the row in range when items go away or the view
        // widens; for example, scrollX 500 with a new maxScroll of 200 snaps to 200.
        scrollTo(clamp(getScrollX()), 0);
    }

    private int maxScroll() {
        int count = getChildCount();
        // The content ends at the last child's right edge plus the right padding; maxScroll is how
        // far that lies beyond the view width, or 0 when everything fits.
        int contentRight = count == 0 ? 0 : getChildAt(count - 1).getRight() + getPaddingRight();
        return Math.max(0, contentRight - getWidth());
    }

    private int clamp(int x) {
        return Math.max(0, Math.min(x, maxScroll()));
    }

    /**
     * A linear scan in content coordinates. A point in the padding or past the last item gives
     * INVALID_POSITION, and a shared edge belongs to the right-hand child because right is
     * exclusive.
     */
    private int positionAt(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    /** Every touch goes through the gesture detector once; children still get theirs. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each gesture starts by assuming a child will take the down. onTouchEvent clears
        // childTouched when the down reaches this view, which happens only if no child handled it.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            childTouched = true;
        }
        // The detector sees every event before the children do, so drags and taps are tracked even
        // while a child is handling the gesture.
        gestureDetector.onTouchEvent(ev);
        // The result of super is ignored and true is always returned, so this view keeps receiving
        // the rest of every gesture.
        super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Clearing the flag at the end of the gesture stops the next gesture from being
            // intercepted before any scroll happens.
            dragging = false;
        }
        return true;
    }

    /** Once the row is dragged, the children get no more of the gesture. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once this returns true, the framework sends the children a cancel and routes the rest of
        // the gesture to onTouchEvent.
        return dragging;
    }

    /** Gets the down only when no child took it. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A down sets childTouched to false; every other event leaves it unchanged.
        childTouched &= ev.getActionMasked() != MotionEvent.ACTION_DOWN;
        return true;
    }

    @Override
    public void computeScroll() {
        // While a fling or an animated move runs, each frame applies the scroller's x, clamped,
        // and asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(clamp(scroller.getCurrX()), 0);
            postInvalidateOnAnimation();
        }
    }

    /** Scrolls so that the item at position is in view. */
    public void setSelection(int position) {
        scrollToPosition(position);
    }

    public void scrollToPosition(int position) {
        scrollToPosition(position, 0);
    }

    public void scrollToPosition(int position, boolean smooth) {
        // A smooth move takes 250 ms.
        scrollToPosition(position, smooth ? 250 : 0);
    }

    /** Brings the item into view, animated over duration ms when duration > 0. */
    public void scrollToPosition(int position, int duration) {
        // Out-of-range positions are ignored; the child count equals the item count.
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        View child = getChildAt(position);
        int x = getScrollX();
        // Scrolls only as far as needed. An item cut off on the left lines up with the left edge,
        // one cut off on the right lines up with the right edge, and a fully visible item leaves
        // scrollX unchanged. For example, with width 300, scrollX 0 and an item spanning 350 to
        // 430, x becomes 130.
        if (child.getLeft() < x) {
            x = child.getLeft();
        } else if (child.getRight() > x + getWidth()) {
            x = child.getRight() - getWidth();
        }
        moveTo(clamp(x), duration);
    }

    public void smoothScrollToPosition(int position, int duration) {
        scrollToPosition(position, duration);
    }

    /** Scrolls so that the item at position sits in the middle of the row. */
    public void centerItem(int position) {
        if (position < 0 || position >= getChildCount()) {
            return;
        }
        View child = getChildAt(position);
        // The target is the item's centre minus half the view width; for example, an item from 400
        // to 500 in a 300 px view gives 300. Clamping means items near either end stop at the edge
        // instead of being centred.
        moveTo(clamp((child.getLeft() + child.getRight() - getWidth()) / 2), 250);
    }

    private void moveTo(int x, int duration) {
        // Stopping any running animation first keeps an earlier fling from overriding the new
        // target.
        scroller.forceFinished(true);
        if (duration > 0) {
            // startScroll takes a distance rather than a target, so the difference from the
            // current scrollX is passed.
            scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, duration);
            postInvalidateOnAnimation();
        } else {
            scrollTo(x, 0);
        }
    }
}

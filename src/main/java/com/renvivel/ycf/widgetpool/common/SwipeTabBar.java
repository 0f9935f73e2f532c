/*
 * Shows a horizontal strip of tabs inside a frame and slides the strip so the selected tab sits
 * centred. Tab views added with layout params go into an inner horizontal LinearLayout, and their
 * fixed widths are summed into tabsWidth so the strip can be widened past the frame. selectTab is
 * the one path that changes the selection: taps, scrolls and flings from the shared
 * GestureListener all end in it. It marks the chosen tab, moves the strip with or without
 * animation, reveals it and notifies the listener. While a slide animation runs, scrollAnimator is
 * non-null and gestures are ignored.
 */
package com.renvivel.ycf.widgetpool.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvivel.ycf.utility.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class SwipeTabBar extends FrameLayout {

    /** Listener for tab changes */
    public interface OnTabChangeListener {
        public void onTabSelected(View tabView, int tabIndex, Object extra);
    }

    /**
     * Used only for the inner strip, which fills the bar's height; selectTab later writes a larger
     * width into these params when the tabs need it.
     */
    private static final LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

    private LinearLayout tabContainer = null;

    private GestureDetector gestureDetector = null;

    private GestureListener gestureListener = new GestureListener();

    /**
     * Non-null only while a slide animation runs; every gesture handler checks it and ignores
     * input until the slide ends.
     */
    private ObjectAnimator scrollAnimator = null;

    private OnTabChangeListener tabChangeListener = null;

    /** Currently selected tab */
    public int selectedIndex = -1;

    /** Total width (in pixels) of all the tabs */
    private int tabsWidth = 0;

    public SwipeTabBar(Context context) {
        super(context);
        init(context);
    }

    public SwipeTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        tabsWidth = 0;
        // gestureListener serves both as the bar's touch listener and as the detector's callback,
        // so each touch on the bar is fed to the detector.
        gestureDetector = new GestureDetector(context, gestureListener);
        setOnTouchListener(gestureListener);

        tabContainer = new LinearLayout(context);
        tabContainer.setLayoutParams(tabLayoutParams);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setClipChildren(false);
        // The strip stays invisible until the first selectTab that gets past its early returns has
        // positioned it.
        tabContainer.setAlpha(0);
        // This one-argument addView is a different overload from the two-argument override below,
        // so the strip itself goes straight into the frame.
        addView(tabContainer);
    }

    /** Add a tab. TextViews are sized to their measured width */
    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        // TextViews get a fixed width from an unconstrained measure, so their text width counts
        // towards tabsWidth; other views keep whatever width their params give.
        if (TextView.class.isAssignableFrom(child.getClass())) {
            // Measure TextViews for their actual width
            child.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            params.width = child.getMeasuredWidth();
            tabContainer.addView(child, params);
        } else {
            tabContainer.addView(child, params);
        }
        // Negative widths such as MATCH_PARENT or WRAP_CONTENT count as zero. Example: a TextView
        // measured at 120 px plus a view with MATCH_PARENT width adds 120 in all.
        tabsWidth += Math.max(params.width, 0);
    }

    /** Remove a tab */
    @Override
    public void removeView(View child) {
        if (child == null || tabContainer.indexOfChild(child) == -1)
            return;
        // The index is read before removal because the selected index has to be shifted relative
        // to it.
        int index = tabContainer.indexOfChild(child);
        // This matches the width added in addView, because both use the tab's layout width.
        tabsWidth -= Math.max(child.getLayoutParams().width, 0);
        tabContainer.removeView(child);
        // Keeps selectedIndex on the same tab: with tab 3 selected, removing tab 1 makes it 2;
        // removing the selected tab itself clears it to -1.
        if (index == selectedIndex)
            selectedIndex = -1;
        else if (index < selectedIndex)
            selectedIndex--;
    }

    /** Set the selected tab index */
    public void selectTab(final int index, final boolean animate, final boolean silent, final Object extra) {
        if (tabContainer == null || tabContainer.getChildCount() == 0)
            return;

        int tabIndex;
        // Every negative index wraps to the last tab and larger ones wrap by modulo: with 4 tabs,
        // -1 gives 3 and 5 gives 1, so flings wrap around the ends.
        if (index < 0) {
            tabIndex = tabContainer.getChildCount() - 1;
        } else {
            tabIndex = index % tabContainer.getChildCount();
        }
        // Choosing the tab that is already selected changes nothing and does not call the
        // listener.
        if (selectedIndex == tabIndex)
            return;

        final View selectedView = tabContainer.getChildAt(tabIndex);
        if (selectedView == null)
            return;

        // With zero width the centre cannot be computed, so the call is retried on the next
        // layout; the listener removes itself first, so the retry runs once.
        if (getWidth() == 0) {
            // The view has not been layouted. Try to do this later
            final int tabIndex_ = tabIndex;
            this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    removeOnLayoutChangeListener(this);
                    selectTab(tabIndex_, animate, silent, extra);
                }
            });
            return;
        }

        // Widens the strip to the summed tab width so every tab keeps its own width even when the
        // tabs are wider than the bar.
        if (tabsWidth > tabContainer.getWidth()) {
            ViewGroup.LayoutParams params = tabContainer.getLayoutParams();
            params.width = tabsWidth;
            tabContainer.setLayoutParams(params);
        }

        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            tabContainer.getChildAt(i).setSelected(false);
        }
        selectedView.setSelected(true);
        selectedIndex = tabIndex;

        // Offset that centres the selected tab, using integer division. Example: bar 400, tab 100
        // wide at x 250: (400 - 100) / 2 - 250 = -100, so the strip moves left 100 and the tab's
        // left edge lands at 150.
        float dx = (getWidth() - selectedView.getWidth()) / 2 - selectedView.getX();
        if (animate) {
            // Animates translationX from its current value to the absolute target dx over 200 ms.
            scrollAnimator = ObjectAnimator.ofFloat(tabContainer, "translationX", dx).setDuration(200);
            scrollAnimator.addListener(new ViewAnimationUtils.EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Clearing the animator here is what lets gestures work again.
                    scrollAnimator = null;
                }
            });
            scrollAnimator.start();
        } else {
            tabContainer.setTranslationX(dx);
        }

        tabContainer.setAlpha(1);

        // silent lets callers change the selection without the listener hearing about it.
        if (!silent && tabChangeListener != null) {
            tabChangeListener.onTabSelected(selectedView, tabIndex, extra);
        }
    }

    /**
     * Returns null when no tab is selected, since getChildAt(-1) yields null.
     */
    public View getTabView() {
        return tabContainer.getChildAt(selectedIndex);
    }

    /**
     * Return the index of the child view given its id. Return -1 if the view
     * can not be found
     */
    public int findTabIndexById(int viewId) {
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            if (tabContainer.getChildAt(i).getId() == viewId) {
                return i;
            }
        }
        return -1;
    }

    public List<View> getTabViews() {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            views.add(tabContainer.getChildAt(i));
        }
        return views;
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.tabChangeListener = listener;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            // Returning true consumes every touch on the bar, including ones the detector does not
            // act on.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (scrollAnimator == null) {
                // Converts the tap into strip coordinates by removing the strip's current
                // translation, then selects the tab whose left to right span contains it.
                float ex = e.getX() - tabContainer.getTranslationX();
                for (int i = 0; i < tabContainer.getChildCount(); i++) {
                    View child = tabContainer.getChildAt(i);
                    if (child.getLeft() <= ex && child.getRight() >= ex) {
                        selectTab(i, true, false, null);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scrollAnimator == null) {
                // Velocity in px/s from the first and current events; numerator and denominator
                // are both first minus current, so the sign follows the finger. Example: dragging
                // 30 px right over 100 ms gives +300, well past the ±10 threshold, and is treated
                // as a fling.
                float velocityX = (e1.getX() - e2.getX()) / (e1.getEventTime() - e2.getEventTime()) * 1000;
                if (velocityX > 10 || velocityX < -10) {
                    onFling(e1, e2, velocityX, 0);
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scrollAnimator == null)
                selectTab((velocityX > 0 ? -1 : 1) + selectedIndex, true, false, null);
            return true;
        }

    }

}

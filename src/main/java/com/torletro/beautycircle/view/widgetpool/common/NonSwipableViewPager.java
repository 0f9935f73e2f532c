package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose paging can be switched off. While off, it neither intercepts nor consumes
 * touches, so they go to children or stay with the parents.
 */
public class NonSwipableViewPager extends ViewPager {
    public NonSwipableViewPager(Context context) {
        super(context);
    }

    public NonSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    // set from setSwipeEnabled
    protected boolean swipeEnabled = true;
    // set from requestDisallowInterceptTouchEvent
    protected boolean disallowIntercept = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A new gesture clears the request, as the framework does with its own flag
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            disallowIntercept = false;
        // A child asked not to be intercepted
        if (disallowIntercept)
            return false;
        try {
            // ViewPager is asked only while swiping is enabled, so a disabled pager never starts a
            // drag.
            if (swipeEnabled && super.onInterceptTouchEvent(event)) {
                return true;
            }
        } catch (Exception e) {
            // Swallow errors thrown by the pager and do not intercept
            return false;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disallowIntercept)
            return false;
        // Hand over the touch event to the super class
        return swipeEnabled && super.onTouchEvent(event);
    }

    // Called from the children when they do some action which should ignore the swiping support
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        // The flag stays set until a child calls again with false or the next down event. Until then both touch handlers
        // return false without asking ViewPager.
        this.disallowIntercept = disallowIntercept;
    }

    // Method to call to disable the swiping (either temporarily or totally)
    // Calling with true will enable the swiping, calling with false will disable it
    public void setSwipeEnabled(boolean enabled) {
        // Takes effect from the next touch event. A drag already in progress is not cancelled
        // here.
        swipeEnabled = enabled;
    }
}

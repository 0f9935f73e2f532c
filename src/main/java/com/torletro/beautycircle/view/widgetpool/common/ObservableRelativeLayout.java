/*
 * Relative layout that hands its intercept decision and pressed-state changes to optional
 * callbacks, each held in a single field that a new setter call replaces.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ObservableRelativeLayout extends RelativeLayout {

    private InterceptTouchListener interceptListener = null;
    public interface InterceptTouchListener {
        boolean intercept(MotionEvent motionEvent);
    }

    public ObservableRelativeLayout(Context context) {
        super(context);
    }

    public ObservableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // With no intercept listener it never intercepts, so children get every touch; otherwise
        // the listener's return value decides, and true sends the rest of the gesture to this
        // layout's own onTouchEvent.
        return interceptListener == null ? false : interceptListener.intercept(motionEvent);
    }

    public void setOnInterceptTouchEventListener(InterceptTouchListener listener) {
        this.interceptListener = listener;
    }

    private PressStateListener pressListener = null;

    public interface PressStateListener {
        void onPressStateChanged(ObservableRelativeLayout relativeLayout, boolean pressed);
    }

    @Override
    public void setPressed(boolean pressed) {
        // The listener is told after the base class has updated the pressed state, so isPressed
        // already matches the value passed.
        super.setPressed(pressed);
        if (pressListener != null) {
            pressListener.onPressStateChanged(this, pressed);
        }
    }

    public void setOnPressStateChangeListener(PressStateListener listener) {
        this.pressListener = listener;
    }
}

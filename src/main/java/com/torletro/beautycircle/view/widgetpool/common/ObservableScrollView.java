/*
 * A ScrollView that passes every scroll change to one optional listener and turns touch events
 * into two states. State 1 means a drag started and 0 means it ended. The dragging flag sits
 * between onTouchEvent calls so that a run of MOVE events reports the drag only once. Touch
 * handling itself is still left to ScrollView.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/** A scroll view that tells a listener when it scrolls, and when a drag starts and ends. */
public class ObservableScrollView extends ScrollView {
    public interface ScrollListener {
        void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt);

        /** 0 idle, 1 dragged by touch. */
        void onScrollStateChanged(ObservableScrollView scrollView, int newState);
    }

    private ScrollListener listener;
    /**
     * True between the first DOWN or MOVE of a gesture and its UP or CANCEL. It is only updated
     * while a listener is set.
     */
    private boolean dragging;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) {
            listener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            int action = event.getActionMasked();
            // A DOWN always reports state 1. A MOVE reports it only when no drag is open, which
            // covers a gesture whose DOWN arrived before a listener was set. Later MOVEs of the
            // same gesture report nothing.
            if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && !dragging)) {
                dragging = true;
                listener.onScrollStateChanged(this, 1);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                listener.onScrollStateChanged(this, 0);
            }
        }
        // The listener never consumes the event. The return value is ScrollView's own.
        return super.onTouchEvent(event);
    }
}

/*
 * Extends the platform horizontal scroll view so that a listener hears each scroll step, plus
 * derived start and stop events. The first change after a stop triggers onScrollStart. Every
 * change re-arms a delayed check, which triggers onScrollStop once STOP_DELAY_MS passes with no
 * further change.
 */
package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A horizontal scroll view that reports each scroll step, and when a scroll starts and stops.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {

    /**
     * Quiet time before a scroll counts as stopped: changes at 0, 30 and 60 ms give one start at 0
     * ms and a stop near 160 ms.
     */
    private static final long STOP_DELAY_MS = 100;

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollStart();

        void onScrollStop();
    }

    private OnScrollChangedListener onScrollChangedListener;
    /**
     * True between a reported start and its stop; only changed while a listener is set.
     */
    private boolean scrolling;

    private final Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
            if (onScrollChangedListener != null) {
                onScrollChangedListener.onScrollStop();
            }
        }
    };

    public HorizontalScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, nothing is tracked and no stop check is posted.
        if (onScrollChangedListener == null) {
            return;
        }
        if (!scrolling) {
            scrolling = true;
            onScrollChangedListener.onScrollStart();
        }
        onScrollChangedListener.onScrollChanged(l, t, oldl, oldt);
        // Cancelling the pending check first keeps only one stop queued, timed from the latest
        // change.
        removeCallbacks(stopCheck);
        postDelayed(stopCheck, STOP_DELAY_MS);
    }
}

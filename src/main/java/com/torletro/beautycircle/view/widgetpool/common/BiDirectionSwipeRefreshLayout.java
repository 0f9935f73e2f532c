/*
 * Watches touches before SwipeRefreshLayout handles them. It records where the finger went down,
 * and it calls onLoadNext once per gesture when the finger has moved up more than an eighth of the
 * layout height while the list cannot scroll further down. Every event is still passed to super,
 * so the top pull-to-refresh keeps working. setRefreshEnabled does not turn off the load-next
 * check, which runs in dispatchTouchEvent.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pull-to-refresh layout that also loads the next page when its list is pulled up at its end.
 */
public class BiDirectionSwipeRefreshLayout extends SwipeRefreshLayout {
    public interface OnLoadNextListener {
        void onLoadNext();
    }

    private OnLoadNextListener loadNextListener;
    /**
     * When null, the first child is measured instead.
     */
    private View target;
    private float downY;
    private boolean loadNextFired;

    public BiDirectionSwipeRefreshLayout(Context context) {
        super(context);
    }

    public BiDirectionSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadNextListener(OnLoadNextListener listener) {
        loadNextListener = listener;
    }

    /** The scrolling view whose end the pull-up is measured against. */
    public void setTarget(View view) {
        target = view;
    }

    public void setRefreshEnabled(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Reset on each new gesture, so one touch sequence fires at most once.
                loadNextFired = false;
                break;
            case MotionEvent.ACTION_MOVE:
                View list = target != null ? target : getChildAt(0);
                // For an 800 px tall layout the threshold is 100 px: down at y=600 and moved to
                // y=480 gives 120 > 100, so the listener fires if the list is at its end.
                if (!loadNextFired && loadNextListener != null && list != null && downY - event.getY() > getHeight() / 8f
                        && !list.canScrollVertically(1)) {
                    loadNextFired = true;
                    loadNextListener.onLoadNext();
                }
                break;
            default:
                break;
        }
        // Passed on even after firing, so the list still scrolls and the refresh gesture sees the
        // whole sequence.
        return super.dispatchTouchEvent(event);
    }
}

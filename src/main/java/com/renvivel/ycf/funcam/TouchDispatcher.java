/*
 * Feeds every touch on a view to both a gesture detector and a scale detector. Confirmed single
 * taps go to a TouchHandler, flings go to an optional listener, and pinches go to the zoom view.
 */
package com.renvivel.ycf.funcam;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.common.utility.Log;

public final class TouchDispatcher implements View.OnTouchListener {

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private View currentView;

    public TouchDispatcher(Context context, final TouchHandler handler, CameraZoomView zoomView,
            final FlingGestureListener listener) {
        gestureDetector =
                new GestureDetector(context, new FlingGestureListener.SimpleFlingListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        Log.info("MotionEventDispatcher", "onSingleTapConfirmed");
                        return handler.handleSingleTap(currentView, e);
                    }

                    @Override
                    public void onFlingGesture(MotionEvent e1, MotionEvent e2, FlingGestureListener.Direction direction) {
                        // The fling listener may be null, in which case flings are ignored.
                        if (listener != null) {
                            listener.onFlingGesture(e1, e2, direction);
                        }
                    }
                });

        scaleDetector = new ScaleGestureDetector(context, zoomView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The view is stored before dispatch because the tap confirmation fires later and reports
        // the view that last received a touch.
        currentView = v;

        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);

        // Always consuming the event keeps the full gesture stream arriving here, whatever the
        // detectors report.
        return true;
    }

    interface TouchHandler {
        boolean handleSingleTap(View view, MotionEvent event);
    }
}

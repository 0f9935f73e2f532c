package com.renvivel.ycf.funcam;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * interface to handle fling event.
 */
public interface FlingGestureListener {
    /**
     * override this method to handle fling action.
     */
    void onFlingGesture(MotionEvent e1, MotionEvent e2, Direction direction);

    static abstract class FlingListener implements GestureDetector.OnGestureListener, FlingGestureListener {
        /**
         * always returns true, the fling is consumed.
         */
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Velocities map to one of four directions, with no threshold.
            onFlingGesture(e1, e2, FlingDirections.resolveDirection(velocityX, velocityY));
            return true;
        }
    }

    // convenient adapter in case you don't need all the implementations
    static abstract class SimpleFlingListener extends GestureDetector.SimpleOnGestureListener implements FlingGestureListener {
        /**
         * always returns true, the fling is consumed.
         */
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            onFlingGesture(e1, e2, FlingDirections.resolveDirection(velocityX, velocityY));
            return true;
        }
    }

    enum Direction {LEFT, RIGHT, UP, DOWN}

    public static final class FlingDirections {
        static Direction resolveDirection(final float velocityX, final float velocityY) {
            // The larger magnitude wins; a tie counts as vertical. Zero velocity gives DOWN or
            // RIGHT. Example: vx=-300, vy=200 gives LEFT.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                return velocityX < 0
                        ? Direction.LEFT
                        : Direction.RIGHT;
            } else {
                return velocityY < 0
                        ? Direction.UP
                        : Direction.DOWN;
            }
        }
    }
}

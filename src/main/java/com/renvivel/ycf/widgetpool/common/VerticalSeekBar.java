/*
 * Turns the stock horizontal SeekBar into a vertical one whose top is the maximum. Measurement and
 * size changes hand the base class swapped width and height, and drawing rotates the canvas so the
 * horizontal bar appears upright. Touches are handled here: the Y position is turned into a
 * progress value, and the listener, kept privately rather than given to the base class, hears
 * start, change and stop from this class, with changes reported only when the value differs from
 * lastProgress.
 */
package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

    /**
     * Not passed to super, so the base class never calls it; every callback comes from
     * onTouchEvent or setProgressAndThumb.
     */
    private OnSeekBarChangeListener progressListener;
    /**
     * Last value reported to the listener; a progress equal to it produces no onProgressChanged.
     */
    private int lastProgress = 0;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class sees width and height swapped, matching the rotated drawing.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the specs swapped, then swaps the result back, so the bar's long side
        // becomes its height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating by -90 degrees turns the horizontal bar upright with its start at the bottom;
        // translating by the view's height then moves it back into the visible area.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        progressListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // The left and right paddings of the unrotated bar run along the vertical axis. Example:
        // max 100, height 220, both paddings 10: the track is 200, a touch at y 60 gives 100 -
        // (int)(100 * 50 / 200) = 75.
        int progress = getMax() - (int) (getMax() * (event.getY() - getPaddingRight()) / (getHeight() - getPaddingLeft() - getPaddingRight()));

        if (progress < 0) {
            progress = 0;
        }
        if (progress > getMax()) {
            progress = getMax();
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (progressListener != null) {
                    progressListener.onStartTrackingTouch(this);
                }
                setProgress(progress);
                // Each path that sets progress repeats the swapped size pass with the current
                // dimensions, so the base bar lays out its thumb again.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (progress != lastProgress) {
                    lastProgress = progress;
                    if (progressListener != null) {
                        progressListener.onProgressChanged(this, progress, true);
                    }
                }
                setPressed(true);
                setSelected(true);
                break;

            case MotionEvent.ACTION_CANCEL:
                // Cancel is also forwarded to the base class; up is handled here alone.
                super.onTouchEvent(event);
                if (progressListener != null) {
                    progressListener.onStopTrackingTouch(this);
                }
                setPressed(false);
                setSelected(false);
                break;

            case MotionEvent.ACTION_UP:
                if (progressListener != null) {
                    progressListener.onStopTrackingTouch(this);
                }
                setPressed(false);
                setSelected(false);
                break;

            case MotionEvent.ACTION_MOVE:
                super.onTouchEvent(event);
                setProgress(progress);

                if (progress != lastProgress) {
                    lastProgress = progress;
                    if (progressListener != null) {
                        progressListener.onProgressChanged(this, progress, true);
                    }
                }
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                setPressed(true);
                setSelected(true);

                break;
            default:
                // Other actions are consumed without changing progress or state.
                return true;
        }
        return true;
    }

    /**
     * For changes made in code: the listener gets onProgressChanged with fromUser false, and only
     * when the value actually changes.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);

        if (progress != lastProgress) {
            lastProgress = progress;
            if (progressListener != null) {
                progressListener.onProgressChanged(this, progress, false);
            }
        }
    }
}

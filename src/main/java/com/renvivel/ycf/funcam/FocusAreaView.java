/*
 * Draws a focus-indicator bitmap in a square centred on a point. loadBitmaps must run first; until
 * then currentBitmap is null, so nothing draws, and the half extent is 0. setFocusCenter should
 * follow loading so the square gets the real size. showFocus shows the normal image and showResult
 * swaps in the ok or error image, then hides the view after one second through a Handler on the
 * constructing thread. recycleBitmaps frees the images and returns the view to its unloaded state.
 */
package com.renvivel.ycf.funcam;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.renvivel.ycf.R;

public class FocusAreaView extends View {
    /**
     * The order matters: index 0 is the normal image, 1 the error image and 2 the ok image, as
     * read in loadBitmaps.
     */
    private static final int[] focusDrawables = new int[] {
            R.drawable.focus,
            R.drawable.focus_error,
            R.drawable.focus_ok,
        };

    private float halfExtent;
    private RectF focusRect = new RectF();
    private boolean visible = false;
    private Handler handler = new Handler();

    private Bitmap normalBitmap;
    private Bitmap errorBitmap;
    private Bitmap okBitmap;
    private Bitmap currentBitmap;

    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            visible = false;
            invalidate();
        }
    };

    public FocusAreaView(Context context) {
        super(context);
    }

    public FocusAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void loadBitmaps() {
        // A null currentBitmap marks the unloaded state, so repeated calls decode nothing.
        if (currentBitmap == null) {
            final Resources res = getResources();
            normalBitmap = BitmapFactory.decodeResource(res, focusDrawables[0]);
            errorBitmap = BitmapFactory.decodeResource(res, focusDrawables[1]);
            okBitmap = BitmapFactory.decodeResource(res, focusDrawables[2]);

            currentBitmap = normalBitmap;
            halfExtent = res.getDimensionPixelSize(R.dimen.focus_area_extend_half_width_height);
        }
    }

    public void recycleBitmaps() {
        if (currentBitmap != null) {
            normalBitmap.recycle();
            errorBitmap.recycle();
            okBitmap.recycle();

            // Clearing all four fields lets onDraw skip drawing and lets a later loadBitmaps
            // decode again.
            currentBitmap = normalBitmap = errorBitmap = okBitmap = null;
        }
    }

    public RectF getFocusRect() {
        return focusRect;
    }

    public void setFocusCenter(float x, float y) {
        // With halfExtent 40 and a centre of (100, 200), the rectangle is (60, 160) to (140, 240).
        focusRect.set( x - halfExtent, y - halfExtent,
                    halfExtent + x, halfExtent + y);
    }

    public void showFocus() {
        visible = true;
        currentBitmap = normalBitmap;
        // Cancelling a pending hide stops an earlier result's timer from hiding this new focus.
        handler.removeCallbacks(hideRunnable);
        postInvalidate();
    }

    public void showResult(boolean result) {
        if (result) {
            currentBitmap = okBitmap;
        } else {
            currentBitmap = errorBitmap;
        }
        postInvalidate();
        // showResult does not set visible itself, so the result image only appears after showFocus
        // has been called.
        handler.postDelayed(hideRunnable, 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (visible && currentBitmap != null) {
            canvas.drawBitmap(currentBitmap, null, focusRect, null);
        }
    }
}

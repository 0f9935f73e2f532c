/*
 * Draws the on-screen controls for an elliptical vignette: an outline ellipse plus four handle
 * bitmaps at its top, bottom, left and right extremes, placed on each draw from the center and
 * radius points of the attached VignettePanel. The panel's isTouching decides whether the outline
 * uses the highlight color, while setTouchHighlight swaps handle and center bitmaps between normal
 * and pressed images. Show and hide are 400 ms alpha fades, and scheduleHide queues a fade-out
 * that each later call replaces.
 */
package com.renvivel.ycf.widgetpool.vignetteview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.renvivel.ycf.R;
import com.renvivel.ycf.widgetpool.panel.vignettepanel.VignettePanel;

public class VignetteDrawView extends View {

    /**
     * Its size positions every handle in onDraw and its half width is returned by
     * getCenterPointRadius; setTouchHighlight switches it between the normal and pressed crop-node
     * images.
     */
    private Bitmap centerBitmap;

    // 橫線
    private Bitmap topHandle, bottomHandle;
    // 直線
    private Bitmap leftHandle, rightHandle;

    private Bitmap cropNodeNormal;
    private Bitmap cropNodePressed;

    private Bitmap boxNormal;
    private Bitmap boxPressed;

    private Paint bitmapPaint;
    private Paint circlePaint;
    private Paint borderPaint;
    private RectF circleBounds;
    private VignettePanel panel;

    /**
     * Opaque white for the idle outline; highlightColor replaces it while the panel reports a
     * circle touch.
     */
    private final int whiteColor = 0xffffffff;
    private final int highlightColor = 0xfffddb1d;
    private boolean hidden = false;
    /**
     * Built without a looper argument, it binds to the looper of the thread that constructs the
     * view, so hideRunnable runs there.
     */
    private final Handler handler = new Handler();
    private int hideDelay = 2000;
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips replaying the fade-out when the view is already hidden, for example after a
            // direct hide call.
            if (!hidden) {
                hide();
            }
        }
    };

    public VignetteDrawView(Context context) {
        super(context);
        initResources();
    }

    public VignetteDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
    }

    /**
     * Both constructors call this, so every field read by onDraw and setTouchHighlight is set once
     * construction ends. All four handles start on the same boxNormal bitmap, and circlePaint is a
     * 4 px anti-aliased stroke whose color onDraw resets each frame.
     */
    public void initResources() {
        cropNodeNormal = ((BitmapDrawable) getResources().getDrawable(R.drawable.btn_crop_node_n)).getBitmap();
        cropNodePressed = ((BitmapDrawable) getResources().getDrawable(R.drawable.btn_crop_node_n)).getBitmap();
        boxNormal = ((BitmapDrawable) getResources().getDrawable(R.drawable.btn_control_box_n)).getBitmap();
        boxPressed = ((BitmapDrawable) getResources().getDrawable(R.drawable.btn_control_box_p)).getBitmap();
        centerBitmap = cropNodeNormal;
        topHandle = boxNormal;
        bottomHandle = boxNormal;
        leftHandle = boxNormal;
        rightHandle = boxNormal;
        bitmapPaint = new Paint();
        circlePaint = new Paint();

        circlePaint.setColor(whiteColor);
        circlePaint.setStrokeWidth((float) 4);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        borderPaint = new Paint();
        borderPaint.setColor(0xff000000);
        borderPaint.setStrokeWidth((float) 1);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        circleBounds = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (panel == null) {
            // nowhere to draw
            return;
        }
        PointF centerPoint = panel.getCenterPoint();
        PointF radiusPoint = panel.getRadiusPoint();
        final float centerX = centerPoint.x;
        final float centerY = centerPoint.y;
        // The radius point holds the horizontal radius in x and the vertical radius in y, so the
        // outline is an ellipse: center (100, 200) with radius point (50, 30) gives bounds 50..150
        // by 170..230.
        final float radius = radiusPoint.x;
        // Integer division: a 41 px wide bitmap gives an offset of 20, not 20.5; x and y are
        // reused to center the top/bottom and left/right handles.
        float x = centerX - (centerBitmap.getWidth() / 2);
        float y = centerY - (centerBitmap.getHeight() / 2);
        float radiusY = radiusPoint.y;
        circleBounds.left = centerX - radius;
        circleBounds.top = centerY - radiusY;
        circleBounds.right = centerX + radius;
        circleBounds.bottom = centerY + radiusY;
        // Any of the five circle touch types, including TOUCH_CIRCLE_OTHER, turns the outline to
        // highlightColor; a center touch does not.
        boolean highlightCircle = panel.isTouching(VignettePanel.actionType.TOUCH_CIRCLE_LEFT)
                || panel.isTouching(VignettePanel.actionType.TOUCH_CIRCLE_TOP) || panel.isTouching(VignettePanel.actionType.TOUCH_CIRCLE_RIGHT)
                || panel.isTouching(VignettePanel.actionType.TOUCH_CIRCLE_BOTTOM) || panel.isTouching(VignettePanel.actionType.TOUCH_CIRCLE_OTHER);
        circlePaint.setColor(highlightCircle ? highlightColor : whiteColor);
        canvas.drawOval(circleBounds, circlePaint);
        // draw again for borders
        circleBounds.left = centerX - radius - 2.0f;
        circleBounds.top = centerY - radiusY - 2.0f;
        circleBounds.right = centerX + radius + 2.0f;
        circleBounds.bottom = centerY + radiusY + 2.0f;
        // The 1 px black ring sits 2 px outside the white stroke on every side, 48..152 by
        // 168..232 in the example above; the same RectF is reused instead of allocating one per
        // frame.
        canvas.drawOval(circleBounds, borderPaint);

        // Offsets use the center bitmap's size rather than each handle's own, so a handle's corner
        // is placed as if it had the center bitmap's dimensions, centered on that ellipse extreme.
        final float ydiff = (centerY - radiusY - centerBitmap.getHeight() / 2);//up to down
        final float ydiff2 = (centerY + radiusY - centerBitmap.getHeight() / 2);//up to down

        final float xdiff = (centerX - radius - centerBitmap.getWidth() / 2);//left to right
        final float xdiff2 = (centerX + radius - centerBitmap.getWidth() / 2);//left to right
        canvas.drawBitmap(topHandle, x, ydiff, bitmapPaint);
        canvas.drawBitmap(bottomHandle, x, ydiff2, bitmapPaint);
        canvas.drawBitmap(leftHandle, xdiff, y, bitmapPaint);
        canvas.drawBitmap(rightHandle, xdiff2, y, bitmapPaint);
    }

    public void setPanel(VignettePanel panel) {
        this.panel = panel;
    }

    /**
     * Float division, so a 41 px bitmap gives 20.5, unlike the integer offsets in onDraw.
     */
    public float getCenterPointRadius() {
        return centerBitmap.getWidth() / 2f;
    }

    /**
     * Only swaps bitmap fields without invalidating, so the change shows on the next draw. Turning
     * on ignores TOUCH_CIRCLE_OTHER and any unlisted action, while turning off with any action but
     * TOUCH_CENTER resets all four handles.
     */
    public void setTouchHighlight(VignettePanel.actionType action, boolean on) {
        if (on) {
            switch (action) {
                case TOUCH_CENTER:
                    this.centerBitmap = this.cropNodePressed;
                    break;
                case TOUCH_CIRCLE_LEFT:
                case TOUCH_CIRCLE_TOP:
                case TOUCH_CIRCLE_RIGHT:
                case TOUCH_CIRCLE_BOTTOM:
                    this.leftHandle = this.boxPressed;
                    this.topHandle = this.boxPressed;
                    this.rightHandle = this.boxPressed;
                    this.bottomHandle = this.boxPressed;
                    break;
            }
        } else {
            switch (action) {
                case TOUCH_CENTER:
                    this.centerBitmap = this.cropNodeNormal;
                    break;
                default:
                    this.leftHandle = this.boxNormal;
                    this.topHandle = this.boxNormal;
                    this.rightHandle = this.boxNormal;
                    this.bottomHandle = this.boxNormal;
                    break;
            }
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * The hidden flag changes when the animation starts, not when it ends; setFillAfter keeps the
     * final alpha after the 400 ms fade, and the view's visibility setting is left unchanged.
     */
    public void show() {
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(400);
        animation.setRepeatCount(0);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);
        startAnimation(animation);
        hidden = false;
    }

    /**
     * Mirrors show from full to zero alpha; setting hidden at once makes a still-pending
     * hideRunnable skip its call.
     */
    public void hide() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(400);
        animation.setRepeatCount(0);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setFillAfter(true);
        startAnimation(animation);
        hidden = true;
    }

    /**
     * Each call restarts the 2000 ms countdown, so repeated calls during interaction delay the
     * fade until hideDelay after the last one.
     */
    public void scheduleHide() {
        this.handler.removeCallbacks(this.hideRunnable); // dismiss prev
        this.handler.postDelayed(this.hideRunnable, this.hideDelay);
    }
}

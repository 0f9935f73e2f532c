/*
 * Plays a two-image flip. A ValueAnimator drives an angle from 0 to 180, and draw rotates the
 * canvas about the vertical axis, showing the front image up to 90 degrees and the back image past
 * it. When a flip ends the two images swap and the angle resets to 0, so the next flip starts from
 * the image just shown. The animator restarts while loops remain, or without end for -1. The
 * Script methods pass start and stop straight to the drawable, which forwards alpha, filter,
 * level, bounds and redraw requests to both images.
 */
package com.renvivel.ycf.cloudResult.script;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.File;

final class FlipAnimationScript extends Script {

    private final FlipDrawable flipDrawable;

    FlipAnimationScript(ScriptConfig scriptConfig, String scriptRootPath) {
        this.flipDrawable = new FlipDrawable(scriptConfig, scriptRootPath);
    }

    @Override
    public void start() {
        flipDrawable.start();
    }

    @Override
    public void stop() {
        flipDrawable.stop();
    }

    @Override
    public Drawable getDrawable() {
        return flipDrawable;
    }

    /**
     * Registered as callback of both child drawables, so their redraw and scheduling requests go
     * through this drawable's own host.
     */
    private static  class FlipDrawable extends Drawable implements Drawable.Callback {

        final private Matrix matrix = new Matrix();

        /** Property to set how many times will this drawable run */
        private int loopsLeft;

        private Drawable frontDrawable;
        private Drawable backDrawable;

        final private int startDelay;
        final private int duration;

        /**
         * Current angle in degrees, 0 to 180, written by the animator and read by draw.
         */
        private float flipProgress;
        final private Camera camera;

        /**
         * True after stop until the next start.
         */
        private boolean stopped;

        final private ValueAnimator animator;

        FlipDrawable(ScriptConfig scriptConfig, String scriptRootPath) {

            // Any negative value becomes -1, meaning repeat without end; otherwise it counts the
            // extra flips after the first. Example: 2 gives three flips in all, with loopsLeft
            // going 2, 1, 0.
            this.loopsLeft = scriptConfig.display_loop < 0 ? -1 : scriptConfig.display_loop;

            // Create drawables
            final String frontSrc = scriptConfig.resources.get(0);
            // The config must list at least two resources: index 0 starts in front and index 1 on
            // the back.
            final String backSrc = scriptConfig.resources.get(1);
            this.frontDrawable = Drawable.createFromPath(scriptRootPath + File.separator + frontSrc);
            this.backDrawable = Drawable.createFromPath(scriptRootPath + File.separator + backSrc);

            // If an image could not be read, createFromPath returns null and this call throws,
            // which Script.load turns into a null script.
            frontDrawable.setCallback(this);
            backDrawable.setCallback(this);

            // Flip settings
            this.startDelay = scriptConfig.flip_script.delay;
            this.duration = scriptConfig.flip_script.transition;

            this.camera = new Camera();

            // Create flipping animator
            animator = ValueAnimator.ofFloat(0, 180);
            // Both timings come straight from flip_script and are in milliseconds; the start delay
            // also applies to every restart.
            animator.setDuration(duration);
            animator.setStartDelay(startDelay);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float oldProgress = flipProgress;
                    flipProgress = (float) animation.getAnimatedValue();
                    // Redraws only when the angle actually changed.
                    if (oldProgress != flipProgress)
                        invalidateSelf();
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (stopped) return;
                    // Front/Back Drawable swap
                    Drawable frontTemp = frontDrawable;
                    frontDrawable = backDrawable;
                    backDrawable = frontTemp;
                    // Resetting to 0 shows the swapped-in image face-on while the next flip waits
                    // out its start delay.
                    flipProgress = 0.0f;

                    if (loopsLeft == -1) {
                        animator.start();
                    } else if (loopsLeft > 0) {
                        loopsLeft--;
                        animator.start();
                    }
                }
            });
        }

        public void start() {
            // Guards against a second call while the animator is waiting out its delay or running,
            // which would restart it.
            if (!animator.isStarted() && !animator.isRunning()) {
                stopped = false;
                animator.start();
            }
        }

        public void stop() {
            // Must be set before cancel, because cancelling also ends the animator and fires the
            // end listener, which would otherwise swap the images and start again.
            stopped = true;
            animator.cancel();
        }

        @Override
        public void draw(Canvas canvas) {
            // Rotate around the Y axis through the canvas centre
            final float centerX = canvas.getWidth() / 2;
            final float centerY = canvas.getHeight() / 2;
            // Past 90 degrees the front faces away, so the back image is drawn instead.
            final boolean isBackVisible = flipProgress > 90.0;

            camera.save();
            camera.translate(centerX, centerY, 0);

            // The back angle is mirrored as 180 minus progress: at 120 degrees the back is turned
            // 60 degrees, and it reaches 0, face-on, at the end of the flip.
            if (!isBackVisible)
                camera.rotateY(flipProgress);
            else
                camera.rotateY(180.0f - flipProgress);

            camera.translate(-centerX, -centerY, 0);

            // The canvas state is saved before the rotation is concatenated and restored after
            // drawing, so the rotation does not carry over to later drawing; camera.restore only
            // undoes the camera's own transform.
            canvas.save();
            camera.getMatrix(matrix);
            canvas.concat(matrix);
            camera.restore();

            if (isBackVisible)
                backDrawable.draw(canvas);
            else
                frontDrawable.draw(canvas);

            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            frontDrawable.setAlpha(alpha);
            backDrawable.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            frontDrawable.setColorFilter(cf);
            backDrawable.setColorFilter(cf);
        }

        @Override
        @SuppressWarnings("deprecation")
        public int getOpacity() {
            // resolveOpacity reports OPAQUE only when both images are opaque.
            return resolveOpacity(frontDrawable.getOpacity(), backDrawable.getOpacity());
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }

        @Override protected boolean onLevelChange(int level) {
            return frontDrawable.setLevel(level) || backDrawable.setLevel(level);
        }

        @Override protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            // An empty rectangle is passed on as all zeros; otherwise both images fill the same
            // bounds.
            if (bounds.isEmpty()) {
                frontDrawable.setBounds(0, 0, 0, 0);
                backDrawable.setBounds(0, 0, 0, 0);
            } else{
                frontDrawable.setBounds(bounds);
                backDrawable.setBounds(bounds);
            }
        }
    }

}

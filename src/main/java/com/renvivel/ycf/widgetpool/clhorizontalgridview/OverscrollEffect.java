package com.renvivel.ycf.widgetpool.clhorizontalgridview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.renvivel.ycf.R;

/**
 * Horizontal overscroll edge effect drawn with an edge and a glow drawable.
 */
public class OverscrollEffect {
    private final Drawable edgeDrawable;

    private final Drawable glowDrawable;

    private int state = EDGE_STATE_IDLE;

    private static final int EDGE_STATE_IDLE = 0;
    private static final int EDGE_STATE_PULL = 1;
    private static final int EDGE_STATE_ABSORB = 2;
    private static final int EDGE_STATE_FADING = 3;
    private static final int EDGE_STATE_RELEASE = 4;

    private final int edgeWidth;
    private final int glowWidth;
    private final int glowHeight;


    /**
     * The width of the content.
     */
    private int width;
    /**
     * The height of the content.
     */
    private int height;
    /**
     * The max width of the effect
     */
    private final int maxGlowWidth;

    /**
     * The interpolator used to animate the edge and glow values
     */
    private final Interpolator interpolator;

    /**
     * Current alpha of the edge
     */
    private float edgeAlpha;

    /**
     * Current scale of the edge
     */
    private float edgeScale;

    /**
     * Initial alpha of the edge effect
     */
    private float startEdgeAlpha;

    /**
     * Initial scale of the edge
     */
    private float startEdgeScale;

    /**
     * Target alpha of the edge
     */
    private float endEdgeAlpha;

    /**
     * Target scale of the edge
     */
    private float endEdgeScale;

    /**
     * Initial alpha of the glow
     */
    private float startGlowAlpha;

    /**
     * Initial scale of the glow
     */
    private float startGlowScale;

    /**
     * Current alpha of the glow
     */
    private float glowAlpha;

    /**
     * Current scale of the glow
     */
    private float glowScale;

    /**
     * Target alpha of the glow
     */
    private float endGlowAlpha;

    /**
     * Target scale of the glow
     */
    private float endGlowScale;

    private long startTime;
    private float duration;

    private final int threshold;

    private int originX = 0, originY = 0;
    private float pullDistance;

    private final Rect bounds = new Rect();

    /**
     * Loads the edge and glow drawables from the context's resources.
     */
    public OverscrollEffect(Context context) {
        Resources r = context.getResources();
        edgeDrawable = r.getDrawable(R.drawable.overscroll_edge_h);
        glowDrawable = r.getDrawable(R.drawable.overscroll_glow_h);

        edgeWidth = edgeDrawable.getIntrinsicWidth();
        glowHeight = glowDrawable.getIntrinsicHeight();
        glowWidth = glowDrawable.getIntrinsicWidth();

        // This is the glow width that draw reaches at glowScale 4, the most onPull allows, rounded
        // to nearest. For example, glowWidth 100 and glowHeight 200 give min(120, 400), so 120 px.
        maxGlowWidth = (int) (Math.min(glowWidth * 4.f * glowWidth / glowHeight * 0.6f, glowWidth * 4.f) + 0.5f);

        // 300 dp converted to pixels and rounded; at density 2 this is 600 px.
        threshold = (int) (300f * r.getDisplayMetrics().density + 0.5f);

        interpolator = new DecelerateInterpolator();
    }

    /**
     * Set the view size.
     *
     * @param width  the width of the view
     * @param height the height of the view
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void setPosition(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Reports if this OverscrollEffect's previous effect animation has
     * finished. If it has,true is returned. This means that pull
     * or absorb calls will start a new animation. Otherwise, returns false.
     *
     * @return true if the animation has finished, false otherwise.
     */
    public boolean isFinished() {
        return state == EDGE_STATE_IDLE;
    }

    /**
     * Immediately finish the current animation.
     */
    public void finish() {
        state = EDGE_STATE_IDLE;
    }

    /**
     * Called when content is pulled away from the edge; updates the pull animation.
     *
     * @param deltaDistance Change in distance since the last call. Values may be 0 (no change) to
     *                      1.f (full length of the view) or negative values to express change
     *                      back toward the edge reached to initiate the effect.
     */
    public void onPull(float deltaDistance) {
        final long now = AnimationUtils.currentAnimationTimeMillis();
        // Pulls are ignored until a running release animation has finished.
        if (state == EDGE_STATE_RELEASE && (now - startTime) < duration) {
            return;
        }
        // A pull that starts a new gesture restarts the glow at scale 1.
        if (state != EDGE_STATE_PULL) {
            glowScale = 1.f;
        }
        state = EDGE_STATE_PULL;
        startTime = now;
        duration = 167;

        pullDistance += deltaDistance;

        final float absdd = Math.abs(pullDistance);
        // Edge alpha stays within 0.6 to 1. Edge scale stays within 0.5 to 1 and is full at a pull
        // of 1/7; for example, a pull of 0.1 gives alpha 0.6 and scale 0.7.
        edgeAlpha = startEdgeAlpha = Math.max(0.6f, Math.min(absdd, 1.f));
        edgeScale = startEdgeScale = Math.max(0.5f, Math.min(absdd * 7.f, 1.f));
        glowAlpha = startGlowAlpha = Math.min(1.f, glowAlpha + Math.abs(deltaDistance) * 1.1f);
        float abs = Math.abs(deltaDistance);
        // Moving back toward the edge from a negative pull shrinks the glow instead of growing it.
        if (deltaDistance > 0 && pullDistance < 0) {
            abs = -abs;
        }
        if (pullDistance == 0) {
            glowScale = 0;
        }
        // Glow scale is kept between 0 and 4.
        glowScale = startGlowScale = Math.min(4.f, Math.max(0, abs * 7.f + glowScale));

        // End values equal the start values, so update holds them for 167 ms and then switches to
        // RELEASE.
        endEdgeAlpha = edgeAlpha;
        endEdgeScale = edgeScale;
        endGlowAlpha = glowAlpha;
        endGlowScale = glowScale;
    }

    /**
     * Called when pulled content is released; starts fading the effect out.
     */
    public void onRelease() {
        // The accumulated pull is cleared even when no pull or release animation is running.
        pullDistance = 0;
        if (state != EDGE_STATE_PULL && state != EDGE_STATE_RELEASE) {
            return;
        }

        state = EDGE_STATE_FADING;

        startEdgeAlpha = edgeAlpha;
        startEdgeScale = edgeScale;
        startGlowAlpha = glowAlpha;
        startGlowScale = glowScale;

        endEdgeAlpha = 0.f;
        endEdgeScale = 0.f;

        endGlowAlpha = 0.f;
        endGlowScale = 0.f;

        startTime = AnimationUtils.currentAnimationTimeMillis();
        duration = 1000;
    }

    /**
     * Called when content has been flung into the edge; starts an absorb
     * animation scaled by the fling velocity.
     *
     * @param velocity Velocity of the fling as it was started.
     */
    public void onAbsorb(int velocity) {
        state = EDGE_STATE_ABSORB;
        // Velocity is floored at 100, so the duration is at least 3.1 ms; a velocity of 1000 gives
        // 30.1 ms.
        velocity = Math.max(100, Math.abs(velocity));

        startTime = AnimationUtils.currentAnimationTimeMillis();
        duration = 0.1f + (velocity * 0.03f);

        startEdgeAlpha = 0f;
        startEdgeScale = 0f;
        edgeScale = 0f;

        startGlowAlpha = 0.5f;
        startGlowScale = 0f;

        // With velocity at least 100, both integer mins give 1, so both targets are always 1.
        endEdgeAlpha = Math.max(0, Math.min(velocity * 8, 1));
        endEdgeScale = Math.max(0.5f, Math.min(velocity * 8, 1.f));

        // velocity / 100 is integer division. At 1000 the result is 0.025 + 10000 * 0.00015 =
        // 1.525, capped at 1.75, and the alpha target is max(0.5, 0.16) = 0.5.
        endGlowScale = Math.min(0.025f + (velocity / 100 * velocity) * 0.00015f, 1.75f);
        endGlowAlpha = Math.max(startGlowAlpha, Math.min(velocity * 16 * 0.00001f, 1.f));
    }

    /**
     * Draws the glow and the edge into the provided Canvas, spanning the
     * content height from X=0.
     *
     * @param canvas Canvas to draw into
     * @return true if drawing should continue beyond this frame to continue the
     * animation
     */
    public boolean draw(Canvas canvas) {
        update();

        glowDrawable.setAlpha((int) (Math.max(0, Math.min(glowAlpha, 1)) * 255f));
        // This is the horizontal extent of the glow, measured from x = 0.
        final int glowBottom = (int) Math.min(glowWidth * glowScale * glowWidth / glowHeight * 0.6f, glowWidth * 4f);
        // On a view shorter than threshold, marginH is negative, so the drawable overflows and
        // stays threshold pixels tall, centred on the view. For example, height 400 and threshold
        // 600 give bounds from -100 to 500.
        if (height < threshold) {
            int marginH = (height - threshold) / 2;
            glowDrawable.setBounds(0, marginH, glowBottom, height - marginH);
        } else {
            glowDrawable.setBounds(0, 0, glowBottom, height);
        }
        glowDrawable.draw(canvas);

        edgeDrawable.setAlpha((int) (Math.max(0, Math.min(edgeAlpha, 1)) * 255f));
        final int edgeBottom = (int) (edgeWidth * edgeScale);
        if (height < threshold) {
            int marginH = (height - threshold) / 2;
            edgeDrawable.setBounds(0, marginH, edgeBottom, height - marginH);
        } else {
            edgeDrawable.setBounds(0, 0, edgeBottom, height);
        }
        edgeDrawable.draw(canvas);

        // Fading also ends as soon as both drawables have shrunk to zero width, before its timer
        // runs out.
        if (state == EDGE_STATE_FADING && glowBottom == 0 && edgeBottom == 0) {
            state = EDGE_STATE_IDLE;
        }

        return state != EDGE_STATE_IDLE;
    }

    /**
     * Return the bounds that the effect would occupy, in absolute parent coordinate
     *
     * @param start whether the effect is shifted left by its own width
     * @return Bounds of the effect should have
     */
    public Rect getBounds(boolean start) {
        bounds.set(0, 0, maxGlowWidth, height);
        // When start is true, the rectangle sits to the left of the origin.
        bounds.offset(originX - (start ? maxGlowWidth : 0), originY);
        return bounds;
    }

    /**
     * Update the current frame of the animation
     */
    private void update() {
        final long time = AnimationUtils.currentAnimationTimeMillis();
        // t is clamped to 1. duration is a float, so the division is not truncated.
        final float t = Math.min((time - startTime) / duration, 1.f);

        final float interp = interpolator.getInterpolation(t);

        edgeAlpha = startEdgeAlpha + (endEdgeAlpha - startEdgeAlpha) * interp;
        edgeScale = startEdgeScale + (endEdgeScale - startEdgeScale) * interp;
        glowAlpha = startGlowAlpha + (endGlowAlpha - startGlowAlpha) * interp;
        glowScale = startGlowScale + (endGlowScale - startGlowScale) * interp;

        // Each phase hands off from the current values, so the next animation begins without a
        // jump. ABSORB and PULL each fade to zero over 1000 ms, and FADING ends at IDLE.
        if (t >= 0.999f) {
            switch (state) {
                case EDGE_STATE_ABSORB:
                    state = EDGE_STATE_FADING;

                    startTime = AnimationUtils.currentAnimationTimeMillis();
                    duration = 1000;

                    startEdgeAlpha = edgeAlpha;

                    startEdgeScale = edgeScale;

                    startGlowAlpha = glowAlpha;
                    startGlowScale = glowScale;

                    endEdgeAlpha = 0;
                    endEdgeScale = 0;
                    endGlowAlpha = 0;
                    endGlowScale = 0;
                    break;
                case EDGE_STATE_PULL:
                    state = EDGE_STATE_RELEASE;

                    startTime = AnimationUtils.currentAnimationTimeMillis();
                    duration = 1000;

                    startEdgeAlpha = edgeAlpha;

                    startEdgeScale = edgeScale;

                    startGlowAlpha = glowAlpha;
                    startGlowScale = glowScale;

                    endEdgeAlpha = 0;
                    endEdgeScale = 0;
                    endGlowAlpha = 0;
                    endGlowScale = 0;
                    break;
                case EDGE_STATE_FADING:
                    state = EDGE_STATE_IDLE;
                    break;
                case EDGE_STATE_RELEASE:
                    final float linearPropotion = endGlowScale != 0 ? 1.f / (endGlowScale * endGlowScale) : Float.MAX_VALUE;
                    edgeScale = linearPropotion * (interp * (endEdgeScale - startEdgeScale)) + startEdgeScale;
                    state = EDGE_STATE_FADING;
                    break;
            }
        }
    }
}

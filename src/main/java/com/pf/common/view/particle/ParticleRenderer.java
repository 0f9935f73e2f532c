package com.pf.common.view.particle;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Handles particle updates and rendering.
 */
public interface ParticleRenderer extends ValueAnimator.AnimatorUpdateListener {

    /**
     * Called when {@link ParticleSystem} is ready to draw to canvas all particles.
     */
    void draw(Canvas canvas, Paint paint);

    /**
     * Called when {@link ParticleSystem} is resized.
     */
    void onResize(int width, int height);

    /**
     * Called when {@link ParticleRenderer} has animation is finished.
     */
    void onFinished();
}

package com.pf.common.view.particle;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Simple view for displaying particle animations rendered by {@link ParticleRenderer}s.
 */
public class ParticleView extends View {

    private final ParticleSystem particleSystem = new ParticleSystem();

    public ParticleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindInvalidator();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The cancel is posted to the compute thread, which cancels the animators and drops queued
        // work.
        particleSystem.cancelAll();
        super.onDetachedFromWindow();
    }

    /**
     * Redraws this view whenever the particle system produces a new frame.
     */
    private void bindInvalidator() {
        // postInvalidate may be called off the UI thread, so frames signalled on the compute
        // thread can request a redraw.
        particleSystem.setListener(ParticleSystem.FrameListener.ViewInvalidatorFactory.create(this));
    }

    /**
     * Notify ParticleSystem about view size changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        particleSystem.setSize(w, h);
    }

    /**
     * Render the particles to the canvas.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Renderers receive a null paint here.
        particleSystem.draw(canvas, null);
    }

}

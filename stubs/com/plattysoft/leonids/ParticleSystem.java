// Small working replacement for the Leonids particle library (com.plattysoft.leonids, not served by any
// registry): an emitter that shoots bitmap particles from the middle of a view, with random speed, angle, scale
// and spin, a constant acceleration and a fading life, drawn by one overlay view in the parent.
package com.plattysoft.leonids;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ParticleSystem {
    private static final long FRAME_MS = 33;

    private final Activity activity;
    private final int maxParticles;
    private final Bitmap bitmap;
    private final long timeToLive;
    private final Random random = new Random();
    private final List<Particle> particles = new ArrayList<>();

    private ViewGroup parent;
    private DrawingView drawingView;
    private float speedMin, speedMax;
    private int angleMin, angleMax;
    private float rotationSpeed;
    private float accelerationX, accelerationY;
    private float scaleMin = 1f, scaleMax = 1f;
    private int emitX, emitY;
    private int particlesPerSecond;
    private long lastFrame;
    private float pending;
    private boolean running;

    public ParticleSystem(Activity activity, int maxParticles, Bitmap bitmap, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.bitmap = bitmap;
        this.timeToLive = timeToLive;
        this.parent = (ViewGroup) activity.findViewById(android.R.id.content);
    }

    /**
     * Speeds in pixels per millisecond; angles in degrees, 0 pointing right and 90 down.
     */
    public ParticleSystem setSpeedModuleAndAngleRange(float speedMin, float speedMax, int minAngle, int maxAngle) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.angleMin = minAngle;
        this.angleMax = maxAngle;
        return this;
    }

    /**
     * Degrees per second.
     */
    public ParticleSystem setRotationSpeed(float rotationSpeed) {
        this.rotationSpeed = rotationSpeed;
        return this;
    }

    /**
     * Pixels per square millisecond, in the direction of the angle.
     */
    public ParticleSystem setAcceleration(float acceleration, int angle) {
        double rad = Math.toRadians(angle);
        accelerationX = (float) (acceleration * Math.cos(rad));
        accelerationY = (float) (acceleration * Math.sin(rad));
        return this;
    }

    public ParticleSystem setParentViewGroup(ViewGroup parent) {
        this.parent = parent;
        return this;
    }

    public ParticleSystem setScaleRange(float minScale, float maxScale) {
        scaleMin = minScale;
        scaleMax = maxScale;
        return this;
    }

    /**
     * Starts emitting from the middle of the emitter view, relative to the parent.
     */
    public void emit(View emitter, int particlesPerSecond) {
        int[] parentLoc = new int[2];
        int[] loc = new int[2];
        parent.getLocationInWindow(parentLoc);
        emitter.getLocationInWindow(loc);
        emitX = loc[0] - parentLoc[0] + emitter.getWidth() / 2;
        emitY = loc[1] - parentLoc[1] + emitter.getHeight() / 2;
        this.particlesPerSecond = particlesPerSecond;
        if (drawingView == null) {
            drawingView = new DrawingView(activity);
            parent.addView(drawingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        running = true;
        lastFrame = System.currentTimeMillis();
        drawingView.postDelayed(frame, FRAME_MS);
    }

    /**
     * Stops emitting and removes every particle.
     */
    public void cancel() {
        running = false;
        particles.clear();
        if (drawingView != null) {
            drawingView.removeCallbacks(frame);
            parent.removeView(drawingView);
            drawingView = null;
        }
    }


    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running || drawingView == null) {
                return;
            }
            long now = System.currentTimeMillis();
            long dt = now - lastFrame;
            lastFrame = now;
            pending += particlesPerSecond * dt / 1000f;
            while (pending >= 1f) {
                pending -= 1f;
                if (particles.size() < maxParticles) {
                    particles.add(new Particle());
                }
            }
            for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
                if (!it.next().update(dt)) {
                    it.remove();
                }
            }
            drawingView.invalidate();
            drawingView.postDelayed(this, FRAME_MS);
        }
    };

    private final class Particle {
        float x = emitX, y = emitY, vx, vy, rotation, scale;
        long age;

        Particle() {
            float speed = speedMin + random.nextFloat() * (speedMax - speedMin);
            double angle = Math.toRadians(angleMin + random.nextInt(Math.max(1, angleMax - angleMin + 1)));
            vx = (float) (speed * Math.cos(angle));
            vy = (float) (speed * Math.sin(angle));
            scale = scaleMin + random.nextFloat() * (scaleMax - scaleMin);
        }

        boolean update(long dt) {
            age += dt;
            vx += accelerationX * dt;
            vy += accelerationY * dt;
            x += vx * dt;
            y += vy * dt;
            rotation += rotationSpeed * dt / 1000f;
            return age < timeToLive;
        }
    }

    private final class DrawingView extends View {
        private final Matrix matrix = new Matrix();
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        DrawingView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Particle p : particles) {
                matrix.reset();
                matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
                matrix.postRotate(p.rotation);
                matrix.postScale(p.scale, p.scale);
                matrix.postTranslate(p.x, p.y);
                paint.setAlpha((int) (255 * (1f - (float) p.age / timeToLive)));
                canvas.drawBitmap(bitmap, matrix, paint);
            }
        }
    }
}

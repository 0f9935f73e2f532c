package com.pf.common.view.particle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Log;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs particle animations on a compute thread and draws them to a canvas.
 */
public final class ParticleSystem {

    /**
     * Will manage all particle animations which currently is in use.
     */
    private final Collection<ParticleAnimator> animators = new CopyOnWriteArrayList<>();

    /**
     * Particle container size.
     */
    private int width, height;

    /**
     * Handles cancel, end and resize messages on the compute thread.
     */
    private final Handler handler;

    /**
     * Whether a frame notification is already posted and not yet delivered.
     */
    private boolean updatePending;

    /**
     * Notified when a new frame is ready.
     */
    private FrameListener listener;

    /**
     * Notifies {@link FrameListener} about a change.
     */
    private final Runnable frameCallback = new Runnable() {
        @Override
        public void run() {
            // This is cleared before notifying, so the next animation update may post a new frame.
            updatePending = false;
            if (listener != null) {
                listener.onFrame(ParticleSystem.this);
            }
        }
    };

    /**
     * Holds the default compute thread, started on first use.
     */
    private static class ThreadHolder {

        /**
         * The thread is created and started when ThreadHolder is first loaded, on the first
         * getDefaultLooper call. It is never quit.
         */
        private static final HandlerThread thread = new HandlerThread("ParticleSystem");
        static {
            thread.start();
        }
    }

    /**
     * Using a separate thread for scheduling particle animators. Please, think carefully
     * before passing any thread to this class, because all animation calculations will be done there.
     */
    public ParticleSystem(Looper computeLooper) {
        ObjectUtils.requireNonNullWithMessage(computeLooper, "computeLooper == null");
        // The main looper is accepted; it is only logged.
        if (computeLooper == Looper.getMainLooper())
            Log.d("ParticleSystem", "Computing inside main thread may result in bad performance.");
        handler = new ComputeHandler(computeLooper);
    }

    /**
     * Default constructor will use {@link ThreadHolder#thread}.
     */
    public ParticleSystem() {
        this(getDefaultLooper());
    }

    public void setSize(int w, int h) {
        // An unchanged size sends nothing. A change is queued at the front, so renderers resize
        // before already queued messages run.
        if (width != w || height != h) {
            this.width = w;
            this.height = h;

            // notify particle renderers
            handler.sendMessageAtFrontOfQueue(handler.obtainMessage(MessageType.SIZE_CHANGED, width, height));
        }
    }

    public void setListener(FrameListener listener) {
        this.listener = listener;
    }

    public interface FrameListener {

        void onFrame(ParticleSystem particleSystem);

        final class ViewInvalidatorFactory {

            public static FrameListener create(final View view) {
                return new FrameListener() {
                    @Override
                    public void onFrame(ParticleSystem particleSystem) {
                        view.postInvalidate();
                    }
                };
            }
        }
    }

    public void draw(Canvas canvas, Paint paint) {
        // The list is copy-on-write, so the UI thread iterates a snapshot while the compute thread
        // adds or removes animators.
        for (ParticleAnimator animator : animators) {
            animator.renderer.draw(canvas, paint);
        }
    }

    /**
     * Stops all running particle animations.
     */
    public void cancelAll() {
        handler.sendEmptyMessage(MessageType.CANCEL);
    }

    /**
     * Removes all added to system particle animators and messages from {@link #handler}.
     */
    private void reset() {
        animators.clear();
        // This drops every queued message and post on the compute looper, including a pending
        // frameCallback and SIZE_CHANGED.
        handler.removeCallbacksAndMessages(null);
        updatePending = false;
    }

    public static Looper getDefaultLooper() {
        return ThreadHolder.thread.getLooper();
    }

    @SuppressLint("HandlerLeak")
    private class ComputeHandler extends Handler {

        public ComputeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageType.CANCEL:
                    // Iteration uses a snapshot, so removals from onAnimationEnd during cancel do
                    // not disturb the loop.
                    for (ParticleAnimator particle : animators) {
                        particle.animator.cancel();
                    }
                    reset();
                    break;
                case MessageType.END:
                    for (ParticleAnimator particle : animators) {
                        // end() jumps the animator to its final value and fires onAnimationEnd,
                        // like cancel.
                        particle.animator.end();
                    }
                    reset();
                    break;
                case MessageType.SIZE_CHANGED:
                    // arg1 and arg2 carry the width and height captured when the message was sent.
                    int width = msg.arg1;
                    int height = msg.arg2;
                    for (ParticleAnimator animator : animators) {
                        animator.renderer.onResize(width, height);
                    }
                    break;
            }
        }
    }

    private class ParticleAnimator extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener, Runnable {

        ParticleRenderer renderer;
        ValueAnimator animator;
        ParticleSystem system;
        @Override
        public void onAnimationEnd(Animator animation) {
            // The animator is removed before onFinished, so the renderer is no longer drawn once
            // it is told it finished.
            system.animators.remove(this);
            renderer.onFinished();
        }

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            renderer.onAnimationUpdate(animation);
            // At most one frameCallback is outstanding, so many updates per frame produce one
            // listener call.
            if (!system.updatePending) {
                system.handler.post(system.frameCallback);
                system.updatePending = true;
            }
        }

        @Override
        public void run() {
            // The animator is added only after start, so draw never sees an animator that was not
            // started.
            animator.start();
            system.animators.add(this);
        }
    }

    private static class MessageType {

        static final int CANCEL = 1;
        static final int END = 2;
        static final int SIZE_CHANGED = 3;

    }

}

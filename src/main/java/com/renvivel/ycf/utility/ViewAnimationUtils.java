/*
 * Builds and starts view fades and a pop-in effect. Fades use AlphaAnimation from the view
 * Animation framework and are started on the view directly, while the pop effect uses property
 * animators grouped in an AnimatorSet that the caller must start. The enum has no constants, so it
 * serves only as a holder for static helpers and the no-op listener classes.
 */
package com.renvivel.ycf.utility;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * View animation utilities.
 */
public enum ViewAnimationUtils {
    ;

    public static Animation createFadeInAnimation(long durationMillis) {
        final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(durationMillis);
        return fadeIn;
    }

    public static Animation createDefaultFadeOutAnimation() {
        return createFadeOutAnimation(200);
    }

    public static Animation createFadeOutAnimation(long durationMillis) {
        final AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(durationMillis);
        return fadeOut;
    }

    /**
     * Keyframes for the pop: the view scales from 1.3 to 1.5 and settles at 1.0 while alpha goes
     * from 0 to 1, all over one duration.
     */
    private static final float[] scaleValues = {1.3f, 1.5f, 1.0f};
    private static final float[] alphaValues = {0.0f, 1.0f};

    public static Animator createPopAnimator(View view, long duration) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", alphaValues);
        // Duration set on the AnimatorSet applies to every child animator, so alpha and scale
        // share it.
        AnimatorSet main = new AnimatorSet().setDuration(duration);

        AnimatorSet.Builder with = main.play(alpha);
        addScaleAnimations(with, view, scaleValues);

        return main;
    }

    /**
     * The same keyframes drive both axes, and chaining with() makes them start together with the
     * builder's animation.
     */
    public static void addScaleAnimations(AnimatorSet.Builder with, View view, float ...scaleValues) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", scaleValues);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", scaleValues);
        with.with(scaleX).with(scaleY);
    }

    @Deprecated
    public static class EmptyAnimatorListener implements Animator.AnimatorListener {
        @Override
        @Deprecated
        public void onAnimationStart(Animator animation) {

        }

        @Override
        @Deprecated
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        @Deprecated
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        @Deprecated
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * No-op listener to subclass when only some callbacks are needed.
     */
    public static class EmptyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    public static void showWithFade(View view, long duration) {
        view.setVisibility(View.VISIBLE);
        // Clearing first cancels any fade still running, so the new one starts from its own first
        // value.
        view.clearAnimation();
        view.startAnimation(createFadeInAnimation(duration));
    }

    public static void hideWithFade(View view, long duration) {
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();
        view.startAnimation(createFadeOutAnimation(duration));
    }



    public static void fadeIn(View view, int duration) { showWithFade(view, duration); }
    public static void fadeOut(View view, int duration) { hideWithFade(view, duration); }
}

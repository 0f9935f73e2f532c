/*
 * Animates a SeekBar's progress from its current value to a target through the "progress"
 * property; a null duration means 100 ms, and the listener is attached only when given.
 */
package com.renvivel.ycf.utility;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.widget.SeekBar;

public class SeekBarAnimationUtils {
    public static void animateProgress(SeekBar seekBar, int progress, Integer duration, Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", seekBar.getProgress(), progress);
        if (duration == null) {
            duration = 100;
        }
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.setDuration(duration);
        animator.start();
    }

}

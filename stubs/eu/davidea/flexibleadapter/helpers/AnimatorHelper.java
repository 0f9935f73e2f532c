// Stands in for the flexible-adapter library (eu.davidea): the served one is built for a newer JDK than this machine's 17.
package eu.davidea.flexibleadapter.helpers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import java.util.List;

/** Stand-in for the flexible-adapter library: the item animators holders ask for. */
public final class AnimatorHelper {
    private AnimatorHelper() {
    }

    /** Adds a fade-in of the view from the given alpha to 1. */
    public static void alphaAnimator(List<Animator> animators, View view, float alphaFrom) {
        view.setAlpha(alphaFrom);
        animators.add(ObjectAnimator.ofFloat(view, "alpha", alphaFrom, 1f));
    }
}

/*
 * Draws a nine-patch highlight around each rectangle collected through addRect, but only while a
 * highlight animation is running. playHighlight fades the view's alpha in over 500 ms, holds for
 * 750 ms, then fades out over 250 ms, 1.5 s in all. When the set ends or is cancelled the field is
 * cleared and the view redrawn, so onDraw stops painting. Callers add rectangles before calling
 * playHighlight.
 */
package com.renvivel.ycf.kernelctrl.collageComposer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.utility.ViewAnimationUtils;

import java.util.ArrayList;
import java.util.List;

public class CollageDateHighlightView extends View {
    private AnimatorSet animatorSet;
    private NinePatchDrawable highlightDrawable;
    private final List<Rect> rects = new ArrayList<>();

    public CollageDateHighlightView(Context context) {
        super(context);
        loadDrawable();
    }

    public CollageDateHighlightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadDrawable();
    }

    private void loadDrawable() {
        // In the layout editor preview the drawable stays null, and onDraw checks for that.
        if (!isInEditMode()) {
            this.highlightDrawable = (NinePatchDrawable) Globals.getDrawableCompat(R.drawable.scene_text_highlight);
        }
    }

    public void playHighlight() {
        invalidate();
        List<Animator> animatorList = new ArrayList<>();
        ValueAnimator alphaFadeIn = ObjectAnimator.ofFloat(this, "alpha", new float[]{0.0f, 1.0f});
        alphaFadeIn.setDuration(500);
        alphaFadeIn.setInterpolator(new LinearInterpolator());
        animatorList.add(alphaFadeIn);
        // A single-value animator changes nothing and acts as a 750 ms pause at full alpha between
        // the two fades.
        ValueAnimator delay = ValueAnimator.ofInt(new int[]{0});
        delay.setDuration(750);
        delay.setInterpolator(new LinearInterpolator());
        animatorList.add(delay);
        ValueAnimator alphaFadeOut = ObjectAnimator.ofFloat(this, "alpha", new float[]{1.0f, 0.0f});
        alphaFadeOut.setDuration(250);
        alphaFadeOut.setInterpolator(new LinearInterpolator());
        animatorList.add(alphaFadeOut);
        // Cancelling the old set fires its end listener, which nulls the field. This happens
        // before the new set is assigned, so the new set is not cleared by it.
        cancelAnimation();
        this.animatorSet = new AnimatorSet();
        this.animatorSet.playSequentially(animatorList);
        this.animatorSet.addListener(new ViewAnimationUtils.EmptyAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field makes the redraw below paint nothing, removing the highlight
                // after the fade-out.
                CollageDateHighlightView.this.animatorSet = null;
                CollageDateHighlightView.this.invalidate();
            }
        });
        this.animatorSet.start();
    }

    public void cancelAnimation() {
        if (this.animatorSet != null) {
            this.animatorSet.cancel();
            this.animatorSet = null;
        }
    }

    public void addRect(Rect rect) {
        this.rects.add(rect);
    }

    public void clearRects() {
        this.rects.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.animatorSet != null && this.highlightDrawable != null) {
            for (Rect rect : this.rects) {
                // Each rectangle grows by 3 px on every side, so (10,20,50,40) becomes
                // (7,17,53,43).
                this.highlightDrawable.setBounds(rect.left - 3, rect.top - 3, rect.right + 3, rect.bottom + 3);
                this.highlightDrawable.draw(canvas);
            }
        }
    }
}

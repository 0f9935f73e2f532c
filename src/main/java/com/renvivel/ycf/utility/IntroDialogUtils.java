/*
 * Builds and shows full-screen, see-through intro dialogs picked by IntroDialogType, and plays a
 * timed eye-blink tutorial animation inside them. showIntroDialog checks the activity, moves to
 * the UI thread, asks getDialogLayout for a layout and sets up a transparent full-screen Dialog.
 * It then hands the dialog to configureEyeBlinkOptions, which wires the option buttons and calls
 * playEyeBlinkAnimation for the two eye-blinking types. Two static maps link editor panels to
 * intro types, and intro types to string keys.
 */
package com.renvivel.ycf.utility;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.status.StatusManager.Panel;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.renvivel.ycf.kernelctrl.status.StatusManager.Panel.*;

public class IntroDialogUtils
{
    /**
     * One constant per intro or hint screen, used as the key for layout lookup and for both static
     * maps.
     */
    public static enum IntroDialogType
    {
        ANTI_SHINE, BLUSH, EYE_BAGS, EYE_ENLARGER, FACE_LIFT, FACE_RESHAPE_MANUAL, MAGIC_REMOVAL, PIMPLES, RED_EYE, SKIN_SMOOTHEN, SKIN_TONER, PRESET_EFFECT, PRESET_EDIT_MASK, PRESET_EFFECT_EDIT_INTRO_FORE, PRESET_EFFECT_EDIT_INTRO_BACK, PRESET_EDIT_MASK_ZOOM_INTRO, CONTOUR_FACE, CONTOUR_NOSE, SMILE, EYE_SPARKLE, SPRING, BRUSH, MAGIC_BRUSH, EYELID, SLIM, CUTOUT_MASK, BLUR_BRUSH, CAMERA_DETECT_HINT, CAMERA_WAVE_DETECT_HINT, CAMERA_EYE_BLINKING_HINT, CAMERA_EYE_BLINKING_OPTION_HINT, VIDEO_GESTURE_HINT, ADJUST_WB, ADJUST_TONE, ADJUST_SATURATION, ADJUST_HDR, ADJUST_VIGNETTE
    }

    /**
     * HashMap.put replaces any earlier value for the same key, so once this block has run
     * PANEL_EFFECT maps to PRESET_EFFECT_EDIT_INTRO_BACK and PANEL_EFFECT_EDIT maps to
     * PRESET_EDIT_MASK_ZOOM_INTRO.
     */
    private static final Map<Panel, IntroDialogType> panelIntroTypes = new HashMap<Panel, IntroDialogType>()
    {{
            put(PANEL_OIL_REMOVAL, IntroDialogType.ANTI_SHINE);
            put(PANEL_COMPLEXION, IntroDialogType.BLUSH);
            put(PANEL_EYE_BAG, IntroDialogType.EYE_BAGS);
            put(PANEL_ENLARGE_EYE, IntroDialogType.EYE_ENLARGER);
            put(PANEL_FACE_RESHAPE, IntroDialogType.FACE_LIFT);
            put(PANEL_FACE_RESHAPE_MANUAL, IntroDialogType.FACE_RESHAPE_MANUAL);
            put(PANEL_REMOVAL, IntroDialogType.MAGIC_REMOVAL);
            put(PANEL_PIMPLE, IntroDialogType.PIMPLES);
            put(PANEL_RED_EYE, IntroDialogType.RED_EYE);
            put(PANEL_SKIN_SMOOTHER, IntroDialogType.SKIN_SMOOTHEN);
            put(PANEL_SKIN_TONER, IntroDialogType.SKIN_TONER);
            put(PANEL_EFFECT, IntroDialogType.PRESET_EFFECT);
            put(PANEL_EFFECT_EDIT, IntroDialogType.PRESET_EDIT_MASK);
            put(PANEL_EFFECT, IntroDialogType.PRESET_EFFECT_EDIT_INTRO_FORE);
            put(PANEL_EFFECT, IntroDialogType.PRESET_EFFECT_EDIT_INTRO_BACK);
            put(PANEL_EFFECT_EDIT, IntroDialogType.PRESET_EDIT_MASK_ZOOM_INTRO);
            put(PANEL_CONTOUR_FACE, IntroDialogType.CONTOUR_FACE);
            put(PANEL_CONTOUR_NOSE, IntroDialogType.CONTOUR_NOSE);
            put(PANEL_SMILE, IntroDialogType.SMILE);
            put(PANEL_SPARKLE_EYE, IntroDialogType.EYE_SPARKLE);
            put(PANEL_SPRING, IntroDialogType.SPRING);
            put(PANEL_WB, IntroDialogType.ADJUST_WB);
            put(PANEL_TONE, IntroDialogType.ADJUST_TONE);
            put(PANEL_ST, IntroDialogType.ADJUST_SATURATION);
            put(PANEL_HDR, IntroDialogType.ADJUST_HDR);
            put(PANEL_VIGNETTE, IntroDialogType.ADJUST_VIGNETTE);
            put(PANEL_BRUSH, IntroDialogType.BRUSH);
            put(PANEL_MAGIC_BRUSH, IntroDialogType.MAGIC_BRUSH);
            put(PANEL_EYELID, IntroDialogType.EYELID);
            put(PANEL_SLIM, IntroDialogType.SLIM);
            put(PANEL_CUTOUT_MASK, IntroDialogType.CUTOUT_MASK);
        }
    };

    /**
     * Returns a layout resource id, where 0 means the type has no dialog. Only
     * CAMERA_EYE_BLINKING_HINT and CAMERA_EYE_BLINKING_OPTION_HINT return a real layout; every
     * other branch, including default, returns 0.
     */
    private static int getDialogLayout(IntroDialogType type)
    {
        switch (type)
        {
            case ANTI_SHINE:
            case BLUSH:
            case EYE_BAGS:
            case EYE_ENLARGER:
            case FACE_LIFT:
            case FACE_RESHAPE_MANUAL:
            case MAGIC_REMOVAL:
            case PIMPLES:
            case RED_EYE:
            case SKIN_SMOOTHEN:
            case SKIN_TONER:
            case PRESET_EFFECT:
            case PRESET_EDIT_MASK:
            case PRESET_EFFECT_EDIT_INTRO_FORE:
            case PRESET_EFFECT_EDIT_INTRO_BACK:
            case PRESET_EDIT_MASK_ZOOM_INTRO:
            case CONTOUR_FACE:
            case CONTOUR_NOSE:
            case SMILE:
            case EYE_SPARKLE:
            case SPRING:
            case ADJUST_WB:
            case ADJUST_TONE:
            case ADJUST_SATURATION:
            case ADJUST_HDR:
            case ADJUST_VIGNETTE:
            case BRUSH:
            case EYELID:
            case SLIM:
            case BLUR_BRUSH:
            case VIDEO_GESTURE_HINT:
                return 0;
            case MAGIC_BRUSH:
            case CUTOUT_MASK:
                return 0;
            case CAMERA_DETECT_HINT:
                return 0;
            case CAMERA_WAVE_DETECT_HINT:
                return 0;
            case CAMERA_EYE_BLINKING_HINT:
            case CAMERA_EYE_BLINKING_OPTION_HINT:
                return R.layout.camera_eye_blinking_hint;
            default:
                return 0;
        }
    }

    /**
     * Callers may be on any thread, because the real work is posted to the UI thread. cancelable
     * controls background taps, outside touches and the back key together. onTurnOn is only run by
     * the turn-on button of the option hint.
     */
    public static void showIntroDialog(final IntroDialogType type, final Activity activity, final Runnable onTurnOn, final DialogInterface.OnDismissListener onDismissListener, final boolean cancelable)
    {
        // A null activity gives no thread to post to, so the call logs and shows nothing.
        if (activity == null)
        {
            Log.e("BC_LOG", "activity is null");
            return;
        }

        // runOnUiThread runs the block at once when the caller is already on the UI thread, and
        // otherwise queues it.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked inside the posted block because the activity may begin finishing between
                // posting and running.
                if (activity.isFinishing())
                {
                    return;
                }

                final int dialogLayout = getDialogLayout(type);
                // With no layout the method returns before the dialog is built, so
                // onDismissListener is never called for that type.
                if (dialogLayout == 0)
                {
                    return;
                }

                final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);

                // A window feature must be requested before setContentView, so these two calls
                // must stay in this order.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(dialogLayout);

                // The layout may lack this view, hence the null check. When cancelable is false no
                // tap listener is set here.
                View viewDismiss = dialog.findViewById(R.id.DialogDismissBackground);
                if (viewDismiss != null && cancelable)
                {
                    viewDismiss.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            dialog.dismiss();
                        }
                    });
                }

                // This runs after setContentView because it looks up views in the layout. For the
                // option hint it sets its own background listener, so there a background tap
                // dismisses the dialog whatever cancelable is.
                configureEyeBlinkOptions(type, dialog, onTurnOn);

                // A transparent window background lets the translucent theme and the layout's own
                // background show through over the activity.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.setCanceledOnTouchOutside(cancelable);
                dialog.setCancelable(cancelable);
                // The listener fires on every dismissal path: background tap, back key, either
                // option button, or the end of the auto-playing hint animation.
                dialog.setOnDismissListener(onDismissListener);

                dialog.show();
            }
        });
    }

    /**
     * Does nothing for types other than the two eye-blinking ones. The dialog must already hold
     * the eye-blink layout, because the found views are used without null checks.
     */
    public static void configureEyeBlinkOptions(final IntroDialogType type, final Dialog dialog, final Runnable onTurnOn)
    {
        if (type == IntroDialogType.CAMERA_EYE_BLINKING_HINT || type == IntroDialogType.CAMERA_EYE_BLINKING_OPTION_HINT)
        {
            if (type == IntroDialogType.CAMERA_EYE_BLINKING_OPTION_HINT)
            {
                // Replaces any listener that showIntroDialog set on the background, so this
                // dismissal ignores cancelable and does not notify StatusManager.
                dialog.findViewById(R.id.DialogDismissBackground).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                });

                // Both option buttons dismiss first and then report the type to StatusManager with
                // false, so listeners hear of the choice after the dialog has closed.
                dialog.findViewById(R.id.NoThanksEyeBlinkBtn).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                        StatusManager.getInstance().notifyIntroDialog(false, type);
                    }
                });

                dialog.findViewById(R.id.TurnOnEyeBlinkBtn).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Order: dismiss, then notify, then run onTurnOn, which may be null and is
                        // then skipped.
                        dialog.dismiss();
                        StatusManager.getInstance().notifyIntroDialog(false, type);

                        if (onTurnOn != null)
                        {
                            onTurnOn.run();
                        }
                    }
                });

                // The option panel and its description text are shown only for the option variant,
                // and the plain hint keeps its layout defaults.
                dialog.findViewById(R.id.EyeBlinkOptions).setVisibility(View.VISIBLE);
                ((TextView) dialog.findViewById(R.id.eyeBlinkDescription)).setText(R.string.opening_tutorial_blink_assist_description);
            }

            // Both variants run the same animation; the type only decides whether it fades out and
            // dismisses itself at the end.
            playEyeBlinkAnimation(type, dialog);
        }
    }

    /**
     * Chains every step into one sequential AnimatorSet. Timeline for CAMERA_EYE_BLINKING_HINT:
     * 400 ms fade-in, a 500 ms delay then 100 ms bar move, 100 ms bar move back, 1000 ms
     * before-rect fade, 1000 ms after fade, then 1000 ms delay and 400 ms fade-out, about 4500 ms
     * in total before dismissal. The option variant stops after about 3100 ms and stays open.
     */
    private static void playEyeBlinkAnimation(IntroDialogType type, final Dialog dialog)
    {
        if (dialog == null)
        {
            return;
        }

        View viewDismiss = dialog.findViewById(R.id.DialogDismissBackground);
        final View blackWindowsUp = dialog.findViewById(R.id.blackWindowsUp);
        final View blackWindowsDown = dialog.findViewById(R.id.blackWindowsDown);
        View eyeBlinkBeforeRect = dialog.findViewById(R.id.eyeBlinkBeforeRect);
        final View eyeBlinkAfter = dialog.findViewById(R.id.eyeBlinkAfter);
        View eyeBlinkAfterRect = dialog.findViewById(R.id.eyeBlinkAfterRect);
        // The distance in pixels each black bar travels, from a dimension resource.
        float translateDistance = Globals.dimensionToPixels(R.dimen.t79dp);

        List<Animator> animatorList = new ArrayList<>();

        ObjectAnimator fadeInDismissBackgroundAnimator = ObjectAnimator.ofFloat(viewDismiss, View.ALPHA, 0, 1f);
        ObjectAnimator fadeOutDismissBackgroundAnimator = ObjectAnimator.ofFloat(viewDismiss, View.ALPHA, 1f, 0);

        // The first pair moves each bar from translateDistance away (below for the lower bar,
        // above for the upper) back to its laid-out position.
        ObjectAnimator downWindowAnimator1 = ObjectAnimator.ofPropertyValuesHolder(blackWindowsDown,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translateDistance, 0)
        );
        ObjectAnimator upWindowAnimator1 = ObjectAnimator.ofPropertyValuesHolder(blackWindowsUp,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -translateDistance, 0)
        );
        // With a single value, ObjectAnimator starts from the property's current value, so the
        // second pair moves the bars from wherever the first pair left them back out by
        // translateDistance.
        ObjectAnimator downWindowAnimator2 = ObjectAnimator.ofFloat(blackWindowsDown, View.TRANSLATION_Y, translateDistance);
        ObjectAnimator upWindowAnimator2 = ObjectAnimator.ofFloat(blackWindowsUp, View.TRANSLATION_Y, -translateDistance);

        fadeInDismissBackgroundAnimator.setDuration(400);
        fadeInDismissBackgroundAnimator.setInterpolator(new AccelerateInterpolator());
        animatorList.add(fadeInDismissBackgroundAnimator);

        // The 500 ms start delay counts inside the sequential chain, so this step takes 600 ms
        // after the fade-in ends.
        final AnimatorSet openEyeAnimatorSet = new AnimatorSet().setDuration(100);
        openEyeAnimatorSet.setInterpolator(new AccelerateInterpolator());
        openEyeAnimatorSet.playTogether(downWindowAnimator1, upWindowAnimator1);
        openEyeAnimatorSet.setStartDelay(500);
        openEyeAnimatorSet.addListener(new ViewAnimationUtils.EmptyAnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                super.onAnimationStart(animation);
                // Visibility is put off by the set's own start delay, so the bars appear 500 ms
                // after this set reports starting rather than at once.
                blackWindowsUp.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        blackWindowsUp.setVisibility(View.VISIBLE);
                        blackWindowsDown.setVisibility(View.VISIBLE);
                    }
                }, openEyeAnimatorSet.getStartDelay());
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // Hides the after image once the bars finish their first move; it comes back only
                // through the fade in showAfterRectAnimatorSet.
                eyeBlinkAfter.setAlpha(0);
            }
        });
        animatorList.add(openEyeAnimatorSet);

        final AnimatorSet closeEyeAnimatorSet = new AnimatorSet().setDuration(100);
        closeEyeAnimatorSet.setInterpolator(new DecelerateInterpolator());
        closeEyeAnimatorSet.playTogether(downWindowAnimator2, upWindowAnimator2);
        animatorList.add(closeEyeAnimatorSet);

        ObjectAnimator beforeRectAnimator = ObjectAnimator.ofPropertyValuesHolder(eyeBlinkBeforeRect,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1f)
        );
        AnimatorSet showBeforeRectAnimatorSet = new AnimatorSet().setDuration(1000);
        showBeforeRectAnimatorSet.setInterpolator(new DecelerateInterpolator());
        showBeforeRectAnimatorSet.play(beforeRectAnimator);
        animatorList.add(showBeforeRectAnimatorSet);

        ObjectAnimator afterAnimator = ObjectAnimator.ofPropertyValuesHolder(eyeBlinkAfter,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1f)
        );
        ObjectAnimator afterRectAnimator = ObjectAnimator.ofPropertyValuesHolder(eyeBlinkAfterRect,
                PropertyValuesHolder.ofFloat(View.ALPHA, 0, 1f)
        );
        AnimatorSet showAfterRectAnimatorSet = new AnimatorSet().setDuration(1000);
        showAfterRectAnimatorSet.setInterpolator(new DecelerateInterpolator());
        showAfterRectAnimatorSet.playTogether(afterAnimator, afterRectAnimator);
        animatorList.add(showAfterRectAnimatorSet);

        // Only the plain hint fades its background out again, after a further 1000 ms pause.
        if (type == IntroDialogType.CAMERA_EYE_BLINKING_HINT)
        {
            fadeOutDismissBackgroundAnimator.setDuration(400);
            fadeOutDismissBackgroundAnimator.setInterpolator(new AccelerateInterpolator());
            fadeOutDismissBackgroundAnimator.setStartDelay(1000);
            animatorList.add(fadeOutDismissBackgroundAnimator);
        }

        AnimatorSet eyeBlinkAnimatorSet = new AnimatorSet();
        // playSequentially runs the steps in list order, so the order of the add calls above is
        // the on-screen order.
        eyeBlinkAnimatorSet.playSequentially(animatorList);
        // Only the plain hint closes itself; the option variant waits for a tap on a button or on
        // the background.
        if (type == IntroDialogType.CAMERA_EYE_BLINKING_HINT)
        {
            eyeBlinkAnimatorSet.addListener(new ViewAnimationUtils.EmptyAnimatorListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    dialog.dismiss();
                }
            });
        }
        eyeBlinkAnimatorSet.start();
    }

    /**
     * Two types share HAS_SHOWN_INTRO_EFFECT_EDITOR, so marking either one as shown covers both.
     * Types not listed get null from get.
     */
    private static final Map<IntroDialogType, String> introShownKeys = new HashMap<IntroDialogType, String>()
    {{
            put(IntroDialogType.PRESET_EFFECT, "HAS_SHOWN_INTRO_PRESET_EFFECT");
            put(IntroDialogType.PRESET_EDIT_MASK, "HAS_SHOWN_INTRO_PRESET_EFFECT_EDIT");
            put(IntroDialogType.PRESET_EFFECT_EDIT_INTRO_FORE, "HAS_SHOWN_INTRO_EFFECT_EDITOR");
            put(IntroDialogType.PRESET_EFFECT_EDIT_INTRO_BACK, "HAS_SHOWN_INTRO_EFFECT_EDITOR");
            put(IntroDialogType.PRESET_EDIT_MASK_ZOOM_INTRO, "HAS_SHOWN_INTRO_EFFECT_ZOOM_EDITOR");
            put(IntroDialogType.BLUR_BRUSH, "HAS_SHOWN_INTRO_BLUR_BRUSH");

            put(IntroDialogType.CAMERA_DETECT_HINT, "HAS_SHOWN_DETECT_HINT");
            put(IntroDialogType.CAMERA_WAVE_DETECT_HINT, "HAS_SHOWN_WAVE_DETECT_HINT");
            put(IntroDialogType.CAMERA_EYE_BLINKING_HINT, "HAS_SHOWN_CAMERA_EYE_BLINKING_HINT");
            put(IntroDialogType.VIDEO_GESTURE_HINT, "HAS_SHOWN_VIDEO_GESTURE_HINT");

            put(IntroDialogType.ADJUST_WB, "HAS_SHOWN_INTRO_ADJUST_WB");
            put(IntroDialogType.ADJUST_TONE, "HAS_SHOWN_INTRO_ADJUST_TONE");
            put(IntroDialogType.ADJUST_SATURATION, "HAS_SHOWN_INTRO_ADJUST_SATURATION");
            put(IntroDialogType.ADJUST_HDR, "HAS_SHOWN_INTRO_ADJUST_HDR");
            put(IntroDialogType.ADJUST_VIGNETTE, "HAS_SHOWN_INTRO_ADJUST_VIGNETTE");
        }
    };
}

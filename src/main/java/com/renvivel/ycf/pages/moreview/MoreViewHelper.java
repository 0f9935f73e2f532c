/*
 * Static helpers shared by the download and notice screens. They convert progress fractions to
 * percentages, read and update new-badge state through the NetworkManager singleton, map
 * categories to badge views, and show or remove retry and waiting-cursor fragments inside a
 * container of a given activity. The dialog helpers keep the last shown retry and waiting
 * fragments in static fields so a later remove call can find them, which means only one of each is
 * tracked at a time. currentType records which activity type still needs a waiting-cursor removal;
 * setCurrentType sets it, and a successful removal clears it.
 */
package com.renvivel.ycf.pages.moreview;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.widgetpool.dialogs.RetryDialogFragment;
import com.renvivel.ycf.widgetpool.dialogs.WaitingCursorDialogFragment;

import java.io.File;
import java.util.Locale;

public class MoreViewHelper
{
    /**
     * Both parts are converted to float before dividing, and the result is truncated toward zero:
     * 1/3 gives 33.33 and then 33. A zero denominator gives Integer.MAX_VALUE for a positive
     * numerator and 0 for 0/0, since NaN casts to 0.
     */
    public static int progressPercent(final ImmutableFraction prog)
    {
        return (int) (Float.valueOf(prog.numerator()) * 100f / Float.valueOf(prog.denominator()));
    }

    public static boolean isDynamicNew(final NewBadgeState.DynamicBadgeName name, final long tid)
    {
        // All four badge helpers treat a missing NetworkManager singleton as nothing being new and
        // skip marking, instead of failing.
        final NetworkManager nm = NetworkManager.getInstance();
        if(nm == null) {
            return false;
        }
        return nm.getNewBadgeState().isDynamicNew(name, tid);
    }

    public static void markDynamicSeen(final NewBadgeState.DynamicBadgeName name, final long tid)
    {
        final NetworkManager nm = NetworkManager.getInstance();
        if(nm == null) {
            return;
        }
        final NewBadgeState newBadgeState = nm.getNewBadgeState();
        newBadgeState.markDynamicSeen(name, tid);
    }
    public static boolean isItemNew(final NewBadgeState.BadgeItemType itemType)
    {
        final NetworkManager nm = NetworkManager.getInstance();
        if(nm == null) {
            return false;
        }
        return nm.getNewBadgeState().isItemNew(itemType);
    }

    public static void markViewSeen(final NewBadgeState.BadgeViewType viewType)
    {
        final NetworkManager nm = NetworkManager.getInstance();
        if(nm == null) {
            return;
        }
        final NewBadgeState newBadgeState = nm.getNewBadgeState();
        newBadgeState.markViewSeen(viewType);
    }

    /**
     * Returns null for any category without a badge view, such as a fun sticker category, so
     * callers must handle null before passing the result on.
     */
    public static NewBadgeState.BadgeViewType getBadgeViewType(CategoryType categoryType)
    {
        NewBadgeState.BadgeViewType viewType = null;
        if (categoryType == CategoryType.FRAMES) {
            viewType = NewBadgeState.BadgeViewType.FrameView;
        }
        else if (categoryType == CategoryType.EFFECTS) {
            viewType = NewBadgeState.BadgeViewType.EffectView;
        }
        else if (categoryType == CategoryType.COLLAGES) {
            viewType = NewBadgeState.BadgeViewType.CollageView;
        }
        else if (categoryType == CategoryType.IMAGECHEFS) {
            viewType = NewBadgeState.BadgeViewType.ImageChefView;
        }
        else if (categoryType == CategoryType.BUBBLETEXT) {
            viewType = NewBadgeState.BadgeViewType.BubbleView;
        }

        return viewType;
    }

    public static void showIfNew(Activity currentActivity, final View view, NewBadgeState.BadgeItemType badgeItemType)
    {
        // The badge check runs on the calling thread, and only the visibility change is posted to
        // the UI thread. This method only ever makes the view visible; it never hides it.
        if (currentActivity != null && isItemNew(badgeItemType)) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private static RetryDialogFragment retryDialog;
    /**
     * Builds a new retry fragment on each call, stores it in the static field and replaces
     * whatever the container held. A null or empty message leaves the fragment's own default
     * message. Nothing is committed while the activity is finishing, and a failing commit is only
     * printed, so the field may then refer to a fragment that was never shown.
     */
    public static void showRetryDialog(Activity activity, View.OnClickListener retryListener, int retryDialogContainerId, String errorMessage)
    {
        if(activity != null) {
            retryDialog = new RetryDialogFragment();
            retryDialog.setRetryListener(retryListener);

            if(errorMessage != null && !errorMessage.isEmpty()) {
                retryDialog.setMessage(errorMessage);
            }

            final FragmentManager fragmentManager = activity.getFragmentManager();
            if(fragmentManager != null && !activity.isFinishing()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(
                        R.animator.panel_fade_in,
                        R.animator.panel_fade_out);
                fragmentTransaction.replace(retryDialogContainerId, retryDialog);
                try {
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The activity is looked up by type rather than passed in, so this does nothing if that
     * activity is not registered in Globals. The static reference is cleared only after a commit.
     */
    public static void removeRetryDialog(Globals.ActivityType activityType)
    {
        Activity activity = Globals.getInstance().getActivityByType(activityType);
        if(activity != null && retryDialog != null) {
            final FragmentManager fragmentManager = activity.getFragmentManager();
            if(fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(retryDialog);
                fragmentTransaction.commit();
                retryDialog = null;
            }
        };
    }

    private static Globals.ActivityType currentType = null;
    private static WaitingCursorDialogFragment waitingDialog;
    /**
     * Replaces the container's content with a fresh waiting fragment. The previous static
     * reference is overwritten, so only the latest fragment can be removed later.
     */
    public static void showWaitingCursor(Globals.ActivityType activityType, int waitingDialogContainerId)
    {
        Activity activity = Globals.getInstance().getActivityByType(activityType);
        if(activity != null) {

            waitingDialog = WaitingCursorDialogFragment.newInstance(false);

            FragmentManager fragmentManager = activity.getFragmentManager();

            if(fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(waitingDialogContainerId, waitingDialog);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Returns true only when the fragment was removed and committed, and in that case both static
     * fields are cleared. It returns false when the activity is not found, no waiting fragment is
     * tracked, or the commit throws; callers use that result to defer removal.
     */
    public static boolean removeWaitingCursor(Globals.ActivityType activityType)
    {
        Activity activity = Globals.getInstance().getActivityByType(activityType);
        boolean bSuccess = false;
        if(activity != null && waitingDialog != null) {
            final FragmentManager fragmentManager = activity.getFragmentManager();
            if(fragmentManager != null) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(waitingDialog);
                try {
                    fragmentTransaction.commit();
                    waitingDialog = null;
                    currentType = null;
                    bSuccess = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bSuccess;
    }

    public static void setCurrentType(Globals.ActivityType activityType)
    {
        currentType = activityType;
    }

    /**
     * Removes the waiting cursor only for the activity type registered through setCurrentType, for
     * example Notice after a failed removal. A null type or a different type does nothing.
     */
    public static void removeWaitingCursorIfCurrent(Globals.ActivityType activityType)
    {
        if(activityType == null) {
            return;
        }

        if(activityType == currentType) {
            if(removeWaitingCursor(activityType)) {
                currentType = null;
            }
        }
    }

    public static class ExtraUrls
    {
        public static final String FRAMES = "ycp://extra" + File.separator + "frames";
        public static final String PRESETS = "ycp://extra" + File.separator + "presets";
        public static final String COLLAGES = "ycp://extra" + File.separator + "collages";
        public static final String IMAGECHEFS = "ycp://extra" + File.separator + "imagechefs";
        public static final String BUBBLES = "ycp://extra" + File.separator + "bubbles";
        /**
         * Lower-cases the enum name with the default locale, so the suffix depends on the device
         * locale.
         */
        public static final String CLASSIC_COLLAGES = COLLAGES + File.separator
                + CollageType.CLASSIC.name().toLowerCase(Locale.getDefault());
        public final static String LOOKS = "ymk://extra" + File.separator + "LOOKS";
        public final static String EYE_SHADOWS = "ymk://extra" + File.separator + "EYE_SHADOWS";
        public final static String EYE_LINES = "ymk://extra" + File.separator + "EYE_LINES";
        public final static String EYE_LASHES = "ymk://extra" + File.separator + "EYE_LASHES";
    }

    /**
     * These three aliases and isBadgeNew only forward to progressPercent and isItemNew.
     */
    public static int toPercent(final ImmutableFraction prog) { return progressPercent(prog); }
    public static int toProgress(final ImmutableFraction prog) { return progressPercent(prog); }
    public static int getPercent(final ImmutableFraction prog) { return progressPercent(prog); }
    public static boolean isBadgeNew(final NewBadgeState.BadgeItemType itemType) { return isItemNew(itemType); }
}

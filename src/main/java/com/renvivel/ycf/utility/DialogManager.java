/*
 * Shows and hides in-activity dialogs by committing a fragment into a container view laid over the
 * activity's decor view, and keeps one current fragment plus showing, blocked and disabled flags.
 * Every instance show path ends in showFragment, which hands the fragment to StatusManager instead
 * when the status data is the current view. Every hide path ends in hideFragment, which removes
 * the current fragment, hides the container and resets the flags. The message-dialog setters
 * reconfigure whatever fragment showMessageDialog last created, so that call must come first. The
 * static helpers build standalone Dialogs and DialogFragments that touch no instance state, and a
 * face-scan animation is driven by its own stop and cancel flags.
 */
package com.renvivel.ycf.utility;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.renvivel.ycf.BaseActivity;
import com.renvivel.ycf.ConfigurableDialogFragment;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.compat.DeviceCompat;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.textbubble.utility.FontCatalog;
import com.renvivel.ycf.widgetpool.dialogs.FontDownloadDialogFragment;
import com.renvivel.ycf.widgetpool.dialogs.MessageDialog;
import com.renvivel.ycf.widgetpool.dialogs.MessageDialogFragment;
import com.renvivel.ycf.widgetpool.dialogs.ProgressDialogFragment;
import com.renvivel.ycf.widgetpool.dialogs.WaitingCursorDialogFragment;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.HtmlUtils;
import com.pf.common.utility.Log;

import java.util.Arrays;

import app.dialogs.AlertDialog;

/**
 * Instances hold per-manager dialog state, while the touch-mask fragment below is static and
 * shared by every instance.
 */
public final class DialogManager {
    private static final String TAG = "DialogManager";
    
    /**
     * Set by showBlockingMessage and cleared by its OK button. While true, hideFragment returns
     * early and showFragment refuses to replace a fragment that is showing.
     */
    private boolean blocked = false;
    /**
     * Set once showFragment passes its activity checks, and cleared at the end of hideFragment.
     * Together with blocked it decides whether a new show may replace the current one.
     */
    private boolean showing = false;
    /**
     * Read only by showConfigurableTimedMessage, showDelayedMessage and dismissUnlessDisabled.
     * Every other show and hide ignores it.
     */
    private boolean dialogsDisabled;
    /**
     * The fragment last committed by showFragment's direct path. The pending path through
     * StatusManager leaves it unchanged, and hideFragment nulls it after removing it.
     */
    private Fragment currentFragment;
    /**
     * Replaced on each showProgressFragment, even when the show itself returned early, so the
     * progress setters reach the newest instance.
     */
    private ProgressDialogFragment progressDialog;
    private StatusManager statusManager;
    /**
     * A new MessageDialog is stored here on every showConfirmDialog.
     */
    private MessageDialog confirmDialog;
    /**
     * Set by showMessageDialog and never cleared by a hide. The setter and show*Dialog methods
     * below do nothing while it is null.
     */
    private MessageDialogFragment messageDialog;
    /**
     * Set by stopFaceScan and reset by startFaceScan. The animation listener reads it at each
     * repeat to cancel there.
     */
    private boolean stopRequested;
    /**
     * Becomes true after the scan animation's first repeat. stopFaceScan cancels immediately only
     * once this is set.
     */
    private boolean animationRepeated;
    /**
     * Replaced by startFaceScan and setCancelCallback, and invoked by stopFaceScan and
     * cancelAnimation.
     */
    private Cancellable cancelCallback;
    /**
     * One instance shared for the process. Each showDeleteModeTouchMask reconfigures it, so anchor
     * and listener from an earlier call are overwritten.
     */
    private static TouchMaskDialogFragment touchMaskDialog = new TouchMaskDialogFragment();
    
    
    /**
     * True from an animated showFragment until the next hideFragment that gets past its early
     * returns.
     */
    private boolean customAnimating;
    
    public DialogManager() {
        statusManager = StatusManager.getInstance();
    }
    
    /**
     * The cast throws if ctx is not an Activity, while a null ctx passes the cast and is skipped
     * by the check below.
     */
    public void removeMaskContainer(Context ctx) {
        Activity activity = (Activity) ctx;

        if (activity != null) {
            View mask = activity.findViewById(R.id.maskContainer);
            
            if (mask != null) {
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
                
                // Removes the mask from the content frame, then removes the content frame from the
                // decor view. Any failure in either step is swallowed.
                try {
                    content.removeView(mask);                    
                    decor.removeView(content);
                }
                catch (Exception ex) {
                    // ignore
                }
                
                // Runs whether or not the removals above succeeded, so the mask is hidden even
                // when it could not be detached.
                mask.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Commits the fragment into a shared container over the activity. If StatusManager's data is
     * the same object as the current view, it only hands the fragment on and returns. In that case
     * showing and currentFragment stay as they were.
     */
    public void showFragment(Fragment f, Context safeContext, boolean bTranslucent, boolean bAnimate) {
        if ((statusManager.getData() != null) && (statusManager.getData() == Globals.getInstance().getCurrentView())) {
            try {
                Activity activity = (Activity) safeContext;
                statusManager.setPendingFragment(f, activity, bTranslucent);
            }
            catch (Exception ex) {
                Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[show] ", "Exception: ", ex)));
            }
            return;
        }
        
        // Stops only when a blocking message is both shown and blocked. Otherwise a show while
        // another fragment is up replaces it in the same container.
        if (!this.showing || !this.blocked) {                
            Activity activity = (Activity)safeContext;

            // Returns without touching any state for a null, destroyed or stopped activity.
            // Skipping a stopped activity keeps commit() from running after its state is saved,
            // where commit() would throw.
            if ((activity == null) || ((activity instanceof BaseActivity) && ((BaseActivity)activity).isActivityDestroyed()) || 
                    ((activity instanceof BaseActivity) && ((BaseActivity)activity).isActivityStopped()))
                return;
            
            // Set before the transaction, so hideFragment can undo it even if the fragment never
            // attaches.
            this.showing = true;
            currentFragment = f;
            
            final RelativeLayout layout;
            {
                // Try search-for-exists-and-reuse first.
                RelativeLayout foundLayout = (RelativeLayout) activity.findViewById(R.id.dialogContainer);
                // The container is created once per activity view tree and reused by every later
                // show, so its id must stay unique in that tree.
                if (foundLayout != null) {
                    layout = foundLayout;
                } else {
                    // If not found, create it.
                    FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
                    FrameLayout contentView = (FrameLayout) activity.findViewById(android.R.id.content);
                    
                    // The outer layout fills the decor view. The inner container takes the size of
                    // the visible display frame and aligns to the bottom. For example, when the
                    // visible frame is shorter than the decor view because of system bars, the
                    // dialog area sits flush with the bottom edge.
                    final RelativeLayout mainContainer = new RelativeLayout(Globals.getInstance().getApplicationContext());
                    Rect rect = new Rect();
                    contentView.getWindowVisibleDisplayFrame(rect);
                    final RelativeLayout dialogContainer = new RelativeLayout(Globals.getInstance().getApplicationContext());
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rect.width(), rect.height());
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    
                    decorView.addView(mainContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    mainContainer.addView(dialogContainer, params);
                    
                    layout = dialogContainer;
                    
                    layout.setId(R.id.dialogContainer);
                    
                    // A clickable view consumes touches, so taps on the backdrop do not reach the
                    // activity views beneath it.
                    layout.setClickable(true);
                }
            }
            
            // Runs on reused containers too, so each show sets the backdrop again rather than
            // inheriting the previous one.
            if (bTranslucent)
                layout.setBackgroundColor(Color.TRANSPARENT);
            else
                layout.setBackgroundResource(R.color.dialog_background);
            
            FragmentTransaction transaction = ((Activity) safeContext).getFragmentManager().beginTransaction();
            
            if (bAnimate) {
                transaction.setCustomAnimations(R.animator.panel_fade_in, R.animator.panel_fade_out);
                this.customAnimating = true;
            }
            
            // replace drops whatever fragment is in the container. That is why a second show needs
            // no explicit hide first.
            transaction.replace(R.id.dialogContainer, f);
            transaction.commit();
            
            // The commit is asynchronous, so the container becomes visible now while the
            // fragment's view is attached later.
            layout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Hide/Dismiss dialog, it removes all fragment and hide the container
     * 
     * @param safeContext context from outside
     */
    public void hideDialog(Context safeContext) {
        // Logs and returns on a null context, and logs instead of throwing when the context is not
        // an Activity.
        if (safeContext == null) {
            Log.e(TAG, Joiner.on("").useForNull("null")
                    .join(Arrays.asList("[hide] ", "activityContext == null")));
            return;
        }

        try {
            this.hideFragment((Activity) safeContext);
        } catch (ClassCastException e) {
            Log.e(TAG, Joiner.on("").useForNull("null")
                    .join(Arrays.asList("[hide] ",
                            "can't cast activityContext to Activity")));
        }
    }    
    
    public void hideFragment(Activity safeActivity) {
        // Returns after logging when the status data is null, leaving showing, currentFragment and
        // the container as they are.
        Object curView = this.statusManager.getData();
        
        if (curView == null) {
            Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("[hide] ", "curView == null")));
            return;
        }
        else if (curView.equals(Globals.getInstance().getCurrentView())) {
            // While the status data is the current view, StatusManager releases the fragment at its
            // next commit, and the local state is left untouched.
            this.statusManager.releaseFragment(this.currentFragment, safeActivity);
            return;
        }
        else if (this.blocked || ((safeActivity != null) && ((safeActivity instanceof BaseActivity)
                && ((BaseActivity) safeActivity).isActivityDestroyed()) || ((safeActivity instanceof BaseActivity) && ((BaseActivity) safeActivity).isActivityStopped())))
            return;
            
        // Activity.isFinishing() is checked on its own below.
        boolean isDestroyed = safeActivity instanceof BaseActivity ? ((BaseActivity) safeActivity).isActivityDestroyed() : false;
        View container = null;
        
        container = safeActivity.findViewById(R.id.dialogContainer);
        
        // Removes the fragment and hides the container only when there is something to remove and
        // the activity can still take a transaction. Otherwise currentFragment is kept for a later
        // hide.
        if (this.currentFragment != null && container != null && ! safeActivity.isFinishing() && ! isDestroyed) {
            FragmentTransaction transaction = safeActivity.getFragmentManager().beginTransaction();
            
            transaction.remove(this.currentFragment);
            transaction.commit();
            
            this.currentFragment = null;
            
            container.setVisibility(View.GONE);
        }
            
        // These are reset even when nothing was removed above, so a following showFragment is not
        // held back.
        this.customAnimating = false;
        this.showing = false;
    }

    public void showProgressFragment(Context context, String title, String message) {
        // Kept in a field so that setDialogProgress and setProgressCancelEnabled can reach it later.
        // Each call replaces the reference.
        progressDialog = new ProgressDialogFragment();

        this.showFragment(progressDialog, context, false, false);

        // Set after showFragment on the same object, so they apply whether it was committed
        // directly or handed to StatusManager.
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
    }

    public void showTimedMessage(Context context, String message, long duration) {
        // Always translucent, using the full variant and showing the cursor icon.
        this.showConfigurableTimedMessage(context, message, duration, true, false, true);
    }

    public void showConfigurableTimedMessage(Context ctx, String message, long duration, boolean bTranslucent, boolean lite, boolean bShowAnimationCursor) {
        // Returns silently while dialogs are disabled, so the caller's later hide finds nothing
        // new.
        if (dialogsDisabled)
            return;

        WaitingCursorDialogFragment f = WaitingCursorDialogFragment.newInstance(lite);

        // Fields are set directly before the show, so the fragment has them when it is created.
        f.message = message;
        f.delayMillis = duration;
        f.showCursorIcon = bShowAnimationCursor;

        this.showFragment(f, ctx, bTranslucent, false);
    }
    
    public void showQuickMessage(Context ctx) {
        // A lite, translucent waiting cursor that appears after a 500 ms delay and has no message.
        this.showDelayedMessage(ctx, 500);
    }
    
    public void showDelayedMessage(Context ctx, long millis) {
        if (dialogsDisabled)
            return;
        
        // The lite variant without a message. Only the delay is configured.
        WaitingCursorDialogFragment fragment = WaitingCursorDialogFragment.newInstance(true);
        
        fragment.delayMillis = millis;
        
        this.showFragment(fragment, ctx, true, false);
    }
    
    public void showMessageDialog(Context ctx) {
        // Translucent and animated. Its buttons, listener and message come afterwards from the
        // setters below.
        messageDialog = new MessageDialogFragment();
        this.showFragment(messageDialog, ctx, true, true);
    }
    
    public void setPositiveListener(MessageDialogFragment.MessageDialogListener mdl) {
        // Does nothing until showMessageDialog has been called.
        if (messageDialog != null)
            messageDialog.setListener(mdl);
    }
    
    public void setButtonConfig(MessageDialogFragment.MessageDialogParams params) {
        if (messageDialog != null)
            messageDialog.applyParams(params);
    }
    
    public void setMessageImage(Drawable icon, String message) {
        if (messageDialog != null)
            messageDialog.setMessage(icon, message);
    }

    public void showSpringDialog(Context ctx, boolean bMax) {
        // Only reconfigures a message dialog already created by showMessageDialog and never shows
        // one itself. bMax selects between the two spring message strings.
        if (messageDialog != null) {
            String message = bMax ? ctx.getString(R.string.spring_max) : ctx.getString(R.string.spring_min);
            MessageDialogFragment.MessageDialogParams params = new MessageDialogFragment.MessageDialogParams(true, false, true, false, ctx.getString(R.string.dialog_Ok), null);
            
            messageDialog.applyParams(params);
            messageDialog.setMessage(MessageDialogFragment.IconHolder.icon, message);
        }
    }
    
    public void showFileNotFoundDialog(Context ctx) {
        if (messageDialog != null) {
            String message = ctx.getString(R.string.Message_Dialog_File_Not_Found);
            // The OK text is passed in both button-text slots.
            MessageDialogFragment.MessageDialogParams params = new MessageDialogFragment.MessageDialogParams(true, false, true, false, ctx.getString(R.string.dialog_Ok), ctx.getString(R.string.dialog_Ok));
            
            messageDialog.applyParams(params);
            messageDialog.setMessage(MessageDialogFragment.IconHolder.icon, message);
        }
    }
    
    public void showFillInfoDialog(Context ctx) {
        if (messageDialog != null) {
            String message = ctx.getString(R.string.CAF_Message_Info);
            // The same OK and Cancel configuration as showLargeMaskInfoDialog. Only the message
            // string differs.
            MessageDialogFragment.MessageDialogParams params = new MessageDialogFragment.MessageDialogParams(true, true, true, true, ctx.getString(R.string.dialog_Ok), ctx.getString(R.string.dialog_Cancel));
            
            messageDialog.applyParams(params);
            messageDialog.setMessage(MessageDialogFragment.IconHolder.icon, message);
        }
    }

    public void showLargeMaskInfoDialog(Context ctx) {
        if (messageDialog != null) {
            String message = ctx.getString(R.string.CAF_Message_Info_Mask_Large);
            MessageDialogFragment.MessageDialogParams params = new MessageDialogFragment.MessageDialogParams(true, true, true, true, ctx.getString(R.string.dialog_Ok), ctx.getString(R.string.dialog_Cancel));
            
            messageDialog.applyParams(params);
            messageDialog.setMessage(MessageDialogFragment.IconHolder.icon, message);
        }
    }
    
    /**
     * Maps errorMesg to a message. For example, "Out Of Memory" gives the error-occurred text
     * followed by the out-of-memory text, and "Mask Full" gives only the mask-full text. Null or
     * any other value keeps the generic fill-failed message.
     */
    public void showFillFailedDialog(Context ctx, String errorMesg) {
        if (messageDialog != null) {
            String message = ctx.getString(R.string.CAF_Message_Info_Fill_Failed);
            
            // Error codes reported by the content-aware fill
            if ("Invalid Argument".equals(errorMesg))
                message = ctx.getString(R.string.CAF_Message_Info_An_Error_Occur) + ctx.getString(R.string.CAF_Message_Info_Invalid_Argument);
            else if ("Out Of Memory".equals(errorMesg)) 
                message = ctx.getString(R.string.CAF_Message_Info_An_Error_Occur) + ctx.getString(R.string.CAF_Message_Info_Out_Of_Memory);
            else if ("Mask Empty".equals(errorMesg))
                message = ctx.getString(R.string.CAF_Message_Info_Mask_Empty);
            else if ("Mask Full".equals(errorMesg))
                message = ctx.getString(R.string.CAF_Message_Info_Mask_Full);
            
            MessageDialogFragment.MessageDialogParams params = new MessageDialogFragment.MessageDialogParams(true, false, true, false, ctx.getString(R.string.dialog_Ok), null);
            
            messageDialog.applyParams(params);
            messageDialog.setMessage(MessageDialogFragment.IconHolder.icon, message);
        }
    }

    public void showUpdateDialog(final Activity safeActivity, String message) {
        // Shows only while the foreground flag is set and the activity is alive. Devices before
        // KitKat get the unsupported-OS dialog instead, and the flag is left unchanged.
        if (Globals.getInstance().isActivityForeground && ActivityChecker.of(safeActivity).isAlive()) {
            if (!DeviceCompat.isKitKatOrLater()) {
                DeviceCompat.showUnsupportedOsDialog(safeActivity);
                return;
            }
            
            // Cleared before showing, so further calls show nothing until other code sets the flag
            // true again.
            Globals.getInstance().isActivityForeground = false;
            
            this.showMessageDialog(safeActivity);
            MessageDialogFragment.MessageDialogParams params = new MessageDialogFragment.MessageDialogParams(true, true, true, true, safeActivity.getString(R.string.common_update), safeActivity.getString(R.string.common_Cancel));
            messageDialog.applyParams(params);
            messageDialog.setMessage(MessageDialogFragment.IconHolder.icon, message);
            messageDialog.setListener(new MessageDialogFragment.MessageDialogListener() {
                @Override
                public void onPositiveClick() {
                    // Opens the store first and then closes the dialog. Cancel only closes it.
                    StoreUtils.openInStore(safeActivity);
                    closeDialog(safeActivity);
                }

                @Override
                public void onNegativeClick() {
                    closeDialog(safeActivity);
                }
            });
        }
    }
    
    public void dismissCurrent(Context context) {
        this.hideDialog(context);
    }
    
    /**
     * The only dismiss here that honours dialogsDisabled.
     */
    public void dismissUnlessDisabled(Context context) {
        if (dialogsDisabled)
            return;
        
        this.hideDialog(context);
    }
    
    public void closeDialog(Context context) {
        this.hideDialog(context);
    }
    
    public void showRemovalDialog(Context ctx) {
        // A null context is ignored. Otherwise a progress fragment is shown with the removal title
        // and message.
        if (ctx != null)
            this.showProgressFragment(ctx, ctx.getString(R.string.Removal_Title), ctx.getString(R.string.Removal_Filling_Message));
    }
    
    public void dismissOverlay(Context context) {
        this.hideDialog(context);
    }
    
    public void setDialogProgress(int progress) {
        // Goes to the newest progress fragment, and does nothing before the first
        // showProgressFragment.
        if (progressDialog != null)
            progressDialog.setProgress(progress);
    }

    /**
     * Adds the face-detector overlay to parent and runs the scan-line animation on it.
     * completeCallback runs when the animation ends. Each call resets the stop flags and replaces
     * cancelCallback, so only the latest scan can be stopped.
     */
    public void startFaceScan(Context safeContext, ViewGroup parent, final Callback completeCallback) {
        stopRequested = false;
        animationRepeated = false;

        final Animation scanAnimation = AnimationUtils.loadAnimation(safeContext, R.anim.scan_top_to_bottom);
        
        LayoutInflater layoutInflater = (LayoutInflater) safeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false so that the explicit addView below attaches it using
        // parent's layout params.
        final View faceDetectorView = layoutInflater.inflate(R.layout.face_detector, parent, false);
        final View scanLine = faceDetectorView.findViewById(R.id.faceDetectorScanLine);

        parent.addView(faceDetectorView);
        scanAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                animationRepeated = true;
                
                // A stop requested earlier takes effect at a repeat boundary. The pass that is
                // running finishes its sweep first.
                if (stopRequested) {
                    scanAnimation.cancel();
                }
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                hideScanView();
            }

            private void hideScanView() {
                // The overlay is made invisible, not removed, so parent keeps one more child after
                // each scan.
                faceDetectorView.setVisibility(View.INVISIBLE);
                completeCallback.onComplete();
            }
        });
        
        cancelCallback = new Cancellable() {
            @Override
            public void cancel() {
                scanAnimation.cancel();
            }
        };

        // Posted to the parent's queue so the animation starts after the view just added has been
        // laid out.
        parent.post(new Runnable() {
            @Override
            public void run() {
                scanLine.startAnimation(scanAnimation);
            }
        });
    }
    
    /**
     * With bCanceled true after at least one repeat, the scan is cancelled now. Otherwise it stops
     * at its next repeat. For example, stopFaceScan(true) during the first pass waits for that
     * pass to end.
     */
    public void stopFaceScan(boolean bCanceled) {
        this.stopRequested = true;
        
        if (bCanceled && this.animationRepeated)
            cancelCallback.cancel();
    }
    
    public void setCancelCallback(Cancellable cancelCallback) {
        this.cancelCallback = cancelCallback;
    }
    
    public void cancelAnimation() {
        if (this.cancelCallback != null)
            this.cancelCallback.cancel();
    }
    
    /** The activity that the dialogs now go over: a dialog left over another activity is taken down. */
    public void setHostActivity(Activity activity) {
        // Hides through the fragment's own activity, so its container is removed there even though
        // the caller has moved on.
        if (currentFragment != null && currentFragment.getActivity() != null && currentFragment.getActivity() != activity) {
            hideFragment(currentFragment.getActivity());
        }
    }

    /** A new media (uri, media id; none to start afresh) is opened in activity: no dialog from before stays over it. */
    public void openMedia(Activity activity, Uri uri, long mediaId) {
        // Goes through hideFragment, so the same early returns apply: null or current-view status
        // data, a blocked dialog, or a stopped activity.
        hideFragment(activity);
    }

    public boolean isShowing() {
        return this.showing;
    }
    
    public void setDialogsDisabled(boolean value) {
        this.dialogsDisabled = value;
    }

    /**
     * Does nothing before the first showProgressFragment.
     */
    public void setProgressCancelEnabled(Boolean enabled) {
        if (progressDialog != null)
            progressDialog.setCancelEnabled(enabled);
    }
    
    public interface Callback {
        void onComplete();
    }
    
    public interface Cancellable {
        void cancel();
    }
    
    public static void showDialogFragment(FragmentManager fm, final DialogFragment dlgFragment, final String dialogTag) {
        showDialogFragmentWithAnim(fm, dlgFragment, dialogTag, false);
    }
    
    
    /**
     * Returns when fm is null or, from API 17 on, already destroyed, because no transaction can
     * run then.
     */
    @SuppressLint("NewApi")
    public static void showDialogFragmentWithAnim(FragmentManager fm, final DialogFragment dlgFragment, final String dialogTag, boolean bAnimate) {
        if (fm == null)
            return;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && fm.isDestroyed())
            return;
        
        FragmentTransaction transaction = fm.beginTransaction();
        // A fragment already under the same tag is removed in the same transaction, so only one
        // dialog per tag is added by this method.
        Fragment prev = fm.findFragmentByTag(dialogTag);
        if (prev != null) {
            transaction.remove(prev);
        }
        // On the back stack, a back press undoes the whole transaction.
        transaction.addToBackStack(null);
        // Custom animations apply only to operations added after this call, so only the add done
        // by show() is animated, not the remove above.
        if (bAnimate)
            transaction.setCustomAnimations(R.animator.panel_fade_in, R.animator.panel_fade_out);
        
        if (dlgFragment != null) {
            try {
                // show() adds and commits the transaction. An IllegalStateException, such as one
                // thrown after state is saved, is logged and the dialog is not shown.
                dlgFragment.show(transaction, dialogTag);
            } catch (IllegalStateException exception) {
                Log.e(TAG, exception.getMessage());
            }
        }
    }        
    
    public static void showDeleteModeTouchMask(FragmentManager fm, View anchor, ConfigurableDialogFragment.SimpleDismissListener listener) {
        // The shared instance's anchor and listener are replaced before each show.
        touchMaskDialog.setAnchorView(anchor);
        touchMaskDialog.setOnDismissListener(listener);
        showDialogFragment(fm, touchMaskDialog, "DeleteModeTouchMask");
    }
    
    public static void dismissTouchMask() {
        // Always acts on the one shared instance, whichever caller showed it.
        if (touchMaskDialog != null)
            touchMaskDialog.dismiss();
    }
    
    public void showFontDownloadDialog(FragmentManager fm, FontCatalog.FontItem font, FontDownloadDialogFragment.FontDownloadListener downloader) {
        // A new fragment each call. The fixed tag makes showDialogFragment remove any earlier font
        // dialog first.
        FontDownloadDialogFragment fontDlg = new FontDownloadDialogFragment();
        
        fontDlg.setListener(downloader);
        fontDlg.setFontInfo(font);
        showDialogFragment(fm, fontDlg, "TextBubbleFontDownloadDialog");
    }
    
    public void showMessage(final Context ctx, final int msgID, final Runnable onOK) {
        // Resolves msgID with ctx, then shows a single-OK message.
        this.showOkMessage(ctx, ctx.getString(msgID), onOK);
    }
    
    public void showOkMessage(final Context ctx, final String message, final Runnable onOK) {
        // The single OK button is passed in the cancel slot: the OK text and first action are null,
        // and onOK runs from the second listener.
        this.showConfirmDialog(ctx, message, null, null, 0, ctx.getString(R.string.dialog_Ok), onOK, R.color.dialog_ok_color);
    }
    
    public void showBlockingMessage(final Context ctx, final String message, final Runnable onOK) {
        // This sets blocked before showing, so the message cannot be hidden through hideFragment
        // until its OK button clears it.
        blocked = true;
        // The wrapper clears blocked before closeDialog. Otherwise hideFragment would return early
        // and the message would stay up.
        this.showOkMessage(ctx, message, new Runnable() {
            @Override
            public void run() {
                blocked = false;
                closeDialog(ctx);
                
                if (onOK != null)
                    onOK.run();
            }
        });
    }
    
    public void showTwoButtonMessage(final Context ctx, final int msgID, 
            final int okTextID, final Runnable onOK, final int cancelTextID, final Runnable onCancel) {
        // The cancel slot gets the ok color resource and the OK slot passes 0 as its color.
        this.showConfirmDialog(ctx, ctx.getString(msgID), ctx.getString(okTextID), onOK, 0, ctx.getString(cancelTextID), onCancel, R.color.dialog_ok_color);
    }

    /**
     * Each call creates a new MessageDialog, shows it translucent and animated, then configures
     * it. Both buttons close the dialog before running their Runnable, so a Runnable that shows
     * another dialog does so after this one is hidden.
     */
    public void showConfirmDialog(final Context ctx, String message, String okText, final Runnable onOK, final int okTextColorResId, String onCancelText, final Runnable onCancel, final int cancelTextCorlorResId) {
        confirmDialog = new MessageDialog();
        this.showFragment(confirmDialog, ctx, true, true);
        
        confirmDialog.configure(ctx, message, okText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(ctx);
                
                if (onOK != null)
                    onOK.run();
            }
        }, okTextColorResId, onCancelText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog(ctx);
                
                if (onCancel != null)
                    onCancel.run();
            }
        }, cancelTextCorlorResId);
    }
    
    /**
     * Builds a standalone full-screen Dialog that this manager does not track. validator is called
     * without a null check, so it must be given whenever okButton is non-null.
     */
    public static void showHintInputDialog(final Context context, String text, final int maxLines, final String okButton, 
            final InputValidator validator) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.hint_input_text_dialog_bottom);
        
        final EditText inputEditText = (EditText) dialog.findViewById(R.id.inputEditText);
        inputEditText.setText(text);
        
        final View btnOk = dialog.findViewById(R.id.dialogButtonText1);
        // The OK button starts hidden. okButton only decides whether it becomes visible, and its
        // text is not set from okButton here.
        if (btnOk != null) {
            btnOk.setVisibility(View.GONE);
            
            if (okButton != null) {
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String input = inputEditText.getText().toString();
                        // The dialog closes only when validator returns true. Otherwise it stays
                        // open with the input as typed.
                        if (validator.validate(input)) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        }
        
        View cancelButton = dialog.findViewById(R.id.dialogButtonText2);
        if (cancelButton != null) {
            // Cancel is always shown and only dismisses, with no callback.
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            });
        }
        
        // For example, maxLines 3 gives a multi-line field where Enter inserts a new line.
        // maxLines 1 or less gives a single-line field where Enter or Done clicks OK.
        if (maxLines > 1) {
            inputEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
            inputEditText.setMaxLines(maxLines);
            inputEditText.setSingleLine(false);
        }
        else {
            inputEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
            inputEditText.setMaxLines(maxLines);
            inputEditText.setSingleLine(true);
            
            
            inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Enter or Done is consumed even when okButton was null. With no listener set
                    // on the OK button, its click then does nothing.
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                            (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (btnOk != null) {
                            btnOk.performClick();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        
        // Taps on the background view dismiss the dialog, like a tap outside.
        View dismissBackground = dialog.findViewById(R.id.DialogDismissBackground);
        if (dismissBackground != null) {
            dismissBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });          
        }
        
        // The window is full screen and transparent with no enter or exit animation, and the
        // keyboard is requested visible as soon as it opens.
        dialog.getWindow().setWindowAnimations(0); // No Animation
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(null);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();     
    }
    
    public static void showInputDialog(final Context context, String boundText, String text, final String cancelButton, final Runnable onCancel,
            String okButton, final InputValidator validator) {
         // Always cancellable by touching outside or pressing back, with no dismiss listener.
         buildInputDialog(context, boundText, text, cancelButton, onCancel, okButton, validator, true, null);
    }
    
    /**
     * Builds a titled input dialog whose buttons appear only when their labels are given.
     * dismissOnTouchOutside governs both touching outside and back-key cancel, and
     * onDismissListener runs on every dismissal.
     */
    private static void buildInputDialog(final Context context, String boundText, String text, final String cancelButton, final Runnable onCancel,
            String okButton, final InputValidator validator, boolean dismissOnTouchOutside, final DialogInterface.OnDismissListener onDismissListener) {
        if (context == null) {
            Log.e(TAG, "context is null");
            return;
        }
        
        final Dialog dialog = new Dialog(context);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.hint_input_text_dialog);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.hintTextView);
        
        // boundText is formatted by HtmlUtils and rendered as HTML. A null boundText hides the
        // title view.
        if (boundText != null)
            titleTextView.setText(Html.fromHtml(HtmlUtils.formatHtml(boundText)));
        else
            titleTextView.setVisibility(View.GONE);
        
        EditText inputEditText = (EditText) dialog.findViewById(R.id.inputEditText);
        inputEditText.setText(text);
        
        // True when at least one label is missing. The button that remains then gets the
        // single-button background. For example, a cancel label with a null okButton shows only
        // Cancel, styled as a lone button.
        final boolean noButton = (cancelButton == null) || (okButton == null);
        
        TextView btnCancel = (TextView) dialog.findViewById(R.id.dialogButtonText2);
        if (btnCancel != null) {
            btnCancel.setVisibility(View.GONE);
            
            if (cancelButton != null) {
                btnCancel.setText(cancelButton);
                btnCancel.setVisibility(View.VISIBLE);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // onCancel runs before the dismissal, so it still sees the dialog showing.
                        if (onCancel != null)
                            onCancel.run();
                        
                        dialog.dismiss();
                    }
                });
                
                if (noButton)
                    btnCancel.setBackgroundResource(R.drawable.dialog_button_one);
            }
        }
        
        final TextView btnOk = (TextView) dialog.findViewById(R.id.dialogButtonText1);
        if (btnOk != null) {
            btnOk.setVisibility(View.GONE);
            
            if (okButton != null) {
                btnOk.setText(okButton);
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        String input = inputEditText.getText().toString();
                        // validator must be non-null whenever okButton is, since it is called
                        // without a check. Returning false keeps the dialog open.
                        if (validator.validate(input)) {
                            dialog.dismiss();
                        }
                    }
                });
                
                if (noButton)
                    btnOk.setBackgroundResource(R.drawable.dialog_button_one);
            }
        }
        
        // Unlike showHintInputDialog, Enter or Done clicks OK in every case, whatever the line
        // settings.
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if (btnOk != null) {
                        btnOk.performClick();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        
        DisplayMetrics dm = new DisplayMetrics();
        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The window width is the full display width in pixels, and the height stays as the window
        // had it.
        dialog.getWindow().getAttributes().width = dm.widthPixels;
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        
        dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
        dialog.setCancelable(dismissOnTouchOutside);
        dialog.setOnDismissListener(onDismissListener);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();     
    }    
    
    /**
     * Builds a full-screen translucent upgrade dialog on the UI thread. forceUpgrade keeps it up:
     * the upgrade button then does not dismiss it, the close button is not made visible, and back
     * does not cancel it. Before KitKat nothing is shown at all.
     */
    public static void showUpgradeDialog(final Activity activity, final Runnable onUpgrade, final String title, final String desc, final String upgradeButton, final boolean forceUpgrade) {
        if (activity == null || !ActivityChecker.of(activity).isAlive()) {
            Log.e(TAG, "activity is null, finishing or destroyed!!!");
            return;
        }
        
        if (DeviceCompat.isKitKatOrLater()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_upgrade_hint);
                    TextView text = (TextView) dialog.findViewById(R.id.ycp_upgrade_title);
                    // Each text view is optional in the layout. A missing one is skipped rather
                    // than failing.
                    if (text != null) {
                        text.setText(title);
                    }
                    text = (TextView) dialog.findViewById(R.id.ycp_upgrade_desc);
                    if (text != null) {
                        text.setText(desc);
                    }
                    text = (TextView) dialog.findViewById(R.id.ycp_dialog_update_now);
                    if (text != null) {
                        text.setText(upgradeButton);
                        // With onUpgrade null, the upgrade button gets its label but no click
                        // listener.
                        if (onUpgrade != null) {
                            text.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onUpgrade.run();
                                    if (!forceUpgrade)
                                        dialog.dismiss();
                                }
                            });
                        }
                    }
                    
                    View closeButton = (View) dialog.findViewById(R.id.top_bar_btn_close);
                    if(!forceUpgrade && closeButton != null){
                        closeButton.setVisibility(View.VISIBLE);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {                                
                                dialog.dismiss();
                            }
                        });                        
                    }
                    
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    
                    // Touching outside never cancels. Back cancels only when the upgrade is not
                    // forced.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(!forceUpgrade);
                    dialog.show();
                   
                }
                
            });
        }
    }
    

    public static void showUploadError(Activity activity){
        // An untitled alert with one OK button that has no listener, so tapping it only closes the
        // alert.
        new AlertDialog.AndroidStyleBuilder(activity)
        .applyNoTitleStyle()
        .
        setPositiveButton(R.string.dialog_Ok, null)
        .
        setMessageRes(R.string.share_upload_error)
        .
        show();
    }

    /**
     * Decides whether an input dialog's OK closes it. Returning false leaves the dialog open so
     * the input can be corrected.
     */
    public interface InputValidator {
        
        /**
         * return if you want to close the dialog
         */
        boolean validate(String input);
    }


    // Other names that callers use for the members above.
    public void showBusyIndicator(Context ctx) { showQuickMessage(ctx); }
    /**
     * Same as showTimedMessage: translucent, not lite, with the cursor icon.
     */
    public void showBusyIndicator(Context ctx, String message, long duration) { showTimedMessage(ctx, message, duration); }
    public void hideBusyIndicator(Context ctx) { hideDialog(ctx); }
    public void showBusy(Context ctx) { showQuickMessage(ctx); }
    public void showBusy(Context ctx, String message, long duration) { showTimedMessage(ctx, message, duration); }
    public void hideBusy(Context ctx) { hideDialog(ctx); }
    public void showLoading(Context ctx) { showQuickMessage(ctx); }
    public void hideLoading(Context ctx) { hideDialog(ctx); }
    public void showProgress(Context ctx, String message, long duration) { showTimedMessage(ctx, message, duration); }
    public void hideProgress(Context ctx) { hideDialog(ctx); }
    public void showProgressDialog(Context ctx) { showQuickMessage(ctx); }
    public void dismissProgressDialog(Context ctx) { hideDialog(ctx); }
    public void dismissAll(Context ctx) { hideDialog(ctx); }
    /**
     * Goes straight to hideFragment, skipping hideDialog's null-context and cast handling.
     */
    public void detach(Activity activity) { hideFragment(activity); }
    public void clearFragment(Activity activity) { hideFragment(activity); }
    /**
     * bTranslucent is unboxed on the call, so a null value throws.
     */
    public void replaceFragment(Fragment f, Activity activity, Boolean bTranslucent, boolean bAnimate) { showFragment(f, activity, bTranslucent, bAnimate); }
    public void showRefreshMessage(Context ctx) { showMessageDialog(ctx); }
    /**
     * true disables the timed and delayed waiting-cursor shows and dismissUnlessDisabled.
     */
    public void setBusyLocked(boolean value) { setDialogsDisabled(value); }
    /**
     * Inverted: setEnabled(false) disables dialogs.
     */
    public void setEnabled(boolean enabled) { setDialogsDisabled(!enabled); }
    public void cancel() { cancelAnimation(); }
    public void showErrorDialog(Context ctx, String message, Runnable onOK) { showOkMessage(ctx, message, onOK); }
    public void showMessage(Context ctx, String message) { showOkMessage(ctx, message, null); }
    public void showConfirm(Context ctx, int msgID, int okTextID, Runnable onOK, int cancelTextID, Runnable onCancel) { showTwoButtonMessage(ctx, msgID, okTextID, onOK, cancelTextID, onCancel); }
    public void showDialog(Context ctx, int msgID, int okTextID, Runnable onOK, int cancelTextID, Runnable onCancel) { showTwoButtonMessage(ctx, msgID, okTextID, onOK, cancelTextID, onCancel); }
    public void showErrorDialog(Context ctx, int msgID, int okTextID, Runnable onOK, int cancelTextID, Runnable onCancel) { showTwoButtonMessage(ctx, msgID, okTextID, onOK, cancelTextID, onCancel); }
    public void showRetryDialog(Context ctx, int msgID, int okTextID, Runnable onOK, int cancelTextID, Runnable onCancel) { showTwoButtonMessage(ctx, msgID, okTextID, onOK, cancelTextID, onCancel); }
    public void setMessageDialogListener(MessageDialogFragment.MessageDialogListener mdl) { setPositiveListener(mdl); }
    /**
     * Shows the shared touch mask under the fixed tag, as showDeleteModeTouchMask does.
     */
    public static void show(FragmentManager fm, View anchor, ConfigurableDialogFragment.SimpleDismissListener listener) { showDeleteModeTouchMask(fm, anchor, listener); }
    public static void dismiss() { dismissTouchMask(); }
    /**
     * Same as dismiss(): only the shared touch mask is dismissed, and no instance state is reset.
     */
    public static void reset() { dismissTouchMask(); }
}

/*
 * Base activity that hands its lifecycle callbacks to a Support object, which other activities can
 * embed as well since it only needs an Activity reference. Support tracks a paused flag, a queue
 * of work deferred while paused, a reference-counted busy dialog, and two Rx subjects that report
 * destruction and the first window focus after each resume. Support hooks run after the platform
 * method on create, start, resume and state save, and before it on pause, stop and destroy.
 */
package com.renvivel.ycf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.torletro.uma.UMA;
import com.facebook.appevents.AppEventsLogger;
import com.renvivel.ycf.activity.SplashActivity;
import com.renvivel.ycf.clflurry.CLFlurryAgentHelper;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.compat.BusyViewSession;
import com.renvivel.ycf.consultation.ConsultationModeUnit;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.StorageMonitor;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;
import com.pf.common.utility.RunnableQueue;

import app.dialogs.AlertDialog;
import app.dialogs.BackInterceptor;
import app.dialogs.BusyIndicatorDialog;

import java.io.File;
import java.util.EnumSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Observable;
import rx.subjects.PublishSubject;

public class NewBaseActivity extends ActivityHelper implements ActivityDestroyable
{
    /**
     * Created with the instance, before onCreate, so Support's constructor (which calls
     * Globals.initSdks) runs for every activity object.
     */
    private final Support support = new Support(this);

    @Override
    public final void onBackPressed()
    {
        // Final so subclasses customise handleBackPress instead; handling runs only when the
        // throttle's tryAcquire with a 100 ms window returns false.
        if (!getThrottle().tryAcquire(100L, TimeUnit.MILLISECONDS, (View) null))
        {
            handleBackPress();
        }
    }

    public void handleBackPress()
    {
        // When isBackPressDebounced returns true the default back behaviour is skipped; see
        // Support.isBackPressDebounced for when that happens.
        if (!support.isBackPressDebounced())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        support.onCreate2(savedInstanceState);

        // Runs after Support has registered the activity with Globals.
        SplashActivity.restartIfNeeded(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        support.onStart2();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        support.onResume2();
    }

    @Override
    protected void onPause()
    {
        support.onPause2();

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        support.onSaveInstanceState2(outState);
    }

    @Override
    protected void onStop()
    {
        support.onStop2();

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        support.onDestroy2();

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The platform handler runs only when Support does not claim the result; the base Support
        // always returns false, so super runs unless onActivityResult2 is overridden.
        if (!support.onActivityResult2(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    @Deprecated
    public boolean isDestroyedCompat()
    {
        return support.isDestroyedCompat();
    }

    @Deprecated
    public boolean isPaused()
    {
        return support.isPaused();
    }

    /**
     * Returns true when the runnable ran at once, false when it was queued for the next resume.
     */
    public final boolean runOrQueue(Runnable runnable)
    {
        return support.runOrQueue(runnable);
    }

    @Override
    public BusySession showBusyIndicator()
    {
        return support.showBusyIndicator();
    }

    @Override
    public BusySession showBusyIndicator(long delayMs, int messageResId)
    {
        return support.showBusyIndicator(delayMs, messageResId);
    }

    @Override
    public ClickThrottle getThrottle()
    {
        return support.getThrottle();
    }

    /** The completable will be marked as complete when the Activity is destroyed. */
    public Completable getDestroyCompletable()
    {
        return support.getDestroyCompletable();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        support.onWindowFocusChanged2(hasFocus);
    }

    /**
     * Emits the activity when its window gains focus after a resume.
     */
    public Observable<Activity> getResumeObservable()
    {
        return support.getResumeObservable();
    }

    /**
     * Reusable lifecycle helper; an activity that owns one must forward each callback to the
     * matching ...2 method, as NewBaseActivity does, because paused state, queued work, Globals
     * registration and the subjects are only updated there.
     */
    public static class Support implements ActivityDestroyable, StorageMonitor.MediaEjectListener
    {
        private final Activity activity;

        private boolean paused;
        private boolean stateSaved;

        protected final ClickThrottle throttle = new ClickThrottle();

        private BusyIndicatorDialog busyDialog;
        /**
         * Number of open BusyHandles sharing busyDialog; the dialog is dismissed when this falls
         * back to zero.
         */
        private int busyCount;

        /**
         * A concurrent queue, so runnables can be added from any thread; it is drained on resume.
         */
        private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
        private final PublishSubject<Activity> destroySubject = PublishSubject.create();

        @Deprecated private boolean destroyed;

        @Deprecated private Runnable finishRunnable;

        /**
         * Records that a resume happened; consumed by the next focus gain, which then emits on
         * resumeSubject.
         */
        private final Set<OnShowState> showStates = EnumSet.noneOf(OnShowState.class);

        private final PublishSubject<Activity> resumeSubject = PublishSubject.create();

        public Support(Activity activity)
        {
            // Rejects a null activity; every Support construction also calls Globals.initSdks().
            this.activity = ObjectUtils.requireNonNull(activity);
            Globals.initSdks();
        }

        public void onCreate2(Bundle savedInstanceState)
        {
            BaseActivity.initActivity(activity);

            Globals.registerActivity(activity);

            // createFinishRunnable also stores the runnable in finishRunnable so onDestroy2 can
            // remove it from the Globals queue; when run it finishes the activity unless it is
            // already finishing.
            Runnable runnable = createFinishRunnable();
            if (runnable != null)
            {
                Globals.queueRunnable(runnable);
            }
        }

        public void onStart2()
        {
            CLFlurryAgentHelper.startSession();
        }

        public void onResume2()
        {
            // Cleared here and set again in onSaveInstanceState2, so it is true only between a
            // state save and the next resume.
            stateSaved = false;

            StorageMonitor.getInstance().setListener(this);

            logAppActivation(true);
            // The paused flag is cleared before draining, so a runOrQueue call made by a drained
            // runnable runs immediately instead of being queued again.
            setPaused(false);

            drainQueue(pendingRunnables);

            String errorMessage = getStorageErrorMessage();
            // An empty string means storage is mounted; otherwise a fatal dialog is shown and the
            // resume is not recorded, so no resume event is emitted.
            if (!errorMessage.isEmpty())
            {
                showFatalError(errorMessage);
            } else {
                ConsultationModeUnit.showExpiredDialog(activity);

                showStates.clear();
                showStates.add(OnShowState.RESUME);
            }
        }

        public void onPause2()
        {
            // The storage listener is held only while resumed, so this Support does not receive
            // media ejects while paused.
            StorageMonitor.getInstance().setListener(null);

            logAppActivation(false);
            setPaused(true);
        }

        public void onSaveInstanceState2(Bundle outState)
        {
            long imageId = StatusManager.getInstance().getImageId();
            // Saves the current StatusManager image id in the bundle under the key
            // "StatusManager:image.id".
            outState.putLong("StatusManager:image.id", imageId);
            stateSaved = true;
        }

        public void onStop2()
        {
            CLFlurryAgentHelper.endSession();
        }

        public void onDestroy2()
        {
            // Below API 17 this field is what isDestroyedCompat reports.
            destroyed = true;

            Globals.unregisterActivity(activity);

            if (finishRunnable != null)
            {
                Globals.removeQueuedRunnable(finishRunnable);
                finishRunnable = null;
            }

            // Completing both subjects signals completion to current subscribers; PublishSubject
            // subscribers that arrive afterwards receive only the completion.
            destroySubject.onCompleted();

            resumeSubject.onCompleted();
        }

        public boolean onActivityResult2(int requestCode, int resultCode, Intent data)
        {
            // do nothing
            return false;
        }

        @Deprecated
        private Runnable createFinishRunnable()
        {
            return finishRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (!activity.isFinishing())
                    {
                        activity.finish();
                    }
                }
            };
        }

        @Override
        @Deprecated
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public boolean isDestroyedCompat()
        {
            // API 17 and later ask the platform; older versions fall back to the flag set in
            // onDestroy2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                return activity.isDestroyed();
            } else {
                return destroyed;
            }
        }

        @Deprecated
        public boolean isPaused()
        {
            return paused;
        }

        private void setPaused(boolean paused)
        {
            this.paused = paused;
        }

        /** Runs the runnable if the activity is not in paused state. */
        public boolean runOrQueue(Runnable runnable)
        {
            boolean ran;
            // The flag starts false, so a runnable passed before the first onResume runs
            // immediately rather than being queued.
            if (isPaused())
            {
                pendingRunnables.add(runnable);
                ran = false;
            } else {
                runnable.run();
                ran = true;
            }
            return ran;
        }

        @Override
        public void onMediaEject(Uri uri)
        {
            if (uri != null)
            {
                String externalStoragePath = uri.getPath();
                if (externalStoragePath != null)
                {
                    final File externalNow = Environment.getExternalStorageDirectory();
                    // Fatal when the ejected path matches the current external storage directory,
                    // ignoring case, or when no external directory is available; ejects of other
                    // volumes are ignored.
                    if (externalNow == null || externalStoragePath.equalsIgnoreCase(externalNow.getAbsolutePath()))
                    {
                        Log.d("BaseActivity", "ExternalStorage: " + externalStoragePath + " unavailable!");
                        showFatalError(activity.getString(R.string.common_error_no_external_storage));
                    }
                }
            }
        }

        public final IllegalStateException newBusyStateException(String message)
        {
            return new IllegalStateException(message + " busyCount:" + busyCount + " hasDialog:" + (busyDialog != null));
        }

        @Override
        public BusySession showBusyIndicator()
        {
            // Defaults: 1500 ms delay before the dialog appears, message resource 0, no minimum
            // display time.
            return showBusyIndicator(1500, 0);
        }

        @Override
        public BusySession showBusyIndicator(long delayMs, int messageResId)
        {
            return showBusyIndicator(delayMs, messageResId, 0);
        }

        public BusySession showBusyIndicator(long delayMs, int messageResId, long minDurationMs)
        {
            newBusyStateException("showBusyIndicator");

            // Only the first concurrent request builds the dialog and resets the click throttle;
            // later requests reuse it.
            if (!hasBusyIndicator())
            {
                getThrottle().reset();
                busyDialog = new BusyIndicatorDialog.Builder(activity)
                    .setDelay(delayMs)
                    .setMinDuration(minDurationMs)
                    .buildAndShow();
            }
            // Every request overwrites the message, so the most recent caller's message is shown.
            busyDialog.setMessage(messageResId);

            // Example: two calls give busyCount 2; closing the first handle leaves the dialog up
            // at 1, and closing the second brings it to 0 and dismisses it.
            busyCount++;
            return new BusyHandle();
        }

        public Completable getDestroyCompletable()
        {
            return destroySubject.toCompletable();
        }

        public Observable<Activity> getResumeObservable()
        {
            return resumeSubject;
        }

        private enum OnShowState
        {
            RESUME,
            WINDOW_FOCUS_GAIN,
        }

        public void onWindowFocusChanged2(boolean hasFocus)
        {
            if (hasFocus)
            {
                // Emits only for the first focus gain after a successful resume; focus regained
                // without a new resume, such as after a dialog closes, emits nothing.
                if (showStates.contains(OnShowState.RESUME))
                {
                    showStates.clear();
                    resumeSubject.onNext(activity);
                }
            }
        }

        private class BusyHandle implements BusyViewSession
        {
            boolean closed;
            @Override
            public void close()
            {
                // The closed flag makes close idempotent, so each handle decrements busyCount at
                // most once.
                if (!closed)
                {
                    hideBusyIndicator();
                    closed = true;
                }
            }

            @Override
            public void attachView(View view)
            {
                if (!closed)
                {
                    busyDialog.setCustomView(view);
                }
            }

            @Override
            public void attachViews(Iterable<View> views)
            {
                if (!closed)
                {
                    busyDialog.setBarrierViews(views);
                }
            }

            @Override
            public void showCustomLayout(int layoutResId)
            {
                if (!closed)
                {
                    busyDialog.setCustomLayout(layoutResId);
                }
            }

            @Override
            public void attachDialog(BackInterceptor backInterceptor)
            {
                busyDialog.setBackInterceptor(backInterceptor);
            }
        }

        private void hideBusyIndicator()
        {
            newBusyStateException("hideBusyIndicator");

            // Without a dialog the count is left alone, so a close after dismissal cannot push it
            // below zero.
            if (hasBusyIndicator())
            {
                busyCount--;
                if (busyCount == 0)
                {
                    // A failed dismiss is only logged; the field is still cleared so the next
                    // request builds a new dialog.
                    try
                    {
                        busyDialog.dismiss();
                    }
                    catch (Throwable e)
                    {
                        Log.d("BaseActivity", "hideBusyIndicator", e);
                    }
                    busyDialog = null;
                }
            }
        }

        private boolean hasBusyIndicator()
        {
            return busyDialog != null;
        }

        private final RunnableQueue backPressDebouncer = new RunnableQueue();

        public final boolean isBackPressDebounced()
        {
            // A call while inactive activates the debouncer and returns true, suppressing that
            // back press; calls while it is active return false and let back proceed.
            if (backPressDebouncer.isActive())
            {
                return false;
            } else {
                backPressDebouncer.activate();
            }
            return true;
        }

        @Override
        public ClickThrottle getThrottle()
        {
            return throttle;
        }

        private void showFatalError(final String message)
        {
            // Posted with runOnUiThread so callers on any thread can show the dialog.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Pending Globals work runs and the activity finishes before the
                                // fatal log and the process kill, which ends the app.
                                Globals.runPendingAndClearView();
                                activity.finish();

                                UMA.logFatal("fatal:" + message);

                                // Terminate the process after the fatal error.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        })
                        .show();
                }
            });
        }

        private String getStorageErrorMessage()
        {
            if (!Globals.isExternalStorageMounted())
            {
                // Returns a non-empty message only when external storage is unmounted; onResume2
                // treats an empty string as no error.
                return activity.getString(R.string.common_error_no_external_storage);
            }
            return "";
        }

        private static void logAppActivation(boolean activate)
        {
            final boolean isDebugBuild = Globals.isDebuggable();
            if (!isDebugBuild)
            {
                Globals globals = Globals.getInstance();
                String appId = null;
                if (appId != null && !appId.isEmpty())
                {
                    if (activate)
                    {
                        AppEventsLogger.activateApp(globals, appId);
                    } else {
                        AppEventsLogger.deactivateApp(globals, appId);
                    }
                }
            }
        }
    }
}

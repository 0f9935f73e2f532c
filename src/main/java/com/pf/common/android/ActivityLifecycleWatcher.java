/*
 * Passes one activity's resume, pause and destroy events to hooks that subclasses can override. It
 * picks that activity out of the application-wide lifecycle callbacks. The constructor registers
 * with the application at once. The destroy event unregisters before calling onDestroyed, so
 * nothing reaches the watcher afterward. The other callbacks are final and empty, so subclasses
 * can't hook them.
 */
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Hears the lifecycle of one activity; subclasses override the steps they need. It stops
 * listening once the activity is destroyed.
 */
public abstract class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks {
    private final Activity activity;

    public ActivityLifecycleWatcher(Activity activity) {
        this.activity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    protected void onResumed() {
    }

    protected void onPaused() {
    }

    protected void onDestroyed() {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Compared by reference, because every activity in the application reports to this
        // listener.
        if (activity == this.activity) {
            onResumed();
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        if (activity == this.activity) {
            onPaused();
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        if (activity == this.activity) {
            // Unregistering first means the application stops calling this watcher before the
            // subclass's cleanup runs.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            onDestroyed();
        }
    }
}

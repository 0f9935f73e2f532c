package com.renvivel.ycf.base;

import android.app.Activity;

/**
 * Like Lifecycle, a hook of the performance monitor: this build keeps no activity timings, so a
 * report has no effect.
 */
public final class ActivityTracker {
    public void onActivityPaused(Activity activity) {
    }
}

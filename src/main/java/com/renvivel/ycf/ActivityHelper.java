/*
 * Static helpers shared by activities: one runs queued work until the queue is empty, the other
 * reports whether an activity is destroyed, preferring an ActivityDestroyable activity's own
 * answer.
 */
package com.renvivel.ycf;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import java.util.Queue;

class ActivityHelper extends Activity
{
    public static void drainQueue(Queue<Runnable> queue)
    {
        Runnable runnable;
        while ((runnable = queue.poll()) != null)
        {
            runnable.run();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityDestroyed(Activity activity)
    {
        if (activity instanceof ActivityDestroyable)
        {
            return ((ActivityDestroyable) activity).isDestroyedCompat();
        }
        else
        {
            // Below API 17 a plain Activity cannot report destruction, so the result falls through
            // to false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                return activity.isDestroyed();
            }
        }
        return false;
    }
}

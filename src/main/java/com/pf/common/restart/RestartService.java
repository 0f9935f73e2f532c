package com.pf.common.restart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import com.pf.common.utility.Log;

/**
 * Restarts the app: its launcher activity is scheduled to start in a fresh process, with the
 * reason and the activity to go on to as extras, and this process ends.
 */
public final class RestartService {
    private static final String EXTRA_REASON = "RestartService.reason";
    private static final String EXTRA_NEXT_INTENT = "RestartService.nextIntent";
    private static final long RESTART_DELAY_MS = 200L;

    private RestartService() {
    }

    public static void restart(Context context, String reason) {
        restart(context, reason, null);
    }

    /**
     * @param nextIntent the activity the launcher goes on to, or null for its usual start
     */
    public static void restart(Context context, String reason, Intent nextIntent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            Log.error("RestartService", "no launcher activity in " + context.getPackageName());
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launch.putExtra(EXTRA_REASON, reason);
        if (nextIntent != null) {
            launch.putExtra(EXTRA_NEXT_INTENT, nextIntent);
        }
        Log.info("RestartService", "restart: " + reason);
        PendingIntent pending = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_DELAY_MS, pending);
        Process.killProcess(Process.myPid());
    }

    public static void requestRestart(Context context, int reasonResId) {
        restart(context, context.getString(reasonResId));
    }

    public static Intent getNextIntent(Intent intent) {
        return intent == null ? null : (Intent) intent.getParcelableExtra(EXTRA_NEXT_INTENT);
    }

    public static String getReason(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_REASON);
    }
}

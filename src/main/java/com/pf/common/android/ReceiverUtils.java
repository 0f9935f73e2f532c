package com.pf.common.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class ReceiverUtils {
    private ReceiverUtils() {
    }

    /**
     * Turns on receivers that the manifest declares disabled, so the system delivers their
     * broadcasts from now on.
     */
    public static void enableReceivers(Context context, Class<?>... receivers) {
        PackageManager pm = context.getPackageManager();
        for (Class<?> receiver : receivers) {
            pm.setComponentEnabledSetting(new ComponentName(context, receiver),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }
}

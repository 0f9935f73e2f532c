package com.pf.common.android;

/**
 * Flags set on a device for debugging, as log properties ({@code setprop log.tag.<name> VERBOSE}).
 */
public final class DeviceFlags {
    private DeviceFlags() {
    }

    /**
     * Set on a device whose databases are being inspected, so they are written safely.
     */
    public static boolean isDbEnabled() {
        return android.util.Log.isLoggable("PfDatabase", android.util.Log.VERBOSE);
    }
}

package com.pf.common.android;

/**
 * Whether the developer tools of the app are on (full URLs in logs, debug pages). Off until the
 * app or the user's expert settings turn it on.
 */
public final class DeveloperMode {
    private static volatile boolean enabled;

    private DeveloperMode() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        DeveloperMode.enabled = enabled;
    }
}

package com.pf.common.android;

import com.pf.common.PfCommon;

import java.io.File;

/**
 * Where the app's SharedPreferences are stored.
 */
public final class PreferenceFiles {
    private PreferenceFiles() {
    }

    public static File getDirectory() {
        return new File(PfCommon.getContext().getApplicationInfo().dataDir, "shared_prefs");
    }

    /**
     * Null when the directory doesn't exist yet.
     */
    public static File[] listFiles() {
        return getDirectory().listFiles();
    }
}

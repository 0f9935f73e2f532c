/*
 * Stores the lastModified value of the last app-wall download in a named preference file. Reading
 * it before any write gives 0, so any positive server value counts as newer.
 */
package com.renvivel.ycf.cloudResult;

import com.renvivel.ycf.Globals;
import com.pf.common.utility.NamedPreferences;

public enum CloudPreference {
    ;

    private static final NamedPreferences settings = new NamedPreferences(Globals.getInstance(), "YOUCAMFUN_CLOUD_SETTING");

    private static final String KEY_LAUNCHER_APP_WALL_LAST_MODIFIED = "LAUNCHER_APP_WALL_LAST_MODIFIED";

    public static void setLastModified(long value) {
        settings.putLong(KEY_LAUNCHER_APP_WALL_LAST_MODIFIED, value);
    }

    public static long getLastModified() {
        return settings.getLong(KEY_LAUNCHER_APP_WALL_LAST_MODIFIED, 0);
    }

}

/*
 * Chooses where downloads live from whether test mode is on. In test mode it uses the app's
 * external files and cache directories, otherwise the internal ones. The enum has no constants and
 * serves only as a holder for these static methods.
 */
package com.renvivel.ycf.kernelctrl.networkmanager;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.configuration.TestConfigHelper;

public enum DownloadFolderHelper {
    ;

    public static boolean isTestConfig() {
        return TestConfigHelper.getInstance().isTestMode();
    }

    /**
     * For example, with an internal files dir of /data/files, this gives /data/files/download.
     */
    public static String getDownloadFolder() {
        return getBaseFolder() + "/download";
    }

    public static String getBaseFolder() {
        return isTestConfig() ? Globals.getExternalFilesDirPath() : Globals.getFilesDirPath();
    }

    public static String getAltBaseFolder() {
        return isTestConfig() ? Globals.getExternalCacheDirPath() : Globals.getCacheDirPath();
    }
}

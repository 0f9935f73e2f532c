/*
 * Collects the package name, version code and name, and build labels once into a lazily created
 * singleton, and serves them through static getters. The BC version and major-version helpers
 * compute their results on each call instead.
 */
package com.renvivel.ycf.widgetpool.about;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.pf.common.utility.SneakyThrow;

public class BuildInfo {

    private final String packageName;
    private final String versionCode;
    private final String versionName;
    private final String releaseLabel;
    private final String buildNumber;
    private final String revision;

    /**
     * INSTANCE is built when InstanceHolder is first loaded, which is on the first call here; JVM
     * class initialization makes that happen once.
     */
    public static BuildInfo getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BuildInfo() {

        // Globals must already hold an application context before the first getter call.
        Context context = Globals.getInstance().getApplicationContext();
        packageName = context.getPackageName();

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            versionCode = String.valueOf(packageInfo.versionCode);
            // A null versionName becomes the string "null".
            versionName = String.valueOf(packageInfo.versionName);
            releaseLabel = context.getString(R.string.SR_NUMBER) + " (" + context.getString(R.string.VERSION_TYPE) + ")";
            buildNumber = context.getString(R.string.BUILD_NUMBER);
            String[] parts = buildNumber.split("\\.");
            // Only a build number with five dot-separated parts is shortened: "1.2.3.4.567" yields
            // "567", while "1.2.3" keeps the whole string.
            revision = parts.length == 5 ? parts[parts.length - 1] : buildNumber;
        } catch (PackageManager.NameNotFoundException e) {
            // Rethrows the checked lookup failure unchecked, so InstanceHolder's initialization
            // fails with it.
            throw SneakyThrow.sneakyThrow(e);
        }
    }

    public static String getVersionCode() {
        return getInstance().versionCode;
    }

    public static String getVersionName() {
        return getInstance().versionName;
    }

    public static String getPackageName() {
        return getInstance().packageName;
    }

    public static String getBuildNumber() {
        return getInstance().buildNumber;
    }

    public static String getBcVersion() {
        Resources resources = Globals.getInstance().getResources();
        return resources.getString(R.string.BC_BUILD_NUMBER) + "." + resources.getString(R.string.BC_REVISION);
    }

    public static int toMajorVersion(String versionCode) {
        // Integer division drops the last two digits: "1205" gives 12. A non-numeric string throws
        // NumberFormatException.
        return Integer.parseInt(versionCode) / 100;
    }

    public static String getRevision() {
        return getInstance().revision;
    }

    private static class InstanceHolder {
        private static final BuildInfo INSTANCE = new BuildInfo();
    }
}

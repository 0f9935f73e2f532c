package com.pf.common.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.UserManager;
import android.text.TextUtils;

import com.pf.common.PfCommon;

import java.util.Locale;

/**
 * Facts about this build and the other apps on the device. The build's flavor comes from its
 * package name: "YMK" for the makeup app, "YCP" for the photo editor, "BC" for the beauty-circle
 * app, and otherwise the last part of the name in capitals ("YCF" for this app).
 */
public final class PackageUtils2 {
    private static final String YMK_PACKAGE = "com.torletro.youcammakeup";
    private static final String YCP_PACKAGE = "com.torletro.youperfect";
    private static final String BC_PACKAGE = "com.renvivel.beautycircle";

    private PackageUtils2() {
    }

    private static String packageName() {
        return PfCommon.getContext().getPackageName();
    }

    public static String getFlavor() {
        String name = packageName();
        if (name.startsWith(YMK_PACKAGE)) {
            return "YMK";
        } else if (name.startsWith(YCP_PACKAGE)) {
            return "YCP";
        } else if (name.startsWith(BC_PACKAGE)) {
            return "BC";
        }
        return name.substring(name.lastIndexOf('.') + 1).toUpperCase(Locale.US);
    }

    public static boolean isYmk() {
        return packageName().startsWith(YMK_PACKAGE);
    }

    public static boolean isYcp() {
        return packageName().startsWith(YCP_PACKAGE);
    }

    public static boolean isBeautyCircleBuild() {
        return packageName().startsWith(BC_PACKAGE);
    }

    /**
     * Beta builds carry a package name that ends in "beta".
     */
    public static boolean isBetaBuild(Context context) {
        return context.getPackageName().endsWith("beta");
    }

    /**
     * True for a user whose accounts are managed for them (a restricted profile), who can't
     * subscribe or sign up to things on their own.
     */
    public static boolean isRestricted() {
        UserManager userManager = (UserManager) PfCommon.getContext().getSystemService(Context.USER_SERVICE);
        return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS);
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    /**
     * Installed and not turned off by the user.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null && info.applicationInfo != null && info.applicationInfo.enabled;
    }

    /**
     * -1 when the app is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null ? info.versionCode : -1;
    }

    private static String getVersionName(String packageName) {
        PackageInfo info = getPackageInfo(PfCommon.getContext(), packageName);
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * The version of Google Play services, or "" when they are not installed.
     */
    public static String getGmsVersion() {
        return getVersionName("com.google.android.gms");
    }

    /**
     * The version of the system WebView, or "" when it can't be found.
     */
    public static String getWebViewVersion() {
        return getVersionName("com.google.android.webview");
    }

    /**
     * Opens the app's store page, in the store app when there is one and else in the browser.
     * The source and campaign, when given, go with it as the referrer.
     */
    public static void openMarket(Activity activity, String packageName, String source, String campaign) {
        String query = "id=" + packageName;
        if (!TextUtils.isEmpty(source) || !TextUtils.isEmpty(campaign)) {
            query += "&referrer=" + Uri.encode("utm_source=" + source + "&utm_campaign=" + campaign);
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?" + query)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}

/*
 * Helpers that ask the PackageManager about other installed apps and launch them.
 * resolveActivityInfo finds an activity in a given package that declares a given action and
 * category. The enabled, version and launch helpers turn lookup failures into false or 0 instead
 * of throwing. openCrossAppLink opens a custom-scheme link and falls back to launching a fixed
 * package when nothing handles it.
 */
package com.renvivel.ycf.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.clflurry.CrossType;
import com.pf.common.utility.Log;

import java.util.List;

/**
 * Utility class that contains package-related helper methods.
 */
public enum PackageUtils
{
    /**
     * No constants: the enum only holds static methods.
     */
    ;

    /**
     * Returns the first resolved activity whose matched filter declares both action and category
     * and whose package equals packageName, or null when none fits.
     */
    public static ActivityInfo resolveActivityInfo(final PackageManager pm,
            final String packageName,
            final String action,
            final String category,
            final String mimeType)
    {
        if (pm == null || packageName == null)
            throw new IllegalArgumentException("packageManager or packageName can not be null.");


        Intent intent;
        if (action == null)
        {
            intent = new Intent();
        }
        else
        {
            intent = new Intent(action);
        }
        // The category is always added, and mimeType narrows the query only when it is given.
        intent.addCategory(category);
        if (mimeType != null)
        {
            intent.setType(mimeType);
        }
        // GET_RESOLVED_FILTER is needed so that each ResolveInfo carries the filter checked below;
        // without it ri.filter would be null and nothing would match.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        if (apps.size() > 0)
        {
            for (ResolveInfo ri : apps)
            {
                ActivityInfo pi = ri.activityInfo;
                IntentFilter filter = ri.filter;
                if (filter != null && filter.hasAction(action) && filter.hasCategory(category)
                        && pi.packageName.equals(packageName))
                {
                    return pi;
                }
            }
        }
        return null;
    }

    /**
     * Returns false when the package is missing or the lookup throws anything, logging the
     * failure, so callers cannot tell "not installed" from "disabled".
     */
    public static boolean isPackageEnabled(final String packageName)
    {
        final PackageManager pm = Globals.getInstance().getPackageManager();
        boolean enabled = false;

        try
        {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
            Log.d("PackageUtils", "package enabled " + packageName + "=" + applicationInfo.enabled);

            enabled = applicationInfo.enabled;
        }
        catch (Throwable e)
        {
            Log.warn("PackageUtils", "isPackageInstalled", e);
        }

        return enabled;
    }

    /**
     * Returns 0 when the package is not installed.
     */
    public static int getVersionCode(final String packageName)
    {
        final PackageManager pm = Globals.getInstance().getPackageManager();
        int versionCode = 0;
        try
        {
            versionCode = pm.getPackageInfo(packageName, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return versionCode;
    }

    /**
     * Launch an application with the given packageName.
     *
     * @param context
     * @param packageName packageName of the application to be launched
     */
    public static boolean launchPackage(final Context context, final String packageName)
    {
        final PackageManager pm = Globals.getInstance().getPackageManager();

        boolean launched = false;

        try
        {
            // A missing launch intent is rethrown as NameNotFoundException so it leaves by the
            // same catch as a lookup failure and the method returns false.
            final Intent packageIntent = pm.getLaunchIntentForPackage(packageName);
            if (packageIntent != null)
            {
                packageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                context.startActivity(packageIntent);
                launched = true;
            }
            else
            {
                throw new PackageManager.NameNotFoundException();
            }
        }
        catch (PackageManager.NameNotFoundException ignore)
        {
        }

        return launched;

    }

    public static ActivityInfo resolveSendActivity(String packageName, String mimeType)
    {
        PackageManager pm = Globals.getInstance().getPackageManager();
        return PackageUtils.resolveActivityInfo(pm, packageName, Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, mimeType);
    }

    /**
     * The link carries CrossType and, only when campaignId is non-empty, CrossId; it is passed as
     * given.
     */
    public static void openCrossAppLink(Activity context, CrossType crossType, String campaignId)
    {
        try{

            String urlPattern = "ymk://launcher?CrossType=" + crossType.getType();

            if (!TextUtils.isEmpty(campaignId))
            {
                urlPattern += "&CrossId=" + campaignId;
            }

            Intent crossIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(urlPattern));

            context.startActivity(crossIntent);
        }
        catch (ActivityNotFoundException ignore)
        {
            // When no app handles the link, the fallback launch result is ignored, so nothing
            // happens if that package is absent too.
            launchPackage(context, "com.torletro.youcammakeup");
        }
    }

    /**
     * Delegates to the enabled check, so an installed but disabled package reports false here.
     */
    public static boolean isPackageInstalled(String packageName) { return isPackageEnabled(packageName); }
}

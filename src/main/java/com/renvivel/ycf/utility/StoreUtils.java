/*
 * Opens the Play Store page of this app or of a given package. It tries a market: link first and
 * falls back to the web page when no app handles that link. The package name and both fixed URIs
 * are built once when the class loads, from Globals.
 */
package com.renvivel.ycf.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.renvivel.ycf.Globals;

public class StoreUtils {

    private static String packageName = Globals.getInstance().getPackageName();

    public static final String MARKET_URL_PREFIX = "market://details?id=";
    private static final String WEB_URL_PREFIX = "http://play.google.com/store/apps/details?id=";
    private static final Uri marketUri = Uri.parse(MARKET_URL_PREFIX + packageName);
    private static final Uri webUri = Uri.parse(WEB_URL_PREFIX + packageName);

    public static boolean openInStore(Activity activity) {
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(marketIntent);
            return true;
        } catch (ActivityNotFoundException anfEx) {
            final Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(webIntent);
                return true;
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public static boolean openInStoreWithCampaign(Activity activity, String appPackageName, String campaign) {
        // The inner separators are percent-encoded (%3D for =, %26 for &), so utm_source and
        // utm_campaign stay inside the one referrer value. campaign itself is inserted as given:
        // "spring" gives referrer=utm_source%3Dycf%26utm_campaign%3Dspring.
        String referrer = "&referrer=utm_source%3Dycf%26utm_campaign%3D" + campaign;
        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL_PREFIX + appPackageName + referrer)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(marketIntent);
            return true;
        } catch (ActivityNotFoundException anfEx) {
            final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEB_URL_PREFIX + appPackageName + referrer)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(webIntent);
                return true;
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        return false;
    }
}

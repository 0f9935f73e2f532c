/*
 * Static helpers for the app's screens. They open the selfie camera with a fallback, work out grid
 * column counts from a resource, and check email or phone text fields. They also build a profile
 * URL that carries an account-id parameter, and open the Facebook page in the app or a browser.
 * The methods share no state beyond the TYPE_ constants that validateInput compares against.
 */
package com.torletro.beautycircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.uma.UMAUniqueID;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;

public class BeautyCircleUtils {
    /**
     * Input kinds for validateInput, compared by value; any value other than TYPE_EMAIL or
     * TYPE_PHONE, including TYPE_NONE, accepts any non-empty text.
     */
    public static int TYPE_NONE = 0;
    public static int TYPE_EMAIL = 1;
    public static int TYPE_PHONE = 2;
    /**
     * The fallback is posted to the main thread when context is null or opening the camera
     * throws, including when context is not an Activity.
     */
    public static void openSelfieWithFallback(final Context context, String source, final Runnable fallback) {
        if (context == null) {
            Log.e("Invalid context");
            new Handler(Looper.getMainLooper()).post(fallback);
        }
        else {
            try {
                BcLib.getInstance().loadPrefsAsync();
                Intents.startCamera((Activity) context, -1, source, fallback, true, null, null, "SELFIE");
            } catch (Exception e) {
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(fallback);
            }
        }
    }

    public static void bindImage(ImageView imageView, String url) {
    }

    public static int getMultiColumnCount() {
        int count = 0;
        String countConfig = PfCommon.getContext().getResources().getString(R.string.bc_multi_col);

        // A null resource string leaves count at 0, and a non-numeric one makes Integer.valueOf
        // throw NumberFormatException.
        if (countConfig != null)
            count = Integer.valueOf(countConfig);

        // Results below 2 are raised to 2: a configured "1" or a missing value gives 2, while "4"
        // gives 4.
        return count < 2 ? 2 : count;
    }

    /** The columns of a photo grid. */
    public static int getGridColumns() {
        return getMultiColumnCount();
    }

    public static int getCompactColumnCount() {
        return 2;
    }

    public static int getWideColumnCount() {
        return 3;
    }

    /**
     * Returns true and changes nothing when input is null. Otherwise empty text passes only with
     * allowEmpty, and non-empty text must fully match the Android email or phone pattern for those
     * types. The view's selected state is set on failure and cleared on success, so "abc" checked
     * as TYPE_EMAIL returns false and selects the view.
     */
    public static boolean validateInput(final TextView input, final int inputType, boolean allowEmpty) {
        if (input != null) {
            boolean success;
            String contact = input.getText().toString();
            if (allowEmpty && contact.isEmpty()) {
                success = true;
            } else if (!contact.isEmpty()) {
                if (inputType == TYPE_EMAIL) {
                    success = Patterns.EMAIL_ADDRESS.matcher(contact).matches();
                } else if (inputType == TYPE_PHONE) {
                    success = Patterns.PHONE.matcher(contact).matches();
                } else
                    success = true;
            } else {
                success = false;
            }

            input.setSelected(!success);
            return success;
        }
        return true;
    }

    /*
     * build URL for profile page
     */
    public static String buildProfileUrl(String profileUrl, Uri launcherUri, String sourceType, String affiliateType) {
        // 1. create the PERFECT ACC ID
        String perfectAccId;
        {
            // build AccId
            NetRequest accIdRequest = new NetRequest("");
            // The account id is itself a parameter string: device id, user id, source and
            // affiliate are added to a request with an empty base URL, and only its parameter
            // string is kept.
            accIdRequest.addParam("y_device", UMAUniqueID.getId(PfCommon.getContext()));
            accIdRequest.addParam("y_uid", AccountManager.getUserId());

            // get new source from launcherUri
            if (launcherUri != null) {
                // Launcher URI query values fill in only the source and affiliate arguments that
                // are null, so non-null arguments always win.
                if (sourceType == null) {
                    sourceType = launcherUri.getQueryParameter("sourceType");
                }
                if (affiliateType == null) {
                    affiliateType = launcherUri.getQueryParameter("affiliateType");
                }
            }

            // Optional elements
            accIdRequest.addParam("sourceType", sourceType);
            accIdRequest.addParam("affiliateType", affiliateType);

            perfectAccId = accIdRequest.getParamString();
        }

        // 2. generate final uri
        {
            // The whole account-id string becomes the single perfectAccId parameter of profileUrl,
            // so its inner parameters are nested inside that one value.
            NetRequest request = new NetRequest(profileUrl);
            request.addParam("perfectAccId", perfectAccId);
            return request.buildUrl();
        }
    }

    public static void openFacebookPage(Context context) {
        final String facebookURL = context.getString(R.string.setting_follow_fb_url);
        Intent intent;
        // check if the Facebook app is installed in the device
        if (PackageUtils2.isInstalled(context, "com.facebook.katana")) {
            // A Facebook app with version code 3002850 or higher gets the facewebmodal link
            // wrapping the web page URL; an older one gets a profile link built from the
            // configured page id.
            int versionCode = PackageUtils2.getVersionCode(context, "com.facebook.katana");
            // page URL for newer Facebook app versions
            final String url = versionCode >= 3002850 ? "fb://facewebmodal/f?href=" + facebookURL
                    : "fb://profile/" + context.getString(R.string.setting_follow_fb_id);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            // page URL for default browser
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookURL));
        }
        // If starting the chosen intent throws, for example ActivityNotFoundException when nothing
        // handles the fb link, the plain web URL is started instead.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // intent default browser
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookURL)));
        }
    }

    public static String getAppName(Context c) {
        return c.getString(R.string.app_name);
    }
}

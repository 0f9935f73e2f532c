/*
 * Turns an action URL string into an Activity launch: market, http and https links go to any app
 * that can view them, while app-scheme links are routed by host to the fun camera, feedback, FAQ,
 * notice or consultation screens. URIs with another scheme are handed to the shared Intents
 * helper. Also derives the FAQ language code from the current locale and extracts promotion ids
 * from promotion page URLs.
 */
package com.renvivel.ycf.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.ConsultationDeepLinkActivity;
import com.renvivel.ycf.activity.NoticeActivity;
import com.renvivel.ycf.activity.WebViewerExActivity;
import com.renvivel.ycf.funcam.FunCamParams;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.pf.common.utility.Log;

import java.util.Locale;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * methods.
 */
public enum ActionUrlHelper {
    ;

    /**
     * actionUrl must not be null; only the activity is checked, and a null activity makes the call
     * a no-op.
     */
    public static void startActivityByActionUrl(String actionUrl, Activity activity) {
        if(activity == null){
            return;
        }

        if (actionUrl.indexOf("market://") == 0 ||
                actionUrl.indexOf("http://") == 0 ||
                actionUrl.indexOf("https://") == 0) {
            Uri uri = Uri.parse(actionUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // startActivity throws when no installed app can handle the intent; the error is
            // logged and the URL is dropped.
            try {
                activity.startActivity(intent);
            } catch (Throwable th) {
                Log.d("ActionUrlHelper", "startActivityByActionUrl::startActivity", th);
            }
        } else {
            Uri uri;
            try {
                uri = Uri.parse(actionUrl);
            } catch (Throwable th) {
                Log.d("ActionUrlHelper", "startActivityByActionUrl::Uri.parse", th);
                return;
            }

            handleAppSchemeUri(activity, uri);
        }
    }

    private static void handleAppSchemeUri(Activity activity, Uri uri){
        String scheme = uri.getScheme();
        String host = uri.getHost();
        uri.getPathSegments();

        // URIs without a host are ignored, and app-scheme hosts that match none of the branches
        // below do nothing.
        if (host != null) {
            if (scheme.equals(activity.getString(R.string.appscheme))) {
                if (host.equals(activity.getString(R.string.host_launcher)) || host.equals(activity.getString(R.string.host_funcam))) {
                    {
                        Intent funCamIntent = new FunCamParams.Builder(uri).toIntent();
                        com.renvivel.ycf.Intents.startFunCam(activity, funCamIntent);
                    }
                } else if (host.equals(activity.getString(R.string.host_feedback))) {
                    Intents.startFeedbackActivity(activity, Globals.getFeedbackConfig(), R.layout.activity_edit_feedback ,R.layout.activity_preview_feedback);
                } else if (host.equals(activity.getString(R.string.host_faq))) {
                    ActionUrlHelper.openFaq(activity);
                } else if (host.equals(activity.getString(R.string.notice_page))) {
                    ActionUrlHelper.openNoticePage(activity);
                }else if (host.equals(activity.getString(R.string.host_consultation))) {
                    // BrandId is always copied, even when absent (as null), while Server and
                    // Activate are added only when the query gives a non-empty value.
                    Intent intent = new Intent(activity, ConsultationDeepLinkActivity.class)
                            .putExtra("BrandId", uri.getQueryParameter("BrandId"));
                    copyQueryParam("Server", uri, intent);
                    copyQueryParamAsBoolean("Activate", uri, intent);
                    activity.startActivity(intent);
                }
            } else {
                if (Intents.openUri(activity, uri, "ycf", "actionUrlHelper")) {
                    return;
                }
            }
        }
    }

    private static void openNoticePage(Activity activity) {
        // Forwards every extra of the intent that launched the current activity to the notice
        // screen.
        Intent intent = new Intent(activity, NoticeActivity.class)
                .putExtras(activity.getIntent());

        activity.startActivity(intent);
    }

    private static void openFaq(Activity activity){
        Intent faqIntent = new Intent(activity, WebViewerExActivity.class);
        // For a locale of "zh_TW" the URL ends in "/cht/Android-index.html".
        faqIntent.putExtra("RedirectUrl", "http://www.help.example/stat/faq/app/" + getFaqLocaleCode() + "/Android-index.html");
        faqIntent.putExtra("Title", activity.getString(R.string.setting_faq));
        faqIntent.putExtra("TopBarStyle", 2);
        activity.startActivity(faqIntent);
    }

    private static String getFaqLocaleCode() {
        String region = LocaleHelper.getLocaleName().toLowerCase(Locale.ENGLISH);
        // Order matters: the Traditional Chinese regions must be tested before the general "zh"
        // prefix, which would otherwise catch them. The name is lowercased with Locale.ENGLISH, so
        // "zh_CN" becomes "zh_cn" and gives "chs", while an unlisted language such as "en_US"
        // gives "enu".
        if (region.startsWith("zh_tw") || region.startsWith("zh_hk")) {
            return "cht";
        } else if (region.startsWith("zh")) {
            return "chs";
        } else if (region.startsWith("ja")) {
            return "jpn";
        } else if (region.startsWith("id")) {
            return "ind";
        } else if (region.startsWith("th")) {
            return "tha";
        } else if (region.startsWith("ms")) {
            return "msl";
        } else if (region.startsWith("pt")) {
            return "ptb";
        } else if (region.startsWith("tr")) {
            return "trk";
        } else if (region.startsWith("nl")) {
            return "nld";
        } else if (region.startsWith("ru")) {
            return "rus";
        } else if (region.startsWith("ko")) {
            return "kor";
        } else if (region.startsWith("de")) {
            return "deu";
        } else if (region.startsWith("es")) {
            return "esp";
        } else if (region.startsWith("fr")) {
            return "fra";
        } else if (region.startsWith("it")) {
            return "ita";
        } else {
            return "enu";
        }
    }

    private static void copyQueryParam(String param, Uri uri, Intent intent) {
        String value = uri.getQueryParameter(param);
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(param, value);
        }
    }

    /**
     * Boolean.parseBoolean treats "true" in any case as true and every other text as false, so
     * "Activate=TRUE" gives true and "Activate=yes" gives false.
     */
    private static void copyQueryParamAsBoolean(String param, Uri uri, Intent intent) {
        String value = uri.getQueryParameter(param);
        if (!TextUtils.isEmpty(value)) {
            intent.putExtra(param, Boolean.parseBoolean(value));
        }
    }

    public static String getPromotionId(String promotionPageUrl) {
        String result = "none";
        if (isPromotionPageUrl(promotionPageUrl))
            try {
                result = promotionPageUrl.substring(promotionPageUrl.lastIndexOf("/") + 1);
            } catch (Throwable th) { /*Do not care*/}
        return result;
    }

    public static boolean isPromotionPageUrl(String promotionPageUrl) {
        // Case-sensitive prefix test; a null URL throws rather than returning false.
        return promotionPageUrl.indexOf("ycp://promotion_page") == 0;
    }

}

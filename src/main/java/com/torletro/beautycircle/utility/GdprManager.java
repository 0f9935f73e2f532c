/*
 * Shows a consent dialog in regions that need one and keeps the stored agreement in line with the
 * published terms of service and privacy policy. showGdprDialogIfNeeded either shows the dialog or
 * calls refreshPolicyStatus. That method fetches each document's ETag in a background task, at
 * most about once a day per document. When an ETag differs from one stored earlier, the agreement
 * is cleared and a content-changed flag is set, so a later check in a GDPR region asks again and
 * the dialog shows its changed-content title. State is kept through Request.getInstance(), plus
 * two in-memory flags that allow one fetch per document at a time.
 */
package com.torletro.beautycircle.utility;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.AllAppGdprAgree;
import com.torletro.uma.UMA;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class GdprManager {

    private static final String PREF_KEY_GDPR_AGREE = "PREF_KEY_GDPR_AGREE";
    private static final String PREF_KEY_ETAG_TERMS = "PREF_KEY_ETAG_TERMS";
    private static final String PREF_KEY_ETAG_PRIVACY = "PREF_KEY_ETAG_PRIVACY";
    private static final String PREF_KEY_CONTENT_CHANGED_TERMS = "PREF_KEY_CONTENT_CHANGED_TERMS";
    private static final String PREF_KEY_CONTENT_CHANGED_PRIVACY = "PREF_KEY_CONTENT_CHANGED_PRIVACY";
    private static final String TERMS_OF_SERVICE_LAST_REQUEST_TIME = "TERMS_OF_SERVICE_LAST_REQUEST_TIME";
    private static final String PRIVACY_POLICY_LAST_REQUEST_TIME = "PRIVACY_POLICY_LAST_REQUEST_TIME";
    /**
     * One day in milliseconds (86,400,000); isRequestDue lets a document be fetched again once
     * this much time has passed since its stored request time.
     */
    private static final long requestInterval = TimeUnit.DAYS.toMillis(1);

    /**
     * Stops a second fetch of the same document from starting before the first reaches resolve().
     * Each flag is cleared only there.
     */
    private static boolean privacyFetchInProgress = false;
    private static boolean termsFetchInProgress = false;


    /**
     * When consent is missing, the document check waits until the user agrees, because the agree
     * button calls refreshPolicyStatus; otherwise the check runs right away.
     */
    public static void showGdprDialogIfNeeded(final Activity activity) {
        if (shouldShowGdpr()) {
            showGdprDialog(activity, null);
        } else {
            refreshPolicyStatus();
        }
    }

    /**
     * Builds a full-screen dialog with no title and a translucent background. The listener, if one
     * is given, is called before consent is stored. Pressing back finishes the activity through
     * GdprDialog instead of dismissing the dialog.
     */
    public static void showGdprDialog(final Activity activity, @Nullable final  AgreeListener listener) {
        final GdprDialog dialog = new GdprDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.bc_dialog_gdpr);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.bc_gdpr_black_background_alpha_40);
        }

        // Uses the changed-content title when an earlier refresh found that either document's ETag
        // differed from the stored one.
        if (isContentChanged()) {
            TextView tvPrivacyTermsTitle = (TextView)dialog.findViewById(R.id.privacy_term_title);
            tvPrivacyTermsTitle.setText(R.string.bc_gdpr_change_content);
        }

        TextView termOfUseBtn = (TextView) dialog.findViewById(R.id.terms_of_use_btn);
        termOfUseBtn.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        termOfUseBtn.setOnClickListener(new View.OnClickListener() {
            // These field initialisers run when the listener is created, so the title and URL are
            // fixed when the dialog is built; if either is empty, a click does nothing.
            String title = ResourceUtils.getString(R.string.bc_user_profile_terms);
            // The default locale is passed in its Locale.toString form, such as en_US for US
            // English, to the URL format string.
            String url = String.format(ResourceUtils.getString(R.string.bc_url_terms_of_service), Locale.getDefault().toString());
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                    Intents.openWebView(activity, url, 0, 0L, title, false);
                }
            }
        });

        TextView privacyPolicyBtn = (TextView) dialog.findViewById(R.id.privacy_policy_btn);
        privacyPolicyBtn.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
            String title = ResourceUtils.getString(R.string.bc_user_profile_privacy);
            String url = String.format(ResourceUtils.getString(R.string.bc_url_privacy_policy), Locale.getDefault().toString());
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                    Intents.openWebView(activity, url, 0, 0L, title, false);
                }
            }
        });

        dialog.findViewById(R.id.agree_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showDebugText("agree and continue");
                if (listener != null) {
                    listener.onAgree();
                }
                // refreshPolicyStatus runs after the agreement is stored; its fetches resolve
                // later and clear the agreement again if a document is found to have changed.
                UMA.setConsent(true);
                setGdprAgreed(true);
                refreshPolicyStatus();
                dialog.dismiss();
                new AllAppGdprAgree();
            }
        });
        dialog.show();
    }

    /**
     * Starts up to two background fetches, one per document. Each runs only when its last request
     * is at least a day old, or when the clock now reads no later than the stored time, and no
     * fetch of that document is already running. The two branches have the same shape, so a change
     * to one usually needs the same change in the other.
     */
    public static void refreshPolicyStatus() {
        if (isRequestDue(TERMS_OF_SERVICE_LAST_REQUEST_TIME) && !termsFetchInProgress) {
            termsFetchInProgress = true;
            new PromisedTask<Void, Void, String>() {
                @Override
                protected String run(Void param) {
                    InputStream inputStream = null;
                    HttpURLConnection urlConnection = null;
                    try {
                        // Only the response headers are used: opening the input stream sends the
                        // request, and the stream is then closed unread.
                        URL url = new URL(String.format(ResourceUtils.getString(R.string.bc_url_terms_of_service), Locale.getDefault()));
                        urlConnection = (HttpURLConnection) url.openConnection();

                        inputStream = urlConnection.getInputStream();
                        // A missing header gives null, and so does an IOException (see the return
                        // below); resolve treats both as no change.
                        return urlConnection.getHeaderField("ETag");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IO.closeQuietly(inputStream);
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                    return null;
                }

                // An IOException in run still returns null and reaches this method, so the request
                // time is saved even after a failure and the next attempt waits a full day.
                @Override
                protected synchronized void resolve(String result) {
                    super.resolve(result);
                    saveRequestTime(TERMS_OF_SERVICE_LAST_REQUEST_TIME, System.currentTimeMillis());
                    String preTermsETag = Request.getInstance().getString(PREF_KEY_ETAG_TERMS, null);
                    String termsETag = result;
                    // Worked cases: with no stored ETag and a new value "a", "a" is stored and
                    // consent is left alone (first run). With "a" stored and "b" received, consent
                    // is cleared, the changed flag is set and "b" is stored. With "a" stored and
                    // "a" received, or with a null result, the changed flag is cleared.
                    if (termsETag == null || termsETag.equals(preTermsETag)) {
                        Request.getInstance().putBoolean(PREF_KEY_CONTENT_CHANGED_TERMS, false);
                    } else {
                        Log.debug("preTermsETag: " + preTermsETag + " termsETag: " + termsETag);
                        if (preTermsETag != null) {
                            setGdprAgreed(false);
                            Request.getInstance().putBoolean(PREF_KEY_CONTENT_CHANGED_TERMS, true);
                        }
                        Request.getInstance().putString(PREF_KEY_ETAG_TERMS, termsETag);
                    }
                    // Cleared only after the stored state is updated, so a refresh that checks
                    // before this point does not start a second fetch of the terms.
                    termsFetchInProgress = false;
                }
            }.start(null);
        }

        // Follows the same flow as the terms branch, with its own request time, ETag and changed
        // flag; the documents are tracked separately, so a change to either one is enough to ask
        // for consent again.
        if (isRequestDue(PRIVACY_POLICY_LAST_REQUEST_TIME) && !privacyFetchInProgress) {
            privacyFetchInProgress = true;
            new PromisedTask<Void, Void, String>() {
                @Override
                protected String run(Void param) {
                    InputStream inputStream = null;
                    HttpURLConnection urlConnection = null;
                    try {
                        URL url = new URL(String.format(ResourceUtils.getString(R.string.bc_url_privacy_policy), Locale.getDefault()));
                        urlConnection = (HttpURLConnection) url.openConnection();

                        inputStream = urlConnection.getInputStream();
                        return urlConnection.getHeaderField("ETag");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IO.closeQuietly(inputStream);
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                    return null;
                }

                @Override
                protected synchronized void resolve(String result) {
                    super.resolve(result);
                    saveRequestTime(PRIVACY_POLICY_LAST_REQUEST_TIME, System.currentTimeMillis());
                    String prePrivacyETag = Request.getInstance().getString(PREF_KEY_ETAG_PRIVACY, null);
                    String privacyETag = result;
                    if (privacyETag == null || privacyETag.equals(prePrivacyETag)) {
                        Request.getInstance().putBoolean(PREF_KEY_CONTENT_CHANGED_PRIVACY, false);
                    } else {
                        Log.debug("prePrivacyETag: " + prePrivacyETag + " privacyETag: " + privacyETag);
                        if (prePrivacyETag != null) {
                            setGdprAgreed(false);
                            Request.getInstance().putBoolean(PREF_KEY_CONTENT_CHANGED_PRIVACY, true);
                        }
                        Request.getInstance().putString(PREF_KEY_ETAG_PRIVACY, privacyETag);
                    }
                    privacyFetchInProgress = false;
                }
            }.start(null);
        }
    }

    /**
     * True only in a GDPR region with no stored agreement; outside those regions the stored value
     * is ignored.
     */
    public static boolean shouldShowGdpr() {
        return RegionUtils.isGdprRegion() && !isGdprAgreed();
    }

    private static void setGdprAgreed(boolean agreed) {
        Request.getInstance().putBoolean(PREF_KEY_GDPR_AGREE, agreed);
    }

    /**
     * Defaults to false, so a fresh install in a GDPR region starts without consent.
     */
    private static boolean isGdprAgreed() {
        return Request.getInstance().getBoolean(PREF_KEY_GDPR_AGREE, false);
    }

    /**
     * Stores consent and passes it to UMA without showing any dialog, but only when the dialog
     * would otherwise be needed; in all other cases nothing changes.
     */
    public static void autoAgreeGdpr() {
        if (shouldShowGdpr()) {
            setGdprAgreed(true);
            UMA.setConsent(true);
        }
    }

    /**
     * A request is due when no time is stored (0), when the stored time is not earlier than now
     * (which covers a clock set back), or when at least requestInterval has passed. Example: a
     * last time of 1,000 and a current time of 86,401,000 give a gap of 86,400,000, which equals
     * the interval, so the request is due. An empty key is never due.
     */
    private static boolean isRequestDue(String prefKey) {
        if (!TextUtils.isEmpty(prefKey)) {
            long now = System.currentTimeMillis();
            long lastRequestTime = Request.getInstance().getLong(prefKey, 0);
            return lastRequestTime <= 0 || now <= lastRequestTime || now - lastRequestTime >= requestInterval;
        }
        return false;
    }

    /**
     * Negative times are not stored, so any existing value is kept.
     */
    private static void saveRequestTime(String prefKey, long requestTime) {
        if(!TextUtils.isEmpty(prefKey) && requestTime >= 0) {
            Request.getInstance().putLong(prefKey, requestTime);
        }
    }

    /**
     * Either document's flag is enough. A flag stays set until a later refresh of that document
     * finds a matching ETag or none.
     */
    private static boolean isContentChanged() {
        return Request.getInstance().getBoolean(PREF_KEY_CONTENT_CHANGED_TERMS, false)
                || Request.getInstance().getBoolean(PREF_KEY_CONTENT_CHANGED_PRIVACY, false);
    }

    /**
     * Replaces the back action: instead of dismissing the dialog, it finishes the activity and
     * those below it that share its affinity. The activity is read through a weak reference and is
     * skipped if it has already been collected.
     */
    private static class GdprDialog extends Dialog {
        private WeakReference<Activity> activityRef;
        private Activity activity;

        private GdprDialog(Activity activity) {
            super(activity);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onBackPressed() {
            activity = activityRef.get();
            if (activity != null) {
                activity.finishAffinity();
            }
        }
    }

    /**
     * Called from the agree button before consent is stored and the dialog is dismissed.
     */
    public interface AgreeListener {
        void onAgree();
    }
}

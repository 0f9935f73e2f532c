/*
 * Takes its config and its layout from the intent. On the send button it gathers the question and
 * e-mail, with the default locale and the platform, into a feedback info. It then checks the
 * required parts and submits the info to the config's API address. The status in the reply picks
 * the toast and decides whether the screen closes. The static helpers build a default config that
 * a caller can pass as the "FeedbackConfig" extra.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.NetworkFeedback;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.Locale;

/** The feedback form: the user's question and e-mail, sent to the feedback service of the config. */
public class EditFeedbackActivity extends BaseActivity {
    /**
     * Read from the intent and possibly null; send() checks it before any request.
     */
    private NetworkFeedback.FeedbackConfig config;

    /** The feedback settings of the beauty circle. */
    public static NetworkFeedback.FeedbackConfig getDefaultFeedbackConfig() {
        NetworkFeedback.FeedbackConfig config = new NetworkFeedback.FeedbackConfig();
        config.product = "BeautyCircle";
        // The version and the app version both get the version name.
        config.version = BcLib.getVersionName();
        config.appversion = BcLib.getVersionName();
        config.umaid = AccountManager.getDeviceId();
        return config;
    }

    /**
     * Returns the same config as getDefaultFeedbackConfig.
     */
    public static NetworkFeedback.FeedbackConfig createFeedbackSetting() { return getDefaultFeedbackConfig(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (NetworkFeedback.FeedbackConfig) getIntent().getSerializableExtra("FeedbackConfig");
        // A caller may give another layout through "EditLayout". It must hold the send, question
        // and e-mail views, because these are looked up by their ids.
        setContentView(getIntent().getIntExtra("EditLayout", R.layout.bc_activity_edit_feedback));
        initTopBar(getString(R.string.bc_feedback_title));
        findViewById(R.id.bc_feedback_send).setOnClickListener(v -> send());
    }

    private void send() {
        NetworkFeedback.FeedbackInfo info = new NetworkFeedback.FeedbackInfo(config);
        info.question = ((EditText) findViewById(R.id.bc_feedback_question)).getText().toString();
        info.email = ((EditText) findViewById(R.id.bc_feedback_email)).getText().toString();
        info.lang = Locale.getDefault().toString();
        info.platform = "Android";
        // With no config, no API address or an empty question, a toast is shown and no request is
        // made; an empty e-mail is accepted.
        if (config == null || config.apiUri == null || info.question.isEmpty()) {
            Toast.makeText(this, R.string.bc_feedback_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        showBusyIndicator();
        NetworkFeedback.submitFeedback(config.apiUri, info).then(new PromisedTask.PromisedTaskCallback<NetworkFeedback.FeedbackResult>() {
            @Override
            protected void onDone(NetworkFeedback.FeedbackResult result) {
                hideBusyIndicator();
                // Only a non-null reply whose status equals STATUS_OK counts as sent and closes
                // the screen. Any other reply keeps the form filled, so the user can send again.
                boolean sent = result != null && NetworkFeedback.FeedbackResult.STATUS_OK.equals(result.status);
                Toast.makeText(EditFeedbackActivity.this, sent ? R.string.bc_feedback_sent : R.string.bc_feedback_failed, Toast.LENGTH_SHORT).show();
                if (sent) {
                    finish();
                }
            }

            @Override
            protected void onError(int errorCode) {
                // A failed request keeps the screen and its text open.
                hideBusyIndicator();
                showError(errorCode);
            }
        });
    }
}

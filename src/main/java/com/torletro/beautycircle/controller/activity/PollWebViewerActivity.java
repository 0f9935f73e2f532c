/*
 * Web viewer variant for polls: it turns voting on, applies a config with enabled set to false,
 * and treats any URL whose host is live_vote as a cast vote. After a vote, back returns RESULT_OK
 * with the Position extra copied from the launching intent (-1 if absent).
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class PollWebViewerActivity extends WebViewerActivity {
    @Override
    protected boolean isVotingEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebViewerConfig config = new WebViewerConfig();
        config.enabled = false;
        applyConfig(config);
    }

    private boolean voted;
    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        // Returns true for the vote URL without calling the base handler; every other URL goes to
        // the base handler.
        if (url != null && "live_vote".equals(Uri.parse(url).getHost())) {
            voted = true;
            return true;
        }
        return super.shouldOverrideUrl(view, url);
    }

    @Override
    protected boolean handleBackPressed() {
        if (voted) {
            int pos = getIntent().getIntExtra("Position", -1);
            Intent data = new Intent();
            data.putExtra("Position", pos);
            setResult(Activity.RESULT_OK, data);
        }
        return super.handleBackPressed();
    }
}

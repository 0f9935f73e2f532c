/*
 * Shows a beauty buzz event page in the web viewer with header and footer hidden. parseIntent
 * takes the event either as JSON in eventInfo or as an eventId that NetworkEvent.fetchBuzzInfo
 * fetches. Either way loadBuzzInfo copies the event id and redirect URL and loads that URL into
 * the web view. This runs on create and again for each new intent, and deep-link entries switch
 * the top bar to the close style. The right button shares the event through ShareOutUtils and
 * reloads the page after a share, and buildShareUrl builds the event link from string resources.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.ShareAdapter;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.utility.ShareOutUtils;
import com.renvivel.model.Model;
import com.pf.common.android.AppEnv;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.Locale;

public class BeautyBuzzActivity extends WebViewerActivity {
    private long eventId;
    private Event.BeautyBuzzInfo buzzInfo;
    private String shareText, sourceType;
    private boolean isFromDeepLink;
    private boolean shareInProgress;

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        WebViewerConfig config = new WebViewerConfig();
        config.showHeader = false;
        config.showFooter = false;
        setConfig(config);
        super.onCreate(bundle);
        setTitleText("");
        TopBarFragment barFragment = getTopBarFragment();
        barFragment.setup(0xE4000000, TopBarFragment.TopBarFlag.BACK, TopBarFragment.TopBarFlag.TITLE, 0);
        webViewHelper.setTopBarEnabled(false);
        // parseIntent runs before initWebView. If webView is still null then, loadBuzzInfo only
        // records eventId and redirectUrl without loading anything.
        parseIntent(getIntent());
        initWebView(bundle, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        shareInProgress = false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.info(intent.getData());
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new intent.
        setIntent(intent);
        parseIntent(intent);
    }

    private void parseIntent(Intent intent) {
        String eventInfo = intent.getStringExtra("eventInfo");
        if (eventInfo != null) {
            // JSON info takes precedence; eventId then comes from the parsed info's id in
            // loadBuzzInfo.
            buzzInfo = Model.modelFromJsonString(Event.BeautyBuzzInfo.class, eventInfo);
        } else {
            buzzInfo = null;
            // -1 marks "no event", and nothing is fetched.
            eventId = intent.getLongExtra("eventId", -1L);
        }
        sourceType = intent.getStringExtra("SourceType");
        isFromDeepLink = intent.getBooleanExtra("IsFromDeepLink", false);
        if (sourceType == null) {
            // Defaults to "banner" when the intent carries no source.
            sourceType = "banner";
        }

        if (buzzInfo != null) {
            loadBuzzInfo();
        } else if (eventId != -1) {
            // Asynchronous. A null answer or a missing result is logged and dropped; otherwise it
            // replaces buzzInfo and loads the page.
            NetworkEvent.fetchBuzzInfo(eventId).then(new PromisedTask.PromisedTaskCallback() {
                @Override
                protected void onDone(Object result) {
                    onBuzzInfoLoaded((NetworkEvent.BeautyBuzzInfoResult) result);
                }

                protected void onBuzzInfoLoaded(NetworkEvent.BeautyBuzzInfoResult result) {
                    if (result == null || result.result == null) {
                        Log.error("result:", result);
                        return;
                    }
                    buzzInfo = result.result;
                    loadBuzzInfo();
                }
            });
        }

        if (isFromDeepLink) {
            // from Deep-link
            TopBarFragment barFragment = getTopBarFragment();
            // For deep-link entries the close flag is set before the bar is set up again.
            barFragment.setFlag(TopBarFragment.TopBarFlag.CLOSE);
            barFragment.setup(0xC4100000, TopBarFragment.TopBarFlag.BACK, TopBarFragment.TopBarFlag.TITLE, 0);
        }
    }

    public void loadBuzzInfo() {
        if (buzzInfo == null) {
            Log.error("mBuzzInfo: null");
            return;
        }
        // A missing id becomes -1, which makes buildShareUrl return null. A missing redirect URL
        // leaves the page unloaded.
        eventId = buzzInfo.id != null ? buzzInfo.id : -1L;
        redirectUrl = buzzInfo.redirectUrl != null ? buzzInfo.redirectUrl.toString() : null;
        if (webView != null && redirectUrl != null) {
            webView.loadUrl(redirectUrl);
        }
    }

    @Override
    public void onRightSubBtnClick(View view) {
        // The hosted app calls openLogin with no extra argument; the standalone app passes an
        // empty string.
        if (AppEnv.isHostedApp()) {
            Intents.openLogin(this);
        } else {
            Intents.openLogin(this, "");
        }
    }

    @Override
    public void onRightBtnClick(View view) {
        if (buzzInfo == null) {
            Log.error("No buzz info.");
            return;
        }
        final int INVALID_TITLE = R.string.bc_freesample_share_title_not_join;
        ShareOutUtils.ShareInfo shareInfo = ShareOutUtils.ShareInfo.from(buzzInfo);
        shareInfo.source = sourceType;
        shareInfo.text = shareText;
        shareInfo.listener = new ShareOutUtils.ShareCallback() {
            @Override
            public void onShared() {
                // After a share the event's redirect URL is loaded again.
                loadBuzzInfo();
            }
        };
        ShareOutUtils.share(this, shareInfo, ShareAdapter.ShareListMode.WhiteListWithoutMessage, INVALID_TITLE, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the share dialog clears the in-progress flag, which onResume also
                // clears.
                shareInProgress = false;
            }
        });
    }

    @Override
    protected boolean handleBack() {
        return super.handleBack();
    }

    @Override
    public String buildShareUrl(String sourceType) {
        if (eventId > 0) {
            String schemeYbc = getString(R.string.bc_scheme_ybc),
                    hostContest = getString(R.string.bc_host_contest);

            return sourceType != null
                    ? String.format(Locale.US, "%s://%s/%d?%s=%s", schemeYbc, hostContest, eventId, "SourceType", sourceType)
                    : String.format(Locale.US, "%s://%s/%d", schemeYbc, hostContest, eventId);
        } else {
            return null;
        }
    }
}

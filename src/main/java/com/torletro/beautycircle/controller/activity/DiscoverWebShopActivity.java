/*
 * Shows the shop web page with top and bottom bars and without the fullscreen flag, and routes
 * links from the page. A link whose scheme matches one of three app scheme strings is always
 * consumed. Depending on its host, it opens a shop camera deep link, goes through
 * DeepLinkActivity, goes back, opens a post or opens a live stream. Links with other schemes are
 * left to the web view. The page to load comes from the RedirectUrl and SourceType extras read in
 * handleIntent.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;
import com.pf.common.utility.CountFormatter;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.renvivel.utility.DeepLinkParser;

public class DiscoverWebShopActivity extends BaseWebShopActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTopBar();
        setupBottomBar();
        findViewById(R.id.general_bottombar_shadow).setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean isSupportedUri(Uri uri) {
        return false;
    }

    @Override
    public boolean shouldOverrideUrl(Uri uri) {
        boolean rtn = false;
        Log.debug(uri);
        String scheme = uri.getScheme();

        if (CountFormatter.isEqual(PfCommon.getContext().getString(R.string.ymk_scheme), scheme)
                || CountFormatter.isEqual(PfCommon.getContext().getString(R.string.bc_scheme), scheme)
                || CountFormatter.isEqual(PfCommon.getContext().getString(R.string.bc_scheme_ybc), scheme)) {

            DeepLinkParser.DeepLinkResult deepLinkResult = DeepLinkParser.parse(uri);
            // Under the action host only the shopmakeupcam type is acted on. Other types, like
            // hosts that match no branch, are still consumed, because rtn is set to true below.
            if (deepLinkResult.host.equals(PfCommon.getContext().getString(R.string.bc_host_action))) {
                String type = deepLinkResult.type;
                if (type.equals(PfCommon.getContext().getString(R.string.host_shopmakeupcam))){
                    Intents.handleDeepLink(DiscoverWebShopActivity.this, uri);
                }
            }
            else if (deepLinkResult.host.equals(PfCommon.getContext().getString(R.string.bc_host_action_redirect))) {
                startActivity(new Intent().setClass(this, DeepLinkActivity.class).setData(uri));
            }
            else if (deepLinkResult.host.equals(PfCommon.getContext().getString(R.string.bc_host_action_back))) {
                handleBack();
            }
            else if (deepLinkResult.host.equals(PfCommon.getContext().getString(R.string.bc_host_post))) {
                openPost(deepLinkResult.id, "");
            }
            else if (deepLinkResult.host.equals(PfCommon.getContext().getString(R.string.bc_host_live))) {
                String source = uri.getQueryParameter("SourceType");
                // A missing or empty SourceType becomes "DeepLink". For example, a link ending in
                // ?SourceType=Banner passes "Banner".
                source = TextUtils.isEmpty(source) ? "DeepLink" : source;
                Intents.openLive(this, deepLinkResult.id, source);
            }
            // Set for every link with an app scheme, so the web view never loads one, even when no
            // host branch matched.
            rtn = true;
        }

        return rtn;
    }

    @Override
    public void onPageFinished(String url) {
        // Hides the busy indicator once the page finishes loading.
        hideBusyIndicator();
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            final String redirectUrl = intent.getStringExtra("RedirectUrl");
            final String sourceType = intent.getStringExtra("SourceType");
            openRedirectUrl(redirectUrl, sourceType);
        }
    }

    private void openRedirectUrl(String redirectUrl, String sourceType) {
        // An empty url does nothing. When offline, a network error is shown instead of loading, so
        // the busy indicator appears only when a load actually starts.
        if (!TextUtils.isEmpty(redirectUrl)) {
            if (NetworkUtils.isConnected()) {
                showBusyIndicator();
                loadShopUrl(redirectUrl, sourceType);
            } else {
                showNetworkError(true);
            }
        }
    }
}

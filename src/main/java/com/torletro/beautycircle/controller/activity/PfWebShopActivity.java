/*
 * A web shop screen that catches app deep links while pages load and opens a redirect URL taken
 * from the intent. shouldOverrideUrl passes each link to handleDeepLink. A link using one of four
 * app schemes is consumed, so the method returns true; any other link returns false. A ymk-scheme
 * link is relaunched as a VIEW intent, and other app links are routed by host to going back,
 * opening a post, opening live, DeepLinkActivity, or nothing.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;
import com.pf.common.utility.CountFormatter;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.renvivel.utility.DeepLinkParser;

public class PfWebShopActivity extends BaseWebShopActivity {
    @Override
    public boolean isSupportedUri(Uri target) {
        return false;
    }

    public boolean shouldOverrideUrl(Uri uri) {
        return handleDeepLink(uri);
    }

    public boolean handleDeepLink(Uri target) {
        boolean isWeb = false;
        Log.debug("PfWebShopActivity", " handleDeepLink:" + target);
        String scheme = target.getScheme();
        // Any of the four schemes makes the link consumed, even when its host is ignored below.
        if (CountFormatter.isEqual(PfCommon.getContext().getString(R.string.ymk_scheme), scheme) || CountFormatter.isEqual(PfCommon.getContext().getString(R.string.bc_scheme), scheme) || CountFormatter.isEqual(PfCommon.getContext().getString(R.string.bc_appscheme2), scheme) || CountFormatter.isEqual(PfCommon.getContext().getString(R.string.bc_scheme_ybc), scheme)) {
            DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(target);
            if (CountFormatter.isEqual(PfCommon.getContext().getString(R.string.ymk_scheme), scheme)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, target);
                // The BACK_TARGET_FINISH extra is added only when the link has a host.
                if (!TextUtils.isEmpty(result.host)) {
                    intent.putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true);
                }
                startActivity(intent);
                isWeb = true;
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_layout))) {
                // Layout host needs no handling
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_action_back))) {
                handleBackPressed();
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_post))) {
                // The post and live hosts use result.id; a post link without an id is ignored.
                if (result.id != null)
                    loadPostById((result.id).longValue(), "");
            } else if (result.host.equals(PfCommon.getContext().getString(R.string.bc_host_live))) {
                // The live host takes its SourceType from the query string and falls back to
                // "DeepLink".
                String sourceType = target.getQueryParameter("SourceType");
                if (TextUtils.isEmpty(sourceType))
                    sourceType = "DeepLink";
                com.torletro.beautycircle.Intents.openLive(this, result.id, sourceType);
            } else if (!result.host.equals(PfCommon.getContext().getString(R.string.bc_host_action_redirect)) && !result.host.equals(PfCommon.getContext().getString(R.string.bc_host_profile))) {
                // Ignore unknow host
            } else {
                // Reached only for the redirect and profile hosts, which are handed to
                // DeepLinkActivity with the full link.
                startActivity((new Intent()).setClass(this, DeepLinkActivity.class).setData(target));
            }
            isWeb = true;
        }
        return isWeb;
    }

    /**
     * The gobackFrom argument is ignored; the shop simply finishes.
     */
    public void goBack(String gobackFrom) {
        finishWebShop();
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (intent != null) {
            handleRedirectUrl(intent.getStringExtra("RedirectUrl"),
                    intent.getStringExtra("SourceType"));
        }
    }

    /**
     * An empty redirect URL does nothing. Offline shows the network error instead of loading, and
     * online hides the error and then loads the URL with its source type.
     */
    private void handleRedirectUrl(String redirectUrl, String sourceType) {
        if (!TextUtils.isEmpty(redirectUrl)) {
            if (NetworkUtils.isConnected()) {
                hideNetworkError();
                loadShopUrl(redirectUrl, sourceType);
            } else {
                showNetworkError(true);
            }

        }
    }
}

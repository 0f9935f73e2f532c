/*
 * Shows a brand event's sign-up form in the inherited web viewer, using event JSON passed in the
 * launching intent. onCreate parses the event and sets up the web view. It then calls
 * loadFillDataPage, which builds the form URL with the account token and loads it, or loads
 * nothing if the event or token is missing. Back presses step back through the web history; on the
 * first page they ask before leaving. Navigating to the event deep-link host with submitted=true
 * ends the activity with RESULT_OK.
 */
package com.torletro.beautycircle.controller.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.NetworkEvent;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.utility.NetRequest;

import app.dialogs.AlertDialog;

public class FreeSampleFillDataActivity extends WebViewerActivity {
    /**
     * Parsed from the "brandEventInfo" intent extra. It stays null when that extra is absent, and
     * then loadFillDataPage leaves the page blank.
     */
    Event.BrandEventInfo brandEventInfo;

    @Override
    protected boolean isTopBarVisible() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTopBarTitle(getString(R.string.bc_discovery_sample));
        getTopBarFragment().setButtons(
                Integer.MIN_VALUE,
                TopBarFragment.TopBarFlag.BACK,
                0,
                0);
        // Pull-to-refresh is turned off so the partly filled form cannot be reloaded.
        refreshLayout.setRefreshEnabled(false);

        String brandEventInfoString = getIntent().getStringExtra("brandEventInfo");
        if (brandEventInfoString != null) {
            brandEventInfo = Model.modelFromJsonString(Event.BrandEventInfo.class, brandEventInfoString);
        }

        // Must run before loadFillDataPage, because loading is skipped while webView is null.
        this.initWebView(savedInstanceState, false);
        this.loadFillDataPage();
    }

    @SuppressLint("AddJavascriptInterface")
    private void loadFillDataPage() {
        String token = AccountManager.getAccountToken();
        // Both the event and a signed-in token are required before anything is shown or loaded.
        if (brandEventInfo == null || token == null) {
            return;
        }

        // A logo takes precedence over the organizer name. If both are null, the string-resource
        // title set in onCreate remains.
        if (brandEventInfo.organizerLogo != null) {
            getTopBarFragment().setTitleLogo(brandEventInfo.organizerLogo);
        } else if (brandEventInfo.organizerName != null) {
            getTopBarFragment().setTitleText(brandEventInfo.organizerName);
        }

        if (webView != null && brandEventInfo != null) {
            // longValue unboxes the id, so the event must carry a non-null id.
            url = NetworkEvent.getFillDataUrl(brandEventInfo.id.longValue());
            if (url != null) {
                // Adds isQualified=1 and the account token as parameters, and rebuilds url so the
                // loaded address carries them.
                NetRequest request = new NetRequest(url);
                request.addParam("isQualified", "1");
                request.addParam("token", AccountManager.getAccountToken());
                url = request.buildUrl();
                loaded = true;
                webView.loadUrl(url);
            }
        }
    }

    @Override
    protected boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            // At the first page, abort (the negative button) runs the parent's back handling.
            // Continue (the positive button, with no listener) only dismisses the dialog.
            new AlertDialog.AndroidStyleBuilder(this)
                    .applyNoTitleStyle()
                    .setNegativeButton(R.string.bc_dialog_button_abort_apply, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FreeSampleFillDataActivity.super.handleBackPressed();
                        }
                    })
                    .setPositiveButton(R.string.bc_dialog_button_continue_fill, null)
                    .setMessageRes(R.string.bc_freesample_fill_data_incompleted)
                    .show();
        }

        // Both branches consume the press, so the parent handles back only when the user chooses
        // abort.
        return true;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            DeepLinkParser.DeepLinkResult result = DeepLinkParser.parse(uri);
            // The event page reports a completed form through the "submitted" query parameter.
            if (result != null &&
                    result.host != null &&
                    result.host.equals(getString(R.string.bc_host_event)) &&
                    "true".equals(uri.getQueryParameter("submitted"))) {
                setResult(RESULT_OK);
                finish();
                return true;
            }

            // Other URLs, including deep links to other hosts, are left for the WebView to load.
            return false;
        }
        // A null URL is consumed, so nothing loads.
        return true;
    }
}

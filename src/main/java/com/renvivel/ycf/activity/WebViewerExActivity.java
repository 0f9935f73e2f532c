/*
 * Adapts the base web viewer by reading the "HideTopBar" and "Title" intent extras and configuring
 * the base class before super.onCreate. While alive, the activity registers itself in Globals as
 * the WebViewer activity, and it clears that entry on destroy. Each requested URL goes through
 * shouldOverrideUrl, which sends app-scheme links out as intents, store or back actions, or lets
 * the page load and sets the top bar from its "HideTopBar" query parameter. handleUrlLoaded
 * repeats that top-bar check for the loaded URL. Back keys and back links go through handleBack,
 * which walks web history before leaving the screen.
 */
package com.renvivel.ycf.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.torletro.beautycircle.controller.activity.WebViewerActivity;
import com.torletro.beautycircle.controller.activity.WebViewerConfig;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.StoreUtils;
import com.renvivel.ycf.utility.ViewName;
import com.pf.common.android.PackageUtils2;

import java.util.UUID;

public class WebViewerExActivity extends WebViewerActivity {
    private String title;
    /**
     * Created once when the class loads and shared by every instance, so it does not tell
     * instances apart.
     */
    public final static UUID instanceId = UUID.randomUUID();

    @Override
    protected boolean useDefaultTopBar() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without an intent the defaults stay: top bar shown and no title.
        boolean hideTopBar = false;
        Intent intent = getIntent();
        if (intent != null) {
            hideTopBar = getIntent().getBooleanExtra("HideTopBar", false);
            title = getIntent().getStringExtra("Title");
        }

        StatusManager.getInstance().setViewName(ViewName.webViewerExActivity);
        Globals.getInstance().putActivity(Globals.ActivityType.WebViewer, this);

        WebViewerConfig webViewerConfig = new WebViewerConfig();
        // The mode depends on title, so the extras are read first, and the config is set before
        // super.onCreate runs.
        webViewerConfig.mode = title != null ? 1 : 2;
        setConfig(webViewerConfig);

        super.onCreate(savedInstanceState);
        setTopBarHidden(hideTopBar);

        if (title != null) {
            getTopBar().setTitle(title);
        } else {
            // Without a title, the top bar gets the DEFAULT flag style instead of a title.
            getTopBar().setTopBarStyle(Integer.MIN_VALUE, TopBarFragment.TopBarFlag.DEFAULT, 0, 0);
        }
        applyProgressStyle();
    }

    private void applyProgressStyle() {
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.layer_list_faq_upload_progress));
    }

    @Override
    protected boolean handleBack() {
        // Web history is used first, and only an empty history leaves the screen. From the last
        // activity, the launcher activity is started before finishing. The method returns true on
        // every path.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (Globals.isLastActivity(this)) {
                startActivity(new Intent(getApplicationContext(), Globals.getLauncherActivityClass()));
                finish();
            } else {
                super.handleBack();
                finish();
            }
        }
        return true;
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            // Uri.parse throws on a null url, which is then treated as handled and not loaded.
            return true;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        // A ymk link opens the store only when that package is not enabled. When it is enabled
        // this test fails, and the third branch opens the link as an intent.
        if (scheme != null && scheme.equals(getResources().getString(R.string.appscheme_ymk))
                && !PackageUtils2.isAppEnabled(Globals.getInstance().getApplicationContext(), "com.torletro.youperfect")) {
            StoreUtils.openInStoreWithCampaign(this, "com.torletro.youperfect", "");
        }

        else if (host != null && host.equals(getResources().getString(R.string.host_back))) {
            handleBack();
        }

        else if (scheme != null && (scheme.equals(getResources().getString(R.string.appscheme_ymk))
                || scheme.equals(getResources().getString(R.string.appscheme))
                || scheme.equals(getResources().getString(R.string.appscheme_ybc)))) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (scheme.equals(getResources().getString(R.string.appscheme_ybc))) {
                // Only the ybc scheme is pinned to this app's own package. The other two schemes
                // may resolve to any app that handles them.
                intent.setPackage(getPackageName());
            }
            startActivity(intent);
        }

        else {
            boolean hideTopBar;
            try {
                // Values "false" or "0" read as false and other present values as true, e.g.
                // "?HideTopBar=1" hides the bar. An opaque URI such as "mailto:x" throws, so it
                // loads with the top bar left unchanged.
                hideTopBar = uri.getBooleanQueryParameter("HideTopBar", false);
            } catch (Exception e) {
                return false;
            }
            if (hideTopBar) {
                setTopBarHidden(true);
            } else {
                setTopBarHidden(false);
            }

            // continue to load url
            return false;
        }
        return true;
    }

    @Override
    protected boolean handleUrlLoaded(String url) {
        boolean hideTopbar = false;
        try {
            // getUrl can be null, in which case parse throws NPE, and a non-hierarchical URL such
            // as "about:blank" has no query; either way the top bar stays shown.
            Uri uri = Uri.parse(webView.getUrl());
            hideTopbar = uri.getBooleanQueryParameter("HideTopBar", false);
        } catch (NullPointerException | UnsupportedOperationException e) {
        }
        setTopBarHidden(hideTopbar);
        return true;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only a tracked, uncanceled back-key release with an empty fragment back stack goes to
        // handleBack. Other keys go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && getFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            handleBack();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy, so Globals no longer holds this activity.
        Globals.getInstance().putActivity(Globals.ActivityType.WebViewer, null);
        super.onDestroy();
    }
}

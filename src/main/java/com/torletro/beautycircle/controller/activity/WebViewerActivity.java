package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;

import java.io.File;

/**
 * A web page screen: the page of the "RedirectUrl" extra under the top bar (title from the page
 * or the "Title" extra), pull-to-refresh, back through the page's history, and the beauty circle's
 * own links opened in the app. Subclasses change it through the is... hooks and the URL hooks.
 */
public class WebViewerActivity extends BaseActivity {
    protected WebView webView;
    protected BiDirectionSwipeRefreshLayout refreshLayout;
    /** The page's loading progress, over the top of the page while it loads. */
    protected ProgressBar progressBar;
    protected final WebViewHelper webViewHelper = new WebViewHelper();
    protected String url;
    protected String redirectUrl;
    protected boolean loaded;
    private WebViewerConfig config = new WebViewerConfig();

    /** Switches parts of the screen around the page. */
    public class WebViewHelper {
        public void setTopBarEnabled(boolean enabled) {
            if (enabled) {
                getTopBarFragment().show();
            } else {
                getTopBarFragment().hide();
            }
        }
    }

    public static File getWebCacheDir(Context context) {
        return new File(context.getCacheDir(), "org.chromium.android_webview");
    }

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean isTopBarVisible() {
        return !isFullScreen();
    }

    /** Whether the beauty circle's links on the page open in the app. */
    protected boolean isBcFeatureEnabled() {
        return true;
    }

    /** The account deletion page needs to know the account: the token goes with the page address. */
    protected boolean isDeleteAccountPage() {
        return false;
    }

    protected boolean isVotingEnabled() {
        return false;
    }

    /** Whether the top bar gets its usual look (back and title); a screen that sets up its own returns false. */
    protected boolean useDefaultTopBar() {
        return true;
    }

    protected void setTopBarHidden(boolean hidden) {
        webViewHelper.setTopBarEnabled(!hidden);
    }

    /** Kept for onCreate when set before it. */
    protected void setConfig(WebViewerConfig config) {
        this.config = config;
    }

    protected void applyConfig(WebViewerConfig config) {
        this.config = config;
        if (refreshLayout != null) {
            refreshLayout.setRefreshEnabled(config.enabled);
        }
        if (!config.showTitle) {
            setTitleText("");
        }
        webViewHelper.setTopBarEnabled(config.showHeader && isTopBarVisible());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.bc_activity_web_viewer);
        if (useDefaultTopBar()) {
            initTopBar(getIntent().getStringExtra("Title"));
        }
        refreshLayout = (BiDirectionSwipeRefreshLayout) findViewById(R.id.bc_web_refresh_layout);
        webView = new WebView(this);
        refreshLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        ((ViewGroup) refreshLayout.getParent()).addView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        refreshLayout.setOnRefreshListener(() -> {
            webView.reload();
            refreshLayout.setRefreshing(false);
        });
        applyConfig(config);
        redirectUrl = getIntent().getStringExtra("RedirectUrl");
        initWebView(savedInstanceState, redirectUrl != null);
    }

    /** Sets up the page's view, and loads the redirect URL when load is true. */
    protected void initWebView(Bundle savedInstanceState, boolean load) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                return handleUrlLoading(view, link);
            }

            @Override
            public void onPageFinished(WebView view, String link) {
                loaded = true;
                handleUrlLoaded(link);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (config.showTitle && getIntent().getStringExtra("Title") == null) {
                    setTitleText(title);
                }
            }
        });
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (load && redirectUrl != null) {
            url = isDeleteAccountPage() ? Uri.parse(redirectUrl).buildUpon()
                    .appendQueryParameter("token", AccountManager.getAccountToken()).build().toString() : redirectUrl;
            webView.loadUrl(url);
        }
    }

    /** Runs when the page at url has loaded; true when the screen acted on it. */
    protected boolean handleUrlLoaded(String url) {
        return false;
    }

    /** Whether the app opens the link itself instead of the page loading it. */
    protected boolean handleUrlLoading(WebView view, String link) {
        return shouldOverrideUrl(view, link);
    }

    protected boolean shouldOverrideUrl(WebView view, String link) {
        return shouldOverrideUrlLoading(view, link);
    }

    /** The beauty circle's links and other apps' links open in the app; web links load in the page. */
    protected boolean shouldOverrideUrlLoading(WebView view, String link) {
        Uri uri = Uri.parse(link);
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        if (!isBcFeatureEnabled() && Intents.canHandle(this, uri)) {
            return false;
        }
        Intents.openDeepLink(this, uri, "BeautyCircle", "web");
        return true;
    }

    /** Back goes back in the page's history first. */
    protected boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return handleBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    protected void releaseResources() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }
}

/*
 * Hosts a shop web page in a WebView and links it to the app's account and cart state. onCreate
 * reads the URL, URL source and JSON settings from the arguments. onActivityCreated configures the
 * WebView from those settings, loads the pending URL, then creates a JsEventHandler that receives
 * session events from AccountManager and cart events from cartService. Each navigation passes
 * through shouldOverrideUrlLoading, which tries two UrlHandlers, then the ShopWebListener, and
 * then chooses between loading in place and handing the URI off. The listener is resolved from the
 * parent fragment or host on attach and cleared on detach.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.CartInfoHolder;
import com.torletro.beautycircle.utility.EmptyPhotoSource;
import com.torletro.beautycircle.utility.js.JsEventHandler;
import com.torletro.beautycircle.utility.js.UrlHandler;
import com.torletro.beautycircle.utility.js.YouCamEvent;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.torletro.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.renvivel.analytics.DeviceIdentity;
import com.renvivel.model.Model;
import com.renvivel.utility.DeepLinkParser;
import com.pf.common.PfCommon;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

import w.discretescrollview.DiscreteScrollView;
import w.utility.OverScrollInterceptHelper;

public class YcsShopFragment extends Fragment {
    private File cacheDir;
    private WebView webView;
    /**
     * Becomes true after the first URL is loaded into the view. From then on loadUrl with isJs
     * sends URL changes through the bridge, and reloadPage reloads instead of loading pendingUrl.
     */
    private boolean loaded = false;
    private Setting settings;
    private WebSettings webSettings;
    private BiDirectionSwipeRefreshLayout refreshLayout;
    /**
     * Fallback listener used when neither the parent fragment nor the host context implements
     * ShopWebListener. It never overrides a URL and ignores all callbacks.
     */
    private final ShopWebListener emptyListener = new ShopWebListener() {
        @Override
        public boolean shouldOverrideUrl(Uri uri) {
            return false;
        }

        @Override
        public void onReceivedError(int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageFinished(String url) {
        }

        @Override
        public void onPullRefresh() {
        }
    };

    private final CookieManager cookieManager = CookieManager.getInstance();
    /**
     * URL to load once the WebView exists. It is set from the arguments in onCreate, or by loadUrl
     * when called before the view is set up. It is null if the argument is absent.
     */
    private String pendingUrl = "";
    /**
     * Returning true stops the WebView from loading the URL itself.
     */
    private final WebViewClient webViewClient = new ShopWebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defaults to true, so URLs that arrive while the fragment is not added, is being
            // removed or is not resumed are swallowed.
            boolean overrideUrl = true;
            if (isAdded()) {
                if (!isRemoving() && isResumed()) {
                    Uri uri;
                    try {
                        Log.debug("WebView shouldOverrideUrlLoading:" + (url != null ? url : "null"));
                        uri = Uri.parse(url);
                    } catch (NullPointerException exception) {
                        // Uri.parse throws on a null URL; such a URL is swallowed.
                        return overrideUrl;
                    }
                    String scheme = uri.getScheme();

                    boolean accept = false;
                    // Handlers are built on each call with the current scheme, and the loop stops
                    // at the first one that accepts the URI.
                    ImmutableList<UrlHandler> urlHandlers = ImmutableList.of(
                            new WebReadyUrlHandler(scheme),
                            new ShopCartUrlHandler(scheme, cartService));
                    for (UrlHandler urlHandler : urlHandlers) {
                        accept = urlHandler.handle(uri);

                        if (accept) {
                            break;
                        }
                    }

                    // Traced: if a handler accepted, the result stays true. If none accepted and
                    // the listener returns true, it also stays true. If none accepted and the
                    // listener returns false, or there is no listener, the scheme check below
                    // decides.
                    if ((!accept && webListener != null) ? !webListener.shouldOverrideUrl(uri) : !accept) {
                        // http and https URLs load in the WebView (false). Any other scheme is
                        // taken over (true) only while the activity is alive and Intents.canHandle
                        // accepts the URI; otherwise the WebView is left to try it.
                        overrideUrl = !TextUtils.isEmpty(scheme) && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) ?
                                false : LifecycleChecks.forActivity(getActivity()).isAlive() && Intents.canHandle(getActivity(), uri);
                    }
                }
            }
            return overrideUrl;
        }
    };
    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner is dismissed at once; any actual reload is left to the listener.
            if (webListener != null) webListener.onPullRefresh();
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    private ShopAccountListener accountListener;
    private JsEventHandler jsBridge;

    private UserInfo userInfo;
    private Long accountId;
    ShopWebListener webListener;
    private String urlSource;
    /**
     * Starts as an empty subscription so the unsubscribe calls in onActivityCreated and onDestroy
     * work before anything has been subscribed.
     */
    private Subscription subscription = Subscriptions.empty();
    EmptyPhotoSource cartService = new EmptyPhotoSource();

    private void updateCacheMode(int cacheMode) {
        if (webSettings != null) {
            // When connected, cache-else-network is downgraded to LOAD_DEFAULT so that fresh
            // content is fetched; offline, the cache-first mode is kept.
            if (cacheMode == WebSettings.LOAD_CACHE_ELSE_NETWORK && NetworkUtils.isConnected())
                cacheMode = WebSettings.LOAD_DEFAULT;
            Log.debug("WebView updateCacheMode:" + cacheMode);
            webSettings.setCacheMode(cacheMode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ycs_fragment_shop, container, false);
    }

    private void releaseWebView() {
        // The view is destroyed and the field nulled, which turns the later null checks on webView
        // into no-ops.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    private boolean pageFinished;

    private void setupWebView() {
        // A previous WebView is destroyed on re-setup. getView() must already exist, so this runs
        // only after onCreateView.
        if (webView != null) {
            webView.destroy();
        }
        webView = (WebView) getView().findViewById(R.id.web_view);

        if (webView != null) {
            Log.debug("WebView Setting JavaScript: " + settings.supportJavaScript);
            Log.debug("WebView Setting FitScreen: " + settings.supportFitScreen);
            Log.debug("WebView Setting Zoom: " + settings.supportZoom);
            Log.debug("WebView Setting PullToRefresh: " + settings.supportPullToRefresh);
            Log.debug("WebView Setting Cache Mode: " + settings.supportCacheMode);


            webSettings = webView.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && PfCommon.isDebuggable()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            webView.setWebViewClient(webViewClient);
            if (settings.supportJavaScript) {
                webSettings.setJavaScriptEnabled(true);
                // Page scripts can call VideoJsBridge under the name _WebView, but only when
                // JavaScript is enabled in the settings.
                webView.addJavascriptInterface(new VideoJsBridge(), "_WebView");
            }
            if (settings.supportFitScreen) {
                webSettings.setUseWideViewPort(true);
            }
            webSettings.setLoadWithOverviewMode(true);
            if (settings.supportZoom) {
                webSettings.setBuiltInZoomControls(true);
                webSettings.setSupportZoom(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            // Scripts in file: pages may not read other files or other origins, even though file
            // access itself is enabled below.
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccessFromFileURLs(false);

            String defUserAgent = webSettings.getUserAgentString();
            String userAgent;
            // The default user agent gets a suffix with the package id, app version and unique id.
            // In other builds the id is made from the flavor, e.g. flavor "Foo" gives
            // "com.renvivel.foo".
            if (PackageUtils2.isBeautyCircleBuild()) {
                userAgent = defUserAgent + " (com.renvivel.ycs " + BcLib.getAppVersion() + " " + UMAUniqueID.getUniqueId(PfCommon.getContext()) + ")";
            } else {
                String packageName = "com.renvivel." + PackageUtils2.getFlavor().toLowerCase();
                userAgent = defUserAgent + " (" + packageName + " " + BcLib.getAppVersion() + " " + UMAUniqueID.getUniqueId(PfCommon.getContext()) + ")";
            }
            webSettings.setUserAgentString(userAgent);

            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setAppCacheEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            String databasePath = PfCommon.getContext().getDir("database", Context.MODE_PRIVATE).getPath();
            webSettings.setDatabasePath(databasePath);
            // The app cache path is set only when the cache directory exists or could be created.
            cacheDir = createCacheDir(PfCommon.getContext());
            if (cacheDir != null) {
                webSettings.setAppCachePath(cacheDir.getPath());
            }

            // Applied here and again on every page start, so the connectivity check in
            // updateCacheMode reflects the current network.
            updateCacheMode(settings.supportCacheMode);

            CookieSyncManager.createInstance(getActivity());
            cookieManager.setAcceptCookie(true);
            cookieManager.acceptCookie();
            CookieSyncManager.getInstance().startSync();
            // Loads the URL taken from the arguments or from an earlier loadUrl call; an empty
            // value only shows a debug toast.
            loadUrl(pendingUrl);
        }
    }

    /**
     * Returns null when the context is null or the directory cannot be created.
     */
    private File createCacheDir(Context context) {
        File cacheDir = null;

        if (context != null) {
            cacheDir = new File(context.getCacheDir(), "org.chromium.android_webview");
            if (!cacheDir.exists() && !cacheDir.mkdirs())
                cacheDir = null;
        }

        return cacheDir;
    }


    private void setupRefreshLayout(Setting settings) {
        refreshLayout = (BiDirectionSwipeRefreshLayout) getView().findViewById(R.id.bc_pull_to_refresh_layout);

        if (refreshLayout != null) {
            if (settings.supportPullToRefresh) {
                refreshLayout.setColorSchemeResources(R.color.bc_color_main_style, R.color.bc_color_main_style,
                        R.color.bc_color_main_style, R.color.bc_color_main_style);
                refreshLayout.setOnRefreshListener(onRefreshListener);
            } else {
                // With pull-to-refresh off, the swipe gesture is disabled entirely and no listener
                // is set.
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The WebView is set up first so that JsEventHandler below wraps the live view; the
        // pending URL is therefore loaded before the bridge exists.
        setupWebView();
        setupRefreshLayout(settings);

        jsBridge = new JsEventHandler(webView);
        AccountManager.AccountSource source = AccountManager.getAccountSource();
        YouCamEvent.sendSessionCreated(jsBridge, AccountManager.getUserId(), AccountManager.getToken(), source != null ? source.toString() : null);
        userInfo = AccountManager.getUserInfo();
        accountId = AccountManager.getAccountId();
        // Drops a listener left from an earlier onActivityCreated so that AccountManager never
        // holds two listeners for this fragment.
        if (accountListener != null) {
            AccountManager.removeListener(accountListener);
        }
        accountListener = new ShopAccountListener(this);
        AccountManager.addListener(accountListener);

        // Pushes the current cart state once, then subscribes for later changes. The earlier
        // subscription is dropped first so updates are not doubled.
        CartInfoHolder.CartInfo cartInfo = cartService.getCartInfo();
        if (cartInfo != null) {
            YouCamEvent.sendCartUpdated(jsBridge, cartInfo.getCartId(), cartInfo.getCount());
        }
        subscription.unsubscribe();
        subscription = cartService.observeCartInfo()
                .subscribe(new Action1<CartInfoHolder.CartInfo>() {
                    @Override
                    public void call(CartInfoHolder.CartInfo cartInfo) {
                        if (cartInfo != null) {
                            YouCamEvent.sendCartUpdated(jsBridge, cartInfo.getCartId(), cartInfo.getCount());
                        }
                    }
                });
    }

    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    public void loadUrl(String url, boolean isJs) {
        if (!TextUtils.isEmpty(url)) {
            url = appendUtmSource(url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null) {
                url = "http://" + url;
            }

            NetRequest netRequest = new NetRequest(url);
            netRequest.addParam("initial_source", DeviceIdentity.getInitialSource());
            netRequest.addParam("initial_id", DeviceIdentity.getInitialId());
            url = netRequest.buildUrl();
            if (webView != null) {
                Log.debug("WebView Load Url:" + url);
                // Any current load is stopped even on the event path, where no new load follows.
                webView.stopLoading();
                if (!loaded || !isJs) {
                    webView.loadUrl(url);
                } else if (jsBridge != null) {
                    YouCamEvent.sendUrlChanged(jsBridge, url);
                }
                loaded = true;
            } else {
                pendingUrl = url;
            }
        } else {
            ToastUtils.showDebugText("[YcsShopFragment] Url is empty");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    public void sendShownEvent() {
        if (jsBridge != null) {
            YouCamEvent.sendViewShowed(jsBridge);
        }
    }

    public void sendHiddenEvent() {
        if (jsBridge != null) {
            YouCamEvent.sendViewHided(jsBridge);
        }
    }

    @Override
    public void onResume() {
        // The WebView resumes before super.onResume, mirroring onPause, which pauses it after
        // super.onPause.
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        subscription.unsubscribe();
        // Reset to an empty subscription so that a later unsubscribe has a valid target.
        subscription = Subscriptions.empty();

        if (jsBridge != null) {
            jsBridge.close();
        }
        AccountManager.removeListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        resolveListener(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        clearListener();
    }

    private static final String PARAM_WEB_URL = "YcsShopFragment_PARAM_WEB_URL";
    private static final String PARAM_WEB_SETTING = "YcsShopFragment_WEB_SETTING";
    private static final String PARAM_WEB_URL_SOURCE = "YcsShopFragment_WEB_URL_SOURCE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults stay in effect when there are no arguments or the settings JSON is empty.
        settings = new Setting();
        if (getArguments() != null) {
            pendingUrl = getArguments().getString(PARAM_WEB_URL);
            String settingJson = getArguments().getString(PARAM_WEB_SETTING);
            urlSource = getArguments().getString(PARAM_WEB_URL_SOURCE);
            if (!TextUtils.isEmpty(settingJson)) {
                settings = Model.modelFromJsonString(Setting.class, settingJson);
            }
        }
    }

    /**
     * Priority: the parent fragment, then the host context, then emptyListener, so webListener is
     * non-null from attach until detach.
     */
    private void resolveListener(Context context) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof ShopWebListener) {
            webListener = (ShopWebListener) parentFragment;
        } else if (context instanceof ShopWebListener) {
            webListener = (ShopWebListener) context;
        } else {
            webListener = emptyListener;
        }
    }
    private void clearListener() {
        webListener = null;
    }

    /**
     * Does nothing when offline or without a view. Before any load it loads pendingUrl directly,
     * without passing it through loadUrl's parameter appending.
     */
    public void reloadPage() {
        if (NetworkUtils.isConnected() && webView != null) {
            Log.debug("WebView reload");
            if (loaded) {
                webView.reload();
            } else {
                webView.stopLoading();
                webView.loadUrl(pendingUrl);
                loaded = true;
            }
        }
    }

    /**
     * Returns true only when a history step was taken, so the caller can fall back to its own back
     * handling otherwise.
     */
    public boolean goBack() {
        boolean goBack = false;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            goBack = true;
        }
        return goBack;
    }

    /**
     * Holds the fragment weakly so that AccountManager's registration does not keep a destroyed
     * fragment alive; events after collection are ignored.
     */
    private final static class ShopAccountListener implements AccountManager.AccountChangeListener {
        private final WeakReference<YcsShopFragment> fragmentRef;

        public ShopAccountListener(YcsShopFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onAccountChanged(UserInfo userInfo) {
            YcsShopFragment fragment = fragmentRef.get();
            if (fragment != null) {
                boolean isLogout = false;
                // Going from no user to a user sends a session-created event. Going from a user to
                // an empty token sends session-deleted and clears userInfo below.
                if (fragment.userInfo == null && userInfo != null) {
                    AccountManager.AccountSource source = AccountManager.getAccountSource();
                    YouCamEvent.sendSessionCreated(
                            fragment.jsBridge, Long.valueOf(userInfo.id),
                            AccountManager.getToken(), source != null ? source.toString() : null);
                } else if (fragment.userInfo != null && TextUtils.isEmpty(AccountManager.getToken())) {
                    isLogout = true;
                    YouCamEvent.sendSessionDeleted(fragment.jsBridge);
                }

                if (!java.util.Objects.equals(fragment.accountId, AccountManager.getAccountId())) {
                    fragment.accountId = AccountManager.getAccountId();
                }
                fragment.userInfo = isLogout ? null : userInfo;
            }
        }
    }

    /**
     * Exposed to page scripts as _WebView. JavaScript interface calls arrive off the main thread,
     * which is why notifyVideoEnd posts to the main looper.
     */
    private class VideoJsBridge {
        @JavascriptInterface
        public void notifyVideoEnd() {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Returns 0 when there is no view or no history list; used only in log messages.
     */
    private int getHistorySize() {
        if (webView != null) {
            final WebBackForwardList backForwardList = webView.copyBackForwardList();
            if (backForwardList != null) {
                return backForwardList.getSize();
            }
        }
        return 0;
    }

    public interface ShopWebListener {
        boolean shouldOverrideUrl(Uri uri);

        void onPullRefresh();

        void onReceivedError(int errorCode, String description, String url);

        void onPageFinished(String url);
    }

    /**
     * Forwards load errors and finished pages to webListener and re-applies the cache mode at
     * every page start.
     */
    public class ShopWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.debug("WebView onReceivedError:" + errorCode + " ,description:" + description);
            if (webListener != null) {
                webListener.onReceivedError(errorCode, description, failingUrl);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);
            if (webView != null) {
                Log.debug("WebView onPageFinished:" + url + " history:" + getHistorySize() + ", canGoBack:" + webView.canGoBack());
                pageFinished = true;

                if (webListener != null) webListener.onPageFinished(url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (webView != null) {
                Log.debug("WebView onPageStarted:" + url + " history:" + getHistorySize() + ", canGoBack:" + webView.canGoBack());
                updateCacheMode(settings.supportCacheMode);
            }
            super.onPageStarted(view, url, favicon);
        }
    }

    /**
     * Filled from the JSON argument by Model. Defaults: JavaScript and fit-screen on, zoom and
     * pull-to-refresh off, cache mode LOAD_DEFAULT.
     */
    public static class Setting extends Model {
        public boolean supportJavaScript = true;
        public boolean supportFitScreen = true;
        public boolean supportZoom;
        public boolean supportPullToRefresh;
        public int supportCacheMode = WebSettings.LOAD_DEFAULT;
    }

    /**
     * WebView that passes every touch and overscroll to an OverScrollInterceptHelper set for
     * horizontal scrolling against a DiscreteScrollView with a 180 dp threshold. Normal handling
     * then continues, and the helper's return values are ignored.
     */
    public static final class RecyclerViewFitWebView extends WebView {

        private final OverScrollInterceptHelper overScrollHelper = OverScrollInterceptHelper
                .with(RecyclerViewFitWebView.this)
                .target(DiscreteScrollView.class)
                .direction(OverScrollInterceptHelper.To.HORIZONTAL)
                .threshold(ResourceUtils.dpToPx(180))
                .build();

        public RecyclerViewFitWebView(Context context) {
            super(context);
        }

        public RecyclerViewFitWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RecyclerViewFitWebView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        public RecyclerViewFitWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Deprecated
        public RecyclerViewFitWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
            super(context, attrs, defStyleAttr, privateBrowsing);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            overScrollHelper.onTouchEvent(ev);
            return super.onTouchEvent(ev);
        }

        @Override
        protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

            overScrollHelper
                    .onOverScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
            ;

            return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
    }

    /**
     * Matches URIs whose host is the web_ready string and marks jsBridge ready, so it relies on
     * onActivityCreated having created the bridge.
     */
    final class WebReadyUrlHandler extends UrlHandler {
        WebReadyUrlHandler(String scheme) {
            super(scheme, PfCommon.getContext().getString(R.string.host_web_ready));
        }

        @Override
        protected void onMatch(Uri uri) {
            jsBridge.setReady();
        }
    }

    /**
     * Handles shop-cart URIs by action: update calls savePhoto with the id and count, delete calls
     * removePhoto with the id, and any other action is ignored.
     */
    public final static class ShopCartUrlHandler extends UrlHandler {
        private final EmptyPhotoSource cartService;

        public ShopCartUrlHandler(String scheme, EmptyPhotoSource photoSource) {
            super(scheme, PfCommon.getContext().getString(R.string.host_shop_cart));
            this.cartService = photoSource;
        }

        @Override
        protected void onMatch(Uri uri) {
            String path = DeepLinkParser.parse(uri).action;
            switch (path != null ? path : "") {
                case "update": {
                    String id = uri.getQueryParameter("id");
                    String count = uri.getQueryParameter("count");
                    try {
                        // A count of "3" gives savePhoto(id, 3). A missing or non-numeric count
                        // makes parseInt throw NumberFormatException, which is logged, and the
                        // update is dropped.
                        cartService.savePhoto(id, Integer.parseInt(count));
                    } catch (NumberFormatException e) {
                        Log.debug("Cart update count is not a number: " + count);
                    }
                    break;
                }
                case "delete": {
                    String id = uri.getQueryParameter("id");
                    cartService.removePhoto(id);
                    break;
                }
            }
        }
    }

    /**
     * Adds utm_source with the URL source from the arguments, which is null when that argument is
     * absent.
     */
    private String appendUtmSource(final String url) {
        NetRequest builder = new NetRequest(url);
        builder.addParam("utm_source", urlSource);
        return builder.buildUrl();
    }
}

/*
 * Shows a shop web page in a YcsShopFragment and can swap it for a single post page. handleIntent
 * reads RedirectUrl and SourceType from the launching intent, and loadShopUrl puts a new fragment
 * in launcher_web_container. openPost and loadPostById remove that fragment; fetchPost then
 * downloads the post, fills a one-page ViewPager through PostPagerManager and shows the live post
 * unit. Only the newest fetch is applied: postTask holds the pending callback, and older or
 * cancelled results are dropped. Web callbacks from the fragment (load errors, page finished, pull
 * to refresh) drive the busy indicator, the network error dialog and container visibility, while
 * subclasses decide through isSupportedUri which try links are shown inline.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.adapter.PostDataSource;
import com.torletro.beautycircle.controller.clflurry.PostIdEvent;
import com.torletro.beautycircle.controller.clflurry.Shopcart;
import com.torletro.beautycircle.controller.fragment.YcsShopFragment;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.post.PostPageHost;
import com.torletro.beautycircle.utility.post.PostPagerManager;
import com.torletro.beautycircle.utility.post.PostUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PromisedTask;

public abstract class BaseWebShopActivity extends BaseArcMenuActivity implements YcsShopFragment.ShopWebListener, PostPageHost {
    /**
     * Static, so it is shared by every instance. handleIntent sets it; buildIntentFromUrl
     * declares a local with the same name, so it never sets this field.
     */
    public static String sourceType;
    private String clickSource = "click";
    /**
     * Both ids are kept only for the PostPageHost getters and setters, and start at 0.
     */
    private Long prevPostId = 0L;
    private Long postId = 0L;
    private View liveUnitView;
    private PagerAdapter pagerAdapter;
    private ViewPager postViewPager;
    /**
     * Created on the first fetchPost, from an intent built with that first URL. Later fetches
     * reuse it, so their URL parameters never reach it.
     */
    private PostPagerManager postPagerHelper;
    private View webContainerView;
    private YcsShopFragment shopFragment;
    /**
     * Callback of the newest fetch. onPostLoaded compares it by identity to drop answers to older
     * requests.
     */
    private PromisedTask.PromisedTaskCallback<CompletePost> postTask;

    @Override
    public PostDataSource getAdapter() {
        return getPostAdapter();
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // On a load error the busy indicator is shown, the error dialog opens without closing the
        // screen, and the web container is hidden.
        setProgressVisible(true);
        setErrorVisible(true);
        hideWebContainer();
    }

    @Override
    public void onPullRefresh() {
        // After loadPostById has removed the shop fragment, pull to refresh does nothing.
        if (shopFragment != null) {
            shopFragment.reloadPage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shopFragment != null) {
            shopFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_base_web_shop);
        setTitleText("");
        // Views must be found before handleIntent, because loadShopUrl calls showWebContainer,
        // which uses webContainerView.
        initViews();
        restoreState(savedInstanceState);
        needsRefresh = false;

        handleIntent(getIntent());
    }

    protected void handleIntent(Intent intent) {
        if (intent != null) {
            String url = intent.getStringExtra("RedirectUrl");
            // The static field is written even when the URL is empty. An intent without the extra
            // resets it to null.
            sourceType = intent.getStringExtra("SourceType");
            // With a missing or empty URL no fragment is created, and the web container keeps its
            // layout visibility.
            if (!TextUtils.isEmpty(url)) {
                loadShopUrl(url, sourceType);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
        refreshUi();

        if (shopFragment != null) {
            // Sent on every resume, and paired with the hidden event sent in onStop.
            shopFragment.sendShownEvent();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (shopFragment != null) {
            shopFragment.sendHiddenEvent();
        }
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean handleBack() {
        // Back first steps through the shop page's history. Default handling runs only when that
        // returns false.
        return canGoBackInShop() || super.handleBack();
    }

    private boolean canGoBackInShop() {
        // The checks short-circuit, so goBack is not called while offline or when no fragment
        // exists.
        return NetworkUtils.isConnected() && shopFragment != null && shopFragment.goBack();
    }

    public void loadShopUrl(String url, String sourceType) {
        // Each call builds a new fragment that replaces any earlier one. The Setting object
        // travels in the arguments as its toString form.
        YcsShopFragment.Setting setting = new YcsShopFragment.Setting();
        setting.supportCacheMode = 1;
        final Bundle bundle = new Bundle();
        bundle.putString("YcsShopFragment_PARAM_WEB_URL", url);
        bundle.putString("YcsShopFragment_WEB_SETTING", setting.toString());
        // The source key is left out entirely when the source type is empty.
        if (!TextUtils.isEmpty(sourceType)) {
            bundle.putString("YcsShopFragment_WEB_URL_SOURCE", sourceType);
        }
        if (getIntent() != null) {
            // Copies ShopCameraMode from the launching intent, defaulting to false.
            bundle.putBoolean("ShopCameraMode", getIntent().getBooleanExtra("ShopCameraMode", false));
        }
        shopFragment = new YcsShopFragment();
        shopFragment.setArguments(bundle);
        // commitNowAllowingStateLoss performs the replace at once, even after state was saved, so
        // the fragment is attached before the container becomes visible.
        getSupportFragmentManager().beginTransaction().replace(R.id.launcher_web_container, shopFragment).commitNowAllowingStateLoss();
        showWebContainer();
    }

    private void removeShopFragment() {
        if (shopFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(shopFragment).commitAllowingStateLoss();
            // executePendingTransactions makes the removal take effect now. Clearing shopFragment
            // then makes later callbacks such as onPullRefresh and canGoBackInShop skip it.
            getSupportFragmentManager().executePendingTransactions();
            shopFragment = null;
        }
    }

    public void loadPostById(long postId, String url) {
        removeShopFragment();
        fetchPost(postId, url);
    }

    protected void fetchPost(final long postId, String url) {
        // The url only matters on the first call, when the pager manager is created.
        if (postPagerHelper == null) {
            postPagerHelper = PostPagerManager.create(this,
                    PostPagerManager.DEFAULT_KEY, buildIntentFromUrl(url));
        }
        // postTask is set before the request resolves, so a later fetchPost replaces it and this
        // callback then finds previous != this.
        NetworkPost.fetchPost(null, postId, null).then(postTask = new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object result) {
                onPostLoaded((CompletePost) result);
            }

            protected void onPostLoaded(CompletePost completePost) {
                // postTask is captured before clearPostTask, which nulls it when this callback is
                // current. Example: fetch A, then fetch B; when A's answer arrives, previous is
                // B's callback, so A returns early and postTask still holds B.
                final PromisedTask.PromisedTaskCallback previous = postTask;
                clearPostTask();
                // Stops when there is no main post, a newer request replaced this one, or the task
                // was cancelled.
                if (completePost == null || completePost.mainPost == null || previous != this || previous.isCancelled()) {
                    return;
                }

                Uri uri = completePost.mainPost.getTryLink();
                // A try link that the subclass rejects is opened through Intents.openYmk with the
                // post id, and the post page is not built.
                if (!isSupportedUri(uri)) {
                    Log.debug("BaseWebShopActivity"," Unsupported try link! " + uri);
                    Intents.openYmk(BaseWebShopActivity.this, postId, true, 0, "ymk", null, "YMK_Cam");
                    return;
                }
                final Post post = completePost.mainPost;
                // Adapter with exactly one page, so position is always 0 and item 0 of the pager
                // manager is the page.
                pagerAdapter = new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return 1;
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        // Each time the page is created, the post is bound at index 0, the item is
                        // attached and started, a show event is sent and the bottom bar is hidden.
                        postPagerHelper.bindItem(container, 0, post);
                        PostUtils.PostPageItem item = postPagerHelper.getItem(0);
                        if (item != null) {
                            item.onAttached();
                            item.onStarted();
                            new Shopcart("show", "post");
                        }
                        hideBottomBar();
                        // The item itself is the page key. isViewFromObject matches a view whose
                        // tag equals the key's hashCode as a boxed Integer, so the bound view's
                        // tag must hold that value.
                        return postPagerHelper.getItem(0);
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object o) {
                        return view.getTag().equals(o.hashCode());
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        // Only PostPageItem keys are torn down: detached, removed from the
                        // container and handed back to the manager for reuse.
                        if (object instanceof PostUtils.PostPageItem) {
                            PostUtils.PostPageItem item = (PostUtils.PostPageItem) object;
                            item.onDetached();
                            container.removeView(item.itemView);
                            postPagerHelper.recycleItem(item);
                        }
                    }

                    private void hideBottomBar() {
                        View bottomBar = findViewById(R.id.general_bottom_bar);
                        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
                            bottomBar.setVisibility(View.GONE);
                        }
                    }
                };
                // Setting the adapter replaces the page of any post shown earlier.
                postViewPager.setAdapter(pagerAdapter);
                showLiveUnit();
                if (completePost.mainPost.getTryLink() != null) {
                }
            }

            @Override
            protected void onError(int errorCode) {
                super.onError(errorCode);
                clearPostTask();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                clearPostTask();
            }

            private void clearPostTask() {
                if (postTask == this) {
                    postTask = null;
                }
            }
        });
    }

    /**
     * Decides whether a post's try link is shown inline here or sent to Intents.openYmk.
     */
    public abstract boolean isSupportedUri(Uri uri);

    /** A page finished loading: the busy indicator goes. */
    public void onPageFinished(String url) {
        hideBusyIndicator();
    }

    /** Without a network the page shows the network error (and closes with it when asked). */
    public void showNetworkError(boolean finishOnClose) {
        // The busy indicator is hidden before the error dialog appears.
        setProgressVisible(false);
        showNetworkErrorDialog(finishOnClose);
    }

    public void hideNetworkError() {
        setProgressVisible(false);
    }

    public void finishWebShop() {
        finish();
    }

    /** Opens a post over the shop page. */
    public void openPost(Long postId, String url) {
        // A null id is ignored, and the shop page stays.
        if (postId != null) {
            loadPostById(postId, url);
        }
    }

    /** The shop screens' bottom bar is the launcher's; nothing to set here. */
    protected void setupBottomBar() {
    }

    protected void showWebContainer() {
        // Needs findViews to have run, which initViews does from onCreate.
        webContainerView.setVisibility(View.VISIBLE);
    }

    protected void hideWebContainer() {
        if (webContainerView.getVisibility() == View.VISIBLE) {
            webContainerView.setVisibility(View.INVISIBLE);
        }
    }

    protected void showLiveUnit() {
        // Showing the unit also logs the view events for page item 0.
        liveUnitView.setVisibility(View.VISIBLE);
        trackPostView();
    }

    protected void findViews() {
        postViewPager = (ViewPager) findViewById(R.id.post_view_pager);
        liveUnitView = findViewById(R.id.live_post_unit);
        webContainerView = findViewById(R.id.launcher_web_container);
    }

    private TextView demoServerNotice;
    private View demoServerBtn;

    /** The busy indicator stands for the page's progress view. */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            showBusyIndicator();
        } else {
            hideBusyIndicator();
        }
    }

    /** A load error is told in the network error dialog. */
    private void setErrorVisible(boolean visible) {
        if (visible) {
            showNetworkErrorDialog(false);
        }
    }

    protected void initViews() {
        demoServerNotice = (TextView) findViewById(R.id.demo_server_notice);
        demoServerBtn = findViewById(R.id.demo_server_btn);
        // findViews must run before refreshUi and before any show or hide of the containers.
        findViews();
        refreshUi();
    }

    private void trackPostView() {
        // Copies the static sourceType to the manager's host. Events need page item 0 to be bound;
        // related_post_show also needs the item to be active. The show event and the POSTVIEW
        // action need only a post with a creator, and resumeTime is reset whenever the item is
        // bound.
        if (postPagerHelper != null) {
            postPagerHelper.host.sourceType = sourceType;
            PostUtils.PostPageItem postViewPagerItem = postPagerHelper.getItem(0);
            if (postViewPagerItem != null && postViewPagerItem.isBound()) {
                Post post = postViewPagerItem.getPost();
                if (post != null && post.creator != null
                        && postViewPagerItem.isActive()) {
                    new PostIdEvent("postview", "related_post_show", post.postId, post.creator.userId, clickSource, null, null, null, referrer, sourceType, campaign, post);
                }
                resumeTime = System.currentTimeMillis();
                if (post != null && post.creator != null) {
                    new PostIdEvent("postview", "show", postViewPagerItem.postId, postViewPagerItem.getPost().creator.userId, clickSource, null, null, null, referrer, sourceType, campaign, post);
                    logPostAction(PostAction.POSTVIEW, post.postId, "postview");
                }
            }

        }
    }

    private Intent buildIntentFromUrl(String url) {
        Intent intent = new Intent();
        // Any failure, such as a null url making Uri.parse throw, is swallowed, and the extras
        // written so far are kept.
        try {
            Uri uri = Uri.parse(url);
            String lSrc = uri.getQueryParameter("lSrc");
            // lSrc falls back to the static sourceType when the URL has none.
            if (TextUtils.isEmpty(lSrc)) {
                lSrc = sourceType;
            }
            String ShowTopPanel = uri.getQueryParameter("ShowTopPanel");
            String ScrollPosition = uri.getQueryParameter("ScrollPosition");
            if (TextUtils.isEmpty(uri.getQueryParameter("SourceType"))) {
            }
            // Read from the lowercase sourceType parameter but written as the SourceType extra.
            // Missing parameters become null extras.
            String sourceType = uri.getQueryParameter("sourceType");
            String sourceId = uri.getQueryParameter("SourceId");
            // Taken from the launching intent, not from the URL.
            String referrerCampaign = getIntent().getStringExtra("referrerCampaign");
            intent.putExtra("lSrc",  lSrc);
            intent.putExtra("ShowTopPanel",  ShowTopPanel);
            intent.putExtra("ScrollPosition",  ScrollPosition);
            intent.putExtra("SourceType", sourceType);
            intent.putExtra("SourceId",  sourceId);
            intent.putExtra("referrerCampaign",  referrerCampaign);
            intent.putExtra("backTargetFinish", true);
        } catch (Throwable ignored) {
        }
        return intent;
    }

    @Override
    public BaseActivity getBaseActivity() {
        return this;
    }

    public PfBasePostListAdapter getPostAdapter() {
        // Returns null, so getAdapter also yields null unless a subclass overrides this.
        return null;
    }

    @Override
    public View getLiveUnitView() {
        return liveUnitView;
    }

    @Override
    public long getPostId() {
        return postId;
    }

    @Override
    public void setPostId(long postId) {
        this.postId = postId;
    }

    @Override
    public long getPrevPostId() {
        return prevPostId;
    }

    @Override
    public void setPrevPostId(long prevPostId) {
        this.prevPostId = prevPostId;
    }

    @Override
    public void refreshPostView() {
        trackPostView();
    }

    @Override
    public int getUnitType() {
        return 0;
    }

    @Override
    public String getSourceUrl() {
        return null;
    }

    @Override
    public void onPostSelected(Post data) {
    }

    @Override
    public void showLayoutState(boolean networkOn, boolean postClosed) {
        // empty_layout is visible only when the post is closed. Offline, normal_layout becomes
        // INVISIBLE and keeps its space; views missing from the layout are skipped.
        View emptyView = findViewById(R.id.empty_layout);
        if (emptyView != null) {
            emptyView.setVisibility(postClosed ? View.VISIBLE : View.GONE);
        }
        View normalLayout = findViewById(R.id.normal_layout);
        if (normalLayout != null) {
            normalLayout.setVisibility(networkOn ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onRightBtnClick(View targetView) {
        // Acts on page item 0, the only page the adapter creates.
        PostUtils.PostPageItem item = postPagerHelper.getItem(0);
        if (item != null && item.getPost() != null) {
            item.onRightClick(targetView);
        }
    }

    @Override
    public long getRelatedPostId() {
        return 0;
    }
}

/*
 * Runs the home feed screen with two tabs, a trending category list and a following list, by
 * binding one of two lazily built adapters to a single shared list view. onCreateView builds the
 * tab bar, header, ad container and category strip, and registers four listeners that onDestroy
 * removes again. Those listeners and onRefreshRequested only mark adapters with needsRefresh. The
 * reload itself happens in refreshCurrentAdapter, reached from onResume and onTabSelected, and
 * only while the fragment is shown. switchTab is the one path that changes tabs: it reports the
 * outgoing page view, binds the adapter, marks the selected tab and moves the animated indicator.
 * Because currentTabMode is static, the last tab comes back on resume unless the launching Intent
 * carries a "TabMode" extra.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.CategoryPostListAdapter;
import com.torletro.beautycircle.controller.adapter.FollowingPostListAdapter;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.adapter.PostPagingAdapter;
import com.torletro.beautycircle.controller.clflurry.BHome;
import com.torletro.beautycircle.controller.clflurry.ClickEvent;
import com.torletro.beautycircle.controller.clflurry.PostEngagement;
import com.torletro.beautycircle.model.CampaignGroup;
import com.torletro.beautycircle.model.NotificationNew;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.DFPAdUtility;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.view.widgetpool.common.DiscoverTabScrollView;
import com.torletro.beautycircle.view.widgetpool.common.SlideShowView;
import com.torletro.beautycircle.view.widgetpool.common.behavior.SmoothScrollBehavior;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

public class DiscoverFragment extends PostListBaseFragment {
    /**
     * Each adapter is built on first need and then kept, so switching back to a tab reuses its
     * loaded posts instead of starting over.
     */
    private FollowingPostListAdapter followAdapter;
    private CategoryPostListAdapter discoverAdapter;
    private TextView debugPanel;
    protected DiscoverTabScrollView tabScrollView;
    private SlideShowView adSlideShow;
    /**
     * Static, so the selected tab survives a rebuilt fragment; openCreatePostFrom, onTabSelected
     * and reportPageView all read it.
     */
    public static Intents.TabMode currentTabMode = Intents.TabMode.TRENDING_MODE;
    private View trendingTab, followingTab, followingAlert, toolbarSelector, trendingText, followingText;
    private ViewGroup adContainer;
    private DFPAdUtility adUtility;
    private CampaignGroup campaignGroup;
    private View headerInnerView;
    public long firstVisibleId, lastVisibleId;
    /**
     * Stays true until the first onResume finishes, which keeps the category "show" events from
     * firing on the very first resume and on tab selections before it.
     */
    private boolean firstResume = true;
    /**
     * Mirrors setMenuVisibility; onResume passes it to switchTab as the report flag, so a resume
     * behind another page sends no analytics.
     */
    private boolean menuVisible;
    /**
     * Start of the current viewing interval in milliseconds; 0 means none has started, and
     * reportPageView then reports a duration of 0.
     */
    private long lastResumeTime;

    /**
     * Returns the current adapter's clickCount when the adapter is a PfBasePostListAdapter; with
     * no adapter yet the instanceof test fails and the result is 0.
     */
    public long getFirstPostId() {
        if (adapter instanceof PfBasePostListAdapter) {
            return ((PfBasePostListAdapter) adapter).clickCount;
        }
        return 0;
    }

    /**
     * Same rule, returning trackingId; reportPageView sends this value with every page view.
     */
    public long getLastPostId() {
        if (adapter instanceof PfBasePostListAdapter) {
            return ((PfBasePostListAdapter) adapter).trackingId;
        }
        return 0;
    }

    @Override
    public void openCreatePostFrom(Activity activity, String source) {
        switch (currentTabMode) {
            case TRENDING_MODE:
                super.openCreatePostFrom(getActivity(), "trending");
                break;
            // Every mode other than TRENDING_MODE counts as "following" here.
            default:
                super.openCreatePostFrom(getActivity(), "following");
                break;
        }
    }

    /**
     * an one-time-used set visibility method.
     */
    private static boolean visibilityPending = true;

    /**
     * Because visibilityPending is static, only the first call with a non-null view in the whole
     * process changes anything, in any instance. A null view returns before the flag is used, so
     * the next call still applies.
     */
    public static void setViewVisibleOnce(View view, boolean visible) {
        if (view == null)
            return;

        if (visibilityPending) {
            if (visible)
                view.setVisibility(View.VISIBLE);
            else
                view.setVisibility(View.GONE);
            visibilityPending = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.bc_fragment_pf_discover, container, false);
        debugPanel = (TextView)contentView.findViewById(R.id.bc_debug_panel);
        // scrollListToTop casts this to RecyclerView, so the layout has to provide a RecyclerView
        // under bc_list_view.
        listView = (ViewGroup)contentView.findViewById(R.id.bc_list_view);

        // Initialize top tab buttons and selection bar
        View topTabs = contentView.findViewById(R.id.bc_discover_top_bar);
        View btnSearch = topTabs.findViewById(R.id.search_btn);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intents.openSearch(getActivity(), true, null, false, "search");
            }
        });

        trendingTab = topTabs.findViewById(R.id.bc_home_trending);
        trendingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches with loading and analytics on, then jumps the list to its start so the
                // new tab opens at the top.
                switchTab(Intents.TabMode.TRENDING_MODE, true, true);
                scrollListToTop();
            }
        });

        followingTab = topTabs.findViewById(R.id.bc_home_following);
        followingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(Intents.TabMode.FOLLOW_MODE, true, true);
                scrollListToTop();
            }
        });

        followingAlert = topTabs.findViewById(R.id.bc_alert_following);
        // Hidden until checkNewFeedBadge reports new feed items; switching to the following tab
        // hides it again.
        followingAlert.setVisibility(View.GONE);
        toolbarSelector = topTabs.findViewById(R.id.DiscoverToolBarSelector);
        trendingText = topTabs.findViewById(R.id.bc_home_trending_text);
        followingText = topTabs.findViewById(R.id.bc_home_following_text);

        final View top_bar_end_btn = topTabs.findViewById(R.id.top_bar_btn_add_post);
        if (top_bar_end_btn != null)
            top_bar_end_btn.setOnClickListener(createPostClickListener);

        setupViews(inflater, contentView, R.layout.bc_view_header_discover, R.layout.bc_view_footer);

        final ViewGroup layout = (ViewGroup) contentView.findViewById(R.id.bc_pf_header_layout);
        // Inflated with attachToRoot false and then added explicitly, so tabView is the strip
        // itself and its measured height can be read below.
        final View tabView = inflater.inflate(R.layout.bc_view_header_discover_tab, layout, false);
        layout.addView(tabView);
        final SmoothScrollBehavior smoothBehavior = SmoothScrollBehavior.attach(listView);
        // This listener is never removed, so it runs on every layout pass and keeps the behavior's
        // header height equal to the strip's current measured height, for example after the tabs
        // reload.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                smoothBehavior.setHeaderHeight(tabView.getMeasuredHeight());
            }
        });

        tabScrollView = (DiscoverTabScrollView) tabView.findViewById(R.id.bc_discover_tab_panel);
        tabScrollView.loadTabs(getActivity());

        headerInnerView = headerView.findViewById(R.id.bc_discover_header_inner);
        adContainer = (ViewGroup) headerView.findViewById(R.id.bc_discover_ad_container);
        // Ymk builds leave adSlideShow null, and loadCampaignAds then returns at once.
        if (!PackageUtils2.isYmk())
            adSlideShow = (SlideShowView) headerView.findViewById(R.id.bc_discover_ad_panel);
        // Starts hidden; the ad helper is created later from onResume through adLoadTask.
        adContainer.setVisibility(View.GONE);

        setCreatePostOptions(contentView, false, true, true);

        AccountManager.addAccountListener(accountListener);
        RefreshManager.postRefreshEvent.register(newPostListener);
        RefreshManager.followChangeEvent.register(followChangeListener);
        RefreshManager.tabRefreshEvent.register(scrollResetListener);
        attachToBottomBar();
        return contentView;
    }

    /**
     * Jumps to position 0, then starts a nested scroll and flings upward at the maximum fling
     * velocity (a negative y is upward), so nested-scrolling parents such as the collapsing header
     * also move back to the top.
     */
    private void scrollListToTop() {
        ((RecyclerView) listView).scrollToPosition(0);
        ((RecyclerView) listView).startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        ((RecyclerView) listView).fling(0, -ViewConfiguration.get(getActivity()).getScaledMaximumFlingVelocity());
        ((RecyclerView) listView).setNestedScrollingEnabled(true);
    }

    /**
     * One listener instance is shared by both adapters.
     */
    private PostActionListener itemListener = new PagingCallback();

    /**
     * showLoading only decides whether a newly built trending adapter loads at once; a new
     * following adapter always resets. report controls the landing-page label and the BHome "show"
     * event.
     */
    protected void switchTab(final Intents.TabMode mode, final boolean showLoading, final boolean report) {
        // Runs before currentTabMode changes at the end, so the page view is charged to the tab
        // being left, with its own duration.
        if (mode != currentTabMode) {
            reportPageView();
        }
        switch (mode) {
            case TRENDING_MODE:
                if (headerInnerView != null)
                    headerInnerView.setVisibility(View.VISIBLE);

                tabScrollView.setVisibility(View.VISIBLE);
                if (discoverAdapter != null) {
                    discoverAdapter.attachTo(listView);
                    // An existing adapter reloads only if it is flagged and not yet loaded;
                    // otherwise it keeps its content.
                    if (discoverAdapter.needsRefresh && !discoverAdapter.isLoaded())
                        discoverAdapter.reset();
                } else {
                    discoverAdapter = new CategoryPostListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, null, null, itemListener);
                    discoverAdapter.setFooterLayout(R.layout.bc_view_pf_footer);
                    if (showLoading)
                        discoverAdapter.reset();
                }
                adapter = discoverAdapter;
                if (report)
                    PostEngagement.sourceLandingPage = "trending";
                break;

            case FOLLOW_MODE:
                if (headerInnerView != null)
                    headerInnerView.setVisibility(View.GONE);

                tabScrollView.setVisibility(View.GONE);
                if (followAdapter != null) {
                    followAdapter.attachTo(listView);
                    if (followAdapter.needsRefresh && !followAdapter.isLoaded())
                        followAdapter.reset();
                } else {
                    followAdapter = new FollowingPostListAdapter(getActivity(), listView, R.layout.bc_view_item_following_post, itemListener, false);
                    followAdapter.setFooterLayout(R.layout.bc_view_footer);
                    followAdapter.reset();
                }
                adapter = followAdapter;
                if (report)
                    PostEngagement.sourceLandingPage = "following";
                followingAlert.setVisibility(View.GONE);
                break;

            // Any other mode hides the header and category strip but keeps whichever adapter was
            // bound before.
            default:
                if (headerInnerView != null)
                    headerInnerView.setVisibility(View.GONE);

                tabScrollView.setVisibility(View.GONE);
                break;
        }

        if (report)
            new BHome("show", mode.pageType, null, showLoading, 0);

        // Called on the adapter that is now current, after it has been bound.
        if (adapter instanceof PostPagingAdapter)
            ((PostPagingAdapter) adapter).onHide();

        trendingTab.setSelected(mode == Intents.TabMode.TRENDING_MODE);
        followingTab.setSelected(mode == Intents.TabMode.FOLLOW_MODE);
        // The indicator slides to the right half only for the following tab.
        updateTabIndicator(mode == Intents.TabMode.FOLLOW_MODE);

        // Set last, so reportPageView and the tab-specific branches above still saw the previous
        // mode.
        currentTabMode = mode;
        scrollToTop(listView, scrollToTopButton);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
    }

    @Override
    public void onResume() {
        super.onResume();
        // adUtility == null means the ad helper is made once per fragment. It is deferred 100 ms,
        // and removing the pending task first means repeated resumes before it fires leave at most
        // one task queued.
        if (adContainer != null && adUtility == null && !PackageUtils2.isYmk()) {
            adContainer.removeCallbacks(adLoadTask);
            adContainer.postDelayed(adLoadTask, 100);
        }

        final Intent intent = getActivity().getIntent();
        // The extra is cleared right after it is read, so later resumes fall back to
        // currentTabMode instead of switching again; needsRefresh then forces a reload of the
        // requested tab.
        final Intents.TabMode tabMode = (Intents.TabMode) intent.getSerializableExtra("TabMode");
        if (tabMode != null) {
            intent.putExtra("TabMode", (Intents.TabMode) null);
            switchTab(tabMode, false, menuVisible);
            if (adapter != null) {
                adapter.needsRefresh = true;
            }
        } else {
            switchTab(currentTabMode, false, menuVisible);
        }
        // For example, on a second resume while visible on the trending tab, one ClickEvent is
        // sent per entry in analyticsNames.
        if (!firstResume && menuVisible && currentTabMode == Intents.TabMode.TRENDING_MODE)
            for (final String itemName : DiscoverTabScrollView.analyticsNames)
                new ClickEvent("show", itemName);

        firstResume = false;
        if (adapter instanceof PostPagingAdapter) {
            ((PostPagingAdapter) adapter).onHide();
        }
        // Reloads only if the fragment is shown and the adapter is flagged or has pending updates.
        refreshCurrentAdapter();

        if (adUtility != null)
            adUtility.loadAd();

        scrollToTop(listView, scrollToTopButton);
        // Starts a new viewing interval for the next reportPageView.
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onRefreshRequested() {
        if (discoverAdapter != null && discoverAdapter.isExpired()) {
            Log.debug("Invalidate DiscoverListAdapter by refresh expired.");
            discoverAdapter.needsRefresh = true;
        }
        if (followAdapter != null && followAdapter.isExpired()) {
            Log.debug("Invalidate FeedListAdapter by refresh expired.");
            followAdapter.needsRefresh = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adUtility != null)
            adUtility.pause();
        // The visible tab's time is closed out on pause, so the interval up to now is reported
        // before leaving.
        if (isShown) {
            reportPageView();
        }
    }

    @Override
    public void onDestroy() {
        if (discoverAdapter != null)
            discoverAdapter.onHide();
        AccountManager.removeAccountListener(accountListener);
        RefreshManager.postRefreshEvent.unregister(newPostListener);
        RefreshManager.followChangeEvent.unregister(followChangeListener);
        RefreshManager.tabRefreshEvent.unregister(scrollResetListener);
        if (adUtility != null)
            adUtility.pause();
        super.onDestroy();
    }

    @Override
    public void onAttachBottomBar(BottomBarFragment bottomBar) {
        if (bottomBar != null && listView != null)
            bottomBar.attachScrollableWithRestore(listView, scrollToTopButton, null);
    }

    @Override
    public void onDetachBottomBar(BottomBarFragment bottomBar) {
        if (bottomBar != null && listView != null)
            bottomBar.detachScrollable(listView, scrollToTopButton);
    }

    @Override
    public void onTabSelected(int reselect) {
        super.onTabSelected(reselect);

        // Not sent for BeautyCircle builds, and not before the first resume, which sends its own
        // events.
        if (!PackageUtils2.isBeautyCircleBuild() && !firstResume)
            for (final String itemName : DiscoverTabScrollView.analyticsNames)
                new ClickEvent("show", itemName);

        // The new-feed badge is fetched at most once per fragment instance.
        if (!notificationChecked) {
            notificationChecked = true;
            checkNewFeedBadge();
        }

        // On the first selection with no adapter bound, a trending adapter is built and flagged,
        // so the refreshCurrentAdapter call below loads it.
        if (adapter == null && currentTabMode == Intents.TabMode.TRENDING_MODE) {
            discoverAdapter = new CategoryPostListAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, null, null, itemListener);
            discoverAdapter.setFooterLayout(R.layout.bc_view_pf_footer);
            adapter = discoverAdapter;
            discoverAdapter.needsRefresh = true;
        }

        // reportPageView reads loadMore as its loadingMore value, so it starts false again on each
        // selection.
        if (discoverAdapter != null)
            discoverAdapter.loadMore = false;

        refreshCurrentAdapter();

        if (adUtility != null)
            adUtility.setAutoRefresh(true);

        // Same tab-to-label mapping as openCreatePostFrom.
        switch (currentTabMode) {
            case TRENDING_MODE:
                PostEngagement.sourceLandingPage = "trending";
                break;
            default:
                PostEngagement.sourceLandingPage = "following";
                break;
        }
        lastResumeTime = System.currentTimeMillis();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // An OK result that carries data opens the returned Uri as an image.
            case 48138:
                // Get the Uri of the selected file
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    Log.debug("[PickFromGallery]", uri);
                    Intents.openImage(getActivity(), uri.toString());
                }
                break;
            // Both existing adapters reload their data whatever the result code was.
            case 48148:
                if (discoverAdapter != null)
                    discoverAdapter.refreshData();
                if (followAdapter != null)
                    followAdapter.refreshData();
                break;
            default:
                break;
        }
    }

    public void refresh() {
        super.refresh();
    }

    /**
     * A cached group with at least one campaign is shown only if the view reports it is available.
     * Otherwise the "discover" group is fetched, cached and shown, and an error shows the view
     * with null. refreshCurrentAdapter clears the cache first, so each reset fetches again.
     */
    private void loadCampaignAds(SlideShowView slideShowView) {
        if (PackageUtils2.isBeautyCircleBuild() || slideShowView == null)
            return;

        if (campaignGroup != null && campaignGroup.campaigns != null && !campaignGroup.campaigns.isEmpty()) {
            if (slideShowView.isAvailable())
                slideShowView.show(getActivity(), campaignGroup);
        } else {
            CampaignGroup.getGroupByName("discover").then(new PromisedTask.PromisedTaskCallback() {
                @Override
                public void onDone(Object obj) {
                    onGroupLoaded((CampaignGroup) obj);
                }

                public void onGroupLoaded(CampaignGroup campaignGroup) {
                    DiscoverFragment.this.campaignGroup = campaignGroup;
                    slideShowView.show(getActivity(), DiscoverFragment.this.campaignGroup);
                }

                @Override
                protected void onError(int code) {
                    slideShowView.show(getActivity(), null);
                }
            });
        }
    }

    private void refreshCurrentAdapter() {
        // Example: the adapter has needsRefresh set but the fragment is not shown, so nothing
        // happens now; the flag survives until a later resume or tab selection finds it shown.
        if (adapter == null || !isShown) {
            return;
        }
        if (adapter.needsRefresh || adapter.hasPendingUpdates()) {
            // The reset runs with the loading indicator off, and the campaign banner is reloaded
            // alongside the list.
            adapter.setLoadingVisible(false);
            adapter.reset();
            campaignGroup = null;
            loadCampaignAds(adSlideShow);
        }
    }

    /**
     * Runs on the ad container's message queue after the 100 ms delay set in onResume.
     */
    private final Runnable adLoadTask = new Runnable() {
        @Override
        public void run() {
            adUtility = DFPAdUtility.create(DFPAdUtility.DFPAdUnitId.MAIN, adContainer, getActivity());
        }
    };

    /**
     * The indicator is sized to the wider of the two tab labels and centered on the target tab.
     * Each zero width below means layout is not done yet: a one-shot listener removes itself and
     * calls this method again once that view is laid out.
     */
    private void updateTabIndicator(final boolean posRight) {
        if (toolbarSelector == null || trendingText == null || followingText == null) {
            return;
        }
        final int selectorW = toolbarSelector.getWidth();
        // Wait for layout complete.
        int widthR = followingText.getWidth();
        if (widthR == 0) {
            followingText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v,
                                           int left,
                                           int top,
                                           int right,
                                           int bottom,
                                           int oldLeft,
                                           int oldTop,
                                           int oldRight,
                                           int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(posRight);
                }
            });
            return;
        }
        // Wait for layout complete.
        final int widthL = trendingText.getWidth();
        if (widthL == 0) {
            trendingText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v,
                                           int left,
                                           int top,
                                           int right,
                                           int bottom,
                                           int oldLeft,
                                           int oldTop,
                                           int oldRight,
                                           int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(posRight);
                }
            });
            return;
        }
        // Prepare animation for selector
        // Wait for layout complete.
        if (selectorW == 0) {
            toolbarSelector.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v,
                                           int left,
                                           int top,
                                           int right,
                                           int bottom,
                                           int oldLeft,
                                           int oldTop,
                                           int oldRight,
                                           int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    updateTabIndicator(posRight);
                }
            });
            return;
        }
        // The indicator lines up with the label's parent, the whole tab cell, rather than the text
        // itself.
        final View target = (View) (posRight ? followingText.getParent() : trendingText.getParent());
        final int width = Math.max(widthL, widthR);
        // Example: labels 80 and 120 wide and the selector 100 wide give a width of 120 and scaleX
        // 1.2. A target left of 360 and width of 360 gives posX = 360 + 180 - 60 = 480, using
        // integer halves.
        final float scaleX = (float) (width) / selectorW;
        final float posX = target.getLeft() + target.getWidth() / 2 - width / 2;
        toolbarSelector.animate().cancel();
        // A pivot of 0 makes the scale grow from the left edge, so translationX alone places the
        // left edge at posX.
        toolbarSelector.setPivotX(0);
        toolbarSelector.setScaleX(scaleX);
        // An already visible indicator slides over 200 ms; on first display it jumps straight into
        // place and then appears.
        if (toolbarSelector.getVisibility() == View.VISIBLE) {
            toolbarSelector.animate().translationX(posX).setDuration(200).start();
        } else {
            toolbarSelector.setScaleX(scaleX);
            toolbarSelector.setTranslationX(posX);
            toolbarSelector.setVisibility(View.VISIBLE);
        }
    }

    boolean notificationChecked = false;

    /**
     * The request runs in a PromisedTask and returns null when there is no token, no current user,
     * or the request throws. The callback shows the alert only when newFeed is above 0, hides it
     * at 0, and leaves it unchanged on null.
     */
    private void checkNewFeedBadge() {
        new PromisedTask<Void, Void, NotificationNew>() {
            @Override
            protected NotificationNew run(Void input) {
                NotificationNew result = null;
                String token = AccountManager.getToken();
                if (token != null && !token.isEmpty()) {
                    try {
                        UserInfo currentUser = AccountManager.getCurrentUser();
                        result = currentUser != null ? CircleRequestApi.getNotificationNew(currentUser.id).get() : null;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return result;
            }
        }.start(null).then(new PromisedTask.PromisedTaskCallback() {
            @Override
            protected void onDone(Object obj) {
                applyNotification((NotificationNew) obj);
            }

            protected void applyNotification(NotificationNew data) {
                if (data != null) {
                    boolean showBadge = data.newFeed > 0;
                    followingAlert.setVisibility(showBadge ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * On a user change, both adapters are flagged and their page cursors cleared so the next load
     * starts from the first page. The reload happens now only if the fragment is shown and
     * resumed, and cached follow states are dropped because they belonged to the previous user.
     */
    private AccountManager.AccountChangeListener accountListener = new AccountManager.AccountChangeListener() {
        public void onAccountChanged(UserInfo newUser) {
            Log.debug();
            if (discoverAdapter != null) {
                discoverAdapter.needsRefresh = true;
                discoverAdapter.clearPageCursor();
            }
            if (followAdapter != null) {
                followAdapter.needsRefresh = true;
                followAdapter.clearPageCursor();
            }
            if (isShown && isResumed()) {
                refreshCurrentAdapter();
            }
            if (followAdapter != null && followAdapter.followStates != null) {
                followAdapter.followStates.clear();
            }
        }
    };

    /**
     * A new post only flags both adapters; the reload waits for the next refreshCurrentAdapter.
     */
    private RefreshManager.RefreshListener newPostListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh(android.os.Bundle payload) {
            Log.debug("OnNewPost");
            if (discoverAdapter != null) {
                discoverAdapter.needsRefresh = true;
            }
            if (followAdapter != null) {
                followAdapter.needsRefresh = true;
            }
        }
    };

    /**
     * Both adapters are flagged. With a payload, the follow state is updated only for a user
     * already tracked in followStates, and the following list refreshes its data either way. A
     * missing "userId" reads as 0 by Bundle default.
     */
    private RefreshManager.RefreshListener followChangeListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh(Bundle payload) {
            Log.debug("FollowChange");
            if (discoverAdapter != null) {
                discoverAdapter.needsRefresh = true;
            }
            if (followAdapter != null) {
                followAdapter.needsRefresh = true;
            }
            if (payload != null) {
                boolean followed = payload.getBoolean("followFlag");
                long userId = payload.getLong("userId");
                if (followAdapter != null && followAdapter.followStates != null && followAdapter.followStates.get(userId) != null) {
                    followAdapter.setFollowState(userId, followed);
                }
                if (followAdapter != null) {
                    followAdapter.refreshData();
                }
            }
        }
    };

    /**
     * Reloads the category strip when a tab refresh is broadcast.
     */
    private RefreshManager.RefreshListener scrollResetListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh(Bundle payload) {
            tabScrollView.loadTabs(getActivity());
        }
    };

    /**
     * Example: lastResumeTime 10000 and now 25000 give a duration of 15000. The timer is reset to
     * now, so two reports in a row never count the same time twice. The item count and loadMore
     * come from the current tab's adapter only, or stay 0 and false.
     */
    public void reportPageView() {
        final String category = currentTabMode != null ? currentTabMode.pageType : null;
        final long currentTime = System.currentTimeMillis();
        final long duration = (lastResumeTime > 0) ? (currentTime - lastResumeTime) : 0;
        lastResumeTime = currentTime;
        int itemCount = 0;
        boolean loadingMore = false;
        if (currentTabMode == Intents.TabMode.FOLLOW_MODE && followAdapter != null) {
            itemCount = followAdapter.getItemCount();
            loadingMore = (followAdapter.loadMore);
        } else if (currentTabMode == Intents.TabMode.TRENDING_MODE && discoverAdapter != null) {
            itemCount = discoverAdapter.getItemCount();
            loadingMore = (discoverAdapter.loadMore);
        }
        new BHome(null, category, null, false, getLastPostId(), duration, itemCount, loadingMore);

        if (currentTabMode == Intents.TabMode.FOLLOW_MODE && followAdapter != null) {
            // In the following tab, one extra event is sent per post id the adapter recorded as
            // seen.
            for (Long postId : followAdapter.seenPostIds) {
                new BHome("following", postId.toString());
            }
        }
    }

    @Override
    public void onTabDeselected() {
        super.onTabDeselected();
    }
}

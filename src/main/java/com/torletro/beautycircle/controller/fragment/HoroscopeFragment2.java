/*
 * Hosts two horoscope tabs over one shared list: tab 0 shows a looks feed and tab 1 shows
 * horoscope posts under a header holding a sign banner pager and a daily fortune card. The sign
 * comes from the launching intent or from the user's birthday, and moving the banner changes the
 * sign for both the post list and the daily card. switchTab binds the chosen adapter to the list,
 * creates adapters lazily and stores the active one in the inherited adapter field. Account and
 * refresh events only flag adapters as stale; onResume, refresh or switchTab then reload them.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.HoroscopeHeaderPagerAdapter;
import com.torletro.beautycircle.controller.adapter.HoroscopePostListAdapter;
import com.torletro.beautycircle.controller.adapter.PfHoroscopeLooksListAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.clflurry.HoroscopeEvent;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.HoroscopeUtils;
import com.torletro.beautycircle.utility.RefreshManager;
import com.pf.common.android.DeviceUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

public class HoroscopeFragment2 extends PagingListFragment {
    /**
     * Active tab: 0 is the looks list, 1 is the fortune list with its header. The empty-state
     * override and refresh both branch on it.
     */
    private int selectedTab;
    private String sign;
    private View rootView;
    private View toolBarSelector, lookTextView, fortuneTextView;

    private PfHoroscopeLooksListAdapter looksListAdapter;
    private HoroscopePostListAdapter followingAdapter;

    private View headerOuter;
    public HoroscopeHeaderPagerAdapter bannerAdapter;
    public ViewPager headerViewPager;
    HoroscopeFragment dailyFragment;

    /**
     * Empty-state flags last reported by each list's callback, kept so switchTab can restore that
     * tab's empty state on return.
     */
    boolean looksHeaderExpanded, looksHeaderLocked;
    boolean followingHeaderExpanded, followingHeaderLocked;
    /**
     * Sign index in the 0–11 range used to index titleResIds, dateResIds and the banner pages.
     */
    private int horoscopeIndex;
    // Indexed by horoscope sign.
    private final int[] titleResIds = {
            R.string.bc_horoscope_title_aquarius,
            R.string.bc_horoscope_title_pisces,
            R.string.bc_horoscope_title_aries,
            R.string.bc_horoscope_title_taurus,
            R.string.bc_horoscope_title_gemini,
            R.string.bc_horoscope_title_cancer,
            R.string.bc_horoscope_title_leo,
            R.string.bc_horoscope_title_virgo,
            R.string.bc_horoscope_title_libra,
            R.string.bc_horoscope_title_scorpio,
            R.string.bc_horoscope_title_sagittarius,
            R.string.bc_horoscope_title_capricorn
    };

    /**
     * Same sign order as titleResIds, so one banner position picks a matching title and date.
     */
    private final int[] dateResIds = {
            R.string.bc_horoscope_title_aquarius_date,
            R.string.bc_horoscope_title_pisces_date,
            R.string.bc_horoscope_title_aries_date,
            R.string.bc_horoscope_title_taurus_date,
            R.string.bc_horoscope_title_gemini_date,
            R.string.bc_horoscope_title_cancer_date,
            R.string.bc_horoscope_title_leo_date,
            R.string.bc_horoscope_title_virgo_date,
            R.string.bc_horoscope_title_libra_date,
            R.string.bc_horoscope_title_scorpio_date,
            R.string.bc_horoscope_title_sagittarius_date,
            R.string.bc_horoscope_title_capricorn_date
    };

    private boolean isFromDeepLink = false;
    private String locale = null;
    /**
     * False until the first page selection, which comes from setupHeaderPager's setCurrentItem
     * rather than the user, so that first selection is not logged as a scroll.
     */
    private boolean hasBannerSelected = false; // For logging count.

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                isFromDeepLink = intent.getBooleanExtra("IsFromDeepLink", false);
                locale = intent.getStringExtra("locale");
                sign = intent.getStringExtra("sign");
                // A sign passed in the intent opens the fortune tab directly; without one the
                // looks tab opens.
                selectedTab = TextUtils.isEmpty(sign) ? 0 : 1;
            }
        }
        // Runs after the extras are read so a sign from the intent wins over the birthday-derived
        // one.
        initHoroscopeSign();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_pf_horoscope, container, false);
        // headerView, which bindToolBar reads, is presumably created by this call, so it has to
        // come before bindToolBar.
        setupViews(inflater, rootView, R.layout.bc_view_header_horoscope, R.layout.bc_view_footer);
        BaseActivity activity = (BaseActivity) getActivity();
        activity.getTopBar().setTopBarStyle(Integer.MIN_VALUE, TopBarFragment.TopBarFlag.DEFAULT, 0, 0);
        // Bind to toolbar for handling switchTab function and others action.
        bindToolBar();
        activity.setTopBarTitle(R.string.bc_horoscope_title);
        setCreatePostOptions(rootView, true, false, false);
        setEmptyView(rootView, 0, true);
        // Both listeners are removed again in onDestroyView, so each registration lives only as
        // long as this view.
        AccountManager.addListener(accountListener);
        RefreshManager.refreshEventH.addListener(refreshListener2);
        // bindToolBar has already applied the initial tab, including adapter creation and the
        // first load, before the view is returned.
        attachToBottomBar();
        return rootView;
    }

    private void setupHeaderPager() {
        headerViewPager = (ViewPager)rootView.findViewById(R.id.bc_horo_header_view_pager);
        bannerAdapter = new HoroscopeHeaderPagerAdapter(getActivity(), getActivity().getSupportFragmentManager());
        headerViewPager.setAdapter(bannerAdapter);
        headerViewPager.setPageTransformer(false, bannerAdapter);
        // Keeps up to five pages on each side alive, so the neighbours visible through the
        // negative margin stay laid out.
        headerViewPager.setOffscreenPageLimit(5);
        final int desiredPageWidth = ResourceUtils.getDimensionPixelSize(R.dimen.f90dp);
        final int desiredMarginX = com.pf.common.utility.ResourceUtils.getScreenWidth() - desiredPageWidth;
        // The negative margin equals the screen width minus the page width, so pages overlap and
        // neighbours show beside the centred page; for example a 1080px screen with 270px pages
        // gives a margin of -810.
        headerViewPager.setPageMargin(-desiredMarginX);

        headerViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (hasBannerSelected) {
                    new HoroscopeEvent("scroll_banner");
                }
                hasBannerSelected = true;
                // The pager counts pages without a 12 limit, so the position is reduced modulo 12
                // before indexing the sign arrays; page 6005 becomes index 5.
                position = position % 12;
                ((TextView)rootView.findViewById(R.id.horoscope_date)).setText(dateResIds[position]);
                ((TextView)rootView.findViewById(R.id.horoscope_name)).setText(titleResIds[position]);
                // Updates horoscopeIndex, the post list and the daily card; it uses
                // followingAdapter and dailyFragment without null checks, so both must exist by
                // the time a page is selected.
                selectHoroscope(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int offset) {
                // Highlight the page that is more than half in view
                if (positionOffset > 0.5f) {
                    updateBannerHighlights(position + 1);
                } else {
                    updateBannerHighlights(position);
                }
            }
        });

        // Start far from position 0 so the pager can be scrolled both ways
        headerViewPager.setCurrentItem(horoscopeIndex + 6000);
    }

    /**
     * Selects one banner tag and clears the two on each side, which covers the pages the offscreen
     * limit keeps around the current one.
     */
    private void updateBannerHighlights(int item) {
        setBannerTagSelected(item - 2, false);//deselect previous tags
        setBannerTagSelected(item - 1, false);
        setBannerTagSelected(item, true);//select current tags
        setBannerTagSelected(item + 1, false);//deselect next tags
        setBannerTagSelected(item + 2, false);

    }

    /**
     * Looks the view up by an Integer tag equal to index modulo 12 anywhere under the pager's root
     * view. Negative indexes, such as item - 2 near position 0, are skipped.
     */
    private void setBannerTagSelected(int index, boolean selected){
        if (index >= 0) {
            index = index % 12;
            View view = headerViewPager.getRootView().findViewWithTag(index);
            if (view != null) {
                view.setSelected(selected);
            }
        }
    }

    /**
     * Does nothing until setupHeaderPager has created the pager.
     */
    public void setHeaderPage(int page) {
        if (headerViewPager != null) {
            headerViewPager.setCurrentItem(page);
        }
    }

    /**
     * Builds a new daily card fragment on every call and puts it in place of the current one in
     * the container. The container stays hidden until the card reports its page is ready; then it
     * is shown and the empty state is hidden, since the card counts as content.
     */
    private void showDailyFragment() {
        // Replace fortune card view
        dailyFragment = new HoroscopeFragment();
        final View horoFragView = rootView.findViewById(R.id.bc_daily_horoscope);
        horoFragView.setVisibility(View.GONE);
        Bundle arguments = new Bundle();
        arguments.putBoolean("BUNDLE_KEY_FAKE_INFINITY", false);
        arguments.putBoolean("BUNDLE_KEY_AUTO_ROTATION", false);
        arguments.putBoolean("BUNDLE_KEY_MANUAL_ROTATION", false);
        arguments.putBoolean("BUNDLE_KEY_YMK_LAUNCHER_MODE", false);
        // Hands the current sign to the new card so it opens on the same horoscope as the banner.
        arguments.putInt("BUNDLE_KEY_HOROSCOPE_INDEX", horoscopeIndex);
        dailyFragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(R.id.bc_daily_horoscope, dailyFragment).commit();
        dailyFragment.whenPageReady(new Runnable() {
            @Override
            public void run() {
                horoFragView.setVisibility(View.VISIBLE);
                setEmptyVisible(false, false);
            }
        }, null);
    }

    /**
     * Without a stored birthday the current time is used, so the sign falls back to the one for
     * today's date. A sign already set from the intent is kept.
     */
    private void initHoroscopeSign() {
        Long userBirthday = HoroscopeUtils.getBirthdayMillis();
        if (userBirthday == null) {
            userBirthday = System.currentTimeMillis();
        }
        if (sign == null) {
            sign = HoroscopeUtils.getSignNameByMillis(userBirthday);
        }
        horoscopeIndex = HoroscopeUtils.getSignIndex(sign);
    }

    /**
     * Keeps the sign name, the post list filter and the daily card page on the same index, then
     * reloads the post list for the new sign.
     */
    private void selectHoroscope(int newIndex) {
        horoscopeIndex = newIndex;
        sign = HoroscopeUtils.getSignName(horoscopeIndex);
        // Update fortune horoscope
        followingAdapter.setSignIndex(newIndex);
        followingAdapter.refresh();
        // Update daily card view
        dailyFragment.setPage(newIndex);
    }

    /**
     * Marks both lists stale instead of reloading them at once; the reload happens in onResume for
     * the active adapter or when its tab is selected.
     */
    private AccountManager.AccountChangeListener accountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.debug();
            // Mark both lists for refresh.
            if (followingAdapter != null) {
                followingAdapter.needRefresh = true;
            }
            if (looksListAdapter != null) {
                looksListAdapter.needRefresh = true;
            }
        }
    };


    /**
     * Reacts to refresh events the same way as the account listener: it only sets the stale flags.
     */
    private RefreshManager.RefreshListener refreshListener2 = new RefreshManager.RefreshListener() {
        public void onRefresh(Bundle bundle) {
            Log.debug("mOnBrandEventChange");
            // Mark both lists for refresh.
            if (followingAdapter != null) {
                followingAdapter.needRefresh = true;
            }
            if (looksListAdapter != null) {
                looksListAdapter.needRefresh = true;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The results of these expiry checks only decide whether a debug line is logged.
        if (followingAdapter != null && followingAdapter.checkRefreshExpired()) {
            Log.debug("Set ForcedRefresh by refresh expired.");
        }
        if (looksListAdapter != null && looksListAdapter.checkRefreshExpired()) {
            Log.debug("Set ForcedRefresh by refresh expired.");
        }
        // Only the adapter of the visible tab is reloaded here; the other one keeps its flag until
        // switchTab binds it.
        if (adapter != null && adapter.needRefresh) {
            adapter.refresh();
        }
        new HoroscopeEvent("show");
    }

    @Override
    public void onDestroyView() {
        AccountManager.removeListener(accountListener);
        RefreshManager.refreshEventH.removeListener(refreshListener2);
        super.onDestroyView();
    }

    /**
     * Reloads only the visible tab and skips an adapter that is already loading. The fortune tab
     * also caches horoscopes first and always rebuilds the daily card, even while its list is
     * loading.
     */
    public void refresh() {
        if (selectedTab == 0) {
            if (looksListAdapter != null && !looksListAdapter.isLoading()) {
                looksListAdapter.refresh();
            }
        } else {
            if (followingAdapter != null && !followingAdapter.isLoading()) {
                followingAdapter.cacheHoroscopes();
                followingAdapter.refresh();
            }
            showDailyFragment();
        }
    }

    @Override
    public void setEmptyVisible(boolean visible, boolean wait) {
        super.setEmptyVisible(visible, wait);
        if (selectedTab == 1 && headerOuter != null) {
            headerOuter.setVisibility(visible? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Looks up the tab labels, the selector and the header container, then calls switchTab with
     * the tab chosen in onCreate. This builds and loads the first adapter.
     */
    private void bindToolBar() {
        toolBarSelector = rootView.findViewById(R.id.HoroscopeToolBarSelector);
        lookTextView = rootView.findViewById(R.id.bc_horo_look_text);
        fortuneTextView = rootView.findViewById(R.id.bc_horo_fortune_text);
        headerOuter = headerView.findViewById(R.id.bc_horo_header_outer);

        lookTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0, true);
            }
        });
        fortuneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1, true);
            }
        });

        switchTab(selectedTab, true);
    }

    /**
     * Steps run in order: tab visuals, then the stored empty state, then binding or lazily
     * creating the adapter, then a reset of the list scroll. The notify argument only matters when
     * the looks adapter is first created; with false it is built without loading.
     */
    private void switchTab(int tab, boolean notify) {
        lookTextView.setSelected(tab == 0);
        fortuneTextView.setSelected(tab == 1);
        animateToolBarSelector(tab == 1);

        selectedTab = tab;

        if (tab == 0) {
            if (headerOuter != null) {
                headerOuter.setVisibility(View.GONE);
            }

            // Restores what the looks callback last reported, so the empty view matches this list
            // and not the one just left.
            setEmptyVisible(looksHeaderExpanded, looksHeaderLocked);

            if (looksListAdapter != null) {
                looksListAdapter.bindListView(listView);
                if (looksListAdapter.needRefresh && !looksListAdapter.isLoading()) {
                    looksListAdapter.refresh();
                }
            } else {
                looksListAdapter = new PfHoroscopeLooksListAdapter(getActivity(), listView,
                        R.layout.bc_view_item_horoscope, looksItemListener, locale);
                if (notify) {
                    looksListAdapter.refresh();
                }
            }
            adapter = looksListAdapter;
        } else {
            if (headerOuter != null) {
                // The first visit to the fortune tab creates the daily card here. headerOuter is
                // null if the header layout lacks it, and then no card is created.
                if (dailyFragment == null) {
                    showDailyFragment();
                }
                headerOuter.setVisibility(followingHeaderExpanded? View.GONE : View.VISIBLE);
            }

            setEmptyVisible(followingHeaderExpanded, followingHeaderLocked);

            if (followingAdapter != null) {
                followingAdapter.bindListView(listView);
                // When the view has been recreated, the old pager reference no longer matches the
                // view in the layout, so the banner pager is built again for the new view.
                if (headerViewPager != rootView.findViewById(R.id.bc_horo_header_view_pager)) {
                    setupHeaderPager();
                }
                if (followingAdapter.needRefresh && !followingAdapter.isLoading()) {
                    followingAdapter.refresh();
                }
            } else {
                // A new post adapter is created before setupHeaderPager, because the page
                // selection the pager then reports reaches selectHoroscope, which uses this
                // adapter.
                followingAdapter = new HoroscopePostListAdapter(getActivity(),
                        listView, R.layout.bc_view_item_following_post, followingItemListener, locale);
                // Setup view pager header
                setupHeaderPager();
                // Update feed list
                followingAdapter.setAutoLoad(false);
                // The first load is set up only once, when this adapter is first created. The
                // pager header is set up again for each new view. Auto-load stays off until then.
                followingAdapter.refresh();
            }
            // The inherited field that onResume and the parent class use now points at the tab's
            // adapter.
            adapter = followingAdapter;
        }

        // Reset scroll of list view
        ((RecyclerView) listView).scrollToPosition(0);
        ((RecyclerView) listView).startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        ((RecyclerView) listView).fling(0,
                -ViewConfiguration.get(getActivity()).getScaledMaximumFlingVelocity());
        ((RecyclerView) listView).setNestedScrollingEnabled(true);

        // Refreshes the footer and scroll-to-top button for the list and position just set.
        updateFooterVisibility(listView, scrollToTopButton);
    }

    /**
     * Moves the underline under the chosen label and scales it to the wider of the two labels.
     * While any of the three views still has zero width, it waits for that view's next layout and
     * runs again; each wait listener removes itself, so it retries only once per wait.
     */
    private void animateToolBarSelector(final boolean toRight) {
        if (toolBarSelector == null || lookTextView == null || fortuneTextView == null) {
            return;
        }
        final int selectorWidth = toolBarSelector.getWidth();
        final int fortuneWidth = fortuneTextView.getWidth();
        if (fortuneWidth == 0) {
            // Wait for layout.
            fortuneTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);

                    animateToolBarSelector(toRight);
                }
            });
        } else {
            final int looksWidth = lookTextView.getWidth();
            if (looksWidth == 0) {
                // Wait for layout.
                lookTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);

                        animateToolBarSelector(toRight);
                    }
                });
            } else if (selectorWidth == 0) {
                // Wait for layout.
                toolBarSelector.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);

                        animateToolBarSelector(toRight);
                    }
                });
            } else {
                // Using the wider label keeps the underline the same length on both tabs.
                final int longerTexWidth = Math.max(fortuneWidth, looksWidth);
                // Force the selector width to be as long as text.
                final float selectorScaleX = (float) longerTexWidth / (float) selectorWidth;
                final View selectedText = toRight ? fortuneTextView : lookTextView;
                // The selector is centred on the label's parent, not on the label itself.
                final View selectedTextParent = (View) selectedText.getParent();
                // After animation, the X of the selector.
                final float newLeft = selectedTextParent.getLeft()
                        + selectedTextParent.getWidth() / 2 - (longerTexWidth / 2);
                toolBarSelector.animate().cancel();
                // With the pivot at 0 the scale stretches to the right from the left edge, so
                // translationX alone sets where the selector starts.
                toolBarSelector.setPivotX(0);
                toolBarSelector.setScaleX(selectorScaleX);
                // While the selector is still hidden, on first layout, it jumps into place and
                // becomes visible; after that, moves animate over 200 ms.
                if (toolBarSelector.getVisibility() == View.VISIBLE) {
                    // Animate.
                    toolBarSelector.animate().translationX(newLeft).setDuration(200).start();
                } else {
                    // Immediately.
                    toolBarSelector.setScaleX(selectorScaleX);
                    toolBarSelector.setTranslationX(newLeft);
                    toolBarSelector.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Stores the looks list's empty-state report for switchTab before passing it on unchanged.
     */
    private final PostActionListener looksItemListener = new PagingCallback() {
        public void onEmptyStateChanged(boolean expanded, boolean isRefreshOrLoadMore) {
            looksHeaderExpanded = expanded;
            looksHeaderLocked = isRefreshOrLoadMore;
            super.onEmptyStateChanged(looksHeaderExpanded, isRefreshOrLoadMore);
        }
    };

    private final PostActionListener followingItemListener = new PagingCallback() {
        public void onEmptyStateChanged(boolean expanded, boolean isRefreshOrLoadMore) {
            // The daily card counts as content too
            followingHeaderExpanded = expanded && (dailyFragment == null || !dailyFragment.hasContent());
            followingHeaderLocked = isRefreshOrLoadMore;
            // The adjusted flag is passed on, so the parent's empty handling and the header
            // visibility follow it.
            super.onEmptyStateChanged(followingHeaderExpanded, isRefreshOrLoadMore);
        }
    };
}

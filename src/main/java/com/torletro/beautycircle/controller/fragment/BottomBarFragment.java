/*
 * Fragment that shows the app's bottom tab bar. It tracks which tab is selected, shows alert
 * badges, and moves the bar with the content scrolled above it. onCreateView inflates the bar and
 * binds the tab listeners, so every other call needs that view first. attachScrollable hooks the
 * fragment's own listeners onto a ListView, RecyclerView or ObservableScrollView. Those listeners
 * slide the bar, fade in a per-scrollable scroll-to-top view, and forward events to each
 * BaseScrollListener in scrollListeners. The fields stickyEnabled, scrollingToTop and restoreView
 * are shared by the scroll listeners, fadeTab and scrollToTop. A tab click changes the selection
 * only when a TabFilter is set and allows it.
 */
package com.torletro.beautycircle.controller.fragment;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.BHome;
import com.torletro.beautycircle.view.widgetpool.common.ObservableScrollView;
import com.pf.common.android.DeveloperMode;
import com.pf.common.android.PackageUtils2;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Needs a host activity for tab lookup, the shadow view and animator loading. Reselecting a tab
 * goes through onHomeRetap, which casts the host to MainActivity.
 */
public class BottomBarFragment extends Fragment {

    /**
     * Tabs accepted by selectTab and TabFilter. Empty maps to android.R.id.empty, which matches
     * none of the bound tab fields, so selecting it clears every tab.
     */
    public enum Tab {
        Empty, Home, Search, Add, Notifications, Me
    }

    // Set once an attached RecyclerView reports a scroll state change.
    public boolean scrolled;

    /**
     * While true, slideBars does nothing and animateRestore runs only when forced, as through
     * showBars.
     */
    private boolean stickyEnabled = true;
    /**
     * Root view set in onCreateView. Its translationY is what slideBars and animateRestore move.
     */
    private View bottomBarView;
    /**
     * Looked up lazily from the activity by getShadowView and moved in step with the bar.
     */
    private View shadowView;

    private View discoverTab;
    private View searchTab;
    private View addTab;
    private View notificationsTab;
    private View meTab;
    private View writePostTab;

    /**
     * Run by addClickListener when the add tab is clicked while unselected. Null means no action.
     */
    private Runnable onAddTab;
    /**
     * Run by addClickListener when the add tab is clicked while already selected.
     */
    private Runnable onTabReselected;
    /**
     * Run by writePostClickListener. It is stored even when the layout has no write-post tab.
     */
    private Runnable onWritePost;
    private TabFilter tabFilter;

    /**
     * Maps each attached scrollable to its scroll-to-top view, which may be null. Keys are ordered
     * and looked up by comparing hashCode values, not by equals.
     */
    private final TreeMap<View, View> tabByScrollable = new TreeMap<>(new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareViews((View) o1, (View) o2);
        }

        public int compareViews(View ro1, View ro2) {
            return ro1 != null && ro2 != null ? ro1.hashCode() - ro2.hashCode() : 0;
        }
    });

    /**
     * Set by attachScrollableWithRestore. scrollToTop shows it, and fadeTab hides it when a
     * scroll-to-top view fades in.
     */
    private View restoreView;
    /**
     * Set by scrollToTop for ListView and RecyclerView. While true, fadeTab keeps scroll-to-top
     * views hidden. The ListView listener clears it once the header region is visible; the
     * RecyclerView listener clears it when scrolling goes idle.
     */
    private boolean scrollingToTop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view. bindTabs must follow
        // so the tab fields exist before any other call.
        bottomBarView = inflater.inflate(R.layout.bc_fragment_bottombar_black, container, false);
        bindTabs(bottomBarView);
        return bottomBarView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Counts long presses in the static clickCount. On the fifth it enables developer mode and
     * tells the host, but only when the host is a BaseActivity; the count resets either way. The
     * search, add and discover clicks reset the count, so those five presses must not be
     * interrupted by those clicks. Returning false reports the long press as unhandled.
     */
    protected View.OnLongClickListener meLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            clickCount++;
            if (clickCount == 5) {
                Activity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    DeveloperMode.setEnabled(true);
                    ((BaseActivity)activity).showMessage(getString(R.string.bc_developmode_text));
                    ((BaseActivity)activity).onDeveloperModeEnabled();
                }
                clickCount = 0;
            }
            return false;
        }
    };

    /**
     * Every tab is optional in the layout. A tab that is missing keeps a null field, and the later
     * null checks in this class rely on that.
     */
    private void bindTabs(View bottomBarView) {
        discoverTab = bottomBarView.findViewById(R.id.bottom_bar_tab_discover);
        if(discoverTab != null) {
            discoverTab.setOnClickListener(discoverClickListener);
        }

        searchTab = bottomBarView.findViewById(R.id.bottom_bar_tab_search);
        if(searchTab != null) {
            searchTab.setOnClickListener(searchClickListener);
        }

        addTab = bottomBarView.findViewById(R.id.bottom_bar_tab_add);
        if(addTab != null) {
            addTab.setOnClickListener(addClickListener);
        }

        writePostTab = bottomBarView.findViewById(R.id.bottom_bar_tab_write_post);
        if(writePostTab != null) {
            writePostTab.setOnClickListener(writePostClickListener);
        }

        notificationsTab = bottomBarView.findViewById(R.id.bottom_bar_tab_notifications);
        if(notificationsTab != null) {
            notificationsTab.setOnClickListener(notificationsClickListener);
        }

        meTab = bottomBarView.findViewById(R.id.bottom_bar_tab_me);
        if(meTab != null) {
            meTab.setOnClickListener((meClickListener));
            meTab.setOnLongClickListener(meLongClickListener);
            // Only the me tab has a stored badge state, so only it is refreshed at bind time.
            refreshMeBadge();
        }
    }

    private void refreshMeBadge() {
        // The stored status defaults to 0, so the badge shows until meClickListener stores 1.
        setMeBadgeVisible(BeautyCirclePreferences.getInstance().getInt("PREF_KEY_ME_NEW_ALERT_STATUS", 0) < 1);
    }

    private void setMeBadgeVisible(boolean visible) {
        if (meTab == null) {
            return;
        }
        View badge = meTab.findViewById(R.id.bc_me_new_alert);
        // INVISIBLE rather than GONE keeps the badge's layout space, so the tab does not shift.
        badge.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * enable false uses GONE, so the tab's space collapses. Passing a null onClick makes later
     * clicks do nothing.
     */
    public void setWritePostAction(boolean enable, Runnable onClick) {
        if(writePostTab != null) {
            writePostTab.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
        onWritePost = onClick;
    }

    private View getShadowView() {
        if (shadowView == null) {
            shadowView = getActivity().findViewById(R.id.fragment_bottombar_shadow);
        }
        return shadowView;
    }

    /**
     * Moves the bar down by -dY, clamped to [0, height], where 0 is fully shown. Example: height
     * 120, translation 100, dY -30 gives 130, which is clamped to 120, fully hidden. The shadow
     * gets the same offset.
     */
    private void slideBars(float dY) {
        if (!stickyEnabled && bottomBarView !=null ) {
            float y = bottomBarView.getTranslationY() - dY;
            if (y < 0) {
                y = 0;
            } else if (y > bottomBarView.getHeight()) {
                y = bottomBarView.getHeight();
            }
            bottomBarView.setTranslationY(y);
            getShadowView().setTranslationY(y);
        }
    }

    /**
     * Forces the restore animation even when the bar is sticky.
     */
    public void showBars() {
        animateRestore(true);
    }

    /**
     * Skips when the bar is already fully shown (y <= 0). An unforced call also skips a fully
     * hidden bar, so scroll-idle only completes a partly hidden one. Two animators are loaded
     * because each Animator has a single target.
     */
    private void animateRestore(boolean forceRestore) {
        if (stickyEnabled && !forceRestore) {
            return;
        }
        float y = bottomBarView.getTranslationY();
        if (y <= 0 || !forceRestore && y >= bottomBarView.getHeight()) {
            return;
        }
        Animator anim = AnimatorInflater.loadAnimator(getActivity(), R.animator.bc_anim_restore_bottom_bar);
        anim.setTarget(bottomBarView);
        anim.start();
        anim = AnimatorInflater.loadAnimator(getActivity(), R.animator.bc_anim_restore_bottom_bar);
        anim.setTarget(getShadowView());
        anim.start();
    }

    /**
     * The tab view is found through the activity and matched by identity in updateSelection. With
     * no activity attached, the selection is left unchanged. The add-tab selected or deselected
     * callbacks are sent only when PackageUtils2.isYmk() is true.
     */
    public void selectTab(Tab tab, boolean track) {
        int viewId = tab == Tab.Home ? R.id.bottom_bar_tab_discover :
                     tab == Tab.Search ? R.id.bottom_bar_tab_search :
                     tab == Tab.Add ? R.id.bottom_bar_tab_add :
                     tab == Tab.Notifications ? R.id.bottom_bar_tab_notifications :
                     tab == Tab.Me ? R.id.bottom_bar_tab_me :
                     android.R.id.empty;
        Activity activity = getActivity();
        if (activity != null) {
            updateSelection(activity.findViewById(viewId), track);
        }
        if (PackageUtils2.isYmk() && activity instanceof BaseActivity) {
            if (tab == Tab.Add) {
                ((BaseActivity)activity).onAddTabSelected();
            } else {
                ((BaseActivity)activity).onAddTabDeselected();
            }
        }
    }

    public void setTabFilter(TabFilter filter) {
        tabFilter = filter;
    }

    /**
     * Exactly one tab ends up selected when selectedTab is one of the bound tabs. Any other view,
     * including null, deselects all of them.
     */
    private void updateSelection(View selectedTab, boolean track) {
        setTabSelected(discoverTab, discoverTab == selectedTab, track);
        setTabSelected(searchTab, searchTab == selectedTab, track);
        setTabSelected(addTab, addTab == selectedTab, track);
        setTabSelected(notificationsTab, notificationsTab == selectedTab, track);
        setTabSelected(meTab, meTab == selectedTab, track);
    }

    /**
     * Only the discover tab, when newly selected with track true, builds a BHome event. Its label
     * follows DiscoverFragment.currentTabMode: trending, shop, or following for any other mode.
     */
    private void setTabSelected(View tabView, boolean selected, boolean track) {
        if (null == tabView) {
            return;
        }
        tabView.setSelected(selected);
        if(tabView == discoverTab && selected && track) {
            if(DiscoverFragment.currentTabMode == Intents.TabMode.TRENDING_MODE) {
                new BHome("show", "trending", null, false, 0L);
            } else if(DiscoverFragment.currentTabMode == Intents.TabMode.SHOP_MODE) {
                new BHome("show", "shop", null, false, 0L);
            } else {
                new BHome("show", "following", null, false, 0L);
            }
        }
    }

    /**
     * restoreView is replaced even when attachScrollable returns early for an unsupported view
     * type.
     */
    public void attachScrollableWithRestore(ViewGroup scrollableView, View tabView, View restoreButton) {
        attachScrollable(scrollableView, tabView);
        restoreView = restoreButton;
    }

    /**
     * The listener is chosen by runtime class. For a ListView, setOnScrollListener replaces any
     * listener it already had, while a RecyclerView gets ours added beside its others. Unsupported
     * types are ignored without being mapped. The tab view starts hidden and, when clicked,
     * scrolls its scrollable back to the top.
     */
    public void attachScrollable(ViewGroup scrollableView, View tabView) {
        if (null == scrollableView) {
            return;
        }
        Class viewType = scrollableView.getClass();
        if (ListView.class.isAssignableFrom(viewType)) {
            ((ListView) scrollableView).setOnScrollListener(listViewScrollListener);
        } else if (RecyclerView.class.isAssignableFrom(viewType)) {
            ((RecyclerView) scrollableView).addOnScrollListener(recyclerScrollListener);
        } else if (ObservableScrollView.class.isAssignableFrom(viewType)) {
            ((ObservableScrollView) scrollableView).setOnScrollChangeListener(observableScrollListener);
        } else {
            return;
        }
        tabByScrollable.put(scrollableView, tabView);
        if (tabView != null) {
            tabView.setOnClickListener(tabContentClickListener);
            fadeTab(tabView, false);
        }
    }

    /**
     * Mirrors attachScrollable. For a ListView, setting null clears any scroll listener, not just
     * ours. The tab view loses its click listener.
     */
    public void detachScrollable(ViewGroup scrollableView, View tabView) {
        if (null == scrollableView) {
            return;
        }
        Class viewType = scrollableView.getClass();
        if (ListView.class.isAssignableFrom(viewType)) {
            ((ListView) scrollableView).setOnScrollListener(null);
        } else if (RecyclerView.class.isAssignableFrom(viewType)) {
            ((RecyclerView) scrollableView).removeOnScrollListener(recyclerScrollListener);
        } else if (ObservableScrollView.class.isAssignableFrom(viewType)) {
            ((ObservableScrollView) scrollableView).setOnScrollChangeListener((ObservableScrollView.ScrollListener) null);
        } else {
            return;
        }
        tabByScrollable.remove(scrollableView);
        if (tabView != null) {
            tabView.setOnClickListener(null);
        }
    }

    /**
     * Showing fades alpha from 0 to 1 over 300 ms, only if the view is not already VISIBLE. Hiding
     * is an instant switch to INVISIBLE, which also replaces the GONE set by scrollToTop. While
     * scrollingToTop is set, every call hides.
     */
    protected void fadeTab(final View tabView, boolean show) {
        if (scrollingToTop) {
            show = false;
        }
        if (show) {
            if (tabView != null && tabView.getVisibility() != View.VISIBLE) {
                tabView.setVisibility(View.VISIBLE);
                ObjectAnimator anim = ObjectAnimator.ofFloat(tabView, "alpha", 0, 1).setDuration(300);
                anim.start();
                DiscoverFragment.setViewVisibleOnce(restoreView, false);
            }
        } else {
            if (tabView != null && tabView.getVisibility() != View.INVISIBLE) {
                tabView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each listener object keeps its own gesture state, so the ListView path and the RecyclerView
     * path do not share lastFirstPosition or lastChildY.
     */
    private final ListView.OnScrollListener listViewScrollListener = new ListView.OnScrollListener() {

        private boolean scrollActive;
        private int lastFirstPosition = -1;
        private float lastChildY = -1;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            for (BaseScrollListener scrollListener : scrollListeners) {
                scrollListener.onScrollStateChanged(view, scrollState);
            }
            // On entering any state but idle, the first position and child Y are recorded so the
            // first onScroll delta is measured from where the gesture began.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                scrollActive = false;
                animateRestore(false);
            } else if (view != null) {
                scrollActive = true;
                lastFirstPosition = view.getFirstVisiblePosition();
                View c = view.getChildAt(0);
                lastChildY = c != null ? c.getY() : 0;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            for (BaseScrollListener scrollListener : scrollListeners) {
                scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            // visibleItemCount > 0 guarantees getChildAt(0) exists.
            if (scrollActive && visibleItemCount > 0) {
                float childY = view.getChildAt(0).getY();
                // A first child whose top is at or below the list top means the list has not
                // scrolled past it, so the bar is left alone.
                if (childY >= 0) {
                    return;
                }
                // Y values are only comparable while the same item is first. Example: lastChildY
                // -10 and childY -40 give dY -30, which moves the bar 30 px toward hidden.
                if (lastFirstPosition == firstVisibleItem) {
                    slideBars(childY - lastChildY);
                }
                if (tabByScrollable.containsKey(view)) {
                    View tabView = tabByScrollable.get(view);
                    int firstVisible = firstVisibleItem;
                    if (firstVisible < ((ListView) view).getHeaderViewsCount() + 1) {
                        scrollingToTop = false;
                    }
                    // With 1 header view, the scroll-to-top view shows once position 2 or later is
                    // first, and hides at positions 0 and 1.
                    fadeTab(tabView, (firstVisible >= ((ListView) view).getHeaderViewsCount() + 1));
                }
                lastFirstPosition = firstVisibleItem;
                lastChildY = childY;
            }
        }
    };

    /**
     * Unlike the ListView path, this one shows the scroll-to-top view as soon as the first child's
     * top goes above the list top, with no header threshold.
     */
    private final RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {

        private boolean scrollActive;
        private int lastFirstPosition = -1;
        private float lastChildY = -1;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Public flag for other code. It is set on every state change, including idle.
            scrolled = true;
            for (BaseScrollListener scrollListener : scrollListeners) {
                scrollListener.onScrollStateChanged(recyclerView, newState);
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scrollActive = false;
                scrollingToTop = false;
                animateRestore(false);
            } else if (recyclerView != null) {
                scrollActive = true;
                lastFirstPosition = firstVisiblePosition(recyclerView);
                View c = recyclerView.getChildAt(0);
                lastChildY = c != null ? c.getY() : 0;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int firstVisibleItem = firstVisiblePosition(recyclerView);
            // Counts adapter items, not visible children.
            int itemCount = recyclerView.getLayoutManager().getItemCount();
            for (BaseScrollListener scrollListener : scrollListeners) {
                scrollListener.onScrolled(recyclerView, dx, dy);
            }
            if (scrollActive && itemCount > 0) {
                float childY = recyclerView.getChildAt(0).getY();
                if (childY >= 0) {
                    return;
                }
                if (lastFirstPosition == firstVisiblePosition(recyclerView)) {
                    slideBars(childY - lastChildY);
                }
                if (tabByScrollable.containsKey(recyclerView)) {
                    View tabView = tabByScrollable.get(recyclerView);
                    fadeTab(tabView, true);
                }
                lastFirstPosition = firstVisibleItem;
                lastChildY = childY;
            }
        }

        // LinearLayoutManager covers its subclasses directly. For staggered grids the smallest
        // position across spans is taken, so spans reporting [4, 3] give 3. Any other manager
        // yields 0.
        private int firstVisiblePosition(RecyclerView recyclerView) {
            int firstVisiblePosition = 0;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                firstVisiblePosition = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                StaggeredGridLayoutManager staggeredLayoutManager = (StaggeredGridLayoutManager)layoutManager;
                int[] pinnedMatrixPositions = staggeredLayoutManager.findFirstVisibleItemPositions(new int[staggeredLayoutManager.getSpanCount()]);
                int firstVisibleIndex = Integer.MAX_VALUE;
                for (int pos : pinnedMatrixPositions) {
                    firstVisibleIndex = Math.min(firstVisibleIndex, pos);
                }
                firstVisiblePosition = firstVisibleIndex;
            }
            return firstVisiblePosition;
        }
    };

    /**
     * oldt 200 and t 250 give dY -50, which hides the bar by 50 px. State 0 is idle, matching the
     * numbering used by BaseScrollListener.
     */
    private final ObservableScrollView.ScrollListener observableScrollListener = new ObservableScrollView.ScrollListener() {
        @Override
        public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
            float dY = oldt - t;
            slideBars(dY);
        }

        @Override
        public void onScrollStateChanged(ObservableScrollView scrollView, int newState) {
            if (newState == 0) {
                animateRestore(false);
            }
        }
    };

    /**
     * Lets one listener class take events from all three view types. List and recycler states are
     * mapped to 0 idle, 1 touch or drag, and 2 fling or settle, then passed to the
     * ObservableScrollView-style onScrollStateChanged with a null view. Positions become
     * cumulative onScrollChanged calls. Subclasses implement those two ObservableScrollView
     * methods.
     */
    public abstract static class BaseScrollListener extends RecyclerView.OnScrollListener
            implements ListView.OnScrollListener, ObservableScrollView.ScrollListener
    {
        /**
         * Running totals in whole pixels. They start at 0 and are passed as the new and old
         * positions to onScrollChanged.
         */
        private int totalDx = 0;
        private int totalDy = 0;
        private float lastX = 0;
        private float lastY = 0;
        /**
         * The child at index 0 when last sampled. Deltas are only valid while it stays first.
         */
        private View anchorChild = null;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            int newState;
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                newState = 0;
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                newState = 1;
            } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                newState = 2;
            } else {
                // Values outside the known constants pass through unchanged.
                newState = scrollState;
            }
            onScrollStateChanged((ObservableScrollView)null, newState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Process scrolling here. We cannot just accumulate DY as list views use first-visible-tab to recycle views.
            // Detect view scrolling then calculate DY
            trackScroll(view);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            int rcNewState;
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                rcNewState = 0;
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                rcNewState = 1;
            } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                rcNewState = 2;
            } else {
                rcNewState = newState;
            }
            onScrollStateChanged((ObservableScrollView)null, rcNewState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            trackScroll(recyclerView);
        }

        /**
         * Recycling puts a different view at index 0, so a delta is computed only when the anchor
         * is unchanged. A new anchor just re-samples, and that step's movement is dropped.
         * Example: anchor Y goes from 100 to 60, so totalDy grows by 40. The int cast drops
         * fractions each step. An empty view updates nothing.
         */
        private void trackScroll(ViewGroup view) {
            int oldTotalDy = totalDy;
            int oldTotalDx = totalDx;
            View oldAnchorChild = anchorChild;
            float oldLastX = lastX;
            float oldLastY = lastY;
            if (view.getChildCount() > 0) {
                anchorChild = view.getChildAt(0);
                lastX = anchorChild.getX();
                lastY = anchorChild.getY();
                if (anchorChild == oldAnchorChild) {
                    float dX = oldLastX - lastX;
                    float dY = oldLastY - lastY;
                    totalDx += (int)dX;
                    totalDy += (int)dY;
                    onScrollChanged(null, totalDx, totalDy, oldTotalDx, oldTotalDy);
                }
            }
        }
    }

    /**
     * Ordered by hashCode. The ListView and RecyclerView listeners forward every event to each
     * entry, but the ObservableScrollView listener does not.
     */
    private final TreeSet<BaseScrollListener> scrollListeners = new TreeSet<>(new Comparator<BaseScrollListener>() {
        @Override
        public int compare(BaseScrollListener o1, BaseScrollListener o2) {
            return compareListeners(o1, o2);
        }

        public int compareListeners(BaseScrollListener ro1, BaseScrollListener ro2) {
            return ro1 != null && ro2 != null ? ro1.hashCode() - ro2.hashCode() : 0;
        }
    });

    /**
     * Scrolls every attached scrollable whose mapped tab equals the clicked view, so several
     * scrollables sharing one tab all go back to the top.
     */
    protected View.OnClickListener tabContentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (Map.Entry<View, View> mapItem : tabByScrollable.entrySet()) {
                if (v.equals(mapItem.getValue())) {
                    View scrollableView = mapItem.getKey();
                    if (scrollableView != null) {
                        scrollToTop(scrollableView, v);
                    }
                }
            }
        }
    };

    /**
     * A null tabView is resolved from tabByScrollable, as happens for onHomeRetap. A ListView
     * jumps to item 0, then smooth-scrolls so that item is flush at the top, with its tab GONE. An
     * ObservableScrollView jumps without setting scrollingToTop. A RecyclerView jumps to 0, then
     * flings upward at the maximum velocity, which is negative because it points toward the start;
     * the flag clears when it goes idle.
     */
    protected void scrollToTop(View scrollableView, View tabView) {
        if (restoreView != null) {
            DiscoverFragment.setViewVisibleOnce(restoreView, true);
        }
        if (tabView == null && tabByScrollable != null) {
            tabView = tabByScrollable.get(scrollableView);
        }
        if (scrollableView instanceof ListView) {
            scrollingToTop = true;
            if (tabView != null) {
                tabView.setVisibility(View.GONE);
            }
            ((ListView) scrollableView).setSelection(0);
            ((ListView) scrollableView).smoothScrollToPositionFromTop(0, 0);
        } else if (scrollableView instanceof ObservableScrollView) {
            scrollableView.scrollTo(0, 0);
        } else if (scrollableView instanceof RecyclerView) {
            scrollingToTop = true;
            ((RecyclerView) scrollableView).scrollToPosition(0);
            ((RecyclerView) scrollableView).startNestedScroll(View.SCROLL_AXIS_VERTICAL);
            ((RecyclerView) scrollableView).fling(0, -ViewConfiguration.get(getActivity()).getScaledMaximumFlingVelocity());
            ((RecyclerView) scrollableView).setNestedScrollingEnabled(true);
        }
    }

    /**
     * Without a TabFilter the search tab is never selected. The click also resets the
     * developer-mode long-press count.
     */
    protected View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount = 0;
            if (tabFilter != null && tabFilter.canSelect(Tab.Search)) {
                updateSelection(v, false);
            }
        }
    };

    /**
     * An unselected click always runs onAddTab, even when the filter rejects selecting the tab.
     */
    protected View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount = 0;
            if(v.isSelected()){
                if(onTabReselected != null) {
                    onTabReselected.run();
                }
            } else {
                if (onAddTab != null) {
                    onAddTab.run();
                }
                if (tabFilter != null && tabFilter.canSelect(Tab.Add)) {
                    updateSelection(v, false);
                }
            }
        }
    };

    /**
     * Runs only the stored action. The write-post tab takes no part in selection.
     */
    protected View.OnClickListener writePostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onWritePost != null) {
                onWritePost.run();
            }
        }
    };

    /**
     * Static, so the long-press count is shared by all instances of this fragment class.
     */
    static int clickCount = 0;
    /**
     * Clicking the already selected discover tab scrolls the current page to its top instead of
     * reselecting.
     */
    protected View.OnClickListener discoverClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickCount = 0;
            if(v.isSelected()){
                onHomeRetap();
            } else {
                if (tabFilter != null && tabFilter.canSelect(Tab.Home)) {
                    updateSelection(v, false);
                }
            }
        }
    };

    /**
     * Selecting me stores status 1, so refreshMeBadge keeps the badge hidden from then on. This
     * click does not reset clickCount.
     */
    protected View.OnClickListener meClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()){
                onHomeRetap();
            } else {
                if (tabFilter != null && tabFilter.canSelect(Tab.Me)) {
                    updateSelection(v, false);
                    BeautyCirclePreferences.getInstance().putInt("PREF_KEY_ME_NEW_ALERT_STATUS", 1);
                    setMeBadgeVisible(false);
                }
            }
        }
    };

    /**
     * Reselecting notifications also scrolls the current page to the top through onHomeRetap.
     */
    protected View.OnClickListener notificationsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()){
                onHomeRetap();
            } else {
                if (tabFilter != null && tabFilter.canSelect(Tab.Notifications)) {
                    updateSelection(v, false);
                }
            }
        }
    };

    protected void onHomeRetap() {
        // The host activity must be the MainActivity, or this cast fails.
        PagingListFragment fragment = ((MainActivity)getActivity()).getCurrentPage();
        // Its scroll-to-top view is found from tabByScrollable inside scrollToTop.
        if (fragment != null) {
            scrollToTop(fragment.listView, null);
        }
    }

    /**
     * true shows the notifications badge and false hides it. Each case also sets the host's alert,
     * but only when the notifications tab exists.
     */
    public void setNewAlert(boolean flag) {
        if(flag) {
            showNotificationAlert();
        } else {
            hideNotificationAlert();
        }
    }

    private void showNotificationAlert() {
        if(notificationsTab != null) {
            View notificationsNewAlert = notificationsTab.findViewById(R.id.bc_new_alert);
            notificationsNewAlert.setVisibility(View.VISIBLE);
            setActivityAlert(true);
        }
    }

    private void hideNotificationAlert() {
        if(notificationsTab != null) {
            View notificationsNewAlert = notificationsTab.findViewById(R.id.bc_new_alert);
            notificationsNewAlert.setVisibility(View.INVISIBLE);
            setActivityAlert(false);
        }
    }

    /**
     * Has no effect unless the host is a BaseActivity.
     */
    private void setActivityAlert(boolean alert) {
        Activity activity = getActivity();
        if(activity instanceof BaseActivity){
            ((BaseActivity) activity).setAlertVisible(alert);
        }
    }

    /**
     * Consulted by the search, add, discover, me and notifications clicks before selecting. With
     * no filter set, a tap never changes the selection.
     */
    public interface TabFilter {
        boolean canSelect(BottomBarFragment.Tab tab);
    }
}

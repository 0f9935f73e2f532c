/*
 * Base for fragments that show a paged list of posts in a ListView or a RecyclerView, with
 * pull-to-refresh and pull-to-load-next gestures routed to the adapter's reset and loadNext.
 * setupViews must run first: it finds the list and the refresh layout, inflates the optional
 * header and footer, and attaches the shared ScrollListener. The adapter then reports back through
 * PagingCallback, which drives the refresh spinner, the footer waiting cursor, the footer panel
 * and the empty layout. ScrollListener and the private scrollToTop share the scrollingToTop flag,
 * so the scroll-to-top button stays hidden while an animated jump to the first row runs.
 */
package com.torletro.beautycircle.controller.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PfPagingArrayAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.DialogUtils;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.Log;

import java.util.ArrayList;

/**
 * Subclasses assign adapter and the optional button fields; isPagingEnabled returns false unless
 * overridden.
 */
public abstract class PagingListFragment extends BaseTabFragment {
    /**
     * May be null; refresh, onLoadNext, reload and onDestroyView each check for null before use.
     */
    public PfPagingArrayAdapter<?, ?> adapter;

    /**
     * Either a RecyclerView or another ViewGroup; header and footer views, the scroll-to-top click
     * and footer visibility act only when it is a ListView.
     */
    public ViewGroup listView;
    public View footerView, headerView;
    public View footerWaitingCursor, footerPanel, scrollToTopButton, createPostButton;
    public BiDirectionSwipeRefreshLayout swipeRefreshLayout;
    protected ScrollListener scrollListener = new ScrollListener();
    public int emptyMessageRes; // the empty view will be displayed when the adapter has no posts.
    /** Set when the fragment is the page of a main screen (a tab), not a list opened from one. */
    public boolean mainPanelFragment;
    /** What setCreatePostOptions was told of this page. */
    protected boolean isHomePage, isDefaultTab;
    /**
     * Kept even when no footer panel exists yet, so a panel attached later through setHeaderView
     * gets the last requested visibility.
     */
    private boolean footerPanelVisible = true;

    public PfPagingArrayAdapter<?, ?> getAdapter() {
        return adapter;
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            // Released before super.onDestroyView so the adapter lets go of its resources while
            // the view still exists.
            adapter.release();
        }
        super.onDestroyView();
    }

    public void setFooterPanelVisible(boolean visible) {
        footerPanelVisible = visible;
        if (footerPanel != null) {
            footerPanel.setVisibility(footerPanelVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setRefreshing(final boolean refreshing) {
        Activity activity = getActivity();
        if (activity != null) {
            // Callbacks may come from another thread; the change is posted to the UI thread, and
            // it is dropped if the fragment has no activity.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(refreshing);
                    }
                }
            });
        }
    }

    public void setFooterLoading(final boolean loading) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (footerWaitingCursor != null) {
                        // The hook runs only when a waiting cursor exists, and before its
                        // visibility changes, for both showing and hiding.
                        onFooterWaiting();
                        footerWaitingCursor.setVisibility(loading ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Hook for subclasses; empty by default.
     */
    public void onFooterWaiting() {
    }

    public void setupViews(LayoutInflater inflater, View rootView, Integer headerResId, Integer footerResId) {
        // An early return leaves the view fields null; the methods that use them check for null.
        if (inflater == null || rootView == null) {
            return;
        }
        listView = (ViewGroup) rootView.findViewById(R.id.bc_list_view);
        if (listView == null) {
            return;
        }

        swipeRefreshLayout = (BiDirectionSwipeRefreshLayout) rootView.findViewById(R.id.bc_pull_to_refresh_layout);
        if (swipeRefreshLayout != null) {
            // The same color given four times makes the spinner a single color.
            swipeRefreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
            swipeRefreshLayout.setOnLoadNextListener(loadNextListener);
        }
        // isAssignableFrom also matches subclasses of RecyclerView.
        if (RecyclerView.class.isAssignableFrom(listView.getClass())) {
            // A RecyclerView gets its header in a separate layout; no footer is inflated.
            LinearLayout headerLayout = (LinearLayout) rootView.findViewById(R.id.bc_pf_header_layout);
            // A RecyclerView layout must contain bc_pf_header_layout; clearing it first keeps
            // repeated setups from stacking headers.
            headerLayout.removeAllViews();
            if (headerResId != null) {
                // Inflated with the parent for layout params but not attached, so the header is
                // placed explicitly at index 0 below.
                headerView = inflater.inflate(headerResId, headerLayout, false);
            }
            if (headerResId != null && headerView != null) {
                headerLayout.addView(headerView, 0);
            }
            ((RecyclerView) listView).addOnScrollListener(this.scrollListener);
        } else {
            if (headerResId != null) {
                // For a non-RecyclerView list the views are inflated, but only a ListView attaches
                // them; other types only keep them in the fields.
                headerView = inflater.inflate(headerResId, listView, false);
            }
            if (footerResId != null) {
                footerView = inflater.inflate(footerResId, listView, false);
            }
            if (ListView.class.isAssignableFrom(listView.getClass())) {
                // Passing false for isSelectable keeps taps on the header and footer from counting
                // as item clicks.
                if (headerResId != null && headerView != null) {
                    ((ListView) listView).addHeaderView(headerView, null, false);
                }
                if (footerResId != null && footerView != null) {
                    ((ListView) listView).addFooterView(footerView, null, false);
                }
                ((ListView) listView).setOnScrollListener(this.scrollListener);
            }
            if (swipeRefreshLayout != null) {
                // Only this branch points the refresh layout at the list; the RecyclerView branch
                // does not call setTarget.
                swipeRefreshLayout.setTarget(listView);
            }
        }
        // footerView may also have been set earlier by setHeaderView, in which case its waiting
        // cursor is looked up again here.
        if (footerView != null) {
            footerWaitingCursor = footerView.findViewById(R.id.bc_footer_waiting_cursor);
        }
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            PagingListFragment.this.refresh();
        }
    };
    private final BiDirectionSwipeRefreshLayout.OnLoadNextListener loadNextListener = new BiDirectionSwipeRefreshLayout.OnLoadNextListener() {
        @Override
        public void onLoadNext() {
            PagingListFragment.this.onLoadNext();
        }
    };

    /**
     * A pull while the adapter is loading does not reset it; otherwise the adapter starts again
     * from its first page.
     */
    public void refresh() {
        PfPagingArrayAdapter<?, ?> adapter = getAdapter();
        if (adapter != null) {
            if (!adapter.isLoading()) {
                adapter.reset();
            }
        }
    }

    /**
     * Pulling up at the end loads the next page; once the adapter reports no more pages, the same
     * gesture resets the whole list instead.
     */
    public void onLoadNext() {
        PfPagingArrayAdapter<?, ?> adapter = getAdapter();
        if (adapter != null) {
            if (adapter.hasMore()) {
                adapter.loadNext(true);
            } else {
                adapter.reset();
            }
        }
    }

    // feature: scroll-to-top
    private boolean scrollingToTop = false;

    private View.OnClickListener scrollToTopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listView != null && ListView.class.isAssignableFrom(listView.getClass())) {
                scrollToTop((ListView) listView);
            }
        }
    };

    /**
     * Example: with row 20 first visible, the list jumps to row 4 and then smooth-scrolls, so the
     * animation covers at most four rows; 300 ms later setSelection(0) forces the top in case the
     * smooth scroll stops short.
     */
    private void scrollToTop(final ListView listView) {
        if (listView == null) {
            return;
        }
        final int SMOOTH_SCROLL_ITEM_LIMIT = 4;
        int firstVisibleItem = listView.getFirstVisiblePosition();
        // Stays true until updateScrollToTopButton sees row 0 first visible; meanwhile
        // setViewVisibleAnimated keeps the button hidden.
        scrollingToTop = true;
        if (firstVisibleItem > SMOOTH_SCROLL_ITEM_LIMIT) {
            listView.setSelection(SMOOTH_SCROLL_ITEM_LIMIT);
        }
        listView.smoothScrollToPosition(0);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
            }
        }, 300);
    }

    /** Scrolls the list back to its first row and hides the scroll-to-top button. */
    public void scrollToTop(ViewGroup list, View button) {
        // Unlike the private overload this jumps without animation, works for a RecyclerView too,
        // and leaves scrollingToTop unchanged.
        if (list instanceof android.support.v7.widget.RecyclerView) {
            ((android.support.v7.widget.RecyclerView) list).scrollToPosition(0);
        } else if (list instanceof android.widget.AbsListView) {
            ((android.widget.AbsListView) list).setSelection(0);
        }
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    protected void setViewVisibleAnimated(View view, boolean visible) {
        // While a scroll to the top is running, any request to show is turned into a hide.
        if (scrollingToTop) {
            visible = false;
        }
        if (visible) {
            // The fade-in starts only when the view was not already visible, so repeated scroll
            // events do not restart it; hiding uses INVISIBLE with no animation.
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
                animator.setDuration(300);
                animator.start();
            }
        } else {
            if (view != null && view.getVisibility() != View.INVISIBLE) {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Always passes "trending" as the default item, whatever page the fragment shows.
     */
    public View.OnClickListener createPostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final FragmentActivity activity = getActivity();
            if (activity != null) {
                openCreatePostFrom(activity, "trending");
            }
        }
    };

    /** After the list is set up: its footer shows as the list's length says. */
    protected void initViews() {
        updateFooterVisibility(listView, footerView);
    }

    /**
     * The home-page and default-tab flags are only stored; the create-post button is shown only
     * when loaded and isYmk or isYcp is true, and is GONE otherwise.
     */
    public void setCreatePostOptions(View rootView, boolean isHomePage, boolean isLoaded, boolean isDefaultTab) {
        this.isDefaultTab = isDefaultTab;
        this.isHomePage = isHomePage;
        this.isLoaded = isLoaded;

        if (this.scrollToTopButton != null) {
            // The scroll-to-top button starts INVISIBLE and appears only through ScrollListener.
            this.scrollToTopButton.setVisibility(View.INVISIBLE);
            this.scrollToTopButton.setOnClickListener(scrollToTopClickListener);
        }
        createPostButton = rootView.findViewById(R.id.create_post_btn);
        if (createPostButton != null) {
            if (!isLoaded) {
                createPostButton.setVisibility(View.GONE);
            } else {
                if (PackageUtils2.isYmk() || PackageUtils2.isYcp()) {
                    createPostButton.setVisibility(View.VISIBLE);
                    createPostButton.setOnClickListener(createPostClickListener);
                } else {
                    createPostButton.setVisibility(View.GONE);
                }
            }
        }
    }

    public void openCreatePostFrom(final Activity activity, final String defaultItem) {
        Intents.openCreatePost(activity, true);
        // Stored in a static field of the usage-event class, so the value is shared by every
        // caller until the next assignment.
        BC_CreatePost_From_UsageEvent.defaultItem = defaultItem;
    }

    public void openCreatePost() {
        Intents.openCreatePost(getActivity(), null, false);
    }

    /**
     * Adapter callbacks for this fragment; the loading flag records the last setLoading value.
     */
    public class PagingCallback implements PostActionListener {
        private boolean loading = false;

        /** The list became empty (expanded) or not; the footer panel shows only over content. */
        public void onEmptyStateChanged(boolean expanded, boolean isRefreshOrLoadMore) {
            if (!isRefreshOrLoadMore) {
                setFooterPanelVisible(!expanded);
            }
        }

        /** The list asks for a fresh load. */
        @Override
        public void onRefresh() {
            refresh();
        }

        /**
         * Called when the list is going to get new items.
         */
        @Override
        public void onLoadStart() {
            // When the pull-to-refresh spinner is already showing, the footer waiting cursor is
            // not shown as well.
            if (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing()) {
                setFooterLoading(true);
            }
        }

        /**
         * Called when the list is reloaded and refreshed.
         */
        @Override
        public void onReload() {
            Log.debug(PagingListFragment.this.getClass().getSimpleName());
            setRefreshing(false);
            // Passes the scroll-to-top button in the footer position, so after a reload its
            // visibility follows the list's first visible row.
            updateFooterVisibility(listView, scrollToTopButton);
        }

        @Override
        public void setLoadingState(boolean visible, boolean networkOff) {
            Log.debug(PagingListFragment.this.getClass().getSimpleName(), ": ", visible);
            // The loading state drives the empty layout; networkOff selects the network-off
            // message.
            setEmptyVisible(visible, networkOff);
        }

        @Override
        public void setLoading(boolean visible) {
            loading = visible;
            Log.debug(PagingListFragment.this.getClass().getSimpleName(), ": ", visible);
            setFooterLoading(visible);
        }

        @Override
        public void onPageSelected(int position) {
            Log.debug(PagingListFragment.this.getClass().getSimpleName(), ": ", position);
        }

        @Override
        public void onPostSelected(Post post) {
            // A null post is ignored, and the selection is forwarded only when the activity is a
            // BaseArcMenuActivity.
            if (post == null) {
                return;
            }
            Log.debug(PagingListFragment.this.getClass().getSimpleName(), ": ", post.postId);
            FragmentActivity activity = PagingListFragment.this.getActivity();
            if (activity instanceof BaseArcMenuActivity) {
                ((BaseArcMenuActivity) activity).onPostSelected(post);
            }
        }

        @Override
        public void setHeaderView(View view) {
            // The given view is stored as footerView; its waiting cursor and panel are looked up
            // inside it.
            footerView = view;
            if (footerView != null) {
                footerWaitingCursor = footerView.findViewById(R.id.bc_footer_waiting_cursor);
                footerPanel = footerView.findViewById(R.id.bc_footer_panel);
                if (footerPanel != null) {
                    footerPanel.setVisibility(footerPanelVisible ? View.VISIBLE : View.GONE);
                }
            }
            // Reapplies the last setLoading value, so a view attached mid-load shows its waiting
            // cursor at once.
            setFooterLoading(loading);
        }
    }

    /**
     * Nothing happens when either view is null; for a list that is not a ListView the posted task
     * leaves the footer unchanged.
     */
    public void updateFooterVisibility(final View list, final View footer) {
        if (list == null || footer == null) {
            return;
        }
        // Posted so the check runs after the list has laid out its rows.
        footer.post(new Runnable() {
            @Override
            public void run() {
                if (ListView.class.isAssignableFrom(listView.getClass())) {
                    // Example: with one header row, first visible position 1 gives 1 < 2 and the
                    // footer is hidden; position 2 shows it.
                    if (((ListView) list).getFirstVisiblePosition() < ((ListView) list).getHeaderViewsCount() + 1) {
                        footer.setVisibility(View.GONE);
                    } else {
                        footer.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    // Layout shown when there is no post.
    public View emptyLayout = null;

    /**
     * @param view             the empty view will be set on the view.
     * @param messageId        the string displayed on the layout.
     * @param isReloadVisible  the flag to set the retry button
     */
    public void setEmptyView(View view, int messageId, boolean isReloadVisible) {
        // The message id is kept so setEmptyVisible can restore it after showing the network-off
        // message.
        emptyLayout = view.findViewById(R.id.empty_layout);
        this.emptyMessageRes = messageId;
        DialogUtils.setEmptyMessage(emptyLayout, this.emptyMessageRes, isReloadVisible, retryClickListener);
    }

    // Set the retry button click.
    public View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reload();
        }
    };

    /**
     * Unlike refresh, this resets even while the adapter is loading.
     */
    public void reload() {
        if (this.adapter != null) {
            adapter.reset();
        }
    }

    public void setEmptyVisible(final boolean visible, boolean networkOff) {
        if (this.emptyLayout == null) {
            return;
        }
        // The message changes at once, while the visibility change is posted to the layout's
        // message queue.
        if (networkOff) {
            DialogUtils.setEmptyMessage(this.emptyLayout, R.string.bc_error_network_off);
        } else {
            DialogUtils.setEmptyMessage(emptyLayout, emptyMessageRes);
        }

        emptyLayout.post(new Runnable() {
            @Override
            public void run() {
                PagingListFragment.this.emptyLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    protected boolean isPagingEnabled() {
        return false;
    }

    // Shows the scroll-to-top button and hides the create-post button while scrolling.
    protected class ScrollListener extends RecyclerView.OnScrollListener implements ListView.OnScrollListener {

        private boolean scrolling = false;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            int firstVisibleItem = 0;
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            // This is the layout manager's item count, not the number of visible rows; it is only
            // checked to be greater than zero.
            int visibleItemCount = lm.getItemCount();
            if (StaggeredGridLayoutManager.class.isAssignableFrom(lm.getClass())) {
                // With several spans the smallest first position counts, for example [3, 5] gives
                // 3; any other layout manager that is not a GridLayoutManager leaves
                // firstVisibleItem at 0, which hides the button.
                int[] firstVisibleItems = ((StaggeredGridLayoutManager) lm).findFirstVisibleItemPositions(null);
                int topElementIndex = Integer.MAX_VALUE;
                for (int ite : firstVisibleItems) {
                    topElementIndex = Math.min(topElementIndex, ite);
                }
                firstVisibleItem = topElementIndex;
            } else if (GridLayoutManager.class.isAssignableFrom(lm.getClass())) {
                firstVisibleItem = ((GridLayoutManager) lm).findFirstVisibleItemPosition();
            }
            updateScrollToTopButton(firstVisibleItem, visibleItemCount);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            updateCreatePostButton(scrollState);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            updateScrollToTopButton(firstVisibleItem, visibleItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            updateCreatePostButton(scrollState);
        }

        private void updateScrollToTopButton(int firstVisibleItem, int visibleItemCount) {
            boolean visible = false;
            // Updates run only during a scroll, on a non-empty list and with a button present.
            if (!scrolling || visibleItemCount <= 0 || scrollToTopButton == null) {
                return;
            }
            // Reaching row 0 ends the scroll-to-top state and hides the button; any later row
            // shows it.
            if (firstVisibleItem == 0) {
                scrollingToTop = false;
            } else {
                visible = true;
            }
            setViewVisibleAnimated(scrollToTopButton, visible);
        }

        public void updateCreatePostButton(int scrollState) {
            // Every state other than idle, such as dragging or settling, counts as scrolling; the
            // idle constant is 0 for both RecyclerView and AbsListView.
            scrolling = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            if (createPostButton != null) {
                if (!isLoaded) {
                    createPostButton.setVisibility(View.GONE);
                } else if (PackageUtils2.isYmk() || PackageUtils2.isYcp()) {
                    // When neither isYmk nor isYcp is true, the button's visibility is left as it
                    // is.
                    createPostButton.setVisibility(scrolling ? View.INVISIBLE : View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only this request code is handled; for it, a successful result with a non-empty
        // "picker_result" path list starts post creation from those images.
        switch (requestCode) {
            case 48170: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> paths = data.getStringArrayListExtra("picker_result");
                    // A cancelled result, missing data, or an empty or null path list does
                    // nothing.
                    if (paths != null && !paths.isEmpty()) {
                        Intents.startCreatePostFromImages(
                                getActivity(),
                                -1L,
                                paths,
                                null,
                                true,
                                null, null, null, null);
                    }
                }
                break;
            }
        }
    }
}

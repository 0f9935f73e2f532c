/*
 * Shows a list in a RecyclerView driven by a FlexibleAdapter, with pull-to-refresh and endless
 * loading that subclasses fill in. onCreateView inflates the layout and wires the swipe layout.
 * onActivityCreated then builds the adapter over the shared items list and calls initData, so
 * rootView must exist before setupRecycler runs. Both pull-to-refresh and load-more end in the
 * subclass's loadData. They are gated by the loading flag and the lastItemId cursor, which this
 * class only reads.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.view.widgetpool.common.EndlessProgressItem;
import com.pf.common.PfCommon;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public abstract class FlexibleRecyclerFragment extends Fragment implements FlexibleAdapter.EndlessScrollListener {
    protected View rootView;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * The same list instance is handed to the adapter in setupRecycler, so changes made here are
     * changes to the adapter's backing data.
     */
    protected List<eu.davidea.flexibleadapter.items.IFlexible> items = new ArrayList<>();
    protected RecyclerView recyclerView;
    protected FlexibleAdapter<eu.davidea.flexibleadapter.items.IFlexible> adapter;
    /**
     * Paging cursor read by onLoadMore: -1 makes the next load a new query, -2 stops further
     * loads, and any other value continues the current query.
     */
    protected volatile long lastItemId = -1;

    /**
     * Only changed through setLoading, which this class never calls itself. Subclasses must set it
     * for refreshData's guard to have any effect.
     */
    private volatile boolean loading;

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshData();
        }
    };

    protected abstract void initData();

    /**
     * The two callers here pass (true, false) for a pull-to-refresh and (lastItemId == -1, true)
     * for a load-more.
     */
    protected abstract void loadData(boolean isNewQuery, boolean showEndlessProgress);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built before initData so that a subclass loading data during init already
        // has an adapter to fill.
        setupRecycler();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.bc_fragment_flexible_recycler_view, container, false);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.bc_flexible_swipe_refresh_layout);

        if (refreshLayout != null) {
            refreshLayout.setBackgroundColor(PfCommon.getContext().getResources().getColor(R.color.livecore_background_black_alpha_75));
            refreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            refreshLayout.setEnabled(true);
            refreshLayout.setOnRefreshListener(refreshListener);
        }

        return rootView;
    }

    /**
     * Reads rootView, so it must run after onCreateView has inflated the layout, otherwise
     * findViewById fails on a null root.
     */
    protected void setupRecycler() {
        adapter = new FlexibleAdapter<>(items);
        // The item animations of the library are not part of its stand-in.
        adapter.addListener(this);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.bc_flexible_recyclerview);
        recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Registers this fragment as the endless-scroll listener and shows an EndlessProgressItem
        // at the list end while onLoadMore runs.
        adapter.setEndlessScrollListener(this, new EndlessProgressItem());
    }

    protected final void refreshData() {
        // If a load is already running, no second load starts and the spinner is simply stopped.
        if (!isLoading()) {
            loadData(true, false);
        } else {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void noMoreLoad(int newItemsSize) {
    }

    @Override
    public void onLoadMore(int lastPosition, int currentPage) {
        // While a filter is active, load-more is completed at once with no items instead of
        // fetching more.
        if (adapter.hasFilter()) {
            adapter.onLoadMoreComplete(null);
        } else {
            // lastItemId -1 starts a new query, -2 means nothing more to load
            if (-2 == lastItemId) {
                adapter.onLoadMoreComplete(null);
            } else {
                // For example, lastItemId -1 gives loadData(true, true) and 42 gives
                // loadData(false, true).
                loadData(-1 == lastItemId, true);
            }
        }
    }

    protected boolean isLoading() {
        return loading;
    }

    protected void setLoading(boolean isLoading) {
        this.loading = isLoading;
    }
}

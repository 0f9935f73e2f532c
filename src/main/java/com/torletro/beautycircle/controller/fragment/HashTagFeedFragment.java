/*
 * Shows a list of posts for one hashtag read from the launching activity's intent. onCreateView
 * sets up the views, builds a KeywordSearchAdapter over the inherited listView with paging turned
 * off, and registers an account listener that onDestroy removes. The account listener and an
 * expired refresh both set the adapter's forceRefresh flag, and onResume acts on that flag by
 * calling reset. An activity result with request code 48148 calls refresh directly instead.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.KeywordSearchAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.clflurry.ClFlurryPageView;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.Log;

public class HashTagFeedFragment extends PostListBaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        Intent callerIntent = getActivity().getIntent();
        // Runs before loadHashTagFeed because the adapter built there is handed listView.
        setupViews(inflater, rootView, null, R.layout.bc_view_footer);

        loadHashTagFeed(callerIntent);

        setCreatePostOptions(rootView, true, false, false);
        setEmptyView(rootView, 0, true);

        AccountManager.addListener(accountListener);
        initData();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Expiry is checked first, so a stale list and a pending account change both lead to the
        // single reset below.
        if (adapter != null && adapter.isRefreshExpired()) {
            adapter.forceRefresh = true;
            Log.debug("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.forceRefresh) {
            adapter.reset();
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.removeListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Only this request code refreshes the list; any other result has no effect here.
            case 48148:
                if (adapter != null) {
                    adapter.refresh();
                }
                break;
        }
    }

    private void loadHashTagFeed(Intent intent)
    {
        // With no intent, hashTag keeps its previous value, which is null on first load; with no
        // "hashTag" extra, getStringExtra sets it to null.
        if (intent != null)
            hashTag = intent.getStringExtra("hashTag");
        // The title and page-view tracking need a tag, but the adapter below is built even when
        // hashTag is null.
        if (hashTag != null) {
            BaseActivity activity = (BaseActivity) getActivity();
            activity.setTitleText("#" + hashTag);

            new ClFlurryPageView("pageview", hashTag);
        }

        // Build a Feed Adapter
        adapter = new KeywordSearchAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, hashTag, adapter3);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        adapter.setPagingEnabled(false);
        adapter.reset();
    }

    /**
     * Only marks the adapter; the list is reloaded in onResume, not here.
     */
    private final AccountManager.AccountChangeListener accountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.debug();
            if (adapter != null) {
                adapter.forceRefresh = true;
            }
        }
    };

    private String hashTag = null;
    /**
     * Post-action callback given to the adapter at construction; it is created once along with the
     * fragment.
     */
    private final PostActionListener adapter3 = new PagingListFragment.PagingCallback();
}

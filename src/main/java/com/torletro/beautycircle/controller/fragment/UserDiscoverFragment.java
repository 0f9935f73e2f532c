/*
 * Shows a post feed titled with the training circle name, whose adapter is built only after the
 * tag ids load asynchronously. Until that callback runs, adapter is null, which is why onResume
 * and the listeners check for it. Like events and account changes only set forceRefresh, and
 * onResume performs the reload. Both listeners are registered in onCreateView and removed in
 * onDestroy.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.CirclePostListAdapter2;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FeatureStubs;
import com.torletro.beautycircle.utility.RefreshManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

import java.util.List;

public class UserDiscoverFragment extends PostListBaseFragment {
    /**
     * Read from the "UserId" extra, -1 when absent; within this class it is only written to a
     * debug log.
     */
    private long mUserId;

    private final AccountManager.AccountChangeListener mAccountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo user) {
            Log.debug();
            if (adapter != null) {
                adapter.forceRefresh = true;
            }
        }
    };

    /**
     * Any like event marks the feed stale, so returning to this screen reloads it.
     */
    private final RefreshManager.RefreshListener mLikeListener = new RefreshManager.RefreshListener() {
        @Override
        public void onRefresh(Bundle data) {
            Log.debug("OnLikeChange, mUserId=", mUserId);
            if (adapter != null) {
                adapter.forceRefresh = true;
            }
        }
    };

    private final PostActionListener mItemListener = new PagingCallback();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        Intent intent = getActivity().getIntent();
        // Passing null as the header layout gives this feed no header view.
        setupViews(inflater, v, null, R.layout.bc_view_footer);

        loadUsers(intent);

        setCreatePostOptions(v, true, false, false);
        setEmptyView(v, 0, true);
        RefreshManager.likeEvent.addListener(mLikeListener);
        AccountManager.addAccountChangeListener(mAccountListener);
        attachToBottomBar();
        return v;
    }

    private void loadUsers(Intent intent) {
        if (intent != null) {
            // Without an intent, mUserId keeps its default of 0 instead of -1.
            mUserId = intent.getLongExtra("UserId", -1);
        }
        ((BaseActivity)getActivity()).setTitleText(R.string.bc_circle_name_training);

        // The adapter is created inside the callback with the loaded tag ids. With auto loading
        // off, the explicit loadMore fetches the first page.
        FeatureStubs.loadTagIds().then(new PromisedTask.PromisedTaskCallback<List<Long>>() {
            @Override protected void onDone(List<Long> tagIds) {
                adapter = new CirclePostListAdapter2(getActivity(), listView, R.layout.bc_view_item_discover_list, tagIds, mItemListener);
                adapter.setFooterLayout(R.layout.bc_view_pf_footer);
                adapter.setAutoLoadEnabled(false);

                adapter.loadMore();
            }
        });
     }

    @Override
    public void onResume() {
        super.onResume();

        // Expiry is converted into forceRefresh, so one loadMore covers both expiry and earlier
        // like or account events.
        if (adapter != null && adapter.isRefreshExpired()) {
            adapter.forceRefresh = true;
            Log.debug("Set ForcedRefresh by refresh expired.");
        }
        if (adapter != null && adapter.forceRefresh) {
            adapter.loadMore();
        }
    }

    @Override
    public void onDestroy() {
        RefreshManager.likeEvent.removeListener(mLikeListener);
        AccountManager.removeAccountChangeListener(mAccountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // When request 48148 returns, the feed reloads in full if the adapter has been
            // created.
            case 48148:
                if (adapter != null) {
                    adapter.reload();
                }
                break;
        }
    }
}

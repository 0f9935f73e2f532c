/*
 * Shows the posts liked by one user, whose id comes from the launching activity's intent.
 * onCreateView builds a LikedPostAdapter for that single id with paging off. It then registers a
 * like-refresh listener and an account listener, and onDestroy removes both. Either event, or the
 * adapter reporting its refresh as expired, sets forceRefresh, and onResume calls reset when that
 * flag is set. An activity result with request code 48148 calls refresh directly.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.LikedPostAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.pf.common.utility.Log;

public class LikedPostsFragment extends PostListBaseFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        Intent callerIntent = getActivity().getIntent();
        // Set up before loadLikedFeed, which hands listView to the adapter.
        setupViews(inflater, rootView, null, R.layout.bc_view_footer);

        loadLikedFeed(callerIntent);

        setCreatePostOptions(rootView, true, false, false);
        setEmptyView(rootView, 0, true);

        // Paired with the unregister call in onDestroy; a listener left registered would keep
        // marking this fragment's adapter.
        RefreshManager.likeRefreshEvent.registerListener(refreshListener3);
        AccountManager.addListener(accountListener);
        initData();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (adapter != null && adapter.isRefreshExpired()) {
            adapter.forceRefresh = true;
            Log.debug("Set ForcedRefresh by refresh expired.");
        }
        // Runs after the expiry check, so an expired list is reset during the same resume.
        if (adapter != null && adapter.forceRefresh) {
            adapter.reset();
        }
    }

    @Override
    public void onDestroy() {
        RefreshManager.likeRefreshEvent.unregisterListener(refreshListener3);
        AccountManager.removeListener(accountListener);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 48148:
                if (adapter != null) {
                    adapter.refresh();
                }
                break;
        }
    }

    private void loadLikedFeed(Intent intent)
    {
        // A missing "UserId" extra gives -1; with no intent, userId stays at its field default of
        // 0.
        if (intent != null)
            userId = intent.getLongExtra("UserId", -1L);

        BaseActivity activity = (BaseActivity) getActivity();
        activity.setTitleText(R.string.bc_post_like);

        // The adapter takes an array of ids, so the single user id is wrapped; for example, userId
        // 42 becomes {42}.
        Long[] userIds = new Long[1];
        userIds[0] = userId;

        adapter = new LikedPostAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, userIds, adapter4);

        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        adapter.setPagingEnabled(false);
        adapter.reset();
    }

    private final AccountManager.AccountChangeListener accountListener = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            Log.debug();
            if (adapter != null) {
                adapter.forceRefresh = true;
            }
        }
    };

    private final RefreshManager.RefreshListener refreshListener3 = new RefreshManager.RefreshListener()
    {
        @Override
        public void onRefresh(Bundle bundle)
        {
            Log.debug("OnLikeChange, mUserId=", userId);
            // Like changes only set the flag; the reload waits for onResume.
            if (adapter != null) adapter.forceRefresh = true;
        }
    };

    private long userId;
    private PostActionListener adapter4 = new PagingListFragment.PagingCallback();
}

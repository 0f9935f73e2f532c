/*
 * Shows a post list tied to a notification id taken from the launching activity's intent.
 * onCreateView builds a UserPostGridAdapter and passes it that id through formatCount before the
 * first reset. It also registers an account listener, which onDestroy removes. Account changes and
 * refresh expiry set the adapter's forceRefresh flag, which onResume turns into a reset, while
 * request code 48148 calls refresh.
 */
package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.adapter.UserPostGridAdapter;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.Log;

public class NotificationFeedFragment extends PostListBaseFragment
{
    /**
     * Stays null only when the activity has no intent; a missing "NotificationId" extra gives 0.
     */
    private Long notificationId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);

        Intent intent = getActivity().getIntent();
        notificationId = intent != null ? intent.getLongExtra("NotificationId", 0L) : null;

        setupViews(inflater, rootView, null, R.layout.bc_view_footer);

        // Build a Feed Adapter
        adapter = new UserPostGridAdapter(getActivity(), listView, R.layout.bc_view_item_discover_list, adapter2);

        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        ((UserPostGridAdapter) adapter).formatCount(notificationId);

        adapter.setPagingEnabled(false);
        adapter.reset();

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
        if (adapter != null && adapter.isRefreshExpired()) {
            adapter.forceRefresh = true;
            Log.debug("Set ForcedRefresh by refresh expired.");
        }
        // The reset happens here rather than in the listener, so changes made while the fragment
        // is in the background are applied together on return.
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
            case 48148:
                if (adapter != null) {
                    adapter.refresh();
                }
                break;
        }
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

    /**
     * Handed to the adapter at construction; being final, the same callback serves the fragment's
     * whole lifetime.
     */
    private final PostActionListener adapter2 = new PagingListFragment.PagingCallback();
}

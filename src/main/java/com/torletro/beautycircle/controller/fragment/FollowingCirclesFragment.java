/*
 * Lists the circles followed by one user, whose id arrives as JSON in the fragment's "Params"
 * argument. onCreate parses that argument into userId, and onCreateView then builds a
 * PfCircleDetailListAdapter for that user and starts the first load. Every onResume sets the
 * adapter's forcedRefresh flag and reloads, and the account listener sets the same flag. The
 * listener is registered in onCreateView and removed in onDestroy.
 */
package com.torletro.beautycircle.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.GeneralWaterFallActivity;
import com.torletro.beautycircle.controller.adapter.PfCircleDetailListAdapter;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.model.Model;
import com.pf.common.utility.Log;

public class FollowingCirclesFragment extends PagingListFragment {
    private Long userId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the arguments are missing or parsing returns null, userId stays null and is passed to
        // the adapter as it is.
        final Bundle bundle = getArguments();
        if (bundle != null) {
            final GeneralWaterFallActivity.ParamsFollowingCircles params = Model.modelFromJsonString(
                    GeneralWaterFallActivity.ParamsFollowingCircles.class,
                    bundle.getString("Params"));

            if (params != null) {
                userId = params.userId;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_fragment_pf_general, container, false);
        setupViews(inflater, view, null, R.layout.bc_view_footer);

        // userId is read here, which relies on onCreate having run first; the fragment lifecycle
        // calls onCreate before onCreateView.
        adapter = new PfCircleDetailListAdapter(getActivity(), listView, userId, 2, adapterListener);
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        adapter.reload();

        setCreatePostOptions(view, true, false, false);
        setEmptyView(view, 0, true);

        AccountManager.addAccountChangeListener(accountListener);
        initViews();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            // The flag is set unconditionally, so the check below passes whenever an adapter
            // exists and each resume reloads the list.
            adapter.forcedRefresh = true;
            Log.debug("Set ForcedRefresh by refresh expired.");
        }

        if (adapter != null && adapter.forcedRefresh) {
            adapter.reload();
        }
    }

    @Override
    public void onDestroy() {
        AccountManager.removeAccountChangeListener(accountListener);
        super.onDestroy();
    }

    private final PostActionListener adapterListener = new PagingListFragment.PagingCallback();

    /**
     * Marks the adapter for a forced reload when the account changes; onResume performs the
     * reload.
     */
    private final AccountManager.AccountChangeListener accountListener     = new AccountManager.AccountChangeListener() {
        @Override
        public void onAccountChanged(UserInfo user) {
            Log.debug();
            if (adapter != null) {
                adapter.forcedRefresh = true;
            }
        }
    };


}

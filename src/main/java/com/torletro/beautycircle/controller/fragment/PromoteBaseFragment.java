/*
 * Paging list base that shows or hides a container holding a sign-up prompt. initData shows it
 * only when there is no account token. Selecting the tab loads the prompt's campaign while the
 * prompt is flagged visible.
 */
package com.torletro.beautycircle.controller.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.torletro.beautycircle.utility.AccountManager;

public abstract class PromoteBaseFragment extends PagingListFragment {
    /**
     * Static, so every instance shares it and it reflects the last call from any of them.
     */
    public static boolean promoteVisible = false;

    protected boolean promoteAllowSkip;
    protected View promoteFooter;
    protected RelativeLayout promoteContainer;
    protected PromoteRegisterView promoteRegisterView;

    protected String promoteTitle;
    protected String promoteMessage;

    protected void setPromoteVisible(boolean visible) {
        FragmentActivity activity = getActivity();
        // Updated before the null checks, so the flag records the request even when the container
        // or host is not there yet.
        promoteVisible = visible;
        if (promoteContainer == null || activity == null)
            return;

        if (visible) {
            // The prompt view is looked up and initialised each time it is shown, with the current
            // title, message and skip option.
            promoteRegisterView = (PromoteRegisterView) promoteContainer.findViewById(R.id.bc_promote_register_view);
            if (promoteRegisterView != null) {
                promoteRegisterView.init(activity, promoteTitle, promoteMessage, promoteAllowSkip);
            }
            promoteContainer.setVisibility(View.VISIBLE);
        } else {
            promoteContainer.setVisibility(View.GONE);
        }
    }

    /** After the list is set up: the sign-up prompt shows while nobody is signed in. */
    protected void initData() {
        setPromoteVisible(AccountManager.getAccountToken() == null);
    }

    @Override
    public void onTabSelected(int tabId) {
        super.onTabSelected(tabId);
        if (promoteRegisterView != null && promoteVisible) {
            promoteRegisterView.loadCampaign();
        }
    }
}

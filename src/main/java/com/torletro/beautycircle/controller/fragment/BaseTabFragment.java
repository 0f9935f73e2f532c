/*
 * Base for fragments shown as bottom-bar tabs. It tracks shown and loaded flags and holds back a
 * tab selection until the fragment is resumed. It links the fragment to the bottom bar of a
 * MainActivity host through two hooks that subclasses can override. requestTab either calls
 * onTabSelected at once or queues the call for onResume, and onDestroyView asks to detach from the
 * bar before the view goes away. The defaults of onTouch, onRefreshRequested and consumesBack do
 * nothing or return false.
 */
package com.torletro.beautycircle.controller.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.torletro.beautycircle.controller.activity.MainActivity;
import com.pf.common.utility.Log;

public class BaseTabFragment extends Fragment {
    public boolean isShown = false;
    public boolean needsReload = false;
    public boolean isLoaded = false;
    protected boolean isResuming = false;
    public boolean isTabSelected = false;

    private int pendingTab;
    private boolean pendingSelect = false;

    @Override
    public void onResume() {
        super.onResume();
        // Raised only while a queued selection is delivered, so an onTabSelected override can tell
        // that onResume called it.
        isResuming = true;
        if (pendingSelect) {
            pendingSelect = false;
            onTabSelected(pendingTab);
        }
        isResuming = false;
    }

    @Override
    public void onDestroyView() {
        detachFromBottomBar();
        super.onDestroyView();
    }

    public void attachToBottomBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            BottomBarFragment bottomBar = main.getBottomBarFragment();
            if (bottomBar != null)
                onAttachBottomBar(bottomBar);
        }
    }

    public void detachFromBottomBar() {
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity main = (MainActivity) activity;
            BottomBarFragment bottomBar = main.getBottomBarFragment();
            if (bottomBar != null)
                onDetachBottomBar(bottomBar);
        }
    }

    /**
     * pendingTab is stored even when the selection is delivered at once, because onTabDeselected
     * logs it.
     */
    public void requestTab(int tabId) {
        pendingTab = tabId;
        if (isResumed())
            onTabSelected(tabId);
        else
            pendingSelect = true;
    }

    public void onAttachBottomBar(BottomBarFragment bottomBar) {}

    public void onDetachBottomBar(BottomBarFragment bottomBar) {}

    public void onTabSelected(int tabId) {
        Log.info("[" + tabId + "] " + getClass().getSimpleName());
        isShown = true;
    }

    public void onTabDeselected() {
        Log.info("[" + pendingTab + "] " + getClass().getSimpleName());
        isShown = false;
    }

    public void clearPagingLoading() {
        // Only a paging list fragment that has an adapter is touched; for any other fragment this
        // does nothing.
        if (this instanceof PagingListFragment) {
            PagingListFragment pf = (PagingListFragment) this;
            if (pf.adapter != null)
                pf.adapter.loadingStopped = true;
        }
    }

    public boolean onTouch(MotionEvent event) {
        return false;
    }

    public void onRefreshRequested() {}

    public boolean consumesBack() {
        return false;
    }
}

/*
 * Puts a bottom bar fragment in its container, then shows the page for the intent's tab. Each tab
 * tap and each new intent go through showTab. showTab builds the page fragment from the class
 * BcLib gives for that tab, replaces the main panel with it and marks the matching bar tab.
 * currentTab stops a repeat of the same tab from rebuilding the page.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.BottomBarFragment;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;

/**
 * The beauty circle's main screen: the bottom bar and the page of its tab (the discover feed,
 * search, notifications and the user's own profile). The "TabPage" extra picks the page.
 */
public class MainActivity extends BaseArcMenuActivity implements BottomBarFragment.TabFilter {

    public enum TabPage {
        DISCOVER, ME, NOTIFICATIONS, SEARCH
    }

    private BottomBarFragment bottomBar;
    /**
     * Null until the first page is shown, so the first showTab call always builds a page.
     */
    private TabPage currentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleVisible = false;
        setContentView(R.layout.bc_activity_main);
        bottomBar = new BottomBarFragment();
        bottomBar.setTabFilter(this);
        // commitNow runs the transaction at once, so the bar fragment is added before showPage
        // marks its tab.
        getFragmentManager().beginTransaction().replace(R.id.bc_bottom_bar_container, bottomBar).commitNow();
        showPage(getIntent());
        initArcMenu(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls see the new extras.
        setIntent(intent);
        showPage(intent);
    }

    private void showPage(Intent intent) {
        // If the "TabPage" extra is missing, the page falls back to DISCOVER.
        TabPage page = (TabPage) intent.getSerializableExtra("TabPage");
        showTab(page != null ? page : TabPage.DISCOVER);
    }

    public BottomBarFragment getBottomBarFragment() {
        return bottomBar;
    }

    /** The page of the selected tab. */
    public PagingListFragment getCurrentPage() {
        Fragment page = getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
        // Returns null when the panel is empty or holds a fragment of another kind.
        return page instanceof PagingListFragment ? (PagingListFragment) page : null;
    }

    /** A tap on a bottom bar tab shows its page. */
    @Override
    public boolean canSelect(BottomBarFragment.Tab tab) {
        // Each of the four known tabs shows its page and returns true; any other tab returns
        // false.
        switch (tab) {
            case Home:
                showTab(TabPage.DISCOVER);
                return true;
            case Search:
                showTab(TabPage.SEARCH);
                return true;
            case Notifications:
                showTab(TabPage.NOTIFICATIONS);
                return true;
            case Me:
                showTab(TabPage.ME);
                return true;
            default:
                return false;
        }
    }

    private void showTab(TabPage page) {
        // Selecting the tab that is already shown does nothing, so its page keeps its state.
        if (page == currentTab) {
            return;
        }
        // SEARCH maps to the page search class, NOTIFICATIONS to the message class, ME to the
        // explore class, and every other value (DISCOVER) to the wall class.
        Class<? extends PagingListFragment> pageClass = page == TabPage.SEARCH ? BcLib.getPageSearchFragmentClass()
                : page == TabPage.NOTIFICATIONS ? BcLib.getMessageFragmentClass()
                : page == TabPage.ME ? BcLib.getExploreFragmentClass() : BcLib.getWallFragmentClass();
        try {
            PagingListFragment fragment = pageClass.newInstance();
            fragment.mainPanelFragment = true;
            // The ordinal is passed on: DISCOVER 0, ME 1, NOTIFICATIONS 2, SEARCH 3; reordering
            // the enum changes these values.
            fragment.requestTab(page.ordinal());
            // commit is asynchronous, so getCurrentPage can still return the old page until the
            // transaction runs.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main_panel, fragment).commit();
            // currentTab changes only after the fragment is created, so a failed instantiation
            // leaves the old tab recorded.
            currentTab = page;
            bottomBar.selectTab(page == TabPage.SEARCH ? BottomBarFragment.Tab.Search
                    : page == TabPage.NOTIFICATIONS ? BottomBarFragment.Tab.Notifications
                    : page == TabPage.ME ? BottomBarFragment.Tab.Me : BottomBarFragment.Tab.Home, true);
        } catch (InstantiationException | IllegalAccessException e) {
            // A page class without an accessible no-argument constructor ends in an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}

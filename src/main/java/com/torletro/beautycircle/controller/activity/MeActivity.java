/*
 * Shows a paging list fragment in the main panel, built from the class that
 * BcLib.getExploreFragmentClass() returns, and sets up the arc menu. Clicks on the top bar's right
 * buttons go to listeners supplied from outside through setRightClickListeners. Activity results
 * are passed on to the fragment, and handleAction refreshes it when it is an ExploreFragment.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.ExploreFragment;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;

public class MeActivity extends BaseArcMenuActivity {
    protected PagingListFragment fragment;

    protected View.OnClickListener rightTextClickListener;
    protected View.OnClickListener rightBtnClickListener;
    protected View.OnClickListener rightSubBtnClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_me);
        setTopBarTitle("");
        initTopBar();
        // The fragment is created only on a first launch, so after the activity is recreated the
        // field stays null and results and refreshes are not passed on.
        if (savedInstanceState == null) {
            // Any exception from creating, casting or adding the fragment is caught and ignored,
            // so the field can stay null.
            try {
                fragment = (PagingListFragment) BcLib.getExploreFragmentClass().newInstance();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_main_panel, fragment)
                        .commit();
                fragment.mainPanelFragment = true;
            } catch (Exception e) {
            }
        }
        initArcMenu(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRightBtnClick(View v) {
        // Both branches need the text listener to be set; a view with the text button's id goes to
        // that listener, and any other view goes to the right button listener.
        if (v != null && rightTextClickListener != null) {
            if (v.getId() == R.id.top_bar_right_text_btn)
                rightTextClickListener.onClick(v);
            else
                rightBtnClickListener.onClick(v);
        }
    }

    @Override
    public void onRightSubBtnClick(View v) {
        // Assumes setRightClickListeners has already supplied a sub-button listener.
        rightSubBtnClickListener.onClick(v);
    }

    /**
     * The key is ignored and the result is always null.
     */
    public String handleAction(String key) {
        if (fragment != null && fragment instanceof ExploreFragment) {
            ExploreFragment exploreFragment = ((ExploreFragment) fragment);
            exploreFragment.refresh();
        }
        return null;
    }

    public void setRightClickListeners(View.OnClickListener rightTextBtnClickListener,
                                       View.OnClickListener rightBtnClickListener,
                                       View.OnClickListener rightSubBtnClickListener) {
        this.rightTextClickListener = rightTextBtnClickListener;
        this.rightBtnClickListener = rightBtnClickListener;
        this.rightSubBtnClickListener = rightSubBtnClickListener;
    }
}

/*
 * Screen that hosts one paging-list fragment, chosen by the postListType extra, under a titled top
 * bar, with an arc menu. The BackToBC extra switches the top bar to back and close buttons. In
 * that mode the right button and back key record a page-view event for the look salon list, and
 * the right button also opens the home screen and closes this one. Activity results are forwarded
 * to the hosted fragment. An unknown or missing list type shows a debug toast, logs, and finishes
 * the activity.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.LooksalonPageViewEvent;
import com.torletro.beautycircle.controller.fragment.HashTagFeedFragment;
import com.torletro.beautycircle.controller.fragment.LikedPostsFragment;
import com.torletro.beautycircle.controller.fragment.LookSalonFragment;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;
import com.torletro.beautycircle.controller.fragment.SearchFragment;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.controller.fragment.UserDiscoverFragment;
import com.torletro.beautycircle.controller.fragment.UserListFragment;
import com.pf.common.android.PackageUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

public class PostListActivity extends BaseArcMenuActivity {
    private PagingListFragment fragment;
    /**
     * Selects which fragment fills the panel; INVALID and a missing extra both end the activity.
     */
    public enum PostListType {
        INVALID,
        USER,
        LOOK,
        HASH_TAG,
        USER_LIKE,
        BRAND_TRAINING,
        POST_WITHOUT_HASH_TAG,
    }

    /**
     * Comes from the BackToBC extra, default false, and changes the top bar and what the right
     * button and back key do.
     */
    private boolean backToBc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_post_group);

        initTopBar();

        final Intent intent = getIntent();
        if (intent != null) {
            backToBc = intent.getBooleanExtra("BackToBC", false);
        }
        final String title = (intent != null) ? intent.getStringExtra("Title") : null;
        setTitleText((title == null) ? "" : title);

        if(backToBc) {
            // Uses an explicit style with both BACK and CLOSE flags instead of the default style.
            getTopBarFragment().setStyle(-1006632960,TopBarFragment.TopBarFlag.BACK, TopBarFragment.TopBarFlag.CLOSE,0);
        } else {
            getTopBarFragment().setDefaultStyle();
        }

        // Null when the intent or the extra is missing.
        PostListType postListType = (PostListType)((intent != null) ? intent.getSerializableExtra("postListType") : null);

        if (savedInstanceState == null) {
            // Mapping null to INVALID sends a missing type to the default branch, because
            // switching on a null enum would throw.
            if (postListType == null) {
                postListType = PostListType.INVALID;
            }
            try {
                // Each type maps to one fragment class, created by reflection and cast to the
                // paging-list type; for example, LOOK yields a LookSalonFragment and
                // BRAND_TRAINING a UserDiscoverFragment.
                switch (postListType) {
                    case USER:
                        fragment = PagingListFragment.class.cast(UserListFragment.class.newInstance());
                        break;
                    case LOOK:
                        fragment = PagingListFragment.class.cast(LookSalonFragment.class.newInstance());
                        break;
                    case HASH_TAG:
                        fragment = PagingListFragment.class.cast(HashTagFeedFragment.class.newInstance());
                        break;
                    case USER_LIKE:
                        fragment = PagingListFragment.class.cast(LikedPostsFragment.class.newInstance());
                        break;
                    case BRAND_TRAINING:
                        fragment = PagingListFragment.class.cast(UserDiscoverFragment.class.newInstance());
                        break;
                    case POST_WITHOUT_HASH_TAG:
                        fragment = PagingListFragment.class.cast(SearchFragment.class.newInstance());
                        break;
                    // Returns right after finish, so no fragment is added and initArcMenu is
                    // skipped.
                    default:
                        ToastUtils.showDebugText("Invalid PostListType");
                        Log.e("Invalid PostListType:", postListType);
                        finish();
                        return;
                }
                // Reached only with a fragment from one of the named cases; reflection or cast
                // failures are caught below.
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, fragment).commit();
            } catch (Exception ex) {
                // Fragment creation failed; the panel stays empty.
            }
        } else if (getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel) instanceof PagingListFragment) {
            // After recreation, the panel's fragment is restored by the fragment manager, so it is
            // looked up again to keep result forwarding and the right button working.
            fragment = (PagingListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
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
        // The user list uses the right button for its popup, whether or not BackToBC was set.
        if (fragment instanceof  UserListFragment) {
            ((UserListFragment)fragment).togglePopup();
        } else if (backToBc) {
            // For the look salon list, builds a page-view event labelled button_b with the list's
            // salon type and user id.
            if (fragment instanceof LookSalonFragment)
                new LooksalonPageViewEvent( "button_b",
                        ((LookSalonFragment) fragment).salonType,
                        ((LookSalonFragment) fragment).getUserId(),
                        false,0L);

            // Chooses between the two home entry points by PackageUtils2.isYmk(), then closes this
            // screen.
            if (PackageUtils2.isYmk()) {
                Intents.startMainActivity(this);
            } else {
                Intents.startMainTab(this, "");
            }
            finish();
        }
    }

    @Override
    protected boolean handleBackPressed() {
        // Base back handling runs first, and its result is ignored, because this method always
        // returns true.
        super.handleBackPressed();
        if (backToBc) {
            // With BackToBC set, the look salon list also builds a page-view event labelled back.
            if (fragment instanceof LookSalonFragment)
                new LooksalonPageViewEvent( "back",
                        ((LookSalonFragment) fragment).salonType,
                        ((LookSalonFragment) fragment).getUserId(),
                        false,0L);
        }
        return true;
    }
}

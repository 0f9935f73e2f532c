/*
 * Screen with a titled top bar and an arc menu that hosts a notification feed fragment in its main
 * panel and forwards activity results to that fragment.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.NotificationFeedFragment;
import com.torletro.beautycircle.controller.fragment.PagingListFragment;

public class PostGroupActivity extends BaseArcMenuActivity {
    private PagingListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_post_group);

        initTopBar();

        final Intent intent = getIntent();
        final String title = (intent != null) ? intent.getStringExtra("Title") : null;
        // A missing intent or Title extra shows an empty title.
        setTitleText((title == null) ? "" : title);
        getTopBarFragment().setDefaultStyle();

        // Runs only on first creation; after recreation, the fragment manager restores the panel's
        // fragment from saved state.
        if (savedInstanceState == null) {
            try {
                // Created by reflection and cast to the paging-list type; any failure here or in
                // the transaction is caught.
                fragment = PagingListFragment.class.cast(NotificationFeedFragment.class.newInstance());
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, fragment).commit();
            }
            catch (Exception ex) {
                // Fragment creation failed; the panel stays empty.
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
}

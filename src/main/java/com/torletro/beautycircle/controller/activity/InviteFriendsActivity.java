/*
 * Places an InviteFriendFragment in the main panel, adds the arc menu, and forwards activity
 * results to the fragment.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.InviteFriendFragment;

public class InviteFriendsActivity extends BaseArcMenuActivity {
    private InviteFriendFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_me);

        setTopBarTitleResource(R.string.bc_invite_title);

        initViews();

        if (savedInstanceState == null) {
            contentFragment = new InviteFriendFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, contentFragment).commit();
            // Set right after commit, which runs later, so the flag is in place before the
            // fragment attaches.
            contentFragment.isShown = true;
        }

        // Runs after the views and fragment are set up, and receives the saved state so the menu
        // can restore itself.
        initArcMenu(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // contentFragment is assigned only on a fresh start, so after recreation results are not
        // forwarded from here.
        if (contentFragment != null) {
            contentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}

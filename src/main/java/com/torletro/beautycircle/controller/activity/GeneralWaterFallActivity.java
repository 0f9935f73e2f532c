/*
 * Builds a titled list screen from the intent's "Title" and "ListMode" extras. Mode 1 is the only
 * mode that creates a fragment, FollowingCirclesFragment. On a fresh start, all of the intent's
 * extras are passed to that fragment as its arguments.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.BaseTabFragment;
import com.torletro.beautycircle.controller.fragment.FollowingCirclesFragment;
import com.renvivel.model.Model;

public class GeneralWaterFallActivity extends BaseActivity {

    private BaseTabFragment listFragment;

    public static class ParamsFollowingCircles extends Model {
        public Long userId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_me);
        initViews();

        Intent i = getIntent();
        String title = i != null? i.getStringExtra("Title") : null;
        setTopBarTitle(title);
        getTopBarFragment().applyDefaultStyle();

        // Defaults to mode 1 when the intent or the extra is missing.
        int listMode = i != null? i.getIntExtra("ListMode", 1) : 1;
        switch (listMode) {
            case 1:
                try {
                    // A failed instantiation is swallowed and leaves listFragment null, so no
                    // fragment is added.
                    listFragment = (BaseTabFragment) FollowingCirclesFragment.class.newInstance();
                } catch (Exception e) {
                }
                break;
            // Unknown modes leave listFragment null, and the panel stays empty.
            default:
                break;
        }

        // Added only on a fresh start; after recreation the fragment manager restores it with its
        // saved arguments.
        if(listFragment != null && savedInstanceState == null) {
            Bundle b = new Bundle();
            if (i != null && i.getExtras() != null) {
                b.putAll(i.getExtras());
            }
            listFragment.setArguments(b);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, listFragment).commit();
        }
    }
}

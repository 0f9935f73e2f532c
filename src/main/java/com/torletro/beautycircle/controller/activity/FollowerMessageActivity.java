/*
 * Hosts a FollowerMessageFragment, adding it on a fresh start and looking it up after recreation,
 * then resumes its updates with 0 on resume and pauses them on pause so they run only while the
 * screen is in the foreground.
 */
package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.fragment.FollowerMessageFragment;

public class FollowerMessageActivity extends BaseArcMenuActivity {
	private FollowerMessageFragment contentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follower_message);
		initViews();

		if (savedInstanceState == null) {
			try
			{
				contentFragment = FollowerMessageFragment.class.newInstance();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_main_panel, contentFragment).commit();
			}
			catch (Exception e){}
		} else {
			// After recreation the fragment manager has already restored the fragment, so it is
			// found again rather than added twice.
			contentFragment = (FollowerMessageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_main_panel);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (contentFragment != null) contentFragment.resumeUpdates(0);
    }

	@Override
	protected void onPause() {
		super.onPause();
		if (contentFragment != null) contentFragment.pauseUpdates();
	}
}

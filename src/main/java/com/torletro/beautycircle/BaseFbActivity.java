package com.torletro.beautycircle;

import android.os.Bundle;

import com.facebook.FacebookSdk;

/** A beauty-circle screen that shares or invites through Facebook: it starts the Facebook SDK. */
public class BaseFbActivity extends BaseActivity {

    /** Starts the Facebook SDK once the screen is set up. */
    protected void initFacebook(Bundle savedInstanceState, boolean withUi) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
    }

    protected void onCreateDone(Bundle savedInstanceState, boolean withUi) { initFacebook(savedInstanceState, withUi); }

    /** A post tapped in a list of the screen opens. */
    public void onItemClick(android.view.View view, com.torletro.beautycircle.model.Post post) {
        if (post != null) {
            Intents.openPostDetail(this, post, true, null, 0, null, false, null, null);
        }
    }
}

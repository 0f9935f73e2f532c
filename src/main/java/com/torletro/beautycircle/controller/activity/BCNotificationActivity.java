/*
 * Acts as a screen with no layout that turns a notification's "DeepLink" extra into navigation and
 * then closes itself. With no link it opens the main screen on the notifications tab. With a link
 * it tries that link first and, if the link isn't handled, falls back to a resume link built from
 * the scheme and host resources. Any exception opens the main screen with no tab.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.pf.common.utility.Log;

public class BCNotificationActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        titleBarVisible = false;
        Intent intent = getIntent();
        // Load deep link extra from intent
        String dpLink = (intent != null ? intent.getStringExtra("DeepLink") : null);
        if (!TextUtils.isEmpty(dpLink)) {
            Log.debug("DeepLink : " + dpLink);
            try {
                // Parse deep link
                if (!Intents.openDeepLink(this, Uri.parse(dpLink), "BeautyCircle", "notification")) {
                    // Fall back to the resume link
                    Intents.openDeepLink(this, Uri.parse(getString(R.string.bc_scheme) + "://" + getString(R.string.bc_host_resume)), "BeautyCircle", "notification");
                }
            } catch (Exception e) {
                Log.error(e);
                e.printStackTrace();
                Intents.openMainActivity(this, null);
            }
        } else {
            // Skip deep link
            Log.debug("No deep link");
            Intents.openMainActivity(this, MainActivity.TabPage.NOTIFICATIONS);
        }

        // Every branch reaches finish, so this routing screen never stays on the back stack.
        finish();
    }
}

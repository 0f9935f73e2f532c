package com.renvivel.ycf.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.renvivel.ycf.kernelctrl.ShareActionProvider;

/**
 * Shares a photo or a video (extra "contentUri"; "mimeType" is set for video/mp4) to the Facebook
 * app, then closes. Nothing is shared when the Facebook app is not installed.
 */
public class FacebookSharingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri contentUri = getIntent().getParcelableExtra("contentUri");
        String mimeType = getIntent().getStringExtra("mimeType");
        if (contentUri != null) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mimeType != null ? mimeType : "image/*");
            send.setPackage(ShareActionProvider.packageNameOf(ShareActionProvider.ShareActionType.Facebook));
            send.putExtra(Intent.EXTRA_STREAM, contentUri);
            if (send.resolveActivity(getPackageManager()) != null) {
                startActivity(send);
            }
        }
        finish();
    }
}

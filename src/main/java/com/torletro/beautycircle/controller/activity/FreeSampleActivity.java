package com.torletro.beautycircle.controller.activity;

import android.net.Uri;
import android.os.Bundle;

import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.utility.AccountManager;

/**
 * An event or free-sample page that a deep link opened: the event's detail page of the server,
 * for the event id of the link.
 */
public class FreeSampleActivity extends WebViewerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Uri link = getIntent().getData();
        String detail = ApiClient.config != null && ApiClient.config.event != null ? ApiClient.config.event.viewEventDetail : null;
        if (detail != null && link != null && !link.getPathSegments().isEmpty()) {
            getIntent().putExtra("RedirectUrl", Uri.parse(detail).buildUpon()
                    .appendQueryParameter("brandEventId", link.getPathSegments().get(0))
                    .appendQueryParameter("token", AccountManager.getAccountToken()).build().toString());
        }
        super.onCreate(savedInstanceState);
    }
}

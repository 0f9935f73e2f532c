package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Event;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.utility.DeepLinkParser;

/**
 * An event or free-sample page that a deep link opened: the event's detail page of the server,
 * for the event id of the link (or of the "eventId" extra). An apply link also opens the event's
 * free-sample form.
 */
public class FreeSampleActivity extends WebViewerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Uri link = getIntent().getData();
        String detail = ApiClient.config != null && ApiClient.config.event != null ? ApiClient.config.event.viewEventDetail : null;
        String eventId = link != null && !link.getPathSegments().isEmpty() ? link.getPathSegments().get(0)
                : getIntent().hasExtra("eventId") ? String.valueOf(getIntent().getLongExtra("eventId", 0)) : null;
        if (detail != null && eventId != null) {
            getIntent().putExtra("RedirectUrl", Uri.parse(detail).buildUpon()
                    .appendQueryParameter("brandEventId", eventId)
                    .appendQueryParameter("token", AccountManager.getAccountToken()).build().toString());
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && link != null && getString(R.string.bc_host_free_sample_apply).equals(link.getHost())) {
            Event.BrandEventInfo event = new Event.BrandEventInfo();
            event.id = DeepLinkParser.parse(link).id;
            if (event.id != null) {
                startActivity(new Intent(this, FreeSampleFillDataActivity.class).putExtra("brandEventInfo", event.toString()));
            }
        }
    }
}

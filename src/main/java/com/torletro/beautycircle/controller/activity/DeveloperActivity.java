package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.pf.common.utility.NetTask;

import java.util.ArrayList;

/**
 * Developer tools screen using bc_activity_developer, with a fixed English title. Each button opens
 * one of the developer screens.
 */
public class DeveloperActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDefaultLayout = false;

        setContentView(R.layout.bc_activity_developer);
        setTitleText("Developer");
        opens(R.id.bc_developer_deep_link_history, new Intent(this, DeepLinkHistoryActivity.class));
        opens(R.id.bc_developer_preferences, new Intent(this, PreferenceListActivity.class));
        opens(R.id.bc_developer_log_browser, new Intent(this, LogBrowserActivity.class));
        opens(R.id.bc_developer_chat_log_browser, new Intent(this, com.torletro.you.activity.LogBrowserActivity.class));
        findViewById(R.id.bc_developer_connection_history).setOnClickListener(v -> {
            // The connections as they are now: the screen lists the copy it is handed.
            ConnectionHistoryActivity.setConnections(new ArrayList<>(NetTask.getMetricsById().values()));
            startActivity(new Intent(this, ConnectionHistoryActivity.class));
        });
        findViewById(R.id.bc_developer_key_values).setOnClickListener(v -> {
            // The parameters of the last deep link, one row each.
            Intent intent = new Intent(this, KeyValueInfoActivity.class);
            if (!DeepLinkActivity.recentUris.isEmpty()) {
                Uri last = DeepLinkActivity.recentUris.get(DeepLinkActivity.recentUris.size() - 1);
                intent.putExtra("PrefTagName", last.toString()).putExtra("KeyValueRaw", last.getEncodedQuery())
                        .putExtra("KeyValueOn", "&").putExtra("KeyValueWithKeyValueSeparator", "=");
            }
            startActivity(intent);
        });
    }

    private void opens(int button, final Intent screen) {
        findViewById(button).setOnClickListener(v -> startActivity(screen));
    }
}

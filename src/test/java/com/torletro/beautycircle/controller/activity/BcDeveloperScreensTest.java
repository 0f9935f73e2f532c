package com.torletro.beautycircle.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.test.core.app.ApplicationProvider;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.stub.BcApiServer;
import com.torletro.beautycircle.utility.AccountManager;
import com.renvivel.utility.LogSender;
import com.pf.common.PfCommon;
import com.pf.common.utility.NetTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** The developer screens, opened as the developer menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class BcDeveloperScreensTest {


    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void logsConnectionsAndPreferences() throws Exception {
        PfCommon.init(ApplicationProvider.getApplicationContext(), Collections.<String>emptyList());
        BcApiServer server = new BcApiServer().start();
        System.setProperty(ApiClient.ServerNameProvider.URL_PROPERTY, server.getBaseUrl());
        try {
            AccountManager.clearAccount();
            ApiClient.getInstance().get();
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

            Intents.openDeviceInfo(host);
            SystemInfoActivity system = openNext(host);
            assertTrue(((LinearLayout) system.findViewById(R.id.list_device_info)).getChildCount() > 0);

            LogSender.initialize();
            assertTrue(new File(LogSender.getLogFolder(true), "log_1.txt").createNewFile());
            host.startActivity(new Intent(host, LogBrowserActivity.class));
            LogBrowserActivity logs = openNext(host);
            assertEquals(1, ((ListView) logs.findViewById(R.id.bc_log_browser_list_view)).getAdapter().getCount());

            ConnectionHistoryActivity.setConnections(new ArrayList<>(NetTask.getMetricsById().values()));
            host.startActivity(new Intent(host, ConnectionHistoryActivity.class));
            ConnectionHistoryActivity connections = openNext(host);
            assertTrue(((ListView) connections.findViewById(R.id.bc_log_browser_list_view)).getAdapter().getCount() > 0);

            host.startActivity(new Intent(host, PreferenceListActivity.class));
            PreferenceListActivity prefs = openNext(host);
            assertTrue(((LinearLayout) prefs.findViewById(R.id.filtered_list)).getChildCount() > 0);
            Intents.openPreferenceInfo(prefs, "BeautyCircle");
            PreferenceInfoActivity prefInfo = openNext(prefs);
            assertTrue(!prefInfo.isFinishing());
            host.startActivity(new Intent(host, KeyValueInfoActivity.class));
            KeyValueInfoActivity keyValues = openNext(host);
            assertTrue(!keyValues.isFinishing());
        } finally {
            System.clearProperty(ApiClient.ServerNameProvider.URL_PROPERTY);
            server.stop();
        }
    }
}

/*
 * Sends a broadcast explicitly addressed to the Cgi receiver and passes if any PluginLoader log
 * entry names both dispatchIntent and the broadcast's action.
 */
package com.renvivel.ycf.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pf.common.utility.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CgiTest {

    @Test
    public void broadcastReachesPluginLoader() {
        // PluginLoader, a stand-in, only logs: read the log where a test can see it.
        Log.setPrinter(Log.Printers.DEFAULT);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.renvivel.ycf.TEST_ACTION").setClass(app, Cgi.class));
        // The broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        boolean dispatched = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginLoader")) {
            // OR-accumulating over the entries makes one matching entry enough, whatever else is
            // logged under the tag.
            dispatched |= item.msg.contains("dispatchIntent") && item.msg.contains("com.renvivel.ycf.TEST_ACTION");
        }
        assertTrue(dispatched);
    }
}

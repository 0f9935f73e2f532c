package com.renvivel.ycf.activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CgiTest {

    @Test
    public void broadcastReachesPluginLoader() {
        new Cgi().onReceive(RuntimeEnvironment.getApplication(), new Intent("com.renvivel.ycf.TEST_ACTION"));

        boolean dispatched = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginLoader")) {
            dispatched |= item.msg.contains("dispatchIntent") && item.msg.contains("com.renvivel.ycf.TEST_ACTION");
        }
        assertTrue(dispatched);
    }
}

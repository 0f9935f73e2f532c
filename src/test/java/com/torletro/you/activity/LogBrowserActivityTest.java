/*
 * Checks that a log line written for the "Umodule" type shows up in LogBrowserActivity and opens
 * as plain text. PfCommon is initialised first, then one line is written, and only then is the
 * activity built with the matching "type" extra. Tapping the single row must start an ACTION_VIEW
 * intent of type text/plain whose path is an existing file.
 */
package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.pf.common.PfCommon;
import com.torletro.you.R;
import com.torletro.you.utility.ULogUtility;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogBrowserActivityTest {

    @Test
    public void listsTheModuleLogsAndOpensACopyOfOne() {
        PfCommon.init(RuntimeEnvironment.getApplication(), Collections.<String>emptyList());
        ULogUtility.writeLog("Umodule", "[init] start");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LogBrowserActivity.class).putExtra("type", "Umodule");
        LogBrowserActivity activity = Robolectric.buildActivity(LogBrowserActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.LogBrowserFileListView);
        assertEquals(1, list.getAdapter().getCount());
        File log = (File) list.getAdapter().getItem(0);
        assertTrue(log.getName().startsWith("log_"));

        shadowOf(list).performItemClick(0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The test only checks that the viewed file exists. It does not compare it with the listed
        // log.
        assertTrue(new File(view.getData().getPath()).exists());
    }
}

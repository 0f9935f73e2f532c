/*
 * Puts one notice on the stub API server and points the app at that server by constructing a
 * NetworkManager, which must happen before NoticeActivity is built. The test then checks that the
 * list shows a single group with the notice's title, that expanding it shows the description, and
 * that the action button starts an ACTION_VIEW intent for the notice's action URL.
 */
package com.renvivel.ycf.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.networkmanager.ApiServerTestSupport;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import apiserver.AppApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class NoticeActivityTest {

    @Test
    public void noticesAreListedExpandedAndTheirLinkOpened() throws Exception {
        AppApiServer server = ApiServerTestSupport.server();
        // Of these fields, the asserts read back only title, description and actionurl; the others
        // fill out the notice as the server sends it.
        server.addNotice(new JSONObject().put("tid", 7).put("title", "New frames").put("description", "Twenty new frames")
                .put("actionname", "See them").put("actionurl", "https://www.example.com/frames").put("date", 1000L));
        Application app = RuntimeEnvironment.getApplication();
        // The app's API domain is the server's from now on.
        new NetworkManager(app);

        // As SettingActivity's Notice row opens it.
        NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class, new Intent(app, NoticeActivity.class)).setup().get();
        ExpandableListView list = activity.findViewById(R.id.noticeExpandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Polls up to 500 rounds of looper idling and 10 ms sleep, since the list is filled only
        // when the notice request returns.
        for (int i = 0; i < 500 && adapter.getGroupCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one group, so the notice is not listed twice.
        assertEquals(1, adapter.getGroupCount());
        // Builds the row from the adapter with no convert view and reads its title field.
        View group = adapter.getGroupView(0, false, null, list);
        assertEquals("New frames", ((TextView) group.findViewById(R.id.NoticeItemFeature)).getText().toString());

        list.expandGroup(0);
        // Read after expandGroup; the child row carries the description and the action button.
        View child = adapter.getChildView(0, 0, true, null, list);
        assertEquals("Twenty new frames", ((TextView) child.findViewById(R.id.NoticeItemChildFeature)).getText().toString());
        child.findViewById(R.id.NoticeItemChildAction).performClick();

        // The action starts a view intent on the app, which Robolectric queues here instead of
        // opening anything.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/frames", opened.getDataString());
    }
}

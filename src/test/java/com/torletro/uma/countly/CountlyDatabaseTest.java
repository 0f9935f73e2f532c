/*
 * Checks that an EventStore, when built, moves events saved under "EVENTS" in the COUNTLY_STORE
 * preferences into its own store, oldest first, and drops any part that is not JSON. Events added
 * after that follow the moved ones, and draining empties both the preferences and the store.
 */
package com.torletro.uma.countly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountlyDatabaseTest {

    @Test
    public void legacyStoredEventsAreMovedIntoTheStoreOldestFirstAndNewOnesFollow() {
        Application app = RuntimeEnvironment.getApplication();
        Event2 late = new Event2("Late", null, 1, 0, 200, "+0000");
        Event2 early = new Event2("Early", Collections.singletonMap("k", "v"), 2, 0, 100, "+0000");
        // The saved string joins two JSON events and one non-JSON part with "===", so only the two
        // events survive.
        app.getSharedPreferences("COUNTLY_STORE", Context.MODE_PRIVATE).edit()
                .putString("EVENTS", late.toJSON() + "===" + early.toJSON() + "===not json").apply();

        EventStore store = new EventStore(app);
        store.addEvent("Now", Collections.<String, String>emptyMap(), 1, 0, new Timestamp2());

        // Late was saved ahead of Early, yet Early must come first, followed by Late and then the
        // new event.
        List<Event2> events = store.drainEvents();
        assertEquals(3, events.size());
        assertEquals("Early", events.get(0).key);
        assertEquals("v", events.get(0).segmentation.get("k"));
        assertEquals("Late", events.get(1).key);
        assertEquals("Now", events.get(2).key);
        assertTrue(app.getSharedPreferences("COUNTLY_STORE", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(0, store.getEventCount());
    }
}

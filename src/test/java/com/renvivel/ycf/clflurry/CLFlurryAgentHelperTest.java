/*
 * Checks under Robolectric that a SessionSourceEvent sent through the analytics helper lands in
 * the Countly event database only while UMA is enabled.
 */
package com.renvivel.ycf.clflurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.torletro.uma.UMA;
import com.torletro.uma.countly.CountlyDatabase;
import com.torletro.uma.countly.Event2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CLFlurryAgentHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sentEventsReachTheEventStoreOnlyWhileAnalyticsIsOn() {
        CLFlurryAgentHelper.init(app);
        // Consent is turned off but analytics on, and only the first of the two sends is made
        // while enabled.
        UMA.setConsent(false);
        UMA.setEnabled(true);
        BaseFlurryEvent.setSessionSource("qr_code", "42");
        new SessionSourceEvent().send();
        UMA.setEnabled(false);
        new SessionSourceEvent().send();

        // One event must be stored: keyed Session_Source, with the session_source segment set
        // above and a timestamp above zero.
        List<Event2> events = new CountlyDatabase(app).getAllEvents();
        assertEquals(1, events.size());
        assertEquals("Session_Source", events.get(0).key);
        assertEquals("qr_code", events.get(0).segmentation.get("session_source"));
        assertTrue(events.get(0).timestamp > 0);
    }
}

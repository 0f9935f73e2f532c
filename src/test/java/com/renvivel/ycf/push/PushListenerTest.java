/*
 * Feeds PushListener a push message and checks the notification it posts: the title comes from the
 * message, and the content intent opens DeepLinkActivity on the payload's DeepLink with the Nid
 * attached. It then replays the same message and sends one with a newer Nid. A nid already seen,
 * or a lower one, posts nothing new.
 */
package com.renvivel.ycf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.common.collect.ImmutableMap;
import com.pf.common.push.PfPushManager;
import com.pf.common.push.PfPushProviders;
import com.renvivel.ycf.Globals;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Globals.class)
public class PushListenerTest {

    @Test
    public void aPushShowsANotificationThatOpensItsDeepLinkAndARepeatedNidIsDropped() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PushListener listener = new PushListener();
        // The payload carries the notification id (Nid), iid and the deep link, all as strings.
        Message push = new Message(ImmutableMap.of("Nid", "42", "iid", "7",
                "DeepLink", "ycf://action/beautycircle/post/123"));

        // The NOP provider is passed as the push source, and handle returns true for a handled
        // push.
        assertTrue(listener.handle(PfPushProviders.NOP, context, push));

        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // "Title" is what Message.getTitle returns, so the notification takes its title from the
        // message.
        assertEquals("Title", shadowOf(shown).getContentTitle().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(DeepLinkActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Uri.parse("ycf://action/beautycircle/post/123"), open.getData());
        // getNid reads the nid back out of the saved content intent.
        assertEquals("42", PushListener.getNid(open));

        // The same nid again is filtered: handled, but nothing more is shown.
        assertTrue(listener.handle(PfPushProviders.NOP, context, push));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        // After 42 has been seen, 41 is not new either, so a lower id counts as already seen.
        assertFalse(PushListener.isNewNotificationId("41"));

        // A later push with the same link keeps the earlier notification's own nid.
        assertTrue(listener.handle(PfPushProviders.NOP, context, new Message(ImmutableMap.of("Nid", "43", "iid", "8",
                "DeepLink", "ycf://action/beautycircle/post/123"))));
        // The first notification's intent is re-read and still holds 42, not the later 43.
        assertEquals("42", PushListener.getNid(shadowOf(shown.contentIntent).getSavedIntent()));
    }

    /**
     * A minimal PushMessage: the payload it is given, fixed title and text, empty strings for the
     * other text fields, null image and extra, and never silent.
     */
    private static final class Message implements PfPushManager.PushMessage {
        private final Map<String, String> payload;

        Message(Map<String, String> payload) {
            this.payload = payload;
        }

        @Override public Map<String, String> getPayload() { return payload; }
        @Override public String getChannelId() { return ""; }
        @Override public String getGroup() { return ""; }
        @Override public String getTitle() { return "Title"; }
        @Override public String getText() { return "Text"; }
        @Override public Uri getImageUri() { return null; }
        @Override public String getSubText() { return ""; }
        @Override public String getTag() { return ""; }
        @Override public Object getExtra() { return null; }
        @Override public String getAction() { return ""; }
        @Override public boolean isSilent() { return false; }
    }
}

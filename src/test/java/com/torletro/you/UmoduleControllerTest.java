/*
 * Drives the chat module end to end under Robolectric: each test signs a user in through the
 * rule's chat server, then acts through the app's own classes, while a second account logged in
 * over a plain XMPP connection by otherSide sends and collects the raw message stanzas. Message
 * bodies on the wire are JSON objects with fields such as id, groupId, type and content, which
 * reply builds and the assertions parse. Sending, receiving and server replies finish on other
 * threads or on the main looper, so checks that depend on them go through await, which keeps
 * draining the main looper until its condition holds.
 */
package com.torletro.you;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.renvivel.ycf.Globals;
import com.torletro.beautycircle.BeautyCirclePreferences;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.EditNotificationActivity;
import com.torletro.beautycircle.controller.activity.WritePostOptionActivity;
import com.torletro.beautycircle.model.PreferenceKey;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.utility.AccountManager;

import com.torletro.you.chat.ChatConnector;
import com.torletro.you.chat.ChatEngine;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.activity.chatdialog.SendMessageHelper;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.utility.FileUtility;
import com.torletro.you.stub.ChatApiServer;

import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The module for a signed-in user against the stand-in chat API and the in-process XMPP server:
 * start and connect, logout, messages both ways, and notifications on and off.
 */
@RunWith(RobolectricTestRunner.class)
public class UmoduleControllerTest {

    /**
     * Polls the condition until it returns true and fails with an AssertionError once about 60
     * seconds have passed. Between polls it runs every queued main-looper task, because under
     * Robolectric posted callbacks and UI updates run only when the looper is idled. It then
     * sleeps 50 ms so that background threads can progress. A condition that throws ends the wait
     * with that exception.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            // The deadline is checked only after a false result, so a condition that is already
            // true returns at once without idling the looper.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * The other side: bob logged in with plain Smack, collecting the messages he gets.
     */
    public static XMPPTCPConnection otherSide(ChatApiServer server, String name, String token, BlockingQueue<Message> inbox) throws Exception {
        // Tries up to three connections, with attempt counting from 1. Only a NoResponseException
        // from connect or login leads to another try, and the third such failure is rethrown; any
        // other exception ends the call at once.
        for (int attempt = 1; ; attempt++) {
            // Each attempt builds a fresh connection because the failed one is disconnected below.
            // It targets the loopback host and the server's XMPP port, sets the service name to
            // the server's domain, and lets the app's own DomainVerifier check the host name.
            XMPPTCPConnection bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(name, token).setServiceName(ChatApiServer.DOMAIN).setHost("127.0.0.1")
                    .setPort(server.xmpp.port).setHostnameVerifier(new ChatConnector.DomainVerifier()).build());
            // The listener is registered before connect so that no message arriving right after
            // login is missed. The MESSAGE filter makes the cast to Message hold. The listener
            // runs on a Smack thread, and the caller's BlockingQueue lets the test thread read
            // what it collects.
            bob.addAsyncStanzaListener((Stanza s) -> inbox.add((Message) s), StanzaTypeFilter.MESSAGE);
            // Smack waits up to 15 seconds for a reply before throwing NoResponseException, which
            // the catch below turns into a retry.
            bob.setPacketReplyTimeout(15000);
            try {
                bob.connect();
                bob.login();
                return bob;
            } catch (org.jivesoftware.smack.SmackException.NoResponseException e) {
                // A reply the stand-in server lost (see signIn): sign in again.
                bob.disconnect();
                // The connection is already disconnected here, so a rethrow leaves nothing open.
                if (attempt == 3) throw e;
            }
        }
    }

    /**
     * Each test gets a fresh rule; signIn, user, server and app below all come from it.
     */
    @Rule
    public final ChatServerRule chatServer = new ChatServerRule();

    /**
     * The sign-in through the login link starts the module, whose switches then show: the chat's
     * notification switch (which turns the chat's notifications off, a setting the server keeps)
     * and the write-post menu's "send message"; signing out stops it and hides them.
     */
    @Test
    public void startsForTheSignedInUserWithItsSwitchesThenSignsOutAndCleansFiles() throws Exception {
        chatServer.signIn("alice");
        assertEquals("alice@chat.example", AppSession.getInstance().getChatAccount());
        assertTrue(ChatEngine.getInstance().isInitialized());
        // The default false means only a stored true passes; after sign-out the same key is read
        // with default true, so only a stored false passes there.
        assertTrue(BeautyCirclePreferences.getInstance().getBoolean(PreferenceKey.PREF_KEY_HAS_BC_MESSAGE, false));
        EditNotificationActivity settings = Robolectric.buildActivity(EditNotificationActivity.class).setup().get();
        LinearLayout items = settings.findViewById(R.id.item_notify_linearLayout);
        // The notification rows fill in asynchronously, so the test waits until exactly one row,
        // the chat's switch, exists.
        await(() -> items.getChildCount() == 1);
        ((CompoundButton) items.getChildAt(0).findViewById(R.id.item_switch)).setChecked(false);
        // This check runs without await, so turning the switch off must update the session before
        // setChecked returns.
        assertFalse(AppSession.getInstance().isNotificationEnabled());
        // The setting is the account's, kept by the server: the screen opened again loads the switch off.
        await(() -> CircleRequestApi.getNotificationSetting(AccountManager.getUserId()).get().nonNotifyType.contains("Message"));
        LinearLayout again = Robolectric.buildActivity(EditNotificationActivity.class).setup().get().findViewById(R.id.item_notify_linearLayout);
        // The second screen also loads asynchronously, so the row count and the unchecked state
        // are awaited together.
        await(() -> again.getChildCount() == 1 && !((CompoundButton) again.getChildAt(0).findViewById(R.id.item_switch)).isChecked());
        WritePostOptionActivity options = Robolectric.buildActivity(WritePostOptionActivity.class).setup().get();
        assertEquals(View.VISIBLE, options.findViewById(R.id.itemSendMessage).getVisibility());

        // The checks that follow run without await, so they expect clearAccount to have
        // disconnected the chat, emptied the session's user id and cleared the message flag by the
        // time it returns.
        AccountManager.clearAccount();
        assertFalse(ChatConnector.getInstance().isConnected());
        assertEquals("", AppSession.getInstance().getUserId());
        assertFalse(BeautyCirclePreferences.getInstance().getBoolean(PreferenceKey.PREF_KEY_HAS_BC_MESSAGE, true));
        // A newly built menu screen is checked for the signed-out user; the item must be GONE, not
        // merely invisible.
        options = Robolectric.buildActivity(WritePostOptionActivity.class).setup().get();
        assertEquals(View.GONE, options.findViewById(R.id.itemSendMessage).getVisibility());

        File media = AppSession.getInstance().getMediaFolder();
        // mkdirs must return true, which means the subfolder was created just now, so the media
        // folder exists and is not empty before the clean-up.
        assertTrue(new File(media, "m").mkdirs());
        AtomicBoolean cleaned = new AtomicBoolean();
        // Completion is reported through the callback, possibly later and on another thread, so an
        // AtomicBoolean carries the flag and await polls it.
        UmoduleController.logoutAndCleanFiles(chatServer.app, () -> cleaned.set(true));
        await(cleaned::get);
        assertFalse(media.exists());
    }

    /**
     * The app's next start, with the account still stored, starts the module again; its texts
     * reach the other side.
     */
    @Test
    public void theStoredAccountsChatStartsWithTheApp() throws Exception {
        // signIn returns the signed-in user, whose token is needed to recognise the restarted
        // chat.
        String token = chatServer.signIn("alice").token;
        // logout stops the module but, unlike clearAccount, leaves the account stored, so the
        // Globals onCreate below finds it and starts the chat again.
        UmoduleController.logout();
        ((Globals) chatServer.app).onCreate();
        // Waits until the chat has started again with this user's token before bob connects and
        // the text is sent.
        ChatServerRule.awaitChat(token);
        ChatApiServer.User b = chatServer.user("bob");
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = otherSide(chatServer.server, b.name, b.token, bobInbox);
        try {
            Group group = new FriendManager().createGroup(new java.util.ArrayList<>(Collections.singletonList(b.userId)), null, "Dual");
            SendMessageHelper helper = new SendMessageHelper();
            helper.sendText(group, "back again");
            helper.send();
            await(() -> !bobInbox.isEmpty());
            // The body is JSON and the typed text travels in its content field.
            assertEquals("back again", new JSONObject(bobInbox.poll().getBody()).getString("content"));
        } finally {
            bob.disconnect();
        }
    }

    /**
     * Texts both ways, with notifications switched off and then on again: only a real chat message
     * counts as unread, and only one received while notifications are on raises a notification.
     */
    @Test
    public void aTextMessageReachesTheOtherSideAndAnAnswerIsStoredAndNotified() throws Exception {
        chatServer.signIn("alice");
        ChatApiServer.User b = chatServer.user("bob");
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = otherSide(chatServer.server, b.name, b.token, bobInbox);
        try {
            Group group = new FriendManager().createGroup(new java.util.ArrayList<>(Collections.singletonList(b.userId)), null, "Dual");
            // A Dual group takes the other member's bare JID as its address.
            assertEquals("bob@chat.example", group.jid);

            SendMessageHelper helper = new SendMessageHelper();
            helper.sendText(group, "hello bob");
            helper.send();
            await(() -> !bobInbox.isEmpty());
            Message got = bobInbox.poll();
            JSONObject body = new JSONObject(got.getBody());
            assertEquals("hello bob", body.getString("content"));
            // groupId travels as a string, so the numeric id is converted before the comparison.
            assertEquals(String.valueOf(group.groupId), body.getString("groupId"));

            NotificationManager nm = (NotificationManager) chatServer.app.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notifications off before bob answers: m0 and m1 arrive in this state.
            UmoduleController.setNotificationEnabled(chatServer.app, false);
            // An error bounce carries back a message: it is no message received.
            Message bounce = reply(group, "m0", "bounced");
            bounce.setType(Message.Type.error);
            // The bounce goes to the full address the text came from, resource included, as an
            // error stanza with service_unavailable.
            bounce.setTo(got.getFrom());
            bounce.setError(new org.jivesoftware.smack.packet.XMPPError(org.jivesoftware.smack.packet.XMPPError.Condition.service_unavailable));
            bob.sendStanza(bounce);
            bob.sendStanza(reply(group, "m1", "quiet"));
            // The count reaches 1 from m1 alone; if the bounce were taken as a message it would be
            // 2.
            await(() -> ChatEngine.getInstance().getUnreadCount(group.groupId) == 1);
            // The unread count already moved, so the message was handled, yet no notification was
            // posted.
            assertEquals(0, shadowOf(nm).size());

            UmoduleController.setNotificationEnabled(chatServer.app, true);
            bob.sendStanza(reply(group, "m2", "hi alice"));
            // Exactly one notification, for m2; m1 arrived while notifications were off and raises
            // none afterwards.
            await(() -> shadowOf(nm).size() == 1);
            // Two unread: m1 (quiet) and m2 (hi alice); the bounce m0 is not among them.
            assertEquals(2, ChatEngine.getInstance().getUnreadCount(group.groupId));
            assertEquals(MessageObj.MessageType.Text, MessageManager.getInstance().getMessage("m2").getMessageType());
            assertEquals("hi alice", MessageManager.getInstance().getMessage("m2").getContent());
            // m0 is looked up by the id reply put into the bounce's body, and nothing is stored
            // under it.
            assertEquals(null, MessageManager.getInstance().getMessage("m0"));
        } finally {
            bob.disconnect();
        }
    }

    /**
     * A photo goes to the server's media store before the chat message that refers to it is sent.
     */
    @Test
    public void aPhotoMessageIsUploadedThenReachesTheOtherSide() throws Exception {
        chatServer.signIn("alice");
        ChatApiServer.User b = chatServer.user("bob");
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = otherSide(chatServer.server, b.name, b.token, bobInbox);
        try {
            Group group = new FriendManager().createGroup(new java.util.ArrayList<>(Collections.singletonList(b.userId)), null, "Dual");
            // A real 40 by 30 JPEG is written, so the upload carries actual image bytes.
            File photo = new File(chatServer.app.getCacheDir(), "p.jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
                android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                        .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            }
            SendMessageHelper helper = new SendMessageHelper();
            // createImageItem turns the file path into the item that sendPhotos takes; send then
            // starts the upload and the message.
            helper.sendPhotos(group, Collections.singletonList(FileUtility.createImageItem(chatServer.app, photo.getPath())));
            helper.send();

            await(() -> !bobInbox.isEmpty());
            JSONObject body = new JSONObject(bobInbox.poll().getBody());
            assertEquals("Photo", body.getString("type"));
            // content is itself a JSON string, parsed again to get the mediaId the upload was
            // given.
            long mediaId = new JSONObject(body.getString("content")).getLong("mediaId");
            JSONObject media = chatServer.server.media(mediaId);
            String original = media.getJSONObject("original").getString("url");
            // The last path segment of the original's URL names the stored file, and equal lengths
            // show that the bytes reached the server at full size.
            assertEquals(photo.length(), chatServer.server.file(original.substring(original.lastIndexOf('/') + 1)).length);
        } finally {
            bob.disconnect();
        }
    }

    /**
     * A chat the other side declined takes no more messages: the text is reported failed, not sent.
     */
    @Test
    public void aMessageToADeclinedChatIsReportedAsFailed() throws Exception {
        // The group exists only locally with status DECLINED, so the refusal is decided on the
        // sending side.
        Group declined = new Group();
        declined.groupId = 5;
        declined.jid = "bob@chat.example";
        declined.status = "DECLINED";
        java.util.List<SendMessageHelper.PendingMessage> failed = new java.util.ArrayList<>();
        SendMessageHelper helper = new SendMessageHelper();
        helper.setOnSendMessageListener(new SendMessageHelper.OnSendMessageListener() {
            @Override
            public void onFailed(java.util.List<SendMessageHelper.PendingMessage> pendingList) {
                failed.addAll(pendingList);
            }

            @Override
            public void onSucceeded(java.util.List<SendMessageHelper.PendingMessage> pendingList) {
                // If onSucceeded is called at all, it may carry no message for the declined chat.
                assertTrue(pendingList.isEmpty());
            }

            @Override
            public void onCompleted(java.util.List<SendMessageHelper.PendingMessage> pendingList) {
            }
        });
        helper.sendText(declined, "still there?");
        helper.send();
        await(() -> !failed.isEmpty());
        // The first failed entry must carry USER_BLOCKED as its error type.
        assertEquals(SendMessageHelper.ErrorType.USER_BLOCKED, failed.get(0).errorType);
        // A failed message is not stored under its id.
        assertEquals(null, MessageManager.getInstance().getMessage(failed.get(0).message.getMessageId()));
    }

    /**
     * A photo and a text to a declined chat, then a text to another chat: both to the declined chat
     * are reported failed, and the other chat's text is stored.
     */
    @Test
    public void onlyTheMessagesToADeclinedChatFail() throws Exception {
        Group declined = new Group();
        declined.groupId = 5;
        declined.jid = "bob@chat.example";
        declined.status = "DECLINED";
        Group other = new Group();
        other.groupId = 6;
        other.jid = "carol@chat.example";
        File photo = new File(chatServer.app.getCacheDir(), "p.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        java.util.List<SendMessageHelper.PendingMessage> failed = new java.util.ArrayList<>();
        java.util.List<SendMessageHelper.PendingMessage> done = new java.util.ArrayList<>();
        SendMessageHelper helper = new SendMessageHelper();
        helper.setOnSendMessageListener(new SendMessageHelper.OnSendMessageListener() {
            @Override
            public void onFailed(java.util.List<SendMessageHelper.PendingMessage> pendingList) {
                failed.addAll(pendingList);
            }

            @Override
            public void onSucceeded(java.util.List<SendMessageHelper.PendingMessage> pendingList) {
            }

            @Override
            public void onCompleted(java.util.List<SendMessageHelper.PendingMessage> pendingList) {
                done.addAll(pendingList);
            }
        });
        // Group 5 is declined and group 6 has no status, so only the first two messages queued
        // here should fail.
        helper.sendPhotos(declined, Collections.singletonList(FileUtility.createImageItem(chatServer.app, photo.getPath())));
        helper.sendText(declined, "still there?");
        helper.sendText(other, "hi carol");
        helper.send();
        // The wait ends on onCompleted, after which the failures must already have been counted.
        await(() -> !done.isEmpty());
        // Two failures: the photo and the text to the declined chat.
        assertEquals(2, failed.size());
        // The first completed message is expected to be the text to the other chat, and it is
        // stored with its content.
        assertEquals("hi carol", MessageManager.getInstance().getMessage(done.get(0).message.getMessageId()).getContent());
    }

    /**
     * A chat server's certificate without alternative names, whose subject names more than the
     * common name, is taken for the chat domain by its common name; for another domain it is not.
     */
    @Test
    public void aCertificateWithoutAlternativeNamesIsCheckedByItsCommonName() throws Exception {
        // A self-signed certificate is made with keytool from the running JDK, so the subject can
        // hold a common name plus organisation and country without alternative names.
        File ks = new File(chatServer.app.getCacheDir(), "cn.jks");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "x",
                "-keyalg", "EC", "-dname", "CN=chat.example, O=Example, C=US", "-storetype", "JKS", "-keystore", ks.getPath(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // The merged output is read to the end so the process cannot block on a full pipe before
        // waitFor.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        java.security.KeyStore store = java.security.KeyStore.getInstance("JKS");
        try (java.io.FileInputStream in = new java.io.FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        java.security.cert.Certificate[] peer = {store.getCertificate("x")};
        // The proxy answers every SSLSession method with the peer array; the test relies on the
        // verifier calling only getPeerCertificates.
        javax.net.ssl.SSLSession session = (javax.net.ssl.SSLSession) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{javax.net.ssl.SSLSession.class}, (proxy, method, args) -> peer);
        assertTrue(new ChatConnector.DomainVerifier().verify("chat.example", session));
        // The same certificate is refused for another host, so the match depends on the common
        // name and not on any certificate being accepted.
        assertFalse(new ChatConnector.DomainVerifier().verify("other.example", session));
    }

    /**
     * Builds a chat message addressed to alice's account whose JSON body holds id, groupId as a
     * string, type Text, content and the current time in milliseconds. The id is the key under
     * which the receiving side stores the message, which is how the tests look up m0 and m2.
     */
    public static Message reply(Group group, String id, String text) throws Exception {
        Message m = new Message("alice@chat.example", Message.Type.chat);
        m.setBody(new JSONObject().put("id", id).put("groupId", String.valueOf(group.groupId)).put("type", "Text")
                .put("content", text).put("time", System.currentTimeMillis()).toString());
        return m;
    }
}

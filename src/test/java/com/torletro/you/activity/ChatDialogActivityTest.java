package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.activity.WritePostOptionActivity;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.ChatServerRule;
import com.torletro.you.UmoduleControllerTest;
import com.torletro.you.adapter.searchpeople.SubSearchPeopleAdapter;
import com.torletro.you.database.Group;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.stub.ChatApiServer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The chat screen opened as beauty circle's Intents.openChat opens it: the texts the other side sent
 * while the user was signed in nowhere show once the user signs in, in the order they were sent, a
 * text typed and sent reaches the other side, and texts sent back to back show in their order.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest {

    @Rule
    public final ChatServerRule chatServer = new ChatServerRule();

    @Test
    public void textsSentWhileAwayShowInTheirOrderAtSignInAndTheAnswerReachesTheOtherSide() throws Exception {
        ChatApiServer.User a = chatServer.user("alice");
        ChatApiServer.User b = chatServer.user("bob");
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = UmoduleControllerTest.otherSide(chatServer.server, b.name, b.token, bobInbox);
        ActivityController<ChatDialogActivity> controller = null;
        try {
            // Alice made their chat on her other device; bob writes in it while she is signed in nowhere.
            HttpURLConnection made = (HttpURLConnection) new URL(chatServer.server.baseUrl() + "/group/createGroup.action").openConnection();
            made.setDoOutput(true);
            made.getOutputStream().write(("token=" + a.token + "&userId=" + b.userId + "&groupType=Dual").getBytes(StandardCharsets.UTF_8));
            Group group = new Group();
            group.groupId = new JSONObject(new String(made.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getLong("groupId");
            // Twenty texts wait for her: they show in the order bob sent them.
            List<String> waiting = new ArrayList<>();
            Set<String> sent = new HashSet<>();
            for (int i = 1; i <= 20; i++) {
                waiting.add("bob@chat.example: text " + i + " of 20");
                sent.add("m" + i);
                bob.sendStanza(UmoduleControllerTest.reply(group, "m" + i, "text " + i + " of 20"));
            }

            Robolectric.buildActivity(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://login/" + a.token))).setup();
            ChatServerRule.awaitChat(a.token);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.openChat(host, group.groupId, null, false);
            Intent intent = shadowOf(host).getNextStartedActivity();
            controller = Robolectric.buildActivity(ChatDialogActivity.class, intent).setup();
            ChatDialogActivity chat = controller.get();
            ListView list = (ListView) chat.findViewById(R.id.messageList);
            UmoduleControllerTest.await(() -> list.getAdapter().getCount() == waiting.size());
            assertEquals(waiting, shown(list));
            // Bob's side learns each was delivered.
            UmoduleControllerTest.await(() -> bobInbox.size() == waiting.size());
            Set<String> acks = new HashSet<>();
            while (!bobInbox.isEmpty()) acks.add(new JSONObject(bobInbox.poll().getBody()).getString("ack"));
            assertEquals(sent, acks);

            // An empty text is not sent.
            ((EditText) chat.findViewById(R.id.messageInputEditText)).setText(" ");
            chat.findViewById(R.id.messageSendButton).performClick();
            ((EditText) chat.findViewById(R.id.messageInputEditText)).setText("hello bob");
            chat.findViewById(R.id.messageSendButton).performClick();
            UmoduleControllerTest.await(() -> !bobInbox.isEmpty());
            JSONObject body = new JSONObject(bobInbox.poll().getBody());
            assertEquals("hello bob", body.getString("content"));
            assertEquals(String.valueOf(group.groupId), body.getString("groupId"));

            // Bob answers with two texts back to back, while the screen is open: they show in that order.
            bob.sendStanza(UmoduleControllerTest.reply(group, "a1", "hello alice"));
            bob.sendStanza(UmoduleControllerTest.reply(group, "a2", "see you saturday"));
            UmoduleControllerTest.await(() -> list.getAdapter().getCount() == waiting.size() + 3);
            waiting.addAll(Arrays.asList("hello bob", "bob@chat.example: hello alice", "bob@chat.example: see you saturday"));
            assertEquals(waiting, shown(list));
        } finally {
            if (controller != null) controller.destroy();
            bob.disconnect();
        }
    }

    private static List<Object> shown(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        return items;
    }

    /**
     * "New message" (beauty circle's write-post menu): the two people picked in the search get a
     * new group room on the XMPP server, which the screen then opens; a member's text reaches the
     * creator before she writes; a text sent there reaches both, each in the room, and not the
     * sender again.
     */
    @Test
    public void aNewMessageToTwoPickedPeopleReachesBothInTheirGroupRoom() throws Exception {
        chatServer.signIn("alice");
        ChatApiServer.User b = chatServer.user("bob");
        ChatApiServer.User c = chatServer.user("bonnie");
        WritePostOptionActivity options = Robolectric.buildActivity(WritePostOptionActivity.class).setup().get();
        options.findViewById(com.torletro.beautycircle.R.id.itemSendMessage).performClick();
        ChatDialogActivity chat = Robolectric.buildActivity(ChatDialogActivity.class, shadowOf(options).getNextStartedActivity()).setup().get();
        ((EditText) chat.findViewById(R.id.SearchEditText)).setText("bo");
        SearchPeopleFragment people = (SearchPeopleFragment) chat.getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
        SubSearchPeopleAdapter contacts = people.getAdapters().get(1);
        UmoduleControllerTest.await(() -> contacts.getCount() == 3);
        ListView list = (ListView) ((LinearLayout) people.getView()).getChildAt(1);
        list.performItemClick(null, 1, 0);
        list.performItemClick(null, 2, 0);
        chat.findViewById(R.id.done).performClick();

        UmoduleControllerTest.await(() -> chat.findViewById(R.id.messageList).getVisibility() == View.VISIBLE);
        Group room = MessageManager.groups().byStatus("APPROVED").get(0);
        assertEquals("Circle", room.groupType);
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        BlockingQueue<Message> bonnieInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = UmoduleControllerTest.otherSide(chatServer.server, b.name, b.token, bobInbox);
        XMPPTCPConnection bonnie = UmoduleControllerTest.otherSide(chatServer.server, c.name, c.token, bonnieInbox);
        try {
            MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room.jid).join("bob");
            MultiUserChatManager.getInstanceFor(bonnie).getMultiUserChat(room.jid).join("bonnie");
            // A member writes before the creator does: it reaches her, who is in the room since she made it.
            // A member's text shows as the member's (the writer the app's text names), not as the room's.
            Message first = new Message(room.jid, Message.Type.groupchat);
            first.setBody(new JSONObject(UmoduleControllerTest.reply(room, "g1", "welcome all").getBody()).put("sender", b.jid()).toString());
            bob.sendStanza(first);
            ListView messages = (ListView) chat.findViewById(R.id.messageList);
            UmoduleControllerTest.await(() -> messages.getAdapter().getCount() == 1);
            assertEquals("bob@chat.example: welcome all", messages.getAdapter().getItem(0));
            ((EditText) chat.findViewById(R.id.messageInputEditText)).setText("hello both");
            chat.findViewById(R.id.messageSendButton).performClick();
            for (BlockingQueue<Message> inbox : Arrays.asList(bobInbox, bonnieInbox)) {
                UmoduleControllerTest.await(() -> inbox.stream().anyMatch(m -> m.getBody() != null && m.getBody().contains("hello both")));
                Message got = inbox.stream().filter(m -> m.getBody() != null && m.getBody().contains("hello both")).findFirst().get();
                assertEquals(Message.Type.groupchat, got.getType());
                assertEquals(room.jid + "/alice", got.getFrom());
                assertEquals("hello both", new JSONObject(got.getBody()).getString("content"));
            }
            // The room passes the text back to its sender too, ahead of what a member says next: it stays the user's own.
            Message next = new Message(room.jid, Message.Type.groupchat);
            next.setBody(new JSONObject(UmoduleControllerTest.reply(room, "g2", "hi alice").getBody()).put("sender", b.jid()).toString());
            bob.sendStanza(next);
            UmoduleControllerTest.await(() -> messages.getAdapter().getCount() == 3);
            assertEquals("hello both", messages.getAdapter().getItem(1));
            assertEquals("bob@chat.example: hi alice", messages.getAdapter().getItem(2));
        } finally {
            bob.disconnect();
            bonnie.disconnect();
        }
    }

    /**
     * A chat with a user the chat server does not know is refused: the screen closes.
     */
    @Test
    public void aChatWithAnUnknownUserIsRefusedAndTheScreenCloses() throws Exception {
        chatServer.signIn("alice");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intents.openChat(host, null, "424242", false);
        ChatDialogActivity chat = Robolectric.buildActivity(ChatDialogActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        UmoduleControllerTest.await(chat::isFinishing);
        assertEquals(0, MessageManager.groups().byStatus("APPROVED").size());
    }
}

package com.torletro.you.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.ChatServerRule;
import com.torletro.you.UmoduleControllerTest;
import com.torletro.you.adapter.searchpeople.SubSearchPeopleAdapter;
import com.torletro.you.database.Group;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.friends.FriendManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The chat screen opened as beauty circle's Intents.openChat opens it: a text typed and sent
 * reaches the other side, and the other side's answer shows in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatDialogActivityTest {

    @Rule
    public final ChatServerRule chatServer = new ChatServerRule();

    @Test
    public void aTextSentInTheChatReachesTheOtherSideAndTheAnswerShows() throws Exception {
        UmoduleControllerTest.signIn(chatServer.server, chatServer.app, "tokA");
        BlockingQueue<Message> bobInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection bob = UmoduleControllerTest.otherSide(chatServer.server, "bob", "tokB", bobInbox);
        ActivityController<ChatDialogActivity> controller = null;
        try {
            Group group = new FriendManager().createGroup(new ArrayList<>(Collections.singletonList(2L)), null, "Dual");
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            Intents.openChat(host, group, null, false);
            Intent intent = shadowOf(host).getNextStartedActivity();
            controller = Robolectric.buildActivity(ChatDialogActivity.class, intent).setup();
            ChatDialogActivity chat = controller.get();

            ((EditText) chat.findViewById(R.id.messageInputEditText)).setText("hello bob");
            chat.findViewById(R.id.messageSendButton).performClick();
            UmoduleControllerTest.await(() -> !bobInbox.isEmpty());
            JSONObject body = new JSONObject(bobInbox.poll().getBody());
            assertEquals("hello bob", body.getString("content"));
            assertEquals(String.valueOf(group.groupId), body.getString("groupId"));

            bob.sendStanza(UmoduleControllerTest.reply(group, "m1", "hi alice"));
            ListView list = (ListView) chat.findViewById(R.id.messageList);
            UmoduleControllerTest.await(() -> list.getAdapter().getCount() == 2);
            assertEquals("hello bob", list.getAdapter().getItem(0));
            assertEquals("bob@chat.example: hi alice", list.getAdapter().getItem(1));
        } finally {
            if (controller != null) controller.destroy();
            bob.disconnect();
        }
    }

    /**
     * "New message" (beauty circle's write-post menu): the person picked in the search gets a new
     * one-to-one room, which the screen then opens.
     */
    @Test
    public void aNewMessageToAPickedPersonOpensTheirNewRoom() throws Exception {
        FriendManager.setDomainUrl(chatServer.server.baseUrl());
        AppSession.getInstance().setUserId("tokA");
        ChatDialogActivity chat = Robolectric.buildActivity(ChatDialogActivity.class,
                new Intent(chatServer.app, ChatDialogActivity.class).putExtra("createNewMessage", true)).setup().get();
        ((EditText) chat.findViewById(R.id.SearchEditText)).setText("bo");
        SearchPeopleFragment people = (SearchPeopleFragment) chat.getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
        SubSearchPeopleAdapter contacts = people.getAdapters().get(1);
        UmoduleControllerTest.await(() -> contacts.getCount() == 2);
        ((ListView) ((LinearLayout) people.getView()).getChildAt(1)).performItemClick(null, 1, 0);
        chat.findViewById(R.id.done).performClick();

        UmoduleControllerTest.await(() -> chat.findViewById(R.id.messageList).getVisibility() == View.VISIBLE);
        assertEquals("bob", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals(1, MessageManager.groups().byStatus("APPROVED").size());
        assertEquals("bob@chat.example", MessageManager.groups().byStatus("APPROVED").get(0).jid);
    }
}

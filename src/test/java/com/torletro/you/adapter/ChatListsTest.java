package com.torletro.you.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renvivel.ycf.widgetpool.EditorTestSupport;
import com.torletro.beautycircle.controller.activity.BcScreensTest;
import com.torletro.beautycircle.controller.activity.DeepLinkActivity;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.you.ChatServerRule;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.UmoduleControllerTest;
import com.torletro.you.activity.ChatDialogActivity;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.stub.ChatApiServer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The message link opens the notifications page on its MESSAGES tab, which lists the user's chats
 * (each opening its chat screen) and the invitations to answer; a group joined there brings its
 * room's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {

    @Rule
    public final ChatServerRule chatServer = new ChatServerRule();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMessagesTabListsTheChatsAndInvitations() throws Exception {
        ChatApiServer.User alice = chatServer.signIn("alice");
        ChatApiServer.User bob = chatServer.user("bob");
        long bonnie = chatServer.user("bonnie").userId;
        // This is a "Dual" chat with bonnie and no name. The first chats row is later asserted to
        // read "bonnie".
        new FriendManager().createGroup(new ArrayList<>(Collections.singletonList(bonnie)), null, "Dual");
        // Two group chats of hers, one named with spaces, one not named.
        new FriendManager().createGroup(new ArrayList<>(Arrays.asList(bob.userId, bonnie)), "Wandern am See", "Circle");
        new FriendManager().createGroup(new ArrayList<>(Arrays.asList(bob.userId, bonnie)), null, "Circle");
        // Bob, on his device, starts five group chats with alice and bonnie, each named at length: five invitations for her.
        for (int i = 0; i < 5; i++) {
            // Each request posts a form-encoded body with bob's token, and repeats userId once for
            // each invitee.
            HttpURLConnection invite = (HttpURLConnection) new URL(chatServer.server.baseUrl() + "/group/createGroup.action").openConnection();
            invite.setDoOutput(true);
            invite.getOutputStream().write(("token=" + bob.token + "&userId=" + alice.userId + "&userId=" + bonnie + "&groupType=Circle&name=Wochenendausflug")
                    .getBytes(StandardCharsets.UTF_8));
            // Reading the response code sends the request. A 200 confirms each group exists before
            // any screen loads.
            assertEquals(200, invite.getResponseCode());
        }

        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ybc://messages"))).setup().get();
        // MainActivity is built from the intent DeepLinkActivity started, so the link's own
        // routing decides which page opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(link).getNextStartedActivity()).setup().get();
        ListView pending = main.findViewById(R.id.bc_pending_chat_list);
        ListView chats = main.findViewById(R.id.bc_chat_list);
        // The lists fill asynchronously. The targets are the 5 invitations and the 3 chats alice
        // created.
        UmoduleControllerTest.await(() -> pending.getAdapter().getCount() == 5 && chats.getAdapter().getCount() == 3);
        TextView name = chats.getAdapter().getView(0, null, chats).findViewById(R.id.bc_notification_main_desc);
        assertEquals("bonnie", name.getText().toString());

        // Each chat opens its own room by a tap on its row, whatever its name, and the screen stays open on it.
        for (int i = 0; i < 3; i++) {
            Group listed = (Group) chats.getAdapter().getItem(i);
            // setSelection followed by idling the main looper scrolls row i into view. getChildAt
            // takes i minus the first visible position because a ListView's children are only its
            // visible rows. For example, with row 2 wanted and position 1 first visible, the child
            // index is 1.
            chats.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            BcScreensTest.press(chats.getChildAt(i - chats.getFirstVisiblePosition()));
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(ChatDialogActivity.class.getName(), opened.getComponent().getClassName());
            ChatDialogActivity screen = Robolectric.buildActivity(ChatDialogActivity.class, opened).setup().get();
            // The wait ends either when the screen finishes or when its input box exists. The
            // assertFalse then tells the two apart.
            UmoduleControllerTest.await(() -> screen.isFinishing() || screen.findViewById(R.id.messageInputEditText) != null);
            assertFalse(screen.isFinishing());
            // The "Group" extra is a JSON string, and its groupId must match the group of the row
            // that was tapped.
            assertEquals(listed.groupId, new JSONObject(opened.getStringExtra("Group")).getLong("groupId"));
            assertEquals(listed.displayName, ((TextView) screen.findViewById(R.id.title)).getText().toString());
        }

        // Each invitation's row shows its group's name and member count beside Join and Decline, all on screen.
        for (int i = 0; i < 5; i++) {
            pending.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = pending.getChildAt(i - pending.getFirstVisiblePosition());
            TextView group = row.findViewById(R.id.bc_notification_main_desc);
            TextView members = row.findViewById(R.id.bc_notification_member_number);
            assertEquals("Wochenendausflug", group.getText().toString());
            assertEquals("(3)", members.getText().toString());
            // assertOnScreen runs on the name, the count, Join and Decline of every row, so a row
            // that pushes any of them off screen fails.
            for (View shown : new View[]{group, members, row.findViewById(R.id.approved_button), row.findViewById(R.id.decline_button)}) {
                EditorTestSupport.assertOnScreen(shown);
            }
        }

        // Joining the group by a tap on its row's Join brings its room's messages.
        pending.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The row's tag holds its Group. It is read before Join is pressed because the row then
        // leaves the list.
        Group invitation = (Group) pending.getChildAt(0).getTag();
        BcScreensTest.press(pending.getChildAt(0).findViewById(R.id.approved_button));
        // One fewer pending row, plus an APPROVED status in MessageManager's group store, shows
        // the join went through.
        UmoduleControllerTest.await(() -> pending.getAdapter().getCount() == 4);
        assertEquals("APPROVED", MessageManager.groups().get(invitation.groupId).status);
        // This is a second XMPP connection signed in as bob, used to post into the room that was
        // joined.
        XMPPTCPConnection other = UmoduleControllerTest.otherSide(chatServer.server, bob.name, bob.token, new LinkedBlockingQueue<>());
        try {
            MultiUserChat room = MultiUserChatManager.getInstanceFor(other).getMultiUserChat(invitation.jid);
            room.join("bob");
            // A count of two occupants means someone besides bob is in the room before he sends.
            UmoduleControllerTest.await(() -> room.getOccupantsCount() == 2);
            // reply builds a message with id "g1", which is then addressed to the room as a
            // groupchat stanza. MessageManager is then polled by that id.
            Message text = UmoduleControllerTest.reply(invitation, "g1", "welcome");
            text.setTo(invitation.jid);
            text.setType(Message.Type.groupchat);
            other.sendStanza(text);
            UmoduleControllerTest.await(() -> MessageManager.getInstance().getMessage("g1") != null);
            assertEquals("welcome", MessageManager.getInstance().getMessage("g1").getContent());
            // The room, now with a message, heads the chats with it.
            UmoduleControllerTest.await(() -> chats.getAdapter().getCount() == 4);
            TextView last = chats.getAdapter().getView(0, null, chats).findViewById(R.id.bc_notification_last_message_desc);
            assertEquals("welcome", last.getText().toString());
        } finally {
            // Closing the connection in finally drops bob's connection even when an assertion
            // above fails.
            other.disconnect();
        }

        // Decline on another row asks how; declining there takes the invitation off the list.
        shadowOf(Looper.getMainLooper()).idle();
        // After the join, row 0 holds the next invitation, and that one is declined.
        Group declined = (Group) pending.getChildAt(0).getTag();
        BcScreensTest.press(pending.getChildAt(0).findViewById(R.id.decline_button));
        // Decline opens a dialog with a list. Pressing its first item must drop pending to 3 and
        // mark the group DECLINED.
        BcScreensTest.press(((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(0));
        UmoduleControllerTest.await(() -> pending.getAdapter().getCount() == 3);
        assertEquals("DECLINED", MessageManager.groups().get(declined.groupId).status);
    }

    @Test
    public void aChatDeletedInOneListLeavesTheOtherOpenList() throws Exception {
        Group room = new Group();
        room.groupId = 7;
        room.lastMessage = "{\"content\":\"hi\"}";
        // The group is saved to MessageManager's store first, then handed to two adapters, each in
        // its own list.
        MessageManager.groups().save(room);
        ChatListAdapter one = new ChatListAdapter(chatServer.app, 0, new ArrayList<>(Collections.singletonList(room)));
        ChatListAdapter other = new ChatListAdapter(chatServer.app, 0, new ArrayList<>(Collections.singletonList(room)));
        one.deleteGroup(room);
        // Only the first adapter is told to delete, yet the wait needs the second one to drop the
        // group as well.
        UmoduleControllerTest.await(() -> one.getCount() == 0 && other.getCount() == 0);
        // Each adapter's listener is removed at the end of the test.
        one.unregisterListener();
        other.unregisterListener();
    }

    @Test
    public void aRecycledRowShowsNoThumbnailForAChatWithoutMessages() {
        Group post = new Group();
        post.lastMessage = "{\"postThumbnail\":\"file:///post.jpg\"}";
        ChatListAdapter list = new ChatListAdapter(Robolectric.buildActivity(Activity.class).setup().get(), 0,
                new ArrayList<>(Arrays.asList(post, new Group())));
        // Row 0 has a postThumbnail in its last message and is built first, then passed as
        // convertView for row 1, a Group with no last message. The image must then be GONE rather
        // than left showing from row 0.
        View row = list.getView(1, list.getView(0, null, null), null);
        assertEquals(View.GONE, row.findViewById(R.id.bc_notification_right_image).getVisibility());
        list.unregisterListener();
    }
}

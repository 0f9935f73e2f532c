package com.torletro.you.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pf.common.PfCommon;
import com.torletro.you.AppSession;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.UmoduleControllerTest;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.adapter.searchpeople.SubSearchPeopleAdapter;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.stub.ChatApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The chat list, the pending invitations and the people search list their items from the store
 * and the stand-in chat API.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest {

    private ChatApiServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PfCommon.init(activity.getApplication(), Collections.<String>emptyList());
        server = new ChatApiServer(0);
        server.addUser("tokA", 1, "alice");
        server.addUser("tokB", 2, "bob");
        server.addUser("tokC", 3, "bonnie");
        FriendManager.setDomainUrl(server.baseUrl());
    }

    @After
    public void tearDown() {
        MessageManager.getInstance().clear();
        server.stop();
    }

    private Group createAs(String token, long... others) {
        AppSession.getInstance().setUserId(token);
        ArrayList<Long> ids = new ArrayList<>();
        for (long id : others) ids.add(id);
        return new FriendManager().createGroup(ids, others.length > 1 ? "trip" : null, others.length > 1 ? "Circle" : "Dual");
    }

    @Test
    public void theChatListShowsEachRoomByName() {
        Group dual = createAs("tokA", 2);
        Group circle = createAs("tokA", 2, 3);
        ChatListAdapter adapter = new ChatListAdapter(activity, 0, new ArrayList<>(Arrays.asList(dual, circle)));
        FrameLayout parent = new FrameLayout(activity);

        assertEquals(2, adapter.getCount());
        TextView name = adapter.getView(0, null, parent).findViewById(R.id.bc_notification_main_desc);
        assertEquals("bob", name.getText().toString());
        TextView count = adapter.getView(1, null, parent).findViewById(R.id.bc_notification_member_number);
        assertEquals("(3)", count.getText().toString());
    }

    @Test
    public void aPendingInvitationLeavesTheListOnceApproved() throws Exception {
        Group invitation = createAs("tokB", 1);
        AppSession.getInstance().setUserId("tokA");
        Group seen = new FriendManager().queryGroups(invitation.groupId).get(0);
        assertEquals("PENDING", seen.status);

        PendingChatListAdapter adapter = new PendingChatListAdapter(activity, 0, new ArrayList<>(Collections.singletonList(seen)), false);
        adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.approved_button).performClick();

        UmoduleControllerTest.await(() -> adapter.getCount() == 0);
        assertEquals("APPROVED", MessageManager.groups().get(seen.groupId).status);
    }

    @Test
    public void thePeopleSearchListsTheMatchingUsersButNotTheUser() throws Exception {
        AppSession.getInstance().setUserId("tokC");
        SubSearchPeopleAdapter adapter = new SubSearchPeopleAdapter(activity, R.layout.u_view_item_search_chat, new FriendManager(),
                SubSearchPeopleAdapter.Type.ALL_CONTACTS, new ArrayList<SearchPeopleData>(), new ArrayList<SearchPeopleData>());
        adapter.search("bo");

        UmoduleControllerTest.await(() -> adapter.getCount() == 2);
        assertTrue(adapter.isHeaderPosition(0));
        assertEquals("bob", adapter.getItemAt(1).displayName);
    }
}

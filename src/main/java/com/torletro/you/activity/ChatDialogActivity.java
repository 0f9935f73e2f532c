/*
 * Shows one chat room and sends text to it, after first finding or making that room from the
 * launching intent. onCreate takes one of four paths: it picks people and then opens or creates a
 * room, opens a room by id from the store or the server, creates a room with one user, or closes
 * the screen when none of these extras is present. Every successful path ends in openChat, which
 * swaps the picker views for the message list, adds the input fragment unless previewing, and
 * lists the messages. A ChatListHandler listener, registered in onCreate and removed in onDestroy,
 * redraws the list whenever the open room changes.
 */
package com.torletro.you.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.ChatListHandler;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.activity.chatdialog.CreateChatroomHelper;
import com.torletro.you.activity.chatdialog.SendMessageHelper;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.chat.ChatEngine;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.fragment.MessageInputFragment;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendCallbacks;
import com.torletro.you.friends.FriendGroupService;
import com.torletro.you.friends.FriendManager;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One chat: its messages and the text input. Extras: "Group" (the room, as Group.toString() or its
 * id), or "msrId" (the user to talk with: a one-to-one room is made by CreateChatroomHelper);
 * "Preview" shows the chat without the input; "createNewMessage" first picks the people, then makes
 * the room.
 */
public class ChatDialogActivity extends BaseFragmentActivity {

    /**
     * Null until openChat runs; showMessages and sendText read it and assume a room is open.
     */
    private Group group;
    private ArrayAdapter<String> messageAdapter;
    private SearchPeopleFragment peopleFragment;

    private final ChatListHandler.OnChatListChangedListener chatListener = new ChatListHandler.OnChatListChangedListener() {
        @Override
        public void onChanged(ChangedType type, long groupId) {
            // Events for other rooms are ignored; a create, update or delete of the open room
            // redraws the list.
            if (group != null && group.groupId == groupId) {
                showMessages();
            }
        }
    };

    private final CreateChatroomHelper.ResultListener createListener = new CreateChatroomHelper.ResultListener() {
        @Override
        public void onSuccess(Group created) {
            openChat(created);
        }

        @Override
        public void onFailure(String errorMsg) {
            // A failed room creation closes the screen, because there is no chat to show.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_chat_dialog);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        messageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.messageList)).setAdapter(messageAdapter);
        // Registered before any room is chosen, which is why the listener checks group for null.
        ChatListHandler.addListener(chatListener);

        // createNewMessage takes precedence over Group and msrId when several extras are present.
        if (getIntent().getBooleanExtra("createNewMessage", false)) {
            pickPeople();
        } else if (getIntent().hasExtra("Group")) {
            openGroup(groupIdOf(getIntent().getStringExtra("Group")));
        } else if (getIntent().getStringExtra("msrId") != null) {
            List<Long> userIds = new ArrayList<>();
            // NumberUtils.toLong yields 0 for a non-numeric msrId, so the room is then requested
            // for user 0.
            userIds.add(NumberUtils.toLong(getIntent().getStringExtra("msrId")));
            createChat(userIds);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        ChatListHandler.removeListener(chatListener);
        super.onDestroy();
    }

    /**
     * Group.toString() reads as JSON with "=" separators; a bare number is taken as the id.
     */
    private static long groupIdOf(String extra) {
        try {
            // A string such as {groupId=42, ...} parses to id 42, and optLong gives 0 when groupId
            // is absent. A string that is not a JSON object, such as 42, throws and falls through
            // to the number path.
            return new JSONObject(extra).optLong("groupId");
        } catch (JSONException e) {
            // A string that is neither JSON nor a number gives 0.
            return NumberUtils.toLong(extra);
        }
    }

    /**
     * A room not stored yet (opened from a notification) is fetched from the server.
     */
    private void openGroup(long groupId) {
        Group stored = MessageManager.groups().get(groupId);
        if (stored != null) {
            openChat(stored);
            return;
        }
        FriendCallbacks.ResultCallback<List<Group>> found = new FriendCallbacks.ResultCallback<List<Group>>() {
            @Override
            public void onResult(List<Group> groups) {
                // Only the first returned room is used; an empty result closes the screen, just as
                // an error does.
                if (groups.isEmpty()) {
                    finish();
                } else {
                    // The fetched room is stored before opening, so later lookups by id find it
                    // locally.
                    MessageManager.groups().save(groups.get(0));
                    openChat(groups.get(0));
                }
            }
        };
        FriendGroupService.queryGroups(new FriendManager(this), groupId, found, new FriendCallbacks.ErrorCallback() {
            @Override
            public void onError(String errMsg) {
                finish();
            }
        }).send();
    }

    private void createChat(List<Long> userIds) {
        CreateChatroomHelper helper = new CreateChatroomHelper(this, new FriendManager(this), userIds);
        helper.setListener(createListener);
        helper.submit();
    }

    private void pickPeople() {
        ((TextView) findViewById(R.id.title)).setText(R.string.u_new_message);
        final EditText search = (EditText) findViewById(R.id.SearchEditText);
        search.setVisibility(View.VISIBLE);
        findViewById(R.id.searchPeopleLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.messageList).setVisibility(View.GONE);
        peopleFragment = new SearchPeopleFragment();
        // commitNow adds the fragment immediately, so the search watcher and the done button below
        // can use it at once.
        getSupportFragmentManager().beginTransaction().add(R.id.searchPeopleLayout, peopleFragment, "tagSearchPeople").commitNow();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the search with the whole current text.
                peopleFragment.search(s.toString());
            }
        });
        View done = findViewById(R.id.done);
        done.setVisibility(View.VISIBLE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One picked chat opens as it is; picked people get a new room.
                List<SearchPeopleData> picked = peopleFragment.getSelectedItems();
                List<Long> userIds = new ArrayList<>();
                for (SearchPeopleData item : picked) {
                    // A picked chat opens only when it is the sole pick. Chats picked together
                    // with people are left out, and a room is made for the people alone; if only
                    // several chats are picked, nothing happens.
                    if (item.type == SearchPeopleData.Type.GROUP && picked.size() == 1) {
                        openChat((Group) item.data);
                        return;
                    } else if (item.type != SearchPeopleData.Type.GROUP) {
                        userIds.add(((Friend) item.data).userId);
                    }
                }
                // With nothing usable picked, the screen stays as it is.
                if (!userIds.isEmpty()) {
                    createChat(userIds);
                }
            }
        });
    }

    private void openChat(Group chat) {
        group = chat;
        ((TextView) findViewById(R.id.title)).setText(chat.displayName);
        findViewById(R.id.done).setVisibility(View.GONE);
        findViewById(R.id.SearchEditText).setVisibility(View.GONE);
        findViewById(R.id.searchPeopleLayout).setVisibility(View.GONE);
        findViewById(R.id.messageList).setVisibility(View.VISIBLE);
        // With Preview set, no input fragment is added, so the chat can be read but not written
        // to.
        if (!getIntent().getBooleanExtra("Preview", false)) {
            MessageInputFragment input = new MessageInputFragment();
            input.setMessageInputListener(new MessageInputFragment.MessageInputListener() {
                @Override
                public void onMessageInputAction(String actionType, Map<String, Object> data) {
                    if ("sendText".equals(actionType)) {
                        sendText((String) data.get("text"));
                    }
                }
            });
            // replace rather than add, so a later openChat swaps the input fragment instead of
            // stacking a second one.
            getSupportFragmentManager().beginTransaction().replace(R.id.messageInputContainer, input).commitNow();
        }
        showMessages();
    }

    private void sendText(String text) {
        SendMessageHelper helper = new SendMessageHelper();
        helper.setOnSendMessageListener(new SendMessageHelper.OnSendMessageListener() {
            @Override
            public void onFailed(List<SendMessageHelper.PendingMessage> pendingList) {
            }

            @Override
            public void onSucceeded(List<SendMessageHelper.PendingMessage> pendingList) {
            }

            @Override
            public void onCompleted(List<SendMessageHelper.PendingMessage> pendingList) {
                // Only completion redraws the list, which is reread from the store whether the
                // sends succeeded or failed.
                showMessages();
            }
        });
        helper.sendText(group, text);
        helper.send();
    }

    /**
     * Lists the room's stored messages, the other side's with their sender; opening them reads them.
     */
    private void showMessages() {
        messageAdapter.clear();
        // The room id is turned into a decimal string because MessageDao.byGroup matches group ids
        // as strings.
        for (MessageObj m : MessageManager.getMessageDao().byGroup(String.valueOf(group.groupId))) {
            String text = m.getMessageType() == MessageObj.MessageType.Text || m.getMessageType() == MessageObj.MessageType.ReplyText
                    ? m.getContent() : "[" + m.getMessageType().name() + "]";
            // Messages without a sender show as plain text; others get the sender as a prefix, so
            // sender s with text hi shows as "s: hi".
            messageAdapter.add(m.getSender() == null ? text : m.getSender() + ": " + text);
        }
        // Showing the messages counts as reading them, so the room's unread count is reset on
        // every redraw.
        ChatEngine.getInstance().clearUnreadCount(group.groupId);
    }
}

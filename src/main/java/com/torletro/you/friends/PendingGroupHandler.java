package com.torletro.you.friends;

import android.content.Context;

import com.torletro.you.AppSession;
import com.torletro.you.ChatListHandler;
import com.torletro.you.chat.ChatConnector;
import com.torletro.you.database.Group;

import java.util.Collections;
import java.util.List;

/**
 * Answers an invitation to a pending room and tells the chat list of the room's new state.
 */
public class PendingGroupHandler implements FriendCallbacks.ResultCallback<Group>, FriendCallbacks.ErrorCallback {

    public interface Listener {
        void onGroupsResult(List<Group> list);

        void onGroupResult(Group group);

        void onError();
    }

    private final Context context;
    private final FriendManager friendManager;
    private final Group group;
    private Listener listener;

    public PendingGroupHandler(Context context, FriendManager friendManager, Group group) {
        this.context = context;
        this.friendManager = friendManager != null ? friendManager : new FriendManager(context);
        this.group = group;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void approve() {
        FriendGroupService.answerInvitation(friendManager, group, "approve", this, this).send();
    }

    public void decline() {
        FriendGroupService.answerInvitation(friendManager, group, "decline", this, this).send();
    }

    public void declineAndBlock() {
        FriendGroupService.answerInvitation(friendManager, group, "declineAndBlock", this, this).send();
    }

    @Override
    public void onResult(final Group result) {
        group.copyFrom(result);
        // A group joined: its room's messages reach the user from now on.
        AppSession.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ChatConnector.getInstance().joinRooms(Collections.singletonList(result));
            }
        });
        ChatListHandler.updateChat(result, true);
        if (listener != null) listener.onGroupResult(result);
    }

    @Override
    public void onError(String errMsg) {
        if (listener != null) listener.onError();
    }
}

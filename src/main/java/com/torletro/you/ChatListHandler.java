package com.torletro.you;

import com.torletro.you.chat.ChatConnector;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.pf.common.PfCommon;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the stored rooms and tells the open chat lists when one is created, changed or deleted.
 * Listeners are called on the main thread.
 */
public class ChatListHandler {

    public interface OnChatListChangedListener {
        enum ChangedType {
            GROUP_CREATE, GROUP_UPDATE, GROUP_DELETE
        }

        void onChanged(ChangedType type, long groupId);
    }

    private static final List<OnChatListChangedListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(OnChatListChangedListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(OnChatListChangedListener listener) {
        listeners.remove(listener);
    }

    public static void onGroupCreated(long groupId) {
        // The creator enters the new group's room at once, as on approval: members' texts reach her before she writes.
        final Group group = MessageManager.groups().get(groupId);
        AppSession.TASK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ChatConnector.getInstance().joinRooms(Collections.singletonList(group));
            }
        });
        notifyChanged(OnChatListChangedListener.ChangedType.GROUP_CREATE, groupId);
    }

    /**
     * Stores the room; with notify the lists fetch it again.
     */
    public static void updateChat(Group group, boolean notify) {
        MessageManager.groups().save(group);
        if (notify) {
            notifyChanged(OnChatListChangedListener.ChangedType.GROUP_UPDATE, group.groupId);
        }
    }

    public static void deleteChat(Group group) {
        MessageManager.groups().delete(group.groupId);
        notifyChanged(OnChatListChangedListener.ChangedType.GROUP_DELETE, group.groupId);
    }

    /**
     * The summary a room keeps of its newest message, read back by MessageUtility.getField.
     */
    public static String toLastMessage(MessageObj m) {
        JSONObject o = new JSONObject();
        try {
            String content = m.getMessageType() == MessageObj.MessageType.Text || m.getMessageType() == MessageObj.MessageType.ReplyText
                    ? m.getContent() : "[" + m.getMessageType().name() + "]";
            o.put("content", content);
            o.put("type", m.getMessageType().name());
            o.put("time", String.valueOf(m.getSendTime() != null ? m.getSendTime().getTime() : System.currentTimeMillis()));
            String thumb = m.getProperty("postThumbnail");
            if (thumb != null) o.put("postThumbnail", thumb);
        } catch (Exception ignored) {
        }
        return o.toString();
    }

    private static void notifyChanged(final OnChatListChangedListener.ChangedType type, final long groupId) {
        PfCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (OnChatListChangedListener l : listeners) {
                    l.onChanged(type, groupId);
                }
            }
        });
    }
}

package com.torletro.you.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.torletro.you.AppHelper;
import com.torletro.you.AppSession;
import com.torletro.you.ChatListHandler;
import com.torletro.you.MessageManager;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.utility.ULogUtility;
import com.pf.common.PfCommon;

import org.jivesoftware.smack.packet.Message;
import org.jxmpp.util.XmppStringUtils;
import org.json.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores received messages, counts the unread ones per chat, answers each with an ack and shows a
 * notification when the user has them turned on. An ack marks the sent message "4".
 */
public class ChatEngine {

    private static final ChatEngine instance = new ChatEngine();
    private final Map<Long, Integer> unreadCounts = new ConcurrentHashMap<>();
    private boolean initialized;

    public static ChatEngine getInstance() {
        return instance;
    }

    public void init() {
        initialized = true;
        ULogUtility.writeLog("XMPP", "[ChatEngine] init");
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getUnreadCount(long chatId) {
        Integer count = unreadCounts.get(chatId);
        return count == null ? 0 : count;
    }

    public void clearUnreadCount(long chatId) {
        unreadCounts.remove(chatId);
    }

    void onMessage(Message message, boolean live) {
        // An error bounce carries back what was sent: neither a received message nor an ack.
        if (message.getType() == Message.Type.error) {
            ULogUtility.writeLog("XMPP", "[onMessage] error from " + message.getFrom() + ": " + message.getError());
            return;
        }
        try {
            JSONObject body = new JSONObject(message.getBody());
            if (body.has("ack")) {
                MessageObj sent = MessageManager.getInstance().getMessage(body.getString("ack"));
                if (sent != null) sent.setStatus("4");
                return;
            }
            // A message already stored: the user's own, which the group's room passes to every
            // member, or one the room sends again on entering it.
            if (MessageManager.getInstance().getMessage(body.getString("id")) != null) {
                return;
            }
            String groupId = body.getString("groupId");
            MessageObj m = new MessageObj(body.getString("id"), groupId,
                    MessageObj.MessageType.valueOf(body.getString("type")), body.optString("content", null));
            m.setSendTime(new Date(body.optLong("time", System.currentTimeMillis())));
            // A group message comes from the room: its writer is the one the body names, or the room nick.
            String from = XmppStringUtils.parseBareJid(message.getFrom());
            m.setSender(message.getType() == Message.Type.groupchat
                    ? body.optString("sender", XmppStringUtils.parseResource(message.getFrom())) : from);
            m.setPacketXml(message.toXML().toString());
            m.setStatus("2");
            long id = Long.parseLong(groupId);
            if (MessageManager.groups().get(id) == null) {
                Group g = new Group();
                g.groupId = id;
                g.chatId = id;
                g.jid = from;
                g.groupType = message.getType() == Message.Type.groupchat ? "Circle" : "Dual";
                MessageManager.groups().save(g);
            }
            MessageManager.getMessageDao().insert(m);
            unreadCounts.put(id, getUnreadCount(id) + 1);
            sendAck(message.getFrom(), m.getMessageId());
            if (live) {
                notifyUser(m);
            }
            ChatListHandler.updateChat(MessageManager.groups().get(id), true);
        } catch (Exception e) {
            ULogUtility.writeLog("XMPP", "[onMessage] " + e);
        }
    }

    private void sendAck(String to, String messageId) {
        Message ack = new Message(to, Message.Type.chat);
        ack.setBody("{\"ack\":" + JSONObject.quote(messageId) + "}");
        ChatConnector.getInstance().send(ack);
    }

    private void notifyUser(MessageObj m) {
        if (!AppSession.getInstance().isNotificationEnabled()) {
            ULogUtility.writeLog("Notification", "[notify] disabled, message " + m.getMessageId());
            return;
        }
        Context context = AppHelper.getInstance().getApplication() != null ? AppHelper.getInstance().getApplication() : PfCommon.getContext();
        String text = m.getMessageType() == MessageObj.MessageType.Text ? m.getContent() : "[" + m.getMessageType().name() + "]";
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify((int) Long.parseLong(m.getGroupId()), new NotificationCompat.Builder(context, "umodule")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(m.getSender())
                .setContentText(text)
                .setAutoCancel(true)
                .build());
        ULogUtility.writeLog("Notification", "[notify] message " + m.getMessageId());
    }
}

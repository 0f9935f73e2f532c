package com.torletro.you.chat;

import com.torletro.you.MessageManager;
import com.torletro.you.database.Group;
import com.torletro.you.database.MessageObj;
import com.torletro.you.utility.ULogUtility;

import org.jivesoftware.smack.packet.Message;

import java.util.List;

/**
 * Sends stored messages over the chat connection; a sent message gets status "2", one that could
 * not be sent keeps its status for a later try.
 */
public class MessageSender {

    private static final MessageSender instance = new MessageSender();

    public static MessageSender getInstance() {
        return instance;
    }

    public boolean sendMessage(String jid, MessageObj messageObj, boolean needNotify) {
        Group group = MessageManager.groups().findByJid(jid);
        Message packet = ChatMessageUtils.createPacket(group != null ? group.groupType : "Dual", jid, messageObj);
        if (packet.getType() == Message.Type.groupchat) {
            ChatConnector.getInstance().joinRoom(jid);
        }
        if (messageObj.getMessageString() == null) {
            messageObj.setPacketXml(packet.toXML().toString());
        }
        boolean sent = ChatConnector.getInstance().send(packet);
        if (sent) {
            messageObj.setStatus("2");
        }
        ULogUtility.writeLog("XMPP", "[sendMessage] " + messageObj.getMessageId() + " to " + jid + " sent=" + sent + " notify=" + needNotify);
        return sent;
    }

    public void sendMessages(String jid, List<MessageObj> messages) {
        for (int i = 0; i < messages.size(); i++) {
            sendMessage(jid, messages.get(i), i == messages.size() - 1);
        }
    }
}

package com.torletro.you.database;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

/**
 * One chat message. Text messages carry their text as content; media messages carry a JSON object
 * of properties (see ChatMessageUtils) that getProperty reads. The message string is the XMPP
 * packet XML that PacketParser reads back. Status: "1" new, "2" sent, "3" waiting for upload,
 * "4" acknowledged.
 */
public class MessageObj implements Parcelable {

    public enum MessageType {
        None, Text, ReplyText, BCPost, Photo, Video, Voice, Sticker
    }

    private String messageId;
    private String groupId;
    private MessageType messageType = MessageType.None;
    private String content;
    private Date sendTime;
    private String packetXml;
    private String status = "1";
    private String sender;
    public boolean uploadFinished = true;
    public int uploadProgress = 100;

    public MessageObj(String messageId, String groupId, MessageType messageType, String content) {
        this.messageId = messageId != null ? messageId : UUID.randomUUID().toString();
        this.groupId = groupId;
        this.messageType = messageType;
        this.content = content;
    }

    protected MessageObj(Parcel in) {
        messageId = in.readString();
        groupId = in.readString();
        messageType = MessageType.valueOf(in.readString());
        content = in.readString();
        long t = in.readLong();
        sendTime = t == 0 ? null : new Date(t);
        packetXml = in.readString();
        status = in.readString();
        sender = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(messageId);
        out.writeString(groupId);
        out.writeString(messageType.name());
        out.writeString(content);
        out.writeLong(sendTime == null ? 0 : sendTime.getTime());
        out.writeString(packetXml);
        out.writeString(status);
        out.writeString(sender);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MessageObj> CREATOR = new Creator<MessageObj>() {
        @Override
        public MessageObj createFromParcel(Parcel in) {
            return new MessageObj(in);
        }

        @Override
        public MessageObj[] newArray(int size) {
            return new MessageObj[size];
        }
    };

    public String getMessageId() {
        return messageId;
    }

    public String getGroupId() {
        return groupId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public String getContent() {
        return content;
    }

    /**
     * A property of a media message, or null when the content holds no such key.
     */
    public String getProperty(String key) {
        try {
            JSONObject o = new JSONObject(content);
            return o.has(key) && !o.isNull(key) ? o.getString(key) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public void setProperty(String key, String value) {
        try {
            JSONObject o = new JSONObject(content);
            o.put(key, value);
            content = o.toString();
        } catch (Exception ignored) {
        }
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getMessageString() {
        return packetXml;
    }

    public void setPacketXml(String packetXml) {
        this.packetXml = packetXml;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public String toString() {
        return "{id=" + messageId + ", group=" + groupId + ", type=" + messageType + ", content=" + content + ", status=" + status + "}";
    }
}

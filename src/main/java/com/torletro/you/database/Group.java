package com.torletro.you.database;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.util.Comparator;

/**
 * A chat room: "Dual" for two people, "Circle" for more. Its status is "PENDING", "APPROVED" or
 * "DECLINED"; lastMessage is the message string that MessageUtility reads fields from.
 */
public class Group implements Parcelable {
    public long groupId;
    public String albumId = "";
    public String jid = "";
    public long chatId;
    public String groupType = "Dual";
    public String status = "APPROVED";
    public String displayName = "";
    public String avatarUrl = "";
    public String memberAvatarUrl1 = "";
    public String memberAvatarUrl2 = "";
    public String lastMessage;
    public int memberCount;
    public boolean isMuted;

    public Group() {
    }

    public Group(JSONObject o) {
        groupId = o.optLong("groupId");
        albumId = o.optString("albumId");
        jid = o.optString("jid");
        chatId = o.optLong("chatId", groupId);
        groupType = o.optString("groupType", "Dual");
        status = o.optString("status", "APPROVED");
        displayName = o.optString("displayName");
        avatarUrl = o.optString("avatarUrl");
        memberAvatarUrl1 = o.optString("memberAvatarUrl1");
        memberAvatarUrl2 = o.optString("memberAvatarUrl2");
        lastMessage = o.has("lastMessage") ? o.optString("lastMessage") : null;
        memberCount = o.optInt("memberCount");
        isMuted = o.optBoolean("isMuted");
    }

    protected Group(Parcel in) {
        groupId = in.readLong();
        albumId = in.readString();
        jid = in.readString();
        chatId = in.readLong();
        groupType = in.readString();
        status = in.readString();
        displayName = in.readString();
        avatarUrl = in.readString();
        memberAvatarUrl1 = in.readString();
        memberAvatarUrl2 = in.readString();
        lastMessage = in.readString();
        memberCount = in.readInt();
        isMuted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(groupId);
        out.writeString(albumId);
        out.writeString(jid);
        out.writeLong(chatId);
        out.writeString(groupType);
        out.writeString(status);
        out.writeString(displayName);
        out.writeString(avatarUrl);
        out.writeString(memberAvatarUrl1);
        out.writeString(memberAvatarUrl2);
        out.writeString(lastMessage);
        out.writeInt(memberCount);
        out.writeByte((byte) (isMuted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * A group with a room avatar of its own shows it instead of two member avatars.
     */
    public boolean hasSingleAvatar() {
        return avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("null");
    }

    /**
     * A placeholder stands in the list before the server gives the room an id.
     */
    public boolean isPlaceholder() {
        return groupId == 0;
    }

    public void copyFrom(Group g) {
        groupId = g.groupId;
        albumId = g.albumId;
        jid = g.jid;
        chatId = g.chatId;
        groupType = g.groupType;
        status = g.status;
        displayName = g.displayName;
        avatarUrl = g.avatarUrl;
        memberAvatarUrl1 = g.memberAvatarUrl1;
        memberAvatarUrl2 = g.memberAvatarUrl2;
        lastMessage = g.lastMessage;
        memberCount = g.memberCount;
        isMuted = g.isMuted;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Group && ((Group) o).groupId == groupId;
    }

    @Override
    public int hashCode() {
        return (int) (groupId ^ (groupId >>> 32));
    }

    @Override
    public String toString() {
        return "{groupId=" + groupId + ", jid=" + JSONObject.quote(jid) + ", type=" + JSONObject.quote(groupType)
                + ", status=" + JSONObject.quote(status) + ", name=" + JSONObject.quote(displayName) + "}";
    }

    /**
     * Newest last message first; rooms without one go last.
     */
    public static class GroupComparator implements Comparator<Group> {
        @Override
        public int compare(Group g1, Group g2) {
            return Long.compare(time(g2), time(g1));
        }

        private static long time(Group g) {
            try {
                return g.lastMessage == null ? 0 : Long.parseLong(new JSONObject(g.lastMessage).optString("time", "0"));
            } catch (Exception e) {
                return 0;
            }
        }
    }
}

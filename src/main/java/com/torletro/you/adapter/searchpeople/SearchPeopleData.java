/*
 * Wraps either a friend or a group as one searchable row record, with its id, avatar, display name
 * and a type tag, and keeps the wrapped object in data. The static ofX and fromX methods map lists
 * from either source. Parcelable support writes the shared fields and then the wrapped object
 * chosen by type, and the Parcel constructor reads them back in the same order. Equality rests on
 * id alone.
 */
package com.torletro.you.adapter.searchpeople;

import android.os.Parcel;
import android.os.Parcelable;

import com.torletro.you.database.Group;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.List;

public class SearchPeopleData implements Parcelable {
    public long id;
    public String avatar;
    public Type type;
    public String displayName;
    /**
     * Holds the Friend for USER and the Group for GROUP; writeToParcel casts by type, so data must
     * match type.
     */
    public Object data;

    public enum Type {
        USER,
        GROUP;
    }

    /**
     * Defaults to a USER with an empty Friend, so data is non-null before a factory fills it in.
     */
    public SearchPeopleData() {
        id = 0;
        type = Type.USER;
        avatar = "";
        displayName = "";
        data = new Friend();
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; type travels as its enum name and
     * decides which class loader reads data.
     */
    public SearchPeopleData(Parcel in) {
        id = in.readLong();
        type = Type.valueOf(in.readString());
        avatar = in.readString();
        displayName = in.readString();
        if (Type.USER.equals(type)) {
            data = in.readParcelable(Friend.class.getClassLoader());
        } else if (Type.GROUP.equals(type)) {
            data = in.readParcelable(Group.class.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        // An enum's toString gives its name here, which Type.valueOf in the Parcel constructor
        // turns back into the constant.
        out.writeString(type.toString());
        out.writeString(avatar);
        out.writeString(displayName);
        if (Type.USER.equals(type)) {
            out.writeParcelable((Friend) data, flags);
        } else if (Type.GROUP.equals(type)) {
            out.writeParcelable((Group) data, flags);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchPeopleData> CREATOR = new Creator<SearchPeopleData>() {
        @Override
        public SearchPeopleData createFromParcel(Parcel in) {
            return new SearchPeopleData(in);
        }

        @Override
        public SearchPeopleData[] newArray(int size) {
            return new SearchPeopleData[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o != null
                && o instanceof SearchPeopleData
                && id == ((SearchPeopleData) o).id;
    }

    @Override
    public int hashCode() {
        // The cast keeps the low 32 bits of id; equal ids still give equal hashes, so it agrees
        // with equals.
        return (int) id;
    }

    @Override
    public String toString() {
        StringBuffer buff = new StringBuffer();
        buff.append("{").append("\n");
        buff.append("  SearchPoepleData.id: " + id).append("\n");
        buff.append("  SearchPoepleData.type: " + type).append("\n");
        buff.append("  SearchPoepleData.avatar: " + avatar).append("\n");
        buff.append("  SearchPoepleData.displayName: " + displayName).append("\n");
        buff.append("  SearchPoepleData.data: " + data.toString()).append("\n");
        buff.append("}");
        return buff.toString();
    }

    /**
     * Builds a new list in the same order as friends, with one USER entry per friend.
     */
    public static List<SearchPeopleData> ofFriends(List<Friend> friends) {
        List<SearchPeopleData> result = new ArrayList<SearchPeopleData>();
        for (Friend f : friends) {
            result.add(SearchPeopleData.fromFriend(f));
        }
        return result;
    }

    /**
     * Takes id from userId and keeps f itself as data, so the parcelled form carries the Friend.
     */
    public static SearchPeopleData fromFriend(Friend f) {
        SearchPeopleData spd = new SearchPeopleData();
        spd.id = f.userId;
        spd.type = Type.USER;
        spd.avatar = f.avatar;
        spd.displayName = f.getDisplayName();
        spd.data = f;
        return spd;
    }

    public static List<SearchPeopleData> ofGroups(List<Group> groups) {
        List<SearchPeopleData> result = new ArrayList<SearchPeopleData>();
        for (Group g : groups) {
            result.add(SearchPeopleData.fromGroup(g));
        }
        return result;
    }

    /**
     * Group entries take groupId as id and avatarUrl as avatar; the group itself is kept as data
     * for bindAvatar and bindCount to read.
     */
    public static SearchPeopleData fromGroup(Group g) {
        SearchPeopleData spd = new SearchPeopleData();
        spd.id = g.groupId;
        spd.type = Type.GROUP;
        spd.avatar = g.avatarUrl;
        spd.displayName = g.displayName;
        spd.data = g;
        return spd;
    }
}

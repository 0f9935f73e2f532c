/*
 * Models one friend record (user id, jid, display name, avatar, blocked and following flags) and
 * moves it between database rows via ContentValues and between Android components via Parcel.
 * Identity for equals and hashCode rests on userId alone, so two objects with the same userId but
 * different names are equal. writeToParcel and the Parcel constructor must agree on field order,
 * and rowId is left out of both, so a parceled copy comes back with rowId 0. Two comparators sort
 * lists either by locale-aware display name or by userId, largest first.
 */
package com.torletro.you.friends;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Friend implements Parcelable {

	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_USER_ID = "UserId";
	/* The jabber id */
	public static final String KEY_JID = "Jid";
	public static final String KEY_DISPLAY_NAME = "DisplayName";
	public static final String KEY_AVATAR = "Avatar";
	public static final String KEY_IS_BLOCKED = "IsBlocked";
	public static final String KEY_IS_FOLLOWING = "IsFollowing";

	/**
	 * Stores Friend's basic columns. Basic columns only involve user's base information.
	 */
	public static List<String> basicColumns = Arrays.asList(
			KEY_USER_ID,
			KEY_JID,
			KEY_DISPLAY_NAME,
			KEY_AVATAR
	);

	/**
	 * Basic columns plus the two flags; the row id key is in neither list, so
	 * toContentValuesForColumns(allColumns) yields no _id entry while toContentValues does.
	 */
	public static List<String> allColumns = Arrays.asList(
			KEY_USER_ID,
			KEY_JID,
			KEY_DISPLAY_NAME,
			KEY_AVATAR,
			KEY_IS_BLOCKED,
			KEY_IS_FOLLOWING
	);

	/**
	 * Database row id; it is not written to or read from a Parcel.
	 */
	private long rowId;
	public long userId;
	private String displayName;
	public String avatar;
	public String jid;
	public boolean isBlocked;
	public boolean isFollowing;

	public Friend(long rowId, long userId, String jid, String displayName, String avatar, boolean isBlocked, boolean isFollowing) {
		this.rowId = rowId;
		this.userId = userId;
		this.displayName = displayName;
		this.avatar = avatar;
		this.jid = jid;
		this.isBlocked = isBlocked;
		this.isFollowing = isFollowing;
	}

	public Friend() {
		this.rowId = 0;
		this.userId = 0;
		this.displayName = "";
		this.avatar = "";
		this.jid = "";
		this.isBlocked = false;
		this.isFollowing = false;
	}
	/**
	 * Zero, as set by the no-argument constructor, means no user id; any nonzero value, negative
	 * included, counts as present.
	 */
	public boolean hasUserId() {
		return userId != 0;
	}

	/**
	 * createFromParcel goes through the Friend(Parcel) constructor, so that constructor's read
	 * order is what decodes parceled friends.
	 */
	public final static Creator<Friend> CREATOR = new Creator<Friend>()
	{
		public Friend createFromParcel(final Parcel in)
		{
			return readFriend(in);
		}

		public Friend[] newArray(final int size)
		{
			return newArrayOfFriends(size);
		}

        public Friend readFriend(final Parcel in)
        {
            return new Friend(in);
        }

        public Friend[] newArrayOfFriends(final int size)
        {
            return new Friend[size];
        }
	};

	/**
	 * Reads a long, three strings and two bytes in exactly the order writeToParcel writes them;
	 * changing one side alone misaligns every later field.
	 */
	public Friend(final Parcel in)
	{
		userId = in.readLong();
		displayName = in.readString();
		avatar = in.readString();
		jid = in.readString();
		isBlocked = in.readByte() != 0;
		isFollowing = in.readByte() != 0;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit userId into an int by XOR of its high and low halves; e.g. userId 5
		// gives 31 * 1 + 5 = 36.
		result = prime * result + (int) (userId ^ (userId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match rather than instanceof, so a subclass instance never equals a plain
		// Friend even with the same userId.
		if (getClass() != obj.getClass())
			return false;
		Friend other = (Friend) obj;
		if (userId != other.userId)
			return false;
		return true;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeLong(userId);
		dest.writeString(displayName);
		dest.writeString(avatar);
		dest.writeString(jid);
		// Booleans go out as a single byte, 1 or 0, and the Parcel constructor treats any nonzero
		// byte as true.
		dest.writeByte((byte) (isBlocked ? 1 : 0));
		dest.writeByte((byte) (isFollowing ? 1 : 0));
	}

	public static class DisplayNameComparator implements Comparator {
		private final Collator collator;

		public DisplayNameComparator() {
			// Uses the default locale's collation rules, so names are ordered by language
			// conventions rather than raw character codes.
			collator = Collator.getInstance();
		}

		@Override
		public int compare(Object o1, Object o2) {
			// Raw Comparator: any argument that is not a Friend makes the cast throw
			// ClassCastException.
			return compareDisplayNames((Friend)o1, (Friend)o2);
		}

		public int compareDisplayNames(Friend friend1, Friend friend2) {
			return collator.compare(friend1.getDisplayName(), friend2.getDisplayName());
		}
	}

	public static class UserIdComparator implements Comparator {
		public UserIdComparator() {
		}

		@Override
		public int compare(Object o1, Object o2) {
			return compareUserIds((Friend)o1, (Friend)o2);
		}

		public int compareUserIds(Friend friend1, Friend friend2) {
			// Descending order: with userIds 7 and 3 this returns -1, so 7 sorts first; comparing
			// instead of subtracting keeps a long difference from being truncated to int.
			return friend1.userId < friend2.userId ? 1 : friend1.userId > friend2.userId ? -1 : 0;
		}
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// Unlike toContentValuesForColumns, this puts all seven keys, the row id included.
		values.put(Friend.KEY_ROW_ID, rowId);
		values.put(Friend.KEY_USER_ID, userId);
		values.put(Friend.KEY_JID, jid);
		values.put(Friend.KEY_DISPLAY_NAME, displayName);
		values.put(Friend.KEY_AVATAR, avatar);
		values.put(Friend.KEY_IS_BLOCKED, isBlocked);
		values.put(Friend.KEY_IS_FOLLOWING, isFollowing);
		return values;
	}

	public ContentValues toContentValuesForColumn(String column) {
		ContentValues values;
		// A null or empty name gives empty values rather than an error.
		if( column == null || column.isEmpty() ) {
			values = new ContentValues();
		} else {
			List<String> columns = new ArrayList<String>();
			columns.add(column);
			values = toContentValuesForColumns(columns);
		}
		return values;
	}

	/**
	 * Copies only recognised column names in list order; null or empty entries and unknown names,
	 * _id included, are skipped, and a repeated name just rewrites the same key.
	 */
	public ContentValues toContentValuesForColumns(List<String> columns) {
		ContentValues values;
		if( columns == null ) {
			values = new ContentValues();
		} else {
			values = new ContentValues();
			for( String column : columns ) {
				if( column == null || column.isEmpty() ) {
					continue;
				}
				if( column.equals(Friend.KEY_USER_ID) ) {
					values.put(Friend.KEY_USER_ID, userId);
				} else if( column.equals(Friend.KEY_JID) ) {
					values.put(Friend.KEY_JID, jid);
				} else if( column.equals(Friend.KEY_DISPLAY_NAME) ) {
					values.put(Friend.KEY_DISPLAY_NAME, displayName);
				} else if( column.equals(Friend.KEY_AVATAR) ) {
					values.put(Friend.KEY_AVATAR, avatar);
				} else if( column.equals(Friend.KEY_IS_BLOCKED) ) {
					values.put(Friend.KEY_IS_BLOCKED, isBlocked);
				} else if( column.equals(Friend.KEY_IS_FOLLOWING) ) {
					values.put(Friend.KEY_IS_FOLLOWING, isFollowing);
				}
			}
		}
		return values;
	}

	/**
	 * Copies every field including rowId; a null argument throws NullPointerException.
	 */
	public void copyFrom(Friend friend) {
		this.rowId = friend.rowId;
		this.userId = friend.userId;
		this.displayName = friend.displayName;
		this.avatar = friend.avatar;
		this.jid = friend.jid;
		this.isBlocked = friend.isBlocked;
		this.isFollowing = friend.isFollowing;
	}


	@Override
	public String toString() {
		// Prints one field per line; rowId is not shown.
		StringBuffer sb = new StringBuffer();
		sb.append("{").append("\n");
		sb.append("  friend.userId: " + this.userId).append("\n");
		sb.append("  friend.displayName: " + this.displayName).append("\n");
		sb.append("  friend.avatar: " + this.avatar).append("\n");
		sb.append("  friend.jid: " + this.jid).append("\n");
		sb.append("  friend.isBlocked: " + this.isBlocked).append("\n");
		sb.append("  friend.isFollowing: " + this.isFollowing).append("\n");
		sb.append("}");
		return sb.toString();
	}
}

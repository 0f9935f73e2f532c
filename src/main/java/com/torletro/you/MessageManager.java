/*
 * Keeps the chat module's rooms, messages, media, friends and sticker packs in process memory, one
 * insertion-ordered map per kind, all held by a single instance. Static accessors hand out each
 * table, and each table's methods synchronize on that table. Inserting a message reaches into the
 * room table to refresh that room's newest-message summary. The room table stores and returns
 * copies made by copyFrom rather than the caller's objects. clear empties every table at once.
 */
package com.torletro.you;

import com.torletro.you.database.Group;
import com.torletro.you.database.MediaObject;
import com.torletro.you.database.MessageObj;
import com.torletro.you.database.StickerPackObj;
import com.torletro.you.friends.Friend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The module's store of rooms, messages, media, friends and sticker packs, one table each, kept
 * for the process.
 */
public class MessageManager {

    private static final MessageManager instance = new MessageManager();

    private final MessageDao messageDao = new MessageDao();
    private final MediaDao mediaDao = new MediaDao();
    private final FriendDao friendDao = new FriendDao();
    private final GroupDao groupDao = new GroupDao();
    private final StickerPackDao stickerPackDao = new StickerPackDao();

    public static MessageManager getInstance() {
        return instance;
    }

    public static MessageDao getMessageDao() {
        return instance.messageDao;
    }

    public static MediaDao getMediaDao() {
        return instance.mediaDao;
    }

    public static FriendDao getFriendDao() {
        return instance.friendDao;
    }

    /**
     * Same table as getFriendDao().
     */
    public static FriendDao friends() {
        return instance.friendDao;
    }

    public static GroupDao groups() {
        return instance.groupDao;
    }

    public static StickerPackDao getStickerPackDao() {
        return instance.stickerPackDao;
    }

    public Group getGroup(String groupId) {
        // The id must be a decimal number, or Long.parseLong throws NumberFormatException.
        return groupDao.get(Long.parseLong(groupId));
    }

    public MessageObj getMessage(String messageId) {
        return messageDao.get(messageId);
    }

    /**
     * Received messages not yet handed to the chat (status "1" and a packet).
     */
    public List<MessageObj> queryNewMessages() {
        List<MessageObj> result = new ArrayList<>();
        for (MessageObj m : messageDao.all()) {
            // A message counts as new only when all three conditions hold: status "1", a non-null
            // message string and a non-null sender. The scan walks every stored message in
            // insertion order.
            if ("1".equals(m.getStatus()) && m.getMessageString() != null && m.getSender() != null) {
                result.add(m);
            }
        }
        return result;
    }

    public void saveMediaObject(MediaObject mediaObject) {
        mediaDao.insert(mediaObject);
    }

    public void clear() {
        messageDao.rows.clear();
        mediaDao.rows.clear();
        friendDao.rows.clear();
        groupDao.rows.clear();
        stickerPackDao.rows.clear();
    }

    public static class MessageDao {
        final Map<String, MessageObj> rows = new LinkedHashMap<>();

        public synchronized void insert(MessageObj m) {
            // A second message with the same id replaces the first but keeps the first one's place
            // in the insertion order.
            rows.put(m.getMessageId(), m);
            // A group id that is not a number becomes -1 instead of throwing, so the insert itself
            // still succeeds.
            Group g = instance.groupDao.get(parse(m.getGroupId()));
            // Messages of type None leave the room's summary alone. For any other type, the room
            // is fetched as a copy, given the new summary and saved back.
            if (g != null && m.getMessageType() != MessageObj.MessageType.None) {
                g.lastMessage = ChatListHandler.toLastMessage(m);
                instance.groupDao.save(g);
            }
        }

        public synchronized MessageObj get(String id) {
            return rows.get(id);
        }

        public synchronized List<MessageObj> all() {
            return new ArrayList<>(rows.values());
        }

        public synchronized List<MessageObj> byGroup(String groupId) {
            List<MessageObj> result = new ArrayList<>();
            for (MessageObj m : rows.values()) {
                // Matching is by exact string, so "7" and "07" count as different rooms.
                if (m.getGroupId().equals(groupId)) result.add(m);
            }
            return result;
        }

        private static long parse(String id) {
            try {
                return Long.parseLong(id);
            } catch (Exception e) {
                return -1;
            }
        }
    }

    public static class MediaDao {
        final Map<Long, MediaObject> rows = new LinkedHashMap<>();

        public synchronized void insert(MediaObject m) {
            rows.put(m.getMediaId(), m);
        }

        public synchronized MediaObject getByMediaId(long id) {
            return rows.get(id);
        }
    }

    public static class FriendDao {
        final Map<Long, Friend> rows = new LinkedHashMap<>();

        public synchronized void save(Friend f) {
            // Keyed by userId, so saving a friend again replaces the earlier entry.
            rows.put(f.userId, f);
        }

        public synchronized Friend findByJid(String jid) {
            // A linear scan that returns the first friend whose jid matches; a null jid argument
            // matches no one.
            for (Friend f : rows.values()) {
                if (f.jid != null && f.jid.equals(jid)) return f;
            }
            return null;
        }

        public Friend getFriend(String jid) {
            return findByJid(jid);
        }
    }

    public static class GroupDao {
        final Map<Long, Group> rows = new LinkedHashMap<>();

        /**
         * Stores a copy, keeping the last message already known when the new one has none.
         */
        public synchronized void save(Group g) {
            Group old = rows.get(g.groupId);
            Group copy = new Group();
            copy.copyFrom(g);
            // A copy with no last message inherits the stored one, so saving a room that lacks a
            // summary does not erase it. Storing a copy keeps the table's object separate from g.
            if (copy.lastMessage == null && old != null) copy.lastMessage = old.lastMessage;
            rows.put(g.groupId, copy);
        }

        public synchronized Group get(long groupId) {
            Group g = rows.get(groupId);
            if (g == null) return null;
            // Each call returns a fresh copy, so changes to the result are only kept after save.
            Group copy = new Group();
            copy.copyFrom(g);
            return copy;
        }

        public synchronized Group findByJid(String jid) {
            for (Group g : rows.values()) {
                if (g.jid != null && g.jid.equals(jid)) return get(g.groupId);
            }
            return null;
        }

        public synchronized List<Group> byStatus(String status) {
            List<Group> result = new ArrayList<>();
            for (Group g : rows.values()) {
                // Rooms whose status is null never match.
                if (status.equals(g.status)) result.add(get(g.groupId));
            }
            return result;
        }

        public synchronized void delete(long groupId) {
            rows.remove(groupId);
        }
    }

    public static class StickerPackDao {
        final Map<Long, StickerPackObj> rows = new LinkedHashMap<>();

        public synchronized void insert(StickerPackObj obj) {
            rows.put(obj.getPackId(), obj);
        }

        /**
         * Writes the named fields ("isShowed", "PackName", "isDownloaded") of obj into the stored pack.
         */
        public synchronized void update(long packId, StickerPackObj obj, List<String> fields) {
            StickerPackObj row = rows.get(packId);
            // A pack that is not stored yet is stored whole, with every field of obj, whatever
            // fields lists.
            if (row == null) {
                rows.put(packId, obj);
                return;
            }
            // The icon URL always comes from the stored pack; only the name, the downloaded flag
            // and the shown flag can come from obj. For example, fields ["isShowed"] keeps the
            // stored name and download state and takes obj's shown flag.
            StickerPackObj merged = new StickerPackObj(packId, fields.contains("PackName") ? obj.getName() : row.getName(),
                    row.getIconUrl(), fields.contains("isDownloaded") ? obj.isDownloaded() : row.isDownloaded());
            merged.setShowed(fields.contains("isShowed") ? obj.isShowed() : row.isShowed());
            rows.put(packId, merged);
        }

        public synchronized StickerPackObj get(long packId) {
            return rows.get(packId);
        }
    }
}

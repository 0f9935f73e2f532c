package com.torletro.you.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.you.ChatListHandler;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.utility.MessageUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("ViewConstructor")
public class ChatListAdapter extends BaseChatListAdapter {

    private static final String TAG = ChatListAdapter.class.getSimpleName();
    private ChatListHandler.OnChatListChangedListener chatListListener;
    private boolean inSelectionMode = false;
    private SelectionManager selectionManager;
    /**
     * Shared by all instances. The threads of the static executor below are created in this group.
     */
    private static ThreadGroup threadGroup = new ThreadGroup("SingleAsyncTask");
    private List<AsyncTask> runningTasks;
    // Single-threaded executor so that group updates are applied in order
    private static ThreadPoolExecutor executor  = new ThreadPoolExecutor(
            1, 1, 0L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                // With one core thread and no timeout, numbering only shows if the single worker
                // thread is ever replaced.
                private final AtomicInteger threadNumber = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(threadGroup, runnable, "Single AsyncTask #" + threadNumber.getAndIncrement());
                }
            });

    private OnCountChangedListener countListener;

    /**
     * The ArrayAdapter mutators are routed to the group-aware versions, so insert and add skip
     * groups already listed.
     */
    @Override
    public void add(Group group) {
        addGroup(group);
    }

    @Override
    public void insert(Group group, int index) {
        insertGroup(group, index);
    }

    @Override
    public void remove(Group group) {
        removeGroup(group);
    }

    public ChatListAdapter(Context context, int resource, List<Group> objects) {
        super(context, resource, objects);
        this.chatListListener = new ChatListHandler.OnChatListChangedListener() {
            @Override
            public void onChanged(final ChangedType type, long groupId) {
                Log.d(TAG, "[OnChanged] type=" + type + " groupId=" + groupId);
                if (ChangedType.GROUP_UPDATE == type) {
                    // Fetches share the single-thread executor, so updates are handled one at a
                    // time in arrival order.
                    new FetchGroupTask().executeOnExecutor(executor, groupId);
                } else if (ChangedType.GROUP_DELETE == type && findGroupById(groupId) != null) {
                    // deleteChat, which sent this, has already deleted the room; only the row goes.
                    removeGroup(findGroupById(groupId));
                }
            }
        };
        ChatListHandler.addListener(chatListListener);
        selectionManager = new SelectionManager();

        // Only tasks started by this adapter are tracked, so cancelTasks can reach them.
        runningTasks = new ArrayList<>();
    }

    public interface OnCountChangedListener {
        void onCountChanged(int realCount);
    }

    public void setCountListener(OnCountChangedListener listener) {
        countListener = listener;
    }

    private void notifyCountChanged(int realCount) {
        if (countListener != null) {
            countListener.onCountChanged(realCount);
        }
    }

    /**
     * The position is not used. The checkbox carries its Group as a tag, set in bindCheckBox.
     */
    public void onSelectionToggle(View v, int position) {
        CheckBox cb = (CheckBox) v.findViewById(R.id.bc_check_box);
        if (selectionManager != null) {
            selectionManager.onClick(cb);
        }
    }

    /**
     * Entries that were toggled back to unchecked also count as none selected.
     */
    public boolean isNoneSelected() {
        return selectionManager.isNoneSelected();
    }

    public void insertGroup(Group g, int i) {
        if (!containsGroup(g)) {
            super.insert(g, i);
        }
    }

    public void addGroup(Group g) {
        if (!containsGroup(g)) {
            super.add(g);
        }
    }

    /**
     * Each group is checked only against the current contents, so duplicates inside the groups
     * argument are all added.
     */
    public void addAllGroups(List<Group> groups) {
        List<Group> filtered = new ArrayList<>();
        for (Group g : groups) {
            if (!containsGroup(g)) {
                filtered.add(g);
            }
        }
        super.addAll(filtered);
    }

    /**
     * Membership comes from ArrayAdapter.getPosition, so it follows Group equality rather than
     * groupId.
     */
    public boolean containsGroup(Group g) {
        return getPosition(g) > -1;
    }

    /**
     * Linear scan by groupId. Returns null when no entry matches.
     */
    private Group findGroupById(long groupId) {
        Group group = null;
        for (int i = 0; i < getCount(); i++) {
            group = getItem(i);
            if (group.groupId == groupId) {
                break;
            }
            group = null;
        }
        return group;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = createItemView(parent);
        }

        Group g = getItem(position);
        bindView(g, view);
        return view;
    }

    /**
     * The count listener fires even if g was not in the list.
     */
    public void removeGroup(Group g) {
        super.remove(g);
        notifyCountChanged(getCount());
    }

    public void unregisterListener() {
        ChatListHandler.removeListener(chatListListener);
    }

    protected View createItemView (ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.u_view_item_chat_list, parent, false);
        view.findViewById(R.id.bc_notification_right_image_mask).setBackgroundResource(R.drawable.bc_white_rounded_mask);
        view.findViewById(R.id.bc_unread_dot).setBackgroundResource(R.drawable.bc_red_dot);
        return view;
    }

    @Override
    protected void bindView(Group g, View view) {
        if (g != null) {
            // Save the data in group for later use
            view.setTag(g);

            bindAvatars(view, g);
            bindMainDesc(view, g);
            bindLastMessage(view, g);
            bindTime(view, g);
            bindThumbnail(view, g);
            bindUnreadDot(view, g);
            bindCheckBox(view, g);
            bindMemberCount(view, g);
            bindMuteIcon(view, g);

            // Must run after bindMemberCount, because setDescMaxWidth measures the member count
            // text.
            setDescMaxWidth(view, getItemOffset());
        }
    }

    protected void bindLastMessage(View view, Group g) {
        TextView lastMessage = (TextView) view.findViewById(R.id.bc_notification_last_message_desc);
        if (lastMessage != null) {
            if (g.lastMessage != null) {
                lastMessage.setText(MessageUtility.getField(g.lastMessage, "content").trim());
            } else {
                lastMessage.setText("");
            }
        }
    }

    protected void bindThumbnail(View view, Group g) {
        ImageView thumbnail = (ImageView) view.findViewById(R.id.bc_notification_right_image);
        View mask = view.findViewById(R.id.bc_notification_right_image_mask);
        // With no last message, the thumbnail and mask are hidden.
        if (g.lastMessage != null) {
            String thumbnailUrl = MessageUtility.getField(g.lastMessage, "postThumbnail");
            // The thumbnail is hidden in selection mode and when the message has no thumbnail URL.
            if (!thumbnailUrl.isEmpty() && !isSelectionMode()) {
                thumbnail.setVisibility(View.VISIBLE);
                thumbnail.setImageURI(Uri.parse(thumbnailUrl));
                mask.setVisibility(View.VISIBLE);
            } else {
                thumbnail.setVisibility(View.GONE);
                mask.setVisibility(View.GONE);
            }
        } else {
            thumbnail.setVisibility(View.GONE);
            mask.setVisibility(View.GONE);
        }
    }

    protected void bindCheckBox(View view, Group g) {
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.bc_check_box);
        // SelectionManager.onClick reads this tag as the selection key.
        checkBox.setTag(g);
        if (inSelectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(selectionManager.isSelected(g));
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    protected void bindMuteIcon(View view, Group g) {
        ImageView imageViewMute = (ImageView) view.findViewById(R.id.imageViewMute);
        if (g.isMuted) {
            imageViewMute.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the icon's space stays reserved.
            imageViewMute.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fixed row widths of 10 + 50 + 5 + 10 dp. At density 2.0 that is 20 + 100 + 10 + 20 = 150 px,
     * subtracted from the name's max width.
     */
    private int getItemOffset() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.t10dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t50dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t5dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t10dp);
    }

    public void setSelectionMode(boolean selectionMode) {
        inSelectionMode = selectionMode;
        // Entering selection mode starts with an empty selection. Leaving it keeps the entries,
        // but they are no longer shown.
        if (selectionMode)
            selectionManager.clearSelection();
        // Rebinds every row so checkboxes and thumbnails follow the new mode.
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return inSelectionMode;
    }

    /**
     * A cancelled AsyncTask gets onCancelled instead of onPostExecute, so cancelled tasks never
     * remove themselves from runningTasks.
     */
    public void cancelTasks() {
        if (runningTasks != null) {
            for (AsyncTask task : runningTasks) {
                task.cancel(true);
            }
        }
    }

    public void deleteSelected() {
        if (inSelectionMode) {
            List<Group> selectedGroups = selectionManager.getSelectedGroups();
            if (!selectedGroups.isEmpty()) {
                // These deletes run on the shared AsyncTask pool, not the single-thread executor,
                // so they can interleave with change-driven fetches.
                new DeleteGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        selectedGroups.toArray(new Group[selectedGroups.size()]));
            }
        }
    }

    public void deleteGroup(Group group) {
        if (group != null) {
            new DeleteGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, group);
        }
    }

    /**
     * Copies id, name, avatar and chat id into every placeholder entry. Nothing is notified here.
     */
    public void updateGroup(Group group) {
        for (int i = 0; i < getCount(); i++) {
            Group g = getItem(i);
            if (g.isPlaceholder()) {
                g.groupId = group.groupId;
                g.displayName = group.displayName;
                g.avatarUrl = group.avatarUrl;
                g.chatId = group.chatId;
            }
        }
    }

    /**
     * Deletes each chat through ChatListHandler in the background, then removes the groups on the
     * UI thread. The count listener fires once per group.
     */
    private class DeleteGroupTask extends AsyncTask<Group, Void, Group[]> {
        protected Group[] processGroups(Group... groups) {
            for (Group group : groups) {
                ChatListHandler.deleteChat(group);
            }
            return groups;
        }

        protected void removeFromList(Group... groups) {
            runningTasks.remove(this);
            for(Group group : groups) {
                ChatListAdapter.this.removeGroup(group);
            }
        }

        @Override
        protected void onPreExecute() {
            runningTasks.add(this);
        }

        @Override
        protected Group[] doInBackground(Group... groups) {
            return processGroups(groups);
        }

        @Override
        protected void onPostExecute(Group[] groups) {
            removeFromList(groups);
        }
    }

    /**
     * Fetches one group by id. Only an APPROVED group is written back through updateChat and
     * returned; anything else becomes null.
     */
    private class FetchGroupTask extends AsyncTask<Long, Void, Group> {
        protected Group fetchGroup(Long... groupIds) {
            Group g = null;
            if (groupIds != null || groupIds.length != 0) {
                long groupId = groupIds[0];
                // The id is passed as its decimal string.
                g = MessageManager.getInstance().getGroup(String.valueOf(groupId));
                if (g != null && "APPROVED".equals(g.status)) {
                    ChatListHandler.updateChat(g, false);
                } else {
                    g = null;
                }
            }
            return g;
        }

        protected void onGroupFetched(Group g) {
            runningTasks.remove(this);
            if (g != null) {
                Group foundGroup = findGroupById(g.groupId);
                if (foundGroup == null) {
                    // A group not yet listed is added at the top, and only if it has a non-empty
                    // last message.
                    if (g.lastMessage != null && !g.lastMessage.isEmpty()) {
                        ChatListAdapter.this.insertGroup(g, 0);
                        notifyCountChanged(getCount());
                    }
                } else {
                    // Compared before copyFrom, which overwrites foundGroup's last message.
                    boolean isContentChanged = isTextChanged(foundGroup, g);
                    foundGroup.copyFrom(g);
                    // A listed group whose last message is now empty is removed.
                    if (foundGroup.lastMessage == null || foundGroup.lastMessage.isEmpty()) {
                        ChatListAdapter.this.removeGroup(foundGroup);
                    } else {
                        if (isContentChanged) {
                            // Re-sorts only when the last message changed. Otherwise the rows are
                            // rebound in place.
                            ChatListAdapter.this.sort(new Group.GroupComparator());
                        } else {
                            ChatListAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            }

        }

        private boolean isTextChanged(Group g1, Group g2) {
            // Also true when the old entry has no last message.
            return g1 == null || g1.lastMessage == null || !g1.lastMessage.equals(g2.lastMessage);
        }

        @Override
        protected void onPreExecute() {
            runningTasks.add(this);
        }

        @Override
        protected Group doInBackground(Long... longs) {
            return fetchGroup(longs);
        }

        @Override
        protected void onPostExecute(Group g) {
            onGroupFetched(g);
        }
    }

    /**
     * Keeps checked state per checkbox tag. Unchecked entries stay in the map with false.
     */
    private class SelectionManager implements View.OnClickListener {
        private Map<Object, Boolean> selectedItems = new HashMap<>();

        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            Object tag = checkBox.getTag();
            // The state is toggled by hand: the new value is the opposite of the box's current
            // state. Tags of any type are stored, but getSelectedGroups returns only Group keys.
            boolean newChecked = !checkBox.isChecked();

            checkBox.setChecked(newChecked);
            selectedItems.put(tag, newChecked);
        }

        public void clearSelection() {
            selectedItems.clear();
        }

        public boolean isSelected(Group g) {
            Boolean selected = selectedItems.get(g);
            if (selected != null)
                return selected;
            return false;
        }

        private boolean isNoneSelected() {
            return getSelectedGroups().isEmpty();
        }

        public List<Group> getSelectedGroups() {
            List<Group> selectedGroups = new ArrayList<>();
            for (Map.Entry entry : selectedItems.entrySet()) {
                if ((Boolean) entry.getValue() &&
                        entry.getKey() instanceof Group) {
                    selectedGroups.add((Group) entry.getKey());
                }
            }
            return selectedGroups;
        }
    }
}

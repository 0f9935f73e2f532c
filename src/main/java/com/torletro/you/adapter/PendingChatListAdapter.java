package com.torletro.you.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.you.ChatListHandler;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendManager;
import com.torletro.you.friends.PendingGroupHandler;
import com.torletro.you.widgetpool.dialog.MessageDeclineDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for pending groups. Unlike ChatListAdapter it does not skip duplicates, and every add,
 * insert and remove notifies the count listener.
 */
public class PendingChatListAdapter extends BaseChatListAdapter {

    private static final String TAG = PendingChatListAdapter.class.getSimpleName();
    private ChatListHandler.OnChatListChangedListener chatListListener;
    private OnCountChangedListener countListener;
    private boolean showLimitedCount = false;
    private FriendManager friendsHandler;

    @Override
    public void add(Group group) {
        addGroup(group);
    }

    @Override
    public void insert(Group object, int index) {
        insertGroup(object, index);
    }

    @Override
    public void remove(Group object) {
        removeGroup(object);
    }

    public PendingChatListAdapter(Context context, int resource, List<Group> objects, boolean showLimitedCount) {
        super(context, resource, objects);
        this.chatListListener = new ChatListHandler.OnChatListChangedListener() {
            @Override
            public void onChanged(ChangedType type, final long groupId) {
                Log.d(TAG, "[OnChanged] type=" + type + " groupId=" + groupId);
                // Both create and update events fetch on the shared pool, so results can arrive in
                // a different order than the events.
                if (ChangedType.GROUP_UPDATE.equals(type) || ChangedType.GROUP_CREATE.equals(type)) {
                    new FetchPendingGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groupId);
                }
            }
        };
        ChatListHandler.addListener(chatListListener);
        this.showLimitedCount = showLimitedCount;
    }

    public void setFriendsHandler(FriendManager friendsHandler) {
        this.friendsHandler = friendsHandler;
    }

    public interface OnCountChangedListener {
        void onCountChanged(int realCount);
    }

    private void notifyCountChanged(int realCount) {
        if (countListener != null) {
            countListener.onCountChanged(realCount);
        }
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
     * In limited mode at most two rows are shown. getRealCount returns the full size.
     */
    @Override
    public int getCount() {
        return showLimitedCount ? Math.min(2, super.getCount()) : super.getCount();
    }

    public int getRealCount() {
        return super.getCount();
    }

    public void removeGroup(Group group) {
        super.remove(group);
        // Passes the capped count. Example: 5 groups in limited mode report 2.
        notifyCountChanged(getCount());
    }

    public void insertGroup(Group group, int i) {
        super.insert(group, i);
        notifyCountChanged(getCount());
    }

    public void addGroup(Group group) {
        super.add(group);
        notifyCountChanged(getCount());
    }

    protected View createItemView (ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.u_view_item_pending_chat_list, parent, false);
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
            bindUnreadDot(view, g);
            bindTime(view, g);
            bindMemberCount(view, g);
            bindButtons(view, g);

            setDescMaxWidth(view, getItemOffset());
        }
    }

    private void bindButtons(View view, Group g) {
        View approve = view.findViewById(R.id.approved_button);
        View decline = view.findViewById(R.id.decline_button);
        approve.setTag(g);
        decline.setTag(g);

        approve.setOnClickListener(approveClickListener);
        decline.setOnClickListener(declineClickListener);
    }

    /**
     * Fixed row widths of 40 + 40 + 10 + 10 + 8 = 108 dp, which is 216 px at density 2.0.
     */
    private int getItemOffset() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.t40dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t40dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t10dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t10dp) +
                getContext().getResources().getDimensionPixelSize(R.dimen.t8dp);
    }

    public ArrayList<Group> getAllGroups() {
        ArrayList<Group> list = new ArrayList<Group>();

        // Uses super.getCount so rows hidden by the limit are included.
        for(int i = 0; i < super.getCount(); ++i)
            list.add(getItem(i));

        return list;
    }

    /**
     * Search the group specified by group Id
     * @param groupId The id to be searched
     * @return The corresponding group; null for nothing found.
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

    public void setCountListener(OnCountChangedListener listener) {
        countListener = listener;
    }

    public void unregisterListener() {
        ChatListHandler.removeListener(chatListListener);
    }

    private class FetchPendingGroupTask extends AsyncTask<Long, Void, Group> {
        protected Group fetchGroup(Long... groupIds) {
            Group g = null;
            if (groupIds == null && groupIds.length == 0) {
                return g;
            }
            long groupId = groupIds[0];
            g = MessageManager.getInstance().getGroup(String.valueOf(groupId));
            return g;
        }

        protected void onGroupFetched(Group g) {
            if (g != null) {
                Group foundGroup = findGroupById(g.groupId);
                // Approved or declined groups leave the pending list and are not reinserted.
                if ("DECLINED".equals(g.status) || "APPROVED".equals(g.status)) {
                    PendingChatListAdapter.this.removeGroup(g);
                    return;
                }
                // A listed group is updated in place. An unlisted undecided group is added at the
                // top.
                if (foundGroup != null) {
                    foundGroup.copyFrom(g);
                    PendingChatListAdapter.this.notifyDataSetChanged();
                }
                else
                    PendingChatListAdapter.this.insertGroup(g, 0);
            }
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
     * Results reach friendsListener, whose callbacks do nothing.
     */
    private View.OnClickListener approveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Group group = (Group) v.getTag();
            PendingGroupHandler handler =
                    new PendingGroupHandler(getContext(), friendsHandler,
                            group);
            handler.setListener(friendsListener);
            handler.approve();
        }
    };

    private View.OnClickListener declineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Group group = (Group) v.getTag();
            MessageDeclineDialog.Type type = MessageDeclineDialog.getType(group);
            MessageDeclineDialog dialog = new MessageDeclineDialog(getContext(), type);
            dialog.setDeclineListener(new DeclineClickListener(group));
            dialog.setDeclineAndBlockListener(new DeclineAndBlockClickListener(group));
            dialog.show();
        }
    };


    private class DeclineClickListener implements View.OnClickListener {
        private Group group;

        public DeclineClickListener(Group g) {
            group = g;
        }

        @Override
        public void onClick(View v) {
            PendingGroupHandler handler = new PendingGroupHandler(getContext(), friendsHandler, group);
            handler.setListener(friendsListener);
            handler.decline();
        }
    }

    private class DeclineAndBlockClickListener implements View.OnClickListener {
        private Group group;

        public DeclineAndBlockClickListener(Group g) {
            group = g;
        }

        @Override
        public void onClick(View v) {
            PendingGroupHandler handler = new PendingGroupHandler(getContext(), friendsHandler, group);
            handler.setListener(friendsListener);
            handler.declineAndBlock();
        }
    }


    /**
     * Every callback is empty, so handler results do not change the adapter.
     */
    private PendingGroupHandler.Listener friendsListener = new PendingGroupHandler.Listener() {
        @Override
        public void onGroupsResult(List<Group> list) {

        }

        @Override
        public void onGroupResult(Group group) {

        }

        @Override
        public void onError() {

        }
    };
}

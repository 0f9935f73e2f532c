/*
 * Shows either the notification list or, when the hosting activity's intent asks for the MESSAGES
 * tab, the pending invitations and chats. While the updating flag is set, a main-looper Handler
 * runs checkNew and reposts it every interval. onResume starts this loop at once and onPause stops
 * it. Each check asks the server for new counts, sets the bottom bar's alert, and resets the
 * inherited notification adapter when anything new waits.
 */
package com.torletro.beautycircle.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.MainActivity;
import com.torletro.beautycircle.controller.adapter.PfNotificationListAdapter;
import com.torletro.beautycircle.model.NotificationNew;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;
import com.torletro.you.adapter.ChatListAdapter;
import com.torletro.you.adapter.PendingChatListAdapter;
import com.torletro.you.database.Group;
import com.torletro.you.friends.FriendManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications page: the user's notifications, and, while updates run, a check every
 * interval for new ones that marks the notifications tab and loads the list again.
 */
public class FollowerMessageFragment extends PagingListFragment {
    /**
     * 60 * 1000 ms, so one check a minute.
     */
    private static final long UPDATE_INTERVAL_MS = 60 * 1000L;
    /**
     * Posting on the main looper runs checkNew on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by resumeUpdates and cleared by pauseUpdates. A check that starts while it is false does
     * nothing and posts no further check, which ends the loop.
     */
    private boolean updating;

    private final Runnable checkNew = new Runnable() {
        @Override
        public void run() {
            Long userId = AccountManager.getCurrentUserId();
            // Returning here skips the repost below, so with no signed-in user the loop stays
            // stopped until resumeUpdates starts it again.
            if (!updating || userId == null) {
                return;
            }
            CircleRequestApi.getNotificationNew(userId).then(new PromisedTask.PromisedTaskCallback<NotificationNew>() {
                @Override
                protected void onDone(NotificationNew counts) {
                    // Only the You and Friend counts are summed; newFeed is ignored. A null
                    // response counts as nothing new and clears the alert. For example, countYou 0
                    // and countFriend 2 give 2 > 0, so hasNew is true.
                    boolean hasNew = counts != null && counts.countYou + counts.countFriend > 0;
                    Activity activity = getActivity();
                    // The response may arrive after the fragment has left its activity. instanceof
                    // is false for a null activity, so the alert is then skipped.
                    if (activity instanceof MainActivity && ((MainActivity) activity).getBottomBarFragment() != null) {
                        ((MainActivity) activity).getBottomBarFragment().setNewAlert(hasNew);
                    }
                    // In MESSAGES mode no adapter is created, so nothing is reloaded there.
                    if (hasNew && adapter != null) {
                        adapter.reset();
                    }
                }
            });
            // Reposted as soon as the request is sent, not when it answers, so checks keep a
            // one-minute pace even when a response is slow or never comes.
            handler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any other value of the extra, or no extra, shows the notification list.
        if (getActivity().getIntent().getSerializableExtra("NotificationTab") == Intents.NotificationTab.MESSAGES) {
            return messagesView(inflater, container);
        }
        View rootView = inflater.inflate(R.layout.bc_fragment_explore, container, false);
        setupViews(inflater, rootView, null, R.layout.bc_view_footer);
        setEmptyView(rootView, R.string.bc_notification_empty, true);
        adapter = new PfNotificationListAdapter(getActivity(), listView, new Callback());
        adapter.setFooterLayout(R.layout.bc_view_pf_footer);
        // reset loads the first page of notifications into the new adapter.
        adapter.reset();
        return rootView;
    }

    /**
     * The MESSAGES tab: the invitations the user has not answered (Join, Decline) and the user's
     * chats, from the chat API; a chat opens its chat screen.
     */
    private View messagesView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.bc_fragment_messages, container, false);
        // Both adapters start empty and are filled once the group list arrives.
        final PendingChatListAdapter pending = new PendingChatListAdapter(getActivity(), 0, new ArrayList<Group>(), false);
        final ChatListAdapter chats = new ChatListAdapter(getActivity(), 0, new ArrayList<Group>());
        ((ListView) view.findViewById(R.id.bc_pending_chat_list)).setAdapter(pending);
        ListView chatList = (ListView) view.findViewById(R.id.bc_chat_list);
        chatList.setAdapter(chats);
        chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                Intents.openChat(getActivity(), chats.getItem(position), null, false);
            }
        });
        // Any exception while listing groups gives an empty list, so onDone still runs and simply
        // adds nothing.
        new PromisedTask<Void, Void, List<Group>>() {
            @Override
            protected List<Group> run(Void v) {
                try {
                    return new FriendManager().listGroups();
                } catch (Exception e) {
                    return new ArrayList<>();
                }
            }
        }.start(null).then(new PromisedTask.PromisedTaskCallback<List<Group>>() {
            @Override
            protected void onDone(List<Group> groups) {
                // equals on the literal keeps a null status from throwing. Groups whose status is
                // neither PENDING nor APPROVED appear in neither list.
                for (Group group : groups) {
                    if ("PENDING".equals(group.status)) {
                        pending.addGroup(group);
                    } else if ("APPROVED".equals(group.status)) {
                        chats.addGroup(group);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Gives the notification adapter its listener, with the paging behaviour inherited from
     * PagingCallback.
     */
    private class Callback extends PagingCallback implements PfNotificationListAdapter.NotificationListener {
    }

    /** Starts checking for new notifications, the first check after the delay. */
    public void resumeUpdates(long delayMs) {
        updating = true;
        // Removing the callback before posting keeps a single pending check, so calling resume
        // twice does not start two loops.
        handler.removeCallbacks(checkNew);
        handler.postDelayed(checkNew, delayMs);
    }

    public void pauseUpdates() {
        updating = false;
        handler.removeCallbacks(checkNew);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A delay of zero runs a check as soon as the page becomes visible.
        resumeUpdates(0);
    }

    @Override
    public void onPause() {
        // Paused before super.onPause, so no queued check runs once the page is leaving.
        pauseUpdates();
        super.onPause();
    }
}

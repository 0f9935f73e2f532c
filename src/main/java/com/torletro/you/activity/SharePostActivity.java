/*
 * Lets the user pick chats and people, then sends a post link to each of them. share resolves the
 * picks to rooms on a background thread, creating a one-to-one room for any person who lacks one.
 * Back on the main thread, it queues one post per room on a single SendMessageHelper, sends them
 * and closes the screen.
 */
package com.torletro.you.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.you.BaseFragmentActivity;
import com.torletro.you.MessageManager;
import com.torletro.you.R;
import com.torletro.you.activity.chatdialog.SendMessageHelper;
import com.torletro.you.adapter.searchpeople.SearchPeopleData;
import com.torletro.you.database.Group;
import com.torletro.you.fragment.SearchPeopleFragment;
import com.torletro.you.friends.Friend;
import com.torletro.you.friends.FriendManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shares a beauty-circle post (extra "post", its link) to the chats and people the user picks.
 */
public class SharePostActivity extends BaseFragmentActivity {

    private SearchPeopleFragment peopleFragment;
    private String post;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.u_activity_share_post);
        post = getIntent().getStringExtra("post");
        ((TextView) findViewById(R.id.title)).setText(R.string.u_message_share_with);
        findViewById(R.id.editlayout).setVisibility(View.GONE);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.done).setOnClickListener(v -> share());
        // After a recreation, the fragment manager restores the picker under its tag, so it is
        // looked up instead of being added a second time.
        if (savedInstanceState == null) {
            peopleFragment = new SearchPeopleFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.searchPeopleLayout, peopleFragment, "tagSearchPeople").commitNow();
        } else {
            peopleFragment = (SearchPeopleFragment) getSupportFragmentManager().findFragmentByTag("tagSearchPeople");
        }
    }

    private void share() {
        final List<SearchPeopleData> people = peopleFragment.getSelectedItems();
        // With no picks or no post extra, nothing happens and the screen stays open.
        if (people.isEmpty() || post == null) {
            return;
        }
        // Run on AsyncTask.THREAD_POOL_EXECUTOR so this task can run alongside other AsyncTasks
        // instead of waiting in the default serial queue; createGroup is called from this
        // background thread.
        new AsyncTask<Void, Void, List<Group>>() {
            @Override
            protected List<Group> doInBackground(Void... voids) {
                List<Group> groups = new ArrayList<>();
                FriendManager fm = new FriendManager(SharePostActivity.this);
                for (SearchPeopleData person : people) {
                    if (person.type == SearchPeopleData.Type.GROUP) {
                        groups.add((Group) person.data);
                    } else {
                        Friend friend = (Friend) person.data;
                        // A stored room whose jid equals the friend's jid is reused; only when
                        // none matches is a new "Dual" room created with that friend.
                        Group group = MessageManager.groups().findByJid(friend.jid);
                        if (group == null) {
                            group = fm.createGroup(new ArrayList<>(Collections.singletonList(friend.userId)), null, "Dual");
                        }
                        // A person whose room could not be made (createGroup returned null) is
                        // skipped, and the others still get the post.
                        if (group != null) groups.add(group);
                    }
                }
                return groups;
            }

            @Override
            protected void onPostExecute(List<Group> groups) {
                SendMessageHelper helper = new SendMessageHelper();
                for (Group group : groups) {
                    helper.sendBCPost(group, post);
                }
                helper.enableShareWaitAck(SharePostActivity.this, false, false, true);
                helper.send();
                // The screen closes as soon as send() returns.
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

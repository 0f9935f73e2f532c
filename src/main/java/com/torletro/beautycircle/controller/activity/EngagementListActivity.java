/*
 * Lists the users who reacted to a feed action, loading them a page at a time. The action key and
 * title come from the launching intent. loadLikes requests up to 20 entries after nextCursor, and
 * the callback stores the returned cursor for the next call. Each press of the more button runs
 * loadLikes again, and each entry becomes a row that opens that user's page. If the intent has no
 * action key, nothing is requested.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Creator;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.network.FeedApi;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.pf.common.android.DeveloperMode;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Locale;

public class EngagementListActivity extends BaseActivity {
    private String actionKey;
    /**
     * Null before the first page, which then starts from the beginning. After each response it
     * holds the seq the server returned.
     */
    private String nextCursor;
    private LinearLayout likeListLayout;
    private View moreButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_like_list);

        likeListLayout = (LinearLayout) findViewById(R.id.like_list_layout);
        moreButton = findViewById(R.id.more_like_list_btn);
        if (moreButton != null) {
            moreButton.setOnClickListener(moreClickListener);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing "actKey" extra leaves actionKey null, which makes loadLikes do nothing,
            // including on later presses of the more button.
            actionKey = intent.getStringExtra("actKey");
            setTitleText(intent.getStringExtra("Title"));
            loadLikes();
        }
    }

    private void loadLikes() {
        if (actionKey != null) {
            // 20 is the page size requested on each call.
            FeedApi.listFeedReact(actionKey, nextCursor, 20).then(
                    new PromisedTask.PromisedTaskCallback() {
                        @Override
                        protected void onDone(Object result) {
                            applyResponse((NetworkCommon.ListResponse) result);
                        }

                        protected void applyResponse(NetworkCommon.ListResponse<Creator> response) {
                            // If seq comes back null, there are no more pages, so the "more"
                            // button is hidden.
                            nextCursor = response.seq;
                            if (nextCursor == null && moreButton != null) {
                                moreButton.setVisibility(View.GONE);
                            }
                            // The rows are added even on the last page, after the more button has
                            // been hidden.
                            addCreators(response.results);
                        }
                    }
            );
        }
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadLikes();
        }
    };

    private void addCreators(ArrayList<Creator> creators) {
        LayoutInflater inflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each row is inserted at index 0, so a page appears in reverse and later pages sit above
        // earlier ones. For example, a page [A, B] followed by [C] shows C, B, A.
        for (final Creator creator : creators) {
            // Inflating with attachToRoot false returns the row alone, so addView can choose its
            // position.
            View view = inflater.inflate(R.layout.bc_view_item_user_list, likeListLayout, false);
            bindCreator(creator, view);
            likeListLayout.addView(view, 0);
        }
    }

    private void bindCreator(final Creator creator, View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intents.openUserPage(EngagementListActivity.this, creator.userId, MeTabItem.MeListMode.Unknown);
            }
        });
        ImageView avatarImage = (ImageView)view.findViewById(R.id.avatar_image);
        if (avatarImage != null) {
            avatarImage.setImageURI(creator.avatar);
        }
        ImageView crownImage = (ImageView)view.findViewById(R.id.avatar_crown);
        // The crown image is chosen from the user type by BeautyCircleUtils.bindImage.
        BeautyCircleUtils.bindImage(crownImage, creator.userType);

        TextView displayName = (TextView)view.findViewById(R.id.display_name);
        if (displayName != null) {
            // In developer mode the row reads "[userType] displayName", so the type can be checked
            // on screen.
            if (DeveloperMode.isEnabled()) {
                displayName.setText(String.format(Locale.getDefault(), "[%s] %s", creator.userType, creator.displayName));
            } else {
                displayName.setText(creator.displayName);
            }
        }

        // Every row shows the follow area with the followings label. Tapping the label opens the
        // same user page as tapping the row.
        view.findViewById(R.id.follow).setVisibility(View.VISIBLE);
        TextView followText = (TextView)view.findViewById(R.id.follow_text);
        followText.setVisibility(View.VISIBLE);
        followText.setText(getString(R.string.bc_me_status_followings));
        followText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intents.openUserPage(EngagementListActivity.this, creator.userId, MeTabItem.MeListMode.Unknown);
            }
        });
    }
}

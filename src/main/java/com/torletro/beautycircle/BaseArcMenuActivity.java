package com.torletro.beautycircle;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

/** A beauty-circle screen with the floating create-post button, which opens the ways to post; it can share through Facebook. */
public class BaseArcMenuActivity extends BaseFbActivity {
    private Button arcMenuButton;

    /** Adds the create-post button over the screen's content, once. */
    public void initArcMenu(Bundle savedInstanceState) {
        if (arcMenuButton != null) {
            return;
        }
        arcMenuButton = new Button(this);
        arcMenuButton.setId(R.id.bc_arc_menu_button);
        arcMenuButton.setText(R.string.bc_arc_create_post);
        arcMenuButton.setOnClickListener(v -> Intents.openCreatePost(this, true));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        ((FrameLayout) findViewById(android.R.id.content)).addView(arcMenuButton, params);
    }

    public void initArcMenu() { initArcMenu(null); }

    /** A post chosen in a list of the screen opens. */
    public void onPostSelected(com.torletro.beautycircle.model.Post post) {
        Intents.openPostDetail(this, post, true, null, 0, null, false, null, null);
    }

    /** What was done to a post, as counted for the post's owner. */
    public enum PostAction {
        POSTVIEW, LIKE, COMMENT, SHARE, CIRCLE
    }

    private PostAction lastPostAction;
    private Long lastActionPostId;
    private final Set<Long> viewedPostIds = new HashSet<>();

    /** Notes an action on a post; the post view counts each post once per screen. */
    public void updatePostAction(PostAction action, Long postId, String source, String feedSource) {
        if (action == lastPostAction && postId != null && postId.equals(lastActionPostId)) {
            return;
        }
        if (action == PostAction.POSTVIEW && postId != null && !viewedPostIds.add(postId)) {
            return;
        }
        lastPostAction = action;
        lastActionPostId = postId;
        com.pf.common.utility.Log.debug("post action ", action, " ", postId, " ", source, " ", feedSource);
    }

    public void logPostAction(PostAction action, Long postId, String source) { updatePostAction(action, postId, source, null); }
}

/*
 * Hosts a single post screen. onCreate puts a PostViewFragment in post_unit_container on a fresh
 * start, or finds the saved one after recreation. Right-button clicks, share-URL building and
 * state refresh are passed to that fragment's current page item. A post's video opens in a
 * separate full-screen player through Intents.openVideo, while pauseVideo saves a captured frame
 * to the current item and records the playback position for each URI. Results sent back to the
 * opener carry a post id: finishPost uses the initial post with RESULT_OK, and handleBack uses the
 * current item's post, creator id and follow flag.
 */
package com.torletro.beautycircle.controller.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.Shopcart;
import com.torletro.beautycircle.controller.fragment.PlayerFragment;
import com.torletro.beautycircle.controller.fragment.PostViewFragment;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.utility.post.PostPlayerHost;
import com.torletro.beautycircle.utility.post.PostUtils;
import com.torletro.beautycircle.view.widgetpool.video.VideoPlayCtrl;
import com.pf.common.android.AppEnv;
import com.pf.common.utility.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePostActivity extends BaseLivePlayerActivity implements PostPlayerHost {
    protected PostViewFragment postFragment;
    private PlayerFragment playerFragment;
    private View playerContainer;
    private VideoPlayCtrl videoPlayCtrl;
    protected Uri videoUri;
    private int playPosition;
    /**
     * Last playback position for each video URI, written by pauseVideo. Pausing the same URI again
     * overwrites the earlier value, and a null videoUri is accepted as a HashMap key.
     */
    private final Map<Uri, Integer> playPositions = new HashMap<>();
    /** How the post screen was entered: "in_app" or "push_notification". */
    public String entryType = "in_app";
    private Post initialPost;

    /** Shows the top bar; the pages fill post_unit_container. */
    protected void initLayout() {
        getTopBarFragment().show();
    }

    /** The post the screen was opened with, once fetched; its title is the screen's title. */
    public void setInitialPost(Post post) {
        initialPost = post;
        // The title changes only when both the post and its title are non-null. A null post clears
        // initialPost but keeps whatever title is shown.
        if (post != null && post.title != null) {
            setTitleText(post.title);
        }
    }

    public Post getInitialPost() {
        return initialPost;
    }

    /** Closes the screen, telling the opener which post was shown. */
    public void finishPost() {
        // Without an initial post or its id, no result is set here, so the opener gets the
        // platform default, RESULT_CANCELED.
        if (initialPost != null && initialPost.postId != null) {
            setResult(RESULT_OK, new android.content.Intent().putExtra("PostId", initialPost.postId));
        }
        finish();
    }

    /** A share from the post's share screen ended: tells the user it was shared. */
    public void handleShareInResult(android.app.Activity activity, android.content.Intent data) {
        com.pf.common.utility.ToastUtils.showResource(R.string.bc_share_success);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.bc_activity_post;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needsRefresh = false;
        // The fragment is created only on a fresh start; after recreation the fragment manager
        // re-adds the saved one and postFragment is looked up from the container.
        if (savedInstanceState == null) {
            postFragment = new PostViewFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.post_unit_container, postFragment).commit();
        } else {
            postFragment = (PostViewFragment) getSupportFragmentManager().findFragmentById(R.id.post_unit_container);
        }
        // The title stays empty until setInitialPost supplies the post's title.
        setTitleText("");
        initLayout();
        restoreState(savedInstanceState);
        // initLayout has already shown the top bar; in the standalone app it is shown here too,
        // and onDestroy hides it again.
        if (AppEnv.isStandaloneApp()) {
            getTopBarFragment().show();
        }
    }

    public void bindPost(Post post)
    {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppEnv.isStandaloneApp()) {
            new Shopcart("show", "post");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if (AppEnv.isStandaloneApp()) {
            getTopBarFragment().hide();
        }
        super.onDestroy();
    }

    /**
     * Does nothing unless a VideoPlayCtrl is present. The player is paused first, so the captured
     * frame and the position are both read from a stopped player. The frame goes to the current
     * page item only when both a frame and an item exist.
     */
    public void pauseVideo() {
        if (videoPlayCtrl != null) {
            videoPlayCtrl.pause();

            if (playerFragment != null) {
                Uri thumb = playerFragment.captureFrame();
                PostUtils.PostPageItem item = postFragment.getCurrentItem();
                if (thumb != null && item != null) {
                    item.saveFrame(thumb);
                }
            }

            // Stored under videoUri, the URI last set by playPostVideo.
            playPosition = videoPlayCtrl.getPosition();
            playPositions.put(videoUri, playPosition);
            if (playerContainer != null) {
                playerContainer.setVisibility(View.INVISIBLE);
            }
            // Both window flags are cleared once the player is hidden, so the screen can sleep
            // again and the status bar returns.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void playPostVideo(Post post) {
        // Posts without a video URI are ignored, and no player opens.
        if (post == null || post.getVideoUri() == null) {
            return;
        }
        Uri currentVideo = post.getVideoUri();
        if (videoUri != null && currentVideo.equals(videoUri)) {
        }
        if (currentVideo != null) {
            videoUri = currentVideo;
        }
        // Opens the video full screen in portrait; the size is passed height first, then width.
        Intents.openVideo(this,
                videoUri,
                VideoPlayCtrl.ViewType.FULLSCREEN,
                VideoPlayCtrl.Orientation.PORTRAIT,
                post.getVideoSize().height, post.getVideoSize().width, 0, null);
    }

    @Override
    public void refreshPostState() {
        // Refreshes only the page item now shown, and does nothing when there is none.
        PostUtils.PostPageItem item = postFragment.getCurrentItem();
        if (item != null) {
            item.refresh();
        }
    }

    public void onPostUpdated(Post post) {
    }

    @Override
    protected boolean handleBack() {
        // While the inline player is visible, back only pauses and hides it, and the screen stays
        // open.
        if (playerContainer != null && playerContainer.getVisibility() == View.VISIBLE) {
            pauseVideo();
            return true;
        }
        Intent data = new Intent();
        PostUtils.PostPageItem item = postFragment.getCurrentItem();
        // A result is set only when the current item has a post, a creator and a post id;
        // otherwise back goes on with no result set here.
        if (item != null && item.getPost() != null
                && item.getPost().creator != null) {
            Long postId = item.getPostId();
            if (postId != null) {
                data.putExtra("PostId", postId);
                data.putExtra("userId", item.getPost().creator.userId);
                data.putExtra("followFlag", item.getPost().creator.isFollowed);
                // The result code is a fixed number, not RESULT_OK, and the extras pair the post
                // id with the creator's id and follow state.
                this.setResult(48256, data);
            }
        }
        super.handleBack();
        // Reports back as handled whatever super.handleBack returned.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.info("requestCode: ", String.valueOf(requestCode), ", resultCode: ", String.valueOf(resultCode), ", data: ", data);
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment gets every result after the activity's own handling; the call is skipped
        // only when no fragment was found in the container.
        if (postFragment != null) {
            postFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public PlayerFragment getPlayerFragment() {
        return playerFragment;
    }

    @Override
    public VideoPlayCtrl getVideoPlayCtrl() {
        return videoPlayCtrl;
    }

    @Override
    public String buildShareUrl(String source) {
        // The source argument is not used. The URL is null when the pager manager is disabled or
        // no item is current.
        String shareUrl = null;
        if (postFragment.getPagerManager().isEnabled()) {
            PostUtils.PostPageItem item = postFragment.getCurrentItem();
            if (item != null) {
                shareUrl = PostUtils.buildPostUrl(item.postId);
            }
        }
        return shareUrl;
    }

    @Override
    public void onRightBtnClick(View targetView) {
        // Clicks are ignored until the current item has a post bound.
        PostUtils.PostPageItem item = postFragment.getCurrentItem();
        if (item != null && item.getPost() != null) {
            item.onRightClick(targetView);
        }
    }

    @Override
    public void onRightSubBtnClick(View targetView) {
        PostUtils.PostPageItem item = postFragment.getCurrentItem();
        if (item != null && item.getPost() != null) {
            item.onRightSubClick(targetView);
        }
    }
}

/*
 * Shows the photos of a list of posts in a swipeable viewer and adds a bottom bar with the
 * caption, like, comment and circle-it buttons plus the counts of the post held in the static
 * currentPost. addPhotoFromIntent builds one page per entry of the static currentPostList that has
 * a photo, and initViews inflates the bar and shows the caption of the starting page.
 * onPhotoInstantiated rebinds the buttons and counts to currentPost, and onPhotoSelected swaps the
 * caption when the page changes. Like clicks and returning activity results update currentPost in
 * place and then redraw the counts. Taps toggle the bottom and top bars together, and a layout
 * listener keeps an expanded caption inside the pager's height.
 */
package com.torletro.beautycircle.controller.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.PointActions;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.TextFormatUtils;
import com.renvivel.model.Model;
import com.pf.common.utility.HtmlUtils;
import com.pf.common.utility.ObjectUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.util.ArrayList;

public class PostPhotoViewerActivity extends PhotoViewerActivity {
    /**
     * Static, so it is shared with any code that assigns it and outlives this activity instance.
     * The like handler, the comment and circle-it handlers and the result handling all read and
     * change this one object.
     */
    public static Post currentPost;
    /**
     * Source of the pages. Each entry with a photo becomes one page, in list order.
     */
    public static ArrayList<PostBase> currentPostList;

    private View bottomBar;
    private TextView descriptionText;
    private View descriptionBackground;
    private View circleItButton;
    private TextView circleItText;

    /**
     * True while the caption shows all its lines. layoutChangeListener only resizes the bar while
     * this is set.
     */
    private boolean textExpanded;

    /**
     * Both animator sets are built on first use and reused on later toggles.
     */
    private AnimatorSet showAnimatorSet;
    private AnimatorSet hideAnimatorSet;

    private final View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The tag is the Boolean written by setLikeState. onPhotoInstantiated calls
            // setLikeState before it installs this listener, so the tag is set by the time a click
            // arrives.
            final boolean liked = (Boolean) view.getTag();
            AccountManager.requestAccountToken(PostPhotoViewerActivity.this,
                    ResourceUtils.getString(R.string.bc_promote_register_title_like),
                    new AccountManager.AccountCallback() {
                        @Override
                        public void onTokenReceived(String accountToken) {
                            // The callback may arrive off the UI thread, so view changes go
                            // through runOnUiThread. The icon flips first; the request and the
                            // counter change follow.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setLikeState(view, !liked, true);
                                }
                            });
                            // Liked toggles both ways. For example, a liked post with likeCount 5
                            // sends unlike, drops to 4 and clears isLiked. An unliked post goes
                            // through PointActions.likePost instead and rises by one.
                            if (liked) {
                                NetworkPost.unlike(accountToken, "Post", currentPost.postId);
                                --currentPost.likeCount;
                                currentPost.isLiked = false;
                            } else {
                                PointActions.likePost(accountToken, "Post", currentPost.postId);
                                ++currentPost.likeCount;
                                currentPost.isLiked = true;
                            }
                            // The counts are redrawn only after likeCount has changed, so the bar
                            // shows the new number.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateCommentCount(currentPost);
                                }
                            });
                            // Signals other screens that like state changed.
                            RefreshManager.likeRefresher.refresh(null);
                        }

                        @Override
                        public void onTokenFail() {
                            ToastUtils.showDebugText("Get AccountToken Fail");
                        }

                        @Override
                        public void onTokenCancel() {
                            ToastUtils.showDebugText("Get AccountToken Cancel");
                        }
                    }
            );
        }
    };

    private final View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The comment screen opens straight away, with no account check, unlike the like and
            // circle-it buttons.
            Intents.openPostComment(PostPhotoViewerActivity.this, currentPost, null, false, 2);
        }
    };

    private final View.OnClickListener circleItClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            // Circle-it needs an account token. The circle-it page opens only once the token is
            // received, and a failure or cancel only shows a debug toast.
            AccountManager.requestAccountToken(PostPhotoViewerActivity.this, ResourceUtils.getString(R.string.bc_promote_register_title_circle_it), new AccountManager.AccountCallback() {
                @Override
                public void onTokenReceived(String accountToken) {
                    Intents.openCircleItPage(PostPhotoViewerActivity.this, currentPost);
                }

                @Override
                public void onTokenFail() {
                    ToastUtils.showDebugText("Get AccountToken Fail");
                }

                @Override
                public void onTokenCancel() {
                    ToastUtils.showDebugText("Get AccountToken Cancel");
                }
            });
        }
    };

    /**
     * Starts true to match a bar that is shown after inflation. setBottomBarVisible uses it to
     * skip calls that would change nothing.
     */
    private boolean bottomBarVisible = true;

    /**
     * Adds one photo per entry whose attachments have a photo. Null entries, null attachments and
     * failing entries are skipped and not counted. Returns true even when the list is null,
     * leaving photos empty.
     */
    @Override
    protected boolean addPhotoFromIntent() {
        if (currentPostList != null) {
            long subPostId = getIntent().getLongExtra("SelectedSubPostId", -1);

            // For example, entries [A with photo, sub-post 5; B without photo; C with photo,
            // sub-post 7] and an extra of 7 give photos [A, C] and currentIndex 1.
            int index = 0;
            for (PostBase p : currentPostList) {
                if (p != null && p.attachments != null && p.attachments.hasPhoto()) {
                    photos.add(toPhotoItem(p));
                    // index is the page of the photo just added. The extra is compared with the
                    // entry's sub-post id. The default of -1 never matches, so currentIndex keeps
                    // its value when the extra is absent.
                    if (p.subPostId != null && p.subPostId == subPostId) {
                        currentIndex = index;
                    }
                    ++index;
                }
            }
        }
        return true;
    }

    private PhotoItem toPhotoItem(PostBase postBase) {
        PhotoItem photoItem = new PhotoItem();
        if (postBase.attachments != null) {

            // Takes the metadata from the first photo when there is one and falls back to findPhotoFile. If
            // the metadata is null the uri stays unset, but the caption is still copied.
            FileMetadata fileMetadata = (postBase.attachments.getFirstPhoto() != null
                    ? postBase.attachments.getFirstPhoto().getFileMetadata()
                    : postBase.attachments.findPhotoFile().getFileMetadata()
            );

            if (fileMetadata != null) {
                photoItem.uri = Uri.parse(fileMetadata.originalUrl.toString());
            }
            photoItem.caption = postBase.content;
        }
        return photoItem;
    }

    /**
     * Merges fresh counters into currentPost only when both posts have the same non-null postId.
     * Any other post is ignored, so a reply for a different post cannot overwrite the one on
     * screen. Only isLiked, likeCount, commentCount and joinCount are copied.
     */
    public void updateCurrentPost(Post post) {
        if (currentPost == null || currentPost.postId == null ||
            post == null || post.postId == null || !currentPost.postId.equals(post.postId))
            return;

        currentPost.isLiked = post.isLiked;
        currentPost.likeCount = post.likeCount;
        currentPost.commentCount = post.commentCount;
        currentPost.joinCount = post.joinCount;
    }

    @Override
    protected void initViews() {
        super.initViews();

        FrameLayout bottomBarContainer = (FrameLayout) findViewById(R.id.photo_view_bottom_bar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns the container itself. bottomBar therefore refers
        // to photo_view_bottom_bar, and later lookups search the inflated children through it.
        bottomBar = inflater.inflate(R.layout.bc_bottom_bar_photo_viewer, bottomBarContainer, true);

        descriptionText = (TextView) bottomBar.findViewById(R.id.photo_view_text);
        descriptionBackground = bottomBar.findViewById(R.id.photo_text_background);
        descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Captions shorter than three lines have nothing hidden, so taps on them are
                // ignored.
                if (descriptionText.getLineCount() < 3)
                    return;

                if (textExpanded) {
                    // Collapsing undoes what layoutChangeListener applied while expanded. The bar
                    // goes back to wrap_content height and the scroll view to wrap_content with
                    // weight 0, so the bar shrinks to three lines again.
                    descriptionText.setMaxLines(3);
                    descriptionBackground.setBackgroundResource(R.color.bc_color_transparent);
                    ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    bottomBar.setLayoutParams(params);

                    View scrollView = bottomBar.findViewById(R.id.photo_view_text_scroll);
                    LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams)scrollView.getLayoutParams();
                    scrollParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    scrollParams.weight = 0;
                    scrollView.setLayoutParams(scrollParams);
                }
                else {
                    // Expanding only lifts the line limit and darkens the background. The height
                    // cap and scrolling come from layoutChangeListener on the next layout pass.
                    descriptionText.setMaxLines(Integer.MAX_VALUE);
                    descriptionBackground.setBackgroundResource(R.color.bc_me_edit_about_background);
                }
                textExpanded = !textExpanded;
            }
        });

        // bottomBarVisible is already true, so the visibility part of this call changes nothing.
        // It serves to fill the caption of the starting page.
        showPhotoText(currentIndex, View.VISIBLE);
    }

    /**
     * bindCountText returns whether any count is worth showing, and the whole count row is hidden
     * when it returns false. Each call installs a new click listener bound to the given post. That
     * listener opens comments only when commentCount is above zero.
     */
    protected void updateCommentCount(final Post post) {
        View likeCountOutter = bottomBar.findViewById(R.id.photo_comment_count_outter);
        if (post != null && likeCountOutter != null) {
            TextView likeButtonText = (TextView) likeCountOutter.findViewById(R.id.post_like_count);
            boolean isExists = TextFormatUtils.bindCountText(PostPhotoViewerActivity.this, likeButtonText,
                    ObjectUtils.unboxLong(post.likeCount),
                    ObjectUtils.unboxLong(post.commentCount),
                    ObjectUtils.unboxLong(post.circleInCount),
                    ObjectUtils.unboxLong(post.lookDownloadCount),
                    post.joinCount, post.votedCount, ObjectUtils.unboxLong(post.videoViewCount));
            likeCountOutter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ObjectUtils.unboxLong(post.commentCount) > 0) {
                        Intents.openPostComment(PostPhotoViewerActivity.this, post, null, false, 2);
                    }
                }
            });
            likeCountOutter.setVisibility(isExists ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPhotoInstantiated (int position) {
        // Every instantiated page rebinds the same bar to currentPost whatever the position. The
        // bar always describes that one post, not the page's own entry.
        updateCommentCount(currentPost);
        View likeLayout = bottomBar.findViewById(R.id.issue_btn_like);
        if (currentPost != null && likeLayout != null) {
            setLikeState(likeLayout, ObjectUtils.unboxBoolean(currentPost.isLiked), false);
            likeLayout.setOnClickListener(likeClickListener);
        }

        View commentLayout = bottomBar.findViewById(R.id.issue_btn_comment);
        if (commentLayout != null) {
            View commentLayoutParent = (View) commentLayout.getParent();
            // Stores an empty string as a keyed tag under the parent's id.
            commentLayout.setTag(commentLayoutParent.getId(), "");
            commentLayout.setOnClickListener(commentClickListener);
        }

        // Searched in the whole activity layout, not only in bottomBar.
        circleItButton = findViewById(R.id.issue_btn_circle_it);
        circleItText = (TextView)bottomBar.findViewById(R.id.issue_btn_circle_it_text);
        if (circleItButton != null && circleItText != null) {
            if (currentPost != null && currentPost.isCircled != null) {
                setCircleItState(circleItButton, circleItText, currentPost.isCircled);
            }

            View parentView = (View) circleItButton.getParent();
            circleItButton.setTag(parentView.getId(), "");
            circleItButton.setOnClickListener(circleItClickListener);
        }
    }

    @Override
    protected void initGestureDetectors () {
        super.initGestureDetectors();

        // The listener runs when either the pager or the bar changes size. This lets it re-check
        // the cap after rotations and after caption expansion.
        viewPager.addOnLayoutChangeListener(layoutChangeListener);
        bottomBar.addOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    protected void releaseResources () {
        // Null checks allow this to run even if the views were never created. The listeners are
        // removed before the base class releases its own resources.
        if (bottomBar != null) {
            bottomBar.removeOnLayoutChangeListener(layoutChangeListener);
        }
        if (viewPager != null) {
            viewPager.removeOnLayoutChangeListener(layoutChangeListener);
        }
        super.releaseResources();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these request codes with RESULT_OK trigger a reload. The complete post is fetched
        // again, merged through updateCurrentPost and then redrawn. The like button's selected
        // state is not rebound here; only the counts are.
        if ((requestCode == 48149 ||
             requestCode == 48163) && resultCode == Activity.RESULT_OK) {
            // Reload the post to refresh its like and comment state
            if (currentPost != null) {
                NetworkPost.queryCompletePost(AccountManager.getAccountToken(), currentPost.postId, null).then(new PromisedTask.PromisedTaskCallback() {
                    @Override
                    protected void onDone(Object o) {
                        handleCompletePost((CompletePost) o);
                    }

                    protected void handleCompletePost(CompletePost completePost) {
                        if (completePost != null && completePost.mainPost != null) {
                            updateCurrentPost(completePost.mainPost);
                            updateCommentCount(currentPost);
                        }
                    }

                    @Override
                    protected void onError(int responseCode) {
                        showError(responseCode);
                    }
                });
            }
        }
        else if (requestCode == 48157 && resultCode == 48256) {
            com.pf.common.utility.ToastUtils.showResource(R.string.bc_share_success);
            if (data != null) {
                Post newPost = Model.modelFromJsonString(Post.class, data.getStringExtra("ShareInPost"));
                if (newPost != null) {
                    if (currentPost != null && currentPost.isCircled != null) {
                        currentPost.isCircled = true;
                        setCircleItState(circleItButton, circleItText, currentPost.isCircled);
                    }
                    BCTileImage.addPhoto(newPost);
                }
            }
        }
        // The base class sees every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPhotoText(int photoIndex, int visibility)
    {
        // Only the upper bound is checked here. An index past the end leaves the previous caption
        // in place.
        if (photoIndex < photos.size()) {
            PhotoItem photoItem = photos.get(photoIndex);
            if (photoItem != null && descriptionText != null) {
                if (photoItem.caption != null) {
                    // The caption is formatted as HTML and then flattened to plain text, so markup
                    // is rendered away rather than styled. An empty result hides the scroll view.
                    String photoText = Html.fromHtml(HtmlUtils.formatHtml(photoItem.caption)).toString();
                    descriptionText.setText(photoText);
                    bottomBar.findViewById(R.id.photo_view_text_scroll).setVisibility(photoText.isEmpty() ? View.GONE : View.VISIBLE);
                    // Visibility is applied only when the caption is non-null, and without
                    // animation.
                    setBottomBarVisible(visibility == View.VISIBLE, false);
                }
            }
        }
    }

    @Override
    protected void onPhotoSelected(int index) {
        // Passes the bar's current visibility, so changing pages keeps the bar shown or hidden as
        // it was.
        showPhotoText(index, bottomBar.getVisibility());
    }

    @Override
    protected void toggleTopBar(MotionEvent event) {
        // The event itself is unused. Every tap flips both bars, and the bottom bar fades.
        setBottomBarVisible(!bottomBarVisible, true);
    }

    private void setBottomBarVisible(boolean visible, boolean withAnimate) {
        // Repeated calls with the same value return at once, so animations are not restarted.
        if (bottomBarVisible != visible) {
            bottomBarVisible = visible;
            if (withAnimate) {
                if (bottomBarVisible) {
                    if (showAnimatorSet == null) {
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(bottomBar, "alpha", 0f, 1f).setDuration(300);
                        showAnimatorSet = new AnimatorSet();
                        showAnimatorSet.setInterpolator(new DecelerateInterpolator());
                        showAnimatorSet.play(fadeIn);
                    }
                    // The hide animation is cancelled before the bar is made visible. A cancelled
                    // Animator still calls onAnimationEnd, and its INVISIBLE must come before this
                    // VISIBLE, not after it.
                    if (hideAnimatorSet != null) {
                        hideAnimatorSet.cancel();
                    }
                    bottomBar.setVisibility(View.VISIBLE);
                    showAnimatorSet.start();
                } else {
                    if (hideAnimatorSet == null) {
                        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(bottomBar, "alpha", 1f, 0f).setDuration(300);
                        hideAnimatorSet = new AnimatorSet();
                        hideAnimatorSet.setInterpolator(new DecelerateInterpolator());
                        hideAnimatorSet.play(fadeOut);
                        hideAnimatorSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(android.animation.Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(android.animation.Animator animation) {
                                // The bar becomes INVISIBLE only after the fade ends, so it keeps
                                // its layout space and stays drawn while fading.
                                bottomBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(android.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(android.animation.Animator animation) {

                            }
                        });
                    }
                    hideAnimatorSet.start();
                }
            } else {
                bottomBar.setVisibility(bottomBarVisible ? View.VISIBLE : View.INVISIBLE);
            }
            // The top bar follows at once with no animation.
            topBar.setVisibility(bottomBarVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setLikeState(View button, boolean liked, boolean animate) {
        if (button != null) {
            // The tag is the like state that likeClickListener reads on the next click. The icon
            // and text use the selected state for their look.
            button.setTag(liked);
            View likeIcon = button.findViewById(R.id.like_ico);
            if (likeIcon != null) {
                likeIcon.setSelected(liked);
                if (animate) {
                    // When animated, the icon pulses to twice its size and back within 300 ms.
                    ObjectAnimator scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(
                            likeIcon,
                            PropertyValuesHolder.ofFloat("scaleX", 1f, 2f, 1f),
                            PropertyValuesHolder.ofFloat("scaleY", 1f, 2f, 1f)
                    ).setDuration(300);
                    scaleAnimation.start();
                }
            }

            TextView likeText = (TextView)button.findViewById(R.id.like_text);
            if (likeText != null) {
                likeText.setSelected(liked);
            }
        }
    }

    private void setCircleItState(View button, TextView buttonText, boolean isSelected) {
        if (button != null) {
            button.setSelected(isSelected);
            // buttonText is used whenever button is non-null, so callers pass both together.
            buttonText.setText(isSelected ? R.string.bc_arc_circled : R.string.bc_arc_circle_it);
        }
    }

    // While the text is expanded, keeps the bottom bar no taller than the pager and lets the text scroll
    protected View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener()
    {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // A collapsed caption keeps wrap_content sizing, so nothing is adjusted.
            if (!textExpanded) {
                return;
            }

            // The bar is capped only when it is taller than the pager. For example, a 1400 px bar
            // over a 1200 px pager is set to 1200.
            if (bottomBar.getHeight() > viewPager.getHeight()) {
                ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
                params.height = viewPager.getHeight();
                bottomBar.setLayoutParams(params);
            }

            View scrollView = bottomBar.findViewById(R.id.photo_view_text_scroll);
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams)scrollView.getLayoutParams();
            // Weight 1 with height 0 makes the scroll view take the space left inside the capped
            // bar, so the text scrolls. The weight check keeps setLayoutParams, which causes
            // another layout, from being called on every pass.
            if (scrollParams.weight == 0) {
                scrollParams.height = 0;
                scrollParams.weight = 1;
                scrollView.setLayoutParams(scrollParams);
            }
        }
    };
}

package com.torletro.beautycircle.utility.post;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.controller.adapter.PfBasePostListAdapter;
import com.torletro.beautycircle.model.CircleBasic;
import com.torletro.beautycircle.model.Comment;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.LinkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Post helpers, and the page that shows one post in a post pager.
 */
public final class PostUtils {
    /** The web address of a post, as shared out. */
    public static final String POST_URL_FORMAT = "https://www.beautycircle.com/post/%d";

    private PostUtils() {
    }

    public static String buildPostUrl(long postId) {
        return String.format(java.util.Locale.US, POST_URL_FORMAT, postId);
    }

    /** The ids of the circles a post is in, comma separated; null when it is in none. */
    public static String getCircleIds(Post post) {
        if (post == null) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        if (post.circleIds != null) {
            for (Long id : post.circleIds) {
                ids.add(String.valueOf(id));
            }
        } else if (post.circles != null) {
            for (CircleBasic circle : post.circles) {
                ids.add(String.valueOf(circle.id));
            }
        }
        return ids.isEmpty() ? null : TextUtils.join(",", ids);
    }

    /** A look link opens the makeup app's look screen ("ymk://look..." or ".../look/..." on the web). */
    public static boolean isLookUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String path = uri.getPath();
        return "look".equalsIgnoreCase(host) || (path != null && path.contains("/look"));
    }

    /** Looks of brand and expert posts can be tried only when signed in. */
    public static boolean needsRegisterToTryLook(String creatorUserType, PostBase.PostAttachments attachments) {
        boolean hasLook = attachments != null && attachments.files != null && !attachments.files.isEmpty();
        boolean restricted = "Brand".equalsIgnoreCase(creatorUserType) || "Expert".equalsIgnoreCase(creatorUserType);
        return hasLook && restricted && AccountManager.getAccountToken() == null;
    }

    /** Marks the page's post as kept in a circle (or not) and shows it. */
    public static void setCircled(PostPageItem item, boolean circled) {
        if (item == null || item.getPost() == null) {
            return;
        }
        Post post = item.getPost();
        if (!Boolean.valueOf(circled).equals(post.isCircled)) {
            long count = post.circleInCount == null ? 0 : post.circleInCount;
            post.circleInCount = Math.max(0, count + (circled ? 1 : -1));
        }
        post.isCircled = circled;
        item.refreshCircle();
    }

    /**
     * The page of one post: a photo, the title and text, its like and comment counts with a like button and a comment box,
     * loaded once when first shown.
     */
    public static class PostPageItem {
        public final View view;
        /** The same view, under the name the web shop screens use. */
        public final View itemView;
        public long postId;
        private final PostPagerManager manager;
        private Post post;
        private boolean loaded;
        private boolean bound;
        private boolean active;
        private boolean followed;
        private Uri frame;

        public PostPageItem(Context context, PostPagerManager manager, Post post) {
            this.manager = manager;
            this.view = LayoutInflater.from(context).inflate(R.layout.bc_view_post_page, null, false);
            this.itemView = view;
            view.setTag(hashCode());
            setPost(post);
            view.findViewById(R.id.issue_btn_like).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PostPageItem.this.post != null && v.getContext() instanceof Activity) {
                        PfBasePostListAdapter.toggleLike((Activity) v.getContext(), v, PostPageItem.this.post);
                    }
                }
            });
            // A video post's video plays in the screen's player.
            view.findViewById(R.id.bc_post_item_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getContext() instanceof PostPlayerHost) {
                        ((PostPlayerHost) v.getContext()).playPostVideo(PostPageItem.this.post);
                    }
                }
            });
            view.findViewById(R.id.bc_post_comment_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getContext() instanceof Activity) {
                        sendComment((Activity) v.getContext());
                    }
                }
            });
        }

        /** Sends the comment typed on the page, after signing in if needed, and shows the post with it. */
        private void sendComment(Activity activity) {
            final TextView input = view.findViewById(R.id.bc_post_comment_input);
            final String text = input.getText().toString().trim();
            final Post commented = post;
            if (commented == null || commented.postId == null || text.isEmpty()) {
                return;
            }
            AccountManager.requestToken(activity, "", new AccountManager.AccountCallback() {
                @Override
                public void onSuccess(String token) {
                    NetworkPost.createComment(token, "Post", commented.postId, text, null)
                            .then(new PromisedTask.PromisedTaskCallback<Comment>() {
                                @Override
                                protected void onDone(Comment comment) {
                                    input.setText("");
                                    // Fetched again: a fetch of the page still on its way would show the count before the comment.
                                    reload();
                                }
                            });
                }
            });
        }

        /**
         * The address of a "try it" link opened from a page, with where it was opened from.
         */
        public static Uri buildUri(Activity activity, View source, Uri target) {
            if (target == null) {
                return null;
            }
            return target.buildUpon().appendQueryParameter("SourceType", source != null && source.getTag() != null
                    ? String.valueOf(source.getTag()) : "post").build();
        }

        public Post getPost() {
            return post;
        }

        public Long getPostId() {
            return postId;
        }

        public void setPost(Post post) {
            this.post = post;
            this.postId = post != null && post.postId != null ? post.postId : 0L;
        }

        /** Shows the post on the page. */
        public void bindPost(Post post) {
            setPost(post);
            bound = post != null;
            TextView description = view.findViewById(R.id.bc_post_item_description);
            if (description != null) {
                String title = post == null ? null : post.title;
                String content = post == null ? null : post.content;
                description.setText(TextUtils.isEmpty(title) ? (content == null ? "" : content)
                        : (TextUtils.isEmpty(content) ? title : title + "\n" + content));
            }
            ImageView photo = view.findViewById(R.id.bc_post_item_photo);
            if (photo != null) {
                Uri image = frame != null ? frame : (post == null ? null : post.getImageUri());
                if (image != null) {
                    photo.setImageURI(image);
                }
            }
            View like = view.findViewById(R.id.issue_btn_like);
            boolean liked = post != null && Boolean.TRUE.equals(post.isLiked);
            like.setTag(liked);
            like.findViewById(R.id.like_ico).setSelected(liked);
            ((TextView) view.findViewById(R.id.like_text)).setText(countText(post == null ? null : post.likeCount));
            ((TextView) view.findViewById(R.id.issue_btn_comment_text)).setText(countText(post == null ? null : post.commentCount));
        }

        private static String countText(Long count) {
            return count == null ? "0" : String.valueOf(count);
        }

        public boolean isLoaded() {
            return loaded;
        }

        public boolean isBound() {
            return bound;
        }

        public boolean isActive() {
            return active;
        }

        /** Fetches the full post once, then shows it; until then the post as listed is shown. */
        public void load() {
            if (loaded) {
                return;
            }
            loaded = true;
            bindPost(post);
            if (postId == 0L) {
                return;
            }
            NetworkPost.fetchPost(AccountManager.getAccountToken(), postId, AccountManager.getCurrentUserId())
                    .then(new PromisedTask.PromisedTaskCallback<CompletePost>() {
                        @Override
                        protected void onDone(CompletePost result) {
                            if (result != null && result.mainPost != null) {
                                bindPost(result.mainPost);
                                if (manager != null && manager.pageHost != null) {
                                    manager.pageHost.updatePost(result.mainPost);
                                }
                            }
                        }

                        @Override
                        protected void onError(int errorCode) {
                            // The post doesn't exist (any more): the screen shows its empty layout.
                            if (manager != null && manager.pageHost != null) {
                                manager.pageHost.showLayoutState(true, true);
                            }
                        }
                    });
        }

        /** Fetches the post again. */
        public void reload() {
            loaded = false;
            load();
        }

        /** Shows the post as it stands. */
        public void refresh() {
            bindPost(post);
        }

        public void refreshCircle() {
            bindPost(post);
        }

        public void setFollowed(boolean followed) {
            this.followed = followed;
            if (post != null && post.creator != null) {
                post.creator.isFollowed = followed;
            }
        }

        public boolean isFollowed() {
            return followed;
        }

        /** Keeps a frame captured from the post's video to show in place of the video. */
        public void saveFrame(Uri frame) {
            this.frame = frame == null || Uri.EMPTY.equals(frame) ? null : frame;
            bindPost(post);
        }

        public boolean hasRelatedPosts() {
            return false;
        }

        public boolean isRelatedPostsVisible() {
            return false;
        }

        /** The tracking text of the page: the post type and its category property. */
        public String getTrackingInfo() {
            return post == null ? null : post.postType;
        }

        public void onSelected() {
            active = true;
        }

        public void onUnselected() {
            active = false;
        }

        public void onShown() {
            active = true;
        }

        public void onStarted() {
        }

        public void onResume() {
        }

        public void onPause() {
        }

        public void onAttached() {
            bound = post != null;
        }

        public void onDetached() {
            active = false;
        }

        /** The top bar's right button on a post page shares the post. */
        public void onRightClick(View targetView) {
            if (post != null && targetView != null && targetView.getContext() instanceof Activity) {
                Intents.shareText((Activity) targetView.getContext(), buildPostUrl(postId));
            }
        }

        /** The second right button opens the post's link, in the app when it can. */
        public void onRightSubClick(View targetView) {
            if (post != null && targetView != null && targetView.getContext() instanceof Activity && post.getLinkUri() != null) {
                LinkUtils.tryOpenInApp((Activity) targetView.getContext(), post.getLinkUri());
            }
        }
    }
}

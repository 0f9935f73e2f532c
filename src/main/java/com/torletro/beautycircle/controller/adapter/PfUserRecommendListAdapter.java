/*
 * Shows a paged list of recommended users for the signed-in account, used either in the sign-up
 * flow or in search. The constructor sets the page size and a per-user cache key. fetchPage
 * supplies only the first page, which it gets by waiting on a chained network task. Each
 * UserRecommend is then bound through bindRecommend into an ItemViewHolder: avatar, names,
 * follower count, an optional source label, a follow button that logs follows with a 1-based rank,
 * and a horizontal grid of the user's posts backed by PostListAdapter.
 */
package com.torletro.beautycircle.controller.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.RecommendFollower;
import com.torletro.beautycircle.model.MeTabItem;
import com.torletro.beautycircle.model.UserInfo;
import com.torletro.beautycircle.model.UserRecommend;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.FollowClickHelper;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

@SuppressLint("ViewConstructor")
public class PfUserRecommendListAdapter extends PfPagingArrayAdapter {
    protected Activity activity;
    protected Long userId;
    protected FollowClickHelper.FollowActionListener followListener;
    /**
     * Chooses the page size, the request type ("signup" or "search") and the analytics label. When
     * true, it also stops row clicks from opening profiles.
     */
    protected boolean signUpMode = false;

    public PfUserRecommendListAdapter(Activity activity, ViewGroup layoutRoot, int layoutResId, PostActionListener postActionListener, FollowClickHelper.FollowActionListener followListener, boolean signUpMode) {
        // The page size passed up is 20 in sign-up mode and 50 otherwise.
        super(activity, layoutRoot, layoutResId, signUpMode ? 20 : 50, null, postActionListener, true);
        this.activity = activity;
        this.followListener = followListener;
        // The user id is read once, at construction. If it is null, fetchPage returns null for
        // every page.
        this.userId = AccountManager.getUserId();
        this.signUpMode = signUpMode;
        // Putting the user id in the key, e.g. "..._123_", gives each account its own cache entry.
        setCacheKey(PfUserRecommendListAdapter.class.getName() + "_" + userId + "_");
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }

    @Override
    protected void onItemClick(Model model) {
        openUserProfile((UserRecommend) model);
    }

    @Override
    protected void onBindViewHolder(Model model, int position, RecyclerView.ViewHolder holder) {
        bindRecommend((UserRecommend) model, position, (ItemViewHolder) holder);
    }

    @Override
    protected void onPrepareItem(Model model) {
        onRecommendPrepared((UserRecommend) model);
    }

    /**
     * Empty hook that runs for each item prepared by the base adapter; subclasses may override it.
     */
    protected void onRecommendPrepared(UserRecommend recommend) {
    }

    protected void openUserProfile(UserRecommend recommend) {
        // All four checks must pass, so sign-up mode never navigates from a row.
        if (recommend != null && !isItemClickDisabled() && activity != null && !signUpMode)
            Intents.openUserPage(activity, recommend.user_id, MeTabItem.MeListMode.Unknown);
    }

    protected void bindRecommend(final UserRecommend recommend, final int position, final ItemViewHolder holder) {
        if (holder == null)
            return;
        // recommend and its user info are used without a null check, so both must be present.
        UserInfo info = recommend.getUserInfo();

        if (holder.avatarImage != null)
            holder.avatarImage.setImageURI(info.avatarUrl);
        // This inline listener reports only follows, never unfollows, to analytics.
        FollowClickHelper.bindFollowButton(holder.followButton, holder.followText, info, new FollowClickHelper.FollowActionListener() {
            @Override
            public void onFollowChanged(UserInfo userInfo, boolean isFollow) {
                if (isFollow) {
                    // Analytics ranks are 1-based, so the first row (position 0) is logged as "1".
                    Integer pos = position + 1; // position is 0-based index
                    if (signUpMode) {
                        new RecommendFollower("follow", "sign_up", pos.toString(), recommend.source);
                    } else {
                        new RecommendFollower("follow", "search", pos.toString(), recommend.source);
                    }
                }
            }

            // Relays a follow request by simulating a click on the follow button, so followButton
            // must exist in the layout.
            public void onFollowRequest() {
                holder.followButton.performClick();
            }
        });
        if (holder.titleText != null)
            holder.titleText.setText(info.displayName);
        if (holder.subtitleText != null)
            holder.subtitleText.setText(info.uniqueId);
        // Locale.US with "%,d" adds grouping commas, e.g. 12345 becomes "12,345". A null count
        // leaves the text unchanged.
        if (holder.followCountText != null && info.followerCount != null)
            holder.followCountText.setText(String.format(Locale.US, "%,d", info.followerCount));
        if (holder.sourceText != null) {
            String sourceText = recommend.getSourceText();
            // A missing source hides the label (GONE), so it takes no space in the row.
            if (sourceText == null)
                holder.sourceText.setVisibility(View.GONE);
            else {
                holder.sourceText.setVisibility(View.VISIBLE);
                holder.sourceText.setText(sourceText);
            }
        }
        if (holder.postsGrid != null) {
            // Each bind creates a new adapter for that row's posts. The click listener below
            // captures this adapter, so a position resolves against the same row's posts.
            final PostListAdapter adapter = new PostListAdapter(activity);
            if (recommend.post != null)
                adapter.addAll(recommend.post);
            holder.postsGrid.setAdapter(adapter);
            holder.postsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    UserRecommend.Post post = adapter.getItem(position);
                    if (post != null)
                        Intents.openPostDetail(activity, post.post_id, true, 0, "", "", "Recommend");
                }
            });
        }
    }

    @Override
    protected NetworkCommon.ListResponse<UserRecommend> fetchPage(int offset, int limit, boolean isStart) {
        // Recommendations are only requested for the first page
        if (userId == null || offset != 0)
            return null;
        // The server type string follows signUpMode, which also picks the page size.
        String type = signUpMode ? "signup" : "search";
        NetworkCommon.ListResponse<UserRecommend> result = null;
        try {
            result = NetworkUser.getRecommendUsers(type, userId, offset, limit).then(new PromisedTask<NetworkUser.RecommandUserResult, Void, NetworkCommon.ListResponse<UserRecommend>>() {
                @Override
                protected NetworkCommon.ListResponse<UserRecommend> run(NetworkUser.RecommandUserResult data) {
                    // A null payload becomes an empty response rather than a null one.
                    return data != null ? data.getResults() : new NetworkCommon.ListResponse<UserRecommend>();
                }

                protected void onProgress(int progress) {
                }
            }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError ex) {
            // On cancellation or a task error, the trace is printed and result stays null, which
            // is then returned.
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Adapter for one row's horizontal post grid; each cell shows one post image.
     */
    public static class PostListAdapter extends ArrayAdapter<UserRecommend.Post> {

        private LayoutInflater inflater;
        private int layoutResId;

        public PostListAdapter(Activity activity) {
            // Passes 0 as the resource id because getView inflates its own layout.
            super(activity, 0);
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutResId = R.layout.bc_view_item_user_recommendation_post;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell view is reused; inflation happens only when none is supplied.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
            }
            final UserRecommend.Post post = getItem(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.bcr_post_image);
            // The image is set only when both the view and the post exist. Otherwise a recycled
            // cell keeps its previous image.
            if (image != null && post != null)
                image.setImageURI(post.post_img);
            return convertView;
        }
    }

    /**
     * Looks up each row view once, when the holder is built. Any of these may be null if the
     * layout lacks the id, which is why bindRecommend checks most of them before use.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        ImageView avatarImage;
        View followButton;
        TextView followText;
        TextView titleText;
        TextView subtitleText;
        TextView followCountText;
        TextView sourceText;
        HorizontalGridView postsGrid;

        public ItemViewHolder(View itemView) {
            super(itemView);
            avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
            followButton = itemView.findViewById(R.id.follow);
            followText = (TextView) itemView.findViewById(R.id.follow_text);
            titleText = (TextView) itemView.findViewById(R.id.title);
            subtitleText = (TextView) itemView.findViewById(R.id.subtitle);
            followCountText = (TextView) itemView.findViewById(R.id.follow_count);
            sourceText = (TextView) itemView.findViewById(R.id.bcr_source);
            postsGrid = (HorizontalGridView) itemView.findViewById(R.id.bcr_posts);
        }
    }
}

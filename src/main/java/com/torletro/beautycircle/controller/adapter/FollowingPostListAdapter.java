/*
 * Shows the posts of followed accounts in a single-column list, with one header row and an
 * engagement line above each post. bindPost lets the base class bind the post, then shows or hides
 * the engagement text and its divider. bindEngagementText builds an HTML sentence from localized
 * patterns that links the first issuer's profile and an engagement list for the remaining issuers.
 * fetchPosts blocks on the following-posts request for the current account and cursor, and
 * shouldRefresh asks for a reload once the list is older than ten minutes.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.PostContentTextView;
import com.pf.common.utility.PromisedTask;

import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 Following post with 1 column.
 */
public class FollowingPostListAdapter extends PfBasePostListAdapter {

    public FollowingPostListAdapter(Activity activity, ViewGroup parent, int visibleThreshold, PostActionListener listener, boolean isLogin) {
        // The cache key includes the account id, so each account keeps its own cached following
        // list.
        super(activity, parent, visibleThreshold, FollowingPostListAdapter.class.getName() + "_" + AccountManager.getAccountId(), listener, isLogin);
        sourceType = "following";
        analyticsLabel = "Following";
        // One header row comes before the posts.
        headerCount = 1;
    }

    private void bindEngagementText(PostContentTextView textView, Post.React react) {
        if (textView != null) {
            // A null or zero count hides the text; react and react.info must be non-null here, and
            // issuers must hold at least one entry for the get(0) calls below.
            if (react.info.count == null || react.info.count == 0) {
                textView.setVisibility(View.GONE);
                return;
            }
            textView.setVisibility(View.VISIBLE);
            String htmlText = "";

            // The scheme and hosts come from string resources and form the in-app link targets.
            final String scheme = activity.getString(R.string.bc_scheme_ybc);
            final String profileHost = activity.getString(R.string.bc_host_profile);
            final String engagementHost = activity.getString(R.string.bc_host_engagement_list);

            String countTitle = "";
            // The title for the engagement list depends on the react type; SkuReview and unknown
            // types leave it empty.
            if("Like".equals(react.type)) {
                countTitle = activity.getResources().getString(R.string.bc_countpattern_like_count_title);
            } else if("Comment".equals(react.type)) {
                countTitle = activity.getResources().getString(R.string.bc_countpattern_comment_count_title);
            } else if("CirIn".equals(react.type)) {
                countTitle = activity.getResources().getString(R.string.bc_countpattern_circle_count_title);
            }

            final String profileActUri = String.format(Locale.US, "%s://%s/%s?%s=%s", scheme, profileHost, react.info.issuers.get(0).userId, "Following", true);
            final String engagementActUri = String.format(Locale.US, "%s://%s/%s?%s=%s", scheme, engagementHost, react.info.actKey, "Title", countTitle);

            // others counts the issuers after the first: three issuers give 2, and a single issuer
            // gives 0, so no others link is built.
            final int others = react.info.issuers.size() - 1;

            String profile_text = null;
            // The display name is HTML-encoded before it goes into the bold link, so markup in a
            // name shows as plain text.
            if(!TextUtils.isEmpty(react.info.issuers.get(0).displayName)) {
                profile_text = "<a href=\"" + profileActUri + "\"><b>" + TextUtils.htmlEncode(react.info.issuers.get(0).displayName) + "</b></a>";
            }

            String others_text = null;
            if(others > 0) {
                others_text = "<a href=\"" + engagementActUri + "\"><b>" + others + "</b></a>";
            }

            // A count of one uses the single-person pattern with only the profile link; SkuReview
            // has a pattern only in this branch.
            if(react.info.count == 1 && !TextUtils.isEmpty(profile_text)) {
                String pattern = "";
                if("Like".equals(react.type)) {
                    pattern = activity.getResources().getString(R.string.bc_countpattern_like_count_following_one);
                } else if("Comment".equals(react.type)) {
                    pattern = activity.getResources().getString(R.string.bc_countpattern_comment_count_following_one);
                } else if("CirIn".equals(react.type)) {
                    pattern = activity.getResources().getString(R.string.bc_countpattern_circle_count_following_one);
                } else if("SkuReview".equals(react.type)) {
                    pattern = activity.getResources().getString(R.string.bc_countpattern_circle_count_sku_review_one);
                }
                htmlText = String.format(Locale.getDefault(), pattern, profile_text);
            } else if(!TextUtils.isEmpty(profile_text) && !TextUtils.isEmpty(others_text)) {
                String pattern = "";
                if("Like".equals(react.type)) {
                    pattern = activity.getResources().getQuantityString(R.plurals.bc_countpattern_like_count_following, others);
                } else if("Comment".equals(react.type)) {
                    pattern = activity.getResources().getQuantityString(R.plurals.bc_countpattern_comment_count_following, others);
                } else if("CirIn".equals(react.type)) {
                    pattern = activity.getResources().getQuantityString(R.plurals.bc_countpattern_circle_count_following, others);
                }

                htmlText = String.format(Locale.getDefault(), pattern, profile_text, others_text);
            }

            // When no pattern matched, htmlText stays empty and the view is hidden.
            if(!TextUtils.isEmpty(htmlText)) {
                textView.setTextViewHTML(htmlText);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void bindPost(Post post, int position, PostListViewHolder holder) {
        super.bindPost(post, position, holder);
        // A post with no react, no positive count or no type hides both the text and its divider;
        // react.info is read without a check, so any react must carry info.
        if(post.react == null || post.react.info.count == null || post.react.info.count <= 0
           || post.react.type == null) {
            holder.post_engagement_text.setVisibility(View.GONE);
            holder.post_engagement_divider.setVisibility(View.GONE);
            return;
        }

        // Both views are shown before binding, and bindEngagementText may still hide the text when
        // no pattern fits, which leaves the divider visible.
        holder.post_engagement_text.setVisibility(View.VISIBLE);
        holder.post_engagement_divider.setVisibility(View.VISIBLE);
        bindEngagementText(holder.post_engagement_text, post.react);
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int visibleThreshold, int orderBy, boolean refresh) {
        NetworkCommon.ListResponse<Post> result = null;
        Long acctId = AccountManager.getAccountId();
        // trackingId is the sum of the two arguments, e.g. 20 and 40 give 60.
        trackingId = visibleThreshold + orderBy;
        try {
            PromisedTask<?, ?, NetworkCommon.EventResultList<Post>> task =
                    Post.listFollowingPosts(acctId, nextCursor, orderBy)
                        .then(new PromisedTask<NetworkCommon.EventResultList<Post>, Void, NetworkCommon.EventResultList<Post>>() {
                            @Override
                            public NetworkCommon.EventResultList<Post> run(NetworkCommon.EventResultList<Post> rslt) {
                                // The run step passes the result through unchanged; the chained
                                // task adds only the progress relay to a BaseActivity host.
                                return rslt;
                            }
                            public void onProgress(int newProgress) {
                                if (activity != null && activity instanceof BaseActivity) {
                                    ((BaseActivity) activity).updateProgress(newProgress);
                                }
                            }
                        });
            // get blocks until the chain ends; a cancelled or failed task is printed and null is
            // returned.
            result = task.get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // A LinearLayoutManager gives the single column.
        return new LinearLayoutManager(context);
    }

    public boolean shouldRefresh() {
        // Unlike the trending-only checks in the category and event lists, any following list
        // older than 600000 ms (ten minutes) sets needsRefresh.
        boolean shouldRefresh = (System.currentTimeMillis() - lastRefreshTime) > 600000L;
        if (shouldRefresh) {
            needsRefresh = true;
        } else {
            shouldRefresh = super.shouldRefresh();
        }
        return shouldRefresh;
    }
}

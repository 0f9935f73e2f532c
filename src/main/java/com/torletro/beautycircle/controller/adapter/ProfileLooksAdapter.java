/*
 * Lists the looks of one user in a vertical staggered grid, optionally narrowed by a filter. The
 * constructor passes no key to the base class and then calls setFilter, which builds the cache key
 * from userId, filter and the current user id, so each user and filter combination is kept apart.
 * fetchPosts requests looks with those values and forwards progress to a BaseActivity host.
 * bindPost attaches the post to the circle-it button so that one shared listener can hand it to
 * the activity.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BaseFbActivity;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Looks adapter of a user
 */
public class ProfileLooksAdapter extends PfBasePostListAdapter {
    public Long userId = null;
    private String filter = null;

    public ProfileLooksAdapter(Activity activity, ViewGroup listView, int maxRowCount, Long userId, PostActionListener listener) {
        super(activity, listView, maxRowCount, null, listener, true);
        this.userId = userId;
        this.analyticsSource = "profile_look";
        this.pageName = "MeLooks";
        // Must come after userId is assigned, since the key embeds it; with userId 5 and current
        // user 42 the key ends in "_5_null_42".
        setFilter(null);
    }

    public void setFilter(String filterType) {
        this.filter = filterType;
        // Changing the filter changes the key, e.g. filter "beauty" gives "..._5_beauty_42".
        setCacheKey(ProfileLooksAdapter.class.getName() + "_" + userId + "_" + filter + "_" + AccountManager.getCurrentUserId());
    }

    @Override
    protected void bindPost(Post data, int position, PostListViewHolder holder) {
        super.bindPost(data, position, holder);
        View circleItButton = holder.issue_btn_circle_it;
        if (circleItButton != null) {
            // The post stored as the tag is what itemClickListener reads back on click.
            circleItButton.setTag(data);
            circleItButton.setOnClickListener(itemClickListener);
        }
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), 1);
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int offset, int count, boolean isPrev) {
        NetworkCommon.ListResponse<Post> result = null;
        try {
            result = NetworkPost.fetchLooks(userId, filter, null, AccountManager.getCurrentUserId(), offset, count).then(new PromisedTask<NetworkCommon.ListResponse<Post>, Void, NetworkCommon.ListResponse<Post>>() {
                @Override
                public NetworkCommon.ListResponse<Post> run(NetworkCommon.ListResponse<Post> values) {
                    return values;
                }

                public void onProgress(int progress) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity)activity).onLoadProgress(progress);
                    }
                }
            }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * One listener is shared by every row; it takes the clicked post from the view tag and does
     * nothing when activity is null.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (activity != null) {
                ((BaseFbActivity)activity).onItemClick(view, (Post)view.getTag());
            }
        }
    };
}

/*
 * Shows posts related to a source post in a vertical staggered grid. The cache key joins the class
 * name, sourceId and the current user id. sourceId is also stored for fetchPosts, which asks
 * Post.fetchRelatedPosts for a page at offset and count on behalf of the current user. Progress is
 * forwarded to a BaseActivity host, and failures return null.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Related post adapter
 */
public class RelatedPostAdapter extends PfBasePostListAdapter {

    public RelatedPostAdapter(Activity activity, ViewGroup listView, int maxRowCount, Long sourceId, PostActionListener listener) {
        super(activity, listView, maxRowCount, RelatedPostAdapter.class.getName() + "_" + sourceId + "_" + AccountManager.getCurrentUserId(), listener, true);
        // sourceId is not declared in this class; this assigns the inherited field that fetchPosts
        // reads.
        this.sourceId = sourceId;
        this.analyticsSource = "related_post";
        this.pageName = "RelatedPost";
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int offset, int count, boolean isPrev) {
        NetworkCommon.ListResponse<Post> result = null;
        // Records the end of the requested window, e.g. offset 0 and count 20 give 20.
        this.trackingId = offset + count;

        try {
            Long userId = AccountManager.getCurrentUserId();
            // The second argument is passed as null, and get() waits for the response.
            result = Post.fetchRelatedPosts(sourceId, null, userId, offset, count).then(new PromisedTask<NetworkCommon.ListResponse<Post>, Void, NetworkCommon.ListResponse<Post>>() {
                @Override
                public NetworkCommon.ListResponse<Post> run(NetworkCommon.ListResponse<Post> values) {
                    return values;
                }
                public void onProgress(int progress) {
                    if (activity != null && activity instanceof BaseActivity) {
                        ((BaseActivity)activity).onLoadProgress(progress);
                    }
                }
            }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            // Cancellation or a task error leaves result null.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), 1);
    }
}

/*
 * Shows one user's posts in a vertical staggered grid. The constructor passes no key, and until
 * formatCount runs, both userId and the key stay null. formatCount stores the user id and sets the
 * cache key from it and the current user id. fetchPosts asks CircleRequestApi for that user's
 * posts at offset and count and waits for the response.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.CircleRequestApi;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * User post mosaic adapter
 */
public class UserPostGridAdapter extends PfBasePostListAdapter {
    private Long userId = null;

    public UserPostGridAdapter(Activity activity, ViewGroup listView, int maxRowCount, PostActionListener listener) {
        super(activity, listView, maxRowCount, null, listener, true);
    }

    public void formatCount(long userId) {
        this.userId = userId;
        // For user 7 viewed by account 42, the key ends in "_7_42".
        setCacheKey(UserPostGridAdapter.class.getName() + "_" + this.userId + "_" + AccountManager.getCurrentUserId());
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int offset, int count, boolean isPrev) {
        NetworkCommon.ListResponse<Post> result = null;
        try {
            Long currentUserId = AccountManager.getCurrentUserId();
            // When there is no current user id, -1 is sent in its place.
            result = CircleRequestApi.fetchUserPosts(userId, currentUserId != null ? currentUserId : -1L, offset, count).then(new PromisedTask<NetworkCommon.ListResponse<Post>, Void, NetworkCommon.ListResponse<Post>>() {
                @Override
                public NetworkCommon.ListResponse<Post> run(NetworkCommon.ListResponse<Post> values) {
                    return values;
                }
                // Progress is ignored here.
                public void onProgress(int progress) {
                }
            }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            // The result stays null after a cancellation or a task error.
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), 1);
    }
}

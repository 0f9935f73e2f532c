/*
 * Lists the posts liked by one user, the first entry of userIds, for the profile likes page.
 * setUserIds stores the ids and rebuilds the cache key from that first id and the current user id.
 * fetchPosts requests that user's "Post" items by offset and count, waits for the result and
 * forwards progress to a BaseActivity host.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Liked looks of a user
 */
public class LikedPostAdapter extends BrandSelectionListener {

    public LikedPostAdapter(Activity activity, ViewGroup listView, int maxRowCount, Long[] userIds, PostActionListener listener) {
        super(activity, listView, maxRowCount, userIds, listener);
        this.analyticsSource = "profile_likes";
        this.pageName = "MeLikes";
    }

    @Override
    public void setUserIds(Long[] userIds) {
        this.userIds = userIds;
        // A null or empty array yields a null id, which appears as "null" in the key, e.g.
        // "..._null_42"; otherwise ids {7, 9} with current user 42 give "..._7_42".
        Long userId = this.userIds != null && this.userIds.length > 0 ? this.userIds[0] : null;
        setCacheKey(LikedPostAdapter.class.getName() + "_" + userId + "_" + AccountManager.getCurrentUserId());
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int offset, int count, boolean isPrev) {
        NetworkCommon.ListResponse<Post> result = null;
        try {
            // Only CancellationException and TaskError are caught below, and in those cases result
            // stays null.
            result = NetworkPost.fetchPostsByType("Post", userIds[0], AccountManager.getCurrentUserId(), offset, count).then(new PromisedTask<NetworkCommon.ListResponse<Post>, Void, NetworkCommon.ListResponse<Post>>() {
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

}

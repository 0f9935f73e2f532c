/*
 * Lists look posts for one look source in a staggered grid, cached per account id and source. The
 * constructor and setSource both derive the analytics label from the source and rebuild the cache
 * key. fetchPosts blocks on a look-post request paged by start and count.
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
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

public class LookSalonPostListAdapter extends PfBasePostListAdapter {
    public LookSalonPostListAdapter(Activity activity, ViewGroup parent, int visibleThreshold, PostActionListener listener) {
        super(activity, parent, visibleThreshold, null, listener, true);
        // The inherited defaultSource is passed to setOverrideSource before the label and key are
        // derived from it.
        setOverrideSource(defaultSource);
        sourceType = "look_salon";
        // "YMK" gets the YMKLook label; any other source, including null, gets YCNLook.
        if ("YMK".equals(defaultSource)) {
            analyticsLabel = "YMKLook";
        } else {
            analyticsLabel = "YCNLook";
        }
        // The base constructor received a null key, so the real key is set here once the source is
        // known.
        updateCacheKey();
    }

    public void setSource(String newSource) {
        // The label and key steps of the constructor are repeated here, but setOverrideSource is
        // not called.
        defaultSource = newSource;
        if ("YMK".equals(this.defaultSource)) {
            analyticsLabel = "YMKLook";
        } else {
            analyticsLabel = "YCNLook";
        }
        updateCacheKey();
    }

    public String getSource() {
        return defaultSource;
    }

    private void updateCacheKey() {
        // Account 42 with source YMK gives the class name followed by _42_YMK.
        setCacheKey(LookSalonPostListAdapter.class.getName() + "_" + AccountManager.getAccountId() + "_" + defaultSource);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int start, int count, boolean refresh) {
        NetworkCommon.ListResponse<Post> results = null;
        this.trackingId = count;

        try {
            Long acctId = AccountManager.getAccountId();
            PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> task =
                    Post.listLookPosts(null, defaultSource, null, acctId, start, count)
                        .then(new PromisedTask<NetworkCommon.ListResponse<Post>, Void, NetworkCommon.ListResponse<Post>>() {

                            @Override
                            public NetworkCommon.ListResponse<Post> run(NetworkCommon.ListResponse<Post> value) {
                                return value;
                            }

                            public void onProgress(int newProgress) {
                                if (activity != null && activity instanceof BaseActivity) {
                                    ((BaseActivity) activity).updateProgress(newProgress);
                                }
                            }
                        });
            results = task.get();
        } catch (Exception e) {
            Log.e(e);
            e.printStackTrace();
        }

        return results;
    }
}

/*
 * Loads posts matching a search keyword page by page and lays them out in a vertical staggered
 * grid. The cache key handed to the base class joins the class name, the keyword and the current
 * user id, so each keyword and account gets its own key, for example "..._lipstick_42". fetchPosts
 * waits synchronously on the keyword search and forwards loading progress to the hosting activity
 * when it is a BaseActivity.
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
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;

/**
 * Keyword search result adapter
 */
public class KeywordSearchAdapter extends PfBasePostListAdapter {
    private String keyword;

    public KeywordSearchAdapter(Activity activity, ViewGroup listView, int maxRowCount, String keyword, PostActionListener listener) {
        super(activity, listView, maxRowCount, KeywordSearchAdapter.class.getName() + "_" + keyword + "_" + AccountManager.getCurrentUserId(), listener, true);
        this.keyword = keyword;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The span count comes from BeautyCircleUtils.getMultiColumnCount(), and orientation 1 is
        // StaggeredGridLayoutManager.VERTICAL, so the columns fill from top to bottom.
        return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), 1);
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int offset, int count, boolean isPrev) {
        NetworkCommon.ListResponse<Post> result = null;
        this.trackingId = count;
        try {
            // The chained task returns the response unchanged and exists to relay progress through
            // onProgress; get() waits for the final response.
            result = NetworkSearch.searchKeywordPosts(keyword, offset, count, AccountManager.getCurrentUserId()).then(new PromisedTask<NetworkCommon.ListResponse<Post>, Void, NetworkCommon.ListResponse<Post>>() {
                @Override
                public NetworkCommon.ListResponse<Post> run(NetworkCommon.ListResponse<Post> values) {
                    return values;
                }

                public void onProgress(int progress) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).onLoadProgress(progress);
                    }
                }
            }).get();
        } catch (Exception e) {
            // Any exception leaves result null, so the caller gets null rather than a partial
            // page.
            Log.e(e);
            e.printStackTrace();
        }
        return result;
    }
}

/*
 * Shows posts found for a keyword in a vertical staggered grid and supports a pick mode. The
 * constructor sets the analytics source, the keyword and a page name chosen from smartTagName, and
 * builds the cache key from the keyword and the current user id. fetchPosts searches by
 * sourceKeyword and returns null when there is no keyword or when any exception occurs. openPost
 * either returns the tapped post to a PfSearchActivity waiting for a result or opens it normally.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.controller.activity.PfSearchActivity;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.torletro.beautycircle.utility.AccountManager;

/**
 * Keyword search result adapter
 */
public class SearchResultAdapter extends PfBasePostListAdapter {

    public SearchResultAdapter(Activity activity, ViewGroup listView, int maxRowCount, String source, String keyword, PostActionListener listener, boolean hasSmallCache, String smartTagName) {
        super(activity, listView, maxRowCount, SearchResultAdapter.class.getName() + "_" + keyword + "_" + AccountManager.getCurrentUserId(), listener, true);
        this.analyticsSource = source;
        this.sourceKeyword = keyword;
        // smartTagName must not be null, since a switch on a null String throws
        // NullPointerException; any other unknown value falls back to "Search".
        switch (smartTagName) {
            case "trending_tag":
                this.pageName = "Search_Trending_Tag";
                break;
            case "smart_tags":
                this.pageName = "Search_Smart_Tag";
                break;
            default:
                this.pageName = "Search";
                break;
        }
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int offset, int count, boolean isPrev) {
        NetworkCommon.ListResponse<Post> result = null;

        try {
            if (sourceKeyword != null) {
                // get() waits for the search result, and no progress is relayed.
                result = NetworkSearch.searchPosts(sourceKeyword, offset, count, AccountManager.getCurrentUserId()).get();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), 1);
    }

    @Override
    protected void openPost(Post data) {
        // Taps are ignored while a page is loading.
        if (data == null || isLoading()) {
            return;
        }
        // In pick mode the post travels back as its toString() under the "Post" extra with
        // RESULT_OK, and the search screen closes instead of opening the post.
        if (activity instanceof PfSearchActivity && ((PfSearchActivity)activity).hasPendingResult()) {
            clickCount++;
            Intent intent = new Intent();
            intent.putExtra("Post", data.toString());
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
        else
            super.openPost(data);
    }
}

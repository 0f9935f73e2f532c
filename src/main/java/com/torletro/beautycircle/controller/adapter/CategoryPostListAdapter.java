/*
 * Loads pages of posts for one category, or for the trending feed when neither a category nor a
 * source is given, and shows them in a multi-column staggered grid. The base adapter calls
 * fetchPosts, which blocks on a chained network request built from the account id, category,
 * source and the inherited page cursors. The chained step also feeds a non-empty trending page
 * into the discover tile images and relays progress to a BaseActivity host. The constructor's
 * cache key keeps each category and source pair apart, and shouldRefresh adds a trending-only age
 * check before the base rule.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.model.BCTileImage;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.AdCodeProvider;
import com.torletro.beautycircle.utility.DefaultUtils;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class CategoryPostListAdapter extends PfBasePostListAdapter {

    public boolean refreshRequested;

    private Long cursorFrom = 0L;
    private Long cursorTo = 0L;
    final private Long categoryId;

    public CategoryPostListAdapter(Activity activity, ViewGroup parent, int visibleThreshold, Long categoryId, String source, PostActionListener listener) {
        // The cache key joins the class name, the category id and the source, writing "null" for a
        // missing one, so category 5 with no source gives the class name followed by _5_null.
        super(activity, parent, visibleThreshold, CategoryPostListAdapter.class.getName() + "_" + (categoryId != null ? categoryId : "null") + "_" + (source != null ? source : "null"), listener, true);

        this.categoryId = categoryId;
        this.sourceType = source;
        // With neither a category nor a source the list becomes the trending feed: it starts with
        // hasMore set and takes its ad listener and ad code from the shared providers, while any
        // category or source list only gets the Category label.
        if (categoryId == null && sourceType == null) {
            sourceType = "trending";
            analyticsLabel = "Trending";
            hasMore = true;
            adManager = DefaultUtils.getAdListener();
            adCode = AdCodeProvider.getAdCode(1);
        } else {
            analyticsLabel = "Category";
        }
    }

    /** Only the trending list feeds the discover tile images. */
    protected boolean shouldUpdateTiles() {
        return "trending".equals(sourceType);
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int visibleThreshold, int orderBy, boolean refresh) {
        NetworkCommon.ListResponse<Post> result = null;
        // trackingId is the sum of the two arguments, so a threshold of 20 with orderBy 40 gives
        // 60.
        this.trackingId = visibleThreshold + orderBy;
        try {
            Long acctId = AccountManager.getAccountId();
            PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> task = Post
                    .listPosts(null, categoryId, sourceType, null, null, acctId, pageCursor, nextCursor, orderBy)
                    .then(new PromisedTask<NetworkCommon.ListResponse<Post>, Void, NetworkCommon.ListResponse<Post>>() {
                        @Override
                        public NetworkCommon.ListResponse<Post> run(NetworkCommon.ListResponse<Post> rslt) {
                            // Tiles change only for trending and only from a non-empty page, so an
                            // empty or null page leaves the current discover images as they are.
                            if (shouldUpdateTiles() && rslt != null && rslt.results != null && !rslt.results.isEmpty())
                                BCTileImage.updateDiscoverImages(rslt.results);
                            return rslt;
                        }
                        public void onProgress(int newProgress) {
                            if (activity instanceof BaseActivity) {
                                ((BaseActivity) activity).updateProgress(newProgress);
                            }
                        }});
            // get blocks the calling thread until the chain ends; a cancelled or failed task is
            // printed and the method returns null.
            result = task.get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    public void reset() {
        // The cursor fields are zeroed before the base reset runs.
        cursorFrom = 0L;
        cursorTo = 0L;
        super.reset();
    }

    // The trending list is refreshed once it is older than ten minutes.
    public boolean shouldRefresh() {
        // A stale trending list also sets needsRefresh; any other source, or a trending list
        // refreshed within 600000 ms, falls back to the base rule.
        boolean shouldRefresh = "trending".equals(sourceType) && ((System.currentTimeMillis() - lastRefreshTime) > 600000L);
        if (shouldRefresh) {
            needsRefresh = true;
        } else {
            shouldRefresh = super.shouldRefresh();
        }
        return shouldRefresh;
    }

}

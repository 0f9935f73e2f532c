/*
 * Lists the posts of one event in a staggered grid and records shop-look analytics for them.
 * fetchPosts blocks on a chained event-post request. The chained run step stores each non-empty
 * page in shownPosts and logs its impressions once until resetImpressions is called. The
 * overridden resolve posts the event title and background colour to an EventPostsActivity host on
 * the UI thread. updateEvent switches the event and re-keys the cache, and openPost adds a click
 * event after the base behaviour.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.controller.activity.EventPostsActivity;
import com.torletro.beautycircle.controller.clflurry.ShopLookPage;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class EventPostListAdapter extends PfBasePostListAdapter {
    /**
     * Set after a batch of impressions is logged; while it is true logImpressions does nothing,
     * until resetImpressions clears it.
     */
    private boolean impressionLogged;
    private String eventSource;
    private String analyticsSection;
    private Long eventId;
    /**
     * The activity the adapter was built with; the task callbacks test its type for the title
     * update and for progress reports.
     */
    private Activity hostActivity;
    /**
     * Per instance, so each adapter keeps its own list; each non-empty page replaces it rather
     * than appending.
     */
    private ArrayList<Post> shownPosts = new ArrayList<Post>();

    public EventPostListAdapter(Activity activity, ViewGroup parent, int visibleThreshold, Long eventId, String eventSource, String label, String section, PostActionListener listener) {
        // The key joins the class name, event id and source, so id 7 with source "x" gives the
        // class name followed by _7_x, and a null id or source appears as "null".
        super(activity, parent, visibleThreshold, buildCacheKey(eventId, eventSource), listener, true);
        this.hostActivity = activity;
        this.eventSource = eventSource;
        this.eventId = eventId;
        this.analyticsLabel = label;
        this.analyticsSection = section;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
    }

    private static String buildCacheKey(Long eventId, String eventSource) {
        return EventPostListAdapter.class.getName() + "_" + eventId + "_" + eventSource;
    }

    public void updateEvent(Long eventId, String eventSource) {
        // The cache key is rebuilt only when the id or the source differs from the current one; a
        // call with the same pair leaves everything as it is.
        if (!ObjectUtils.equal(this.eventId, eventId) || !ObjectUtils.equal(this.eventSource, eventSource)) {
            this.eventId = eventId;
            this.eventSource = eventSource;
            setCacheKey(buildCacheKey(eventId, eventSource));
        }
    }

    public Long getEventId() {
        return eventId;
    }

    public String getEventSource() {
        return eventSource;
    }

    public void resetImpressions() {
        impressionLogged = false;
    }

    public void logImpressions() {
        // One look_show page event is built per stored post, carrying its sold-out state, post id,
        // event id and source; with the flag set or no posts stored nothing is built.
        if (!impressionLogged && !CollectionUtils.isEmpty(shownPosts)) {
            for (Post p : shownPosts) {
                // Boolean.TRUE.equals counts a null sold-out value as not sold out;
                // Long.toString(eventId) unboxes the id, so it needs a non-null eventId.
                new ShopLookPage("look_show", EventPostsActivity.defaultSourceType, Boolean.TRUE.equals(p.isSoldOut()), Long.toString(p.postId), Long.toString(eventId), eventSource);
            }
            impressionLogged = true;
        }
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int visibleThreshold, int orderBy, boolean refresh) {
        NetworkCommon.ListResponse<Post> result = null;
        // trackingId is the sum of the two arguments, e.g. 20 and 40 give 60.
        this.trackingId = visibleThreshold + orderBy;
        try {
            Long acctId = AccountManager.getAccountId();

            PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> task = Post
                    .listEventPosts(eventSource, eventId, acctId, nextCursor, orderBy)
                    .then(new PromisedTask<NetworkCommon.EventResultList<Post>, Void, NetworkCommon.ListResponse<Post>>() {
                        @Override
                        public NetworkCommon.ListResponse<Post> run(NetworkCommon.EventResultList<Post> rslt) {
                            // An empty page keeps the previous shownPosts, and because
                            // impressionLogged stays true after the first batch, a later page is
                            // logged only after resetImpressions.
                            if (!CollectionUtils.isEmpty(rslt.results)) {
                                shownPosts.clear();
                                shownPosts.addAll(rslt.results);
                                logImpressions();
                            }
                            return rslt;
                        }

                        @Override protected synchronized void resolve(final NetworkCommon.ListResponse<Post> result) {
                            // The title and background are set on the main thread; resolve runs on the task's thread.
                            if (hostActivity instanceof EventPostsActivity && result instanceof NetworkCommon.EventResultList) {
                                final EventPostsActivity host = (EventPostsActivity) hostActivity;
                                host.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        host.getTopBar().setTitle(((NetworkCommon.EventResultList) result).evtTitle);
                                        NetworkCommon.EvtMeta evtMeta = ((NetworkCommon.EventResultList) result).evtMeta;
                                        // The background colour is applied only when meta exists
                                        // and its bgColor string is non-empty.
                                        if (evtMeta != null && !TextUtils.isEmpty(evtMeta.bgColor)) {
                                            host.setFragmentPage(ResourceUtils.parseColor(evtMeta.bgColor));
                                        }
                                    }
                                });
                            }
                            // super.resolve runs after the UI work is queued and receives the
                            // result unchanged.
                            super.resolve(result);
                        }
                        public void onProgress(int newProgress) {
                            if (hostActivity instanceof BaseActivity) {
                                ((BaseActivity) hostActivity).updateProgress(newProgress);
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
    protected void openPost(Post post) {
        // The base class opens the post first, then a click_post event is built with the same
        // fields as the impression events.
        super.openPost(post);
        new ShopLookPage("click_post", EventPostsActivity.defaultSourceType, Boolean.TRUE.equals(post.isSoldOut()),
                Long.toString(post.postId), Long.toString(eventId), eventSource);
    }

    public boolean shouldRefresh() {
        // The ten-minute rule (600000 ms) applies only when sourceType is "trending"; in every
        // other case the base rule decides.
        boolean shouldRefresh = "trending".equals(sourceType) && ((System.currentTimeMillis() - lastRefreshTime) > 600000L);
        if (shouldRefresh) {
            needsRefresh = true;
        } else {
            shouldRefresh = super.shouldRefresh();
        }
        return shouldRefresh;
    }
}

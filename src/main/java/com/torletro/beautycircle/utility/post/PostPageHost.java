/*
 * Gives a post page one contract with its screen: the activity, feed and views, post ids,
 * view-time bookkeeping and layout updates. Two defaults chain to other members, so overriding
 * getPostFeed or updateLayoutState also changes getAdapter or showLayoutState. Default setters
 * store nothing, so a host that keeps ids or times must override both halves of each get and set
 * pair.
 */
package com.torletro.beautycircle.utility.post;

import android.view.View;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.controller.adapter.PostDataSource;
import com.torletro.beautycircle.model.Post;

/**
 * What a post page asks of the screen that shows it. Every member has a neutral default, so a host
 * only writes the ones it has.
 */
public interface PostPageHost {
    default BaseActivity getBaseActivity() { return null; }
    default PostDataSource getPostFeed() { return null; }
    /**
     * A host whose adapter is its feed needs to override only getPostFeed.
     */
    default PostDataSource getAdapter() { return getPostFeed(); }
    default View getRootView() { return null; }
    default View getLiveUnitView() { return null; }
    default void updatePost(Post post) { }
    default void refreshPostView() { }
    default void trackCurrentPost() { }
    default int getCurrentPosition() { return 0; }
    default String getEntrySource() { return null; }
    default String getSourceUrl() { return null; }
    default int getUnitType() { return 0; }
    default long getPostId() { return 0L; }
    default void setPostId(long postId) { }
    default long getPrevPostId() { return 0L; }
    default void setPrevPostId(long prevPostId) { }
    default long getRelatedPostId() { return 0L; }
    default long getExtLookStartTime() { return 0L; }
    default long getResumeTime() { return 0L; }
    default void setResumeTime(long resumeTime) { }
    default long getAccumulatedViewTime() { return 0L; }
    default void setAccumulatedViewTime(long accumulatedViewTime) { }
    default void updateLayoutState(boolean isContentVisible, boolean isEmptyVisible) { }
    /**
     * Network on and post open gives (true, false); a closed post gives (false, true) whatever the
     * network; network off and open gives (false, false). PostPageItem passes (true, true) on a
     * failed fetch, which gives (false, true).
     */
    default void showLayoutState(boolean networkOn, boolean postClosed) { updateLayoutState(networkOn && !postClosed, postClosed); }
}

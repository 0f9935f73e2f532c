/*
 * Callbacks a post list sends its host about loading, reload, refresh, header view and page or
 * post selection. Only onLoadStart has a default, which does nothing.
 */
package com.torletro.beautycircle.controller.adapter;

import android.view.View;

import com.torletro.beautycircle.model.Post;

public interface PostActionListener {
    /** A page starts loading. */
    default void onLoadStart() {
    }

    void setLoading(boolean isLoading);
    void setLoadingState(boolean loadMoreActive, boolean autoLoadMore);
    void onReload();
    void setHeaderView(View headerView);
    void onPageSelected(int pos);
    void onPostSelected(Post post);
    void onRefresh();
}

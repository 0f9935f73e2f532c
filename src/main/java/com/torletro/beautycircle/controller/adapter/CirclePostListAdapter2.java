/*
 * A post list adapter that hands a null cache key to the base class and does not keep the circle
 * id list it is given. Its fetchPosts, createLayoutManager and the circle detail task each yield
 * null.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.pf.common.utility.PromisedTask;

import java.util.List;

public class CirclePostListAdapter2 extends PfBasePostListAdapter {

    public CirclePostListAdapter2(Activity activity, ViewGroup parent, int visibleThreshold, List<Long> circleIds, PostActionListener listener) {
        super(activity, parent, visibleThreshold, null, listener, true);
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int visibleThreshold, int orderBy, boolean refresh) {
        return null;
    }

    /**
     * Each call builds a new task whose run step returns null for any input.
     */
    public static PromisedTask<?, ?, CircleDetail> newCircleDetailTask() {
        return new PromisedTask<Void, Void, CircleDetail>() {
            @Override
            protected CircleDetail run(Void param) {
                return null;
            }
        };
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return null;
    }
}

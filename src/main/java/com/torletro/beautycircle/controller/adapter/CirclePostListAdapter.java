/*
 * Feeds the inherited post list with posts from one circle, shown in a vertical staggered grid.
 * Each call to fetchPosts asks Post.listCirclePosts for a page, using the circle's id, type and
 * default type, the current user, and the base class's pageCursor and nextCursor. It passes the
 * reply through createResultTask and blocks until it is done. On cancellation or a TaskError the
 * method returns null.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.BeautyCircleUtils;
import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class CirclePostListAdapter extends PfBasePostListAdapter {
	private final static String tag = null;
	private final String cacheKey = tag;
	private final CircleDetail circleDetail;

	public CirclePostListAdapter(Activity activity, ViewGroup broadLayout, int pageSize, CircleDetail circleDetail, PostActionListener listener) {
		// The label passed to the base class joins the class name, circle id and circle type id
		// with underscores, so circle 12 of type 3 gets "…CirclePostListAdapter_12_3". This keeps
		// the labels of different circles apart.
		super(activity, broadLayout, pageSize, CirclePostListAdapter.class.getName() + "_" + circleDetail.id + "_" + circleDetail.circleTypeId, listener, true);
		analyticsSource = "circle";
		pageName = "MeCircles";
		this.circleDetail = circleDetail;
	}
	
	@Override
	protected RecyclerView.LayoutManager createLayoutManager() {
		// The column count comes from BeautyCircleUtils at creation time, and items stack
		// vertically within each column.
		return new StaggeredGridLayoutManager(BeautyCircleUtils.getMultiColumnCount(), StaggeredGridLayoutManager.VERTICAL);
	}
	@Override
	protected NetworkCommon.ListResponse<Post> fetchPosts(int startOffset, int pageSize, boolean networkPaging) {
		NetworkCommon.ListResponse<Post> result = null;
		try {
			// With no circle there is nothing to request, so the method returns null without
			// making a network call.
			if (circleDetail == null) {
				return result;
			}
			Long user_id = AccountManager.getUserId();
			// Get Post
			result = Post.listCirclePosts(circleDetail.id, circleDetail.circleTypeId, circleDetail.defaultType, null, cacheKey, user_id, pageCursor, nextCursor, pageSize)
					.then(createResultTask(activity)).get();
		} catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
			e.printStackTrace();
		}

		return result;
	}


}

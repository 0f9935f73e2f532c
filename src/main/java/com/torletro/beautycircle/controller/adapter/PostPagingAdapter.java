package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.ViewGroup;

import com.torletro.beautycircle.model.Post;
import com.lanroRel.AdConfig;

/**
 * Base for paged post lists. Items of view type -201 take the whole row under both staggered and
 * plain grid layout managers.
 */
abstract public class PostPagingAdapter<VH extends RecyclerView.ViewHolder> extends PfPagingArrayAdapter<Post, VH> {
	protected Activity activity;
	String analyticsLabel;
    protected String analyticsSource;
    int headerCount;
	AdConfig adManager;
	boolean hasMore = false;
	public boolean loadMore;

    public static boolean sPaused = false;

	PostPagingAdapter(Activity activity, ViewGroup broadLayout, int columnCount, int pageSize, String analyticsLabel, PostActionListener listener, boolean networkPaging) {
        super(activity, broadLayout, columnCount, pageSize, analyticsLabel, listener, networkPaging);
        this.activity = activity;
	}

    /** Shows a post in its row; the post lists implement it. */
    protected void bindPost(Post post, int position, VH holder) {
    }

    /** Called once a post has been shown in its row. */
    protected void onPostBound(Post post) {
    }

    /** A tapped post opens; the post lists implement it. */
    protected void openPost(Post post) {
    }

    @Override
    protected void onBindViewHolder(Post item, int position, VH holder) {
        bindPost(item, position, holder);
        onPostBound(item);
    }

    @Override
    protected void onItemClicked(Post item) {
        openPost(item);
    }

    public void onShow(){}

    public void onHide(){}


    void onRelease() {

	}

	@Override
	public void onViewAttachedToWindow(VH viewHolder) {
		super.onViewAttachedToWindow(viewHolder);
		// View type -201 spans the full row
		if (viewHolder.getItemViewType() == VIEW_TYPE_FOOTER) {
			ViewGroup.LayoutParams layoutParams = viewHolder.itemView.getLayoutParams();
			// Only staggered-grid params are changed here; plain grids get their span through the
			// lookup installed in onAttachedToRecyclerView.
			if (layoutParams != null && layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
				((StaggeredGridLayoutManager.LayoutParams)layoutParams).setFullSpan(true);
			}
		}
	}

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        final RecyclerView.LayoutManager layoutManger = recyclerView.getLayoutManager();
        if (layoutManger instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManger;
            // Type -201 takes gridLayoutManager.getSpanCount() spans and every other item takes one.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int viewType = getItemViewType(position);
                    if (viewType == VIEW_TYPE_FOOTER) {
                        return gridLayoutManager.getSpanCount();
                    }
                    return 1;
                }
            });
        }
    }

}

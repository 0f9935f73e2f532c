/*
 * Shows circle categories as a two-column grid of name and image tiles and opens a category screen
 * when one is tapped. The paging base class drives binding and clicks through the overridden
 * hooks, but loadPage returns null, so this adapter never fetches pages itself. A tap routes
 * either to the category view or to the circle list, depending on the category's defaultType.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.model.CircleType;
import com.torletro.beautycircle.model.network.NetworkCommon;

public class PfCircleTypeListAdapter extends PfPagingArrayAdapter<CircleType, RecyclerView.ViewHolder> {
    protected Activity activity;
    /**
     * Used both for the grid's columns and as the span of full-width rows, so changing it keeps
     * the two consistent.
     */
    private final int spanCount = 2;

    /**
     * Page size is 20, with no cache key and no action listener.
     */
    public PfCircleTypeListAdapter(Activity context, ViewGroup parent, int layoutId) {
        super(context, parent, layoutId, 20, null,
                null, true);
        this.activity = context;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        GridLayoutManager layoutManager = new GridLayoutManager(context, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = getItemViewType(position);
                return isFullSpan(type) ? spanCount : 1;
            }

            // The special row types -200 and -201 take the whole row
            private boolean isFullSpan(int viewType) {
                return viewType == -200 || viewType == VIEW_TYPE_FOOTER;
            }
        });
        return layoutManager;
    }

    @Override
    protected void onItemClick(CircleType model) {
        openType(model);
    }

    @Override
    protected void onBindItem(CircleType model, int position, RecyclerView.ViewHolder holder) {
        bindTypeView(model, position, (ItemViewHolder) holder);
    }

    @Override
    protected void onItemSelected(CircleType circleType) {
        onTypeSelected(circleType);
    }

    protected void onTypeSelected(CircleType circleType) {
    }

    /**
     * A null model is ignored; "FAKE_SHOP" categories open the category screen with "bc_search",
     * and every other value opens the circle list filtered by the category id.
     */
    protected void openType(CircleType model) {
        if (model != null) {
            // A null defaultType is switched on as an empty string, so it opens the circle list.
            switch (model.defaultType == null ? "" : model.defaultType) {
                case "FAKE_SHOP":
                    Intents.openCircleType(activity, model, "bc_search");
                    break;
                default:
                    Intents.openCircleList(activity, model.circleTypeName, model.id, model.defaultType, false, false, false, null);
            }
        }
    }

    protected void bindTypeView(final CircleType model, final int position, final ItemViewHolder holder) {
        // The item is read from the adapter by position rather than taken from the model argument,
        // and a null item leaves both views unchanged.
        CircleType item = (CircleType) getItem(position);

        TextView nameText = holder.nameText;
        if (nameText != null && item != null)
            nameText.setText(item.circleTypeName);

        ImageView imageView = holder.imageView;
        if (imageView != null && item != null)
            Glide.with(imageView).load(item.imgUrl).into(imageView);
    }

    /**
     * Always null, so the paging machinery gets no server results from this adapter.
     */
    @Override
    protected NetworkCommon.ListResponse<CircleType> loadPage(int offset, int pageSize, boolean hasLoadMargin) {
        return null;
    }

    static class ItemViewHolder extends SimpleViewHolder {
        TextView nameText;
        ImageView imageView;

        public ItemViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.sharein_category_text);
            imageView = (ImageView) view.findViewById(R.id.search_category_img);
        }
    }
}

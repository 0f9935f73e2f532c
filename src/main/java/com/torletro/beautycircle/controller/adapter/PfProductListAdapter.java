/*
 * Shows products (Sku items) in a paged two-column grid and opens a product's pages when it is
 * tapped. Each page comes from loadPage, which blocks on a network call. If searchKeyword is null,
 * it lists products by category, brand, type filter and sort order. Otherwise it runs a keyword
 * search by category and sort order. The setters only store the criteria, which loadPage reads on
 * its next request, so set them before pages load. Binding fills an ItemViewHolder with the
 * product's image, brand, name, tried count and average rating, and wires its try-it icon.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.clflurry.BrandPageTracker;
import com.torletro.beautycircle.controller.clflurry.ProductClickEvent;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.torletro.beautycircle.model.network.NetworkSearch;
import com.renvivel.model.Model;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * The three hooks below cast each Model to Sku, so a model of any other type throws
 * ClassCastException.
 */
public class PfProductListAdapter extends PfPagingArrayAdapter {
    private Activity activity;
    private String sortType;
    private String categoryId;
    private String brandId;
    private String typeFilter;
    /**
     * Null selects the product listing; any non-null value switches to search, which does not use
     * brandId or typeFilter.
     */
    private String searchKeyword;
    /**
     * Source passed when opening a detail link; null falls back to BrandPageTracker.SOURCE.
     */
    private String source;

    @Override
    protected void onItemClick(Model model) {
        openSkuDetail((Sku) model);
    }

    @Override
    protected void bindItem(Model model, int position, RecyclerView.ViewHolder holder) {
        // The holder must be an ItemViewHolder, or the cast throws.
        bindViewHolder((Sku) model, position, (ItemViewHolder) holder);
    }

    @Override
    protected void onItemSelect(Model model) {
        onSkuSelected((Sku) model);
    }

    public PfProductListAdapter(Activity activity, ViewGroup container, int emptyViewId, PostActionListener postMediaActionListener, String source) {
        super(activity, container, emptyViewId, 20, PfProductListAdapter.class.getName(), postMediaActionListener, true);
        // The check runs only after the super call, which has already received the null activity.
        if (activity == null) {
            throw new NullPointerException("The first parameter cannot be null");
        }
        this.activity = activity;
        this.source = source;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Two spans per row, so ordinary items take one column each and appear in pairs.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                // View types -200 and -201 fill the whole row
                switch (getItemViewType(pos)) {
                    // Returning 2 makes these rows span both columns.
                    case -200:
                    case VIEW_TYPE_FOOTER:
                        return 2;

                    default:
                        return 1;
                }
            }
        });
        return layoutManager;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setBrandId(String brandId) {
        this.brandId = brandId;
    }

    public void setTypeFilter(String typeFilter) {
        this.typeFilter = typeFilter;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    /**
     * Empty by default; subclasses override it to react to a selection.
     */
    protected void onSkuSelected(Sku sku) {
    }

    protected void openSkuDetail(Sku mSku) {
        // Open sku's detailed page
        if (mSku != null && mSku.detailLink != null) {
            Intents.openDetailLink(activity, mSku.detailLink, source != null ? source : BrandPageTracker.SOURCE);
        }
    }

    protected void bindViewHolder(final Sku sku, int position, ItemViewHolder itemViewHolder) {
        if (itemViewHolder == null) {
            return;
        }
        ImageView thumb = itemViewHolder.thumb;
        TextView brandText = itemViewHolder.brandText;
        TextView nameText = itemViewHolder.nameText;
        TextView triedCountText = itemViewHolder.triedCountText;
        RatingBar ratingBar = itemViewHolder.ratingBar;
        // The listener is set on every bind, so a recycled holder's icon always points at the
        // product it now shows.
        itemViewHolder.tryItIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sku != null && sku.tryLink != null) {
                    new ProductClickEvent("click",
                            "waterfall",
                            null,
                            "profile",
                            null, null, false, null, null);
                    // The brand-page source type is added to the try link before it is opened.
                    Intents.openUri(activity, Uri.parse(sku.tryLink + "&SourceType=brand_page_try"),
                            null, null, false, true);
                }
            }
        });
        // A null product or an id of 0 clears only the image and brand text.
        if (sku != null && sku.id != 0) {
            thumb.setImageURI(sku.imgOri);
            brandText.setText(sku.brandName);
            nameText.setText(sku.skuName);
            triedCountText.setText(sku.getTriedCountText(activity.getApplicationContext()));
            // Average rating is the rating total divided by the reviewer count, done in float: a
            // total of 45 from 10 reviewers gives 4.5. It is 0 if either value is null.
            ratingBar.setRating(sku.ratingCount != null && sku.reviewerCount != null ?
                    (float) sku.ratingCount / sku.reviewerCount : 0);
        } else {
            thumb.setImageDrawable(null);
            brandText.setText("");
        }
    }

    @Override
    protected NetworkCommon.ListResponse<Sku> loadPage(int pageIndex, int pageSize, boolean isReset) {
        NetworkCommon.ListResponse<Sku> result = null;

        try {
            // get() blocks the calling thread until the network task completes.
            result = (searchKeyword == null ?
                NetworkProduct.listSku(categoryId, brandId, typeFilter, sortType, pageIndex, pageSize) :
                NetworkSearch.searchSku(searchKeyword, categoryId, sortType, pageIndex, pageSize))
                .get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            // Cancellation or a task error is printed, and null is returned for this page.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Looks up the item views once per inflated row, so binding does not search the layout again.
     */
    static class ItemViewHolder extends SimpleViewHolder {
        ImageView thumb;
        TextView brandText;
        TextView nameText;
        TextView triedCountText;
        RatingBar ratingBar;
        View tryItIcon;

        public ItemViewHolder(View v) {
            super(v);
            // findViewById returns null for an id missing from the layout, and binding would then
            // fail on that field.
            thumb = (ImageView)v.findViewById(R.id.product_thumb);
            brandText = (TextView)v.findViewById(R.id.product_brand);
            nameText = (TextView)v.findViewById(R.id.product_name);
            triedCountText = (TextView)v.findViewById(R.id.tried_count);
            ratingBar = (RatingBar) v.findViewById(R.id.product_rating);
            tryItIcon = v.findViewById(R.id.try_it_icon);
        }
    }
}

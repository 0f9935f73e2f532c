/*
 * Shows the reviews of one product in a vertical list and adapts each row for the product review
 * screen. fetchPosts pages through Post.fetchProductReviews for productId and forwards load
 * progress to a BaseActivity host. bindPost lets the base class bind the row first. It then hides
 * the issue options and hides the cover when an attachment is flagged as a default cover. It shows
 * the reviewed SKU as either a color swatch or a thumbnail, and makes the product option scroll a
 * PfProductReviewActivity to the top and select that SKU. reviewShown limits the "review_show"
 * ProductInfo to one per reset.
 */
package com.torletro.beautycircle.controller.adapter;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.activity.PfProductReviewActivity;
import com.torletro.beautycircle.controller.clflurry.ProductInfo;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.utility.AccountManager;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Product review adapter
 */
public class ProductReviewAdapter extends PfBasePostListAdapter {

    private Long productId = null;
    /**
     * Becomes true on the first bound review and is cleared only by resetReviewShown.
     */
    private boolean reviewShown = false;

    public ProductReviewAdapter(Activity activity, ViewGroup listView, int maxRowCount, PostActionListener listener, boolean hasSmallCache, long productId) {
        super(activity, listView, maxRowCount, ProductReviewAdapter.class.getName() + "_" + AccountManager.getCurrentUserId(), listener, hasSmallCache);
        this.productId = productId;
    }

    /**
     * Lets the next bindPost create the "review_show" ProductInfo again.
     */
    public void resetReviewShown() {
        reviewShown = false;
    }

    @Override
    protected NetworkCommon.ListResponse<Post> fetchPosts(int offset, int count, boolean isPrev) {
        NetworkCommon.ListResponse<Post> result = null;
        // Stores the end of the requested window, e.g. offset 20 and count 10 give 30.
        this.trackingId = offset + count;

        try {
            result = Post.fetchProductReviews(productId, offset, count).then(new PromisedTask<NetworkCommon.ListResponse<Post>, Void, NetworkCommon.ListResponse<Post>>() {
                @Override
                public NetworkCommon.ListResponse<Post> run(NetworkCommon.ListResponse<Post> values) {
                    return values;
                }

                public void onProgress(int progress) {
                    if (activity != null && activity instanceof BaseActivity) {
                        ((BaseActivity)activity).onLoadProgress(progress);
                    }
                }
            }).get();
        } catch (CancellationException | com.pf.common.utility.PromisedTask.TaskError e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void bindPost(Post data, int position, PostListViewHolder holder) {
        // The base binding runs first so the visibility changes below override whatever it set.
        super.bindPost(data, position, holder);
        if (!reviewShown) {
            reviewShown = true;
            new ProductInfo("review_show");
        }
        View issue_bottom_option = holder.root.findViewById(R.id.issue_bottom_option);
        if (issue_bottom_option!=null)
            issue_bottom_option.setVisibility(View.GONE);
        // The cover stays visible unless one of the attachments is a default cover
        boolean showCover = true;
        if (data.attachments != null) {
            for (PostBase.PostAttachmentFile file : data.attachments.files) {
                // isDefaultCover is boxed, so it is checked for null before the comparison with 1
                // to avoid an unboxing NullPointerException; a single match is enough to hide the
                // cover.
                if (file != null && file.getFileMetadata() != null && file.getFileMetadata().isDefaultCover != null && file.getFileMetadata().isDefaultCover == 1)
                    showCover = false;
            }
        }
        View coverView = holder.root.findViewById(R.id.post_cover_adjusted_panel);
        // Falls back to the plain cover view when the layout has no adjusted cover panel.
        if (coverView == null) {
            coverView = holder.root.findViewById(R.id.post_cover);
        }
        if (coverView != null)
            coverView.setVisibility(showCover ? View.VISIBLE : View.GONE);
        View product_option = holder.root.findViewById(R.id.issue_bottom_product_option);
        // item is null when the post has no tags, no SKU tag or no tagged item, and it is still
        // passed on to getDisplayType and bindItemView.
        Sku.SkuItem item = data.tags != null && data.tags.skuTag != null && data.tags.skuTag.item != null ? data.tags.skuTag.item : null;
        View product_color = holder.root.findViewById(R.id.product_color);
        View product_thumb = holder.root.findViewById(R.id.product_thumb);
        TextView product_type = (TextView)holder.root.findViewById(R.id.product_type);
        // The display type picks exactly one of the two views: a color palette shows the swatch
        // with the color title, and any other type shows the thumbnail with the item title.
        SkuItemAdapter.skuDisplayType skuDisplayType = SkuItemAdapter.getDisplayType(item);
        product_color.setVisibility(skuDisplayType == SkuItemAdapter.skuDisplayType.type_color_palette ? View.VISIBLE : View.GONE);
        product_thumb.setVisibility(skuDisplayType == SkuItemAdapter.skuDisplayType.type_color_palette ? View.GONE : View.VISIBLE);
        product_type.setText(skuDisplayType == SkuItemAdapter.skuDisplayType.type_color_palette ? R.string.bc_product_review_color_title : R.string.bc_product_review_item_title);
        SkuItemAdapter.bindItemView(skuDisplayType == SkuItemAdapter.skuDisplayType.type_color_palette ? product_color : product_thumb, item);
        if (product_option != null) {
            product_option.setVisibility(View.VISIBLE);
            // Copied into a final local so the anonymous listener can capture it.
            final Sku.SkuItem skuItem = item;
            product_option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Scrolling to the top happens before the SKU is selected by guid; clicks do
                    // nothing without a guid or outside PfProductReviewActivity.
                    if (skuItem != null && skuItem.guid != null && activity instanceof PfProductReviewActivity) {
                        ((PfProductReviewActivity)activity).scrollToTop();
                        ((PfProductReviewActivity)activity).selectItemByGuid(skuItem.guid);
                    }
                }
            });
        }
        bindDescription(holder, data);
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(context);
    }
}

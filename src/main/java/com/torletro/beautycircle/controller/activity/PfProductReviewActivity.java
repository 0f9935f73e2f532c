/*
 * Shows one product (SKU) with its reviews. It reads the SKU id, a preferred item guid and
 * tracking source values from the launching intent, starts the review list adapter, then fetches
 * the SKU info asynchronously. On a usable result, bindSkuInfo fills the header (banner, names,
 * description, ratings) and builds the color grid and action buttons; the grid and buttons work
 * from the shared selectedIndex/selectedItem pair. Tapping a color, or calling selectItemByGuid,
 * changes that pair and refreshes the product image and item name. Most user actions and each show
 * are reported through ProductInfo with formerPage, sourceType, sourceId and a rating, and a
 * matching child-screen result triggers a fresh fetch and rebind.
 */
package com.torletro.beautycircle.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.beautycircle.BaseArcMenuActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.PostActionListener;
import com.torletro.beautycircle.controller.adapter.ProductReviewAdapter;
import com.torletro.beautycircle.controller.adapter.SkuItemAdapter;
import com.torletro.beautycircle.controller.clflurry.ProductInfo;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.util.Locale;
import java.util.Random;

public class PfProductReviewActivity extends BaseArcMenuActivity {
    /**
     * Stays 0 when the launching intent has no "bcSkuId" extra; the same id goes to both the
     * review adapter and the SKU info fetch.
     */
    private long skuId = 0;
    /**
     * Null until the first successful fetch in loadSkuInfo; the logging helpers check for null and
     * send no event before then.
     */
    private Sku.SkuInfo skuInfo;
    private Sku.MetaData metaData;
    /**
     * Guid of the item to preselect; updateSelectedItem overwrites it with the current item's
     * guid, so a later reload reselects the same item.
     */
    private String itemGuid;
    private HorizontalGridView colorGrid;
    private SkuItemAdapter skuItemAdapter;
    /**
     * Index into metaData.skuItems of the chosen item; it is kept in step with selectedItem and
     * passed on when opening the review writer.
     */
    private int selectedIndex;
    /**
     * Stays null when the SKU has no items; the image and link code reads it for the current item.
     */
    private Sku.SkuItem selectedItem;
    private RecyclerView recyclerView;
    private ProductReviewAdapter followingAdapter;
    private ImageView productImage;
    private TextView skuItemName;
    private TextView descView;
    private View descExpandView;
    private View addFirstReviewButton;
    private View addFirstReviewPanel;
    private View userReviewPanel;
    private String formerPage;
    private boolean fromYmk;
    private String sourceId;
    /**
     * Picks an item at random when no item guid matches.
     */
    private Random random = new Random();

    /**
     * Setup runs in this order: layout and bars, intent extras, header, refresh layout, review
     * adapter, then the async SKU fetch; the adapter and the fetch load independently of each
     * other.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_pf_product_review);
        initTopBar();
        initArcMenu();

        Intent intent = getIntent();
        skuId = intent.getLongExtra("bcSkuId", 0);
        itemGuid = intent.getStringExtra("itemGuid");
        fromYmk = intent.getBooleanExtra("isFromYMK", false);
        // A launch from YMK always reports "featureroom" as the former page and ignores any
        // "former_page" extra.
        if (fromYmk) {
            formerPage = "featureroom";
        } else {
            formerPage = intent.getStringExtra("former_page");
        }
        // Assigns the sourceType field that every ProductInfo event in this class sends.
        sourceType = intent.getStringExtra("SourceType");
        sourceId = intent.getStringExtra("SourceId");
        recyclerView = (RecyclerView) findViewById(R.id.bc_list_view);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.bc_pf_header_layout);
        // The header container is emptied first so that only the freshly inflated header sits at
        // index 0; bindSkuInfo later looks up its views through findViewById.
        headerLayout.removeAllViews();
        View headerView = getLayoutInflater().inflate(R.layout.bc_view_header_product_review, recyclerView, false);
        headerLayout.addView(headerView, 0);

        final BiDirectionSwipeRefreshLayout refreshLayout = (BiDirectionSwipeRefreshLayout) findViewById(R.id.bc_pull_to_refresh_layout);
        if (refreshLayout != null) {
            refreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style
            );
            refreshLayout.setEnabled(true);
            // A pull only stops the spinner at once; it does not reload the SKU info or the
            // reviews.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshLayout.setRefreshing(false);
                }
            });
        }
        followingAdapter = new ProductReviewAdapter(
                this,
                recyclerView,
                R.layout.bc_view_item_following_post,
                adapterListener, false, skuId);
        followingAdapter.refresh();
        // adapterListener null-checks both panels, so a loading-state callback that arrives before
        // these lookups leaves their visibility unchanged.
        addFirstReviewPanel = headerView.findViewById(R.id.add_first_review_panel);
        userReviewPanel = headerView.findViewById(R.id.user_review_panel);
        loadSkuInfo();
        restoreInstanceState(savedInstanceState);
    }

    /**
     * Fetches the SKU with the signed-in user's id, and the result's curRating and curPostId are
     * then read as that user's own rating and review. A null result, missing metadata or a
     * finishing activity drops the response silently, with no binding and no show event.
     * onActivityResult calls this again, which rebinds the whole header.
     */
    private void loadSkuInfo() {
        Long reviewerId = AccountManager.getCurrentUserId();
        com.torletro.beautycircle.model.network.NetworkProduct.getSkuInfo(skuId, reviewerId).then(new PromisedTask.PromisedTaskCallback<NetworkProduct.GetSkuInfoResult>() {
            @Override
            protected void onDone(NetworkProduct.GetSkuInfoResult result) {
                if (result != null && result.results != null && result.results.metadata != null &&
                        !isFinishing()) {
                    bindSkuInfo(result.results);
                    logShowEvent();
                }
            }
        });
    }

    /**
     * Picks the selected item, then binds every header view. The item whose guid equals itemGuid
     * wins; with no match a random index is drawn, e.g. 4 items and no match gives an index from 0
     * to 3. On a rebind an earlier selection is kept when no guid matches, because only a null
     * selectedItem leads to the random pick.
     */
    private void bindSkuInfo(Sku.SkuInfo info) {
        skuInfo = info;
        metaData = skuInfo.metadata;
        if (metaData.skuItems != null && !metaData.skuItems.isEmpty()) {
            if (itemGuid != null && !itemGuid.isEmpty()) {
                for (int i = 0; i < metaData.skuItems.size(); i++) {
                    Sku.SkuItem skuItem = metaData.skuItems.get(i);
                    if (skuItem != null && itemGuid.equals(skuItem.guid)) {
                        selectedIndex = i;
                        selectedItem = skuItem;
                        break;
                    }
                }
            }
            if (selectedItem == null) {
                selectedIndex = random.nextInt(metaData.skuItems.size());
                selectedItem = metaData.skuItems.get(selectedIndex);
            }
        }
        getTitleBar().setTitleText(skuInfo.brandName);

        ImageView promotionBanner = (ImageView) findViewById(R.id.product_review_banner);
        // Only the first promotion entry is shown, and a "banner_show" event is sent each time the
        // header is bound with a banner.
        if (promotionBanner != null && metaData.promotion != null && !metaData.promotion.isEmpty()) {
            promotionBanner.setVisibility(View.VISIBLE);
            promotionBanner.setImageURI(skuInfo.metadata.promotion.get(0).img720);
            if (skuInfo != null){
                String rating = null;
                if (skuInfo.curRating != null)
                    rating = skuInfo.curRating.toString();
                new ProductInfo("banner_show", formerPage, sourceType, sourceId, skuInfo.exSkuId, rating);
            }
            promotionBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A promotion with no page leaves the tap without effect and sends no event.
                    if (metaData.promotion.get(0).page != null) {
                        Intents.openWebPage(PfProductReviewActivity.this, metaData.promotion.get(0).page.toString(), Intents.WEB_PAGE_OUTSIDE);
                        logEvent("banner");
                    }
                }
            });
        }

        TextView skuLongName = (TextView) findViewById(R.id.product_review_sku_name);
        if (skuLongName != null) {
            skuLongName.setText(metaData.skuLongName);
        }

        descView = (TextView) findViewById(R.id.product_desc);
        if (descView != null) {
            descView.setText(metaData.description);
        }

        descExpandView = findViewById(R.id.product_desc_expend);
        if (descExpandView != null) {
            descExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Expanding removes the line limit and the ellipsis and hides the expand
                    // control; nothing here collapses the text again.
                    descView.setMaxLines(Integer.MAX_VALUE);
                    descView.setEllipsize(null);
                    descExpandView.setVisibility(View.GONE);
                }
            });
        }

        productImage = (ImageView) findViewById(R.id.product_image);
        skuItemName = (TextView) findViewById(R.id.product_review_sku_item_name);

        View myRatingOuter = findViewById(R.id.my_rating_outer);
        if (myRatingOuter != null) {
            myRatingOuter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no review of their own the user goes to the review writer (flag false),
                    // otherwise to their existing review; "rate_this" is logged in both cases.
                    if (skuInfo.curPostId == null)
                        Intents.writeProductReview(PfProductReviewActivity.this, false, skuInfo, selectedIndex);
                    else
                        Intents.viewProductReview(PfProductReviewActivity.this, skuInfo.curPostId, null, skuInfo.id, skuInfo);
                    if (skuInfo != null) {
                        String rating = null;
                        if (skuInfo.curRating != null)
                            rating = skuInfo.curRating.toString();
                        new ProductInfo("rate_this", formerPage, sourceType, sourceId, skuInfo.exSkuId, rating);
                    }
                }
            });
        }

        addFirstReviewButton = findViewById(R.id.add_first_review);
        if (addFirstReviewButton != null) {
            addFirstReviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same routing as the rating area but with the writer flag true, logged as
                    // "review".
                    if (skuInfo.curPostId == null)
                        Intents.writeProductReview(PfProductReviewActivity.this, true, skuInfo, selectedIndex);
                    else
                        Intents.viewProductReview(PfProductReviewActivity.this, skuInfo.curPostId, null, skuInfo.id, skuInfo);
                    logEvent("review");
                }
            });
        }

        // productImage and skuItemName must be assigned before bindColorItems, because it ends in
        // updateSelectedItem, which skips all work while either view is null.
        bindRatingViews();
        bindColorItems();
        bindActionButtons();
    }

    /**
     * A missing reviewer count counts as zero.
     */
    private int getReviewerCount() {
        return skuInfo.reviewerCount != null ? skuInfo.reviewerCount.intValue() : 0;
    }

    /**
     * The average is ratingCount divided by the reviewer count with one decimal, e.g. ratingCount
     * 18 over 4 reviewers shows "4.5/5". With zero reviewers the block is hidden, so the division
     * only runs when count is above zero.
     */
    private void bindRatingViews() {
        View reviewOuter = this.findViewById(R.id.reviewers_outer);
        TextView noTView = (TextView) this.findViewById(R.id.reviewers_number);
        TextView rView = (TextView) this.findViewById(R.id.reviewers_rating);
        if (noTView != null && rView != null && skuInfo.ratingCount != null) {
            int count = getReviewerCount();
            noTView.setText(getResources().getQuantityString(
                    R.plurals.bc_product_reviews, count, count));
            if (count > 0) {
                rView.setText(String.format(Locale.getDefault(), "%.1f/5",
                        skuInfo.ratingCount.longValue() / (float) count));
                reviewOuter.setVisibility(View.VISIBLE);
            } else {
                reviewOuter.setVisibility(View.GONE);
            }
        }

        View ratingIcon = this.findViewById(R.id.rating_icon);
        TextView myRating = (TextView) this.findViewById(R.id.my_rating);
        TextView myRatingTitle = (TextView) this.findViewById(R.id.my_rating_title);
        View myRatingFirst = this.findViewById(R.id.my_rating_first);
        if (myRating != null && myRatingTitle != null && ratingIcon != null && myRatingFirst != null) {
            // When the user has rated, their own score appears in italics, e.g. "4/5", and the
            // icon is selected. Otherwise a "no rating" title appears, and the first-rating prompt
            // shows only while nobody has reviewed yet.
            if (skuInfo.curRating != null) {
                myRatingTitle.setText(R.string.bc_product_review_your_rating);
                myRating.setText(String.format(Locale.getDefault(), "%d/5", skuInfo.curRating));
                myRating.setVisibility(View.VISIBLE);
                myRating.setTypeface(null, Typeface.ITALIC);
                myRatingFirst.setVisibility(View.GONE);
                ratingIcon.setSelected(true);
            } else {
                myRatingTitle.setText(R.string.bc_product_review_no_rating);
                myRating.setVisibility(View.GONE);
                myRatingFirst.setVisibility(getReviewerCount() <= 0 ? View.VISIBLE : View.GONE);
                ratingIcon.setSelected(false);
            }
        }
    }

    /**
     * Fills the horizontal grid with the SKU items in single-choice mode; the item layout comes
     * from the first item, so the item list must be non-empty here. A tap moves the selection,
     * updates the image and name and logs "color_details". The action buttons are not rebuilt, so
     * their visibility reflects the item chosen at bind time, while their click handlers read
     * selectedItem when tapped.
     */
    private void bindColorItems() {
        colorGrid = (HorizontalGridView) findViewById(R.id.color_items);
        if (colorGrid != null) {
            skuItemAdapter = new SkuItemAdapter(this,
                    SkuItemAdapter.getLayoutResId(metaData.skuItems.get(0)));
            skuItemAdapter.addAll(metaData.skuItems);
            colorGrid.setAdapter(skuItemAdapter);
            colorGrid.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedIndex = position;
                    selectedItem = (Sku.SkuItem) skuItemAdapter.getItem(position);
                    colorGrid.setSelection(selectedIndex);
                    updateSelectedItem();
                    logEvent("color_details");
                }
            });

            // The index is range-checked before the grid highlights it.
            if (selectedIndex >= 0 && selectedIndex < skuItemAdapter.getCount()) {
                colorGrid.setSelection(selectedIndex);
            }

            updateSelectedItem();
        }
    }

    /**
     * Uses the item's own image, falling back to the SKU image when there is no item or the item
     * has no image. With no item the name text is left as it was.
     */
    private void updateSelectedItem() {
        if (productImage != null && skuItemName != null) {
            if (selectedItem == null) {
                productImage.setImageURI(skuInfo.imgOri);
            } else {
                if (selectedItem.imgOri != null)
                    productImage.setImageURI(selectedItem.imgOri);
                else
                    productImage.setImageURI(skuInfo.imgOri);

                skuItemName.setText(selectedItem.nameL);

                // Keeping itemGuid in sync lets a reload from onActivityResult match the same item
                // again.
                itemGuid = selectedItem.guid;
            }
        }
    }

    /**
     * The review button is always wired, and every other button appears only when the selected
     * item has a non-empty link for it. At most three buttons show, the review button counting as
     * one: try (not from YMK), purchase, then consultation, store and more info in that order
     * while the count is below 3. Example: try and buy links outside YMK reach 3, so consultation,
     * store and info stay hidden even with links; from YMK with buy and store links, review,
     * purchase and store show.
     */
    private void bindActionButtons() {
        // Go to my review
        View reviewButton = findViewById(R.id.product_btn_review);
        if (reviewButton != null) {
            reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tags the registration source as "input_review" before the account prompt is
                    // shown.
                    Register.sources = "input_review";
                    // onSuccess runs once an account is available and opens the review. onFailure
                    // and onCancel only show debug text.
                    AccountManager.requestAccountToken(PfProductReviewActivity.this, getString(R.string.bc_promote_register_title_write_posts), new AccountManager.AccountCallback() {
                        @Override
                        public void onSuccess(String userId) {
                            // Same routing as the header's add-review button: write a new review
                            // when the user has none, otherwise open theirs.
                            if (skuInfo.curPostId == null)
                                Intents.writeProductReview(PfProductReviewActivity.this, true, skuInfo, selectedIndex);
                            else
                                Intents.viewProductReview(PfProductReviewActivity.this, skuInfo.curPostId, null, skuInfo.id, skuInfo);
                            logEvent("review");
                        }

                        @Override
                        public void onFailure() {
                            ToastUtils.showDebugText("getAccountToken Fail");
                        }

                        @Override
                        public void onCancel() {
                            ToastUtils.showDebugText("getAccountToken Cancel");
                        }
                    });
                }
            });

            if (skuInfo != null) {
                ((TextView) reviewButton.findViewById(R.id.product_btn_review_count))
                        .setText(String.format(Locale.getDefault(), "(%s)",
                                skuInfo.getReviewerCountText()));

                View tryButton = findViewById(R.id.product_btn_try_it);
                int visibleCount = 1;
                // A link equal to Uri.EMPTY counts as missing, the same as null.
                if (selectedItem.tryLink != null && !Uri.EMPTY.equals(selectedItem.tryLink)) {
                    // From YMK the try button is neither shown nor counted, although its count
                    // label below is still filled.
                    if (!fromYmk) {
                        tryButton.setVisibility(View.VISIBLE);
                        tryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intents.openUri(PfProductReviewActivity.this, selectedItem.tryLink, null, null);
                                if (skuInfo != null) {
                                    // Besides opening the try link, the try is reported to the
                                    // server for this SKU and logged as "try_it".
                                    com.torletro.beautycircle.model.network.NetworkProduct.trySku(skuInfo.id);
                                    String rating = null;
                                    if (skuInfo.curRating != null)
                                        rating = skuInfo.curRating.toString();
                                    new ProductInfo("try_it", formerPage, sourceType, sourceId, skuInfo.exSkuId, rating);
                                }
                            }
                        });
                        visibleCount++;
                    }
                }
                ((TextView) tryButton.findViewById(R.id.product_btn_try_it_count))
                        .setText(String.format(Locale.getDefault(), "(%s)", skuInfo.getTryCountText()));

                View purchaseButton = findViewById(R.id.product_btn_purchase);
                if (selectedItem.buyLink != null && !Uri.EMPTY.equals(selectedItem.buyLink)) {
                    visibleCount++;
                    purchaseButton.setVisibility(View.VISIBLE);
                    purchaseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Purchase and consultation links get the source parameters added; the
                            // store and more-info links are opened unchanged.
                            Intents.openUri(PfProductReviewActivity.this, appendSourceParams(selectedItem.buyLink), null, null);
                            logEvent("purchase");
                        }
                    });
                }

                if (visibleCount < 3) {
                    View consultationButton = findViewById(R.id.product_btn_consultation);
                    if (selectedItem.conLink != null && !Uri.EMPTY.equals(selectedItem.conLink)) {
                        visibleCount++;
                        consultationButton.setVisibility(View.VISIBLE);
                        consultationButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (skuInfo != null) {
                                    String rating = null;
                                    if (skuInfo.curRating != null)
                                        rating = skuInfo.curRating.toString();
                                    new ProductInfo("consultation",formerPage, sourceType, sourceId, skuInfo.exSkuId, rating);
                                    Intents.openUri(PfProductReviewActivity.this, appendSourceParams(selectedItem.conLink), null, null);
                                }
                            }
                        });
                    }

                    if (visibleCount < 3) {
                        View locateStoreButton = findViewById(R.id.product_btn_locate_store);
                        if (selectedItem.storeLink != null && !Uri.EMPTY.equals(selectedItem.storeLink)) {
                            visibleCount++;
                            locateStoreButton.setVisibility(View.VISIBLE);
                            locateStoreButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intents.openUri(PfProductReviewActivity.this, selectedItem.storeLink, null, null);
                                }
                            });
                        }

                        if (visibleCount < 3) {
                            View moreInfoButton = findViewById(R.id.product_btn_more_info);
                            if (selectedItem.infoLink != null && !Uri.EMPTY.equals(selectedItem.infoLink)) {
                                visibleCount++;
                                moreInfoButton.setVisibility(View.VISIBLE);
                                moreInfoButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intents.openUri(PfProductReviewActivity.this, selectedItem.infoLink, null, null);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the link through NetRequest with SourceType "product_info" and SourceId set to the
     * selected item's guid, so any link gains those two query parameters.
     */
    private Uri appendSourceParams(Uri uri) {
        NetRequest request = new NetRequest(uri.toString());
        request.addParam("SourceType", "product_info");
        request.addParam("SourceId", selectedItem.guid);
        return Uri.parse(request.buildUrl());
    }

    /**
     * Only request code 48172 with RESULT_OK or result code 48257 triggers a reload, which rebinds
     * the header with the current itemGuid.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 48172) {
            if (resultCode == Activity.RESULT_OK || resultCode == 48257) {
                loadSkuInfo();
            }
        }
    }

    // -------------------- Activity --------------------
    @Override
    protected boolean handleBackPressed() {
        // Logs "back" after the base handling has run and reports the press as consumed.
        super.handleBackPressed();
        logEvent("back");
        return true;
    }

    /**
     * Only setLoadingState acts: when isFirst is true the add-first-review panel shows and the
     * user review panel hides, and otherwise the reverse; the empty flag and every other callback
     * are ignored.
     */
    private final PostActionListener adapterListener = new PostActionListener() {
        @Override
        public void setLoading(boolean show) {
        }

        @Override
        public void setLoadingState(boolean isFirst, boolean empty) {
            if (addFirstReviewPanel != null) {
                addFirstReviewPanel.setVisibility(isFirst ? View.VISIBLE : View.GONE);
            }
            if (userReviewPanel != null) {
                userReviewPanel.setVisibility(isFirst ? View.GONE : View.VISIBLE);
            }
        }

        @Override
        public void setHeaderView(View view) {
        }

        @Override
        public void onReload() {
        }

        @Override
        public void onPostSelected(Post post) {
        }

        @Override
        public void onPageSelected(int userId) {
        }

        @Override
        public void onRefresh() {
        }
    };

    /**
     * Sends the average rating as ratingCount divided by reviewerCount, e.g. 18 and 4 give "4.5";
     * it sends "0.0" when either count is missing.
     */
    private void logShowEvent(){
        if (skuInfo != null) {
            float rating = 0;
            if(skuInfo.ratingCount != null && skuInfo.reviewerCount != null)
                rating = (float)skuInfo.ratingCount.longValue()/skuInfo.reviewerCount.longValue();
            new ProductInfo("show", formerPage, sourceType, sourceId, skuInfo.exSkuId, Float.toString(rating));
        }
    }

    /**
     * Sends the user's own rating as a whole number string, or null when they have not rated.
     * Nothing is sent while skuInfo is still null.
     */
    public void logEvent(String action) {
        String rating;
        if (skuInfo != null) {
            rating = null;
            if (skuInfo.curRating != null)
                rating = Integer.toString(skuInfo.curRating.intValue());
            new ProductInfo(action, formerPage, sourceType, sourceId, skuInfo.exSkuId, rating);
        }
    }

    /**
     * Unlike logEvent, the rating string comes from the caller.
     */
    public void logEventWithRating(String action, String rating) {
        if (skuInfo != null) {
            new ProductInfo(action, formerPage, sourceType, sourceId, skuInfo.exSkuId, rating);
        }
    }

    /**
     * Each resume logs a show and a "banner_show" event, which send nothing while skuInfo is still
     * null, then resets the adapter's review-shown state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        logShowEvent();
        logEvent("banner_show");

        followingAdapter.resetReviewShown();
    }

    /**
     * Jumps to the first position, then flings upward at the device's maximum fling velocity after
     * starting a vertical nested scroll, so nested-scrolling parents also receive the upward
     * motion.
     */
    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
            recyclerView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            recyclerView.fling(0, -ViewConfiguration.get(this).getScaledMaximumFlingVelocity());
            recyclerView.setNestedScrollingEnabled(true);
        }
    }

    /**
     * Looks up the guid inside a PromisedTask; a match replaces selectedIndex, selectedItem and
     * the itemGuid field. metaData must already be bound, so this belongs after a successful load.
     * When resolved, the grid gets a simulated click at selectedIndex, which runs the grid's click
     * listener: image and name update and "color_details" is logged. With no match the current
     * index is clicked again. The returned task is already started.
     */
    public PromisedTask<?, ?, ?> selectItemByGuid(final String itemGuid) {
        return new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void aVoid) {
                if (metaData.skuItems != null && !metaData.skuItems.isEmpty()) {
                    if (itemGuid != null && !itemGuid.isEmpty()) {
                        for (int i = 0; i < metaData.skuItems.size(); ++i) {
                            Sku.SkuItem skuItem = metaData.skuItems.get(i);
                            if (skuItem != null && itemGuid.equals(skuItem.guid)) {
                                selectedIndex = i;
                                selectedItem = skuItem;
                                PfProductReviewActivity.this.itemGuid = itemGuid;
                                return null;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
                protected synchronized void resolve(Void aVoid) {
                    super.resolve(aVoid);
                    // The result is shown on the main thread; resolve runs on the task's thread.
                    runOnUiThread(new Runnable() { @Override public void run() {
                // The grid and its adapter exist only after bindSkuInfo ran with a color grid in
                // the layout; otherwise no click is simulated.
                if (colorGrid != null && skuItemAdapter != null) {
                    colorGrid.performItemClick(null, selectedIndex, skuItemAdapter.getItemId(selectedIndex));
                }
                    }});
            }
        }.start(null);
    }
}

/*
 * Lets a user rate a product SKU and, in full-review mode, write a review post made of photo
 * items, then creates or updates that post and sends the star rating. onCreate loads the SKU info,
 * from an intent JSON extra or from the network, and only then runs initFromIntent. initFromIntent
 * picks one of three starts: populate an existing post, load one by id, or begin a new full
 * review. Each PostItemFragment reports completion through itemCallback, which moves it between
 * completedItems and incompleteItems and re-runs tryPublishIfReady. Once a submit tap has set
 * isPosting and every upload or the generated SKU cover is finished, publishWhenCircleKnown makes
 * sure the review circle is cached and then calls createPost or updatePost. Both of these build
 * the request from buildCompletePost.
 */
package com.torletro.beautycircle.controller.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.SkuItemAdapter;
import com.torletro.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.torletro.beautycircle.controller.clflurry.ProductSubmitReviews;
import com.torletro.beautycircle.controller.clflurry.Register;
import com.torletro.beautycircle.controller.clflurry.UserTagEvent;
import com.torletro.beautycircle.controller.fragment.PostItemFragment;
import com.torletro.beautycircle.controller.fragment.TopBarFragment;
import com.torletro.beautycircle.model.CircleBasic;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.PostBase;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.Tags;
import com.torletro.beautycircle.model.network.NetworkCircle;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkFile;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.torletro.beautycircle.model.network.NetworkProduct;
import com.torletro.beautycircle.model.network.NetworkUser;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.PointActions;
import com.torletro.beautycircle.utility.RefreshManager;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.model.Model;
import com.renvivel.utility.ImageUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import w.PfImageView;
import app.dialogs.AlertDialog;

/**
 * Works in two modes chosen by isFullReview: rating only, which sends just the star rating, and
 * full review, which publishes a post and then sends the rating with that post's id.
 */
public class WriteProductReviewActivity extends BaseActivity {
    private HorizontalGridView colorItemsView;
    private SkuItemAdapter skuItemAdapter;
    private Sku.SkuItem selectedSkuItem;
    /**
     * Index into skuInfo.metadata.skuItems of the chosen shade. It starts from the "itemIndex"
     * extra (-1 when absent) and changes on grid clicks and in selectSkuByGuid. setupSkuItems
     * preselects it only when it is in range.
     */
    private int skuIndex;
    /**
     * Read once in onCreate and replaced by the token from a successful sign-in. uploadCoverPhoto
     * uses this field, while createPost and updatePost read a fresh token from AccountManager.
     */
    private String accountToken;
    /**
     * Set by a valid submit tap and cleared on success, failure or cancel. tryPublishIfReady shows
     * progress and publishes only while it is true, and createPost and updatePost return at once
     * when it is false.
     */
    private boolean isPosting = false;
    /**
     * Attachment for the generated SKU cover, filled after its upload returns a fileId.
     * buildCompletePost appends it to the main post's files in both of its build paths.
     */
    private PostBase.PostAttachmentFile coverOriFile = null;
    private PostBase.PostAttachmentFile coverFile = null;
    private EditText titleEdit = null;
    private EditText contentEdit = null;
    private ScrollView scroller = null;
    /**
     * Taken from the "IsForceToFeed" extra. On a successful publish, finishEditing opens the main
     * screen in trending mode before closing.
     */
    private boolean forceToFeed = false;
    /**
     * Cache of the account's circle whose defaultType is "MY_REVIEWS", written by fetchCircle. It
     * becomes null when the listing has no such circle.
     */
    private CircleBasic myCircle;
    private Sku.SkuInfo skuInfo = null;
    /**
     * hasSkuCover is set by addSkuCover when a full review has no photos. It switches
     * tryPublishIfReady to follow skuCoverUploaded, and it switches buildCompletePost to a
     * main-post-only shape.
     */
    private boolean hasSkuCover, skuCoverUploaded;
    /**
     * True when the star rating is above zero. updateTopBar sets up the submit button only in that
     * case.
     */
    private boolean hasRating = false;
    private boolean isFullReview = false;
    private View ratingOnlyPanel, fullReviewPanel;
    private View deletePostBtn;
    private View fullReviewBtn;
    private RatingBar ratingBar;
    /**
     * Id of the post being edited, copied from the main post in populateFromPost. It stays null
     * for a new review and is sent with deletes and updates.
     */
    private Long postId = null;
    private boolean isEditMode = false;
    /**
     * The post as it was loaded. buildUpdateRequest compares against its sub-posts to find the
     * ones the user removed.
     */
    private CompletePost originalPost = null;
    /**
     * True only while populateFromPost fills the form, so onRightBtnClick ignores submit taps made
     * in that window.
     */
    private boolean isPopulating = false;
    private String progressTitle = null;
    private String sharedTitle = null;
    private String sharedText = null;
    /**
     * Sent to createPost as the post type; populateFromPost replaces it with the type of the
     * loaded post.
     */
    private String postType = "SKU_REVIEW";


    /**
     * The TreeSets below use this comparator instead of equals, so an item is treated as already
     * present, and can be removed, when compare returns 0, that is, when the two hashCode values
     * are equal.
     */
    private Comparator<PostItemFragment> itemComparator = new Comparator<PostItemFragment>() {
        @Override
        public int compare(PostItemFragment lhs, PostItemFragment rhs) {
            return lhs.hashCode() - rhs.hashCode();
        }
    };
    /**
     * Every fragment in itemFragments sits in one of these two sets. addItemFragment puts it in
     * incompleteItems, and onCompletionChanged moves it across. tryPublishIfReady reads
     * incompleteItems to measure progress.
     */
    private TreeSet<PostItemFragment> completedItems = new TreeSet<>(itemComparator);
    private TreeSet<PostItemFragment> incompleteItems = new TreeSet<>(itemComparator);
    /**
     * Fragments in on-screen order. Index 0 is the one marked as first, and buildCompletePost
     * turns the first non-blank one into the main post.
     */
    private ArrayList<PostItemFragment> itemFragments = new ArrayList<>();

    private PromisedTask<?, ?, ?> pendingTask = null;
    /**
     * Tags passed to AddPostTagActivity and replaced by its result; showSmartTags copes with a
     * null list.
     */
    private ArrayList<String> smartTags = new ArrayList<>();

    /**
     * Attached to the delete button only in edit mode, inside populateFromPost.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            confirmDeletePost();
        }
    };

    /**
     * Passed to showProgress as the cancel action. Clearing isPosting lets later submit taps
     * through, and it stops tryPublishIfReady, createPost and updatePost from going on.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            isPosting = false;
        }
    };

    /**
     * One shared callback that addItemFragment installs on every item, linking each item's upload
     * state to the activity's publish flow.
     */
    private PostItemFragment.Callback itemCallback = new PostItemFragment.Callback() {
        @Override
        public void onUploadFailed(PostItemFragment item) {
            Log.error(item);
            // A single failed item upload ends the whole posting attempt through the activity's
            // own onUploadFailed.
            WriteProductReviewActivity.this.onUploadFailed();
        }

        @Override
        public void onCompletionChanged(PostItemFragment item, boolean isCompleted) {
            Log.debug("isCompleted: ", isCompleted, ", ", item);
            // Both branches re-run tryPublishIfReady, but publishing needs an empty
            // incompleteItems. For example, with 3 items and 1 still incomplete, progress is
            // (3-1)/3*0.9 = 0.6, which stays below the 0.9 threshold.
            if (isCompleted) {
                completedItems.add(item);
                incompleteItems.remove(item);
                tryPublishIfReady();
            } else {
                completedItems.remove(item);
                incompleteItems.add(item);
                tryPublishIfReady();
            }
        }

        @Override
        public void onRemoveRequested(PostItemFragment item) {
            // The last item is never removed
            if (itemFragments.get(itemFragments.size() - 1) != item) {
                // Removal undoes addItemFragment in three places: the view in write_post_layout,
                // the entry in itemFragments and the entry in incompleteItems.
                View v = item.getView();
                ViewGroup group = (ViewGroup) findViewById(R.id.write_post_layout);
                group.removeView(v);
                itemFragments.remove(item);
                // The removed item may have been at index 0, so the new head of the list is marked
                // as first again.
                itemFragments.get(0).markAsFirst();
                incompleteItems.remove(item);
            }
        }

        @Override
        public void onItemUpdated(PostItemFragment item) {
        }
    };

    /**
     * When set, this fragment receives the next onActivityResult and is then cleared, so it gets
     * at most one result.
     */
    private PostItemFragment pendingResultItem = null;
    private PromisedTask<Void, Void, Void> coverTask = null;
    /**
     * Set by uploadCoverPhoto for the cover upload and cleared when that upload finishes or fails.
     */
    private PromisedTask<?, Float, NetworkFile.UploadFileResult> uploadTask = null;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_write_product_review);

        accountToken = AccountManager.getAccountToken();
        ratingOnlyPanel = findViewById(R.id.product_rating_only_panel);
        fullReviewPanel = findViewById(R.id.product_full_review_panel);

        fullReviewBtn = findViewById(R.id.product_full_review_btn);
        fullReviewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Constructing the event object is the whole call here.
                new ProductSubmitReviews("submit_full");
                ensureSignedIn();
                // Only the first tap adds an empty item, so tapping again does not stack blank
                // items.
                if (itemFragments.isEmpty())
                    addItemFragment();
            }
        });

        titleEdit = (EditText) findViewById(R.id.write_post_title);
        contentEdit = (EditText) findViewById(R.id.write_post_content);
        scroller = (ScrollView) findViewById(R.id.scroller);
        deletePostBtn = findViewById(R.id.bc_delete_post_btn);
        // The post's smart tags: a tap edits them (the "SmartTag Request" of onActivityResult).
        findViewById(R.id.post_smart_tags).setOnClickListener(v -> startActivityForResult(new Intent(this, AddPostTagActivity.class)
                .putStringArrayListExtra("smartTags", smartTags), 48169));

        // savedInstanceState is captured here so that initFromIntent can skip its fresh-start
        // branches when the activity is being recreated.
        loadProduct(new Runnable() {
            @Override
            public void run() {
                initFromIntent(savedInstanceState);
            }
        });
    }

    /**
     * Asks for sign-in. Only success turns the screen into a full review, so a cancel or failure
     * leaves the rating-only panel showing.
     */
    private void ensureSignedIn() {
        // Set before the request, so the sign-in flow sees "input_review" as its source.
        Register.sources = "input_review";
        AccountManager.requestSignIn(WriteProductReviewActivity.this,
                ResourceUtils.getString(R.string.bc_promote_register_title_write_posts),
                new AccountManager.AccountCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // ratingBar is null until bindProductInfo has run; in that case the rating
                        // counts as 0 and hasRating becomes false.
                        float rating = ratingBar != null ? ratingBar.getRating() : 0;
                        hasRating = rating > 0;
                        ratingOnlyPanel.setVisibility(View.GONE);
                        fullReviewPanel.setVisibility(View.VISIBLE);
                        isFullReview = true;
                        // Called with noWait true only to start filling the myCircle cache early;
                        // its -1 return value is ignored.
                        getCircleId(true);
                        setupSkuItems();
                        accountToken = s;
                    }

                    @Override
                    public void onCancel() {
                        ToastUtils.showDebugText("getAccountToken Cancel");
                    }

                    @Override
                    public void onFail() {
                        ToastUtils.showDebugText("getAccountToken Fail");
                    }
                }, null, 0L);
    }

    /**
     * Gets skuInfo from one of two sources and runs onLoaded only once skuInfo is set. A JSON
     * extra runs it synchronously. Otherwise the SKU is fetched by "bcSkuId" (0 when absent), and
     * a null result or null results means onLoaded never runs, so the form is never initialised.
     */
    private void loadProduct(final Runnable onLoaded) {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        skuIndex = intent.getIntExtra("itemIndex", -1);
        // The default is the field's current value, so a missing extra keeps it false.
        isFullReview = intent.getBooleanExtra("isFullReview", isFullReview);

        String skuInfoJson = intent.getStringExtra("skuInfo");
        if (skuInfoJson != null) {
            skuInfo = Model.modelFromJsonString(Sku.SkuInfo.class, skuInfoJson);
            bindProductInfo();
            onLoaded.run();
        } else {
            long bcSkuId = intent.getLongExtra("bcSkuId", 0);
            NetworkProduct.getSkuInfo(bcSkuId, AccountManager.getAccountId())
                    .then(new PromisedTask.PromisedTaskCallback() {
                        @Override
                        protected void onDone(Object o) {
                            handleSkuInfo((NetworkProduct.GetSkuInfoResult) o);
                        }

                        protected void handleSkuInfo(NetworkProduct.GetSkuInfoResult result) {
                            if (result == null || result.results == null) {
                                return;
                            }
                            skuInfo = result.results;
                            bindProductInfo();
                            onLoaded.run();
                        }
                    });
        }
    }

    /**
     * Fills the product header and keeps the RatingBar in a field, which updateRating and
     * buildSkuTag read later. If the header or its metadata is missing, it returns early and
     * ratingBar stays null.
     */
    private void bindProductInfo() {
        View productInfo = findViewById(R.id.product_info);
        if (productInfo == null || skuInfo == null || skuInfo.metadata == null) {
            return;
        }

        PfImageView img = (PfImageView) productInfo.findViewById(R.id.product_thumb);
        TextView name = (TextView) productInfo.findViewById(R.id.product_name);
        TextView brand = (TextView) productInfo.findViewById(R.id.brand_name);
        ratingBar = (RatingBar) productInfo.findViewById(R.id.product_rating);

        img.setImageURI(skuInfo.imgOri);
        name.setText(skuInfo.metadata.skuName);
        brand.setText(skuInfo.brandName);
        if (skuInfo.curRating != null) {
            // intValue truncates the stored rating; for example, 3.7 shows as 3 stars and sets
            // hasRating.
            ratingBar.setRating(skuInfo.curRating.intValue());
            hasRating = skuInfo.curRating.intValue() > 0;
        }
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Each rating change, by the user or by code, recomputes hasRating and refreshes
                // the top bar.
                hasRating = rating > 0;
                updateTopBar();
            }
        });
    }

    /**
     * Runs on the UI thread because fetchCircle calls it from inside a PromisedTask. When
     * hasRating is false it does nothing, so the buttons stay as they were last set.
     */
    private void updateTopBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasRating) {
                    getTopBar().setButtons(-1056964608, TopBarFragment.TopBarFlag.DEFAULT, 0,
                            TopBarFragment.TopBarButton.DEFAULT);
                    // The same button reads "save" when editing an existing post and "submit" for
                    // a new one.
                    getTopBar().setRightButtonText(isEditMode ? R.string.bc_top_bar_save_btn : R.string.bc_top_bar_submit_btn);
                }
            }
        });
    }

    /**
     * Builds the shade grid once a full review starts. Its layout comes from the first SKU item,
     * so skuItems must be non-empty when it is not null.
     */
    private void setupSkuItems() {
        colorItemsView = (HorizontalGridView) findViewById(R.id.color_items);
        if (colorItemsView == null || skuInfo == null || skuInfo.metadata == null ||
                skuInfo.metadata.skuItems == null) {
            return;
        }

        skuItemAdapter = new SkuItemAdapter(this, SkuItemAdapter.getLayoutResId(skuInfo.metadata.skuItems.get(0)));
        skuItemAdapter.addAll(skuInfo.metadata.skuItems);
        colorItemsView.setAdapter(skuItemAdapter);
        colorItemsView.setChoiceMode(1);
        colorItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap stores both the item and its position; buildSkuTag and buildKeywords read
                // selectedSkuItem later.
                selectedSkuItem = (Sku.SkuItem) skuItemAdapter.getItem(position);
                skuIndex = position;
                colorItemsView.setSelection(skuIndex);
            }
        });

        // Restores a selection made before the grid existed, from the intent extra or from
        // selectSkuByGuid. An index of -1 or one past the end leaves nothing checked.
        if (skuIndex >= 0 && skuIndex < skuItemAdapter.getCount()) {
            selectedSkuItem = skuItemAdapter.getItem(skuIndex);
            colorItemsView.setItemChecked(skuIndex, true);
            colorItemsView.setSelection(skuIndex);
        }
    }

    /**
     * Decides between edit mode and new mode, applies any shared content, and then starts exactly
     * one of three paths, or none when the activity is being recreated. In that case
     * onRestoreInstanceState rebuilds the form.
     */
    private void initFromIntent(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // This local shadows the postId field; the field is set only in populateFromPost.
        long postId = -1L;
        CompletePost post = null;
        if (intent != null) {
            forceToFeed = intent.getBooleanExtra("IsForceToFeed", false);
            postId = intent.getLongExtra("PostId", -1);
            String json = intent.getStringExtra("CompletePost");
            if (json != null) {
                post = Model.modelFromJsonString(CompletePost.class, json);
                isEditMode = true;
                originalPost = post;
            }
            // A "PostId" extra alone is enough for edit mode; the post is then fetched by
            // loadPostById.
            if (postId != -1) isEditMode = true;
        }

        setTopBarTitle(isEditMode ? R.string.bc_product_review_edit_title : R.string.bc_product_review_title);
        // The initial top-bar buttons; updateTopBar replaces them once a rating exists.
        getTopBar().setButtons(Integer.MIN_VALUE, TopBarFragment.TopBarFlag.DEFAULT, 0,
                TopBarFragment.TopBarButton.DEFAULT);

        // For share action
        if (intent != null) {
            String action = intent.getAction();
            String type = intent.getType();
            sharedTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
            if (sharedTitle != null) {
                titleEdit.setText(sharedTitle);
            }
            // Kept so addPhotos can put the shared text into the first item's description.
            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

            // Single Image
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    handleSharedIntent(intent);
                }
            }
            // Multiple Images
            else if (Intent.ACTION_SEND_MULTIPLE.equals(action) ||
                    "com.renvivel.action.BCPOST".equals(action)) {
                if (type != null && type.startsWith("image/")) {

                    handleSharedIntent(intent);
                }
            }
        }
        progressTitle = getString(R.string.bc_write_post_dialog_title);

        // A post passed as JSON is used directly, a bare id is fetched from the server, and a
        // fresh full review asks for sign-in and adds the first empty item.
        if (post != null && savedInstanceState == null) {
            populateFromPost(post, true);
        } else if (post == null && postId != -1 && savedInstanceState == null) {
            loadPostById(postId);
        } else if (isFullReview && savedInstanceState == null) {
            ensureSignedIn();
            addItemFragment();
        }
    }

    /**
     * Tries a single stream Uri first and then a Uri list. Both are turned into strings and passed
     * to addPhotos in override mode.
     */
    private void handleSharedIntent(Intent intent) {
        Uri shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (shareUri != null) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(shareUri.toString());
            addPhotos(paths, true);
        } else {
            ArrayList<Uri> shareUris = intent.getParcelableArrayListExtra(
                    Intent.EXTRA_STREAM);
            if (shareUris != null) {
                ArrayList<String> paths = new ArrayList<>();
                for(Uri uri : shareUris)
                    paths.add(uri.toString());
                addPhotos(paths, true);
            }
        }
    }

    /**
     * Rebuilds the tag chips from smartTags. The container is cleared first, so showing a new
     * result does not duplicate chips.
     */
    private void showSmartTags() {
        if (smartTags == null) {
            return;
        }
        ViewGroup smartTagLayout = (ViewGroup) findViewById(R.id.post_smart_tags);
        ViewGroup smartTagContainer = (ViewGroup) findViewById(R.id.post_smart_tags_container);
        if (smartTagLayout == null || smartTagContainer == null) {
            return;
        }

        smartTagContainer.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(String tag : smartTags) {
            View v = inflater.inflate(R.layout.bc_view_item_smart_tag, smartTagContainer, false);
            TextView t = (TextView) v.findViewById(R.id.bc_smart_tag);
            t.setText(tag);
            smartTagContainer.addView(v);
        }
    }

    /**
     * Loads the post with the given id and fills the form with it.
     */
    private void loadPostById(long postId) {
        // The waiting indicator stays up until handlePost or onError hides it.
        showWaiting();
        NetworkPost.queryCompletePost(AccountManager.getAccountToken(), postId, null)
                .then(new PromisedTask.PromisedTaskCallback<CompletePost>() {
            @Override
            protected void onDone(CompletePost result) {
                handlePost(result);
            }

            protected void handlePost(CompletePost result) {
                // A result without a main post is dropped silently: the waiting indicator is
                // hidden and the form stays empty.
                if (result != null && result.mainPost != null) {
                    originalPost = result;
                    populateFromPost(result, true);
                }
                hideWaiting();
            }

            @Override
            protected void onCancelled() {
                // Cancellation is passed to onError, so the user sees the same "post not existed"
                // dialog.
                onError(-2147483643);
            }

            @Override
            protected void onError(int statusCode) {
                hideWaiting();
                new AlertDialog.AndroidStyleBuilder(WriteProductReviewActivity.this)
                        .applyNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Calls the base handleBack directly, skipping this class's
                                // override, which would log "back" and show the discard prompt.
                                WriteProductReviewActivity.super.handleBack();
                            }
                        }).setMessageRes(R.string.bc_dialog_message_post_not_existed).show();
            }
        });
    }

    /**
     * Gets an account token, then asks for confirmation before deleting the post whose id
     * populateFromPost stored.
     */
    private void confirmDeletePost() {
        AccountManager.requestAccountToken(this, new AccountManager.AccountCallback() {
            @Override
            public void onSuccess(final String accountToken) {
                // A successful callback with a null token shows no dialog.
                if (accountToken == null) return;

                new AlertDialog.AndroidStyleBuilder(WriteProductReviewActivity.this)
                        .applyNoTitleStyle()
                        .setNegativeButton(R.string.bc_post_cancel, null)
                        .setPositiveButton(R.string.bc_post_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showWaiting();
                                NetworkPost.deletePost(accountToken, postId)
                                        .then(new PromisedTask.PromisedTaskCallback<Void>() {
                                            @Override
                                            protected void onDone(Void result) {
                                                handleDeleted(result);
                                            }

                                            protected void handleDeleted(Void result) {
                                                hideWaiting();
                                                // Notifies post listeners, sets a result code the
                                                // caller can check, and closes without the discard
                                                // prompt.
                                                RefreshManager.postRefreshEvent.notifyRefresh(null);
                                                setResult(48257);
                                                WriteProductReviewActivity.super.handleBack();
                                            }

                                            @Override
                                            protected void onCancelled() { hideWaiting(); }

                                            @Override
                                            protected void onError(int statusCode) {
                                                hideWaiting();
                                                WriteProductReviewActivity.this.showError(statusCode);
                                                Log.error("DeletePost: ", statusCode);
                                            }
                                        });
                            }
                        }).setMessageRes(R.string.bc_post_delete_confirm_text).show();
            }

            @Override
            public void onCancel() {
                ToastUtils.showDebugText("Get AccountToken Cancel");
            }

            @Override
            public void onFail() {
                ToastUtils.showDebugText("Get AccountToken Fail");
            }
        });
    }

    /**
     * Places photo paths into item fragments in one of three ways: override (shared content), from
     * the intent's "FilePath" extra (paths null), or by appending picker results. In the first
     * two, each non-empty path i fills fragment i and one more fragment is added, so the list ends
     * with an empty item.
     */
    private void addPhotos(ArrayList<String> paths, boolean override) {
        if (override && paths != null) {
            // Worked example for override: with paths [a, b], this call makes 1 item. Path a adds
            // a second item and fills index 0, and path b adds a third item and fills index 1,
            // leaving 3 items with the last one empty.
            addItemFragment();
            for (int i = 0; i < paths.size(); i++) {
                String path = paths.get(i);
                if (!TextUtils.isEmpty(path)) {
                    if (itemFragments.size() != 0) {
                        addItemFragment();
                    }
                    itemFragments.get(i).setPhoto(path);
                }
            }
            if (sharedText != null)
                itemFragments.get(0).setDescription(sharedText);
        } else {
            // With no paths, the "FilePath" and "Content" extras are read only for a new form that
            // has no items yet.
            if ((isEditMode || !itemFragments.isEmpty()) && paths == null) {
                return;
            }
            if (paths == null) {
                Intent intent = getIntent();
                if (intent != null) {
                    ArrayList<String> filePath = intent.getStringArrayListExtra("FilePath");
                    if (filePath != null) {
                        for (int i = 0; i < filePath.size(); i++) {
                            String path = filePath.get(i);
                            if (!TextUtils.isEmpty(path)) {
                                if (itemFragments.size() != 0) {
                                    addItemFragment();
                                }
                                itemFragments.get(i).setPhoto(path);
                            }
                        }
                    }
                    // The "Content" extra becomes the first item's description.
                    String text = intent.getStringExtra("Content");
                    if (text != null) {
                        itemFragments.get(0).setDescription(text);
                    }
                }
            } else if (paths.size() > 0) {
                // New photos are written from the previous size onward. For example, with 2 items
                // and one picked path, a third item is added and index 2 receives the photo.
                int baseIndex = itemFragments.size();
                for (int i = 0; i < paths.size(); i++) {
                    String path = paths.get(i);
                    if (!TextUtils.isEmpty(path)) {
                        if (itemFragments.size() != 0) {
                            addItemFragment();
                        }
                        itemFragments.get(baseIndex + i).setPhoto(path);
                    }
                }
                // Every item except the last is refreshed after the additions.
                for (int i = 0; i < itemFragments.size() - 1; i++) {
                    itemFragments.get(i).refresh();
                }
            }
        }
    }


    /**
     * Rebuilds the form from a post: the main post becomes the first item and each sub-post is
     * appended in order. The isPopulating flag blocks submit taps while this runs.
     */
    private void populateFromPost(CompletePost post, boolean isNew) {
        if (post == null) {
            return;
        }
        isPopulating = true;
        // Asks for sign-in again; on success this switches the screen to the full-review panel,
        // which an edited review needs.
        ensureSignedIn();
        if (isEditMode) {
            deletePostBtn.setVisibility(View.VISIBLE);
            deletePostBtn.setOnClickListener(deleteClickListener);
        }

        Post mainPost = post.mainPost;
        // Populate main post information
        if (mainPost != null) {
            postId = mainPost.postId;

            titleEdit.setText(mainPost.title);
            contentEdit.setText(mainPost.content);
            if (mainPost.tags != null && mainPost.tags.skuTag != null && mainPost.tags.skuTag.item != null)
                selectSkuByGuid(mainPost.tags.skuTag.item.guid);
            if (mainPost.postType != null)
                postType = mainPost.postType;

            // Worked out once from the main post and passed to every item, so the sub-posts follow
            // the main post's with-image or text-only layout.
            boolean containsImage = mainPost.getImageCount() != 0;
            addItemFragment().populate(mainPost, containsImage);

            if (post.subPosts != null) {
                for (SubPost subPost : post.subPosts) {
                    addItemFragment()
                            .populate(subPost, containsImage);
                }
            }
        }
        isPopulating = false;
    }


    /**
     * Ends the screen. A published post returns RESULT_OK. An unpublished edit returns
     * RESULT_CANCELED without asking. An empty new form closes without setting a result. Any other
     * new form asks before discarding.
     */
    private void finishEditing(boolean isPublished) {
        isPosting = false;
        if (isPublished) {
            if (forceToFeed) {
                Intents.startMainActivity(this, Intents.TabMode.TRENDING_MODE);
            }
            setResult(Activity.RESULT_OK);
            super.handleBack();
        } else {
            if (isEditMode) {
                setResult(Activity.RESULT_CANCELED);
                super.handleBack();
                return;
            }
            // Only the title and content fields are checked here; photo items alone do not trigger
            // the discard prompt.
            if (contentEdit.length() == 0 && titleEdit.length() == 0) {
                super.handleBack();
                return;
            }
            new AlertDialog.AndroidStyleBuilder(this)
                    .applyNoTitleStyle()
                    .setNegativeButton(R.string.bc_write_post_cancel_postive_option, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(Activity.RESULT_CANCELED);
                            WriteProductReviewActivity.super.handleBack();
                        }
                    })
                    .setPositiveButton(R.string.bc_write_post_cancel_nagtive_option, null)
                    .setMessageRes(R.string.bc_write_post_cancel_desc)
                    .show();
        }
    }


    @Override
    protected boolean handleBack() {
        new ProductSubmitReviews("back");
        finishEditing(false);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.info("outState before super: ", outState);
        super.onSaveInstanceState(outState);
        Log.info("outState after super: ", outState);
        CompletePost post = buildCompletePost(true);
        outState.putString("CompletePost", post.toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.info("savedInstanceState: ", savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        String json = savedInstanceState.getString("CompletePost");
        CompletePost post = null;
        if (json != null) {
            post = Model.modelFromJsonString(CompletePost.class, json);
        }
        if (post != null && post.mainPost != null) {
            final CompletePost finalPost = post;
            loadProduct(new Runnable() {
                @Override
                public void run() {
                    populateFromPost(finalPost, false);
                }
            });
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.info("requestCode: ", String.valueOf(requestCode), ", resultCode: ",
                 String.valueOf(resultCode), ", data: ", data);

        super.onActivityResult(requestCode, resultCode, data);

        if (pendingResultItem != null) {
            pendingResultItem.onActivityResult(requestCode, resultCode, data);
            pendingResultItem = null;
        }

        // SmartTag Request
        if (requestCode == 48169) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK here must come with data, because the extra is read without a null
                // check.
                smartTags = data.getStringArrayListExtra("smartTags");
                showSmartTags();
            }
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Picked paths are appended to the existing items through the non-override path of
        // addPhotos.
        ArrayList<String> paths = data.getStringArrayListExtra("picker_result");
        if (!CollectionUtils.isEmpty(paths)) {
            addPhotos(paths, false);
        }
    }

    /**
     * Creates an editable item, marking it as first when the list is empty. The item counts as
     * incomplete until its callback reports otherwise, and its view is appended to the end of
     * write_post_layout. The item is returned so callers can populate it.
     */
    private PostItemFragment addItemFragment() {
        PostItemFragment item = new PostItemFragment(this, itemFragments.isEmpty(), false, true);
        item.setItemType(0);
        item.setEditable(true);
        itemFragments.add(item);
        incompleteItems.add(item);
        item.setCallback(itemCallback);

        ViewGroup group = (ViewGroup) findViewById(R.id.write_post_layout);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = item.createView(inflater, group, null);
        group.addView(view);
        item.setAttached(true);
        return item;
    }

    @Override
    public void onRightBtnClick(View v) {
        // Ignores taps while a publish is running or the form is being filled, so a double tap
        // cannot start a second post.
        if (isPosting || isPopulating) return;
        new ProductSubmitReviews("submit");
        // Rate product
        if (!isFullReview) {
            // In rating-only mode, a zero rating returns a null task, so the tap does nothing. A
            // rating above zero closes the screen as published once the server replies.
            PromisedTask<?, ?, NetworkProduct.UpdateRatingResult> task = updateRating(null);
            if (task != null) {
                task.then(new PromisedTask.PromisedTaskCallback<NetworkProduct.UpdateRatingResult>() {
                    @Override
                    protected void onDone(NetworkProduct.UpdateRatingResult result) {
                        handleRatingUpdated(result);
                    }

                    protected void handleRatingUpdated(NetworkProduct.UpdateRatingResult result) {
                        finishEditing(true);
                    }

                    @Override
                    protected void onError(int statusCode) {
                        ToastUtils.showResource(R.string.bc_error_network_error);
                        super.onError(statusCode);
                    }
                });
            }
            return;
        }

        // Full review
        if (contentEdit.length() >= 20) {
            isPosting = true;
        } else {
            new AlertDialog.AndroidStyleBuilder(this)
                    .setTitleRes(R.string.bc_product_review_too_short_pure_title)
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessageRes(R.string.bc_product_review_too_short_pure_desc)
                    .show();
            return;
        }

        // Validate all photos are completed
        ArrayList<Uri> uris = new ArrayList<>();
        // Items with a photo are collected. The first item that has a description but no photo
        // aborts the submit, scrolls to it and shows a dialog, so text is never published without
        // its photo.
        for (PostItemFragment item : itemFragments) {
            Uri uri = item.getPhotoUri();
            if (uri != null) {
                uris.add(uri);
                continue;
            }
            if (item.hasDescription()) {
                scroller.smoothScrollTo((int) item.getView().getX(), (int) item.getView().getY());
                new AlertDialog.AndroidStyleBuilder(this)
                        .applyNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setMessageRes(R.string.bc_write_post_message_need_photo_for_description)
                        .show();
                isPosting = false;
                return;
            }
        }

        // If no photo has been uploaded, use SKU photo as cover
        if (uris.isEmpty()) {
            addSkuCover();
        }

        // If all photos have been uploaded, go to upload product review
        if (incompleteItems.isEmpty()) {
            tryPublishIfReady();
        } else {
            for (PostItemFragment item : incompleteItems) {
                item.startUpload();
            }
        }
    }

    /**
     * Truncates the star rating to an int, for example 4.5 becomes 4, and returns null when it is
     * 0, so callers treat null as no rating to send. It needs both ratingBar and skuInfo to be
     * set.
     */
    private PromisedTask<?, ?, NetworkProduct.UpdateRatingResult> updateRating(Long postId) {
        int rating = (int) ratingBar.getRating();
        return rating > 0 ? NetworkProduct.updateRating(skuInfo.id, postId, rating) : null;
    }

    /**
     * Works out publish progress, shows it while posting and starts the publish when it reaches
     * 0.9. It returns whether publishing was started.
     */
    private boolean tryPublishIfReady() {
        // In cover mode, progress is 0 or 1 from skuCoverUploaded. Otherwise it is the completed
        // share; for example, 4 items with 1 incomplete gives 0.75. With no items and no cover the
        // division is 0/0, which gives NaN and never passes the check below.
        float progress = hasSkuCover ?
                (skuCoverUploaded ? 1.0f : 0) :
                (float) (itemFragments.size() - incompleteItems.size()) / itemFragments.size();
        // Scaled so that uploads fill at most 90% of the bar; createPost and updatePost show 1.0
        // only after the server replies.
        progress *= 0.9f;
        Log.debug(incompleteItems.size(), ", ", coverOriFile != null, ", ", coverFile != null, ", ", progress);
        if (isPosting) {
            showProgress(progressTitle, progress, cancelListener, null);
            if (progress >= 0.9f) {
                publishWhenCircleKnown();
                return true;
            }
        }
        return false;
    }

    /**
     * The publish runs in edit mode as updatePost and otherwise as createPost.
     */
    private void publishWhenCircleKnown() {
        Runnable publish = () -> {
            if (isEditMode) updatePost();
            else createPost();
        };
        Long accountId = AccountManager.getAccountId();
        // The circle is fetched first when not cached, so building the post does not wait for it.
        if ((myCircle == null || myCircle.id == null) && accountId != null) {
            fetchCircle(accountId, "MY_REVIEWS").then(new PromisedTask.PromisedTaskCallback<CircleBasic>() {
                @Override
                protected void onDone(CircleBasic circle) {
                    publish.run();
                }

                @Override
                protected void onError(int statusCode) {
                    // A failed circle fetch still publishes. myCircle then stays unset, so
                    // getCircleId(true) in buildCompletePost gives -1 for the circle id.
                    publish.run();
                }
            });
        } else {
            // Reached when a circle is already cached or no account id is known.
            publish.run();
        }
    }

    /**
     * The failure dialog appears only during an active submit; isPosting is cleared in every case.
     */
    private void onUploadFailed() {
        hideWaiting();
        if (isPosting) {
            new AlertDialog.AndroidStyleBuilder(this)
                    .applyNoTitleStyle()
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessageRes(R.string.bc_write_post_message_upload_photo_fail)
                    .show();
        }
        isPosting = false;
    }

    /**
     * Returns null without skuInfo. The rating is truncated to an int, and selectedSkuItem may be
     * null when no shade was picked.
     */
    private Tags.SkuTag buildSkuTag() {
        if (skuInfo == null) {
            return null;
        }
        int rating = (int) ratingBar.getRating();
        return Tags.SkuTag.createSkuTag(skuInfo, selectedSkuItem, rating);
    }

    /**
     * Collects the brand, the long SKU name and the shade name in that order, skipping nulls; for
     * example, only a brand gives a single keyword.
     */
    private ArrayList<String> buildKeywords() {
        if (skuInfo == null) {
            return null;
        }
        ArrayList<String> keywords = new ArrayList<>();
        if (skuInfo.brandName != null) {
            keywords.add(skuInfo.brandName);
        }
        if (skuInfo.metadata != null && skuInfo.metadata.skuLongName != null) {
            keywords.add(skuInfo.metadata.skuLongName);
        }
        if (selectedSkuItem != null && selectedSkuItem.nameL != null) {
            keywords.add(selectedSkuItem.nameL);
        }
        return keywords;
    }

    /**
     * An empty title field is replaced by a default built from the brand and the category name;
     * the edit field itself is left unchanged.
     */
    private String getTitleText() {
        String title = titleEdit.getText().toString();
        if (title.isEmpty() && skuInfo != null) {
            title = String.format(getString(R.string.bc_write_product_review_default_post_title),
                    skuInfo.brandName, skuInfo.categoryName);
            ToastUtils.showDebugText("Title: " + title);
        }
        return title;
    }

    /**
     * Gives "" for a null name and otherwise formats the name into the default title resource.
     */
    private String buildDefaultTitle(String skuName) {
        if (skuName == null) return "";
        return String.format(getString(R.string.bc_write_product_review_default_title), skuName);
    }

    /**
     * Returns the id of the user's review circle, requesting it from the server if needed.
     * @param noWait return immediately instead of waiting for the server response
     * @return circleId, or -1 if not known yet
     */
    private long getCircleId(boolean noWait) {
        // A cached id is returned straight away without a request.
        if (myCircle != null && myCircle.id != null) return myCircle.id;

        long circleId = -1L;
        Long accountId = AccountManager.getAccountId();
        if (accountId != null) {
            PromisedTask<?, ?, CircleBasic> task = fetchCircle(accountId, "MY_REVIEWS");
            // With noWait true, the fetch is only started; its result lands in myCircle through
            // fetchCircle, and this call returns -1. With noWait false, the call blocks on
            // task.get.
            if (!noWait) {
                try {
                    task.get();
                } catch (com.pf.common.utility.PromisedTask.TaskError e) {
                    Log.error(e);
                }
                circleId = myCircle != null ? myCircle.id : -1;
            }

        }
        return circleId;
    }

    /**
     * Lists the account's circles and keeps the first whose defaultType equals defaultType. The
     * result is stored in myCircle, which becomes null when none matches, and the top bar is
     * refreshed. A null response rejects the task with an error code instead.
     */
    private PromisedTask<?, ?, CircleBasic> fetchCircle(long accountId, final String defaultType) {
        return NetworkCircle.listCircles(accountId, accountId)
                .then(new PromisedTask<NetworkCommon.ListResponse<CircleBasic>, Void, CircleBasic>() {
                    @Override
                    protected CircleBasic run(NetworkCommon.ListResponse<CircleBasic> response) throws TaskError {
                        if (response == null || response.results == null) {
                            throw new TaskError().setCode(-2147483645);
                        }
                        CircleBasic circle = null;
                        for (CircleBasic basic : response.results) {
                            if (basic != null && basic.defaultType != null &&
                                    defaultType.equals(basic.defaultType)) {
                                circle = basic;
                                break;
                            }
                        }
                        myCircle = circle;
                        updateTopBar();
                        return circle;
                    }
                });
    }

    /**
     * Builds the post in one of two shapes. In cover mode, the main post is built from the form
     * and the cover files, and every item's sub-post is dropped. Otherwise, the first non-blank
     * item becomes the main post and the rest become sub-posts. For example, 3 items whose last is
     * blank give a main post from item 1 and one sub-post from item 2.
     */
    private CompletePost buildCompletePost(boolean isForSave) {
        CompletePost completePost = new CompletePost();
        ArrayList<SubPost> subPosts = new ArrayList<>();

        Post mainPost = null;
        if (hasSkuCover) {
            // The cover-mode main post carries only the cover attachments; the title and content
            // come from the form fields.
            mainPost =  new Post();
            mainPost.postId = postId;
            mainPost.title = getTitleText();
            mainPost.content = contentEdit.getText().toString();
            mainPost.attachments = new PostBase.PostAttachments();
            mainPost.attachments.files = new ArrayList<>();
            if (coverOriFile != null)
                mainPost.attachments.files.add(coverOriFile);
            if (coverFile != null)
                mainPost.attachments.files.add(coverFile);

            mainPost.circleIds = new ArrayList<>();
            // getCircleId(true) does not wait; publishing fetches the circle first, so it is
            // normally cached here. This includes the onSaveInstanceState path.
            mainPost.circleIds.add(getCircleId(true));

            mainPost.tags = new Tags();
            mainPost.tags.skuTag = buildSkuTag();
            mainPost.tags.keywords = buildKeywords();
        }

        SubPost subPost = null;
        if (itemFragments != null && !itemFragments.isEmpty()) {
            // Every fragment is turned into a sub-post in on-screen order; a blank one gives none.
            for (PostItemFragment item : itemFragments) {
            subPost = item.buildSubPost(isForSave);
            if (subPost == null) {
                Log.warn("subPost == null");
                continue;
            }
            // Build the main post from the sub-post
            if (mainPost == null) {
                // The main post takes the first sub-post's attachments and tags, then adds the
                // cover files, circle id, sku tag and keywords to them.
                mainPost =  new Post();
                mainPost.postId = postId;
                mainPost.title = getTitleText();
                mainPost.content = contentEdit.getText().toString();
                mainPost.attachments = subPost.attachments;
                if (coverOriFile != null)
                    mainPost.attachments.files.add(coverOriFile);
                if (coverFile != null)
                    mainPost.attachments.files.add(coverFile);

                mainPost.circleIds = new ArrayList<>();
                mainPost.circleIds.add(getCircleId(true));

                mainPost.tags = subPost.tags != null ? subPost.tags : new Tags();
                mainPost.tags.skuTag = buildSkuTag();
                mainPost.tags.keywords = buildKeywords();
            } else {
                // In cover mode, mainPost already exists before the loop, so every sub-post
                // reaches this branch and is skipped.
                if (!hasSkuCover)
                    subPosts.add(subPost);
            }
            }
        }
        // Tags are extracted only for a network request, not for the saved state.
        if (mainPost != null && !isForSave) {
            mainPost.extractTags();
        }

        completePost.mainPost = mainPost;
        completePost.subPosts = subPosts;
        return completePost;
    }

    /**
     * Turns the edited form into an update request. Sub-posts without an id are new, the rest are
     * updated, and original sub-posts whose id no longer appears are sent as deletions that carry
     * only their id. For example, original ids {11, 12} with current [11, new] give new [new],
     * updated [11] and deleted [12].
     */
    private NetworkPost.UpdatePostParam buildUpdateRequest() {
        CompletePost post = buildCompletePost(false);
        if (post == null || post.mainPost == null) {
            return null;
        }
        NetworkPost.UpdatePostParam r = new NetworkPost.UpdatePostParam();
        r.mainPost = post.mainPost;

        // A main-post-only post sends just the main post, with no sub-post changes.
        if (post.mainPost.isMainPostOnly()) {
            return r;
        }

        // Find new subposts
        if (post.subPosts != null) {
            Iterator<SubPost> iterator = post.subPosts.iterator();
            while (iterator.hasNext()) {
                SubPost r_sp = iterator.next();
                if (r_sp != null && r_sp.subPostId == null) {
                    // Removing from the iterator leaves post.subPosts holding only existing
                    // sub-posts, so the deletion check below compares against those alone.
                    iterator.remove();
                    if (r.newSubPosts == null) {
                        r.newSubPosts = new ArrayList<>();
                    }
                    r.newSubPosts.add(r_sp);
                }
            }

            // The remaining subposts are updated
            if (!CollectionUtils.isEmpty(post.subPosts)) {
                r.updatedSubPosts = post.subPosts;
            }
        }

        // Find removed subposts
        if (originalPost == null || originalPost.subPosts == null) {
            // Without a loaded original there is nothing to compare against, so no deletions are
            // sent.
            return r;
        }

        for (SubPost o_sp : originalPost.subPosts) {
            if (o_sp != null && o_sp.subPostId != null) {
                boolean found = false;
                if (post.subPosts != null) {
                    for (SubPost r_sp : post.subPosts) {
                        if (r_sp != null && o_sp.subPostId.equals(r_sp.subPostId)) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    if (r.deletedSubPosts == null) {
                        r.deletedSubPosts = new ArrayList<SubPost>();
                    }
                    SubPost orphan = new SubPost();
                    orphan.subPostId = o_sp.subPostId;
                    r.deletedSubPosts.add(orphan);
                }
            }
        }
        return r;
    }

    /**
     * Sends a new review post and, after success, the rating tied to the returned post id. It
     * returns at once unless a submit is active and an account token exists.
     */
    private void createPost() {
        Log.verbose("Check is posting");
        if (!isPosting) {
            return;
        }
        Log.verbose("Check is sign in");
        final String token = AccountManager.getAccountToken();
        if (token == null) {
            // Not sign in
            hideWaiting();
            new AlertDialog.AndroidStyleBuilder(this)
                    .applyNoTitleStyle()
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessageRes(R.string.bc_write_post_message_must_sign_in)
                    .show();
            isPosting = false;
            return;
        }

        Log.verbose("Start sending creatPosts request");

        final CompletePost post = buildCompletePost(false);

        Log.debug("Sending createPosts");
        startProgress();
        // buildCompletePost never returns null, so this check always passes; the main post inside
        // it may still be null.
        if (post != null) {
            if (post.mainPost != null && post.mainPost.tags != null &&
                    post.mainPost.tags.userDefTags != null) {
                // One user-tag event is created for each user-defined tag in the post.
                for (String s : post.mainPost.tags.userDefTags) {
                    new UserTagEvent("create", s);
                }
            }
            PointActions.createPost(
                    token,
                    "native_posting", postType,
                    post.mainPost, post.subPosts)
                    .then(new PromisedTask.PromisedTaskCallback<NetworkPost.CreatePostsResult>() {
                        @Override
                        protected void onDone(NetworkPost.CreatePostsResult result) {
                            handleCreated(result);
                        }

                        protected void handleCreated(final NetworkPost.CreatePostsResult result) {
                            new BC_CreatePost_From_UsageEvent("create_success");
                            Log.debug("createPosts success");
                            // Shows the full bar and then runs the follow-up, which completes the
                            // remaining 10% that tryPublishIfReady kept back.
                            showProgress(progressTitle, 1.0f, cancelListener,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Continue to rating service
                                            hideWaiting();
                                            isPosting = false;
                                            Long postId = null;
                                            if (result != null && result.mainPost != null) {
                                                postId = result.mainPost.postId;
                                            }
                                            // The rating request is started but not awaited, and
                                            // the dialog appears at once. With a zero rating there
                                            // is no dialog and no finishEditing, so the screen
                                            // stays open with isPosting cleared.
                                            if (updateRating(postId) != null) {
                                                new AlertDialog.AndroidStyleBuilder(WriteProductReviewActivity.this)
                                                        .setPositiveButton(R.string.bc_dialog_button_ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        finishEditing(true);
                                                                    }
                                                                })
                                                        .setTitleRes(R.string.bc_product_review_apply_pure_title)
                                                        .setMessageRes(R.string.bc_product_review_apply_pure_desc)
                                                        .show();
                                                RefreshManager.postRefreshEvent.notifyRefresh(null);
                                            }
                                        }
                                    });
                        }

                        @Override
                        protected void onError(int statusCode) {
                            Log.error("Requesting createPosts error:", statusCode);
                            // The failure message is the resource text followed by a description
                            // of the status code.
                            String message = getResources().getString(R.string.bc_write_post_message_create_post_fail) + NetworkUser.StatusCode.describe(statusCode);
                            new AlertDialog.AndroidStyleBuilder(WriteProductReviewActivity.this)
                                    .applyNoTitleStyle()
                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                    .setMessage(message)
                                    .show();
                            hideWaiting();
                            isPosting = false;
                        }

                        @Override
                        protected void onCancelled() {
                            Log.debug("Requesting createPosts cancelled.");
                            hideWaiting();
                            isPosting = false;
                        }
                    });
        }
    }

    /**
     * Sends the update request and then the rating. The screen closes only after the rating
     * request succeeds, so with a zero rating it stays open with isPosting cleared.
     */
    private void updatePost() {
        Log.verbose("Check is posting");
        if (!isPosting) {
            return;
        }
        Log.verbose("Check is sign in");
        final String token = AccountManager.getAccountToken();
        if (token == null) {
            // Not sign in
            hideWaiting();
            new AlertDialog.AndroidStyleBuilder(this)
                    .applyNoTitleStyle()
                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                    .setMessageRes(R.string.bc_write_post_message_must_sign_in)
                    .show();
            isPosting = false;
            return;
        }

        Log.verbose("Start sending updatePosts request");

        // Built with isForSave false, which makes buildCompletePost extract tags before the
        // request is split into new, updated and deleted sub-posts.
        NetworkPost.UpdatePostParam postUpdate = buildUpdateRequest();

        Log.debug("Sending updatePosts");
        startProgress();
        NetworkPost.updatePosts(token, null, postUpdate)
                .then(new PromisedTask.PromisedTaskCallback<NetworkPost.CreatePostsResult>() {
                    @Override
                    protected void onDone(NetworkPost.CreatePostsResult result) {
                        handleUpdated(result);
                    }

                    protected void handleUpdated(final NetworkPost.CreatePostsResult result) {
                        Log.debug("updatePosts success");
                        showProgress(progressTitle, 1.0f, cancelListener, new Runnable() {
                            @Override
                            public void run() {
                                // Continue to rating service
                                hideWaiting();
                                isPosting = false;
                                Long postId = null;
                                if (result != null && result.mainPost != null) {
                                    postId = result.mainPost.postId;
                                }
                                // Unlike createPost, this waits for the rating result before
                                // showing the toast, refreshing and closing.
                                PromisedTask<?, ?, NetworkProduct.UpdateRatingResult> task = updateRating(postId);
                                if (task == null) {
                                    return;
                                }
                                task.then(new PromisedTask.PromisedTaskCallback<NetworkProduct.UpdateRatingResult>() {
                                    @Override
                                    protected void onDone(NetworkProduct.UpdateRatingResult result) {
                                        handleRatingUpdated(result);
                                    }

                                    protected void handleRatingUpdated(NetworkProduct.UpdateRatingResult result) {
                                        ToastUtils.showResource(R.string.bc_write_post_edit_success);
                                        RefreshManager.postRefreshEvent.notifyRefresh(null);
                                        finishEditing(true);
                                    }

                                    @Override
                                    protected void onError(int statusCode) {
                                        ToastUtils.showResource(R.string.bc_error_network_error);
                                        super.onError(statusCode);
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    protected void onError(int statusCode) {
                        Log.error("Requesting updatePosts error:", statusCode);
                        String message = getResources().getString(R.string.bc_write_post_message_edit_post_fail) + NetworkUser.StatusCode.describe(statusCode);
                        new AlertDialog.AndroidStyleBuilder(WriteProductReviewActivity.this)
                                .applyNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setMessage(message)
                                .show();
                        hideWaiting();
                        isPosting = false;
                    }

                    @Override
                    protected void onCancelled() {
                        Log.debug("Requesting updatePosts cancelled.");
                        hideWaiting();
                        isPosting = false;
                    }
                });
    }

    /**
     * Compresses the rendered cover bitmap and uploads it as a photo. On success it stores the
     * attachment and re-runs tryPublishIfReady, which now sees skuCoverUploaded and publishes.
     */
    private void uploadCoverPhoto(final Bitmap bitmap) {
        coverTask = new PromisedTask<Void, Void, Void>() {

            @Override
            protected Void run(Void params) {
                // Cancellation is checked before and after preparing the upload, so a cancelled
                // task stops before any network call.
                if (isCancelled()) {
                    Log.debug("The promise task is cancelled.");
                    return null;
                }
                Log.debug("Get account token");
                final NetworkFile.UploadInfo uploadInfo = NetworkFile.prepareUpload(bitmap, ImageUtils.CompressSetting.NoResize, null, null);
                if (uploadInfo == null) {
                    // This part runs inside the task, so the dialog and state reset are posted to
                    // the UI thread; the task is then rejected.
                    runOnUiThread(() -> {
                        hideWaiting();
                        isPosting = false;
                        new AlertDialog.AndroidStyleBuilder(WriteProductReviewActivity.this)
                                .applyNoTitleStyle()
                                .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                .setMessageRes(R.string.bc_write_post_message_create_post_fail)
                                .show();
                    });
                    reject(new PromisedTask.TaskError().setCode(-Integer.MAX_VALUE));
                    return null;
                }
                if (isCancelled()) {
                    Log.debug("The promise task is cancelled.");
                    return null;
                }
                // The default-cover flag is set before the metadata is serialized, so both the
                // upload and the stored attachment carry it.
                uploadInfo.metadata.isDefaultCover = 1;
                Log.debug("Create upload post photo task");
                uploadTask = NetworkFile.uploadFile(accountToken,
                        NetworkFile.FileType.Photo,
                        uploadInfo.fileName, uploadInfo.checksum, uploadInfo.metadata.toString(),
                        uploadInfo.data);

                if (uploadTask != null) {
                    uploadTask.then(new PromisedTask.PromisedTaskCallback<NetworkFile.UploadFileResult>() {

                        @Override
                        protected void onDone(NetworkFile.UploadFileResult result) {
                            handleUpload(result);
                        }

                        protected void handleUpload(NetworkFile.UploadFileResult result) {
                            // An upload without a fileId counts as a failure and the outer task is
                            // rejected.
                            if (result == null || result.fileId == null) {
                                reject(new PromisedTask.TaskError().setCode(-Integer.MAX_VALUE));
                                return;
                            }
                            Log.debug("Upload CoverOri finish: ", result.fileId);

                            // The flag is set even if the task was cancelled, but the attachment
                            // and the publish step run only when it was not.
                            skuCoverUploaded = true;
                            if (!isCancelled()) {
                                coverOriFile = new PostBase.PostAttachmentFile();
                                coverOriFile.fileId = result.fileId;
                                coverOriFile.metadata = uploadInfo.metadata.toString();
                                tryPublishIfReady();
                            }
                            if (uploadTask != null) {
                                uploadTask = null;
                            }
                        }

                        // Any upload error cancels and clears the upload task, ends the submit and
                        // shows the create-failure dialog.
                        @Override
                        public void onError(int statusCode) {
                            Log.error(statusCode);
                            if (uploadTask != null) {
                                uploadTask.cancel();
                                uploadTask = null;
                            }
                            hideWaiting();
                            isPosting = false;
                            new AlertDialog.AndroidStyleBuilder(WriteProductReviewActivity.this)
                                    .applyNoTitleStyle()
                                    .setPositiveButton(R.string.bc_dialog_button_ok, null)
                                    .setMessageRes(R.string.bc_write_post_message_create_post_fail)
                                    .show();
                        }

                        @Override
                        public void onCancelled() {
                            Log.debug("The upload post coverOri is cancelled.");
                        }
                    });
                }
                Log.debug("Leave.");
                return null;
            }

            @Override
            public void onCancelled() {
                Log.debug("Cancel upload promise task");
            }

            // Handles the outer task's error by hiding the waiting indicator and showing the
            // create-failure dialog; isPosting is not changed here.
            public void onError(int error) {
                Log.error(error);
                hideWaiting();
                new AlertDialog.AndroidStyleBuilder(WriteProductReviewActivity.this)
                        .applyNoTitleStyle()
                        .setPositiveButton(R.string.bc_dialog_button_ok, null)
                        .setMessageRes(R.string.bc_write_post_message_create_post_fail)
                        .show();
            }
        }.start(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An event is created on every resume, not only the first, and it names the current mode.
        if (!isFullReview) new ProductSubmitReviews("show_simple");
        else new ProductSubmitReviews("show_full");
    }

    @SuppressLint("SetTextI18n")
    private void addSkuCover() {
        hasSkuCover = true;
        ViewGroup group = (ViewGroup) findViewById(R.id.write_post_layout);
        final View cover = getLayoutInflater().inflate(R.layout.bc_sku_cover, group, false);
        ((TextView) cover.findViewById(R.id.sku_brand)).setText(skuInfo.brandName);
        ((TextView) cover.findViewById(R.id.sku_name)).setText(buildDefaultTitle(skuInfo.categoryName));

        new PromisedTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap run(Void aVoid) {
                // The decode runs in the task's run method; the result is handed to the UI thread
                // in resolve.
                return loadBitmap(aVoid);
            }

            @Override
            protected void resolve(final Bitmap s) {
                super.resolve(s);
                runOnUiThread(() -> onBitmapLoaded(s));
            }

            protected Bitmap loadBitmap(Void aVoid) {
                return ImageUtils.decodeBitmap(WriteProductReviewActivity.this, skuInfo.defaultImg);
            }

            protected synchronized void onBitmapLoaded(final Bitmap bitmap) {
                // The decoded default image becomes the cover's background before the thumbnail is
                // loaded on top of it.
                BitmapDrawable bd = new BitmapDrawable(cover.getResources(), bitmap);
                cover.setBackground(bd);
                // Capture the cover once the thumbnail has loaded
                PfImageView pf = (PfImageView) cover.findViewById(R.id.sku_thumb);
                // The listener is set before setImageURI so the ready callback cannot be missed. A
                // load failure ends the submit through onUploadFailed.
                pf.setImageLoadingListener(new PfImageView.BitmapLoadingListener() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        onUploadFailed();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // The drawing cache is tried first, with a direct draw as the fallback. If
                        // both give null, the submit ends as a failed upload.
                        Bitmap bitmap_1 = ImageUtils.getViewDrawingCache(cover);
                        if (bitmap_1 == null)
                            bitmap_1 = ImageUtils.drawViewToBitmap(cover);
                        if (bitmap_1 != null)
                            uploadCoverPhoto(bitmap_1);
                        else
                            onUploadFailed();
                        // Returning false, as Glide listeners do, lets the image view still show
                        // the loaded resource.
                        return false;
                    }
                });
                pf.setImageURI(skuInfo.imgOri);

            }
        }.start(null);
    }

    /**
     * Finds the SKU item whose guid matches inside a task and records its index and item. It then
     * clicks it in the grid on the UI thread, which runs the grid's click listener and selects it
     * visibly. The task is returned to the caller.
     */
    public PromisedTask<?, ?, ?> selectSkuByGuid(final String guid) {
        return new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void aVoid) {
                return findSku(aVoid);
            }

            @Override
            protected void resolve(final Boolean aBoolean) {
                super.resolve(aBoolean);
                runOnUiThread(() -> onSkuSelected(aBoolean));
            }

            protected Boolean findSku(Void aVoid) {
                if (skuInfo == null || skuInfo.metadata == null) return false;
                ArrayList<Sku.SkuItem> items = skuInfo.metadata.skuItems;
                // Missing items or an empty guid give false, so nothing is selected.
                if (items == null || items.isEmpty() || TextUtils.isEmpty(guid)) return false;
                for (int i = 0; i < items.size(); i++) {
                    Sku.SkuItem item = items.get(i);
                    if (item != null && guid.equals(item.guid)) {
                        skuIndex = i;
                        selectedSkuItem = item;
                        return true;
                    }
                }
                return false;
            }

            protected synchronized void onSkuSelected(Boolean isFound) {
                // If the grid or its adapter is not built yet, no click happens; setupSkuItems
                // later preselects from the skuIndex stored by findSku.
                if (isFound && colorItemsView != null && skuItemAdapter != null) {
                    colorItemsView.performItemClick(null, skuIndex, skuItemAdapter.getItemId(skuIndex));
                }

            }
        }.start(null);
    }
}

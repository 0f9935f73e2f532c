/*
 * Shows one cloud album photo and lets the user save, delete or edit it, or try its look. Intent
 * extras identify the file. The code shows the thumbnail first, then fetchDetail asks CloudApi for
 * the file detail and, on the UI thread, loads the full photo, records the look and image URLs,
 * and binds the product list adapter. The fetching and loaded flags make sure only one fetch is in
 * flight. lookDownloadUrl decides both the "with_sku" versus "photo_only" event labels and the
 * edit path. Saving downloads through Glide into fileTarget, with shareDialog and a 60-second
 * timeout running alongside.
 */
package com.torletro.beautycircle.controller.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.torletro.beautycircle.BaseActivity;
import com.torletro.beautycircle.Intents;
import com.torletro.beautycircle.R;
import com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter.DetailAdapter;
import com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter.DetailViewHolders;
import com.torletro.beautycircle.controller.clflurry.ActionEvent;
import com.torletro.beautycircle.controller.clflurry.DeleteEvent;
import com.torletro.beautycircle.model.Cloud;
import com.torletro.beautycircle.model.CloudAlbumDetailMetadata;
import com.torletro.beautycircle.model.network.CloudApi;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.RefreshManager;
import com.torletro.beautycircle.utility.post.PostUtils;
import com.torletro.beautycircle.view.widgetpool.common.DownloadingDialog;
import com.renvivel.model.Model;
import com.renvivel.utility.PermissionHelperEx;
import com.pf.common.android.DeveloperMode;
import com.pf.common.PfCommon;
import com.pf.common.permission.PermissionRequest;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.LifecycleChecks;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetRequest;
import com.pf.common.utility.NetworkUtils;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.Signer;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import rx.functions.Actions;

import w.PfImageView;
import app.dialogs.AlertDialog;

public class CloudAlbumDetailActivity extends BaseActivity {
    /**
     * Interned scheme string from resources; toAppSchemeUrl compares URL schemes against it,
     * ignoring case.
     */
    public static final String ymkScheme = PfCommon.getContext().getString(R.string.ymkscheme).intern();
    /**
     * Prefix for wrapping a foreign URL: scheme, "://", the redirect host, then "/?RedirectUrl=".
     * The encoded URL is appended after the equals sign.
     */
    public static final String redirectUrlPrefix =
            ymkScheme + "://" +
            PfCommon.getContext().getString(R.string.host_redirect) + "/?RedirectUrl=";
    /**
     * Filled from intent extras in onCreate. A missing long key yields 0 and a missing string key
     * yields null.
     */
    private Long userId;
    private String fileName;
    private Long createdTime;
    private String imageUrl;
    /**
     * Download URL of the edited "after" image. Set only by a successful fetch, and used for
     * display, save and photo-only edit.
     */
    private String afterImageUrl;
    private String thumbnailUrl;
    /**
     * Non-null only when the fetched result had a look. Until then every event is labelled
     * "photo_only" and the try-it button stays hidden.
     */
    private String lookDownloadUrl;
    private Long version;
    /**
     * fetching blocks a second request while one is pending. loaded blocks any new request once a
     * result has been shown. The error path clears both so the network receiver can retry.
     */
    private boolean fetching;
    private boolean loaded;
    /**
     * Lets onDestroy unregister networkReceiver only when it is actually registered.
     */
    private boolean networkReceiverRegistered;

    private PfImageView thumbnailView;
    private PfImageView photoView;
    private TextView dateView;
    private View editButton;
    private View photoWaitingCursor;
    private View tryItButton;
    private CloudAlbumDetailMetadata metadata;

    private DownloadingDialog shareDialog;

    /**
     * Time saveImage allows before timeoutRunnable shows the network error dialog. The runnable is
     * removed on success, on dialog cancel and in onDestroy.
     */
    private final int timeoutMillis = 60 * 1000;
    private final Handler handler = new Handler();

    private DetailAdapter detailAdapter;
    private RecyclerView itemsRecycler;
    private boolean productShown;
    private boolean detailShown;
    private int productSectionTop;
    private int detailSectionTop;

    /**
     * Registered only after a fetch fails with an error other than 703. It retries once
     * connectivity is back and unregisters then or when the activity is destroyed, so it keeps
     * listening while still offline.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetworkUtils.isConnected() && context != null) {
                // fetchDetail is guarded by the fetching and loaded flags, so a broadcast that
                // arrives after loading does nothing harmful. If this retry fails, the error path
                // registers the receiver again.
                fetchDetail();
                NetworkUtils.unregisterReceiver(context, networkReceiver);
                networkReceiverRegistered = false;
            }
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showNetworkErrorDialog(false);
        }
    };

    /**
     * Glide download target used by saveImage. It receives the downloaded file, copies it to
     * Cloud.sSavePhotoPath under fileName, and then asks the media scanner to index the copy.
     */
    private final SimpleTarget<File> fileTarget = new SimpleTarget<File>() {
        @Override
        public void onResourceReady(final File resource, Transition<? super File> transition) {
            // Removed first so the timeout error dialog cannot appear after the download has
            // already succeeded.
            handler.removeCallbacks(timeoutRunnable);
            final File destFile = new File(Cloud.sSavePhotoPath + "/" + fileName);
            try {
                FileUtils2.copy(resource, destFile);
                shareDialog.showSaved();
                MediaScannerConnection.scanFile(CloudAlbumDetailActivity.this, new String[]{destFile.getPath()}, null, null);
            } catch (IOException e) {
                e.printStackTrace();
                // If the copy fails, the dialog is simply dismissed without a saved state.
                shareDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bc_activity_cloud_album_detail);

        // Field inherited from BaseActivity, switched off for this screen.
        autoRefreshEnabled = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userId = bundle.getLong("UserId");
            fileName = bundle.getString("fileName");
            createdTime = bundle.getLong("createdTime");
            thumbnailUrl = bundle.getString("ThumbnailUrl");
            version = bundle.getLong("version");
        }
        editButton = findViewById(R.id.cloud_album_detail_edit);
        tryItButton = findViewById(R.id.cloud_album_try_it_button);

        NestedScrollView nestedScrollView = findViewById(R.id.cloud_album_view);
        nestedScrollView.setOnScrollChangeListener(scrollListener);

        initTopBar("");
        // Must run after editButton and tryItButton are looked up, because it attaches listeners
        // to them. It also shows the thumbnail and starts the first fetch.
        bindClickListeners();
    }

    private void bindClickListeners() {
        findViewById(R.id.cloud_album_detail_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category depends on whether a look was fetched. Before the detail loads it
                // is always "photo_only".
                if (lookDownloadUrl != null) {
                    new ActionEvent("download", "with_sku", null);
                } else {
                    new ActionEvent("download", "photo_only", null);
                }

                // With the storage permission already granted, the save starts at once. Otherwise
                // a RetryingRequest saves on grant, and failures are ignored through
                // Actions.empty(). saveImage returns early while afterImageUrl is still null.
                if (PermissionRequest.areAllGranted(CloudAlbumDetailActivity.this, storagePermissions())) {
                    saveImage(afterImageUrl);
                } else {
                    PermissionRequest permissionRequest = createStoragePermissionRequest().build();
                    permissionRequest.observe()
                            .subscribe(new PermissionRequest.RetryingRequest(permissionRequest) {
                                @Override
                                public void onGranted() {
                                    saveImage(afterImageUrl);
                                }
                            }, Actions.empty());
                }
            }
        });

        findViewById(R.id.cloud_album_detail_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lookDownloadUrl != null) {
                    new ActionEvent("delete", "with_sku", null);
                } else {
                    new ActionEvent("delete", "photo_only", null);
                }
                showDeleteDialog();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a look, the share-look action receives the makeup version and look guid
                // from metadata, the look URL and the original image URL. Without one, only the
                // after image is sent to the image editor action.
                if (lookDownloadUrl != null) {
                    new ActionEvent("edit", "with_sku", null);
                    // If has lookDownloadUrl, yMK share look logic will be invoked.
                    NetRequest netRequest = new NetRequest("ymk://action_getShareLook/?");
                    netRequest.addParam("version", metadata.makeupVer);
                    netRequest.addParam("guid", metadata.lookGuid);
                    netRequest.addParam("downloadurl", lookDownloadUrl);
                    netRequest.addParam("imageURL", imageUrl);
                    netRequest.addParam("SourceType", "cloud_album_edit");
                    Intents.launchUri(CloudAlbumDetailActivity.this, Uri.parse(netRequest.buildUrl()));
                } else {
                    new ActionEvent("edit", "photo_only", null);
                    // To let yMK edit photo only, its URL format begins with ymk://action/
                    NetRequest netRequest = new NetRequest("ymk://action/edit_image_url/?");
                    netRequest.addParam("imageURL", afterImageUrl);
                    Intents.launchUri(CloudAlbumDetailActivity.this, Uri.parse(netRequest.buildUrl()));
                }
            }
        });

        // Only reachable after a fetch with a look, because resolve is where the button becomes
        // visible. The share-look URI is wrapped by PostUtils.PostPageItem.buildUri using the
        // clicked view.
        tryItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                NetRequest netRequest;
                new ActionEvent("try_it", "with_sku", null);
                netRequest = new NetRequest("ymk://action_getShareLook/?");
                netRequest.addParam("version", metadata.makeupVer);
                netRequest.addParam("guid", metadata.lookGuid);
                netRequest.addParam("downloadurl", lookDownloadUrl);
                netRequest.addParam("SourceType", "cloud_album_try");
                Intents.launchUri(CloudAlbumDetailActivity.this, PostUtils.PostPageItem.buildUri(CloudAlbumDetailActivity.this, v, Uri.parse(netRequest.buildUrl())));
            }
        });

        photoWaitingCursor = findViewById(R.id.cloud_album_detail_photo_waiting_cursor);
        thumbnailView = findViewById(R.id.cloud_album_thumb_photo);
        photoView = findViewById(R.id.cloud_album_detail_photo);
        dateView = findViewById(R.id.cloud_album_detail_date);
        // createdTime is treated as epoch milliseconds, as java.util.Date expects.
        dateView.setText(DateUtils.formatLong(new Date(createdTime)));

        if (thumbnailUrl != null) {
            // The listener removes itself after the first result, so later loads on this view do
            // not resize the frame. It sizes the photo frame from the thumbnail so the layout is
            // right before the full photo arrives.
            thumbnailView.setImageLoadingListener(new PfImageView.BitmapLoadingListener() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    if (CloudAlbumDetailActivity.this.thumbnailView != null) {
                        CloudAlbumDetailActivity.this.thumbnailView.setImageLoadingListener(null);
                    }
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    if (CloudAlbumDetailActivity.this.thumbnailView != null) {
                        CloudAlbumDetailActivity.this.thumbnailView.setImageLoadingListener(null);
                    }
                    if (resource != null) {
                        adjustPhotoHeight(resource.getWidth(), resource.getHeight());
                    }
                    return false;
                }
            });
            thumbnailView.setImageURI(Uri.parse(thumbnailUrl));
        }

        // Flags are reset before the first fetch so fetchDetail's guard lets it through.
        fetching = false;
        loaded = false;
        fetchDetail();
    }

    private static List<String> storagePermissions() {
        return Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private PermissionRequest.Builder createStoragePermissionRequest() {
        return PermissionHelperEx.builder(this, R.string.bc_permission_storage_for_save_photo)
                .permissions(storagePermissions());
    }

    /**
     * Asks for confirmation, then deletes through CloudApi with the account token. On success it
     * posts a Delete refresh event carrying a copy of this screen's extras, leaves the screen and
     * records a DeleteEvent. Error 703 gets the file-not-found dialog; any other code goes to
     * showError.
     */
    private void showDeleteDialog() {
        final DialogInterface.OnCancelListener emptyOnCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };
        new AlertDialog.AndroidStyleBuilder(this)
                .applyNoTitleStyle()
                .setNegativeButton(R.string.bc_dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.bc_dialog_button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showBusyIndicator();
                        CloudApi.deleteFile(AccountManager.getAccountToken(), version, fileName, createdTime)
                            .then(new PromisedTask<Cloud.CreateDeleteResult, Void, Void>() {
                            @Override
                            protected Void run(Cloud.CreateDeleteResult result) {
                                // The copied extras carry the file's identifying fields, so
                                // whoever listens for the refresh can tell which entry was
                                // deleted.
                                Bundle extras = new Bundle(getIntent().getExtras());
                                extras.putString("CloudAlbumEventType", RefreshManager.CloudAlbumEventType.Delete.name());
                                RefreshManager.cloudAlbumRefreshEvent.post(extras);
                                hideBusyIndicator();
                                navigateToMe();
                                finish();
                                // Uses TextUtils.isEmpty, so an empty look URL also counts as
                                // photo only here, unlike the null checks elsewhere.
                                boolean itemInMetadata = !TextUtils.isEmpty(lookDownloadUrl);
                                new DeleteEvent(DeleteEvent.EVENT_DELETE, itemInMetadata ? DeleteEvent.WITH_SKU : DeleteEvent.PHOTO_ONLY);
                                return null;
                            }

                            @Override
                            protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                                super.onError(error);
                                hideBusyIndicator();
                                // 703: the file no longer exists on the cloud
                                if (errorCode == 703) {
                                    showFileNotFoundDialog();
                                } else {
                                    showError(errorCode);
                                }
                            }
                        });
                    }
                })
                .setMessageRes(R.string.delete_cloud_album_text)
                .show();
    }

    /**
     * Sets the photo frame height for the given bitmap size. Landscape images are scaled to screen
     * width: with a 1080 screen and a 2000×1000 bitmap, 1080×1000/2000 gives 540. Portrait and
     * square images get a square frame of screen width. A zero width or height is skipped, which
     * also avoids dividing by zero.
     */
    private void adjustPhotoHeight(int width, int height) {
        View photoOutter = findViewById(R.id.cloud_album_photo_outter);
        if (photoOutter != null && width != 0 && height != 0) {
            int photoHeight;
            if (width > height) {
                // The cast to float happens before the multiply, so the product is computed in
                // float.
                photoHeight = (int)((float)ResourceUtils.getScreenWidth() * height / width);
            } else {
                photoHeight = ResourceUtils.getScreenWidth();
            }
            LinearLayout.LayoutParams photoOutlerParams = (LinearLayout.LayoutParams)photoOutter.getLayoutParams();
            photoOutlerParams.height = photoHeight;
            photoOutter.setLayoutParams(photoOutlerParams);
        }
    }

    /**
     * On OK, posts the same Delete refresh event as a real delete so the album list drops the
     * missing file, then closes. The dialog has no other button.
     */
    private void showFileNotFoundDialog() {
        new AlertDialog.AndroidStyleBuilder(this).applyNoTitleStyle()
                .setPositiveButton(R.string.bc_dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle extras = new Bundle(getIntent().getExtras());
                        extras.putString("CloudAlbumEventType", RefreshManager.CloudAlbumEventType.Delete.name());
                        RefreshManager.cloudAlbumRefreshEvent.post(extras);
                        finish();
                    }
                })
                .setMessageRes(R.string.bc_cloud_album_file_not_found)
                .show();
    }

    /**
     * Starts one detail request unless one is pending or a result is already shown. The adapter is
     * built in run from the metadata JSON; resolve then updates the views and calls
     * bindProductSection, which expects detailAdapter to be set.
     */
    private void fetchDetail() {
        if (fetching || loaded) return;

        fetching = true;
        CloudApi.getFileDetail(userId, version, fileName, createdTime)
            .then(new PromisedTask<Cloud.GetCloudFileResult, Void, Cloud.GetCloudFileResult>() {
                @Override
                protected Cloud.GetCloudFileResult run(Cloud.GetCloudFileResult result) {
                    detailAdapter = new DetailAdapter(CloudAlbumDetailActivity.this, Model.modelFromJsonString(CloudAlbumDetailMetadata.class, result.metadata));
                    return result;
                }

                @Override
                protected void onError(com.pf.common.utility.PromisedTask.TaskError error) { int errorCode = error.errorCode;
                    super.onError(error);
                    Log.debug("errorCode: " + errorCode);
                    // 703: the file no longer exists on the cloud
                    if (errorCode == 703) {
                        ToastUtils.showDebugText("Photo Not Found: " + errorCode);
                        showFileNotFoundDialog();
                    } else {
                        showError(errorCode);
                        // The application context is used so registration is not tied to this
                        // activity. onDestroy unregisters with the same context.
                        NetworkUtils.registerReceiver(getApplicationContext(), networkReceiver);
                        networkReceiverRegistered = true;
                    }
                    loaded = false;
                    fetching = false;
                }

                @Override
                protected synchronized void resolve(final Cloud.GetCloudFileResult getFileDetailResult) {
                    super.resolve(getFileDetailResult);
                    // The result is shown on the main thread; resolve runs on the task's thread.
                    runOnUiThread(new Runnable() { @Override public void run() {
                    // The request can finish after the user has left the screen. A dead activity
                    // is skipped so views are not touched.
                    if (!LifecycleChecks.forActivity(CloudAlbumDetailActivity.this).isAlive()) {
                        return;
                    }
                    // A result with no after-image URL is treated the same as a missing file.
                    if (getFileDetailResult.after == null
                            || getFileDetailResult.after.downloadUrl == null) {
                        showFileNotFoundDialog();
                        return;
                    }

                    Log.debug("[getFileDetail] MetaData: " + getFileDetailResult.metadata);

                    if (getFileDetailResult.look != null) {
                        new ActionEvent("show", "with_sku", null);
                        lookDownloadUrl = getFileDetailResult.look.downloadUrl;
                        tryItButton.setVisibility(View.VISIBLE);
                    } else {
                        new ActionEvent("show", "photo_only", null);
                    }

                    if (getFileDetailResult.image != null) {
                        imageUrl = getFileDetailResult.image.downloadUrl;
                    }

                    if (getFileDetailResult.after != null) {
                        afterImageUrl = getFileDetailResult.after.downloadUrl;
                    }

                    // metadata stays null when the result has none. onResume uses that to tell
                    // whether a detail has been shown.
                    if (getFileDetailResult.metadata != null) {
                        metadata = Model.modelFromJsonString(CloudAlbumDetailMetadata.class, getFileDetailResult.metadata);
                    }

                    // Both outcomes hide the spinner. Only a successful load resizes the frame,
                    // this time from the full photo's size.
                    photoView.setImageLoadingListener(new PfImageView.BitmapLoadingListener() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            if (CloudAlbumDetailActivity.this.photoWaitingCursor != null) {
                                CloudAlbumDetailActivity.this.photoWaitingCursor.setVisibility(View.GONE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            if (CloudAlbumDetailActivity.this.photoWaitingCursor != null) {
                                CloudAlbumDetailActivity.this.photoWaitingCursor.setVisibility(View.GONE);
                            }
                            if (resource != null) {
                                adjustPhotoHeight(resource.getWidth(), resource.getHeight());
                            }
                            return false;
                        }
                    });
                    photoView.setImageURI(Uri.parse(afterImageUrl));

                    // Once the full photo replaces the placeholder, the thumbnail underneath is
                    // hidden and this one-shot listener removes itself.
                    photoView.setImageChangeListener(new PfImageView.ImageChangeListener() {
                        @Override
                        public void onImageChanged(ImageView imageView) {
                            if (CloudAlbumDetailActivity.this.photoView != null) {
                                CloudAlbumDetailActivity.this.photoView.setImageChangeListener(null);
                            }
                            if (CloudAlbumDetailActivity.this.thumbnailView != null) {
                                CloudAlbumDetailActivity.this.thumbnailView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });

                    // In developer mode, tapping the photo opens its raw URL.
                    if (DeveloperMode.isEnabled()) {
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intents.viewUri(CloudAlbumDetailActivity.this, Uri.parse(afterImageUrl));
                            }
                        });
                    }

                    bindProductSection(Model.modelFromJsonString(CloudAlbumDetailMetadata.class, getFileDetailResult.metadata));
                    // Set last, so any later fetchDetail call, for example from the network
                    // receiver, returns at once.
                    loaded = true;
                    fetching = false;
                    }});
                }
            });
    }

    /**
     * Registers the purchase callback for PRODUCT rows. Nested scrolling is turned off so the list
     * scrolls with the outer NestedScrollView. After each layout pass the layout listener
     * re-evaluates section visibility.
     */
    private void bindProductSection(CloudAlbumDetailMetadata metadata) {
        detailAdapter.setClickCallback(DetailAdapter.ViewType.PRODUCT.ordinal(), productSectionCallback);
        itemsRecycler = findViewById(R.id.cloud_album_detail_items);
        itemsRecycler.setNestedScrollingEnabled(false);
        itemsRecycler.setAdapter(detailAdapter);
        itemsRecycler.addOnLayoutChangeListener(layoutChangeListener);
    }

    @Override
    protected void onPause() {
        // cancel, unlike dismiss, runs the cancel listener, which stops the download and the
        // timeout.
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.cancel();
        }
        super.onPause();
    }

    /**
     * A null URL means the detail has not loaded, so the method does nothing. When offline it
     * shows the error dialog without starting a download.
     */
    private void saveImage(String imageUrl) {
        if (imageUrl == null) {
            return;
        }

        if (!NetworkUtils.isConnected()) {
            showNetworkErrorDialog(false);
            return;
        }

        // The dialog is created once and reused. Its cancel listener removes the timeout, clears
        // the Glide request into fileTarget and shows a toast.
        if (shareDialog == null) {
            shareDialog = new DownloadingDialog(this);
            shareDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    handler.removeCallbacks(timeoutRunnable);
                    Glide.with(CloudAlbumDetailActivity.this).clear(fileTarget);
                    ToastUtils.showText(getString(R.string.bc_dialog_button_cancel));
                }
            });
        }

        // Cancelling a dialog that is still showing stops the earlier download before a new one
        // starts into the same target.
        if (shareDialog.isShowing()) {
            shareDialog.cancel();
        }
        shareDialog.show();

        handler.postDelayed(timeoutRunnable, timeoutMillis);
        // downloadOnly fetches the file itself rather than a decoded bitmap, so fileTarget can
        // copy the original bytes.
        Glide.with(CloudAlbumDetailActivity.this).downloadOnly().load(Uri.parse(imageUrl)).into(fileTarget);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timeout is removed so its dialog cannot fire after the activity is gone.
        handler.removeCallbacks(timeoutRunnable);
        if (networkReceiverRegistered) {
            NetworkUtils.unregisterReceiver(getApplicationContext(), networkReceiver);
            networkReceiverRegistered = false;
        }
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.cancel();
        }
    }

    /**
     * Appends SkuId and SkuItemGuid query parameters to baseUrl.
     */
    private static Uri buildSkuUri(String skuId, String skuItemId, String baseUrl) {
        NetRequest netRequest;
        netRequest = new NetRequest(baseUrl);
        netRequest.addParam("SkuId", skuId);
        netRequest.addParam("SkuItemGuid", skuItemId);
        return Uri.parse(netRequest.buildUrl());
    }

    /**
     * The intent is limited to this app's package, so one of its own activities handles the URI.
     */
    private static Intent buildViewIntent(String skuId, String skuItemId, URI url) {
        final String urlString = toAppSchemeUrl(url);
        Uri uri = buildSkuUri(skuId, skuItemId, urlString);
        return new Intent(Intent.ACTION_VIEW, uri).setPackage(PfCommon.getContext().getPackageName());
    }

    /**
     * A URL already using the app scheme is kept as it is. Any other URL is encoded with
     * Signer.encode and appended to redirectUrlPrefix.
     */
    private static String toAppSchemeUrl(URI url) {
        final String urlString = url.toString();
        return ymkScheme.equalsIgnoreCase(url.getScheme())
            ? urlString
            : redirectUrlPrefix + Signer.encode(urlString)
            ;
    }

    /**
     * Handles a tap on a product row only when its purchase or more-info view is visible;
     * otherwise it returns false. Otherwise it opens the purchase link, falling back to the
     * more-info link when the purchase link is empty.
     */
    private final DetailViewHolders.ClickCallback productSectionCallback = new DetailViewHolders.ClickCallback() {
        boolean isVisible(DetailViewHolders.BaseViewHolder holder, int id) {
            View v = holder.itemView.findViewById(id);
            return v != null && v.getVisibility() == View.VISIBLE;
        }

        public boolean onClick(DetailViewHolders.BaseViewHolder holder) {
            if (!isVisible(holder, R.id.details_purchase) && !isVisible(holder, R.id.details_more_info)) {
                return false;
            }
            // Reads the row at the holder's current adapter position to get that row's feature.
            DetailAdapter.ListRow listRow = detailAdapter.getRow(holder.getAdapterPosition());
            DetailAdapter.DetailFeature feature = listRow.feature;
            new ActionEvent("purchase", "with_sku", feature.getSkuItemId());

            final String purchaseLink = DetailAdapter.getPurchaseLink(feature.getSku(), feature.getSkuItemId());
            final String moreInfoLink = DetailAdapter.getMoreInfoLink(feature.getSku(), feature.getSkuItemId());
            final String url = TextUtils.isEmpty(purchaseLink) ? moreInfoLink : purchaseLink;
            Intent intent = buildViewIntent(feature.getSkuId(), feature.getSkuItemId(), URI.create(url));
            startActivity(intent);
            return true;
        }
    };

    @Override
    protected boolean handleBackPressed() {
        navigateToMe();

        if (lookDownloadUrl != null) {
            new ActionEvent("back", "with_sku", null);
        } else {
            new ActionEvent("back", "photo_only", null);
        }
        return false;
    }

    private void navigateToMe() {
        // When this screen is the top activity, the main ME tab is opened before going back.
        if (PfCommon.isTopActivity(this)) {
            Intents.goToMainTab(this, MainActivity.TabPage.ME);
        }
        onBackPressed();
    }

    private final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            updateSectionVisibility();
        }
    };

    private final NestedScrollView.OnScrollChangeListener scrollListener = new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            if (itemsRecycler == null || detailAdapter == null) {
                return;
            }
            updateSectionVisibility();
        }
    };

    /**
     * Logs each section's first appearance, once per resume. product_show fires when the product
     * header's top is above the content frame's bottom and the detail header's top is below the
     * top bar's bottom. detail_show fires once the detail header's top is above the frame's
     * bottom. Empty sections are never reported.
     */
    public void updateSectionVisibility() {
        updateSectionPositions();
        FrameLayout fl = findViewById(android.R.id.content);
        int tabBottom = getTopBarFragment().getView() != null ? getTopBarFragment().getView().getBottom() : 0;
        int bottom = fl.getBottom();
        if (productSectionTop < bottom && detailSectionTop > tabBottom && !detailAdapter.isProductSectionEmpty() && !productShown) {
            new ActionEvent("product_show", null, null);
            productShown = true;
        }
        if (detailSectionTop < bottom && !detailAdapter.isDetailSectionEmpty() && !detailShown) {
            new ActionEvent("detail_show", null, null);
            detailShown = true;
        }
    }

    /**
     * Walks rows in adapter order, reading the on-screen Y position of the product and detail
     * section headers. It stops at the first row with no bound holder, or after the detail header.
     * A header that was not reached keeps its previous value, which starts at 0.
     */
    private void updateSectionPositions() {
        for (int i = 0; i < detailAdapter.getItemCount(); i++) {
            DetailAdapter.ListRow listRow = detailAdapter.getRow(i);
            DetailAdapter.ItemViewHolder holder = (DetailAdapter.ItemViewHolder)itemsRecycler.findViewHolderForAdapterPosition(i);
            if (holder == null || holder.itemView == null) {
                break;
            }
            if (listRow.viewType == DetailAdapter.ViewType.SECTION_PRODUCT) {
                int[] location = new int[2];
                holder.itemView.getLocationOnScreen(location);
                productSectionTop = location[1];
            }
            if (listRow.viewType == DetailAdapter.ViewType.SECTION_DETAIL) {
                int[] location = new int[2];
                holder.itemView.getLocationOnScreen(location);
                detailSectionTop = location[1];
                break;
            }
        }
    }

    /**
     * A non-null metadata means a detail has been shown. The show event is logged again, and the
     * once-per-screen section flags are reset so the sections can be reported again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (metadata != null) {
            if (lookDownloadUrl != null) {
                new ActionEvent("show", "with_sku", null);
            } else {
                new ActionEvent("show", "photo_only", null);
            }
            productShown = detailShown = false;
            updateSectionVisibility();
        }
    }
}

/*
 * Runs the download grid of a template catalogue page. It builds cacheable network requests for
 * template thumbnails, promotion icons and category covers, and binds each grid item to a
 * template's thumbnail and download state. It also handles item clicks, which cancel, start or
 * open a downloaded template. Category loading first makes a status request; if the server reports
 * a newer tree for collages or frames, the cached tree is cleared and fetched again before bundles
 * are read from TemplateCategoryCache. Network results reach views through runOnUiThread and are
 * checked against the item's tag, so a recycled item never shows another template's data. The
 * Context passed in must be an Activity, because it is cast for the image loader, navigation and
 * the rate dialog.
 */
package com.renvivel.ycf.pages.moreview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.TaskCallback;
import com.renvivel.ycf.activity.CollageViewActivity;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.unzipped.IndexedUnzippedMetadata;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.TemplateCategoryCache;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadingState;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.LocaleHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.state.NewBadgeState;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CategoryListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetCategoryTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetCategoryMetadataTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetCollageTreeTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetFrameTreeTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetStatusTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateCategoryStatus;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateListResponse;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.dialogs.RateUsDialog;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Holds per-page state: the network manager singleton, the image loader attached to the Activity,
 * the two template DAOs, and the category provider that chooses which catalogue type every cache
 * lookup, click and binding uses.
 */
@SuppressLint("UseSparseArrays")
final class DownloadItemUtility {

    /**
     * Returns the sentinel id -1L.
     */
    static long getInvalidId() {
        return -1L;
    }

    /**
     * Cacheable request for a template's thumbnail. The cache directory is keyed by tid and stamp,
     * so a template whose stamp changes gets a new directory rather than reusing the old file. For
     * example, tid 42 with stamp 7 and thumbnail URI path /img/a.png caches to
     * <root>/download/thumbnail/42_7/a.png.
     */
    static class TemplateThumbnailRequest implements NetworkManager.CacheableRequest {

        /**
         * Protected so that the download and promotion icon subclasses can read the same record.
         */
        protected com.renvivel.ycf.database.more.template.StickerRecord template;

        public TemplateThumbnailRequest(com.renvivel.ycf.database.more.template.StickerRecord template) {
            this.template = template;
        }

        @Override
        public String getCachePath() {
            // Only the last path segment of the thumbnail URI is kept as the file name; tid and
            // stamp supply the directory.
            File file = new File(template.getThumbnailUri().getPath());

            return NetworkManager.getRootPath() + Globals.fileSeparator + "download" + Globals.fileSeparator + "thumbnail" + Globals.fileSeparator + template.getTid() + "_" + template.getStamp() + Globals.fileSeparator + file.getName();
        }

        @Override
        public URI getUri() {
            return template.getThumbnailUri();
        }

        @Override
        public boolean isForceDownload() {
            // Consumes the template's update flag as a one-shot switch. The first call after the
            // flag is set returns true and clears it, so only one request per update bypasses the
            // cache, and later calls return false.
            boolean ret = false;
            if (template.hasUpdateFlag()) {
                template.setUpdateFlag(false);
                ret = true;
            }

            return ret;
        }
    }

    /**
     * Overrides only the URI, which now points at the template's package download. The cache path
     * and the one-shot force-download rule are the ones inherited from TemplateThumbnailRequest.
     */
    static class TemplateDownloadRequest extends TemplateThumbnailRequest {

        public TemplateDownloadRequest(com.renvivel.ycf.database.more.template.StickerRecord template) {
            super(template);
        }

        @Override
        public URI getUri() {
            return template.getDownloadUri();
        }
    }

    /** Cacheable request for a template's promotion icon, kept by tid and stamp like its thumbnail. */
    static class PromotionIconRequest extends TemplateThumbnailRequest {

        public PromotionIconRequest(com.renvivel.ycf.database.more.template.StickerRecord template) {
            super(template);
        }

        @Override
        public String getCachePath() {
            // Unlike the parent, the file name comes from getUri(), which is the promotion icon.
            // The icon is also placed under promotion_icon, so a template's thumbnail and its icon
            // sit in separate directories.
            return NetworkManager.getRootPath() + Globals.fileSeparator + "download" + Globals.fileSeparator + "promotion_icon" + Globals.fileSeparator + template.getTid() + "_" + template.getStamp() + Globals.fileSeparator + new File(getUri().getPath()).getName();
        }

        @Override
        public URI getUri() {
            // URI.create throws IllegalArgumentException when the promotion icon string is not a
            // valid URI.
            return URI.create(template.getPromotionIcon());
        }
    }

    static class CategoryThumbnailRequest implements NetworkManager.CacheableRequest {
        private com.renvivel.ycf.database.more.category.CollageCategory categoryEntry;

        public CategoryThumbnailRequest(com.renvivel.ycf.database.more.category.CollageCategory entry) {
            this.categoryEntry = entry;
        }


        @Override
        public String getCachePath() {
            File file = new File(categoryEntry.getCoverImgUri().getPath());

            return NetworkManager.getRootPath() + Globals.fileSeparator + "download" + Globals.fileSeparator + "category_thumbnail" + Globals.fileSeparator + categoryEntry.getCategoryId() + Globals.fileSeparator + file.getName();
        }

        @Override
        public URI getUri() {

            return categoryEntry.getCoverImgUri();
        }

        @Override
        public boolean isForceDownload() {

            boolean ret = false;
            // The category's selected flag serves as a one-shot force switch: reading it clears
            // it, so the cover is downloaded again at most once per selection.
            if (categoryEntry.isSelected()) {
                categoryEntry.setSelected(false);
                ret = true;
            }
            return ret;
        }
    }

    private NetworkManager networkManager;
    private Context context;
    private ActivityPhotoZoom imageLoader;
    /**
     * Local store of downloaded template files. It is used to find a downloaded record on click
     * and to check whether a tid already exists when choosing the button state.
     */
    private com.renvivel.ycf.database.more.template.TemplateFileInfoDao templateStore;
    /**
     * Template metadata store. A download starts only for tids found here, and the "new" flag is
     * cleared here once a template is opened.
     */
    private com.renvivel.ycf.database.more.template.TemplateMetadataDao templateRepository;
    private Toast toast;

    private View.OnClickListener onClickListener;

    private Map<Long, com.renvivel.ycf.database.more.template.StickerRecord> templateCache;
    private Map<Long, com.renvivel.ycf.database.more.category.CollageCategory> categoryCache;

    private CategoryProvider categoryProvider;

    /**
     * Badge view for this page, derived once in the constructor. clearBadge and markBadgeRead set
     * it to null, so the seen mark is written at most once.
     */
    private NewBadgeState.BadgeViewType badgeViewType;


    /**
     * Routes each click by the state held in the item's DownloadItemTag. Downloading cancels the
     * transfer, Downloaded opens the template in the matching screen, and any other state starts a
     * download when metadata exists for the tid.
     */
    DownloadGridItem.OnDownloadClickListener itemClickListener = new DownloadGridItem.OnDownloadClickListener() {

        // Writes only when the stored flag differs, so there is no redundant database update; a
        // tid with no metadata record is ignored.
        private void updateNewFlag(long tid, boolean isNew) {
            com.renvivel.ycf.database.more.template.StickerRecord template = templateRepository.queryByTemplateId(tid);
            if (template != null && template.isNew() != isNew) {
                templateRepository.updateIsNew(template, isNew);
            }
        }

        @Override
        public void onDownloadClick(View v) {


            // The clicked view must be a DownloadGridItem carrying a DownloadItemTag, otherwise
            // the casts throw ClassCastException.
            DownloadItemTag tag = (DownloadItemTag) v.getTag();
            Long tid = tag.getTemplateId();
            Log.debug("DownloadItemUtility", "onItemClick, tid:" + tid);

            DownloadGridItem item = (DownloadGridItem) v;

            if (tag.getState() == DownloadGridItem.DownloadState.Downloading) {
                if (tid != null) {
                    // Both the tag and the button go back to CanDownload, so the next click on
                    // this item starts the download again.
                    networkManager.cancelDownload(tid);
                    tag.setState(DownloadGridItem.DownloadState.CanDownload);
                    item.setDownloadBtnState(DownloadGridItem.DownloadState.CanDownload);
                }
            } else if (tag.getState() == DownloadGridItem.DownloadState.Downloaded) {
                TemplateRecord templateRecord = templateStore.findById(tid);
                if (templateRecord != null) {
                    final Activity activity = (Activity) context;

                    // CLEAR_TOP returns to an existing instance of the target Activity instead of
                    // stacking a new one on top of it.
                    Intent intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("BaseActivity_CALLER", ViewName.extraDownloadPage);
                    CategoryType categoryType = categoryProvider.getCategoryType();
                    if (categoryType == CategoryType.COLLAGES) {
                        updateNewFlag(tid, false);
                        intent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", new CollageViewActivity.CollageDownloadedExtra(tid, templateRecord.getCollageType()));
                        // Collage metadata is cast to IndexedUnzippedMetadata, and its index is
                        // compared with the number of images already loaded. For example, index 3
                        // with three loaded images goes straight to CollageViewActivity, while
                        // index 3 with two images, or a null list, opens the library picker.
                        IndexedUnzippedMetadata collageMeta = (IndexedUnzippedMetadata) templateRecord.getMetadata();
                        List<Long> imageIds = StatusManager.getInstance().getImageIds();
                        intent.putExtra("BaseActivity_BACK_TARGET", ViewName.extraDownloadCategoryPage);
                        intent.putExtra("type", "collages");

                        // go to collageview because current collage already contains all images. otherwise go to library picker
                        if (imageIds == null || collageMeta.getIndex() != imageIds.size()) {
                            LibraryPickerActivity.State state = new LibraryPickerActivity.State(collageMeta.getIndex(), collageMeta.getIndex(), ViewName.collageView);
                            intent.setClass(context, LibraryPickerActivity.class);
                            intent.putExtra("LibraryPickerActivity_STATE", state);
                        } else {
                            intent.setClass(context, CollageViewActivity.class);
                        }
                    } else if (categoryType == CategoryType.IMAGECHEFS) {
                        updateNewFlag(tid, false);
                        long imageId = StatusManager.getInstance().getImageId();
                        intent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", new EditViewActivity.EditDownloadedExtra(tid, templateRecord.getCategoryType()));

                        // An image id above -1 means an image is already open, so the scene screen
                        // starts directly; otherwise the picker opens with sceneView as its
                        // target.
                        if (imageId > -1L) {
                            intent.setClass(context, SceneActivity.class);
                        } else {
                            LibraryPickerActivity.State state = new LibraryPickerActivity.State(ViewName.sceneView);
                            intent.setClass(context, LibraryPickerActivity.class);
                            intent.putExtra("LibraryPickerActivity_STATE", state);
                        }
                    } else {
                        // Any type other than collages or image chefs opens the ordinary edit
                        // screen and follows the same image-id rule as the scene branch.
                        updateNewFlag(tid, false);
                        long imageId = StatusManager.getInstance().getImageId();
                        intent.putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", new EditViewActivity.EditDownloadedExtra(tid, templateRecord.getCategoryType()));
                        if (imageId > -1L) {
                            intent.setClass(context, EditViewActivity.class);
                        } else {
                            LibraryPickerActivity.State state = new LibraryPickerActivity.State(ViewName.editView);
                            intent.setClass(context, LibraryPickerActivity.class);
                            intent.putExtra("LibraryPickerActivity_STATE", state);
                        }
                    }
                    // The collage flow keeps the image id list it just compared against; every
                    // other flow clears the list before navigating.
                    if (categoryType != CategoryType.COLLAGES)
                        StatusManager.getInstance().setImageIds(null, null);
                    // Each branch above calls setClass, so getComponent is non-null here. Going to
                    // the picker resets the buffer and image ids so it starts with no image, and
                    // this Activity stays on the stack. Any other target replaces this Activity
                    // through finish().
                    if (intent.getComponent().getClassName().equals(LibraryPickerActivity.class.getName())) {
                        StatusManager.getInstance().setBufferId(-1L);
                        StatusManager.getInstance().setImageId(-1L, null);
                        context.startActivity(intent);
                    } else {
                        context.startActivity(intent);
                        activity.finish();
                    }
                }
            } else if (tid != null) {
                // A download starts only when metadata for the tid is stored, because
                // downloadTemplate passes that record to the network manager. The tag and the
                // button switch to Downloading before the request, so a second click is routed to
                // the cancel branch.
                if (templateRepository.queryByTemplateId(tid) != null) {

                    tag.setState(DownloadGridItem.DownloadState.Downloading);
                    item.setDownloadBtnState(DownloadGridItem.DownloadState.Downloading);
                    downloadTemplate(item, tid);
                    // Each started download counts toward the rate-us prompt.
                    showRateUsDialog();
                }
            }
        }
    };

    /**
     * The context must be an Activity. The image loader gets its image cache through the
     * Activity's FragmentManager, with the memory cache turned off in the config. badgeViewType is
     * taken from the provider's category type at construction time and is not read again.
     */
    DownloadItemUtility(Context context, CategoryProvider categoryProvider, View.OnClickListener onClick) {
        this.context = context;
        networkManager = NetworkManager.getInstance();

        this.categoryProvider = categoryProvider;

        this.imageLoader = ActivityPhotoZoom.forActivity((Activity) context);
        this.templateStore = com.renvivel.ycf.MoreDatabaseProvider.getTemplateFileInfoDao();
        this.templateRepository = com.renvivel.ycf.MoreDatabaseProvider.getTemplateMetadataDao();
        templateCache = new HashMap<>();
        categoryCache = new HashMap<>();
        badgeViewType = MoreViewHelper.getBadgeViewType(categoryProvider.getCategoryType());
        this.onClickListener = onClick;

        ImageCache.PhotoZoomConfig config = new ImageCache.PhotoZoomConfig(context, null);
        config.memoryCacheEnabled = false;
        config.setMemCacheSizePercent(0.15f);
        this.imageLoader.addImageCache(((Activity) context).getFragmentManager(), config);

    }

    /**
     * Supplies the catalogue type. It is read again on every lookup, click and binding; only
     * badgeViewType keeps the value read in the constructor.
     */
    interface CategoryProvider {
        CategoryType getCategoryType();
    }

    /**
     * One section of category results: a category entry with its template items. loadCategoryItems
     * does not fill categoryEntry.
     */
    static class CategoryBundle {
        TemplateCategoryCache.CategoryEntry category;
        List<TemplateCategoryCache.CategoryItem> templates;
        com.renvivel.ycf.database.more.category.CollageCategory categoryEntry;
    }

    /**
     * Returns a future that completes once fetchCategory has brought the category cache up to
     * date. The result holds one bundle per sub-category of categoryId. If there are none, it
     * holds a single bundle for categoryId itself, left out when that category has no templates
     * either. For example, children 11 and 12 give two bundles; no children and five templates
     * give one bundle; neither gives an empty list.
     */
    ListenableFuture<List<CategoryBundle>> loadCategoryItems(final long categoryId) {
        final Activity activity = (Activity) this.context;
        final SettableFuture<List<CategoryBundle>> ret = SettableFuture.create();

        TaskCallback<Void, TaskError, Object> callback = new TaskCallback<Void, TaskError, Object>() {
            @Override
            public void onResult(Void result) {
                List<TemplateCategoryCache.CategoryEntry> categories = getCategories(categoryId);
                List<CategoryBundle> results = new ArrayList<>();

                for (TemplateCategoryCache.CategoryEntry category : categories) {
                    CategoryBundle bundle = new CategoryBundle();
                    bundle.category = category;
                    bundle.templates = getCategoryItems(category);
                    results.add(bundle);
                }

                // no sub-category: look up the templates directly under the requested category
                if (categories.size() == 0) {
                    CategoryBundle bundle = new CategoryBundle();
                    // A stand-alone entry with only itemId set is enough, because getCategoryItems
                    // reads nothing but itemId.
                    bundle.category = new TemplateCategoryCache.CategoryEntry();
                    bundle.category.itemId = categoryId;
                    bundle.templates = getCategoryItems(bundle.category);
                    if (bundle.templates.size() != 0) {
                        results.add(bundle);
                    }
                }
                ret.set(results);
            }

            @Override
            public void onError(TaskError error) {
                Log.e("DownloadItemUtility", error.toString());
                // The future fails with the task's own exception, so callers see the underlying
                // network failure.
                ret.setException(error.getException());
            }

            @Override
            public void onCancel(Object param) {
                Log.debug("DownloadItemUtility", String.valueOf(param));
                // Any cancellation, including a status or tree task returning nothing, surfaces to
                // callers as CancellationException.
                ret.setException(new CancellationException());
            }
        };

        fetchCategory(callback);
        return ret;
    }

    void updateBadge(final NewBadgeState.DynamicBadgeName badgeName, final Long badgeKey, long serverSeenTid, final DownloadGridItem item) {
        // The locally stored seen tid for this badge name is combined with the server's value by
        // the badge state. The new icon shows when the item's key is above it: key 120 against
        // seen 100 shows the icon, key 100 hides it. badgeKey is unboxed, so it must be non-null.
        long localSeenTid = (networkManager.getNewBadgeState()).getDynamicSeenMaxTid(badgeName, serverSeenTid);
        item.setNewIconVisible((badgeKey.longValue() > localSeenTid));

    }


    /**
     * Puts a recycled item back to Init. updateDownloadButton only acts on items whose tag is in
     * Init, so this must run before bindItem for the button state to be refreshed.
     */
    void resetItem(final DownloadGridItem item) {

        item.resetThumbnail();
        item.setDownloadBtnState(DownloadGridItem.DownloadState.Init);
        item.setProgressVisible(false);

        ((DownloadItemTag) item.getTag()).setState(DownloadGridItem.DownloadState.Init);

    }


    /**
     * Enqueues the cover download and shows the resulting file path on the UI thread. Errors and
     * cancellation are only logged, so the image view keeps whatever it showed before.
     */
    void loadCategoryThumbnail(com.renvivel.ycf.database.more.category.CollageCategory category, final ImageView imageView) {

        final long categoryId = category.getCategoryId();
        Log.debug("DownloadItemUtility", "[setThumbnail] categoryId: " + categoryId);

        NetworkManager.CacheableRequest request = new CategoryThumbnailRequest(category);
        NetworkManager.FileDownloadCallback callback = new NetworkManager.FileDownloadCallback() {
            @Override
            public void onError(TaskError error) {
                if (error != null) {
                    Log.debug("DownloadItemUtility", "[setThumbnail] error: " + error.toString() + " categoryId: " + categoryId);
                }
            }

            @Override
            public void onCancel(Void param) {
                Log.debug("DownloadItemUtility", "[setThumbnail] cancel, categoryId: " + categoryId);
            }

            @Override
            public void onProgress(ImmutableFraction fraction) {
                // progress is not shown for thumbnails
            }

            @Override
            public void onResult(final String path) {
                Log.debug("DownloadItemUtility", "[setThumbnail] complete: " + path + " categoryId: " + categoryId);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageLoader.showAssetImage(path, imageView);
                    }
                });
            }
        };
        networkManager.enqueue(request, callback);
    }

    /**
     * Enqueues the thumbnail download. When the file is ready, the posted runnable checks that the
     * item's tag still holds this tid before loading the image, so a path that arrives after the
     * item was rebound to another template is dropped.
     */
    void loadTemplateThumbnail(final com.renvivel.ycf.database.more.template.StickerRecord template, final DownloadGridItem item) {

        final long tid = template.getTid();
        Log.debug("DownloadItemUtility", Joiner.on("").useForNull("null").join(
                Arrays.asList("[setThumbnail] tid: ", tid)));

        NetworkManager.CacheableRequest request = new TemplateThumbnailRequest(template);
        NetworkManager.FileDownloadCallback callback = new NetworkManager.FileDownloadCallback() {
            @Override
            public void onError(TaskError error) {
                if (error != null) {
                    Log.debug("DownloadItemUtility", Joiner.on("").useForNull("null").join(
                            Arrays.asList("[setThumbnail] error: ", error.toString(), " tid: ", tid)));
                }
            }

            @Override
            public void onCancel(Void param) {
                Log.debug("DownloadItemUtility", Joiner.on("").useForNull("null").join(
                        Arrays.asList("[setThumbnail] cancel, tid: ", tid)));
            }

            @Override
            public void onProgress(ImmutableFraction fraction) {
                // progress is not shown for thumbnails
            }

            @Override
            public void onResult(final String path) {

                Log.debug("DownloadItemUtility", Joiner.on("").useForNull("null").join(
                        Arrays.asList("[setThumbnail] complete: ", path, " tid: ", tid)));


                Activity activity = (Activity) context;
                if (activity != null) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (item != null) {
                                DownloadItemTag tag = (DownloadItemTag) item.getTag();

                                // Unboxes the tag's template id, so the tag must hold a non-null
                                // id whenever a thumbnail result can arrive.
                                if (tag.getTemplateId().longValue() == tid) {
                                    item.loadThumbnail(imageLoader, path);
                                }
                            }


                        }
                    });
                }
            }
        };
        networkManager.enqueue(request, callback);
    }

    /**
     * Derives the button state in two steps. Network state comes first: Waiting and Running both
     * map to Downloading, and Running also supplies a percentage. Otherwise the state is
     * Downloaded if templateStore has the tid, else CanDownload. The work runs only while the tag
     * still holds this tid and is in Init, so a state already set by a click is not overwritten.
     */
    private void updateDownloadButton(final com.renvivel.ycf.database.more.template.StickerRecord template, final DownloadGridItem item) {

        final long tid = template.getTid();
        int progress = 0;
        if (item != null) {

            final DownloadItemTag tag = (DownloadItemTag) item.getTag();
            if (tag.getTemplateId().longValue() == tid && tag.getState() == DownloadGridItem.DownloadState.Init) {
                DownloadingState downloadingState = networkManager.getDownloadingState(tid);


                final DownloadGridItem.DownloadState state;
                // Progress is only known while Running, so a Waiting download shows Downloading
                // with progress 0.
                if (downloadingState.getState() == DownloadingState.State.Waiting) {
                    state = DownloadGridItem.DownloadState.Downloading;
                } else if (downloadingState.getState() == DownloadingState.State.Running) {
                    state = DownloadGridItem.DownloadState.Downloading;
                    progress = MoreViewHelper.progressPercent(downloadingState.getProgress());
                } else {

                    if (templateStore.exists(tid)) {

                        state = DownloadGridItem.DownloadState.Downloaded;
                    } else {
                        state = DownloadGridItem.DownloadState.CanDownload;
                    }
                }
                Activity activity = (Activity) context;
                if (activity != null) {
                    final int finalProgress = progress;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (item != null) {
                                DownloadItemTag tag = (DownloadItemTag) item.getTag();

                                // The tid is checked again on the UI thread because the item may
                                // have been rebound between the check above and this runnable.
                                if (tag.getTemplateId().longValue() == tid) {

                                    item.setDownloadBtnState(state);
                                    if (state == DownloadGridItem.DownloadState.Downloading) {

                                        item.setProgress(finalProgress);
                                    }
                                    ((DownloadItemTag) item.getTag()).setState(state);
                                    Log.debug("DownloadItemUtility", Joiner.on("").useForNull("null").join(
                                            Arrays.asList("[updateDownloadButtonStatus]"," tid: ", tid, " state: ", state, " progress: ", finalProgress)));

                                }
                            }
                        }
                    });
                }
            }
        }
    }

    void bindItem(com.renvivel.ycf.database.more.template.StickerRecord template, DownloadGridItem item) {

        // Collages choose a landscape or portrait cell from the template's layout type; template
        // names are shown only on the effects page.
        if (template.getCategory() == CategoryType.COLLAGES) {
            if (template.getLayoutType() == CollageLayoutType.LANDSCAPE) {
                item.setLandscapeLayout();
            } else {
                item.setPortraitLayout();
            }
        }
        if (categoryProvider.getCategoryType() == CategoryType.EFFECTS) {
            item.setThumbnailName(template.getName());
        }

        // Both calls compare the item's tag with this template's tid, so the tag must already be
        // set to this template before bindItem runs.
        loadTemplateThumbnail(template, item);
        updateDownloadButton(template, item);

    }

    /**
     * Wraps GetStatusTask. On success the badge state is updated from the response before the
     * caller sees it, and a cancellation is passed on with a text message as its parameter.
     */
    private void requestStatus(final TaskCallback<GetStatusResponse, TaskError, Object> callback) {
        Log.debug("DownloadItemUtility", "[requestStatus]");
        networkManager.addTask(new GetStatusTask(new GetStatusTask.Callback() {

            @Override
            public void onError(TaskError error) {
                callback.onError(error);
            }

            @Override
            public void onCancel(Void param) {
                callback.onCancel(new String("GetStatusTask cancel"));
            }

            @Override
            public void onResult(GetStatusResponse response) {
                networkManager.getNewBadgeState().updateBadges(response);
                callback.onResult(response);
            }
        }));
    }

    /**
     * Reads the template items stored under one category, for the provider's current type.
     */
    private List<TemplateCategoryCache.CategoryItem> getCategoryItems(TemplateCategoryCache.CategoryEntry category) {
        return TemplateCategoryCache.getInstance().getEntries(categoryProvider.getCategoryType(), category.itemId);
    }

    /**
     * Reads the child categories of categoryId, for the provider's current type.
     */
    private List<TemplateCategoryCache.CategoryEntry> getCategories(long categoryId) {
        return TemplateCategoryCache.getInstance().getItems(categoryProvider.getCategoryType(), categoryId);
    }

    // refreshes the cached category tree when the server reports a newer one
    private void fetchCategory(final TaskCallback<Void, TaskError, Object> callback) {
        requestStatus(new TaskCallback<GetStatusResponse, TaskError, Object>() {
            @Override
            public void onResult(GetStatusResponse response) {
                final CategoryType categoryType = categoryProvider.getCategoryType();
                if (categoryType != null) {
                    TemplateCategoryStatus status = response.getCategoryStatus(categoryType);
                    if (status != null) {
                        long lastModified = status.getLastModified();
                        TemplateCategoryCache cache = TemplateCategoryCache.getInstance();
                        // The tree is refreshed only when the server's lastModified is greater
                        // than the cached version. For example, server 5 against cached 4
                        // refreshes, while equal values go straight to onResult.
                        if (lastModified > cache.getVersion(categoryType)) {
                            cache.updateStatus(categoryType, response.getCategoryStatus(categoryType));
                            // The category's cached tree is invalidated as soon as the newer
                            // status is recorded. setData and reset replace it when the tree
                            // arrives.
                            cache.clear(categoryType);
                            TaskCallback treeCallback = new TaskCallback<Object, TaskError, Void>() {
                                @Override
                                public void onResult(Object tree) {
                                    // A null tree is reported as a cancel, so loadCategoryItems
                                    // fails with CancellationException instead of reading an empty
                                    // cache.
                                    if (tree != null) {
                                        TemplateCategoryCache treeCache = TemplateCategoryCache.getInstance();
                                        treeCache.setData(categoryType, tree);
                                        // setData stores the new tree and reset is called after
                                        // it; onResult is signalled only after both, so
                                        // loadCategoryItems reads the new tree.
                                        treeCache.reset(categoryType);
                                        callback.onResult(null);
                                    } else {
                                        callback.onCancel("tree task returned no tree");
                                    }
                                }

                                @Override
                                public void onError(TaskError error) {
                                    callback.onError(error);
                                }

                                @Override
                                public void onCancel(Void param) {
                                    callback.onCancel(param);
                                }
                            };
                            // Only collages and frames have a tree task, and -1L is passed as its
                            // id argument. Other types report success right after the new status
                            // is recorded.
                            if (categoryType == CategoryType.COLLAGES) {
                                networkManager.addTask(new GetCollageTreeTask(-1L, treeCallback));
                            } else if (categoryType == CategoryType.FRAMES) {
                                networkManager.addTask(new GetFrameTreeTask(-1L, treeCallback));
                            } else {
                                callback.onResult(null);
                            }
                        } else {
                            callback.onResult(null);
                        }
                    }
                }
            }

            @Override
            public void onError(TaskError error) {
                callback.onError(error);
            }

            @Override
            public void onCancel(Object param) {
                callback.onCancel(param);
            }
        });
    }

    /**
     * Progress is reset to 0 so a recycled item does not show an old value. An IOException from
     * startDownload is printed and puts the item back to CanDownload.
     */
    private void downloadTemplate(DownloadGridItem item, Long tid) {
        Log.debug("DownloadItemUtility", "[downloadTemplate] tid: " + tid);
        if (tid != null) {
            item.setProgress(0);
            try {
                // The metadata record is looked up again here; the click path calls this only
                // after confirming that the record exists.
                networkManager.downloadTemplate(tid.longValue(), templateRepository.queryByTemplateId(tid.longValue()), null);
            } catch (IOException e) {
                e.printStackTrace();
                ((DownloadItemTag) item.getTag()).setState(DownloadGridItem.DownloadState.CanDownload);
                item.setDownloadBtnState(DownloadGridItem.DownloadState.CanDownload);
            }
        }
    }

    /**
     * Each call increments the counter for this mode, and the dialog appears only when the mode's
     * shouldShow rule allows it.
     */
    private void showRateUsDialog() {
        RateUsDialog.Mode.PHOTO_FUN_TEMPLATES.incrementCount();
        if (RateUsDialog.Mode.PHOTO_FUN_TEMPLATES.shouldShow()) {
            RateUsDialog.Mode.PHOTO_FUN_TEMPLATES.show((Activity) context);
        }
    }


    /**
     * The toast is cancelled and the reference dropped, so repeated calls do nothing.
     */
    void cancelToast() {
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }
    }

    /**
     * Marks the page's badge view as seen once; later calls find null and do nothing.
     */
    void clearBadge() {
        if (badgeViewType != null) {
            MoreViewHelper.markViewSeen(badgeViewType);
            badgeViewType = null;
        }

    }


    /**
     * Flushes and then closes the loader's image cache, so it belongs at the end of the page's use
     * of the loader.
     */
    void resetImageLoader() {
        this.imageLoader.flushCache();
        this.imageLoader.closeCache();
    }

    /**
     * Asks for category metadata. shouldUpdate is true when any category's stored language code
     * differs from the current one: with three categories stored as "en" and the current code
     * "de", the update is forced. On success, every returned category records the current code so
     * that a later call can skip the update.
     */
    void fetchCategoryIcons(List<TemplateCategoryCache.CategoryEntry> categories, final com.renvivel.ycf.TaskCallback<List<com.renvivel.ycf.database.more.category.CollageCategory>, Object, Object> callback) {

        String langCode = PreferenceHelper.getLanguageCode(context, LocaleHelper.getCurrentLocale());
        boolean shouldUpdate = false;
        for (TemplateCategoryCache.CategoryEntry item : categories) {
            if (!langCode.equals(PreferenceHelper.getCollageCategoryLangCode(context, String.valueOf(item.itemId), ""))) {
                shouldUpdate = true;
            }
        }
        networkManager.addTask(new GetCategoryMetadataTask(categories, shouldUpdate, new GetCategoryMetadataTask.Callback() {

            @Override
            public void onError(TaskError error) {
                callback.onError(error);
            }

            @Override
            public void onCancel(Void param) {
                callback.onCancel(param);
            }

            @Override
            public void onResult(CategoryListResponse response) {
                if (response != null && response.getCategories() != null) {
                    for (com.renvivel.ycf.database.more.category.CollageCategory category : response.getCategories()) {
                        PreferenceHelper.setCollageCategoryLangCode(context, String.valueOf(category.getCategoryId()), langCode);
                    }
                    callback.onResult(response.getCategories());
                }
            }
        }));

    }

    /**
     * Runs GetCategoryTask for the given items and passes the returned templates, errors and
     * cancellations straight to the caller.
     */
    void fetchTemplates(List<TemplateCategoryCache.CategoryItem> items, final com.renvivel.ycf.TaskCallback<List<com.renvivel.ycf.database.more.template.StickerRecord>, Object, Object> callback) {
        networkManager.addTask(new GetCategoryTask(items, new GetCategoryTask.Callback() {

            @Override
            public void onError(TaskError error) {
                callback.onError(error);
            }

            @Override
            public void onCancel(Void param) {
                callback.onCancel(param);
            }

            @Override
            public void onResult(TemplateListResponse response) {


                callback.onResult(response.getTemplates());
            }
        }));
    }


    /**
     * Records lastBadgeTid as seen for the dynamic badge and drops badgeViewType, so a later
     * clearBadge writes nothing.
     */
    void markBadgeRead(NewBadgeState.DynamicBadgeName badgeName, long lastBadgeTid) {
        MoreViewHelper.markDynamicSeen(badgeName, lastBadgeTid);
        badgeViewType = null;

    }
}

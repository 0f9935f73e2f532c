/*
 * Keeps the frame catalogue for the collage panel as one shared instance. Built-in frames are
 * parsed from layout XML when the instance is made, and downloaded frames are read from the
 * template database. refresh rebuilds the pending category groups and their display names, asking
 * the network for names not found locally. applyPending then moves that pending set into the
 * applied set that findFrameIndex searches. applyFrame downloads a frame's border, fetching
 * download URLs for the built-in keys the first time, and loadBitmap decodes thumbnails and
 * borders from packaged assets or from files.
 */
package com.renvivel.ycf.widgetpool.panel.framepanel;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.category.CollageCategory;
import com.renvivel.ycf.database.more.template.CategoryItem;
import com.renvivel.ycf.database.more.template.CollageFrameTemplate;
import com.renvivel.ycf.database.more.template.CollageFrameTemplate.FrameRef;
import com.renvivel.ycf.database.more.template.TemplateCategoryDao;
import com.renvivel.ycf.database.more.template.TemplateCategoryDb;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.UnzippedFrameMetadata;
import com.renvivel.ycf.kernelctrl.TemplateCategoryCache.CategoryEntry;
import com.renvivel.ycf.kernelctrl.frame.FrameInfo;
import com.renvivel.ycf.kernelctrl.frame.FrameParser;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.CategoryListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetCategoryMetadataTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;
import com.pf.common.utility.PromisedTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class FrameRepository {

    /**
     * The built-in FrameItems by index; the item at index i belongs to FrameCtrl.FRAME_KEYS[i].
     */
    public TreeMap<Integer, FrameItem> frameItems;
    /**
     * Applied snapshot: category ID to the frames in that category, in the order they were
     * grouped. Replaced wholesale by applyPending and read by findFrameIndex.
     */
    public TreeMap<Long, ArrayList<FrameItem>> appliedFrames;
    /**
     * Category IDs of the applied snapshot in display order. A position in this list is the
     * category index that findFrameIndex returns.
     */
    public ArrayList<Long> appliedKeys;
    /**
     * Category ID to display name for the applied snapshot.
     */
    public TreeMap<Long, String> appliedNames;

    /**
     * Pending counterparts of the applied fields, filled by refresh and moved over by
     * applyPending. Downloaded categories are added before built-in ones, so they come first in
     * pendingKeys.
     */
    public TreeMap<Long, ArrayList<FrameItem>> pendingFrames;
    public ArrayList<Long> pendingKeys;
    public TreeMap<Long, String> pendingNames;

    /**
     * Query for frame templates in download order, used by addLocalFrames.
     */
    public final TemplateQuery frameQuery;
    private final AssetManager assets;
    /**
     * Reset to false at the start of each refresh and set to true when at least one downloaded
     * frame from the database was added.
     */
    public boolean dataChanged = false;

    private TemplateCategoryDao metadataStore;
    private TemplateFileInfoDao downloadStore;
    private TemplateCategoryDb localeStore;
    /**
     * False until the first successful GetDownloadItemsTask has stored download URLs as labels on
     * the built-in items. Until then, applyFrame requests the list first.
     */
    private boolean loadedFromNetwork;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization runs that only once, even with concurrent callers.
     */
    private static class InstanceHolder {
        private static final FrameRepository INSTANCE = new FrameRepository();
    }

    /**
     * Empties both the pending and the applied sets, so the next refresh and applyPending start
     * from nothing.
     */
    public void clearPending() {
        this.pendingFrames.clear();
        this.pendingKeys.clear();
        this.pendingNames.clear();

        this.appliedFrames.clear();
        this.appliedKeys.clear();
        this.appliedNames.clear();
    }

    /**
     * Sets up empty collections and the asset and database handles, then parses every built-in
     * frame. The parsing is the reason the first getInstance call does file I/O.
     */
    private FrameRepository() {
        this.frameItems = new TreeMap<>();
        this.appliedFrames = new TreeMap<>();
        this.appliedKeys = new ArrayList<>();
        this.appliedNames  = new TreeMap<>();

        this.pendingFrames = new TreeMap<>();
        this.pendingKeys = new ArrayList<>();
        this.pendingNames = new TreeMap<>();

        this.assets = Globals.getInstance().getAssets();
        this.frameQuery = new TemplateQuery(OrderType.Download, CategoryType.FRAMES);
        this.metadataStore = MoreDatabaseProvider.getTemplateCategoryDao();
        this.downloadStore = MoreDatabaseProvider.getTemplateFileInfoDao();
        this.localeStore = TemplateCategoryDb.getInstance();

        this.buildFrameItems();
    }

    /**
     * Runs addLocalFrames, groupPendingByKey and fetchMissingNames inside a PromisedTask. runAfter
     * runs once the names are resolved, either from onDone when no network request was needed or
     * from the request's callback.
     */
    public void refresh(final Runnable runAfter) {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void param) {
                dataChanged = false;
                addLocalFrames();
                // Built-in items are grouped after the database frames, so a category shared by
                // both keeps the position set by the downloaded frames.
                groupPendingByKey();

                return fetchMissingNames(runAfter);
            }
        }.start(null).then(new PromisedTask.PromisedTaskCallback<Boolean>() {
            @Override
            protected void onDone(Boolean result) {
                // A true result means a name request is in flight and its callback will run
                // runAfter. Running it here too would run it twice.
                if (!result && null != runAfter) {
                    runAfter.run();
                }
            }
        });
    }

    /**
     * Copies the pending maps into new TreeMaps, which is a shallow copy: the per-category lists
     * move over as the same objects. appliedKeys stays the same list object and is refilled, so
     * existing references to it see the new keys. The pending collections are then emptied.
     */
    public void applyPending() {
        this.appliedFrames = new TreeMap<>(pendingFrames);
        this.appliedKeys.clear();
        this.appliedKeys.addAll(pendingKeys);
        this.appliedNames = new TreeMap<>(pendingNames);

        this.pendingFrames.clear();
        this.pendingKeys.clear();
        this.pendingNames.clear();
    }

    /**
     * Builds one item per entry of FrameCtrl.FRAME_FILE_NAMES from the parallel FrameCtrl arrays,
     * keyed by array index. Each item gets a negative ID of -1 - i, so index 0 gives -1 and index
     * 3 gives -4.
     */
    private void buildFrameItems() {
        for (int i = 0; i < FrameCtrl.FRAME_FILE_NAMES.length; i++) {
            String thumb = FrameCtrl.THUMB_DIR + FrameCtrl.FRAME_FILE_NAMES[i];
            String border = FrameCtrl.BORDER_DIR + FrameCtrl.FRAME_ASSET_FILE_NAMES[i];
            String xmlPath = FrameCtrl.LAYOUT_XML_NAMES[i];
            FrameInfo info = new FrameParser(Globals.getInstance()).parseFrameXml(FrameCtrl.LAYOUT_ASSET_DIR + xmlPath);
            info.borderImage = border;
            info.thumbImage = thumb;

            FrameItem item;
            // The first two frames are plain FrameItems that are not asset-backed. All later ones
            // are LocalFrames with assetBacked set, whose label can receive a download URL.
            if (i < 2) {
                item = new FrameItem(info,
                        FrameCtrl.FRAME_ASSET_DIR,
                        xmlPath,
                        false,
                        -1 - i,
                        FrameCtrl.FRAME_DOWNLOAD_TYPES[i],
                        false, false);

            } else {
                // For a LocalFrame the border path is DOWNLOADED_FRAME_DIR plus the border name.
                // The thumbnail path is FRAME_ASSET_DIR plus the THUMB_DIR-based thumb name set
                // above, because of the separate thumbDir.
                item = new LocalFrame(info,
                        FrameCtrl.DOWNLOADED_FRAME_DIR,
                        FrameCtrl.FRAME_ASSET_DIR,
                        xmlPath,
                        false,
                        -1 - i,
                        FrameCtrl.FRAME_DOWNLOAD_TYPES[i],
                        true, false);
            }

            frameItems.put(i, item);
        }
    }

    /**
     * Appends every built-in item to the pending list of its FrameRef category, creating the list
     * and recording the key in pendingKeys the first time a category is seen.
     */
    private void groupPendingByKey() {
        for (Map.Entry<Integer, FrameItem> entry : frameItems.entrySet()) {
            FrameItem item = entry.getValue();
            FrameRef ref = item.frameRef;
            if (!pendingFrames.containsKey(ref.categoryId)) {
                pendingFrames.put(ref.categoryId, new ArrayList<FrameItem>());
                pendingKeys.add(ref.categoryId);
            }
            pendingFrames.get(ref.categoryId).add(item);
        }
    }

    /**
     * Adds one pending item for each frame template in the database that has unzipped metadata.
     * Templates that are null or lack metadata are skipped.
     */
    private void addLocalFrames() {
        ArrayList<CollageFrameTemplate> frames = metadataStore.queryTemplates(frameQuery);
        if (null != frames) {
            for (CollageFrameTemplate template : frames) {
                if (null != template) {
                    UnzippedFrameMetadata uFm = (UnzippedFrameMetadata) template.getMetadata();
                    if (null != uFm) {
                        // The unzipped directory plus a separator becomes the item's basePath, so
                        // basePath + fileName names the layout file inside it.
                        String dir = uFm.getFile().getAbsolutePath() + File.separator;
                        File layoutXmlFile = uFm.getFileForType(UnzippedFrameMetadata.FileType.LAYOUT_XML);
                        // Falls back to "layout.xml" when the metadata has no layout XML entry.
                        String xmlPath = null != layoutXmlFile ? layoutXmlFile.getName() : "layout.xml";
                        long frameId = template.getId();
                        // Groups by the template's own category reference. The favourite flag from
                        // FrameCtrl becomes the item's selected state, and the item is marked
                        // ready and not asset-backed.
                        if (!pendingFrames.containsKey(template.frameInfo.categoryId)) {
                            this.pendingFrames.put(template.frameInfo.categoryId, new ArrayList<FrameItem>());
                            this.pendingKeys.add(template.frameInfo.categoryId);
                        }
                        this.pendingFrames.get(template.frameInfo.categoryId).add(new FrameItem(dir,
                                xmlPath,
                                FrameCtrl.getInstance().isFrameFavorite(template.getId()),
                                frameId,
                                template.frameInfo, false, true));
                        this.dataChanged = true;
                    }
                }
            }
        }
    }

    /**
     * For each pending category, uses the name stored locally for the current language code. If
     * none exists, it stores the numeric ID as a placeholder name and queues the ID for a
     * GetCategoryMetadataTask. Returns whether that request was sent.
     */
    private boolean fetchMissingNames(final Runnable runAfter) {
        ArrayList<CategoryEntry> catList = new ArrayList<>();
        String locale = FrameRepository.getLanguageCode();
        for (long key : pendingKeys) {
            CategoryItem cat = this.localeStore.findCategory(key, locale);
            if (null == cat) {
                // Placeholder such as "42" for key 42. It stays if the request fails or is
                // cancelled, because only onResult overwrites names.
                pendingNames.put(key, String.valueOf(key));
                CategoryEntry e = new CategoryEntry();
                e.itemId = key;
                catList.add(e);
            } else {
                this.pendingNames.put(key, cat.getName());
            }
        }

        boolean requestSent = catList.isEmpty() ? false : true;
        if (requestSent) {
            // Result, error and cancel all end in notifyDone, so runAfter runs whatever the
            // outcome of the request.
            NetworkManager.getInstance().addTask(new GetCategoryMetadataTask(catList, true, new GetCategoryMetadataTask.Callback() {
                @Override
                public void onResult(CategoryListResponse result) {
                    for (CollageCategory col : result.getCategories()) {
                        pendingNames.put(col.getCategoryId(), col.getName());
                    }

                    notifyDone();
                }

                @Override
                public void onError(TaskError taskError) {
                    notifyDone();
                }

                @Override
                public void onCancel(Void param) {
                    notifyDone();
                }

                // Runs runAfter from the onDone of a started PromisedTaskCallback rather than
                // calling it directly inside the network callback.
                private void notifyDone() {
                    if (null != runAfter) {
                        new PromisedTask.PromisedTaskCallback<Void>() {
                            @Override
                            protected void onDone(Void result) {
                                runAfter.run();
                            }
                        }.start(null);
                    }
                }
            }));
        }
        return requestSent;
    }

    /**
     * Maps the default locale to a three-letter code used for category name lookups. Chinese is
     * resolved by country: zh with CN gives CHS, and zh with TW gives CHT. Any language not
     * listed, for example "pt", falls back to ENU.
     */
    public static String getLanguageCode() {

        String s = Locale.getDefault().getLanguage();
        // Takes the part before the first underscore. With no underscore it is the whole string.
        String code = s.split("_")[0];

        String strLocale = "";
        if (code.equals("en"))
            strLocale = "ENU";
        if (s.equals("zh_TW"))
            strLocale = "CHT";
        if (s.equals("zh_CN"))
            strLocale = "CHS";
        if (code.equals("zh")) {
            String country = Locale.getDefault().getCountry();
            if (country.equals("CN"))
                strLocale = "CHS";
            else if (country.equals("TW"))
                strLocale = "CHT";
        }
        if (code.equals("ja"))
            strLocale = "JPN";
        if (code.equals("ko"))
            strLocale = "KOR";
        if (code.equals("de"))
            strLocale = "DEU";
        if (code.equals("es"))
            strLocale = "ESP";
        if (code.equals("fr"))
            strLocale = "FRA";
        if (code.equals("it"))
            strLocale = "ITA";
        if (code.equals("ru"))
            strLocale = "RUS";
        if (code.equals("nl"))
            strLocale = "NLD";

        if (strLocale.equals(""))
            strLocale = "ENU";
        return strLocale;
    }

    public static FrameRepository getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Does nothing for a null item. Once labels are loaded, it downloads the item's border image
     * using its label. For a LocalFrame the label is the URL received for its key, and for a plain
     * FrameItem it is always empty.
     */
    public void applyFrame(final FrameItem item, final NetworkManager.FileDownloadCallback callback) {
        if (null == item) {
            return;
        }
        if (loadedFromNetwork) {
            FrameDownloader.download(item.downloadItem.borderImage, item.getLabel(), "", callback);
        } else {

            // The first call takes this path. The request's callback stores labels and calls
            // applyFrame again, which then downloads.
            fetchFrameList(item, callback);
        }
    }

    /**
     * Requests download URLs for every key in FrameCtrl.FRAME_KEYS. The callback stores each URL
     * on the built-in item with the same index, sets loadedFromNetwork, and retries the apply.
     * Errors are passed to the file callback, and a cancel reports nothing to it.
     */
    private void fetchFrameList(final FrameItem item, final NetworkManager.FileDownloadCallback filecallback) {
        requestFrameList(new GetDownloadItemsTask.DownloadItemsCallback() {
            @Override
            public void onResult(GetDownloadItemsResponse result) {
                for (int i = 0; i < FrameCtrl.FRAME_KEYS.length; i++) {
                    frameItems.get(i).setLabel(result.getItemUrl(FrameCtrl.FRAME_KEYS[i]));
                }
                loadedFromNetwork = true;

                applyFrame(item, filecallback);
            }

            @Override
            public void onError(TaskError taskError) {
                if (null != filecallback) {
                    filecallback.onError(taskError);
                }
            }

            @Override
            public void onCancel(Void param) {
            }
        });

    }

    private void requestFrameList(GetDownloadItemsTask.DownloadItemsCallback callback) {
        NetworkManager.getInstance().addTask(new GetDownloadItemsTask(FrameCtrl.FRAME_KEYS,
                callback));
    }

    /**
     * Returns the pair (category position in appliedKeys, item position in that category's list),
     * or null if the category or the frame is absent. Example: appliedKeys [7, 3], and category 3
     * holds frames 10 and 11. Then (11, 3) gives (1, 1).
     */
    public Pair<Integer, Integer> findFrameIndex(long frameId, long catId) {
        if (appliedFrames.containsKey(catId)) {
            ArrayList<FrameItem> items = appliedFrames.get(catId);

            Integer frameIndex = null;
            for (int i = 0; i < items.size(); i++) {
                FrameItem frameItem = items.get(i);
                // Besides the ID, the item's own category must also equal catId, and an item
                // without a FrameRef never matches.
                if (frameItem.frameId == frameId
                        && null != frameItem.frameRef
                        && frameItem.frameRef.categoryId.equals(catId)) {
                    frameIndex = i;
                    break;
                }
            }

            Integer catIndex = null;
            for (int i = 0; i < appliedKeys.size(); i++) {
                if (appliedKeys.get(i).equals(catId)) {
                    catIndex = i;
                    break;
                }
            }
            if (null != catIndex && null != frameIndex) {
                return Pair.create(catIndex, frameIndex);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Picks the border or thumbnail path of the item and decodes it. Returns null for a null item,
     * an IOException, or data BitmapFactory cannot decode.
     */
    public Bitmap loadBitmap(FrameItem item, FrameCtrl.FrameSourceType source) {
        Bitmap bitmap = null;
        if (null != item) {
            String path = null;
            if (source == FrameCtrl.FrameSourceType.border) {
                path = item.getBorderPath();
            } else if (source == FrameCtrl.FrameSourceType.thumb) {
                path = item.getThumbPath();
            }

            try {
                // Paths with the assets prefix are read from the APK assets, others from the file system
                if (path.indexOf(FrameCtrl.ASSETS_PREFIX) == 0) {
                    try (InputStream in = assets.open(path.substring(FrameCtrl.ASSETS_PREFIX.length()))) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(path);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

    /**
     * Removes the download record for the item's ID, then starts an asynchronous refresh.
     * reloadLocalFrames is called straight after starting it, without waiting for the refresh to
     * finish.
     */
    public void deleteFrame(FrameItem item, Runnable runAfter) {
        if (null != item) {
            this.downloadStore.delete(item.frameId);

            this.refresh(runAfter);

            FrameCtrl.getInstance().reloadLocalFrames();
        }
    }

    /**
     * One frame entry: the parsed layout info in downloadItem, the directory its relative image
     * names are resolved against, the layout file name, and its ID and category reference.
     */
    public static class FrameItem {
        public FrameInfo downloadItem;
        public final String basePath;
        public final String fileName;
        public boolean selected;
        public final long frameId;
        public final FrameRef frameRef;
        public boolean assetBacked;
        /**
         * Passed in by the creator: database frames are built with true, and built-in frames with
         * false.
         */
        public boolean ready;

        public FrameItem(FrameInfo downloadItem, String basePath, String fileName, boolean select, long frameId, FrameRef ref, boolean assetBacked, boolean ready) {
            this.downloadItem = downloadItem;
            this.basePath = basePath;
            this.fileName = fileName;
            this.selected = select;
            this.frameId = frameId;
            this.frameRef = ref;
            this.assetBacked = assetBacked;
            this.ready = ready;
        }

        /**
         * Construct a FrameItem by parsing the layout file at basePath + fileName.
         *
         * @param basePath     The directory of the item.
         * @param fileName     The layout file name.
         * @param select       Whether to show selection.
         * @param frameId      The frame ID
         * @param ref          The frame reference
         * @param assetBacked  Does the item path in the asset dir?
         */
        public FrameItem(String basePath, String fileName, boolean select, long frameId, FrameRef ref, boolean assetBacked, boolean ready) {
            this.basePath = basePath;
            this.fileName = fileName;
            if (null != fileName && !fileName.isEmpty()) {
                this.downloadItem = new FrameParser(Globals.getInstance()).parseFrameXml(basePath + fileName);
            }
            this.selected = select;
            this.frameId = frameId;
            this.frameRef = ref;
            this.assetBacked = assetBacked;
            this.ready = ready;
        }

        /**
         * Joins basePath with the thumbnail name from the parsed layout info. LocalFrame uses its
         * own thumbnail directory instead.
         */
        public String getThumbPath() {
            return basePath + downloadItem.thumbImage;
        }

        public String getBorderPath() {
            return basePath + downloadItem.borderImage;
        }

        /**
         * True only for an asset-backed item whose border path starts with
         * FrameCtrl.ASSETS_PREFIX, which is the same test loadBitmap uses to read from assets.
         */
        public boolean isAssetBorder() {
            return assetBacked && this.getBorderPath().indexOf(FrameCtrl.ASSETS_PREFIX) == 0;
        }

        /**
         * Base items have no label: getLabel always returns an empty string and setLabel ignores
         * its argument. LocalFrame overrides both.
         */
        public String getLabel() {
            return "";
        }

        public void setLabel(String label) {

        }
    }

    /**
     * Built-in frame whose thumbnail directory differs from basePath and which can store a label.
     * fetchFrameList fills that label with a download URL.
     */
    public static class LocalFrame extends FrameItem {
        public String thumbDir;
        public String label;

        LocalFrame(FrameInfo downloadItem, String basePath, String thumbDir, String fileName, boolean select,
                   long frameId, FrameRef ref, boolean isAssetBacked, boolean ready) {
            super(downloadItem, basePath, fileName, select, frameId, ref, isAssetBacked, ready);
            this.thumbDir = thumbDir;
            // Starts empty, so applyFrame passes an empty label until fetchFrameList has set one.
            label = "";
        }

        @Override
        public String getThumbPath() {
            return thumbDir + downloadItem.thumbImage;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public void setLabel(String label) {
            this.label = label;
        }
    }
}

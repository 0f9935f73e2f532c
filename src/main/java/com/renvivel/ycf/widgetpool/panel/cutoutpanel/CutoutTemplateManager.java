/*
 * Keeps the catalogue of cutout templates and serves it to a download list through the DataSource
 * and DownloadManager interfaces. A single instance, created on the first getInstance call,
 * registers the built-in templates and, when test content is enabled, zips found on external
 * storage. templateList is filled only during that construction, while templateMap keeps growing
 * as network results arrive. observeItems queries the server, drops tids already known, fetches
 * their records and thumbnails, and reports tids to the caller's callback as each thumbnail
 * download ends. download resolves an item's template by using local files, an existing URL, or a
 * URL lookup by name, before handing it to the network manager.
 */
package com.renvivel.ycf.widgetpool.panel.cutoutpanel;

import android.os.Environment;

import com.google.common.base.Joiner;
import com.renvivel.ycf.ProgressTaskCallback;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.ZipUtils;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetTemplatesByIdTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateIdListResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateQueryTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateRevisionResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateRevisionTask;
import com.renvivel.ycf.utility.FileUtils2;
import com.renvivel.ycf.widgetpool.download.DownloadItemAdapter;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutTemplateFactory.CutoutItem;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutTemplateFactory.CutoutTemplate;
import com.pf.common.utility.Log;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CutoutTemplateManager implements DownloadItemAdapter.DataSource, DownloadItemAdapter.DownloadManager {

    /**
     * Only the constructor path adds to this list, and it holds every registered template whatever
     * its source, including ASSET ones.
     */
    private final List<CutoutTemplateFactory.TemplateInfo> templateList = new ArrayList<>();
    /**
     * Keyed by tid. It is written from network callbacks as thumbnails arrive and read by the
     * adapter at the same time, hence the concurrent map.
     */
    private final Map<Long, CutoutItem> templateMap = new ConcurrentHashMap<>();
    private final NetworkManager networkManager = NetworkManager.getInstance();

    /**
     * Holder idiom: JVM class initialization builds the instance once, on the first call, and that
     * runs all template registration.
     */
    public static CutoutTemplateManager getInstance() {
        return CutoutTemplateManager.SingletonHolder.instance;
    }

    private CutoutTemplateManager() {
        // Built-ins are registered first so that local test templates take tids after them.
        addBuiltInTemplates();
        if (NetworkManager.isTestContentEnabled()) {
            addLocalTemplates(CategoryType.CUTOUTFUN);
            addLocalTemplates(CategoryType.CUTOUTARTISTIC);
        }
    }

    /**
     * Registers nineteen fixed templates with tids 0 to 18 in list order. The first two come from
     * assets and the rest are INPLACE_DOWNLOAD, which loadTemplate resolves by name when they have
     * no download URL. Each one also gets an item in templateMap under its tid.
     */
    private void addBuiltInTemplates() {
        templateList.add(new CutoutTemplateFactory.TemplateInfo("artistic01", 0, CategoryType.CUTOUTARTISTIC, CutoutTemplateFactory.Source.ASSET));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun01", 1, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.ASSET));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("artistic02", 2, CategoryType.CUTOUTARTISTIC, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("artistic03", 3, CategoryType.CUTOUTARTISTIC, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("artistic04", 4, CategoryType.CUTOUTARTISTIC, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("artistic05", 5, CategoryType.CUTOUTARTISTIC, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("artistic06", 6, CategoryType.CUTOUTARTISTIC, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("artistic07", 7, CategoryType.CUTOUTARTISTIC, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("artistic08", 8, CategoryType.CUTOUTARTISTIC, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun02", 9, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun03", 10, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun04", 11, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun05", 12, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun06", 13, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun07", 14, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun08", 15, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun09", 16, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun10", 17, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        templateList.add(new CutoutTemplateFactory.TemplateInfo("fun11", 18, CategoryType.CUTOUTFUN, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD));
        for (CutoutTemplateFactory.TemplateInfo templateInfo : templateList) {
            CutoutItem cutoutItem = CutoutTemplateFactory.createItem(templateInfo);
            templateMap.put(templateInfo.tid, cutoutItem);
        }
    }

    // Registers test templates from zip files found on external storage and unzips them
    private void addLocalTemplates(CategoryType category) {
        // Tids continue from the list size. With 19 built-ins and two fun zips, the fun entries
        // get 19 and 20, and the artistic call that follows starts at 21.
        int tid = templateList.size();
        String path = category == CategoryType.CUTOUTFUN ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/acmesoft/ypf/cutout/fun" : Environment.getExternalStorageDirectory().getAbsolutePath() + "/acmesoft/ypf/cutout/artistic";
        File dir = new File(path);
        File[] files = dir.listFiles();
        // A missing folder or a null listing registers nothing.
        if (dir.exists() && files != null)
            for (File file : files) {
                String ext = FileUtils2.getExtension(file);
                // Only files with a zip extension count, in any letter case; other files are
                // skipped without using up a tid.
                if (ext != null && ext.equalsIgnoreCase("zip")) {
                    Log.debug("BC_LOG", "[Cutout test content] unzip: " + file + " to " + CutoutTemplate.getDownloadFolder());
                    // The zip's base name becomes the template name, and the entry is registered
                    // before its archive is extracted into the shared template download folder.
                    CutoutTemplateFactory.TemplateInfo templateInfo = new CutoutTemplateFactory.TemplateInfo(FileUtils2.getBaseName(file), tid, category, CutoutTemplateFactory.Source.INPLACE_DOWNLOAD);
                    templateList.add(templateInfo);
                    templateMap.put(templateInfo.tid, CutoutTemplateFactory.createItem(templateInfo));
                    ZipUtils.extractZip(new File(CutoutTemplate.getDownloadFolder()), file);
                    tid++;
                }
            }
    }

    /**
     * Names follow templateList order and include every INPLACE_DOWNLOAD entry, downloaded or not;
     * loadTemplate sends them all in one URL lookup.
     */
    private String[] getInplaceDownloadNames() {
        List<CutoutTemplateFactory.TemplateInfo> list = getInplaceDownloadTemplates();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = list.get(i).name;
        return names;
    }

    private List<CutoutTemplateFactory.TemplateInfo> getInplaceDownloadTemplates() {
        final List<CutoutTemplateFactory.TemplateInfo> results = new ArrayList<>();
        for (CutoutTemplateFactory.TemplateInfo templateInfo : templateList) {
            if (templateInfo.source == CutoutTemplateFactory.Source.INPLACE_DOWNLOAD) {
                results.add(templateInfo);
            }
        }
        return results;
    }

    @Override
    public Collection<Long> getItemIds(CategoryType category) {
        final List<Long> tidList = new ArrayList<>();
        List<CutoutItem> stickers = new ArrayList<>();
        stickers.addAll(templateMap.values());
        Collections.sort(stickers, CutoutItem.ORDER_COMPARATOR);
        for (CutoutItem cutoutItem : stickers) {
            if (cutoutItem.getCategory() == category) {
                tidList.add(cutoutItem.getTid());
            }
        }
        return tidList;
    }

    @Override
    public String getThumbnailUrl(Long tid) {
        // An unknown tid gives an empty string rather than null.
        CutoutItem cutoutItem = templateMap.get(tid);
        if (cutoutItem == null) {
            return "";
        } else {
            return cutoutItem.getThumbnailPath();
        }
    }

    @Override
    public void observeItems(CategoryType category, DownloadItemAdapter.DownloadCallback callback) {
        // When the network is unavailable nothing is queried, and the callback is never called.
        if (networkManager != null && NetworkManager.isNetworkAvailable()) {
            TemplateQuery query = new TemplateQuery(OrderType.New, category);
            // While the category flag is set, the revision query runs and its handler clears the
            // flag, so later calls for that category use requestList.
            boolean refresh = PreferenceHelper.getCategoryFlag(category, true);
            if (refresh) {
                requestListV2(query, callback);
            } else {
                requestList(query, callback);
            }
        }
    }

    private void requestList(TemplateQuery query, DownloadItemAdapter.DownloadCallback callback) {
        Log.debug("BC_LOG", "requestList");
        networkManager.addTask(new TemplateQueryTask(networkManager, query, 0, 15, new TemplateQueryTask.QueryCallback() {
                    @Override
                    public void onError(TaskError error) {
                        if (error != null) {
                            Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[requestList] error ", error.toString())));
                        }
                    }

                    @Override
                    public void onCancel(Void unused) {
                        Log.debug("BC_LOG", "[requestList] cancel");
                    }

                    @Override
                    public void onResult(TemplateIdListResponse result) {
                        // Only tids not already in templateMap are requested, so repeated
                        // observations announce just the new ones.
                        if (result != null) {
                            Collection<Long> tids = result.getTemplateIds();
                            Collection<Long> requestTids = new ArrayList<>();
                            for (Long tid : tids) {
                                if (!templateMap.containsKey(tid)) {
                                    requestTids.add(tid);
                                }
                            }
                            Log.debug("BC_LOG", "[requestList] requestTids: " + requestTids.toString());
                            // The adapter callback is wrapped so that fetchMetadata reports
                            // through the same listener type for both query paths.
                            fetchMetadata(requestTids, new TidListener<Long>() {
                                @Override
                                public void onTidAdded(Long tid) {
                                    callback.onItemAdded(tid);
                                }

                                @Override
                                public void onTidRemoved(Long tid) {
                                    callback.onItemRemoved(tid);
                                }
                            });
                        }
                    }
                }
        ), NetworkManager.TaskPriority.HIGHEST_TASK_PRIORITY);
    }

    private void requestListV2(TemplateQuery query, DownloadItemAdapter.DownloadCallback callback) {
        Log.debug("BC_LOG", "[requestListV2]");
        networkManager.addTask(new TemplateRevisionTask(networkManager, query, 0, 30, new TemplateRevisionTask.Callback() {
                    @Override
                    public void onError(TaskError error) {
                        if (error != null) {
                            Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[requestListV2] error ", error.toString())));
                        }
                    }

                    @Override
                    public void onCancel(Void unused) {
                        Log.debug("BC_LOG", "[requestListV2] cancel");
                    }

                    @Override
                    public void onResult(TemplateRevisionResponse result) {
                        // The revision response carries full records, but only their tids are used
                        // here; metadata is fetched again by id.
                        Collection<StickerRecord> templates = result.getTemplates();
                        Collection<Long> tids = new ArrayList<>();
                        for (StickerRecord template : templates) {
                            if (!templateMap.containsKey(template.getTid())) {
                                tids.add(template.getTid());
                            }
                        }
                        Log.debug("BC_LOG", "[requestListV2] requestTids: " + tids.toString());
                        fetchMetadata(tids, new TidListener<Long>() {
                            @Override
                            public void onTidAdded(Long tid) {
                                callback.onItemAdded(tid);
                            }

                            @Override
                            public void onTidRemoved(Long tid) {
                                callback.onItemRemoved(tid);
                            }
                        });
                        // The flag is cleared as soon as the metadata fetch is queued, not when it
                        // finishes. On error or cancel of the revision task the flag stays set,
                        // and the next observeItems repeats the revision query.
                        PreferenceHelper.setCategoryFlag(query.getCategoryType(), false);
                    }
                }
        ), NetworkManager.TaskPriority.HIGHEST_TASK_PRIORITY);
    }

    /**
     * Fetches records for the given tids and, for each non-null record, downloads its thumbnail to
     * that item's thumbnail path. The listener hears about a tid only when its thumbnail download
     * reports a result or an error; a cancel stays silent, and a null response or record list
     * reports nothing.
     */
    private void fetchMetadata(final Collection<Long> tids, final TidListener<Long> listener) {
        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[getMetadata] tids: ", tids.toString())));
        networkManager.addTask(new GetTemplatesByIdTask(tids, new GetTemplatesByIdTask.Callback() {
                    @Override
                    public void onError(TaskError error) {
                        if (error != null) {
                            Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[getMetadataAndSetViewer] error: ", error.toString(), "tids: ", tids.toString())));
                        }
                    }

                    @Override
                    public void onCancel(Void unused) {
                        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[getMetadataAndSetViewer] cancel", "tids: ", tids.toString())));
                    }

                    @Override
                    public void onResult(TemplateListResponse result) {
                        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[getMetadata] complete,", "tids: ", tids.toString())));
                        if (result != null) {
                            Collection<StickerRecord> stickers = result.getTemplates();
                            if (stickers != null) {
                                for (StickerRecord sticker : stickers) {
                                    if (sticker != null) {
                                        // The item is built now but is stored in templateMap only
                                        // once its thumbnail download returns a non-empty result.
                                        final CutoutItem cutoutItem = CutoutTemplateFactory.createItem(sticker);
                                        final long tid = sticker.getTid();
                                        // thumbnail download
                                        networkManager.downloadWithCache(new ThumbnailDownloadRequest(sticker.getThumbnailUri(), cutoutItem.getThumbnailPath()), new NetworkManager.FileDownloadCallback() {
                                            @Override
                                            public void onProgress(ImmutableFraction progress) {
                                            }

                                            @Override
                                            public void onError(TaskError error) {
                                                Log.error("BC_LOG", "DownloadThumbnailCallback#error: " + error);
                                                // The tid is still reported, though its item is not
                                                // stored, so getThumbnailUrl for it gives an empty
                                                // string.
                                                listener.onTidAdded(tid);
                                            }

                                            @Override
                                            public void onCancel(Void unused) {
                                                Log.error("BC_LOG", "DownloadThumbnailCallback#cancel");
                                            }

                                            @Override
                                            public void onResult(String result) {
                                                Log.info("BC_LOG", "DownloadThumbnailCallback#complete: " + result);
                                                // A null or empty result is handled like an error:
                                                // reported but not stored. A tid already in the map
                                                // is neither replaced nor reported again.
                                                if (result == null || result.equalsIgnoreCase("")) {
                                                    listener.onTidAdded(tid);
                                                } else if (!templateMap.containsKey(tid)) {
                                                    templateMap.put(tid, cutoutItem);
                                                    listener.onTidAdded(tid);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
        ));
    }

    /**
     * Takes one of three routes. An already downloaded item answers at once, and one with a URL
     * downloads directly. Otherwise the URLs of all in-place templates are fetched by name first.
     */
    private void loadTemplate(final CutoutItem item, final NetworkManager.CutoutTemplateDownloadCallback callback) {
        CutoutTemplate template = item.getTemplate();
        if (item.isDownloaded()) {
            callback.onResult(template);
        } else if (template.hasDownloadUrl()) {
            executeDownload(item, callback);
        } else {
            networkManager.addTask(new GetDownloadItemsTask(getInplaceDownloadNames(), new GetDownloadItemsTask.DownloadItemsCallback() {
                @Override
                public void onError(TaskError error) {
                    // Lookup errors and cancels go straight to the download callback, and no
                    // download is started.
                    callback.onError(error);
                }

                @Override
                public void onCancel(Void unused) {
                    callback.onCancel(unused);
                }

                @Override
                public void onResult(GetDownloadItemsResponse result) {
                    // Every item in the map, not just the requested one, gets its URL from this
                    // one response, so later downloads of other in-place templates may find a URL
                    // and skip the lookup.
                    for (long tid : templateMap.keySet()) {
                        CutoutItem cutsourceItem = templateMap.get(tid);
                        if (cutsourceItem != null) {
                            cutsourceItem.setDownloadUrl(result.getItemUrl(cutsourceItem.getName()));
                        }
                    }
                    // The template is read again after setDownloadUrl has run on the items above.
                    CutoutTemplate t = item.getTemplate();
                    // If the lookup still leaves no URL for this item, the caller gets an error
                    // instead of a download.
                    if (!t.hasDownloadUrl()) {
                        callback.onError(new TaskError(NetworkManager.ResponseStatus.ERROR, new Exception("Cannot retrieve download url")));
                    } else {
                        executeDownload(item, callback);
                    }
                }
            }));
        }
    }

    /**
     * Synchronized on the same monitor as download, so download starts run one at a time. An
     * exception thrown while starting is turned into onError instead of reaching the caller.
     */
    private synchronized void executeDownload(CutoutItem item, NetworkManager.CutoutTemplateDownloadCallback callback) {
        try {
            networkManager.downloadCutoutTemplate(item.getTemplate(), callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(new TaskError(NetworkManager.ResponseStatus.ERROR, e));
        }
    }

    @Override
    public boolean isDownloaded(long tid) {
        CutoutItem cutoutItem = templateMap.get(tid);
        return cutoutItem == null ? false : cutoutItem.isDownloaded();
    }

    @Override
    public synchronized void download(final long tid, final ProgressTaskCallback<Void, TaskError, Void, ImmutableFraction> callback) {
        CutoutItem item = templateMap.get(tid);
        // An unknown tid fails at once with an error and starts no network work.
        if (item == null) {
            callback.onError(new TaskError(NetworkManager.ResponseStatus.ERROR, new Exception("Tid not exist")));
            return;
        }
        loadTemplate(item, new NetworkManager.CutoutTemplateDownloadCallback() {

            @Override
            public void onResult(CutoutTemplate template) {
                // A finished download still fails if item.isValid reports false. On success null
                // is passed, since the callback's result type is Void.
                if (!item.isValid()) {
                    callback.onError(new TaskError(NetworkManager.ResponseStatus.ERROR, new Exception("Parse xml failed or file not found!")));
                } else {
                    callback.onResult(null);
                }
            }

            @Override
            public void onProgress(ImmutableFraction data) {
                callback.onProgress(data);
            }

            @Override
            public void onCancel(Void result) {
                callback.onCancel(result);
            }

            @Override
            public void onError(TaskError error) {
                callback.onError(error);
            }
        });
    }

    public Collection<CutoutTemplateFactory.CutoutItem> getAllTemplates() {
        // Returns a sorted, read-only snapshot; later changes to the map do not show in it.
        ArrayList<CutoutItem> list = new ArrayList<>(templateMap.values());
        Collections.sort(list, CutoutTemplateFactory.CutoutItem.ORDER_COMPARATOR);
        return Collections.unmodifiableList(list);
    }

    public CutoutTemplateFactory.CutoutItem getTemplate(long tid) {
        // Null when the tid is unknown.
        return templateMap.get(tid);
    }

    /**
     * Forces the download, so the thumbnail is fetched again each time.
     */
    private static class ThumbnailDownloadRequest implements NetworkManager.CacheableRequest {
        private URI url;
        private String fileName;

        public ThumbnailDownloadRequest(URI url, String fileName) {
            this.fileName = fileName;
            this.url = url;
        }

        @Override
        public String getCachePath() {
            return fileName;
        }

        @Override
        public URI getUri() {
            return url;
        }

        @Override
        public boolean isForceDownload() {
            return true;
        }
    }

    /**
     * Separates fetchMetadata from the adapter callback; both query paths forward its calls one to
     * one.
     */
    private interface TidListener<T> {
        void onTidAdded(T tid);

        void onTidRemoved(T tid);
    }

    private static class SingletonHolder {
        private static final CutoutTemplateManager instance = new CutoutTemplateManager();
    }
}

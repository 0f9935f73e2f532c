/*
 * Keeps the catalogue of collage frames shown to the user. It holds the fifteen built-in frames,
 * which are described by parallel arrays, and the frame templates stored in the database. The
 * singleton constructor builds the built-in entries behind a reserved slot 0 of frameOrder, and
 * reloadLocalFrames later inserts database frames at index 1. Runtime integer ids from one counter
 * key two maps, downloadedFrames for built-ins and localFrames for database frames, while
 * framePositions maps each id to its index in frameOrder. loadFrame first fetches per-key URLs
 * from the server and then downloads frame content through FrameDownloader; the bitmap getters
 * decode images from assets or from files.
 */
package com.renvivel.ycf.widgetpool.frameview;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.CollageFrameTemplate;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateCategoryDao;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.UnzippedFrameMetadata;
import com.renvivel.ycf.kernelctrl.frame.FrameInfo;
import com.renvivel.ycf.kernelctrl.frame.FrameParser;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadFolderHelper;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadTemplateTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetDownloadItemsTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.widgetpool.panel.framepanel.FrameDownloader;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class FrameCtrl {
    public static final String ASSETS_PREFIX = "assets:" + File.separator + File.separator;

    public static final String FRAME_ASSET_DIR = ASSETS_PREFIX + "frame" + File.separator;
    /**
     * Built from a literal prefix rather than ASSETS_PREFIX, but with a '/' separator it is the
     * same as FRAME_ASSET_DIR + "layout/".
     */
    public static final String LAYOUT_ASSET_DIR = "assets://frame" + File.separator + "layout" + File.separator;
    public static final String THUMB_DIR = "thumb" + File.separator;
    public static final String BORDER_DIR = "border" + File.separator;
    /**
     * Evaluated once, when the class is initialised, from DownloadFolderHelper.
     */
    public static final String DOWNLOADED_FRAME_DIR = DownloadFolderHelper.getDownloadFolder() + "/frame/";
    /**
     * Index i of FRAME_FILE_NAMES, FRAME_GUIDS, FRAME_ASSET_FILE_NAMES, FRAME_DOWNLOAD_TYPES,
     * FRAME_KEYS and LAYOUT_XML_NAMES all describe the same built-in frame. initFrames reads every
     * one of them by i up to FRAME_COUNT, so all must keep the same length and order.
     */
    public static final String[] FRAME_FILE_NAMES = new String[]{
            "frame26.png", "frame24.png", "frame21.png", "frame22.png", "frame27.png",
            "frame31.png", "frame32.png", "frame33.png", "frame34.png", "frame35.png",
            "frame36.png", "frame37.png", "frame38.png", "frame05.png", "frame04.png"};

    /**
     * Read only for frames whose key is in ANDROID_FRAME_KEYS and that have no parseable
     * downloaded layout.xml; initFrames then builds a placeholder FrameInfo from the entry.
     */
    public static final String[] FRAME_GUIDS = new String[]{
            "0afec728-916b-4099-af14-7a25a9f89f60",
            "c23c408e-0d26-47d9-8c57-b6303a973e21",
            "f3289711-190b-4e6f-8138-e80fbc00d7af",
            "49b01171-2af7-4b64-bb99-706b7dea014b",
            "e84f2bbe-6af6-4063-898d-f7e8c75e4544",
            "24dfbb7b-b9f0-4fd2-b3dd-c47a350a25b8",
            "24ea8c22-1ca9-4e23-bbac-68e2beea0203",
            "42660f61-27b6-4e31-acc9-d8642d948163",
            "87cd8419-7940-4d2e-9689-839de6776a63",
            "7d2d80ec-445f-4147-a205-2da668f3938f",
            "d8c72473-52a3-40e1-8939-973bd1ac1212",
            "4f496a35-2883-4444-8e5e-2f238c4b6612",
            "51d17d26-9897-4834-82c3-aeca81a0a803",
            "918667f3-73cf-4ee9-b05d-90877da7c272",
            "c2fe74d7-b403-477a-9ea0-a97d5b7ea04c",
    };

    /**
     * Border images under border/. Indices 5 to 12 use an _android file name that differs from the
     * matching thumbnail name in FRAME_FILE_NAMES.
     */
    public static final String[] FRAME_ASSET_FILE_NAMES = new String[]{
            "frame26.png", "frame24.png", "frame21.png", "frame22.png", "frame27.png",
            "frame31_android.png", "frame32_android.png", "frame33_android.png", "frame34_android.png", "frame35_android.png",
            "frame36_android.png", "frame37_android.png", "frame38_android.png", "frame05.png", "frame04.png"};

    /**
     * Every entry is EMPTY; initFrames passes it as the frameKey of each built-in frame.
     */
    public static final CollageFrameTemplate.FrameRef FRAME_DOWNLOAD_TYPES[] = new CollageFrameTemplate.FrameRef[]{
            CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY,
            CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY,
            CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY,
            CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY,
            CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY, CollageFrameTemplate.FrameRef.EMPTY};

    /**
     * Sent to the server by GetDownloadItemsTask, used as the keys of keyToId and idToKey, and
     * used as the subdirectory name under DOWNLOADED_FRAME_DIR.
     */
    public static final String[] FRAME_KEYS = new String[]{"frame26", "frame24", "frame21", "frame22", "frame27",
            "frame_31_an", "frame_32_an", "frame_33_an", "frame_34_an", "frame_35_an",
            "frame36_android", "frame37_android", "frame_38_an", "frame05", "frame04"};

    /**
     * Built-in frames whose key is listed here are rooted in their own download directory and can
     * take their layout from a previously downloaded layout.xml.
     */
    public static final List<String> ANDROID_FRAME_KEYS = ImmutableList.<String>builder()
            .add("frame_31_an")
            .add("frame_32_an")
            .add("frame_33_an")
            .add("frame_34_an")
            .add("frame_35_an")
            .add("frame_38_an")
            .build();

    public static final String[] LAYOUT_XML_NAMES = new String[]{
            "frame26.xml", "frame24.xml", "frame21.xml", "frame22.xml", "frame27.xml",
            "frame31.xml", "frame32.xml", "frame33.xml", "frame34.xml", "frame35.xml",
            "frame36.xml", "frame37.xml", "frame38.xml", "frame05.xml", "frame04.xml"};

    /**
     * Number of built-in frames, taken from FRAME_FILE_NAMES (15).
     */
    private static int FRAME_COUNT = FRAME_FILE_NAMES.length;
    /**
     * Updated only by reloadLocalFrames and removeLocalFrame, which are instance methods, so it is
     * still zero while the constructor sizes its collections.
     */
    private static int downloadedCount;

    /**
     * Class initialisation of the holder creates the single instance lazily and only once, on the
     * first getInstance call.
     */
    private static class InstanceHolder {
        private static final FrameCtrl instance = new FrameCtrl();
    }

    public static FrameCtrl getInstance() {
        return FrameCtrl.InstanceHolder.instance;
    }

    private final AssetManager assetManager = Globals.getInstance().getAssets();
    private final TemplateFileInfoDao frameDb;
    private final TemplateMetadataDao favoriteDb;
    private final TemplateCategoryDao frameMetaDb;
    /**
     * Used for both count and getByIndex, so the two see the same download ordering of frame
     * templates.
     */
    public final TemplateQuery frameQuery = new TemplateQuery(OrderType.Download, CategoryType.FRAMES);
    /**
     * Built-in frames keyed by runtime id, whereas localFrames holds the database frames; getFrame
     * looks in this map first.
     */
    private final Map<Integer, FrameData> downloadedFrames;
    private final Map<Integer, FrameData> localFrames;
    /**
     * Ids in display order. Index 0 holds a placeholder value 0, which is also the id the first
     * built-in frame receives, so the slot is told apart by position rather than by id.
     */
    private final List<Integer> frameOrder;
    /**
     * Maps id to index in frameOrder. It must be kept in step whenever frameOrder gains or loses
     * an entry.
     */
    private final Map<Integer, Integer> framePositions;
    private final Map<String, Integer> keyToId;
    private final Map<Integer, String> idToKey;
    /**
     * Keyed by list position, not by frame id; getFrameRect returns null for a position that was
     * never set.
     */
    private final Map<Integer, Rect> frameRects;
    /**
     * Stays false until the server's item list has been received. From then on loadFrame downloads
     * directly instead of requesting the list again.
     */
    private boolean downloadReady;
    /**
     * Never reset, so ids stay unique across every reloadLocalFrames call.
     */
    private Integer nextId = 0;

    private FrameCtrl() {
        // Runs before the DAOs are obtained and before initFrames reads any layout files.
        CollageFrameTemplate.copyFrameFiles();

        frameDb = MoreDatabaseProvider.getTemplateFileInfoDao();
        favoriteDb = MoreDatabaseProvider.getTemplateMetadataDao();
        frameMetaDb = MoreDatabaseProvider.getTemplateCategoryDao();

        downloadedFrames = new HashMap<>(FRAME_COUNT);
        localFrames = new HashMap<>(downloadedCount);
        frameOrder = new ArrayList<>(downloadedCount + FRAME_COUNT + 1);
        framePositions = new HashMap<>(downloadedCount + FRAME_COUNT);
        keyToId = new HashMap<>(FRAME_COUNT);
        idToKey = new HashMap<>();
        frameRects = new HashMap<>();

        // The first slot is reserved; local frames are inserted right after it
        for (int i = 0; i < 1; i++) {
            // Fills the reserved slot 0 so that built-in frames start at index 1 and
            // reloadLocalFrames can insert at index 1.
            frameOrder.add(0);
        }

        // Appends the built-in frames at indices 1 to 15. Local frames inserted later at index 1
        // push them back.
        initFrames();

        if (NetworkManager.isDebugMode()) {
            // Debug builds import every file found in a fixed external folder as a frame template.
            generateTestContent();
        }
    }

    /**
     * When the item list is ready, downloads the frame's content using its border image URL, its
     * sub path and its key. On success it re-parses layout.xml from the frame's directory and
     * keeps the previous thumbImage, because thumbnails of asset-backed frames still resolve
     * against the asset directory. If parsing returns null, the old layoutInfo stays. Every
     * outcome is forwarded to the caller's callback.
     */
    public void loadFrame(final Integer frameId, final NetworkManager.FileDownloadCallback callback) {
        if (downloadReady) {
            final FrameData frame = getFrame(frameId);
            String frameKey = idToKey.get(frameId);
            // For the first two built-ins, getSubPath is the base implementation and returns "".
            String url = frame.getLayoutInfo().borderImage;
            FrameDownloader.download(url, frame.getSubPath(), frameKey, new NetworkManager.FileDownloadCallback() {
                @Override
                public void onResult(final String s) {
                    FrameInfo frameInfo = new FrameParser(Globals.getInstance()).parseFrameXml(
                            frame.getDirectory() + File.separator + "layout.xml");
                    if (frameInfo != null) {
                        frameInfo.thumbImage = frame.getLayoutInfo().thumbImage;
                        frame.setLayoutInfo(frameInfo);
                    }
                    callback.onResult(s);
                }

                @Override
                public void onError(final TaskError error) {
                    callback.onError(error);
                }

                @Override
                public void onCancel(final Void v) {
                    callback.onCancel(v);
                }

                @Override
                public void onProgress(ImmutableFraction fraction) {
                    callback.onProgress(fraction);
                }
            });
        } else {
            // Requests the item list; its success handler calls this method again, which then
            // takes the download branch.
            fetchFrameList(frameId, callback);
        }
    }

    /**
     * Cancels an in-flight download of this frame's border URL. Before the item list is ready it
     * does nothing.
     */
    public void applyFrame(final Integer frameId) {
        if (downloadReady) {
            final FrameData frame = getFrame(frameId);
            final String url = frame.getLayoutInfo().borderImage;
            FrameDownloader.cancelDownload(url, frame.getSubPath());
        }
    }

    private void fetchFrameList(final Integer frameId, final NetworkManager.FileDownloadCallback callback) {
        requestFrameList(new GetDownloadItemsTask.DownloadItemsCallback() {
            @Override
            public void onResult(GetDownloadItemsResponse response) {
                // Stores each key's item URL from the response as the sub path of the matching
                // built-in frame. Plain FrameData ignores setSubPath, so only AssetFrameData
                // entries keep the value.
                for (int i = 0; i < FRAME_KEYS.length; i++) {
                    Integer id = keyToId.get(FRAME_KEYS[i]);
                    downloadedFrames.get(id).setSubPath(response.getItemUrl(FRAME_KEYS[i]));
                }
                downloadReady = true;
                // downloadReady is set before re-entering loadFrame, so this call downloads
                // instead of fetching the list again.
                loadFrame(frameId, callback);
            }

            @Override
            public void onCancel(Void notUsed) {
            }

            @Override
            public void onError(final TaskError error) {
                // downloadReady stays false after an error, so a later loadFrame retries the list
                // request.
                callback.onError(error);
            }
        });
    }

    private void requestFrameList(GetDownloadItemsTask.DownloadItemsCallback callback) {
        // Queues the request on NetworkManager; the response arrives through the callback.
        NetworkManager.getInstance().addTask(new GetDownloadItemsTask(FRAME_KEYS, callback));
    }

    /**
     * Registers each built-in frame in one of three shapes. Indices 0 and 1 become plain FrameData
     * rooted at FRAME_ASSET_DIR, so every path they resolve is an asset path. Keys in
     * ANDROID_FRAME_KEYS become AssetFrameData rooted at their own download folder. The rest
     * become AssetFrameData rooted at DOWNLOADED_FRAME_DIR using the asset layout. Example: i = 5
     * has key "frame_31_an", which is listed, so its directory is DOWNLOADED_FRAME_DIR +
     * "frame_31_an/"; i = 10 has key "frame36_android", which is not listed, so it takes the last
     * branch.
     */
    private void initFrames() {
        for (int i = 0; i < FRAME_COUNT; ++i) {
            Integer id = nextId();
            String thumbPath = THUMB_DIR + FRAME_FILE_NAMES[i];
            String borderPath = BORDER_DIR + FRAME_ASSET_FILE_NAMES[i];
            String layoutXml = LAYOUT_XML_NAMES[i];

            FrameInfo frameInfo = new FrameParser(Globals.getInstance()).parseFrameXml(LAYOUT_ASSET_DIR + layoutXml);
            frameInfo.borderImage = borderPath;
            frameInfo.thumbImage = thumbPath;
            if (i < 2) {
                // The stored frame id is -1 - i, running from -1 for index 0 down to -15 for index
                // 14.
                downloadedFrames.put(id, new FrameData(frameInfo, FRAME_ASSET_DIR, layoutXml, false, -1 - i, FRAME_DOWNLOAD_TYPES[i]));
            } else if (ANDROID_FRAME_KEYS.contains(FRAME_KEYS[i])) {
                FrameInfo initFrameInfo = null;
                String newFrameDir = DOWNLOADED_FRAME_DIR + FRAME_KEYS[i] + File.separator;
                File existLayout = new File(newFrameDir + "layout.xml");
                boolean isFrameDownloaded = existLayout.isFile();
                // A layout.xml left by an earlier download takes the place of the asset layout.
                // Otherwise, or if it fails to parse, a placeholder is built from the GUID at the same index, and the asset
                // FrameInfo parsed above is dropped.
                if (isFrameDownloaded) {
                    initFrameInfo = new FrameParser(Globals.getInstance()).parseFrameXml(
                            DOWNLOADED_FRAME_DIR + FRAME_KEYS[i] + File.separator + "layout.xml");
                }
                if (initFrameInfo == null) {
                    initFrameInfo = new FrameInfo(FRAME_GUIDS[i], 1, "thumbnail.png", "frame.png");
                }
                initFrameInfo.thumbImage = thumbPath;
                // Thumbnails still resolve against FRAME_ASSET_DIR through
                // AssetFrameData.getThumbnailPath, while border, watermark and layout paths use
                // the download folder.
                downloadedFrames.put(id, new AssetFrameData(initFrameInfo, newFrameDir, FRAME_ASSET_DIR, layoutXml, false, -1 - i, FRAME_DOWNLOAD_TYPES[i]));
            } else {
                downloadedFrames.put(id, new AssetFrameData(frameInfo, DOWNLOADED_FRAME_DIR, FRAME_ASSET_DIR, layoutXml, false, -1 - i, FRAME_DOWNLOAD_TYPES[i]));
            }
            // Records the index the id is about to occupy, so the first built-in frame gets
            // position 1.
            framePositions.put(id, frameOrder.size());
            frameOrder.add(id);
            keyToId.put(FRAME_KEYS[i], id);
            idToKey.put(id, FRAME_KEYS[i]);
        }
    }

    /**
     * Post-increment: returns the current value and then advances it, so the first call yields 0.
     */
    private Integer nextId() {
        Integer id = nextId;
        nextId++;
        return id;
    }

    public List<Integer> getFrameOrder() {
        // Read-only view backed by the live list, so it reflects later reloads and removals.
        return Collections.unmodifiableList(frameOrder);
    }

    /**
     * Adds only the database rows beyond those already loaded. It reads query indices from
     * newLogCnt - 1 down to 0 and inserts each at index 1, so index 0 ends up first. Example:
     * count 3 and none loaded reads indices 2, 1, 0 and leaves them at positions 1, 2, 3. If the
     * count is not above the loaded size, the loop does not run but positions are still rebuilt.
     */
    public void reloadLocalFrames() {
        downloadedCount = frameDb.count(frameQuery);
        final int oldLogCnt = localFrames.size();
        final int newLogCnt = downloadedCount - oldLogCnt;
        int currentIndex = newLogCnt - 1;
        final int startCount = 1;
        int count = startCount;
        // Cleared here and rebuilt below from the real list indices, because each insert at index
        // 1 shifts every later entry.
        framePositions.clear();
        while (count <= newLogCnt) {
            final Integer id = nextId();
            final TemplateRecord file = frameDb.getByIndex(frameQuery, currentIndex--);
            // A missing record or missing metadata is skipped but still uses up an id and a query
            // index.
            if (file != null) {
                final UnzippedFrameMetadata meta = (UnzippedFrameMetadata) file.getMetadata();
                if (meta != null) {
                    final String directory = meta.getFile().getAbsolutePath() + File.separator;
                    String layoutXml = "layout.xml";
                    File layoutFile = meta.getFileForType(UnzippedFrameMetadata.FileType.LAYOUT_XML);
                    if (layoutFile != null) {
                        layoutXml = layoutFile.getName();
                    }
                    long templateId = file.getTid();
                    CollageFrameTemplate.FrameRef key = frameMetaDb.findCategoryIds(templateId);
                    // This constructor parses the layout from directory plus file name. The
                    // favourite flag comes from the metadata table and the key from the category
                    // lookup.
                    localFrames.put(id, new FrameData(directory, layoutXml, isFrameFavorite(file.getTid()), templateId, key));
                    framePositions.put(id, count);
                    frameOrder.add(1, id);
                }
            }
            ++count;
        }
        // All positions after the reserved slot are rebuilt from the actual list indices.
        for (int i = startCount; i < frameOrder.size(); i++) {
            Integer id = frameOrder.get(i);
            framePositions.put(id, i);
        }
    }

    public FrameData getFrame(Integer frameId) {
        // Built-in frames take precedence; an id in neither map gives null.
        return downloadedFrames.containsKey(frameId) ? downloadedFrames.get(frameId) : localFrames.get(frameId);
    }

    /**
     * Acts only when the position holds a local frame. It deletes the database row by the record's
     * template id, drops the frame from the map and the list, and shifts every recorded position
     * after it down by one.
     */
    public void removeLocalFrame(int position) {
        final Integer id = frameOrder.get(position);
        if (localFrames.containsKey(id)) {
            FrameData data = localFrames.get(id);
            frameDb.delete(data.id);
            localFrames.remove(id);
            frameOrder.remove(position);
            for (Integer i : framePositions.keySet()) {
                if (framePositions.get(i) > position) {
                    framePositions.put(i, framePositions.get(i) - 1);
                }
            }
            --downloadedCount;
        }
    }

    public boolean hasLocalFrames() {
        return localFrames.size() > 0;
    }

    public boolean isLocalFrame(Integer frameId) {
        return localFrames.containsKey(frameId);
    }

    public boolean isDownloadedAt(int position) {
        Integer frameId = frameOrder.get(position);
        return downloadedFrames.containsKey(frameId);
    }

    public boolean isBorderAt(int position) {
        return !isDownloadedAt(position) ? false :
                getFrame(frameOrder.get(position)).getBorderPath().indexOf(FrameCtrl.ASSETS_PREFIX) == 0;
    }

    public boolean isFrameFavorite(long templateId) {
        StickerRecord stickerRecord = favoriteDb.queryByTemplateId(templateId);
        // Reports the record's isNew flag as the favourite state; a template with no record counts
        // as not favourite.
        return stickerRecord != null ? stickerRecord.isNew() : false;
    }

    public boolean isScaleAllowed(double scale) {
        // Inclusive limit: 8.0 is allowed, anything above it is not.
        return scale <= 8.0;
    }

    public void setFrameFavorite(long templateId, boolean isFavorite) {
        final StickerRecord stickerRecord = favoriteDb.queryByTemplateId(templateId);
        // Writes only when the stored flag differs; a template with no record is left unchanged.
        if (stickerRecord != null && stickerRecord.isNew() != isFavorite) {
            favoriteDb.updateIsNew(stickerRecord, isFavorite);
        }
    }

    public void setLocalFrameSelected(Integer frameId, boolean selected) {
        if (localFrames.containsKey(frameId)) {
            FrameData data = localFrames.get(frameId);
            data.setSelected(selected);
        }
    }

    public enum FrameSourceType {
        border, thumb
    }

    public Bitmap getFrameBitmap(Integer frameId, FrameSourceType sourceType) {
        FrameData data = getFrame(frameId);
        Bitmap bmp = null;
        if (data != null) {
            String uriString = null;
            if (FrameSourceType.border == sourceType)
                uriString = data.getBorderPath();
            else if (FrameSourceType.thumb == sourceType)
                uriString = data.getThumbnailPath();

            try {
                if (uriString.indexOf(ASSETS_PREFIX) == 0)
                    bmp = decodeAsset(uriString.substring(ASSETS_PREFIX.length()));
                else
                    bmp = BitmapFactory.decodeFile(uriString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmp;
    }

    /**
     * An exception from open propagates to the caller; once the stream is open, finally closes it
     * even if decoding throws.
     */
    private Bitmap decodeAsset(String path) throws IOException {
        InputStream in = assetManager.open(path);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Each file in the folder becomes a template record with the next tid after the last id
     * returned by getAllIds (0 if there are none), built from fixed JSON fields and passed to
     * processDownloadedFile. A failure is logged and the loop moves on to the next file.
     */
    private void generateTestContent() {
        ArrayList<Long> allIds = (ArrayList) frameDb.getAllIds();
        Long firstId = allIds.size() > 0 ? allIds.get(allIds.size() - 1) : 0;
        String FRAME_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/vendor/ypf/frame/";
        File frameDir = new File(FRAME_PATH);
        if (frameDir.exists()) {
            for (File logZipFile : frameDir.listFiles()) {
                JSONObject json = new JSONObject();
                try {
                    firstId++;
                    json.put("tid", firstId);
                    json.put("guid", "testGUID");
                    json.put("type", CategoryType.FRAMES.name());
                    json.put("name", logZipFile.getName());
                    json.put("collagetype", CollageType.NONE);
                    json.put("collagelayout", CollageLayoutType.NONE);
                    json.put("thumbnail", "THUMBNAIL_URL");
                    json.put("downloadurl", "DOWNLOAD_URL");
                    json.put("downloadchecksum", "DOWNLOAD_CHECKSUM");

                    DownloadTemplateTask.processDownloadedFile(new StickerRecord(json), logZipFile);
                } catch (Exception e) {
                    Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(new String[]{
                            "[FrameCtrl] generateTestContent()", "occur an error: " + e.toString()})));
                }
            }
        }

    }

    public void setFrameRect(int position, Rect visibleImageRect) {
        frameRects.put(position, visibleImageRect);
    }

    public Rect getFrameRect(int position) {
        return frameRects.get(position);
    }

    public Bitmap loadWatermarkBitmap(Integer frameId, Rect aspectRect) {
        FrameData data = getFrame(frameId);
        Bitmap bmp = null;
        if (data != null) {
            String imagePath = data.getImagePath();

            if (!TextUtils.isEmpty(imagePath)) {
                final File imageFile = new File(imagePath);
                try {
                    if (imagePath.indexOf("assets://") == 0) {
                        bmp = decodeAsset(imagePath.substring(FrameCtrl.ASSETS_PREFIX.length()));
                    } else if (imageFile.exists() && imageFile.isFile()) {
                        bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    bmp = null;
                }
            }
        }
        return bmp;
    }

    /**
     * directory is the download location used for border, watermark and layout paths, while
     * subDirectory is the asset base used only for thumbnails. subPath holds the server item URL
     * set by fetchFrameList and stays "" until then.
     */
    public static class AssetFrameData extends FrameData {
        private String subDirectory;
        private String subPath;

        AssetFrameData(FrameInfo frameInfo, String directory, String subDirectory, String layoutXmlFile, boolean selected, long id, CollageFrameTemplate.FrameRef key) {
            super(frameInfo, directory, layoutXmlFile, selected, id, key);
            this.subDirectory = subDirectory;
            this.subPath = "";
        }

        @Override
        public String getThumbnailPath() {
            return subDirectory + layoutInfo.thumbImage;
        }

        @Override
        public String getSubPath() {
            return subPath;
        }

        @Override
        public void setSubPath(String inPath) {
            this.subPath = inPath;
        }
    }

    /**
     * A frame's root directory, layout file name and parsed layout. Path getters join the
     * directory with a layoutInfo field. Only getImagePath tolerates a null layoutInfo; the other
     * getters dereference it.
     */
    public static class FrameData {
        private final String directory;
        private final String layoutFileName;
        public final CollageFrameTemplate.FrameRef frameKey;
        private boolean selected;
        protected FrameInfo layoutInfo;
        private final long id;

        /**
         * Parses the layout from directory + layoutXmlFile; a null or empty file name leaves
         * layoutInfo null.
         */
        FrameData(String directory, String layoutXmlFile, boolean selected, long id, CollageFrameTemplate.FrameRef key) {
            this.directory = directory;
            this.layoutFileName = layoutXmlFile;
            if (layoutXmlFile != null && !layoutXmlFile.isEmpty()) {
                this.layoutInfo = new FrameParser(Globals.getInstance()).
                        parseFrameXml(directory + layoutFileName);
            }
            this.selected = selected;
            this.id = id;
            this.frameKey = key;
        }

        FrameData(FrameInfo frameInfo, String directory, String layoutXmlFile, boolean selected, long id, CollageFrameTemplate.FrameRef key) {
            this.directory = directory;
            this.layoutFileName = layoutXmlFile;
            this.layoutInfo = frameInfo;
            this.selected = selected;
            this.id = id;
            this.frameKey = key;
        }

        public String getDirectory() {
            return directory;
        }

        public String getThumbnailPath() {
            return directory + layoutInfo.thumbImage;
        }

        public String getBorderPath() {
            return directory + layoutInfo.borderImage;
        }

        public String getImagePath() {
            return layoutInfo == null ? null : (directory + layoutInfo.watermarkImage);
        }

        /**
         * Returns the layout's guid, reading it from the layout file on first use and caching it
         * in layoutInfo.
         */
        public String getLayoutXml() {
            if (layoutInfo.guid != null) {
                return layoutInfo.guid;
            } else {
                FrameParser parser = new FrameParser(Globals.getInstance());
                layoutInfo.guid = parser.readGuid(directory + layoutFileName);
                return layoutInfo.guid;
            }
        }

        public long getFrameId() {
            return id;
        }

        public double getScale() {
            // The layout's version value serves as the frame's scale.
            return layoutInfo.version;
        }

        public void setLayoutInfo(FrameInfo info) {
            layoutInfo = info;
        }

        public FrameInfo getLayoutInfo() {
            return layoutInfo;
        }

        public void setSelected(boolean value) {
            selected = value;
        }

        /**
         * Base frames have no download sub path, so setSubPath below ignores its input.
         */
        public String getSubPath() {
            return "";
        }

        public void setSubPath(String inPath) {}

        public boolean isSelected() {
            return selected;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }

            return (object instanceof FrameData && this.getLayoutXml().equals(((FrameData) object).getLayoutXml()));
        }
    }
}

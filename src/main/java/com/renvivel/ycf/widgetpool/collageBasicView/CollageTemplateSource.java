/*
 * Builds an in-memory catalogue of collage templates, filed first by classic or modern type and
 * then by photo count from 1 to MAX_FRAMES. getInstance creates it once and calls reload. reload
 * empties both catalogues, then parses each bundled asset folder into randomTemplates and each
 * database-listed download into regularTemplates, both through createItem. Lookups, deletion and
 * badge updates walk these same lists under the instance lock. deleteTemplate also removes the
 * database row and the folder on disk, so the lists stay in step with storage.
 */
package com.renvivel.ycf.widgetpool.collageBasicView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser.Collage;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.Map;

/**
 * The collage templates, by type and by the number of photos they take (1 to 6). Regular
 * templates are the downloaded ones, listed in the template database; the user may delete them.
 * Random templates are bundled in the assets under collage/, one folder per template holding its
 * XML and thumbnails; they cannot be deleted.
 */
public class CollageTemplateSource
{
    /**
     * Set from the parsed template's type value: "classic" in any letter case gives CLASSIC, and
     * any other or missing value gives MODERN.
     */
    public enum ItemType
    {
        CLASSIC, MODERN
    }

    /**
     * LANDSCAPE only when the template is strictly wider than tall, so a square template counts as
     * PORTRAIT.
     */
    public enum ItemDirection
    {
        PORTRAIT, LANDSCAPE
    }

    public static class TemplateItem
    {
        /**
         * The database id of a downloaded template; bundled templates get -1, -2 and so on, in
         * sorted folder order.
         */
        public long tid;
        public ItemType itemType;
        public ItemDirection direction;
        /** The template's folder, ending with a slash; assets folders start with assets://. */
        public String folderPath;
        /**
         * The XML file name inside folderPath; templateName is this name less its last four
         * characters, and both loaders pick names ending in .xml.
         */
        public String templateFile;
        public String templateName;
        public String thumbnailName;
        public String largeThumbnailName;
        public String previewName;
        /** Identifies the template's file: folderPath + templateFile. */
        public String templateKey;
        public int frameCount;
        /**
         * Starts true only for a non-negative tid, so bundled templates start without the badge;
         * setNew changes it afterwards for downloaded ones.
         */
        public boolean isNew;
    }

    /**
     * Upper bound of the photo counts; createItem drops templates with more dynamic images, so
     * every stored item has a list to go into.
     */
    public static final int MAX_FRAMES = 6;
    private static final String ASSET_ROOT = "collage";
    private static final String ASSET_PREFIX = "assets://";

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static CollageTemplateSource instance;

    /**
     * Downloaded templates: for each ItemType, a map from photo count (1 to MAX_FRAMES) to a list,
     * in the order the database query returns them. Each reload puts new lists in place, so a list
     * fetched before a reload is no longer updated.
     */
    public final Map<ItemType, HashMap<Integer, List<TemplateItem>>> regularTemplates = new EnumMap<>(ItemType.class);
    /**
     * Bundled templates, in the same layout as regularTemplates, ordered by sorted asset folder
     * name.
     */
    public final Map<ItemType, HashMap<Integer, List<TemplateItem>>> randomTemplates = new EnumMap<>(ItemType.class);

    public static synchronized CollageTemplateSource getInstance()
    {
        // The first caller builds and loads the catalogue; because the method is synchronized, two
        // threads cannot build two instances.
        if (instance == null) {
            instance = new CollageTemplateSource();
            instance.reload();
        }
        return instance;
    }

    private CollageTemplateSource()
    {
        clear();
    }

    /**
     * Puts a fresh set of empty lists for every type, so every count from 1 to MAX_FRAMES has a
     * non-null list and adding never needs a null check.
     */
    private void clear()
    {
        for (ItemType type : ItemType.values()) {
            regularTemplates.put(type, emptyLists());
            randomTemplates.put(type, emptyLists());
        }
    }

    private static HashMap<Integer, List<TemplateItem>> emptyLists()
    {
        HashMap<Integer, List<TemplateItem>> byCount = new HashMap<>();
        for (int i = 1; i <= MAX_FRAMES; i++) {
            byCount.put(i, new ArrayList<TemplateItem>());
        }
        return byCount;
    }

    /** Reads the bundled and the downloaded templates again. */
    public synchronized void reload()
    {
        // Clearing first makes a reload replace the lists rather than append to them, so calling
        // it twice does not list a template twice.
        clear();
        CollageTemplateParser parser = new CollageTemplateParser(Globals.getInstance());
        loadAssets(parser);
        loadDownloaded(parser);
    }

    private void loadAssets(CollageTemplateParser parser)
    {
        // Sorted and deduplicated, so bundled templates are read in name order and each folder
        // only once.
        TreeSet<String> folders = new TreeSet<>();
        try {
            String[] names = Globals.getInstance().getAssets().list(ASSET_ROOT);
            // One folder per template; a listing that names the files inside gives each folder once.
            for (String name : names == null ? new String[0] : names) {
                // A name "heart" or "heart/heart.xml" keeps "heart".
                folders.add(name.split("/")[0]);
            }
        } catch (IOException e) {
            // If the asset listing fails, no bundled template is loaded, and the downloaded ones
            // still load.
            return;
        }
        long tid = -1;
        for (String folder : folders) {
            String folderPath = ASSET_PREFIX + ASSET_ROOT + "/" + folder + "/";
            TemplateItem item = createItem(parser, folderPath, folder + ".xml", tid--);
            if (item != null) {
                // createItem only returns counts from 1 to MAX_FRAMES, so this lookup always finds
                // a list.
                randomTemplates.get(item.itemType).get(item.frameCount).add(item);
            }
        }
    }

    private void loadDownloaded(CollageTemplateParser parser)
    {
        TemplateFileInfoDao dao = MoreDatabaseProvider.getTemplateFileInfoDao();
        // Queries each collage type with each layout in OrderType.New order. An item is still
        // filed by the type parsed from its XML, not by the query's type.
        for (CollageType collageType : new CollageType[]{CollageType.CLASSIC, CollageType.MODERN}) {
            for (CollageLayoutType layout : CollageLayoutType.values()) {
                TemplateQuery query = new TemplateQuery(OrderType.New, CategoryType.COLLAGES, collageType, layout);
                // The count is read once before the loop, and records that come back null are
                // skipped.
                for (int i = 0, count = dao.count(query); i < count; i++) {
                    TemplateRecord record = dao.getByIndex(query, i);
                    if (record == null) {
                        continue;
                    }
                    String folderPath = record.getFolderPath();
                    String templateFile = findTemplateFile(folderPath);
                    // A folder with no .xml file is skipped.
                    if (templateFile == null) {
                        continue;
                    }
                    // A trailing slash is added when missing, so that templateKey (folderPath plus
                    // file name) forms a path.
                    TemplateItem item = createItem(parser, folderPath.endsWith("/") ? folderPath : folderPath + "/", templateFile, record.getTid());
                    if (item != null) {
                        regularTemplates.get(item.itemType).get(item.frameCount).add(item);
                    }
                }
            }
        }
    }

    /** The XML of a downloaded template: the file itself, or the first .xml of its folder. */
    private static String findTemplateFile(String folderPath)
    {
        // A path that is a regular file, or a folder that cannot be listed, yields null and the
        // template is skipped.
        File folder = new File(folderPath);
        if (folder.isFile()) {
            return null;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return null;
        }
        // Sorting makes the pick stable: with a.xml and b.xml in the folder, a.xml is taken each
        // time.
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().endsWith(".xml")) {
                return file.getName();
            }
        }
        return null;
    }

    /** Parses the template; null when it cannot be read or takes no photo or too many. Its dynamic images are the photo frames. */
    private static TemplateItem createItem(CollageTemplateParser parser, String folderPath, String templateFile, long tid)
    {
        Collage collage = parser.loadTemplate(folderPath, templateFile);
        if (collage == null) {
            Log.w("CollageTemplateSource", "Cannot read template " + folderPath + templateFile);
            return null;
        }
        // Frames are the images whose type is dynamic; images with no type are not counted.
        int frames = 0;
        if (collage.images != null) {
            for (Collage.Image image : collage.images) {
                if (image.type != null && image.type.isDynamic()) {
                    frames++;
                }
            }
        }
        // Zero frames, or more than MAX_FRAMES, rejects the template; for example, a template with
        // seven dynamic images is not listed.
        if (frames < 1 || frames > MAX_FRAMES) {
            return null;
        }
        TemplateItem item = new TemplateItem();
        item.tid = tid;
        item.itemType = collage.type != null && "classic".equalsIgnoreCase(collage.type.value) ? ItemType.CLASSIC : ItemType.MODERN;
        item.direction = collage.getWidth() > collage.getHeight() ? ItemDirection.LANDSCAPE : ItemDirection.PORTRAIT;
        item.folderPath = folderPath;
        item.templateFile = templateFile;
        // "heart.xml" becomes "heart".
        item.templateName = templateFile.substring(0, templateFile.length() - ".xml".length());
        item.thumbnailName = collage.thumbImageTiny != null ? collage.thumbImageTiny.value : null;
        // Without a large thumbnail the tiny one is used, and the preview always shows the same
        // image as the large thumbnail.
        item.largeThumbnailName = collage.thumbImage != null ? collage.thumbImage.value : item.thumbnailName;
        item.previewName = item.largeThumbnailName;
        item.templateKey = folderPath + templateFile;
        item.frameCount = frames;
        item.isNew = tid >= 0;
        return item;
    }

    /**
     * Searches downloaded templates before bundled ones and returns the first item whose key
     * matches, or null when none does.
     */
    private TemplateItem find(String templateKey)
    {
        for (Map<ItemType, HashMap<Integer, List<TemplateItem>>> templates : Arrays.asList(regularTemplates, randomTemplates)) {
            for (HashMap<Integer, List<TemplateItem>> byCount : templates.values()) {
                for (List<TemplateItem> items : byCount.values()) {
                    for (TemplateItem item : items) {
                        if (item.templateKey.equals(templateKey)) {
                            return item;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** True when the template is listed and its file can still be read. */
    public synchronized boolean isTemplateReady(String templateKey)
    {
        TemplateItem item = templateKey == null ? null : find(templateKey);
        if (item == null) {
            return false;
        }
        // A null key gives false without a search. Bundled templates count as ready once listed. A
        // downloaded one also needs its XML still on disk, so a folder removed outside
        // deleteTemplate reads as not ready.
        return item.folderPath.startsWith(ASSET_PREFIX) || new File(item.folderPath, item.templateFile).isFile();
    }

    public synchronized boolean hasDeletableTemplates(int frameCount)
    {
        for (ItemType type : ItemType.values()) {
            // A count outside 1 to MAX_FRAMES has no list, so it gives false rather than failing.
            List<TemplateItem> items = regularTemplates.get(type).get(frameCount);
            if (items != null && !items.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** True while any downloaded template is left. */
    public synchronized boolean isValid()
    {
        // Checks each photo count through hasDeletableTemplates; bundled templates are never
        // counted.
        for (int count = 1; count <= MAX_FRAMES; count++) {
            if (hasDeletableTemplates(count)) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the index-th downloaded template of that type and photo count, from the list, the database and the disk. */
    public synchronized void deleteTemplate(ItemType type, int frameCount, int index)
    {
        List<TemplateItem> items = regularTemplates.get(type).get(frameCount);
        // An index out of range, or a count with no list, leaves everything unchanged.
        if (items == null || index < 0 || index >= items.size()) {
            return;
        }
        // Removed from the list first, then its database row by tid, then its whole folder on
        // disk.
        TemplateItem item = items.remove(index);
        MoreDatabaseProvider.getTemplateFileInfoDao().delete(item.tid);
        FileUtils2.delete(new File(item.folderPath));
    }

    /** Sets or clears the "new" badge of the template with this id. */
    public synchronized void setNew(long tid, boolean isNew)
    {
        // Only downloaded templates are searched, and every item with this tid is updated, not
        // only the first.
        for (HashMap<Integer, List<TemplateItem>> byCount : regularTemplates.values()) {
            for (List<TemplateItem> items : byCount.values()) {
                for (TemplateItem item : items) {
                    if (item.tid == tid) {
                        item.isNew = isNew;
                    }
                }
            }
        }
    }
}

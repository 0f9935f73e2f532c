/*
 * Supplies scene templates from two sources and keeps one shared instance of itself. Built-in
 * scenes come from asset folders copied under the app files directory plus an XML catalog; they
 * are loaded once at construction into a cached list that getTemplates exposes read-only.
 * reloadDownloadedTemplates rebuilds the public templates list from the template database, tagging
 * each entry with its record id and favorite flag. Both loading paths set the loader's font path
 * before parsing and empty the loader's global template list afterwards.
 */
package com.renvivel.ycf.widgetpool.sceneBasicView;

import android.os.Environment;

import com.torletro.roma.entity.Template;
import com.torletro.roma.loader.TemplateLoader;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.UnzippedImageChefMetadata;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadTemplateTask;
import com.renvivel.ycf.kernelctrl.networkmanager.download.FontDownloadTask;
import com.pf.common.utility.AssetCopier;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SceneTemplateSource {

    private static final String rootPath = Globals.getFilesDirPath();
    private static final String sceneDir = rootPath + "/" + "scene";
    /**
     * Subfolders of sceneDir that loadTemplates reads, in this order; a null result from
     * loadDirectory for a folder is skipped.
     */
    private static final List<String> sceneFolderNames = new ImmutableList.Builder<String>()
        .add("aviator_sunglasses")
        .add("eiffel_tower_photo")
        .add("venice_vacation_photo")
        .add("cafe_travel_camera")
        .add("fashion_cover")
        .add("love_lock").build();

    /**
     * One list entry: id is the database record id, or -1 for built-in scenes, and score holds the
     * template's version, which isWithinLimit compares with the loader's format version.
     */
    public static class SceneTemplateItem {

        public long id;
        public double score;
        public Template template;
        public boolean selected;

        public SceneTemplateItem(long id, double score, boolean selected, Template template) {
            this.id = id;
            this.selected = selected;
            this.score = score;
            this.template = template;
        }
    }

    /**
     * Downloaded scenes, rebuilt by reloadDownloadedTemplates and shrunk by removeItem; callers
     * can read and change it directly.
     */
    public List<SceneTemplateItem> templates = new ArrayList<>();
    private List<SceneTemplateItem> cachedTemplates = new ArrayList<>();

    private TemplateFileInfoDao contentStore;
    private TemplateMetadataDao favoriteStore;

    /**
     * Makes up to retryTime + 1 attempts, e.g. retryTime 2 allows three tries, and a negative
     * value makes none and returns false. Each attempt deletes the whole scene folder before
     * copying, so a partial earlier copy is not mixed with the new one. Returns true as soon as
     * one attempt finishes without throwing, false once all have failed.
     */
    public static boolean copySceneAssets(final int retryTime) {
        boolean success = false;

        for (int i = 0; i <= retryTime; ++i) {
            try {
                success = true;

                FileUtils2.delete(new File(sceneDir));
                AssetCopier.copyAssets(Globals.getInstance(), "scene", new File(rootPath));
            } catch (final Throwable e) {
                success = false;
                Log.warn("SceneTemplateSource", "copyTemplateToExternalStorage", e);
                continue;
            }

            if (success) {
                break;
            }
        }

        return success;
    }

    /**
     * Private so the only instance comes from SingletonHolder; the built-in scenes are read here,
     * on the first getInstance.
     */
    private SceneTemplateSource() {
        contentStore = MoreDatabaseProvider.getTemplateFileInfoDao();
        favoriteStore = MoreDatabaseProvider.getTemplateMetadataDao();
        loadTemplates();
    }

    private void loadTemplates(){
        // Set before any template is parsed so templates resolve fonts from this folder; a null or
        // empty path leaves the loader's base path unchanged.
        final String templateFontPath = FontDownloadTask.getFontsFolderPath((FontCache.FontRequest) null);
        if (null != templateFontPath && !templateFontPath.isEmpty()) {
            TemplateLoader.setBasePath(templateFontPath);
            Log.debug("BC_LOG", "setExternalFontPath : " + templateFontPath);
        }
        List<Template> tempTemplates = new ArrayList<>();
        for (int i = 0; i < sceneFolderNames.size(); i++) {
            String sceneFolderPath = sceneDir + "/" + sceneFolderNames.get(i) + "/";
            ArrayList<Template> templates = TemplateLoader.loadDirectory(Globals.getInstance(), sceneFolderPath, null);
            if (templates != null) {
                tempTemplates.addAll(templates);
            }
        }

        tempTemplates.addAll(TemplateLoader.loadTemplates(Globals.getInstance(), Globals.getInstance().getResources().getXml(com.renvivel.ycf.R.xml.catalogcustom)));
        List<SceneTemplateItem> sceneTemplates = new ArrayList<>();
        for (int i = 0; i < tempTemplates.size(); ++i) {
            // Built-in items get id -1 because they have no database record, and they start
            // unselected.
            sceneTemplates.add(new SceneTemplateSource.SceneTemplateItem(-1L, tempTemplates.get(i).getVersion(), false, tempTemplates.get(i)));
        }

        // The loader's shared list is emptied so these templates live only in cachedTemplates. The
        // cache is cleared and refilled rather than replaced, so views already returned by
        // getTemplates show the new contents.
        clearTemplateCache();
        cachedTemplates.clear();
        cachedTemplates.addAll(sceneTemplates);
    }

    /**
     * Empties the list returned by TemplateLoader.getAllTemplates in place.
     */
    private void clearTemplateCache() {
        List<Template> tmpTemplateCache = TemplateLoader.getAllTemplates();
        tmpTemplateCache.clear();
    }

    public static SceneTemplateSource getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * In debug mode every call reloads from disk, picking up changes in the scene folders;
     * otherwise the list built at construction is returned.
     */
    public List<SceneTemplateItem> getTemplates() {

        if (NetworkManager.isDebugMode() ) {
               loadTemplates();
        }

        return Collections.unmodifiableList(cachedTemplates);
    }


    /**
     * Rebuilds templates from IMAGECHEFS records ordered by download. Each record's metadata
     * points to an unzipped folder that may yield several templates, and all of them share the
     * record's tid and favorite flag, so removeItem on any one deletes that shared record. In
     * debug mode test content is imported first so it appears in the same pass.
     */
    public void reloadDownloadedTemplates() {

        if (NetworkManager.isDebugMode())
            generateTestContent();

        templates.clear();
        TemplateQuery query = new TemplateQuery(OrderType.Download, CategoryType.IMAGECHEFS);
        for (int i = 0; i < contentStore.count(query); ++i) {
            int index = i;
            TemplateRecord record = contentStore.getByIndex(query, index);
            UnzippedImageChefMetadata metadata = (UnzippedImageChefMetadata) record.getMetadata();

            long tid = record.getTid();
            final String templateFontPath = FontDownloadTask.getFontsFolderPath((FontCache.FontRequest) null);
            if (null != templateFontPath && !templateFontPath.isEmpty()) {
                TemplateLoader.setBasePath(templateFontPath);
                Log.debug("BC_LOG", "setExternalFontPath : " + templateFontPath);
            }
            ArrayList<Template> tmpTemplates = TemplateLoader.loadDirectory(Globals.getInstance(), metadata.getFile().getAbsolutePath() + File.separator, null);
            for (int j = 0; tmpTemplates != null && j < tmpTemplates.size(); ++j) {
                SceneTemplateSource.SceneTemplateItem item =  new SceneTemplateSource.SceneTemplateItem(tid, tmpTemplates.get(j).getVersion(), isFavorite(tid), tmpTemplates.get(j));
                templates.add(item);
            }
        }

        clearTemplateCache();
    }

    /**
     * A missing record counts as not favorite; otherwise the record's isNew flag is the answer.
     */
    public boolean isFavorite(long tid) {
        StickerRecord record = favoriteStore.queryByTemplateId(tid);
        return record != null ? record.isNew() : false;
    }

    /**
     * True when the version does not exceed the loader's format version, e.g. a score of 3.0
     * against a format of 2.0 gives false.
     */
    public boolean isWithinLimit(double score){
        return score <=  TemplateLoader.getFormatVersion();
    }

    /**
     * Writes only when a record exists and its flag differs, so repeating a call with the same
     * value writes nothing.
     */
    public void setFavorite(long tid, boolean isFavorite) {
        StickerRecord record = favoriteStore.queryByTemplateId(tid);
        if (record != null && record.isNew() != isFavorite) {
            favoriteStore.updateIsNew(record, isFavorite);
        }
    }

    /**
     * Positions at or past the end are ignored. The item leaves the list first, then its record is
     * deleted by id.
     */
    public void removeItem(int position) {
        if (templates.isEmpty() || position >= templates.size()) {
            return;
        }

        SceneTemplateSource.SceneTemplateItem item = templates.get(position);

        if (item != null) {
            templates.remove(position);
            contentStore.delete(item.id);        }
    }

    public boolean hasItems() {
        return templates.size() > 0;
    }

    /**
     * Imports each file in a folder on external storage as if it had been downloaded. New tids
     * continue from the last id returned by getAllIds, e.g. ids ending in 7 give 8, 9 and so on,
     * and with no ids the first file gets 1. A failure on one file is logged and the loop moves on
     * to the next.
     */
    public void generateTestContent() {
        ArrayList<Long> ids = (ArrayList<Long>) contentStore.getAllIds();
        Long key = ids.size() > 0 ? ids.get(ids.size() - 1) : 0;

        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplevendor/ypf/scene/";
        File folder = new File(folderPath);
        if (folder.exists()) {
            for (File file : folder.listFiles()) {
                JSONObject object = new JSONObject();
                try {
                    object.put("tid", ++key);
                    object.put("guid", "testGUID");
                    object.put("type", CategoryType.IMAGECHEFS.name());
                    object.put("name", file.getName());
                    object.put("thumbnail", "THUMBNAIL_URL");
                    object.put("downloadurl", "DOWNLOAD_URL");
                    object.put("downloadchecksum", "DOWNLOAD_CHECKSUM");
                    final StickerRecord sticker = new StickerRecord(object);
                    DownloadTemplateTask.processDownloadedFile(sticker, file );
                } catch (Exception e) {
                    String label = "[FrameCtrl] generateTestContent()";
                    String text = "occur an error: " + e.toString();
                    Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(
                            label,
                            text
                    )));
                }
             }
        }
    }


    /**
     * Holder idiom: the instance is created when getInstance first touches this class, and JVM
     * class initialisation makes that happen once.
     */
    private static class SingletonHolder {
        private static final SceneTemplateSource instance = new SceneTemplateSource();
    }

}

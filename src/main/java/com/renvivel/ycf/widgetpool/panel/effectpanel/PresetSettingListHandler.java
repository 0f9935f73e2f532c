package com.renvivel.ycf.widgetpool.panel.effectpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.UnzippedEffectMetadata;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadTemplateTask;
import com.renvivel.ycf.utility.StringLocalizer;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
Handler for the list of develop setting for preset.
*/

@SuppressLint("UseSparseArrays")
public class PresetSettingListHandler
{

    /**
     * One grid entry. presetId is 0 for the sample, the 1-based index within the filter for
     * presets, and the template id for downloads. setting is null for the sample at position 0.
     */
    public class PresetItem
    {
        public String photoPath = null;
        public TemplateRecord presetFile = null;

        public EffectSettingParser.ParsedEffect setting = null;
        public EffectImageAdapter.PresetGridItemType itemType = null;
        public long presetId = 0;
        public UnzippedEffectMetadata metadata = null;
    }
    private Map<Integer, EffectSettingParser.ParsedEffect> presetSettingMap;
    private Map<Long, EffectSettingParser.ParsedEffect> downloadSettingMap;

    /**
     * Parallel per-mode lists whose outer index is the filter and inner index the grid position.
     * They are null until buildItemLists runs and again after clearItemLists.
     */
    private ArrayList<List<PresetItem>> allItemLists = null;
    private ArrayList<List<PresetItem>> foregroundItemLists = null;
    private ArrayList<List<PresetItem>> backgroundItemLists = null;

    /**
     * The same query drives the build loop and every count, so downloadCount and the listed
     * downloads refer to the same record set.
     */
    private final TemplateQuery downloadQuery = new TemplateQuery(OrderType.Download, CategoryType.EFFECTS);

    private DevelopSetting.EffectMode effectMode = DevelopSetting.EffectMode.ALL;

    private TemplateFileInfoDao effectDatabase = MoreDatabaseProvider.getTemplateFileInfoDao();
    private TemplateMetadataDao presetRecordStore = MoreDatabaseProvider.getTemplateMetadataDao();

    /**
     * Static, so it is shared by every instance. Each constructor and hasCountChanged overwrite
     * it, and deletePresetFile decrements it.
     */
    static int downloadCount = 0;



    public PresetSettingListHandler(Context context)
    {
        // Extra records are generated only when the network reports as available.
        if (NetworkManager.isNetworkAvailable())
        {
            generateTestContent();
        }

        // Counted after generateTestContent runs, so any records it adds are already included in
        // the baseline.
        downloadCount = effectDatabase.count(downloadQuery);
    }


    /**
     * Inner lists are emptied as well as dropped, so any reference to them held elsewhere also
     * sees them empty.
     */
    private void clearItemLists()
    {
        if (allItemLists != null)
        {
            for (List<PresetItem> list : allItemLists)
            {
                if (list != null)
                {
                    list.clear();
                }

            }
            allItemLists.clear();
            allItemLists = null;
        }

        if (foregroundItemLists != null)
        {
            for (List<PresetItem> list : foregroundItemLists)
            {
                if (list != null)
                {
                    list.clear();
                }

            }
            foregroundItemLists.clear();
            foregroundItemLists = null;
        }

        if (backgroundItemLists != null)
        {
            for (List<PresetItem> list : backgroundItemLists)
            {
                if (list != null)
                {
                    list.clear();
                }

            }
            backgroundItemLists.clear();
            backgroundItemLists = null;
        }
    }


    /**
     * Build the list for develop setting.
     */
    public void buildItemLists()
    {

        clearItemLists();

        allItemLists = new ArrayList<>();
        foregroundItemLists = new ArrayList<>();
        backgroundItemLists = new ArrayList<>();

        /**
         * the first item in the list is sample image.
         * the others are effects.
         */
        final int filterCount = EffectUtility.getFilterCount(EffectUtility.EffectMode.Edit);
        for (int i = 0; i < filterCount; i++)
        {
            final List<PresetItem> allList, foreList, backList;
            // This one instance is shared by all three lists of the filter and always sits at
            // position 0, which every position-based getter treats as the original image.
            PresetItem sampleItem = new PresetItem();
            sampleItem.photoPath = EffectUtility.getSamplePhotoPath(i, /*sampleId*/0);
            sampleItem.itemType = EffectImageAdapter.PresetGridItemType.Sample;

            allList = new ArrayList<>();
            allList.add(sampleItem);
            foreList = new ArrayList<>();
            foreList.add(sampleItem);
            backList = new ArrayList<>();
            backList.add(sampleItem);

            // Downloaded effects go only into the first filter's lists, and ahead of its presets.
            // In filter 0, positions from 1 on therefore hold downloads first, and
            // isFirstDownloaded relies on this order.
            if (i == 0)
            {
                // load downloaded effect setting maps
                if (Globals.getInstance().effectsById == null)
                {
                    downloadSettingMap = new HashMap<>();
                } else
                {
                    // The global map is used by reference, so removals from Globals effectsById in
                    // deletePresetFile also drop entries seen through downloadSettingMap.
                    downloadSettingMap = Globals.getInstance().effectsById;

                    // The count is re-queried on every pass. Records the database returns as null,
                    // or that have no parsed setting in the map, get no grid item.
                    for (int j = 0; j < effectDatabase.count(downloadQuery); j++)
                    {
                        TemplateRecord fileInfo = effectDatabase.getByIndex(downloadQuery, j);
                        if (fileInfo == null || !downloadSettingMap.containsKey(fileInfo.getTid()))
                        {
                            continue;
                        }
                        PresetItem newItem = new PresetItem();
                        long id = fileInfo.getTid();
                        newItem.itemType = EffectImageAdapter.PresetGridItemType.Download;
                        newItem.presetId = id;
                        newItem.presetFile = effectDatabase.findById(newItem.presetId);
                        if (newItem.presetFile != null)
                        {
                            newItem.metadata = (UnzippedEffectMetadata) newItem.presetFile.getMetadata();
                            if (newItem.metadata != null)
                            {
                                newItem.photoPath = newItem.metadata.getFile().getAbsolutePath() + File.separator + "thumbnail.jpg";
                            }
                        }
                        newItem.setting = downloadSettingMap.get(id);

                        // An entry whose smartFocus is null is added to none of the three lists,
                        // while one entry can appear in several lists at once.
                        if (downloadSettingMap.get(id) != null && downloadSettingMap.get(id).smartFocus != null &&
                                downloadSettingMap.get(id).smartFocus.all)
                        {
                            allList.add(newItem);
                        }
                        if (downloadSettingMap.get(id) != null && downloadSettingMap.get(id).smartFocus != null &&
                                downloadSettingMap.get(id).smartFocus.foreground)
                        {
                            foreList.add(newItem);
                        }
                        if (downloadSettingMap.get(id) != null && downloadSettingMap.get(id).smartFocus != null &&
                                downloadSettingMap.get(id).smartFocus.background)
                        {
                            backList.add(newItem);
                        }

                    }
                }
            }



            presetSettingMap = Globals.getEffectMap(EffectUtility.EffectMode.Edit);


            if (presetSettingMap == null)
            {
                presetSettingMap = new HashMap<>();
            } else
            {
                final int filterNum = EffectUtility.getTotalPresetCount();
                // A size mismatch aborts the build with an exception, leaving the outer lists
                // holding only the filters built so far.
                if (presetSettingMap.size() != filterNum)
                    throw new IllegalArgumentException("Preset setting list length not mapping.");

                // The bound is inclusive, so count + 1 keys are probed. For a count of 3 in filter
                // 1 that is 101 to 104, and keys absent from the map are skipped by the null check
                // below. Keys follow i * 100 + j + 1, so filter 2 with j = 0 gives 201. The item
                // keeps only j + 1 as presetId, which repeats across filters.
                for (int j = 0; j <= EffectUtility.getPresetCount(EffectUtility.EffectMode.Edit, i); j++)
                {
                    // preset ids are grouped per filter in blocks of 100
                    int id = i * 100 + j + 1;

                    if (presetSettingMap.get(id) != null)
                    {
                        PresetItem sample = new PresetItem();

                        sample.photoPath = EffectUtility.getSamplePhotoPath(i, j + 1);
                        sample.setting = presetSettingMap.get(id);
                        sample.itemType = EffectImageAdapter.PresetGridItemType.Sample;
                        sample.presetId = j + 1;

                        if (presetSettingMap.get(id).smartFocus.all)
                        {
                            allList.add(sample);
                        }
                        if (presetSettingMap.get(id).smartFocus.foreground)
                        {
                            foreList.add(sample);
                        }
                        if (presetSettingMap.get(id).smartFocus.background)
                        {
                            backList.add(sample);
                        }
                    }

                }
            }
            allItemLists.add(allList);
            foregroundItemLists.add(foreList);
            backgroundItemLists.add(backList);
        }
    }



    /**
     * Set effect guide mode which controls what kind of setting the panel show.
     * @param mode the effect mode, such as ALL or FOREGROUND
     */
    public void setEffectMode(DevelopSetting.EffectMode mode)
    {
        effectMode = mode;
    }

    /**
     * Get the preset setting adapter list length according to the given mode.
     * @param listIndex index of the filter list
     * @return The list length for the given filter list
     */
    public int getItemCount(DevelopSetting.EffectMode mode, int listIndex)
    {
        // Uses the mode argument, not the stored effectMode. Any mode other than ALL or FOREGROUND
        // reads the background list, and an out-of-range listIndex throws
        // IndexOutOfBoundsException.
        if (allItemLists == null || foregroundItemLists == null || backgroundItemLists == null)
            throw new IllegalArgumentException("Preset setting list length not mapping when getListLen.");

        int len = 0;
        if (mode == DevelopSetting.EffectMode.ALL)
            len = allItemLists.get(listIndex).size();
        else if (mode == DevelopSetting.EffectMode.FOREGROUND)
            len = foregroundItemLists.get(listIndex).size();
        else
            len = backgroundItemLists.get(listIndex).size();

        return len;
    }

    private boolean hasValidLists()
    {
        // Only the first filter's lists are checked. An out-of-range filter or position still
        // throws from List.get in the callers.
        return (allItemLists != null && foregroundItemLists != null && backgroundItemLists != null &&
                allItemLists.size() >= 1 && allItemLists.get(0) != null &&
                foregroundItemLists.size() >= 1 && foregroundItemLists.get(0) != null &&
                backgroundItemLists.size() >= 1 && backgroundItemLists.get(0) != null);
    }

    /**
     * Check if the first effect after the sample in the first list is a download item.
     * @return true if the first effect is a download item
     */
    public Boolean isFirstDownloaded()
    {
        Boolean isDownload = false;

        if (!hasValidLists())
        {
            throw new IllegalArgumentException("Preset setting list length not mapping when _getSetting.");
        }

        if (effectMode == DevelopSetting.EffectMode.ALL)
        {
            List<PresetItem> list = allItemLists.get(0);
            // This needs at least two entries, the sample and one effect. Position 1 is checked
            // because position 0 is always the sample,
            // and only the first filter holds downloads.
            if (list.size() > 1 && list.get(1) != null &&
                    list.get(1).itemType == EffectImageAdapter.PresetGridItemType.Download)
                isDownload = true;
        }
        else if (effectMode == DevelopSetting.EffectMode.FOREGROUND)
        {
            List<PresetItem> list = foregroundItemLists.get(0);
            if (list.size() > 1 && list.get(1) != null &&
                    list.get(1).itemType == EffectImageAdapter.PresetGridItemType.Download)
                isDownload = true;
        }
        else
        {
            List<PresetItem> list = backgroundItemLists.get(0);
            if (list.size() > 1 && list.get(1) != null &&
                    list.get(1).itemType == EffectImageAdapter.PresetGridItemType.Download)
                isDownload = true;
        }

        return isDownload;
    }

    /**
     * Get the name of the setting considering current effect mode
     * @param listItem position of the filter
     * @param itemPos position of the item
     * @return The setting name, or empty string if position is not valid
     */
    public String getSettingName(int listItem, int itemPos)
    {
        // Position 0 is named from resources without touching the lists, so it works before
        // buildItemLists.
        if (itemPos == 0)
        {
            return Globals.getInstance().getString(R.string.common_original);
        }

        EffectSettingParser.ParsedEffect presetSetting =  findSetting(listItem, itemPos);
        String name = "";
        if (presetSetting != null)
        {
            name = StringLocalizer.getLocalizedName(presetSetting, false);
        }

        return name;
    }


    /**
     * Get the setting considering current effect mode
     * @param listItem position of the filter
     * @param itemPos position of the item
     * @return The develop setting at position, null if position is not valid
     */
    public DevelopSetting getSetting(int listItem, int itemPos)
    {

        // Position 0 always gets a fresh default setting. Other positions give null when the item
        // there has no setting.
        if (itemPos == 0)
            return DevelopSetting.createDefault();

        EffectSettingParser.ParsedEffect setting = findSetting(listItem, itemPos);
        DevelopSetting developSetting = null;
        if (setting != null)
            developSetting = setting.setting;

        return developSetting;
    }

    private EffectSettingParser.ParsedEffect findSetting(int listItem, int itemPos)
    {
        EffectSettingParser.ParsedEffect setting = null;

        // Position 0 has no parsed setting. The public callers answer it first with the default
        // setting, the "original" name, 0 or true.
        if (itemPos == 0)
        {
            return null;
        }

        if (!hasValidLists())
        {
            throw new IllegalArgumentException("Preset setting list length not mapping when _getSetting.");
        }

        if (effectMode == DevelopSetting.EffectMode.ALL)
        {
            // A position past the end of the list throws IndexOutOfBoundsException from List.get
            // rather than giving null.
            setting = allItemLists.get(listItem).get(itemPos) == null ? null : allItemLists.get(listItem).get(itemPos).setting;
        }else if (effectMode == DevelopSetting.EffectMode.FOREGROUND)
        {
            if (foregroundItemLists.get(listItem).get(itemPos) == null)
                setting = null;
            else
                setting = foregroundItemLists.get(listItem).get(itemPos).setting;
        }else {
            if (backgroundItemLists.get(listItem).get(itemPos) == null)
                setting = null;
            else
                setting = backgroundItemLists.get(listItem).get(itemPos).setting;
        }

        return setting;
    }

    /**
     * Matches on both presetId and itemType because the id spaces overlap: a preset's presetId is
     * its 1-based position within its filter, while a download's presetId is its template id. A
     * preset 3 and a download with tid 3 must stay distinct. The first match in the current mode's
     * list wins.
     */
    private EffectSettingParser.ParsedEffect findSettingByInfo(EffectImageAdapter.ItemInfo itemInfo, int listItem)
    {
        EffectSettingParser.ParsedEffect setting = null;

        if (itemInfo == null)
        {
            return null;
        }

        if (!hasValidLists())
        {
            throw new IllegalArgumentException("Preset setting list length not mapping when _getSetting.");
        }

        if (effectMode == DevelopSetting.EffectMode.ALL)
        {

            for (int i = 0; i < allItemLists.get(listItem).size(); i++)
            {
                PresetItem item = allItemLists.get(listItem).get(i);

                if (item == null)
                    continue;

                if (item.presetId == itemInfo.id && item.itemType == itemInfo.type)
                {
                    setting = allItemLists.get(listItem).get(i).setting;
                    break;
                }
            }
        }else if (effectMode == DevelopSetting.EffectMode.FOREGROUND)
        {
            for (int i = 0; i < foregroundItemLists.get(listItem).size(); i++)
            {
                PresetItem item = foregroundItemLists.get(listItem).get(i);
                if (item == null)
                    continue;

                if (item.presetId == itemInfo.id && item.itemType == itemInfo.type)
                {
                    setting = foregroundItemLists.get(listItem).get(i).setting;
                    break;
                }
            }

        }else {

            for (int i = 0; i < backgroundItemLists.get(listItem).size(); i++)
            {
                PresetItem item = backgroundItemLists.get(listItem).get(i);
                if (item == null)
                    continue;

                if (item.presetId == itemInfo.id && item.itemType == itemInfo.type)
                {
                    setting = backgroundItemLists.get(listItem).get(i).setting;
                    break;
                }
            }
        }

        return setting;
    }


    /**
     * Get the setting key considering current effect mode.
     * @param itemInfo current ItemInfo
     * @param listItem position of the filter
     * @return Setting key, or empty string if itemInfo is invalid
     */
    public String getSettingKey(EffectImageAdapter.ItemInfo itemInfo, int listItem)
    {
        EffectSettingParser.ParsedEffect setting = findSettingByInfo(itemInfo, listItem);
        // Empty string when itemInfo is null or nothing in the current mode's list matches.
        return (setting != null ? setting.guid : "");
    }


    /**
     * Get the setting value considering current effect mode.
     * @param listItem position of the filter
     * @param itemPos position of the item
     * @return Setting value, or 0 if position is invalid
     */
    public Float getSettingValue(int listItem, int itemPos)
    {
        // The value returned is the setting's version field. It is 0 for position 0 or when the
        // item has no setting.
        Float settingValue = 0.0f;

        EffectSettingParser.ParsedEffect setting = findSetting(listItem, itemPos);

        if (setting != null)
        {
            settingValue = setting.version;
        }
        else
        {
            return settingValue;
        }

        return settingValue;
    }


    /**
     * Get the formatted name considering current effect mode and version
     * @param itemInfo current ItemInfo
     * @param addVersion boolean to add version or not
     * @param listItem position of the filter
     * @return Formatted name, or empty string if itemInfo is invalid
     */
    public String getFormattedName(EffectImageAdapter.ItemInfo itemInfo, boolean addVersion, int listItem)
    {
        String formattedName = "";
        EffectSettingParser.ParsedEffect setting = findSettingByInfo(itemInfo, listItem);
        if (setting != null)
        {
            formattedName = StringLocalizer.getLocalizedName(setting, addVersion);
        }
        else
        {
            return formattedName;
        }


        return formattedName;
    }


    /**
     * Get photo path considering current effect mode.
     * @param listItem position of the filter
     * @param itemPos position of the item
     * @return The photo file as string, or null if position is invalid
     */
    public String getPhotoPath(int listItem, int itemPos)
    {
        String path = null;

        Log.info("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("PresetSettingListHandler", " id = " + String.valueOf(itemPos))));
        // Position 0 is answered before the list check, so the sample path is available even
        // before buildItemLists runs.
        if (itemPos == 0)
        {
            return EffectUtility.getSamplePhotoPath(listItem, 0);
        }

        if (!hasValidLists())
        {
            throw new IllegalArgumentException("Preset setting list length not mapping when getPresetPhotoPath.");
        }

        if (effectMode == DevelopSetting.EffectMode.ALL)
        {
            path = allItemLists.get(listItem).get(itemPos) == null ? null : allItemLists.get(listItem).get(itemPos).photoPath;
        }else if (effectMode == DevelopSetting.EffectMode.FOREGROUND)
        {
            if (foregroundItemLists.get(listItem).get(itemPos) == null)
                path = null;
            else
                path = foregroundItemLists.get(listItem).get(itemPos).photoPath;
        }else {
            if (backgroundItemLists.get(listItem).get(itemPos) == null)
                path = null;
            else
                path = backgroundItemLists.get(listItem).get(itemPos).photoPath;
        }

        return path;
    }

    /**
     * Check if there is a valid develop setting at the position.
     * @param listItem position of the filter
     * @param itemPos position of the item
     * @return true if there is a valid develop setting
     */
    public boolean hasSetting(int listItem, int itemPos)
    {
        // Position 0 counts as having a setting, even though findSetting gives null for it.
        if (itemPos == 0)
            return true;
        return (findSetting(listItem, itemPos) != null);
    }

    /**
     * Get the preset ItemInfo in the grid.
     * @param listItem position of the filter
     * @param itemPos position of the item in the grid
     * @return the ItemInfo in the grid, a sample ItemInfo with id 0 if there is no item at the position
     */
    public EffectImageAdapter.ItemInfo getPresetInfo(int listItem, int itemPos)
    {
        if (!hasValidLists())
        {
            throw new IllegalArgumentException("Preset setting list length not mapping when getPresetInfo.");
        }

        // No position-0 shortcut is needed here, since the sample item there already carries type
        // Sample and presetId 0, matching these defaults.
        EffectImageAdapter.ItemInfo info = new EffectImageAdapter.ItemInfo();
        info.type = EffectImageAdapter.PresetGridItemType.Sample;
        info.id = 0L;

        PresetItem item = null;

        if (effectMode == DevelopSetting.EffectMode.ALL)
        {
            item = allItemLists.get(listItem).get(itemPos) == null ? null : allItemLists.get(listItem).get(itemPos);
        }else if (effectMode == DevelopSetting.EffectMode.FOREGROUND)
        {
            item = foregroundItemLists.get(listItem).get(itemPos) == null ? null : foregroundItemLists.get(listItem).get(itemPos);
        }else {
            item = backgroundItemLists.get(listItem).get(itemPos) == null ? null : backgroundItemLists.get(listItem).get(itemPos);
        }

        if (item != null)
        {
            info.type = item.itemType;
            info.id = item.presetId;
        }

        return info;
    }


    /**
     * Check if the setting at the position is a new item or not
     * @param listItem position of the filter
     * @param itemPos position of the item
     * @return true if the item is a downloaded item marked as new
     */
    public boolean isNewItem(int listItem, int itemPos)
    {
        if (!hasValidLists())
        {
            throw new IllegalArgumentException("Preset setting list length not mapping when isNew.");
        }

        boolean isNew = false;

        if (itemPos == 0)
            return false;

        PresetItem item = null;

        if (effectMode == DevelopSetting.EffectMode.ALL)
        {
            item = allItemLists.get(listItem).get(itemPos);
        }else if (effectMode == DevelopSetting.EffectMode.FOREGROUND)
        {
            item = foregroundItemLists.get(listItem).get(itemPos);
        }else {
            item = backgroundItemLists.get(listItem).get(itemPos);
        }

        if (item != null)
        {
            if (item.itemType == EffectImageAdapter.PresetGridItemType.Download)
            {
                // Only downloads have a new flag, and it is looked up by presetId, which for
                // downloads is the template id.
                StickerRecord stickerRecord = presetRecordStore.queryByTemplateId(item.presetId);
                if (stickerRecord != null)
                {
                    isNew = stickerRecord.isNew();
                }
            }
        }

        return isNew;
    }

    public void setNewItem(int listItem, int itemPos, boolean isNew)
    {

        if (!hasValidLists())
        {
            throw new IllegalArgumentException("Preset setting list length not mapping when isNew.");
        }
        if (itemPos == 0)
            return;

        PresetItem item = null;

        if (effectMode == DevelopSetting.EffectMode.ALL)
        {
            item = allItemLists.get(listItem).get(itemPos);
        }else if (effectMode == DevelopSetting.EffectMode.FOREGROUND)
        {
            item = foregroundItemLists.get(listItem).get(itemPos);
        }else {
            item = backgroundItemLists.get(listItem).get(itemPos);
        }

        if (item != null)
        {
            if (item.itemType == EffectImageAdapter.PresetGridItemType.Download)
            {
                StickerRecord stickerRecord = presetRecordStore.queryByTemplateId(item.presetId);
                // Writes only when the stored flag differs, so repeated calls with the same value
                // cause no database update.
                if (stickerRecord != null && stickerRecord.isNew() != isNew)
                    presetRecordStore.updateIsNew(stickerRecord, isNew);
            }
        }
    }


    /**
     * Delete the preset file if it is in the database. Remove relevant data from the list.
     * @param listItem position of the filter
     * @param itemPos position of the item
     */
    public void deletePresetFile(int listItem, int itemPos)
    {
        if (!hasValidLists())
        {
            throw new IllegalArgumentException("Preset setting list length not mapping when deletePresetFile.");
        }

        // Position 0 is the sample image and is never removed.
        if (itemPos == 0)
            return;

        PresetItem item = null;

        if (effectMode == DevelopSetting.EffectMode.ALL)
        {
            item = allItemLists.get(listItem).get(itemPos);
        }else if (effectMode == DevelopSetting.EffectMode.FOREGROUND)
        {
            item = foregroundItemLists.get(listItem).get(itemPos);
        }else {
            item = backgroundItemLists.get(listItem).get(itemPos);
        }

        // clear relevant data from the list
        if (allItemLists.get(listItem).contains(item))
            allItemLists.get(listItem).remove(item);
        if (foregroundItemLists.get(listItem).contains(item))
            foregroundItemLists.get(listItem).remove(item);
        if (backgroundItemLists.get(listItem).contains(item))
            backgroundItemLists.get(listItem).remove(item);

        // Only download items are removed from the database and the global map. A preset removed
        // above is gone from the lists only until the next buildItemLists.
        if (item != null)
        {
            if (item.itemType == EffectImageAdapter.PresetGridItemType.Download)
            {
                // delete from the database
                if (item.presetFile != null)
                {
                    effectDatabase.delete(item.presetFile.getTid());
                    if (Globals.getInstance().effectsById != null)
                    {
                        // delete from global current environment
                        if (Globals.getInstance().effectsById.containsKey(item.presetId))
                        {
                            Globals.getInstance().effectsById.remove(item.presetId);
                        }
                    }
                }
                // Keeping downloadCount in step with the deletion stops hasCountChanged from
                // reporting it as a change.
                downloadCount--;
            }
        }
    }


    /**
     * Check if the count of preset setting in the database changes.
     * @return true if the count is different in the database
     */
    public boolean hasCountChanged()
    {
        // The flag is true when the count has changed.
        boolean isSame = false;

        int newDownloadCount = effectDatabase.count(downloadQuery);

        if (newDownloadCount != downloadCount)
        {
            isSame = true;
            // Storing the new count means each change is reported only once.
            downloadCount = newDownloadCount;
        }

        return isSame;
    }


    /**
     * Test to generate bunch data to test effect guide.
     */
    public void generateTestContent()
    {
        // New ids continue from the last id that getAllIds returns, and with no ids the first
        // record gets 1. The cast requires getAllIds to return an ArrayList.
        ArrayList<Long> idsList = (ArrayList<Long>) effectDatabase.getAllIds();
        Long newId = 0l;

        if (idsList.size() > 0)
        {
            newId = idsList.get(idsList.size() - 1);
        }

        String DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/samplevendor/ypf/preset/";

        File folder = new File(DIRECTORY);
        if (folder.exists())
        {
            File[] listOfFiles = folder.listFiles();

            for (File file : listOfFiles != null ? listOfFiles : new File[0])
            {
                JSONObject recordData = new JSONObject();
                try
                {

                    // The id is taken before anything can fail, so a file that fails still uses
                    // one up, and later files get the following ids.
                    newId++;

                    recordData.put("tid", newId);
                    recordData.put("guid", "testGUID");
                    recordData.put("type", CategoryType.EFFECTS.name());
                    recordData.put("name", file.getName());
                    recordData.put("collagetype", CollageType.NONE);
                    recordData.put("collagelayout", CollageLayoutType.NONE);

                    recordData.put("thumbnail", "THUMBNAIL_URL");
                    recordData.put("downloadurl", "DOWNLOAD_URL");
                    recordData.put("downloadchecksum", "DOWNLOAD_CHECKSUM");

                    StickerRecord record = new StickerRecord(recordData);

                    DownloadTemplateTask.processDownloadedFile(record, file);
                }catch (Exception e)
                {
                    // A failure on one file is logged and the loop moves on to the next file.
                    Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[PresetSettingListHandler] generateTestContent()", "occur an error: " + e.toString())));
                }
            }
        }
    }
}

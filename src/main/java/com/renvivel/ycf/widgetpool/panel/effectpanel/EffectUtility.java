package com.renvivel.ycf.widgetpool.panel.effectpanel;

import com.renvivel.ycf.Globals;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * The bundled effect presets, read from the assets: preset/&lt;mode&gt;/&lt;group&gt;/ holds one
 * preset XML per effect of the group (in name order) and the group's sample photos
 * sample_&lt;n&gt;.jpg, sample_0 being the photo without an effect.
 */
public final class EffectUtility {

    public enum EffectMode {
        Edit, Live, LiveEdit, Capture, CaptureEdit
    }

    private static final String ROOT = "preset";
    private static final String ASSET_PREFIX = "assets://";
    private static final String SAMPLE_PREFIX = "sample_";

    private EffectUtility() {
    }

    private static List<String> list(String path) {
        try {
            String[] names = Globals.getInstance().getAssets().list(path);
            // A listing that names the files inside the subfolders gives each subfolder once.
            TreeSet<String> result = new TreeSet<>();
            for (String name : names == null ? new String[0] : names) {
                result.add(name.split("/")[0]);
            }
            return new ArrayList<>(result);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    private static List<String> groups(EffectMode mode) {
        return list(ROOT + "/" + mode.name());
    }

    private static List<String> items(EffectMode mode, int groupIdx) {
        List<String> groups = groups(mode);
        List<String> result = new ArrayList<>();
        if (groupIdx < 0 || groupIdx >= groups.size()) {
            return result;
        }
        for (String name : list(ROOT + "/" + mode.name() + "/" + groups.get(groupIdx))) {
            if (name.endsWith(".xml")) {
                result.add(name);
            }
        }
        return result;
    }

    public static int getEffectGroupCount(EffectMode mode) {
        return groups(mode).size();
    }

    public static int getEffectItemCount(EffectMode mode, int groupIdx) {
        return items(mode, groupIdx).size();
    }

    /** The asset path of an effect's preset XML, or null when there is no such effect. */
    public static String getEffectFileName(EffectMode mode, int groupIdx, int itemIdx) {
        List<String> items = items(mode, groupIdx);
        if (itemIdx < 0 || itemIdx >= items.size()) {
            return null;
        }
        return ASSET_PREFIX + ROOT + "/" + mode.name() + "/" + groups(mode).get(groupIdx) + "/" + items.get(itemIdx);
    }

    /** Each group of a mode is one filter of the preset list. */
    public static int getFilterCount(EffectMode mode) {
        return getEffectGroupCount(mode);
    }

    public static int getPresetCount(EffectMode mode, int filterIdx) {
        return getEffectItemCount(mode, filterIdx);
    }

    /** All presets of the editor's filters. */
    public static int getTotalPresetCount() {
        int total = 0;
        for (int i = 0, count = getFilterCount(EffectMode.Edit); i < count; i++) {
            total += getPresetCount(EffectMode.Edit, i);
        }
        return total;
    }

    /** The sample photo of a filter of the editor; sample 0 shows the photo without an effect. */
    public static String getSamplePhotoPath(int filterIdx, int sampleId) {
        List<String> groups = groups(EffectMode.Edit);
        if (filterIdx < 0 || filterIdx >= groups.size()) {
            return null;
        }
        return ASSET_PREFIX + ROOT + "/" + EffectMode.Edit.name() + "/" + groups.get(filterIdx) + "/" + SAMPLE_PREFIX + sampleId + ".jpg";
    }

    /** East Asian users get the presets made for their region. */
    public static boolean isEastRegion() {
        String country = Locale.getDefault().getCountry();
        return Arrays.asList("CN", "TW", "HK", "MO", "JP", "KR").contains(country);
    }
}

/*
 * Holds a single process-wide catalogue of the overlays for the active overlay panel. For each
 * panel it keeps parallel arrays of thumbnail names, template names and blend modes, and setPanel
 * swaps those arrays in and rebuilds the id tables. Callers call setPanel first, then read getIds,
 * and pass an id to loadBitmap or getBlendMode. Each id is an array position plus one, and
 * loadBitmap turns it into a path inside the APK assets or on external storage and decodes it. The
 * panel also selects a default intensity and a title string.
 */
package com.renvivel.ycf.widgetpool.overlaysview;

import static com.torletro.clgpuimage.CLBlendModesFilter.BlendMode.HARDLIGHT;
import static com.torletro.clgpuimage.CLBlendModesFilter.BlendMode.MULTIPLY;
import static com.torletro.clgpuimage.CLBlendModesFilter.BlendMode.OVERLAY;
import static com.torletro.clgpuimage.CLBlendModesFilter.BlendMode.SCREEN;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torletro.clgpuimage.CLBlendModesFilter.BlendMode;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.status.StatusManager.Panel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverlaysCtrl {
    /**
     * Initialised before the constructor body runs, so Globals must be ready by the first
     * getInstance call.
     */
    private final AssetManager assetManager = Globals.getInstance().getAssets();
    private static final String assetsPrefix = "assets:" + File.separator + File.separator;
    private static final String lightLeakDir = assetsPrefix + "overlays" + File.separator + "lightleak" + File.separator;
    private static final String grungeDir = assetsPrefix + "overlays" + File.separator + "grunge" + File.separator;
    private static final String scratchDir = assetsPrefix + "overlays" + File.separator + "scratch" + File.separator;
    private static final String lensFlareDir = assetsPrefix + "overlays" + File.separator + "lensflare" + File.separator;
    private static String currentDir = "";
    private static final String thumbDir = "thumb" + File.separator;
    private static final String templateDir = "template" + File.separator;
    /**
     * setPanel replaces these static arrays; all three are read by the same index, so position i
     * in each array describes the same overlay.
     */
    private static String[] thumbFiles = new String[0];
    private static String[] templateFiles = new String[0];

    private static BlendMode[] blendModes = new BlendMode[0];
    private static final String[] noThumbFiles = new String[0];
    private static final String[] noTemplateFiles = new String[0];
    private static final BlendMode[] noBlendModes = new BlendMode[0];
    /**
     * Thumbnails and templates share file names but are read from different folders, as chosen in
     * loadBitmap.
     */
    private static final String[] lightLeakThumbFiles = new String[]{"01_lightleak_screen.jpg", "02_lightleak_screen.jpg", "03_lightleak_screen.jpg", "04_lightleak_screen.jpg",
            "05_lightleak_screen.jpg", "06_lightleak_screen.jpg", "07_lightleak_screen.jpg", "08_lightleak_screen.jpg", "09_lightleak_screen.jpg", "10_lightleak_screen.jpg",
    };
    private static final String[] lightLeakTemplateFiles = new String[]{"01_lightleak_screen.jpg", "02_lightleak_screen.jpg", "03_lightleak_screen.jpg", "04_lightleak_screen.jpg",
            "05_lightleak_screen.jpg", "06_lightleak_screen.jpg", "07_lightleak_screen.jpg", "08_lightleak_screen.jpg", "09_lightleak_screen.jpg", "10_lightleak_screen.jpg",
    };
    private static final BlendMode[] lightLeakBlendModes = new BlendMode[]{SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN
    };

    /**
     * Grunge entries follow display order, not file number, and each position must stay aligned
     * with the template name and blend mode at the same position.
     */
    private static final String[] grungeThumbFiles = new String[]{"08_grunge.jpg", "01_grunge.jpg", "04_grunge.jpg", "05_grunge.jpg", "06_grunge.jpg", "07_grunge.jpg", "10_grunge.jpg", "11_grunge.jpg", "12_grunge.jpg", "13_grunge.jpg"};
    private static final String[] grungeTemplateFiles = new String[]{"08_grunge_overlay.jpg", "01_grunge_multiply.jpg", "04_grunge_multiply.jpg", "05_grunge_overlay.jpg", "06_grunge_overlay.jpg", "07_grunge_overlay.jpg", "10_grunge_multiply.jpg", "11_grunge_hardlight.jpg", "12_grunge_multiply.jpg", "13_grunge_multiply.jpg"};
    private static final BlendMode[] grungeBlendModes = new BlendMode[]{OVERLAY, MULTIPLY, MULTIPLY, OVERLAY, OVERLAY, OVERLAY, MULTIPLY, HARDLIGHT, MULTIPLY, MULTIPLY};

    private static final String[] scratchThumbFiles = new String[]{"01_scratch_screen.jpg", "02_scratch_screen.jpg", "03_scratch_screen.jpg", "04_scratch_screen.jpg",
            "05_scratch_screen.jpg", "06_scratch_screen.jpg", "07_scratch_screen.jpg", "08_scratch_screen.jpg", "09_scratch_screen.jpg", "10_scratch_screen.jpg",
    };
    private static final String[] scratchTemplateFiles = new String[]{"01_scratch_screen.jpg", "02_scratch_screen.jpg", "03_scratch_screen.jpg", "04_scratch_screen.jpg",
            "05_scratch_screen.jpg", "06_scratch_screen.jpg", "07_scratch_screen.jpg", "08_scratch_screen.jpg", "09_scratch_screen.jpg", "10_scratch_screen.jpg",
    };
    private static final BlendMode[] scratchBlendModes = new BlendMode[]{SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN
    };

    private static final String[] lensFlareThumbFiles = new String[]{"01_lensflare_screen.jpg", "02_lensflare_screen.jpg", "03_lensflare_screen.jpg", "04_lensflare_screen.jpg",
            "05_lensflare_screen.jpg", "06_lensflare_screen.jpg", "07_lensflare_screen.jpg", "08_lensflare_screen.jpg", "09_lensflare_screen.jpg", "10_lensflare_screen.jpg",
            "11_lensflare_screen.jpg", "12_lensflare_screen.jpg"
    };
    private static final String[] lensFlareTemplateFiles = new String[]{"01_lensflare_screen.jpg", "02_lensflare_screen.jpg", "03_lensflare_screen.jpg", "04_lensflare_screen.jpg",
            "05_lensflare_screen.jpg", "06_lensflare_screen.jpg", "07_lensflare_screen.jpg", "08_lensflare_screen.jpg", "09_lensflare_screen.jpg", "10_lensflare_screen.jpg",
            "11_lensflare_screen.jpg", "12_lensflare_screen.jpg"
    };
    private static final BlendMode[] lensFlareBlendModes = new BlendMode[]{SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN, SCREEN};

    /**
     * Taken from thumbFiles, so templateFiles and blendModes are read only up to this count.
     */
    private static int itemCount = 0;
    /**
     * Ids in display order; idToIndex maps each id back to its array position, and idToBlendMode
     * maps it to its blend mode.
     */
    private List<Integer> ids; // ordered
    private Map<Integer, Integer> idToIndex;
    private Map<Integer, BlendMode> idToBlendMode;
    private Integer nextId;

    private Panel panel;

    /**
     * Runs once through InstanceHolder while the arrays are still empty, so the instance has no
     * entries until setPanel is called.
     */
    private OverlaysCtrl() {
        initEntries();
    }

    public static OverlaysCtrl getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Rebuilds every id table from scratch, so ids restart at 1 after each panel change; for
     * grunge this gives ids 1 to 10, with id 1 at index 0 and blend mode OVERLAY.
     */
    private void initEntries() {
        itemCount = thumbFiles.length;
        nextId = 1;
        ids = new ArrayList<Integer>(itemCount + 1);
        idToIndex = new HashMap<Integer, Integer>(itemCount);
        idToBlendMode = new HashMap<Integer, BlendMode>(itemCount);
        for (int index = 0; index < itemCount; ++index) {
            final Integer id = allocateId();
            ids.add(id);
            idToIndex.put(id, index);
            idToBlendMode.put(id, blendModes[index]);
        }
    }

    private Integer allocateId() {
        final Integer id = nextId;
        ++nextId;
        return id;
    }

    public List<Integer> getIds() {
        // The view wraps the list held now; initEntries replaces that list, so callers must fetch
        // it again after a panel change to see the new ids.
        return Collections.unmodifiableList(ids);
    }

    /**
     * Returns null for an id not in the current panel, when the asset or file cannot be opened, or
     * when decoding fails; an IOException is only printed.
     */
    public Bitmap loadBitmap(Integer id, OverlaysSourceType type) {
        final Bitmap[] result = {null};
        InputStream inputStream = null;
        if (idToIndex.containsKey(id)) {
            final Integer index = idToIndex.get(id);
            String assetName = null;
            if (type == OverlaysSourceType.template) {
                if (index < 2)
                    assetName = getTemplateDir() + templateFiles[index];
                else
                    assetName = getOverlaysDir() + templateFiles[index];
            } else if (type == OverlaysSourceType.thumb) {
                assetName = currentDir + thumbDir + thumbFiles[index];
            }

            try {
                // Removing the prefix leaves a path relative to the assets root, such as
                // overlays/grunge/thumb/08_grunge.jpg.
                if (assetName.indexOf(assetsPrefix) == 0) {
                    inputStream = assetManager.open(assetName.substring(assetsPrefix.length()));
                    result[0] = BitmapFactory.decodeStream(inputStream);
                } else {
                    // Without the prefix the name is treated as a file path; if getOverlaysDir
                    // returned an empty string, only the bare file name is left.
                    result[0] = BitmapFactory.decodeFile(assetName);
                }
            } catch (final IOException e) {
                e.printStackTrace();
            } finally {
                // A stream is opened only for asset paths, so only those are closed here, and
                // errors on close are ignored.
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (final IOException e) {
                    }
                }
            }
        }

        return result[0];
    }

    /**
     * Returns null for any id outside the current panel.
     */
    public BlendMode getBlendMode(Integer id) {
        return idToBlendMode.get(id);
    }

    /**
     * Must be called before ids or bitmaps are requested. Because the arrays are static, the
     * change affects every caller of the singleton, and any panel other than the four overlay
     * panels leaves no entries.
     */
    public void setPanel(Panel panel) {
        this.panel = panel;
        switch (panel) {
            case PANEL_LIGHT_LEAK:
                thumbFiles = lightLeakThumbFiles;
                templateFiles = lightLeakTemplateFiles;
                blendModes = lightLeakBlendModes;
                currentDir = lightLeakDir;
                break;
            case PANEL_GRUNGE:
                thumbFiles = grungeThumbFiles;
                templateFiles = grungeTemplateFiles;
                blendModes = grungeBlendModes;
                currentDir = grungeDir;
                break;
            case PANEL_SCRATCH:
                thumbFiles = scratchThumbFiles;
                templateFiles = scratchTemplateFiles;
                blendModes = scratchBlendModes;
                currentDir = scratchDir;
                break;
            case PANEL_LENS_FLARE:
                thumbFiles = lensFlareThumbFiles;
                templateFiles = lensFlareTemplateFiles;
                blendModes = lensFlareBlendModes;
                currentDir = lensFlareDir;
                break;
            default:
                thumbFiles = noThumbFiles;
                templateFiles = noTemplateFiles;
                blendModes = noBlendModes;
                currentDir = "";
                break;
        }
        // Rebuilding after the swap sizes the id tables to the newly chosen arrays.
        initEntries();
    }

    /**
     * Returns 70 for light leak, 85 for lens flare, 30 for grunge and scratch, and 0 for any other
     * panel or before setPanel has run.
     */
    public int getDefaultIntensity() {
        int defaultIntensity = 0;
        if (panel != null) {
            switch (panel) {
                case PANEL_LIGHT_LEAK:
                    defaultIntensity = 70;
                    break;
                case PANEL_LENS_FLARE:
                    defaultIntensity = 85;
                    break;
                case PANEL_GRUNGE:
                case PANEL_SCRATCH:
                    defaultIntensity = 30;
                    break;
            }
        }
        return defaultIntensity;
    }

    public Panel getPanel() {
        return panel;
    }

    /**
     * Returns 0 when no panel is set or the panel is not one of the four overlay panels.
     */
    public int getPanelTitleRes() {
        int titleRes = 0;
        if (panel != null) {
            switch (panel) {
                case PANEL_LIGHT_LEAK:
                    titleRes = R.string.common_LightLeak;
                    break;
                case PANEL_GRUNGE:
                    titleRes = R.string.common_Grunge;
                    break;
                case PANEL_SCRATCH:
                    titleRes = R.string.common_scratch;
                    break;
                case PANEL_LENS_FLARE:
                    titleRes = R.string.common_LensFlare;
                    break;
            }
        }
        return titleRes;
    }

    /**
     * Returns the current array itself, not a copy, so a caller's writes change the catalogue.
     */
    public String[] getTemplateFiles() {
        return templateFiles;
    }


    public enum OverlaysSourceType {
        template, thumb
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, which creates the
     * single instance lazily and only once.
     */
    private static class InstanceHolder {
        private static final OverlaysCtrl INSTANCE = new OverlaysCtrl();
    }


    /**
     * Uses the app's external files directory when it exists on disk, giving that path followed by
     * overlays; otherwise it uses the storage root followed by download and overlays. It returns
     * an empty string when no external files directory is available, and every other result ends
     * with a separator.
     */
    public String getOverlaysDir() {
        StringBuilder sb = new StringBuilder();
        if (Globals.getInstance().getExternalFilesDir(null) == null) {
            return sb.toString();
        } else {
            sb.append(Globals.getInstance().getExternalFilesDir(null).getAbsolutePath());
            File buildAbsolutePath = new File(sb.toString());
            if (!buildAbsolutePath.exists()) {
                sb.delete(0, sb.length());
                sb.append(NetworkManager.getStorageRootPath());
                sb.append(Globals.fileSeparator);
                sb.append("download");
            }
            sb.append(Globals.fileSeparator);
            sb.append("overlays");
            sb.append(Globals.fileSeparator);
        }
        return sb.toString();
    }

    public String getTemplateDir() {
        return currentDir + templateDir;
    }
}

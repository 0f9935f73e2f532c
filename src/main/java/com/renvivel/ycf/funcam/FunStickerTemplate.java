/*
 * Describes one fun sticker read from its folder's sticker.json and keeps every template found in
 * a static registry keyed by GUID. The registry fills lazily: the first lookup scans the built-in
 * root and then the download root, so a download with the same GUID replaces a built-in template.
 * copyToExternalStorage copies the assets and clears the registry, so the next lookup scans again.
 * register adds a template later and copies its folder into the effects download folder when it
 * has a look file. Each template also holds render state: attach sets a session, and apply uses it
 * to fill the filter's per-face sticker data.
 */
package com.renvivel.ycf.funcam;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerDao;
import com.renvivel.ycf.funcamdatabase.funsticker.FunStickerInfo;
import com.renvivel.ycf.kernelctrl.networkmanager.DownloadFolderHelper;
import com.torletro.clgpuimage.CLStickerLiveFilter;
import com.pf.common.utility.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One fun sticker: a folder named after its GUID that holds {@code sticker.json} (its description), the look
 * {@code template.xml} it applies and its thumbnail. Bundled stickers ship under {@code assets/funsticker/} and are
 * copied to storage on the first start; downloaded ones are unpacked by FunStickerBaseAdapter. Every template found
 * is kept in one registry by GUID.
 */
public final class FunStickerTemplate {

    private static final String TAG = "FunStickerTemplate";
    /** The newest sticker format this app reads. */
    static final int SUPPORTED_VERSION = 4;
    static final String DESCRIPTION_FILE = "sticker.json";
    static final String LOOK_FILE = "template.xml";
    static final String ASSET_FOLDER = "funsticker";

    public enum ActionHint {
        MOUTH_OPEN, BLINK, MULTIFACE, MULTIFACE3, NONE
    }

    public enum ActionHintImage {
        NONE, MULTIFACE, MULTIFACE3
    }

    /** No sticker at all: the strip's "none" and padding items, and online stickers before they are unpacked. */
    public static final FunStickerTemplate EMPTY = new FunStickerTemplate("", null);
    /** The template shown when nothing else is chosen. */
    public static final FunStickerTemplate DEFAULT = new FunStickerTemplate("default", null);
    /** What the camera starts with: nothing applied yet. */
    public static final FunStickerTemplate NONE = new FunStickerTemplate("none", null);

    /**
     * The map keeps insertion order, so lists follow scan order: built-in folders by name, then
     * downloads by name. A GUID seen again keeps its first position but holds the newer template.
     */
    private static final Map<String, FunStickerTemplate> REGISTRY = new LinkedHashMap<>();
    /**
     * copyToExternalStorage sets this back to false so the next lookup scans again; it is guarded
     * by the class lock.
     */
    private static boolean scanned;

    private final String guid;
    private final String folder;
    /**
     * The value stays -1 when the description has no tid.
     */
    private long tid = -1;
    private int version = 1;
    private int maxFaces = 1;
    private boolean hidden;
    private boolean preset;
    private boolean inPlace;
    private List<String> lookIds = Collections.emptyList();
    private List<ActionHint> actionHints = Collections.emptyList();
    private ActionHintImage actionHintImage = ActionHintImage.NONE;
    private int faceStickerCount;
    private int sceneStickerCount;
    private UIDataType.SourceType sourceType = UIDataType.SourceType.DEFAULT;
    private FunStickerInfo.Source source;

    /**
     * attach and detach write the session, and isLoaded and getTrackingFlags read it; being
     * volatile, each side sees the other's latest value.
     */
    private volatile StickerSession session;
    /**
     * This stays true until the first apply after attach or release, which then resets the
     * decoders once.
     */
    private volatile boolean restart = true;

    private FunStickerTemplate(String guid, String folder) {
        this.guid = guid;
        this.folder = folder;
    }

    // --- folders ---

    static File getBuiltInRoot() {
        return new File(DownloadFolderHelper.getDownloadFolder(), "fun_sticker_builtin");
    }

    /** Downloads unpack to root/guid/guid (see FunStickerBaseAdapter.TemplateDownloadTask). */
    static File getDownloadRoot() {
        return new File(DownloadFolderHelper.getDownloadFolder(), "fun_sticker_template_V1_2");
    }

    // --- reading ---

    /** Reads the template in dir; a folder without a readable description gives EMPTY. */
    public static FunStickerTemplate parseFromDirectory(String dir) {
        // Any failure below, such as malformed JSON or an unknown hint name, is logged and gives
        // EMPTY, so callers compare the result with EMPTY rather than null.
        File file = new File(dir, DESCRIPTION_FILE);
        if (!file.isFile()) {
            return EMPTY;
        }
        try (InputStream in = new FileInputStream(file)) {
            JSONObject json = new JSONObject(readAll(in));
            // The GUID falls back to the folder name when the description has none.
            FunStickerTemplate t = new FunStickerTemplate(json.optString("guid", new File(dir).getName()), dir);
            t.tid = json.optLong("tid", -1);
            t.version = json.optInt("version", 1);
            // The value is clamped so that a zero or negative maxFaces still allows one face.
            t.maxFaces = Math.max(1, json.optInt("maxFaces", 1));
            t.hidden = json.optBoolean("hidden", false);
            t.preset = json.optBoolean("preset", false);
            t.inPlace = json.optBoolean("inPlace", false);
            t.faceStickerCount = json.optInt("faceStickers", 0);
            t.sceneStickerCount = json.optInt("sceneStickers", 0);
            t.lookIds = strings(json.optJSONArray("looks"));
            List<ActionHint> hints = new ArrayList<>();
            for (String hint : strings(json.optJSONArray("actionHints"))) {
                // valueOf throws on an unknown name, which makes the whole template EMPTY through
                // the catch below.
                hints.add(ActionHint.valueOf(hint));
            }
            t.actionHints = Collections.unmodifiableList(hints);
            t.actionHintImage = ActionHintImage.valueOf(json.optString("actionHintImage", ActionHintImage.NONE.name()));
            return t;
        } catch (Exception e) {
            Log.e(TAG, "parse " + dir, e);
            return EMPTY;
        }
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                list.add(array.optString(i));
            }
        }
        return Collections.unmodifiableList(list);
    }

    private static String readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        // The bytes are decoded only after all of them are read, so a multi-byte UTF-8 character
        // split across reads stays whole.
        return out.toString("UTF-8");
    }

    // --- registry ---

    private static synchronized void scan() {
        if (scanned) {
            return;
        }
        // The scan runs once per reset; later lookups reuse the map until copyToExternalStorage
        // clears it.
        scanned = true;
        File[] builtIn = getBuiltInRoot().listFiles();
        if (builtIn != null) {
            // listFiles returns no fixed order, so sorting keeps the registry order stable by
            // name.
            Arrays.sort(builtIn);
            for (File dir : builtIn) {
                // Folders without a readable sticker.json yield EMPTY, which put skips.
                put(parseFromDirectory(dir.getPath()), UIDataType.SourceType.DEFAULT);
            }
        }
        File[] downloaded = getDownloadRoot().listFiles();
        if (downloaded != null) {
            Arrays.sort(downloaded);
            for (File dir : downloaded) {
                // Downloaded stickers sit one level deeper, at root/guid/guid, hence the nested
                // File.
                put(parseFromDirectory(new File(dir, dir.getName()).getPath()), UIDataType.SourceType.DOWNLOAD);
            }
        }
    }

    private static synchronized FunStickerTemplate put(FunStickerTemplate template, UIDataType.SourceType type) {
        // EMPTY is a shared constant; this check keeps it out of the map and leaves its source
        // type unchanged.
        if (template != EMPTY) {
            template.sourceType = type;
            // A GUID already present is replaced, so the folder scanned or registered later wins.
            REGISTRY.put(template.guid, template);
        }
        return template;
    }

    private static synchronized List<FunStickerTemplate> registered() {
        scan();
        // A copy is returned, so callers can iterate while another thread registers or clears
        // templates.
        return new ArrayList<>(REGISTRY.values());
    }

    /** Registers the template unpacked in dir and puts its looks into the template database. */
    public static FunStickerTemplate register(File dir, UIDataType.SourceType type) {
        // An unreadable folder gives EMPTY, which the overload below returns without registering
        // it or copying a look.
        return register(parseFromDirectory(dir.getPath()), type);
    }

    public static FunStickerTemplate register(FunStickerTemplate template, UIDataType.SourceType type) {
        scan();
        put(template, type);
        // The folder is null only for the EMPTY, DEFAULT and NONE constants, which have no look to
        // copy.
        if (template.folder != null) {
            installLook(template);
        }
        return template;
    }

    public static FunStickerTemplate fromGuid(String guid) {
        scan();
        synchronized (FunStickerTemplate.class) {
            FunStickerTemplate template = REGISTRY.get(guid);
            // An unknown GUID maps to DEFAULT, never to null or EMPTY.
            return template != null ? template : DEFAULT;
        }
    }

    /** The registered template of this folder, else the one read from it. */
    public static FunStickerTemplate fromFolder(String folder) {
        for (FunStickerTemplate template : registered()) {
            // Paths are compared as File objects, which drops a trailing separator but does not
            // resolve . or .. segments.
            if (template.folder != null && new File(template.folder).equals(new File(folder))) {
                return template;
            }
        }
        // The folder is read again here, which may give EMPTY, and the result is not added to the
        // registry.
        return parseFromDirectory(folder);
    }

    public static boolean isSupportedVersion(int version) {
        // Any version up to 4 passes; for example, 4 is supported and 5 is not.
        return version <= SUPPORTED_VERSION;
    }

    public static boolean isBuiltIn(String guid) {
        scan();
        synchronized (FunStickerTemplate.class) {
            FunStickerTemplate template = REGISTRY.get(guid);
            // An unknown GUID gives false, as does any template registered with a source type
            // other than DEFAULT.
            return template != null && template.sourceType == UIDataType.SourceType.DEFAULT;
        }
    }

    /** Shipped in the app's assets, copied or not. */
    public static boolean isBundledTemplate(String guid) {
        // The asset list is read on every call; an IOException gives an empty list and therefore
        // false.
        return getAssetGuids().contains(guid);
    }

    /** Registered, with its files still on storage. */
    public static boolean isAvailable(String guid) {
        scan();
        synchronized (FunStickerTemplate.class) {
            FunStickerTemplate template = REGISTRY.get(guid);
            // Files can be deleted after the scan while the entry stays registered, so the
            // description file is checked again here.
            return template != null && new File(template.folder, DESCRIPTION_FILE).isFile();
        }
    }

    private static List<FunStickerTemplate> select(UIDataType.SourceType type, boolean hidden, Boolean preset) {
        List<FunStickerTemplate> list = new ArrayList<>();
        for (FunStickerTemplate t : registered()) {
            // hidden must match exactly, while a null type or preset accepts any value;
            // getBundledTemplates, for example, asks for DEFAULT, not hidden and not preset.
            if ((type == null || t.sourceType == type) && t.hidden == hidden && (preset == null || t.preset == preset)) {
                list.add(t);
            }
        }
        return list;
    }

    private static List<String> guids(List<FunStickerTemplate> templates) {
        List<String> list = new ArrayList<>();
        for (FunStickerTemplate t : templates) {
            list.add(t.guid);
        }
        return list;
    }

    /** The bundled stickers shown on the strip, presets included. */
    public static List<FunStickerTemplate> getDefaultTemplates() {
        return select(UIDataType.SourceType.DEFAULT, false, null);
    }

    public static List<String> getDefaultGuids() {
        return guids(getDefaultTemplates());
    }

    public static List<FunStickerTemplate> getBundledTemplates() {
        return select(UIDataType.SourceType.DEFAULT, false, false);
    }

    public static List<FunStickerTemplate> getPresetTemplates() {
        return select(UIDataType.SourceType.DEFAULT, false, true);
    }

    /** Downloaded stickers on storage that the sticker database does not list (the lists show those from the database). */
    public static List<FunStickerTemplate> getLocalTemplates() {
        List<FunStickerTemplate> list = new ArrayList<>();
        for (FunStickerTemplate t : select(UIDataType.SourceType.DOWNLOAD, false, null)) {
            // The database is queried once for each downloaded template.
            if (FunStickerDao.getInstance().getInfoByGuid(t.guid) == null) {
                list.add(t);
            }
        }
        return list;
    }

    /** Every visible sticker, bundled and downloaded. */
    public static List<String> getTemplateGuids() {
        return guids(select(null, false, null));
    }

    public static List<String> getHiddenGuids() {
        return guids(select(null, true, null));
    }

    public static List<String> getAllGuids() {
        return guids(registered());
    }

    // --- bundled copies ---

    private static List<String> getAssetGuids() {
        try {
            String[] names = Globals.getInstance().getAssets().list(ASSET_FOLDER);
            return names != null ? Arrays.asList(names) : Collections.<String>emptyList();
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    /** Copies the bundled stickers from the assets to storage, trying up to retries times; true when all are there. */
    public static boolean copyToExternalStorage(int retries) {
        AssetManager assets = Globals.getInstance().getAssets();
        // A retries count of zero or less makes no attempt and returns false.
        for (int attempt = 0; attempt < retries; ++attempt) {
            try {
                String[] guids = assets.list(ASSET_FOLDER);
                for (String guid : guids != null ? guids : new String[0]) {
                    // Files are overwritten on every successful call, not only on the first start.
                    copyAssetFolder(assets, ASSET_FOLDER + "/" + guid, new File(getBuiltInRoot(), guid));
                }
                // The registry is cleared under the class lock, so the next lookup scans again and
                // picks up the copied folders.
                synchronized (FunStickerTemplate.class) {
                    scanned = false;
                    REGISTRY.clear();
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, "copyToExternalStorage attempt " + attempt, e);
            }
        }
        return false;
    }

    private static void copyAssetFolder(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        // AssetManager.list gives no children for a file, so an entry without children is copied
        // as a single file after its parent folder is created.
        if (children == null || children.length == 0) {
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            // Both streams are closed even when a read or write throws.
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return;
        }
        for (String child : children) {
            copyAssetFolder(assets, path + "/" + child, new File(target, child));
        }
    }

    /** Puts the look template of every registered sticker into the template database. */
    public static void parseLookTemplate() {
        for (FunStickerTemplate template : registered()) {
            installLook(template);
        }
    }

    /** The template database parses each folder under its download folder that holds a template.xml. */
    private static void installLook(FunStickerTemplate template) {
        File look = new File(template.folder, LOOK_FILE);
        if (!look.isFile()) {
            return;
        }
        // The copy goes to a folder named "sticker_" plus the GUID, so GUID abc goes to
        // sticker_abc under the effects download folder.
        File target = new File(FunCamEffects.getDownloadFolder(), "sticker_" + template.guid);
        try {
            copyFolder(new File(template.folder), target);
        } catch (IOException e) {
            Log.e(TAG, "installLook " + template.guid, e);
        }
    }

    private static void copyFolder(File source, File target) throws IOException {
        File[] files = source.listFiles();
        // listFiles returns null when the source is not a readable directory; nothing is copied
        // and the target is not created.
        if (files == null) {
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("cannot create " + target);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                copyFolder(file, new File(target, file.getName()));
            } else {
                // Files with the same name in the target are overwritten.
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(target, file.getName()))) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }

    // --- one template ---

    public String getGuid() {
        return guid;
    }

    public long getTid() {
        return tid;
    }

    public int getVersion() {
        return version;
    }

    public int getMaxFaces() {
        return maxFaces;
    }

    public List<String> getLookIds() {
        return lookIds;
    }

    public List<ActionHint> getActionHints() {
        return actionHints;
    }

    public ActionHintImage getActionHintImage() {
        return actionHintImage;
    }

    public String getThumbnailPath() {
        // The result is an empty string, not null, for the constants that have no folder.
        return folder != null ? new File(folder, "thumbnail.png").getPath() : "";
    }

    /** A sticker newer than this app needs an app upgrade first. */
    public boolean isUnlocked() {
        // This follows isSupportedVersion, so a version 5 sticker reads as locked.
        return isSupportedVersion(version);
    }

    /** A bundled sticker whose files are fetched on first use. */
    public boolean isInPlaceEnabled() {
        return inPlace;
    }

    /** Records a downloaded sticker in the sticker database, where the lists look for it on storage. */
    void setSource(FunStickerInfo.Source source) {
        this.source = source;
        // Only templates read from a folder are written to the database; the constants just keep
        // the source.
        if (folder != null) {
            FunStickerDao.getInstance().insert(FunStickerInfo.builder().setGuid(guid).setVersion(version).setSource(source)
                    .setFolder(folder).setCategories(Collections.<String>emptySet()).build());
        }
    }

    /** Forgets this template; its files are deleted by the caller. */
    void clear() {
        synchronized (FunStickerTemplate.class) {
            // The entry is removed only if it is this very object, so clearing an older copy
            // cannot drop a newer template with the same GUID.
            if (REGISTRY.get(guid) == this) {
                REGISTRY.remove(guid);
            }
        }
    }

    void attach(StickerSession session) {
        this.session = session;
        restart = true;
    }

    void detach() {
        session = null;
    }

    /** Starts the sticker's animation over at the next frame. */
    void release() {
        restart = true;
    }

    boolean isLoaded() {
        // A template counts as loaded only with a session, a folder and at least one face or scene
        // sticker.
        return session != null && folder != null && (faceStickerCount > 0 || sceneStickerCount > 0);
    }

    /** Per face: whether this sticker follows it. */
    boolean[] getTrackingFlags() {
        StickerSession current = session;
        // With a session there is one flag per tracked face, at least one; without a session there
        // is one per allowed face. With faceCount 3 and maxFaces 2, a loaded sticker gives true,
        // true, false.
        boolean[] flags = new boolean[current != null ? Math.max(current.faceCount, 1) : maxFaces];
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = isLoaded() && i < maxFaces;
        }
        return flags;
    }

    /** Fills each face's sticker data with this template's stickers. */
    void apply(List<CLStickerLiveFilter.StickerData> stickers) {
        final boolean loaded = isLoaded();
        // restart is read and cleared in each call, so the decoders are reset on a single frame
        // after attach or release.
        final boolean reset = restart;
        restart = false;
        for (int i = 0; i < stickers.size(); ++i) {
            CLStickerLiveFilter.StickerData data = stickers.get(i);
            // Faces beyond maxFaces get the sticker disabled; with maxFaces 1, only index 0 is
            // enabled.
            data.is_enabled = loaded && i < maxFaces;
            data.face_sticker_count = loaded ? faceStickerCount : 0;
            data.scene_sticker_count = loaded ? sceneStickerCount : 0;
            // Only arrays that the filter provides are filled; null arrays are skipped.
            if (reset && data.reset_decoder != null) {
                Arrays.fill(data.reset_decoder, true);
            }
            if (reset && data.reset_scene_decoder != null) {
                Arrays.fill(data.reset_scene_decoder, true);
            }
        }
    }

    @Override
    public String toString() {
        return "FunStickerTemplate{" + guid + ", v" + version + ", " + sourceType + (TextUtils.isEmpty(folder) ? "" : ", " + folder) + "}";
    }
}

package com.renvivel.ycf.funcamdatabase;

import android.content.res.AssetManager;
import android.database.DatabaseUtils;
import android.graphics.PointF;
import android.database.sqlite.SQLiteDatabase;

import com.pf.common.android.DeveloperMode;
import com.pf.common.utility.Log;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.funcamdatabase.color.ColorItem;
import com.renvivel.ycf.funcamdatabase.look.Look;
import com.renvivel.ycf.funcamdatabase.look.LookCategory;
import com.renvivel.ycf.funcamdatabase.look.LookEffect;
import com.renvivel.ycf.funcamdatabase.mask.Mask;
import com.renvivel.ycf.funcamdatabase.model.EffectInfo;
import com.renvivel.ycf.funcamdatabase.palette.Palette;
import com.renvivel.ycf.funcamdatabase.palette.PaletteStyle;
import com.renvivel.ycf.funcamdatabase.pattern.PatternGroup;
import com.renvivel.ycf.funcamdatabase.pattern.PatternPalette;
import com.renvivel.ycf.funcamdatabase.style.Style;
import com.renvivel.ycf.funcamdatabase.tattoo.TattooMask;
import com.renvivel.ycf.funcamdatabase.translation.Translation;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The fun-camera makeup templates: parses the built-in template (assets/makeup/template.xml) and
 * the downloaded ones (one folder each under the files dir's "makeup" folder, each with a
 * template.xml) into the template database, and answers what the effects ask of it.
 */
public final class FunCamEffects {
    private static final String TAG = "FunCamEffects";
    private static final String ASSET_PREFIX = "assets://";
    private static final String TEMPLATE_FILE = "template.xml";
    private static final Source BUILTIN = new Source(ASSET_PREFIX + "makeup/", TEMPLATE_FILE, UIDataType.SourceType.DEFAULT);

    /** The model anchor of a mask whose template gives none. */
    public static final PointF EMPTY_SIZE = new PointF();

    static final AssetManager assets = Globals.getInstance().getAssets();

    /** The makeup version of the template parsed last. */
    static float version;

    /** The template elements that hold patterns, colors, palettes and styles: one per makeup feature. */
    static final String[] presetTags = buildPresetTags();

    /** Eyebrows drawn as designed, for patterns that name no eyebrow mode. */
    public static final UIDataType.EyebrowProfile DEFAULT_EYEBROW = new UIDataType.EyebrowProfile(UIDataType.EyebrowMode.ART_DESIGN.getValue());

    private FunCamEffects() {
    }

    /** The template element of a makeup feature: its name in lower case, "lipstick" for LIP_STICK. */
    static String tagOf(BeautyMode beautyMode) {
        return beautyMode == BeautyMode.LIP_STICK ? "lipstick" : beautyMode.name().toLowerCase(Locale.ENGLISH);
    }

    /** The makeup feature of a template element; UNDEFINED for an unknown one. */
    static BeautyMode modeOf(String tag) {
        for (BeautyMode beautyMode : BeautyMode.values()) {
            if (beautyMode != BeautyMode.UNDEFINED && tagOf(beautyMode).equals(tag)) {
                return beautyMode;
            }
        }
        return BeautyMode.UNDEFINED;
    }

    private static String[] buildPresetTags() {
        List<String> tags = new ArrayList<>();
        for (BeautyMode beautyMode : BeautyMode.values()) {
            if (beautyMode != BeautyMode.UNDEFINED) {
                tags.add(tagOf(beautyMode));
            }
        }
        return tags.toArray(new String[0]);
    }

    /** The makeup version of the built-in template; 0 when it can't be read. */
    static float getBuiltinVersion() {
        InputStream in = null;
        try {
            in = assets.open(BUILTIN.folder.substring(ASSET_PREFIX.length()) + BUILTIN.fileName);
            Element makeup = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("makeup").item(0);
            return Float.parseFloat(makeup.getAttribute("version"));
        } catch (Exception e) {
            Log.error(TAG, "built-in template version", e);
            return 0;
        } finally {
            closeQuietly(in);
        }
    }

    /** A database whose version says it holds the templates but that has no patterns or looks is rebuilt. */
    static boolean isRebuildRequired() {
        SQLiteDatabase db = FunCamDatabase.getDatabaseOpenHelper().getReadableDatabase();
        return DatabasePreferences.getTemplateVersion() != 0
                && DatabaseUtils.queryNumEntries(db, PatternGroup.TABLE) == 0
                && DatabaseUtils.queryNumEntries(db, Look.TABLE) == 0;
    }

    /** In developer mode the templates are parsed again on every open, so edited templates show at once. */
    static boolean isReparseRequired() {
        return DeveloperMode.isEnabled();
    }

    /** Deletes every template row; the fun stickers and the download-failure log stay. */
    static void clearTemplates() {
        FunCamDatabase.getGroupDao().deleteAll();
        FunCamDatabase.getPatternPaletteDao().deleteAll();
        FunCamDatabase.getPaletteDao().deleteAll();
        FunCamDatabase.getPaletteStyleDao().deleteAll();
        FunCamDatabase.getColorDao().deleteAll();
        FunCamDatabase.getMaskDao().deleteAll();
        FunCamDatabase.getTattooMaskDao().deleteAll();
        FunCamDatabase.getEffectDao().deleteAll();
        FunCamDatabase.getLookDao().deleteAll();
        FunCamDatabase.getLookCategoryDao().deleteAll();
        FunCamDatabase.getTranslationDao().deleteAll();
        FunCamDatabase.getStyleDao().deleteAll();
    }

    static void parseBuiltinTemplates() {
        parseTemplate(BUILTIN);
    }

    /** Parses each downloaded template folder. */
    static void updateTemplates() {
        File[] folders = getDownloadFolder().listFiles();
        if (folders == null) {
            return;
        }
        Arrays.sort(folders);
        for (File folder : folders) {
            if (new File(folder, TEMPLATE_FILE).isFile()) {
                parseTemplate(new Source(folder.getPath() + File.separator, TEMPLATE_FILE, UIDataType.SourceType.DOWNLOAD));
            }
        }
    }

    static void reloadTemplates() {
        parseBuiltinTemplates();
        updateTemplates();
    }

    /** Where downloaded makeup templates are unpacked, one folder each. */
    public static File getDownloadFolder() {
        return new File(Globals.getInstance().getFilesDir(), "makeup");
    }

    /** Parses one template and stores it in one transaction; a template that fails to parse stores nothing. */
    static Result parseTemplate(Source source) {
        Result result = new Result();
        new TemplateParser(source, result).parse();
        if (result.error != null) {
            Log.error(TAG, "parse " + source.folder + source.fileName, result.error);
            return result;
        }
        SQLiteDatabase db = FunCamDatabase.getDatabaseOpenHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            ParsedData data = result.data;
            FunCamDatabase.getGroupDao().insert(data.patternGroups);
            FunCamDatabase.getPatternPaletteDao().insert(data.patternPalettes);
            FunCamDatabase.getPaletteDao().insert(data.palettes);
            FunCamDatabase.getPaletteStyleDao().insert(data.paletteStyles);
            FunCamDatabase.getColorDao().insert(data.colorItems);
            FunCamDatabase.getColorDao().insert(data.paletteColorItems);
            FunCamDatabase.getMaskDao().insert(data.masks);
            FunCamDatabase.getTattooMaskDao().insert(data.tattooMasks);
            FunCamDatabase.getEffectDao().insert(data.lookEffects);
            FunCamDatabase.getLookDao().insert(data.looks);
            FunCamDatabase.getLookCategoryDao().insert(data.lookCategories);
            FunCamDatabase.getTranslationDao().insert(data.translations);
            FunCamDatabase.getStyleDao().insert(data.styles);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    public static List<Look> getLooks(UIDataType.SourceType[] sources) {
        List<String> names = new ArrayList<>();
        for (UIDataType.SourceType source : sources) {
            names.add(source.name());
        }
        return FunCamDatabase.getLookDao().listBySources(names);
    }

    /** The guids of the looks of this source that support one of these modes. */
    public static List<String> getLookIds(UIDataType.SourceType source, UIDataType.SupportMode... modes) {
        List<String> ids = new ArrayList<>();
        for (Look look : getLooks(new UIDataType.SourceType[]{source})) {
            for (UIDataType.SupportMode mode : modes) {
                if (mode.name().equals(look.getSupportedMode())) {
                    ids.add(look.getGuid());
                    break;
                }
            }
        }
        return ids;
    }

    public static List<String> getLookIdsOfSources(UIDataType.SourceType[] sources) {
        List<String> ids = new ArrayList<>();
        for (Look look : getLooks(sources)) {
            ids.add(look.getGuid());
        }
        return ids;
    }

    /** The guids of all looks, by which getLookDefinition finds them. */
    public static List<String> getLookNames() {
        return getLookIdsOfSources(UIDataType.SourceType.values());
    }

    /**
     * The look with this guid and its effects; DefaultLook for the default look's label, null for
     * an unknown look.
     */
    public static UIDataType.LookDefinition getLookDefinition(String lookId) {
        if (UIDataType.LookDefinition.DefaultLook.getLabel().equals(lookId)) {
            return UIDataType.LookDefinition.DefaultLook;
        }
        Look look = lookId != null ? FunCamDatabase.getLookDao().find(lookId) : null;
        return look != null ? new UIDataType.LookDefinition(look, FunCamDatabase.getEffectDao().listByLook(lookId)) : null;
    }

    /**
     * A lipstick palette: its first color is the tint (RGB) and that color's intensity the tint's
     * alpha; the type is the default one. Null for an unknown palette or one without colors.
     */
    public static UIDataType.LipStickPalette getLipStickPalette(String paletteId) {
        Palette palette = paletteId != null ? FunCamDatabase.getPaletteDao().find(paletteId) : null;
        List<ColorItem> colors = palette != null
                ? FunCamDatabase.getColorDao().listByColorGroupId(palette.getColorGroupId()) : new ArrayList<ColorItem>();
        if (colors.isEmpty()) {
            return null;
        }
        return new UIDataType.LipStickPalette(UIDataType.LipstickProfile.defaultProfile().getLipstickType(),
                Integer.parseInt(colors.get(0).getColor(), 16), Math.max(toInt(colors.get(0).getIntensity()), 0));
    }

    /**
     * The lipstick palette of a look's lipstick effect, with the lipstick type of the pattern that
     * the effect draws it with.
     */
    public static UIDataType.LipStickPalette getLipStick(String paletteId) {
        UIDataType.LipStickPalette palette = getLipStickPalette(paletteId);
        if (palette == null) {
            return null;
        }
        for (LookEffect effect : FunCamDatabase.getEffectDao().listByType(tagOf(BeautyMode.LIP_STICK))) {
            UIDataType.CategoryKind pattern = UIDataType.getInstance().getCategory(effect.getPatternGuid());
            if (pattern != null && paletteId.equals(new UIDataType.Layer(effect).getPaletteId())) {
                return new UIDataType.LipStickPalette(pattern.getLipstickProfile().getLipstickType(),
                        palette.getTint(), palette.getTintAlpha());
            }
        }
        return palette;
    }

    public static boolean isValidPattern(String patternId) {
        return FunCamDatabase.getGroupDao().find(patternId) != null;
    }

    public static boolean isValidPalette(String paletteId) {
        return FunCamDatabase.getPaletteDao().contains(paletteId);
    }

    /** A pattern is supported when the template lets it be used in the editor. */
    public static boolean isSupportedPattern(String patternId) {
        PatternGroup pattern = FunCamDatabase.getGroupDao().find(patternId);
        return pattern != null && (UIDataType.SupportMode.EDIT.name().equals(pattern.getSupportMode())
                || UIDataType.SupportMode.ALL.name().equals(pattern.getSupportMode()));
    }

    /** The pattern's texture mode, or null for an unknown pattern. */
    public static EffectInfo getEffect(String patternId) {
        PatternGroup pattern = FunCamDatabase.getGroupDao().find(patternId);
        return pattern != null ? new EffectInfo(pattern.getTextureSupportedMode()) : null;
    }

    /** The palette with this guid, or null. */
    public static UIDataType.Palette getPalette(String paletteId) {
        return isValidPalette(paletteId) ? new UIDataType.Palette(paletteId) : null;
    }

    /** The colors of a palette; null for an unknown palette. */
    public static UIDataType.ColorPair getPaletteColors(String paletteId) {
        Palette palette = paletteId != null ? FunCamDatabase.getPaletteDao().find(paletteId) : null;
        if (palette == null) {
            return null;
        }
        List<Integer> colors = new ArrayList<>();
        for (ColorItem item : FunCamDatabase.getColorDao().listByColorGroupId(palette.getColorGroupId())) {
            colors.add(Integer.parseInt(item.getColor(), 16));
        }
        return new UIDataType.ColorPair(colors);
    }

    /** The colors of the palette a style belongs to; null when no palette has the style. */
    public static UIDataType.ColorPair getStyleColors(String styleId) {
        List<PaletteStyle> paletteStyles = styleId != null
                ? FunCamDatabase.getPaletteStyleDao().listByStyleGuid(styleId) : new ArrayList<PaletteStyle>();
        return paletteStyles.isEmpty() ? null : getPaletteColors(paletteStyles.get(0).getPaletteGuid());
    }

    static boolean isPaletteKnown(String paletteGuid) {
        return paletteGuid != null && FunCamDatabase.getPaletteDao().contains(paletteGuid);
    }

    /** A thumbnail attribute as a path below the template folder. */
    static String thumbnailPath(String thumbnail, float version) {
        return thumbnail.trim();
    }

    /** Whether a template file is there: an asset ("assets://...") or a file. */
    static boolean fileExists(String path) {
        if (!path.startsWith(ASSET_PREFIX)) {
            return new File(path).isFile();
        }
        InputStream in = null;
        try {
            in = assets.open(path.substring(ASSET_PREFIX.length()));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    static String newGuid() {
        return UUID.randomUUID().toString();
    }

    /** A template color ("#ff8040", "0xFF8040", "ff8040") as six upper-case hex digits, "" for none. */
    static String normalizeColor(String color) {
        String hex = color.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
            hex = hex.substring(2);
        }
        if (hex.length() > 6) {
            hex = hex.substring(hex.length() - 6);
        }
        return hex.toUpperCase(Locale.ENGLISH);
    }

    /** A template number; -1 when it is missing or not a number. */
    static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    static boolean isShimmer(NodeList isShimmerNodes, int index) {
        if (isShimmerNodes == null || index >= isShimmerNodes.getLength()) {
            return false;
        }
        String text = isShimmerNodes.item(index).getTextContent().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    static int shimmerIntensity(NodeList shimmerIntensityNodes, int index) {
        return shimmerIntensityNodes != null && index < shimmerIntensityNodes.getLength()
                ? toInt(shimmerIntensityNodes.item(index).getTextContent()) : -1;
    }

    /**
     * The texts of a template node by locale: an attribute per locale key (def, enu, cht ...), or
     * its text as the default when it has none.
     */
    static Map<UIDataType.LocaleEnum, String> localizedTexts(Node node) {
        Map<UIDataType.LocaleEnum, String> texts = new EnumMap<>(UIDataType.LocaleEnum.class);
        Element element = (Element) node;
        for (UIDataType.LocaleEnum locale : UIDataType.LocaleEnum.values()) {
            if (element.hasAttribute(locale.name())) {
                texts.put(locale, element.getAttribute(locale.name()));
            }
        }
        if (!texts.containsKey(UIDataType.LocaleEnum.def)) {
            String text = element.getTextContent().trim();
            texts.put(UIDataType.LocaleEnum.def, text.isEmpty() && texts.containsKey(UIDataType.LocaleEnum.enu)
                    ? texts.get(UIDataType.LocaleEnum.enu) : text);
        }
        return texts;
    }

    /** The texts of the first of these nodes as LocalizedString JSON; empty when there is none. */
    static JSONObject localizedNames(NodeList nodes) {
        JSONObject json = new JSONObject();
        if (nodes.getLength() > 0) {
            try {
                for (Map.Entry<UIDataType.LocaleEnum, String> entry : localizedTexts(nodes.item(0)).entrySet()) {
                    json.put(entry.getKey().name(), entry.getValue());
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }
        return json;
    }

    static JSONObject localizedDescriptions(NodeList nodes) {
        return localizedNames(nodes);
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A template to parse: its folder (a path or "assets://..."), its file and where it came from. */
    static final class Source {
        final String folder;
        final String fileName;
        final UIDataType.SourceType sourceType;

        Source(String folder, String fileName, UIDataType.SourceType sourceType) {
            this.folder = folder;
            this.fileName = fileName;
            this.sourceType = sourceType;
        }
    }

    /** What parsing one template gave: its rows, or the error that stopped it. */
    static final class Result {
        final ParsedData data = new ParsedData();
        Exception error;
    }

    /** The rows of one template, by table. */
    static final class ParsedData {
        final List<PatternGroup> patternGroups = new ArrayList<>();
        final List<PatternPalette> patternPalettes = new ArrayList<>();
        final List<Palette> palettes = new ArrayList<>();
        final List<PaletteStyle> paletteStyles = new ArrayList<>();
        final List<ColorItem> colorItems = new ArrayList<>();
        final List<ColorItem> paletteColorItems = new ArrayList<>();
        final List<Mask> masks = new ArrayList<>();
        final List<TattooMask> tattooMasks = new ArrayList<>();
        final List<LookEffect> lookEffects = new ArrayList<>();
        final List<Look> looks = new ArrayList<>();
        final List<LookCategory> lookCategories = new ArrayList<>();
        final List<Translation> translations = new ArrayList<>();
        final List<Style> styles = new ArrayList<>();
    }
}

package com.renvivel.ycf.funcamdatabase;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;

import com.pf.ymk.model.YMKPrimitiveData;
import com.renvivel.ycf.funcamdatabase.color.ColorItem;
import com.renvivel.ycf.funcamdatabase.look.LookEffect;
import com.renvivel.ycf.funcamdatabase.pattern.PatternGroup;
import com.torletro.youcammakeup.jniproxy.UIEyebrowMode;
import com.torletro.youcammakeup.jniproxy.UIHairDyeMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fun-camera template data types. The constant names are what the template database stores.
 */
public final class UIDataType {
    private UIDataType() {
    }

    private static final UIDataType INSTANCE = new UIDataType();

    public static UIDataType getInstance() {
        return INSTANCE;
    }

    /** The masks of a pattern, in their order; empty for an unknown pattern. */
    public List<Mask> getMasks(String patternId) {
        List<Mask> masks = new ArrayList<>();
        for (com.renvivel.ycf.funcamdatabase.mask.Mask row : FunCamDatabase.getMaskDao().listByPatternId(patternId)) {
            masks.add(new Mask(row));
        }
        return masks;
    }

    /** The tattoo masks of a pattern, in their order; empty for an unknown pattern. */
    public List<TattooMask> getTattooMasks(String patternId) {
        List<TattooMask> masks = new ArrayList<>();
        for (com.renvivel.ycf.funcamdatabase.tattoo.TattooMask row : FunCamDatabase.getTattooMaskDao().listByPatternId(patternId)) {
            masks.add(new TattooMask(row));
        }
        return masks;
    }

    /** The pattern with this guid, or null. */
    public CategoryKind getCategory(String patternId) {
        PatternGroup pattern = patternId != null ? FunCamDatabase.getGroupDao().find(patternId) : null;
        return pattern != null ? new CategoryKind(pattern) : null;
    }

    public CategoryKind getCategoryKind(String patternId) {
        return getCategory(patternId);
    }

    public CategoryKind findCategory(String patternId) {
        return getCategory(patternId);
    }

    /** The guids of the patterns of a makeup feature from one source, in the order they were stored. */
    public List<String> getPatternNames(BeautyMode beautyMode, SourceType sourceType) {
        List<String> names = new ArrayList<>();
        for (PatternGroup pattern : FunCamDatabase.getGroupDao().listByType(FunCamEffects.tagOf(beautyMode))) {
            if (sourceType.name().equals(pattern.getSource()) && !names.contains(pattern.getGuid())) {
                names.add(pattern.getGuid());
            }
        }
        return names;
    }

    /**
     * Look guid to the pattern its effect of this makeup feature uses; with patternsOnly, effects
     * without a pattern are left out.
     */
    public Map<String, String> getPatternMap(BeautyMode beautyMode, boolean patternsOnly) {
        Map<String, String> map = new HashMap<>();
        for (LookEffect effect : FunCamDatabase.getEffectDao().listByType(FunCamEffects.tagOf(beautyMode))) {
            String patternGuid = effect.getPatternGuid();
            if (!patternsOnly || (patternGuid != null && !patternGuid.isEmpty())) {
                map.put(effect.getLookGuid(), patternGuid != null ? patternGuid : "");
            }
        }
        return map;
    }

    /**
     * Whether an eyebrow pattern keeps the face's own eyebrow: its template names the ORIGINAL
     * eyebrow mode. The look version is the template's; every version stores the mode the same way.
     */
    public static boolean isOriginalEyebrow(float lookVersion, String patternId) {
        CategoryKind category = patternId != null ? getInstance().getCategory(patternId) : null;
        return category != null && category.getEyebrowProfile().getEyebrowMode() == UIEyebrowMode.EYEBROW_ORIGINAL_MODE;
    }

    /** What a makeup item is, seen from where it is used. */
    public abstract static class Category {
        public abstract CategoryKind getKind();
    }

    /** A pattern: its guid, how it is drawn (texture mode, lipstick profile, eyebrow mode). */
    public static final class CategoryKind extends Category {
        /** The pattern of an item that names none: no masks, default profiles. */
        public static final CategoryKind DEFAULT = new CategoryKind(new PatternGroup("default_original_pattern", "", "",
                "", SourceType.DEFAULT.name(), SupportMode.ALL.name(), 0, false, "", "{}", "", ""));
        public static final CategoryKind DefaultCategory = DEFAULT;

        private final PatternGroup pattern;
        private final JSONObject attributes;

        CategoryKind(PatternGroup pattern) {
            this.pattern = pattern;
            this.attributes = parseAttributes(pattern.getExtraData());
        }

        @Override
        public CategoryKind getKind() {
            return this;
        }

        public String getId() {
            return pattern.getGuid();
        }

        public String getName() {
            return pattern.getGuid();
        }

        public boolean isThreeD() {
            return YMKPrimitiveData.TextureSupportedMode.fromName(pattern.getTextureSupportedMode()).supports3d();
        }

        public LipstickProfile getLipstickProfile() {
            return new LipstickProfile(LipstickProfile.parseType(attributes.optString("lipstick_type")));
        }

        public EyebrowProfile getEyebrowProfile() {
            return new EyebrowProfile(attributes.optInt("eyebrow_mode", EyebrowMode.NONE.getValue()));
        }

        public EyebrowProfile getEyebrow() {
            return getEyebrowProfile();
        }
    }

    /** How the engine draws an eyebrow pattern: with the face's own eyebrow, or as designed. */
    public static final class EyebrowProfile {
        private final int eyebrowMode;

        public EyebrowProfile(int eyebrowMode) {
            this.eyebrowMode = eyebrowMode;
        }

        public UIEyebrowMode getEyebrowMode() {
            return eyebrowMode == EyebrowMode.ORIGINAL.getValue()
                    ? UIEyebrowMode.EYEBROW_ORIGINAL_MODE : UIEyebrowMode.EYEBROW_ART_DESIGN_MODE;
        }
    }

    /** A palette of the template database, by its guid. */
    public static final class Palette {
        /** The keys of the palettes an item without one is drawn with. */
        public static final Palette PRIMARY = new Palette("default_original_palette");
        public static final Palette SECONDARY = new Palette("default_original_palette_2");

        private final String id;

        Palette(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** The colors of a palette as RGB ints; values is null when it has none. */
    public static final class ColorPair {
        private final List<Integer> values;

        ColorPair(List<Integer> values) {
            this.values = values.isEmpty() ? null : Collections.unmodifiableList(values);
        }

        public List<Integer> getValues() {
            return values;
        }

        public int getFirst() {
            return values.get(0);
        }

        /** The second color; the first again for a one-color palette. */
        public int getSecond() {
            return values.get(values.size() > 1 ? 1 : 0);
        }
    }

    /** A template point attribute "x,y"; null when it is empty or not two numbers. */
    private static PointF parsePoint(JSONObject attributes, String key) {
        String[] xy = attributes.optString(key).split(",");
        if (xy.length != 2) {
            return null;
        }
        try {
            return new PointF(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Point toPoint(PointF point) {
        return point != null ? new Point(Math.round(point.x), Math.round(point.y)) : new Point();
    }

    private static JSONObject parseAttributes(String json) {
        try {
            return new JSONObject(json != null ? json : "{}");
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E fallback) {
        for (E value : type.getEnumConstants()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return fallback;
    }

    /**
     * A mask image of a pattern with the anchors its template gives: the eye rectangle, the nine
     * eyebrow/eye points and the four model anchors of a wig or eyewear.
     */
    public static final class Mask {
        public enum Position {
            NONE, UPPER, LOWER, LEFT, RIGHT, CONTOUR
        }

        public enum EyeShadowSide {
            BOTH, LEFT, RIGHT
        }

        public enum FaceContourLayerType {
            CONTOUR, HIGHLIGHT
        }

        private static final String[] POINT_KEYS = {"browhead", "browtop", "browtail", "basicbrowhead",
                "basicbrowtop", "basicbrowtail", "basiceyehead", "basiceyetop", "basiceyetail"};

        private final com.renvivel.ycf.funcamdatabase.mask.Mask row;
        private final JSONObject attributes;

        Mask(com.renvivel.ycf.funcamdatabase.mask.Mask row) {
            this.row = row;
            this.attributes = parseAttributes(row.getExtraData());
        }

        public String getName() {
            return row.getPatternId();
        }

        public int getIndex() {
            return FunCamEffects.toInt(row.getOrder());
        }

        public String getPath() {
            return row.getPath();
        }

        public String getSourcePath() {
            return row.getPath();
        }

        public String getThumbPath() {
            return row.getThumbnail();
        }

        public Position getPosition() {
            return parseEnum(Position.class, attributes.optString("position"), Position.NONE);
        }

        public EyeShadowSide getEyeShadowSide() {
            return parseEnum(EyeShadowSide.class, attributes.optString("eyeshadowside"), EyeShadowSide.BOTH);
        }

        /** The engine layer the template gives the mask, -1 for none. */
        public int getLayer() {
            return attributes.optInt("layer", -1);
        }

        /** The top-left corner of the mask's eye rectangle. */
        public Point getPoint() {
            return new Point(attributes.optInt("eyeleft"), attributes.optInt("eyetop"));
        }

        private PointF point(int index) {
            PointF point = parsePoint(attributes, POINT_KEYS[index]);
            return point != null ? point : new PointF();
        }

        public PointF getPoint0() {
            return point(0);
        }

        public PointF getPoint1() {
            return point(1);
        }

        public PointF getPoint2() {
            return point(2);
        }

        public PointF getPoint3() {
            return point(3);
        }

        public PointF getPoint4() {
            return point(4);
        }

        public PointF getPoint5() {
            return point(5);
        }

        public PointF getPoint6() {
            return point(6);
        }

        public PointF getPoint7() {
            return point(7);
        }

        public PointF getPoint8() {
            return point(8);
        }

        /** The eye quad the template gives: left, top, right and bottom points. */
        public Point getPointA() {
            return toPoint(parsePoint(attributes, "eyeleft"));
        }

        public Point getPointB() {
            return toPoint(parsePoint(attributes, "eyetop"));
        }

        public Point getPointC() {
            return toPoint(parsePoint(attributes, "eyeright"));
        }

        public Point getPointD() {
            return toPoint(parsePoint(attributes, "eyebottom"));
        }

        /** The eyebrow's shape image, drawn over the mask. */
        public String getOverlayPath() {
            return attributes.optString("shapesrc");
        }

        /** The mask's own image (imagesrc), such as an eye contact lens. */
        public String getPreviewPath() {
            return attributes.optString("imagesrc");
        }

        /** The 3D model file of an accessory; empty for none. */
        public String getModelPath() {
            return row.getObbPath();
        }

        public String getOccluderPath() {
            return row.getOccluderPath();
        }

        private PointF size(String key) {
            PointF size = parsePoint(attributes, key);
            return size != null ? size : FunCamEffects.EMPTY_SIZE;
        }

        /** The model anchors; FunCamEffects.EMPTY_SIZE where the template gives none. */
        public PointF getSizeA() {
            return size("modelanchorlefttop");
        }

        public PointF getSizeB() {
            return size("modelanchorrighttop");
        }

        public PointF getSizeC() {
            return size("modelanchorleftbottom");
        }

        public PointF getSizeD() {
            return size("modelanchorrightbottom");
        }
    }

    /** A tattoo mask of a pattern: its quad on the eye (eyeleft/eyetop/eyeright/eyebottom points), side, position and blend mode. */
    public static final class TattooMask {
        public enum TattooEyeShadowSide {
            BOTH, LEFT, RIGHT
        }

        public enum TattooPosition {
            NONE, UPPER, LOWER
        }

        /** The blend modes a template names, in the engine's order. */
        private enum BlendMode {
            NORMAL, MULTIPLY, SCREEN, OVERLAY
        }

        private final com.renvivel.ycf.funcamdatabase.tattoo.TattooMask row;
        private final JSONObject attributes;

        TattooMask(com.renvivel.ycf.funcamdatabase.tattoo.TattooMask row) {
            this.row = row;
            this.attributes = parseAttributes(row.getExtraData());
        }

        /** The engine index of a blend mode name; NORMAL for an unknown one. */
        public static int typeIndex(String tattooType) {
            return parseEnum(BlendMode.class, tattooType, BlendMode.NORMAL).ordinal();
        }

        public String getPath() {
            return row.getPath();
        }

        public String getTattooType() {
            return attributes.optString("blend_mode");
        }

        /** Masks are layered in their order. */
        public int getLayerId() {
            return FunCamEffects.toInt(row.getOrder());
        }

        public TattooEyeShadowSide getEyeShadowSide() {
            return parseEnum(TattooEyeShadowSide.class, attributes.optString("side"), TattooEyeShadowSide.BOTH);
        }

        public TattooPosition getPosition() {
            return parseEnum(TattooPosition.class, attributes.optString("position"), TattooPosition.NONE);
        }

        public Point getPointA() {
            return toPoint(parsePoint(attributes, "eyeleft"));
        }

        public Point getPointB() {
            return toPoint(parsePoint(attributes, "eyetop"));
        }

        public Point getPointC() {
            return toPoint(parsePoint(attributes, "eyeright"));
        }

        public Point getPointD() {
            return toPoint(parsePoint(attributes, "eyebottom"));
        }

        /** The eyebrow's head, top and tail points. */
        public Point getBrowPointA() {
            return toPoint(parsePoint(attributes, "browhead"));
        }

        public Point getBrowPointB() {
            return toPoint(parsePoint(attributes, "browtop"));
        }

        public Point getBrowPointC() {
            return toPoint(parsePoint(attributes, "browtail"));
        }
    }

    /** A template color ("FF8040") as RGB; black when it is not hex. */
    private static int parseRgb(String hex) {
        try {
            return Integer.parseInt(hex.trim(), 16);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * A color the fun camera draws: ARGB, intensity, the eye shadow's shimmer (special, 0 for a
     * matte color) and the lipstick shininess and glossiness.
     */
    public static final class MakeupColor {
        private final int color;
        private final int intensity;
        private final int special;
        private final int shininess;
        private final int glossiness;
        private UIEyebrowMode mode;

        public MakeupColor(int color) {
            this(color, 0, 0, 0, 0, null);
        }

        public MakeupColor(MakeupColor other) {
            this(other.color, other.intensity, other.special, other.shininess, other.glossiness, other.mode);
        }

        private MakeupColor(int color, int intensity, int special, int shininess, int glossiness, UIEyebrowMode mode) {
            this.color = color;
            this.intensity = intensity;
            this.special = special;
            this.shininess = shininess;
            this.glossiness = glossiness;
            this.mode = mode;
        }

        static MakeupColor of(ColorItem item) {
            JSONObject data = parseAttributes(item.getColorValue());
            int shimmer = data.optInt("shimmer_intensity", 0);
            return new MakeupColor(0xFF000000 | parseRgb(item.getColor()), FunCamEffects.toInt(item.getIntensity()),
                    data.optBoolean("is_shimmer") ? shimmer : 0, shimmer, data.optInt("shine_intensity", 0), null);
        }

        public int getSpecial() {
            return special;
        }

        public int getColor() {
            return color;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getShininess() {
            return shininess;
        }

        public int getGlossiness() {
            return glossiness;
        }

        public int getRed() {
            return Color.red(color);
        }

        public int getGreen() {
            return Color.green(color);
        }

        public int getBlue() {
            return Color.blue(color);
        }

        /** The eyebrow mode the color is drawn in; null keeps the pattern's. */
        public void setMode(UIEyebrowMode mode) {
            this.mode = mode;
        }
    }

    /** How a lipstick palette is drawn: the lipstick type, and the tint (RGB) and its alpha. */
    public static final class LipStickPalette {
        /** A lipstick of the default type with no tint. */
        public static final LipStickPalette DEFAULT = new LipStickPalette(LipstickProfile.defaultProfile().getLipstickType(), 0, 0);

        /** How the lipstick blends with the lips: a thick lipstick covers them (multiply). */
        public enum BlendMode {
            NORMAL, MULTIPLY;

            public boolean isMultiply() {
                return this == MULTIPLY;
            }
        }

        private final LipstickProfile.LipstickType type;
        private final int tint;
        private final int tintAlpha;

        public LipStickPalette(LipstickProfile.LipstickType type, int tint, int tintAlpha) {
            this.type = type;
            this.tint = tint;
            this.tintAlpha = tintAlpha;
        }

        public LipstickProfile.LipstickType getType() {
            return type;
        }

        public int getTint() {
            return tint;
        }

        public int getTintAlpha() {
            return tintAlpha;
        }

        public BlendMode getBlendMode() {
            return type == LipstickProfile.LipstickType.THICK ? BlendMode.MULTIPLY : BlendMode.NORMAL;
        }
    }

    /** One effect of a look as the fun camera applies it. */
    public static final class Layer {
        final LookEffect effect;
        private final JSONObject intensity;
        private final JSONObject paletteInfo;

        Layer(LookEffect effect) {
            this.effect = effect;
            this.intensity = parseAttributes(effect.getIntensity());
            this.paletteInfo = parseAttributes(effect.getPaletteInfo());
        }

        public BeautyMode getBeautyMode() {
            return FunCamEffects.modeOf(effect.getEffectType());
        }

        public String getPatternId() {
            return effect.getPatternGuid();
        }

        /** The palette the template names; the effect's own color group when it names none. */
        public String getPaletteId() {
            String guid = paletteInfo.optString("palette_guid");
            return guid.isEmpty() ? effect.getColorGroupId() : guid;
        }

        /** The palette whose tint a lipstick takes instead of its own; null, as the templates name none. */
        public String getFallbackLipPaletteId() {
            return null;
        }

        public List<MakeupColor> getColors() {
            List<MakeupColor> colors = new ArrayList<>();
            for (ColorItem item : colorItems()) {
                colors.add(MakeupColor.of(item));
            }
            return colors;
        }

        /** The effect's own colors; an effect that lists none takes its palette's. */
        List<ColorItem> colorItems() {
            String groupId = effect.getColorGroupId();
            List<ColorItem> items = groupId != null
                    ? FunCamDatabase.getColorDao().listByColorGroupId(groupId) : new ArrayList<ColorItem>();
            if (items.isEmpty()) {
                com.renvivel.ycf.funcamdatabase.palette.Palette palette = FunCamDatabase.getPaletteDao().find(getPaletteId());
                if (palette != null) {
                    items = FunCamDatabase.getColorDao().listByColorGroupId(palette.getColorGroupId());
                }
            }
            return items;
        }

        int getIntensity() {
            return intensity.optInt("intensity", 0);
        }

        public int getHiddenIntensity() {
            return intensity.optInt("hidden_intensity", -1);
        }

        /** The size change of an eye contact or eye enlarger: the template's radius. */
        public int getSizeIntensity() {
            return Math.max(intensity.optInt("radius", 0), 0);
        }
    }

    /** A look as the fun camera applies it: its name, template version and effects. */
    public static class Look {
        public static final Look DEFAULT = new Look(null, Collections.<LookEffect>emptyList());

        final com.renvivel.ycf.funcamdatabase.look.Look row;
        final List<LookEffect> effects;

        Look(com.renvivel.ycf.funcamdatabase.look.Look row, List<LookEffect> effects) {
            this.row = row;
            this.effects = effects;
        }

        /** The look's name in the current locale; "" for the default look. */
        public String getName() {
            return row != null ? new LocalizedString(row.getName()).getLocalizedString() : "";
        }

        public float getLookVersion() {
            return row != null ? row.getVersion() : 0;
        }

        public List<Layer> getLayers() {
            List<Layer> layers = new ArrayList<>();
            for (LookEffect effect : effects) {
                layers.add(new Layer(effect));
            }
            return layers;
        }
    }

    /** A look as the editor's look panel lists and applies it. */
    public static final class LookDefinition extends Look {
        /** The look that takes every effect off. */
        public static final LookDefinition DefaultLook = new LookDefinition(null, Collections.<LookEffect>emptyList());

        private static final String DEFAULT_LABEL = "default_original_look";
        private static final float DEFAULT_STRENGTH = 50;

        LookDefinition(com.renvivel.ycf.funcamdatabase.look.Look row, List<LookEffect> effects) {
            super(row, effects);
        }

        /** The look's guid, by which FunCamEffects.getLookDefinition finds it. */
        public String getLabel() {
            return row != null ? row.getGuid() : DEFAULT_LABEL;
        }

        public String getThumbnailPath() {
            return row != null ? row.getThumbnail() : null;
        }

        public float getStrength() {
            return DEFAULT_STRENGTH;
        }

        /** The template version, which decides how an eyebrow is drawn. */
        public float getEyebrowValue() {
            return getLookVersion();
        }

        public List<EffectItem> getEffectItems() {
            List<EffectItem> items = new ArrayList<>();
            for (LookEffect effect : effects) {
                items.add(new EffectItem(new Layer(effect)));
            }
            return items;
        }
    }

    /** One effect of a look as the editor applies it. */
    public static final class EffectItem {
        private final Layer layer;

        EffectItem(Layer layer) {
            this.layer = layer;
        }

        public BeautyMode getType() {
            return layer.getBeautyMode();
        }

        /** The pattern guid. */
        public String getId() {
            return layer.getPatternId();
        }

        /** The palette guid. */
        public String getName() {
            return layer.getPaletteId();
        }

        /** The style guid. */
        public String getPatternId() {
            return layer.effect.getStyleGuid();
        }

        public List<ColorValue> getColorValues() {
            List<ColorValue> colors = new ArrayList<>();
            for (ColorItem item : layer.colorItems()) {
                colors.add(ColorValue.of(item, getStrength()));
            }
            return colors;
        }

        public int getColorCount() {
            return layer.colorItems().size();
        }

        public float getStrength() {
            return layer.getIntensity();
        }

        public float getValue() {
            return layer.getIntensity();
        }

        public float getSize() {
            return layer.getSizeIntensity();
        }

        public int getDefaultIntensity() {
            return layer.getIntensity();
        }
    }

    /** Where a template came from. */
    public enum SourceType {
        DEFAULT,
        DOWNLOAD,
        SKU,
        CUSTOM
    }

    /** The modes a template can be used in. */
    public enum SupportMode {
        ALL,
        EDIT
    }

    /** The locale keys of localized template texts; def is the text for any other locale. */
    public enum LocaleEnum {
        enu,
        cht,
        chs,
        jpn,
        kor,
        deu,
        esp,
        fra,
        ita,
        plk,
        ptb,
        ptg,
        prt,
        rus,
        nld,
        idn,
        mys,
        tha,
        tur,
        def;

        /** Android locale ("language" or "language_COUNTRY") to its key. */
        public static final Map<String, LocaleEnum> localeMap = buildLocaleMap();

        private static Map<String, LocaleEnum> buildLocaleMap() {
            Map<String, LocaleEnum> map = new HashMap<>();
            map.put("en", enu);
            map.put("zh_TW", cht);
            map.put("zh_CN", chs);
            map.put("ja", jpn);
            map.put("ko", kor);
            map.put("de", deu);
            map.put("es", esp);
            map.put("fr", fra);
            map.put("it", ita);
            map.put("pl", plk);
            map.put("pt_BR", ptb);
            map.put("pt_PT", ptg);
            map.put("pt", prt);
            map.put("ru", rus);
            map.put("nl", nld);
            map.put("in", idn);
            map.put("ms", mys);
            map.put("th", tha);
            map.put("tr", tur);
            return Collections.unmodifiableMap(map);
        }
    }

    /** How a lipstick is drawn; a template names it in its lipstick_profile element. */
    public static final class LipstickProfile {
        public enum LipstickType {
            GLOSS, BRIGHT, CHERRY, THICK
        }

        private final LipstickType lipstickType;

        public LipstickProfile(LipstickType lipstickType) {
            this.lipstickType = lipstickType;
        }

        public static LipstickProfile defaultProfile() {
            return new LipstickProfile(LipstickType.BRIGHT);
        }

        /** The template's type name in any case; an unknown or empty one is the default type. */
        public static LipstickType parseType(String type) {
            for (LipstickType value : LipstickType.values()) {
                if (value.name().equalsIgnoreCase(type)) {
                    return value;
                }
            }
            return defaultProfile().getLipstickType();
        }

        public LipstickType getLipstickType() {
            return lipstickType;
        }
    }

    /** How an eyebrow pattern is drawn; value is what a pattern's eyebrow_mode attribute stores. */
    public enum EyebrowMode {
        NONE(-1, UIEyebrowMode.EYEBROW_ART_DESIGN_MODE),
        ART_DESIGN(0, UIEyebrowMode.EYEBROW_ART_DESIGN_MODE),
        /** The face's own eyebrow: nothing of it is hidden, no color is put on it. */
        ORIGINAL(1, UIEyebrowMode.EYEBROW_ORIGINAL_MODE);

        private final int value;
        private final UIEyebrowMode mode;

        EyebrowMode(int value, UIEyebrowMode mode) {
            this.value = value;
            this.mode = mode;
        }

        public int getValue() {
            return value;
        }

        /** The engine's mode. */
        public UIEyebrowMode getMode() {
            return mode;
        }

        /** The hidden intensity of the eyebrow: none for the original one. */
        public int getIntensity() {
            return 0;
        }

        /** The color index of an eyebrow whose color names none. */
        public int getDefaultColor() {
            return 0;
        }

        public float getDefaultStrength() {
            return 0;
        }

        /** The template's type name ("original", "art_design") in any case; anything else is NONE. */
        public static EyebrowMode fromType(String type) {
            for (EyebrowMode mode : values()) {
                if (mode.name().equalsIgnoreCase(type)) {
                    return mode;
                }
            }
            return NONE;
        }
    }

    /**
     * A color of a palette or pattern: its RGB, its value (the color's intensity in the template,
     * which the editor's look parameters take as the color id), a strength, and its extra data.
     */
    public static final class ColorValue {
        private final int rgb;
        private int color;
        private float strength;
        private final JSONObject data;

        /** A black color with this value and no extra data. */
        public ColorValue(int color) {
            this(0, color, 0, new JSONObject());
        }

        public ColorValue(ColorValue other) {
            this(other.rgb, other.color, other.strength, other.data);
        }

        private ColorValue(int rgb, int color, float strength, JSONObject data) {
            this.rgb = rgb;
            this.color = color;
            this.strength = strength;
            this.data = data;
        }

        /** A color row of the template database, with the strength of the effect it belongs to. */
        static ColorValue of(ColorItem item, float strength) {
            return new ColorValue(parseRgb(item.getColor()), FunCamEffects.toInt(item.getIntensity()), strength,
                    parseAttributes(item.getColorValue()));
        }

        public int getColor() {
            return color;
        }

        public void setColor(float color) {
            this.color = Math.round(color);
        }

        public float getStrength() {
            return strength;
        }

        public void setStrength(float strength) {
            this.strength = strength;
        }

        public int getRed() {
            return Color.red(rgb);
        }

        public int getGreen() {
            return Color.green(rgb);
        }

        public int getBlue() {
            return Color.blue(rgb);
        }

        /** The layer of an eye shadow or tattoo color: the first level byte of a level color. */
        public int getLayerType() {
            return data.optInt("level_r", 0);
        }

        /** The overlay shade of an eye shadow color: the second level byte of a level color. */
        public int getShade() {
            return data.optInt("level_g", 0);
        }

        /** The lipstick width, softness and shine the color's level and shimmer data give. */
        public int getWidth() {
            return data.optInt("level_r", 0);
        }

        public int getSoftness() {
            return data.optInt("shimmer_intensity", 0);
        }

        public int getShine() {
            return data.optInt("shine_intensity", 0);
        }

        /** The eight curve values of a face widget or wig color; null, as the templates give colors none. */
        public int[] getCurve() {
            return null;
        }

        /** The hair dye mode the template names; the generic mode for any other. */
        public UIHairDyeMode getMode() {
            return parseEnum(UIHairDyeMode.class, data.optString("hair_dye_mode"), UIHairDyeMode.HAIR_DYE_GENERIC_MODE);
        }

        /** The eyebrow mode value of the color; -1 (none), as the templates store the mode on the pattern. */
        public int getModeValue() {
            return EyebrowMode.NONE.getValue();
        }

        /**
         * The color's extra data as the template database stores it (ColorInfo.ExtraData): a JSON
         * object of the optional color properties, read back by TemplateParser and the effects.
         */
        public static final class Data {
            private final JSONObject json = new JSONObject();

            private Data() {
            }

            public static Data empty() {
                return new Data();
            }

            public static Data of(String levelRed, String levelGreen, String isShimmer, String shimmerIntensity,
                                  String engineColor, String shineIntensity, String hairDyeMode) {
                Data data = new Data();
                data.put("level_r", levelRed);
                data.put("level_g", levelGreen);
                data.put("is_shimmer", isShimmer);
                data.put("shimmer_intensity", shimmerIntensity);
                data.put("engine_color", engineColor);
                data.put("shine_intensity", shineIntensity);
                data.put("hair_dye_mode", hairDyeMode);
                return data;
            }

            public static Data ofLevel(int levelRed, int levelGreen, boolean isShimmer, int shimmerIntensity,
                                       String engineColor, int shineIntensity, String hairDyeMode) {
                return of(String.valueOf(levelRed), String.valueOf(levelGreen), String.valueOf(isShimmer),
                        String.valueOf(shimmerIntensity), engineColor, String.valueOf(shineIntensity), hairDyeMode);
            }

            /** An engine color as stored: the hex RGB of the template ("#" and case dropped), or "". */
            public static String engineColor(String engineColor) {
                return engineColor == null || engineColor.trim().isEmpty() ? "" : FunCamEffects.normalizeColor(engineColor);
            }

            private void put(String key, String value) {
                try {
                    json.put(key, value != null ? value : "");
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }

            @Override
            public String toString() {
                return json.toString();
            }
        }
    }
}

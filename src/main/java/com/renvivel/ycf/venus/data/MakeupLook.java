/*
 * Models one makeup look as a set of optional product slots. Each slot holds a Sku2 or a subclass
 * that adds product data, such as a second strength, a size, an intensity, 3D models for
 * accessories, texture flags or tag colours. Sku2 carries the product metadata, the pattern,
 * palette and style ids, a strength and a colour list, and each subclass overrides isValid to
 * choose which ids must pass the FunCamEffects checks. The copy constructor rebuilds every
 * non-null slot it copies through the matching copy constructor, while setters either copy or
 * store their argument as given. Unset floats hold -1 and unset slots hold null.
 */
package com.renvivel.ycf.venus.data;

import com.torletro.youcammakeup.jniproxy.ModelData;
import com.torletro.youcammakeup.jniproxy.UIHairDyeMode;
import com.renvivel.ycf.clflurry.YMKFeatures.EventFeature;
import com.renvivel.ycf.database.more.timestamp.SkuDetail;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType.ColorValue;
import com.renvivel.ycf.funcamdatabase.UIDataType.Mask;
import com.renvivel.ycf.kernelctrl.sku.SkuManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MakeupLook
{
    /**
     * Base product record. By default it is valid only when both a pattern id and a palette id are
     * non-null and accepted by FunCamEffects.
     */
    public static class Sku2
    {
        /**
         * Set once per constructor; the no-argument constructor uses SkuManager.defaultSku, while
         * copying a null source leaves it null.
         */
        private final SkuDetail metadata;

        private String patternId;

        public void setStrength(float value)
        {
            strength = value;
        }

        private String paletteId;

        private String styleId;

        /**
         * -1 means no strength has been set.
         */
        private float strength = -1.0F;

        /**
         * Constructors add a copy of each ColorValue, but getColors returns this list itself, so a
         * caller that edits the returned list changes this sku.
         */
        private final List<ColorValue> colors = new ArrayList<ColorValue>();

        public String getPatternId()
        {
            return patternId;
        }

        public String getPaletteId()
        {
            return paletteId;
        }

        public String getStyleId()
        {
            return styleId;
        }

        /**
         * Returns null instead of throwing when no colour was given.
         */
        public ColorValue getFirstColor()
        {
            return !colors.isEmpty() ? colors.get(0) : null;
        }

        public List<ColorValue> getColors()
        {
            return colors;
        }

        public float getStrength()
        {
            return strength;
        }

        public Sku2()
        {
            metadata = SkuManager.defaultSku;
        }

        public Sku2(SkuDetail metadata)
        {
            this.metadata = metadata;
        }

        /**
         * Each input colour is copied one by one, and colors is iterated directly, so it must not
         * be null.
         */
        public Sku2(SkuDetail metadata, String patternId, String paletteId, String styleId, Iterable<ColorValue> colors, float strength)
        {
            this(metadata);
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.styleId = styleId;
            this.strength = strength;
            for (ColorValue color : colors)
                this.colors.add(new ColorValue(color));
        }

        /**
         * A null colour leaves the list empty, so getFirstColor then returns null; the palette and
         * style ids stay null.
         */
        public Sku2(SkuDetail metadata, String patternId, ColorValue color, float strength)
        {
            this(metadata);
            this.patternId = patternId;
            this.strength = strength;
            if (color != null)
                colors.add(new ColorValue(color));
        }

        /**
         * Accepts null. A null source gives null metadata, null ids, strength -1 and no colours,
         * which differs from Sku2(), whose metadata is SkuManager.defaultSku.
         */
        public Sku2(Sku2 value)
        {
            this.metadata = value == null ? null : value.getMetadata();
            this.patternId = value == null ? null : value.getPatternId();
            this.paletteId = value == null ? null : value.getPaletteId();
            this.styleId = value == null ? null : value.getStyleId();
            this.strength = value == null ? -1 : value.getStrength();

            if (value != null)
                for (ColorValue color : value.colors)
                    colors.add(new ColorValue(color));
        }

        // Both checks are always evaluated (non-short-circuit &).
        public boolean isValid()
        {
            // Example: a valid pattern id with a null palette id gives false, and the null checks
            // keep null ids away from the FunCamEffects calls.
            return (patternId != null && FunCamEffects.isValidPattern(patternId))
                             & (paletteId != null && FunCamEffects.isValidPalette(paletteId));
        }

        public SkuDetail getMetadata()
        {
            return metadata;
        }

        @Override
        public String toString()
        {
            // A missing metadata object is shown as fixed text instead of being dereferenced for
            // its guid.
            String result = "Sku";
            result += " guid=" + (metadata == null ? "NULL metadata" : String.valueOf(metadata.getGuid()));
            result += ", getStyleID=" + getStyleId();
            result += ", getPatternID=" + getPatternId();
            result += ", getPaletteID=" + getPaletteId();
            result += ", getStrength=" + getStrength();
            result += ", getColors=" + getColors();
            return result;
        }

        /**
         * isValid is dispatched on the runtime type, so each subclass's own rule applies here; the
         * generic T lets callers keep the subclass type. getTextureSku uses this to hide invalid
         * textures.
         */
        public static <T extends Sku2> T nullIfInvalid(T value)
        {
            return (value == null || !value.isValid()) ? null : value;
        }
    }

    /**
     * Keeps Sku2's rule that both the pattern and the palette must be valid.
     */
    public static class DoubleEyelidSku extends Sku2
    {
        public DoubleEyelidSku(Sku2 other)
        {
            super(other);
        }
    }

    /**
     * A pattern-only product: validity depends on the pattern id alone.
     */
    public static class PatternSku extends Sku2
    {
        /**
         * Uses SkuManager.defaultSku as the metadata and leaves the palette and style ids null; a
         * null colour gives an empty colour list.
         */
        public PatternSku(String patternId, float strength, ColorValue color)
        {
            super(SkuManager.defaultSku, patternId, color, strength);
        }

        public PatternSku(PatternSku value)
        {
            super(value);
        }

        @Override
        public boolean isValid()
        {
            return FunCamEffects.isValidPattern(getPatternId());
        }
    }

    /**
     * The opposite of PatternSku: validity depends only on the palette id, and the pattern id is
     * not consulted.
     */
    public static class ModelSku extends Sku2
    {
        public ModelSku(Sku2 value)
        {
            super(value);
        }

        @Override
        public boolean isValid()
        {
            return FunCamEffects.isValidPalette(getPaletteId());
        }
    }

    public static class StrengthSku extends Sku2
    {
        /**
         * A second strength value, -1 when unset.
         */
        private float strength2 = -1.0F;

        public void setStrength2(float strength)
        {
            strength2 = strength;
        }

        public float getStrength2()
        {
            return strength2;
        }

        public StrengthSku(StrengthSku value)
        {
            // Goes through the six-argument Sku2 constructor, so the colours are copied one by
            // one. A null source gives null metadata and ids, no colours, and -1 for both strength
            // and strength2.
            super(value == null ? null : value.getMetadata(),
                    value == null ? null : value.getPatternId(),
                    value == null ? null : value.getPaletteId(),
                    value == null ? null : value.getStyleId(),
                    value == null ? new ArrayList<ColorValue>() : value.getColors(),
                    value == null ? -1 : value.getStrength());

            if (value != null)
                strength2 = value.getStrength2();
        }

        /**
         * Skus built this way always have a null style id.
         */
        public StrengthSku(SkuDetail metadata, String patternId, String paletteId, List<ColorValue> colors, float strength, float strength2)
        {
            super(metadata, patternId, paletteId, null, colors, strength);
            this.strength2 = strength2;
        }
    }

    public static class SizeSku extends Sku2
    {
        /**
         * -1 when unset.
         */
        private float size = -1.0F;

        public float getSize()
        {
            return size;
        }

        public SizeSku(SizeSku value)
        {
            // For a null source, super gives the Sku2 null-copy defaults and size becomes -1.
            super(value);
            this.size = value == null ? -1 : value.getSize();
        }

        @Override
        public String toString()
        {
            String result = super.toString();
            result += ", getSizeStrength=" + getSize();
            return result;
        }

        public SizeSku(SkuDetail metadata, String patternId, String paletteId, List<ColorValue> colors, float strength, float size)
        {
            // Skus built this way always have a null style id.
            super(metadata, patternId, paletteId, null, colors, strength);
            this.size = size;
        }
    }

    public static final class IntensitySku extends Sku2
    {
        /**
         * Defaults to 50, which is also used when copying from null and by the no-argument
         * constructor.
         */
        private int intensity = 50;

        public int getIntensity()
        {
            return intensity;
        }

        public IntensitySku(IntensitySku value)
        {
            super(value);
            this.intensity = value == null ? 50 : value.intensity;
        }

        public IntensitySku(SkuDetail metadata, String patternId, String paletteId, List<ColorValue> colors, float strength, int intensity)
        {
            // Sets the style id to the empty string, not null as the other extended skus do.
            super(metadata, patternId, paletteId, "", colors, strength);
            this.intensity = intensity;
        }

        /**
         * Calls Sku2() implicitly: metadata is SkuManager.defaultSku, the ids are null, strength
         * is -1 and intensity is 50.
         */
        public IntensitySku()
        {
        }
    }

    /**
     * An accessory product tied to an EventFeature; it has no palette id, and its strength is 0.
     */
    public static class EventSku extends Sku2
    {
        private EventFeature feature;
        private Mask mask;

        /**
         * Package-private, so each subclass passes its own fixed EventFeature. The single-colour
         * Sku2 constructor receives a null colour, so the colour list starts empty, and mask stays
         * null when none is given.
         */
        EventSku(EventFeature feature, SkuDetail metadata, String patternId, Mask mask)
        {
            super(metadata, patternId, null, 0.0F);
            this.feature = feature;
            if (mask != null)
                this.mask = mask;
        }

        public final Mask getMask()
        {
            return mask;
        }

        // Both checks are always evaluated (non-short-circuit &).
        @Override
        public boolean isValid()
        {
            // Needs a pattern id that is both valid and supported; a valid but unsupported pattern
            // gives false, and the palette id plays no part.
            return (getPatternId() != null && FunCamEffects.isValidPattern(getPatternId()))
                             & FunCamEffects.isSupportedPattern(getPatternId());
        }
    }

    public static class EyeWearSku extends EventSku
    {
        /**
         * Copied through ModelData's copy constructor whenever this sku is built, so each sku has
         * its own model instance.
         */
        private ModelData model;
        private boolean attached;

        public EyeWearSku(EyeWearSku value)
        {
            // The source must not be null, because its metadata is read in the super call; the
            // feature is always EventFeature.EyeWear.
            super(EventFeature.EyeWear, value.getMetadata(), value.getPatternId(), value.getMask());
            this.model = value.getModel() == null ? null : new ModelData(value.getModel());
            this.attached = value.isAttached();
        }

        public EyeWearSku(SkuDetail metadata, String patternId, ModelData model, boolean attached)
        {
            super(EventFeature.EyeWear, metadata, patternId, null);
            this.model = model != null ? new ModelData(model) : null;
            this.attached = attached;
        }

        public ModelData getModel()
        {
            return model;
        }

        public boolean isAttached()
        {
            return attached;
        }
    }

    public static class HairBandSku extends EventSku
    {
        private ModelData model;
        private boolean attached;

        public HairBandSku(HairBandSku value)
        {
            // The source must not be null; the feature is always EventFeature.HairBand.
            super(EventFeature.HairBand, value.getMetadata(), value.getPatternId(), value.getMask());
            this.model = value.getModel() == null ? null : new ModelData(value.getModel());
            this.attached = value.isAttached();
        }

        public HairBandSku(SkuDetail metadata, String patternId, ModelData model, boolean attached)
        {
            super(EventFeature.HairBand, metadata, patternId, null);
            this.model = model != null ? new ModelData(model) : null;
            this.attached = attached;
        }

        public ModelData getModel()
        {
            return model;
        }

        public boolean isAttached()
        {
            return attached;
        }
    }

    public static class NecklaceSku extends EventSku
    {
        private ModelData model;
        private boolean attached;

        public NecklaceSku(NecklaceSku value)
        {
            // The source must not be null; the feature is always EventFeature.Necklace.
            super(EventFeature.Necklace, value.getMetadata(), value.getPatternId(), value.getMask());
            this.model = value.getModel() == null ? null : new ModelData(value.getModel());
            this.attached = value.isAttached();
        }

        public NecklaceSku(SkuDetail metadata, String patternId, ModelData model, boolean attached)
        {
            super(EventFeature.Necklace, metadata, patternId, null);
            this.model = model != null ? new ModelData(model) : null;
            this.attached = attached;
        }

        public ModelData getModel()
        {
            return model;
        }

        public boolean isAttached()
        {
            return attached;
        }
    }

    public static class EarringSku extends EventSku
    {
        private ModelData leftModel, rightModel;
        /**
         * The field initialisers set mirrored and locked to true, but both constructors assign all
         * four flags, so those initial values never survive construction.
         */
        private boolean pierced, clipOn, mirrored = true, locked = true;

        public EarringSku(EarringSku value)
        {
            // The source must not be null because super reads it first; each side's model is
            // copied only when present.
            super(EventFeature.Earrings, value.getMetadata(), value.getPatternId(), value.getMask());
            this.leftModel = value != null && value.getLeftModel() != null ? new ModelData(value.getLeftModel()) : null;
            this.rightModel = value != null && value.getRightModel() != null ? new ModelData(value.getRightModel()) : null;
            this.pierced = value == null ? false : value.isPierced();
            this.clipOn = value == null ? false : value.isClipOn();
            this.mirrored = value == null ? false : value.isMirrored();
            this.locked = value != null ? value.isLocked() : false;
        }

        public EarringSku(SkuDetail metadata, String patternId, ModelData leftModel, ModelData rightModel, boolean pierced, boolean clipOn, boolean mirrored, boolean locked)
        {
            super(EventFeature.Earrings, metadata, patternId, null);
            // Each model is copied when given, and a missing side stays null.
            this.leftModel = leftModel != null ? new ModelData(leftModel) : null;
            this.rightModel = rightModel != null ? new ModelData(rightModel) : null;
            this.pierced = pierced;
            this.clipOn = clipOn;
            this.mirrored = mirrored;
            this.locked = locked;
        }

        public ModelData getLeftModel()
        {
            return leftModel;
        }

        public ModelData getRightModel()
        {
            return rightModel;
        }

        public boolean isPierced()
        {
            return pierced;
        }

        public boolean isClipOn()
        {
            return clipOn;
        }

        public boolean isMirrored()
        {
            return mirrored;
        }

        public boolean isLocked()
        {
            return locked;
        }

    }

    /**
     * Adds a named texture with an optional model, three flags and an alpha value.
     */
    public static class TextureSku extends Sku2
    {
        private String name;
        private ModelData model;
        private boolean patterned, smooth, shiny;
        private int alpha;

        public String getName()
        {
            return name;
        }

        public ModelData getModel()
        {
            return model;
        }

        public boolean isPatterned()
        {
            return patterned;
        }

        public boolean isSmooth()
        {
            return smooth;
        }

        public int getAlpha()
        {
            return alpha;
        }

        public boolean isShiny()
        {
            return shiny;
        }

        public TextureSku(TextureSku value)
        {
            super(value);
            name = value == null ? null : value.getName();
            model = value != null && value.getModel() != null ? new ModelData(value.getModel()) : null;
            patterned = value != null && value.isPatterned();
            smooth = value != null && value.isSmooth();
            // A null source gives a null name, no model, all flags false and alpha 40.
            alpha = value != null ? value.getAlpha() : 40;
            shiny = value != null && value.isShiny();
        }

        public TextureSku(SkuDetail metadata, String patternId, String paletteId, List<ColorValue> colors, float strength, String name, ModelData model, boolean smooth, boolean shiny)
        {
            super(metadata, patternId, paletteId, null, colors, strength);
            this.name = name;
            this.model = model != null ? new ModelData(model) : null;
            // This constructor always starts with patterned false and alpha 40, and it leaves the
            // style id null.
            this.patterned = false;
            this.smooth = smooth;
            this.alpha = 40;
            this.shiny = shiny;
        }
    }

    public static class HairDyeSku extends Sku2
    {
        /**
         * A third strength value; copying from null sets it to -1.
         */
        private float strength3;
        private UIHairDyeMode mode = UIHairDyeMode.HAIR_DYE_GENERIC_MODE;

        public float getStrength3()
        {
            return strength3;
        }

        /**
         * Uses the null-accepting Sku2 copy, so sku may be null; only the base Sku2 fields of sku
         * are kept.
         */
        public HairDyeSku(Sku2 sku, float strength3)
        {
            super(sku);
            this.strength3 = strength3;
        }

        public HairDyeSku(HairDyeSku value)
        {
            super(value);
            this.strength3 = value != null ? value.getStrength3() : -1.0F;
        }
    }

    /**
     * Pattern ids used as tags, each with its own colour. Validity comes only from the tags, not
     * from the base pattern or palette ids.
     */
    public static class TagSku extends Sku2
    {
        private List<String> tagNames;
        private Map<String, ColorValue> tagColors;

        /**
         * The colour is copied on insert. Adding the same name twice lists it twice but keeps only
         * the latest colour in the map.
         */
        public void addTag(String tagName, ColorValue tagColor)
        {
            tagNames.add(tagName);
            tagColors.put(tagName, new ColorValue(tagColor));
        }

        public List<String> getTagNames()
        {
            // Returns a new list, so callers cannot change the tags through it.
            return new ArrayList<String>(tagNames);
        }

        public ColorValue getTagColor(String tagName)
        {
            return tagColors.get(tagName);
        }

        public TagSku()
        {
            tagNames = new ArrayList<String>();
            tagColors = new HashMap<String, ColorValue>();
        }

        /**
         * Copies both collections, but the ColorValue objects in the map are shared with the
         * source rather than copied again.
         */
        public TagSku(TagSku value)
        {
            this();
            if (value != null)
            {
                tagNames.addAll(value.tagNames);
                tagColors.putAll(value.tagColors);
            }
        }

        @Override
        public boolean isValid()
        {
            // Example: tags [a, b] where b is not a valid pattern returns false at b. A TagSku
            // with no tags is never valid.
            for (String tagName : tagNames)
                if (!FunCamEffects.isValidPattern(tagName))
                    return false;
            return !tagNames.isEmpty();
        }
    }

    // Look settings
    private String label;
    /**
     * Set to 80 by the default constructor.
     */
    private int strength;
    private boolean enabled, hidden;
    /** Whether the user changed the look after it was built from its definition. */
    private boolean modified;
    private StrengthSku strengthSku;
    private Sku2 sku;
    private SizeSku sizeSku;

    public StrengthSku getStrengthSku()
    {
        return strengthSku;
    }

    /**
     * Stores a copy. Passing null stores a StrengthSku with no colours and -1 strengths, not null.
     */
    public void setStrengthSku(StrengthSku value)
    {
        this.strengthSku = new StrengthSku(value);
    }

    public void setSku(Sku2 sku)
    {
        // Stores a copy, so after this call getSku is never null: a null argument gives an empty
        // Sku2 with null metadata and ids and strength -1.
        this.sku = new Sku2(sku);
    }

    private Sku2 backupSku;
    private Sku2 shadowSku;
    private Sku2 highlightSku;
    private Sku2 lineSku;
    private Sku2 eyelineSku;
    private DoubleEyelidSku doubleEyelidSku;
    private Sku2 modelSku;
    private IntensitySku intensitySku;

    public Sku2 getSku()
    {
        return sku;
    }

    public SizeSku getSizeSku()
    {
        return sizeSku;
    }

    public void setSizeSku(SizeSku value)
    {
        // Stores a copy; a null argument gives a SizeSku whose size is -1.
        this.sizeSku = new SizeSku(value);
    }

    public PatternSku getPatternSku()
    {
        return patternSku;
    }

    public void setPatternSku(PatternSku value)
    {
        // Stores the given object itself, without making a copy.
        this.patternSku = value;
    }

    public Sku2 getBackupSku()
    {
        return backupSku;
    }

    public void setBackupSku(Sku2 sku)
    {
        // Stores a copy; null gives an empty Sku2 rather than null.
        this.backupSku = new Sku2(sku);
    }

    public Sku2 getShadowSku()
    {
        return shadowSku;
    }

    public void setShadowSku(Sku2 value)
    {
        this.shadowSku = new Sku2(value);
    }

    public Sku2 getHighlightSku()
    {
        return highlightSku;
    }

    public void setHighlightSku(Sku2 value)
    {
        this.highlightSku = new Sku2(value);
    }

    /** The eyeliner product of the look; null when the look has none. */
    public Sku2 getEyelineSku()
    {
        return eyelineSku;
    }

    /** The double-eyelid product of the look (its colour and strength); null when it has none. */
    public DoubleEyelidSku getDoubleEyelidSku()
    {
        return doubleEyelidSku;
    }

    public Sku2 getLineSku()
    {
        return lineSku;
    }

    public void setLineSku(Sku2 value)
    {
        this.lineSku = new Sku2(value);
    }

    public Sku2 getModelSku()
    {
        return modelSku;
    }

    public void setModelSku(Sku2 value)
    {
        // Rebuilds the value as a ModelSku, so whatever subclass is passed, validity follows the
        // palette-only rule and only the base Sku2 fields are kept.
        this.modelSku = new ModelSku(value);
    }

    /**
     * Each value is -1 when unset. Only stretch, tilt, roll, depth and offsetX have setters;
     * baseScale, minScale, offsetY and opacity change only through the copy constructor.
     */
    private float baseScale, minScale, stretch, tilt, roll, depth, offsetX, offsetY, opacity;

    public float getBaseScale()
    {
        return baseScale;
    }

    public float getMinScale()
    {
        return minScale;
    }

    public float getStretch()
    {
        return stretch;
    }

    public void setStretch(float stretch)
    {
        this.stretch = stretch;
    }

    public float getTilt()
    {
        return tilt;
    }

    public void setTilt(float tilt)
    {
        this.tilt = tilt;
    }

    public float getRoll()
    {
        return roll;
    }

    public void setRoll(float roll)
    {
        this.roll = roll;
    }

    public IntensitySku getIntensitySku()
    {
        return intensitySku;
    }

    public void setIntensitySku(IntensitySku value)
    {
        // Stores a copy; null gives an IntensitySku with intensity 50.
        this.intensitySku = new IntensitySku(value);
    }

    public float getOffsetX()
    {
        return offsetX;
    }

    public void setOffsetX(float offsetX)
    {
        this.offsetX = offsetX;
    }

    public float getOffsetY()
    {
        return offsetY;
    }

    public float getOpacity()
    {
        return opacity;
    }

    public void setDepth(float depth)
    {
        this.depth = depth;
    }

    public float getDepth()
    {
        return depth;
    }

    /**
     * Tri-state flags, null when unset; they have no setters and are filled only by the copy
     * constructor.
     */
    private Boolean visible, locked;
    private EyeWearSku eyeWearSku;
    private HairBandSku hairBandSku;
    private NecklaceSku necklaceSku;
    private EarringSku earringSku;
    private HairDyeSku hairDyeSku;
    private TagSku primaryTags, secondaryTags;
    private TextureSku textureSku;
    private PatternSku patternSku;

    public Boolean getVisible()
    {
        return visible;
    }

    public Boolean getLocked()
    {
        return locked;
    }

    public TextureSku getTextureSku()
    {
        // Passes the value through nullIfInvalid, so an invalid texture reads as null even though
        // the field still holds it.
        return Sku2.nullIfInvalid(textureSku);
    }

    public void setTextureSku(TextureSku textureSku)
    {
        // Stores the given object itself, and its validity is checked only when it is read.
        this.textureSku = textureSku;
    }

    // Constructors
    public MakeupLook()
    {
        // Defaults: no label, strength 80, disabled, not hidden, every float -1 and every slot
        // null; modified keeps Java's default false.
        setLabel((String) null);
        setStrength(80);
        setEnabled(false);
        setHidden(false);
        strengthSku = null;
        sku = null;
        sizeSku = null;
        backupSku = null;
        shadowSku = null;
        highlightSku = null;
        lineSku = null;
        modelSku = null;
        intensitySku = null;
        baseScale = -1.0F;
        minScale = -1.0F;
        stretch = -1.0F;
        tilt = -1.0F;
        roll = -1.0F;
        depth = -1.0F;
        offsetX = -1.0F;
        offsetY = -1.0F;
        opacity = -1.0F;
        visible = null;
        locked = null;
        textureSku = null;
        setHairDyeSku((HairDyeSku) null);
        setPrimaryTags((TagSku) null);
        setSecondaryTags((TagSku) null);
    }

    /**
     * Starts from the defaults and then copies each non-null slot through its copy constructor; a
     * null source leaves a default look.
     */
    public MakeupLook(MakeupLook value)
    {
        this();
        if (value != null)
        {
            setLabel(value.label);
            setStrength(value.strength);
            setEnabled(value.enabled);
            setHidden(value.hidden);
            setModified(value.modified);
            // The null checks keep empty slots empty, because calling the copy constructors with
            // null would create empty skus instead of null.
            strengthSku = value.getStrengthSku() == null ? null : new StrengthSku(value.getStrengthSku());
            sku = value.getSku() == null ? null : new Sku2(value.getSku());
            sizeSku = value.getSizeSku() == null ? null : new SizeSku(value.getSizeSku());
            backupSku = value.getBackupSku() == null ? null : new Sku2(value.getBackupSku());
            shadowSku = value.getShadowSku() == null ? null : new Sku2(value.getShadowSku());
            patternSku = value.getPatternSku() == null ? null : new PatternSku(value.getPatternSku());
            highlightSku = value.getHighlightSku() == null ? null : new Sku2(value.getHighlightSku());
            modelSku = value.getModelSku() == null ? null : new ModelSku(value.getModelSku());
            lineSku = value.getLineSku() == null ? null : new Sku2(value.getLineSku());
            intensitySku = value.getIntensitySku() == null ? null : new IntensitySku(value.getIntensitySku());
            baseScale = value.getBaseScale();
            minScale = value.getMinScale();
            stretch = value.getStretch();
            tilt = value.getTilt();
            roll = value.getRoll();
            depth = value.getDepth();
            offsetX = value.getOffsetX();
            offsetY = value.getOffsetY();
            opacity = value.getOpacity();
            visible = value.getVisible();
            locked = value.getLocked();
            eyeWearSku = value.getEyeWearSku() == null ? null : new EyeWearSku(value.getEyeWearSku());
            hairBandSku = value.getHairBandSku() == null ? null : new HairBandSku(value.getHairBandSku());
            necklaceSku = value.getNecklaceSku() == null ? null : new NecklaceSku(value.getNecklaceSku());
            earringSku = value.getEarringSku() == null ? null : new EarringSku(value.getEarringSku());
            // Reads through getTextureSku, so an invalid texture in the source is not copied, and
            // this slot stays null.
            textureSku = value.getTextureSku() == null ? null : new TextureSku(value.getTextureSku());
            setHairDyeSku(value.getHairDyeSku() == null ? null : new HairDyeSku(value.getHairDyeSku()));
            setPrimaryTags(value.getPrimaryTags() == null ? null : new TagSku(value.getPrimaryTags()));
            setSecondaryTags(value.getSecondaryTags() == null ? null : new TagSku(value.getSecondaryTags()));
        }
    }

    public final void setLabel(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return this.label;
    }

    public void setStrength(int strength)
    {
        this.strength = strength;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public EyeWearSku getEyeWearSku()
    {
        return eyeWearSku;
    }

    /**
     * Stores the given object itself, as do the other accessory, hair-dye and tag setters below,
     * so later changes to it show in this look.
     */
    public void setEyeWearSku(EyeWearSku eyeWearSku)
    {
        this.eyeWearSku = eyeWearSku;
    }

    public HairBandSku getHairBandSku()
    {
        return hairBandSku;
    }

    public void setHairBandSku(HairBandSku hairBandSku)
    {
        this.hairBandSku = hairBandSku;
    }

    public NecklaceSku getNecklaceSku()
    {
        return necklaceSku;
    }

    public void setNecklaceSku(NecklaceSku value)
    {
        this.necklaceSku = value;
    }

    public EarringSku getEarringSku()
    {
        return earringSku;
    }

    public void setEarringSku(EarringSku value)
    {
        this.earringSku = value;
    }

    public HairDyeSku getHairDyeSku()
    {
        return hairDyeSku;
    }

    public void setHairDyeSku(HairDyeSku value)
    {
        this.hairDyeSku = value;
    }

    public TagSku getPrimaryTags()
    {
        return primaryTags;
    }

    public void setPrimaryTags(TagSku primaryTags)
    {
        this.primaryTags = primaryTags;
    }

    public TagSku getSecondaryTags()
    {
        return secondaryTags;
    }

    public void setSecondaryTags(TagSku secondaryTags)
    {
        this.secondaryTags = secondaryTags;
    }
}

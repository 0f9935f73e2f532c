/*
 * Converts makeup look settings to and from the native LookParameters, and builds a MakeupLook
 * from a LookDefinition. toLookParams copies the geometry values and each present sku's strength
 * and colors into a LookParameters. fetchLookParams runs those through
 * EyebrowEngine.computeLookParams. applyLookParams writes a result back into a copy of a
 * MakeupLook. buildLookSetting walks the definition's effect items, creates one sku per effect
 * type with the private factories, and reads the current result from StatusManager to carry over
 * tilt.
 */
package com.renvivel.ycf.widgetpool.panel.look;

import com.torletro.youcammakeup.jniproxy.LookParameters;
import com.torletro.youcammakeup.jniproxy.ModelData;
import com.torletro.youcammakeup.jniproxy.ValueVector;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.funcamdatabase.UIDataType.ColorValue;
import com.renvivel.ycf.funcamdatabase.UIDataType.LookDefinition;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.venus.EyebrowEngine;
import com.renvivel.ycf.venus.Stylist;
import com.renvivel.ycf.venus.data.MakeupLook;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * methods.
 */
enum LookSettingHelper {
    ;

    /**
     * A null lookSetting yields a LookParameters with only its constructor defaults. Every float
     * is truncated by the int cast, so 45.7 becomes 45 and -1.0 stays -1. Skus that are null leave
     * their parameter untouched.
     */
    static LookParameters toLookParams(MakeupLook lookSetting) {
        LookParameters lookParams = new LookParameters();
        if (lookSetting != null) {
            lookParams.setStretch((int) lookSetting.getStretch());
            lookParams.setTilt((int) lookSetting.getTilt());
            lookParams.setRoll((int) lookSetting.getRoll());
            lookParams.setOffsetX((int) lookSetting.getOffsetX());
            lookParams.setDepth((int) lookSetting.getDepth());

            if (lookSetting.getStrengthSku() != null) {
                lookParams.setEyebrowStrength((int) lookSetting.getStrengthSku().getStrength());
                lookParams.setEyebrowStrength2((int) lookSetting.getStrengthSku().getStrength2());
            }
            if (lookSetting.getPatternSku() != null) {
                lookParams.setPatternStrength((int) lookSetting.getPatternSku().getStrength());
            }
            if (lookSetting.getSizeSku() != null) {
                lookParams.setSizeStrength((int) lookSetting.getSizeSku().getStrength());
            }
            // Null colors are skipped and colorCount counts only the kept ones, so both vectors
            // have colorCount entries aligned by index. For example, colors [A, null, B] give a
            // count of 2, ids [A, B] and the matching two strengths. applyLookParams relies on
            // this same skipping to map the values back.
            if (lookSetting.getSku() != null && lookSetting.getSku().getColors() != null) {
                List<ColorValue> originalColorList = lookSetting.getSku().getColors();

                ValueVector idVec = new ValueVector();
                ValueVector strengthVec = new ValueVector();
                int colorCount = 0;
                for (int i = 0; i < originalColorList.size(); i++) {
                    ColorValue colorVaule = originalColorList.get(i);
                    if (colorVaule != null) {
                        idVec.add(colorVaule.getColor());
                        strengthVec.add(colorVaule.getStrength());
                        colorCount++;
                    }
                }
                lookParams.setColorCount(colorCount);
                lookParams.setColorIds(idVec);
                lookParams.setColorStrengths(strengthVec);
            }

            if (lookSetting.getBackupSku() != null) {
                lookParams.setBackupStrength((int) lookSetting.getBackupSku().getStrength());
            }
            if (lookSetting.getShadowSku() != null) {
                lookParams.setShadowStrength((int) lookSetting.getShadowSku().getStrength());
            }
            if (lookSetting.getLineSku() != null) {
                lookParams.setLineStrength((int) lookSetting.getLineSku().getStrength());
            }

            if (lookSetting.getHairDyeSku() != null) {
                lookParams.setHairDyeStrength((int) lookSetting.getHairDyeSku().getStrength());
            }

            if (lookSetting.getModelSku() != null) {
                lookParams.setModelStrength((int) lookSetting.getModelSku().getStrength());
            }

            if (lookSetting.getHighlightSku() != null) {
                lookParams.setHighlightStrength((int) lookSetting.getHighlightSku().getStrength());
            }

            if (lookSetting.getIntensitySku() != null && lookSetting.getIntensitySku().getColors() != null) {
                List<ColorValue> originalColorList = lookSetting.getIntensitySku().getColors();

                ValueVector idVec = new ValueVector();
                // Null entries are skipped, so only non-null colors go into idVec.
                for (int i = 0; i < originalColorList.size(); i++) {
                    ColorValue colorVaule = originalColorList.get(i);
                    if (colorVaule != null) {
                        idVec.add(colorVaule.getColor());
                    }
                }
                lookParams.setIntensityColorCount(originalColorList.size());
                lookParams.setIntensityColors(idVec);
            }
        }
        return lookParams;
    }

    /**
     * fromParams must not be null, because dump is called on it first. The engine writes into a
     * new LookParameters.
     */
    static LookParameters fetchLookParams(LookParameters fromParams, int colorInfoVersion) {
        Log.debug("LookSettingHelper", "getLookParameters input params: ");
        fromParams.dump();
        EyebrowEngine eyebrowEngine = EyebrowEngine.getInstance();
        LookParameters params = new LookParameters();

        // A return code of 0 counts as success. On any other code, the new LookParameters is
        // returned as constructed, without the engine output and without the -1 handling below.
        if (eyebrowEngine.computeLookParams(fromParams, colorInfoVersion, params) == 0) {
            Log.debug("LookSettingHelper", "getLookParameters output params: ");
            params.dump();
            // inputs of -1 stay -1 in the output
            if (fromParams.getRoll() == -1.0f) {
                params.setRoll(fromParams.getRoll());
            }
            if (fromParams.getOffsetX() == -1.0f) {
                params.setOffsetX(fromParams.getOffsetX());
            }
            if (fromParams.getStretch() == -1.0f) {
                params.setStretch(fromParams.getStretch());
            }
            if (fromParams.getTilt() == -1.0f) {
                params.setTilt(fromParams.getTilt());
            }
            if (fromParams.getDepth() == -1.0f) {
                params.setDepth(fromParams.getDepth());
            }
        }
        return params;
    }

    /**
     * A null sku gives null. Otherwise the five geometry values are set on a copy made by
     * MakeupLook's copy constructor, and then each sku present on that copy takes its strength
     * from params.
     */
    static MakeupLook applyLookParams(MakeupLook makeupLookSku, LookParameters params) {
        MakeupLook makeupLook = null;
        if (makeupLookSku == null) return null;
        makeupLook = new MakeupLook(makeupLookSku);
        makeupLook.setStretch(params.getStretch());
        makeupLook.setTilt(params.getTilt());
        makeupLook.setRoll(params.getRoll());
        makeupLook.setOffsetX(params.getOffsetX());
        makeupLook.setDepth(params.getDepth());

        if (makeupLook.getStrengthSku() != null) {
            makeupLook.getStrengthSku().setStrength(params.getEyebrowStrength());
            makeupLook.getStrengthSku().setStrength2(params.getEyebrowStrength2());
        }

        if (makeupLook.getPatternSku() != null) {
            makeupLook.getPatternSku().setStrength(params.getPatternStrength());
        }

        if (makeupLook.getSizeSku() != null) {
            makeupLook.getSizeSku().setStrength(params.getSizeStrength());
        }

        if (makeupLook.getSku() != null && makeupLook.getSku().getColors() != null) {
            int colorCount = params.getColorCount();
            List<ColorValue> originalColorList = makeupLook.getSku().getColors();
            // Colors are replaced only if the look has at least as many entries as the parameters
            // report; otherwise the copied colors stay as they were.
            if (originalColorList.size() >= colorCount) {
                ValueVector idVec = new ValueVector();
                ValueVector strengthVec = new ValueVector();
                // copy the color vectors out of the params
                params.getColorIds(idVec);
                params.getColorStrengths(strengthVec);

                // replace the look's colors
                for (int i = 0, j = 0; i < originalColorList.size() && j < colorCount; i++) {
                    ColorValue colorVaule = originalColorList.get(i);
                    if (colorVaule != null) {
                        colorVaule.setColor(idVec.get(j));
                        colorVaule.setStrength(strengthVec.get(j++));
                    }
                }
            }
        }

        if (makeupLook.getBackupSku() != null) {
            makeupLook.getBackupSku().setStrength(params.getBackupStrength());
        }

        if (makeupLook.getShadowSku() != null) {
            makeupLook.getShadowSku().setStrength(params.getShadowStrength());;
        }

        if (makeupLook.getLineSku() != null) {
            makeupLook.getLineSku().setStrength(params.getLineStrength());
        }

        if (makeupLook.getHairDyeSku() != null) {
            makeupLook.getHairDyeSku().setStrength(params.getHairDyeStrength());
        }

        if (makeupLook.getModelSku() != null) {
            makeupLook.getModelSku().setStrength(params.getModelStrength());
        }

        if (makeupLook.getHighlightSku() != null) {
            makeupLook.getHighlightSku().setStrength(params.getHighlightStrength());
        }

        if (makeupLook.getIntensitySku() != null && makeupLook.getIntensitySku().getColors() != null) {
            int colorCount = params.getIntensityColorCount();
            List<ColorValue> originalColorList = makeupLook.getIntensitySku().getColors();
            if (originalColorList.size() >= colorCount) {
                ValueVector idVec = new ValueVector();
                params.getIntensityColors(idVec);

                // replace the look's colors
                for (int i = 0; i < colorCount; i++) {
                    ColorValue colorVaule = originalColorList.get(i);
                    if (colorVaule != null) {
                        colorVaule.setColor(idVec.get(i));
                    }
                }
            }
        }

        return makeupLook;
    }

    /**
     * Never returns null. If the item is null, its list is null, the index is out of range or the
     * entry is null, a new ColorValue(0) is returned and a warning with the current stack trace is
     * logged.
     */
    private static UIDataType.ColorValue getEffectColor(UIDataType.EffectItem item, int index) {
        UIDataType.ColorValue cv = null;
        if (item != null) {
            List<UIDataType.ColorValue> colors = item.getColorValues();
            if (colors != null && index >= 0 && index < colors.size()) {
                cv = colors.get(index);
            }
        }
        if (cv == null) {
            cv = new UIDataType.ColorValue(0);
            Log.warn("getEffectMakeupColor", "Create a default color.\n" + Arrays.toString(Thread.currentThread().getStackTrace()));
        }
        return cv;
    }
    
    /**
     * The item's own list is used when getColorCount is positive. Otherwise a new one-element list
     * holding ColorValue(0) is returned, so the fallback always has an element 0 for the callers'
     * list.get(0).
     */
    private static List<UIDataType.ColorValue> getColorList(UIDataType.EffectItem item) {
        List<UIDataType.ColorValue> list;
        if (item != null && item.getColorCount() > 0) {
            list = item.getColorValues();
        } else {
            list = new ArrayList<>();
            final ColorValue colorValue = new ColorValue(0);
            list.add(colorValue);
            Log.debug("getEffectMakeupColor", "Create a default color.", new Throwable());
        }
        return list;
    }

    private static MakeupLook.Sku2 createEyeShadow(UIDataType.EffectItem item) {
        List<UIDataType.ColorValue> list = getColorList(item);
        // No pattern id is given, and the main color comes from getEffectColor rather than from
        // the list, so a missing first color falls back to 0.
        return new MakeupLook.Sku2(null, item.getId(), item.getName(), null, list, getEffectColor(item, 0).getColor());
    }

    private static MakeupLook.Sku2 createSkinToner(UIDataType.EffectItem item) {
        final ColorValue colorValue = getEffectColor(item, 0);
        // The category's default name is passed where the other factories pass item.getId(), and
        // the color list is the single color chosen by getEffectColor.
        return new MakeupLook.Sku2(null, UIDataType.CategoryKind.DefaultCategory.getName(), item.getName(), null, Collections.singletonList(colorValue), colorValue.getColor());
    }

    private static MakeupLook.Sku2 createEyeLines(UIDataType.EffectItem item) {
        List<ColorValue> list = getColorList(item);
        // Eye lines, lashes, blush and lipstick all build the same Sku2 shape: item id, name,
        // pattern id, the color list and that list's first color as the main color.
        return new MakeupLook.Sku2(null, item.getId(), item.getName(), item.getPatternId(), list, list.get(0).getColor());
    }

    private static MakeupLook.Sku2 createEyeLashes(UIDataType.EffectItem item) {
        List<ColorValue> list = getColorList(item);
        return new MakeupLook.Sku2(null, item.getId(), item.getName(), item.getPatternId(), list, list.get(0).getColor());
    }

    private static MakeupLook.Sku2 createBlush(UIDataType.EffectItem item) {
        List<ColorValue> list = getColorList(item);
        return new MakeupLook.Sku2(null, item.getId(), item.getName(), item.getPatternId(), list, list.get(0).getColor());
    }

    private static MakeupLook.Sku2 createLipstick(UIDataType.EffectItem item) {
        List<ColorValue> list = getColorList(item);
        return new MakeupLook.Sku2(null, item.getId(), item.getName(), item.getPatternId(), list, list.get(0).getColor());
    }
    
    /**
     * isOriginalEyebrow is evaluated twice with the same arguments. When it is true, both the
     * color and the strength come from EyebrowMode.ORIGINAL's defaults; otherwise they come from
     * the first listed color and the item's strength.
     */
    private static MakeupLook.StrengthSku createEyebrow(UIDataType.EffectItem item, float lookEyebrowValue) {
        List<ColorValue> colorList = getColorList(item);
        return new MakeupLook.StrengthSku(
                null, 
                item.getId(), 
                item.getName(), 
                colorList,
                UIDataType.isOriginalEyebrow(lookEyebrowValue, item.getId())
                        ? UIDataType.EyebrowMode.ORIGINAL.getDefaultColor()
                        : toEyebrowColorIndex(colorList.get(0)),
                UIDataType.isOriginalEyebrow(lookEyebrowValue, item.getId())
                        ? UIDataType.EyebrowMode.ORIGINAL.getDefaultStrength()
                        : item.getStrength());
    }
    
    private static int toEyebrowColorIndex(ColorValue cv) {
        ObjectUtils.requireNonNullWithMessage(cv, "eyebrow color is null");
        // A color of -1 maps to the ORIGINAL mode's default color, and any other value is used as
        // it is; a null cv fails with the given message.
        return cv.getColor() != -1 ? cv.getColor() : UIDataType.EyebrowMode.ORIGINAL.getDefaultColor();
    }

    private static MakeupLook.SizeSku createEyeContact(UIDataType.EffectItem item) {
        List<ColorValue> colorValues = getColorList(item);
        // 40 applies only if the list is empty. Otherwise the first color's value, which is an int
        // color field, is used as the float passed to SizeSku.
        float colorValue = 40;
        if (colorValues != null && !colorValues.isEmpty()) {
            ColorValue cv = colorValues.get(0);
            colorValue = cv.getColor();
        }
        return new MakeupLook.SizeSku(null, item.getId(), item.getName(), colorValues, colorValue, item.getSize());
    }

    private static MakeupLook.TextureSku createWig(UIDataType.EffectItem item, MakeupLook.TextureSku oldSku) {
        List<UIDataType.ColorValue> colorValues = getColorList(item);
        float likeness = 50;
        if (colorValues != null && !colorValues.isEmpty()) {
            ColorValue colorValue = colorValues.get(0);
            // likeness is 100 minus the first color value, so a color of 30 gives 70. It stays 50
            // only for an empty list.
            likeness = 100 - colorValue.getColor();
        }
        return new MakeupLook.TextureSku(
                null, 
                item.getId(), 
                item.getName(), 
                colorValues, 
                likeness, 
                //name
                (oldSku != null && oldSku.getPatternId().equals(item.getId())) 
                        ? oldSku.getName()
                        : Stylist.tempDir + "/" + UUID.randomUUID(), 
                //model
                (oldSku != null && !oldSku.getPatternId().equals("default_original_wig") && oldSku.getModel() != null) 
                        ? new ModelData(oldSku.getModel()) 
                        : null, 
                //property
                oldSku != null && oldSku.isSmooth(), 
                oldSku != null && oldSku.isShiny());
    }
    
    private static MakeupLook.PatternSku createDoubleEyelid(UIDataType.EffectItem item) {
        ColorValue cv = getEffectColor(item, 0);
        // The first color is passed both as its int value and as the ColorValue object.
        return new MakeupLook.PatternSku(item.getId(), cv.getColor(), cv);
    }

    private static MakeupLook.EyeWearSku createEyeWear(UIDataType.EffectItem item) {
        // These accessory factories return a sku only when Globals.isDebuggable() is true;
        // otherwise buildLookSetting passes null to the setter.
        return Globals.isDebuggable() ? new MakeupLook.EyeWearSku(null, item.getId(), null, false) : null;
    }

    private static MakeupLook.HairBandSku createHairBand(UIDataType.EffectItem item) {
        return Globals.isDebuggable() ? new MakeupLook.HairBandSku(null, item.getId(), null, false) : null;
    }

    private static MakeupLook.NecklaceSku createNecklace(UIDataType.EffectItem item) {
        return Globals.isDebuggable() ? new MakeupLook.NecklaceSku(null, item.getId(), null, false) : null;
    }
    
    private static MakeupLook.EarringSku createEarrings(UIDataType.EffectItem item) {
        return Globals.isDebuggable() ? new MakeupLook.EarringSku(null, item.getId(), null, null, false, false, true, true) : null;
    }

    private static MakeupLook.HairDyeSku createHairDye(UIDataType.EffectItem item) {
        List<UIDataType.ColorValue> list = getColorList(item);
        // The inner Sku2 takes the same shape as lipstick or blush, and HairDyeSku adds the item's
        // strength on top.
        MakeupLook.Sku2 sku= new MakeupLook.Sku2(null, item.getId(), item.getName(), item.getPatternId(), list, list.get(0).getColor());
        return new MakeupLook.HairDyeSku(sku, item.getStrength());
    }

    private static MakeupLook.TagSku buildFaceTattoo(Iterable<UIDataType.EffectItem> effectItemList) {
        MakeupLook.TagSku tagSku = new MakeupLook.TagSku();
        // Each item adds a tag keyed by its id with its first color, or with null when its list is
        // empty. Unlike getColorList, this reads getColorValues directly, so a null list fails
        // here.
        for (UIDataType.EffectItem effectItem : effectItemList) {
            final List<UIDataType.ColorValue> colorValues = effectItem.getColorValues();
            final UIDataType.ColorValue colorValue = colorValues.isEmpty() ? null : colorValues.get(0);
            tagSku.addTag(effectItem.getId(), colorValue);
        }
        Log.debug("LookSettingHelper", "generateFaceTattooSetting::" + tagSku.getTagNames());
        return tagSku;
    }

    private static MakeupLook.IntensitySku createFaceContour(UIDataType.EffectItem item) {
        final List<UIDataType.ColorValue> colorList = getColorList(item);
        final ColorValue colorValue = getEffectColor(item, 0);
        // The color list comes from getColorList and the main color from getEffectColor, and both
        // fall back to ColorValue(0) for an item with no colors.
        return new MakeupLook.IntensitySku(null, item.getId(), item.getName(), colorList, colorValue.getColor(), item.getDefaultIntensity());
    }
    
    /**
     * Only the effect types named in the switch are handled, and the switch has no default, so
     * other types are ignored. If an effect type repeats, its setter is called again with the
     * later item. FACE_ART and MUSTACHE items are only collected in the loop and turned into tags
     * after it.
     */
    static MakeupLook buildLookSetting(LookDefinition lookDefinition) {
        List<UIDataType.EffectItem> effectItemList = lookDefinition.getEffectItems();

        MakeupLook newSetting = new MakeupLook();
        newSetting.setLabel(lookDefinition.getLabel());
        newSetting.setEnabled(true);

        // The previous result is read only so that its tilt can be carried over near the end.
        final MakeupLook oldLookSetting = StatusManager.getInstance().getVenusResult();

        final long viewId = StatusManager.getInstance().getImageId();
        StatusManager.getInstance().getImageStateInfo(viewId);

        // primary tags
        final List<UIDataType.EffectItem> faceArtList = new ArrayList<>();
        // secondary tags
        final List<UIDataType.EffectItem> mustacheList = new ArrayList<>();
        // Set only by a SKIN_SMOOTHER item, whose value is written into the tilt, so that the old
        // tilt does not replace it.
        boolean hasSpecifiedTilt = false;
        for(UIDataType.EffectItem item : effectItemList) {
            switch (item.getType()) {
                case EYE_SHADOW:
                    newSetting.setSku(createEyeShadow(item));
                    break;
                case SKIN_TONER:
                    newSetting.setModelSku(createSkinToner(item));
                    break;
                case EYE_LINES:
                    newSetting.setBackupSku(createEyeLines(item));
                    break;
                case EYE_LASHES:
                    newSetting.setShadowSku(createEyeLashes(item));
                    break;
                case BLUSH:
                    newSetting.setHighlightSku(createBlush(item));
                    break;
                case LIP_STICK:
                    newSetting.setLineSku(createLipstick(item));
                    break;
                case EYE_BROW:
                    newSetting.setStrengthSku(createEyebrow(item, lookDefinition.getEyebrowValue()));
                    break;
                case EYE_CONTACT:
                    newSetting.setSizeSku(createEyeContact(item));
                    break;
                case WIG:
                    newSetting.setTextureSku(createWig(item, null));
                    break;
                case DOUBLE_EYELID:
                    newSetting.setPatternSku(createDoubleEyelid(item));
                    break;
                case HAIR_DYE:
                    newSetting.setHairDyeSku(createHairDye(item));
                    break;
                case EYE_WEAR:
                    newSetting.setEyeWearSku(createEyeWear(item));
                    break;
                case HAIR_BAND:
                    newSetting.setHairBandSku(createHairBand(item));
                    break;
                case NECKLACE:
                    newSetting.setNecklaceSku(createNecklace(item));
                    break;
                case EARRINGS:
                    newSetting.setEarringSku(createEarrings(item));
                    break;
                case FACE_ART:
                    faceArtList.add(item);
                    break;
                case MUSTACHE:
                    mustacheList.add(item);
                    break;
                case SKIN_SMOOTHER:
                    hasSpecifiedTilt = true;
                    newSetting.setTilt(item.getValue());
                    break;
                case FACE_CONTOUR:
                    newSetting.setIntensitySku(createFaceContour(item));
                    break;
            }
        }

        if (!faceArtList.isEmpty()) {
            newSetting.setPrimaryTags(buildFaceTattoo(faceArtList));
        }

        if (!mustacheList.isEmpty()) {
            newSetting.setSecondaryTags(buildFaceTattoo(mustacheList));
        }

        // The old tilt is carried over only when no SKIN_SMOOTHER item set one and the old value
        // is positive. For example, an old tilt of 30 is kept, but an old tilt of 0 leaves the new
        // setting's own default.
        if (oldLookSetting != null && !hasSpecifiedTilt && oldLookSetting.getTilt() > 0) {
            newSetting.setTilt(oldLookSetting.getTilt());
        }

        // Depth is set to 45 on every built look, whatever its effect items are.
        newSetting.setDepth(45);

        return newSetting;
    }    
}

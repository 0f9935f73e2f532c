/*
 * Singleton cache of per-look eyebrow settings for the selected face. loadLooks rebuilds a map
 * from look id to an eyebrow mode plus left and right FeatureQuad points, and the getters read
 * entries back through VenusHelper.toFeatureQuad. The look list starts with the
 * "default_original_looks" entry, followed by default, downloaded and custom look ids.
 * applyDefaultLook later fills a look's null sides from that default entry, after first filling
 * the default entry from the current face if needed. Until loadLooks succeeds, the getters return
 * the default mode or null. The map is a plain HashMap with no locking.
 */
package com.renvivel.ycf.venus;

import android.text.TextUtils;

import com.torletro.youcammakeup.jniproxy.FeatureQuad;
import com.torletro.youcammakeup.jniproxy.UIEyebrowMode;
import com.renvivel.ycf.funcamdatabase.BeautyMode;
import com.renvivel.ycf.funcamdatabase.FunCamEffects;
import com.renvivel.ycf.funcamdatabase.UIDataType;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.venus.data.MakeupLook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EyebrowHelper {
    INSTANCE;

    private final Map<String, EyebrowHelper.EyebrowFeature> mEyebrowFeatureMap;
    /**
     * Keyed by look id. It is emptied at the start of each loadLooks and by clearLooks, so entries
     * from an earlier image never survive a reload.
     */
    private final Map<String, EyebrowHelper.LookFeature> mLooksEyebrowFeatureMap = new HashMap<>();

    private EyebrowHelper() {
        this.mEyebrowFeatureMap = new HashMap<>();
    }

    /**
     * The map stays empty if imageState is null, has no face list, has no selected face, or yields
     * a null state eyebrow quad. Otherwise every collected id gets an entry. Passing
     * ignoreCurrentLook as true makes the applied look go through the same branches as any other
     * look.
     */
    public void loadLooks(ImageState imageState, boolean ignoreCurrentLook) {
        this.mLooksEyebrowFeatureMap.clear();
        List<String> lookIds = new ArrayList<>();
        // Listed first. applyDefaultLook reads this entry as the fallback for other looks.
        lookIds.add("default_original_looks");
        lookIds.addAll(FunCamEffects.getLookIds(UIDataType.SourceType.DEFAULT, UIDataType.SupportMode.ALL, UIDataType.SupportMode.EDIT));
        lookIds.addAll(FunCamEffects.getLookIdsOfSources(new UIDataType.SourceType[]{UIDataType.SourceType.DOWNLOAD}));
        lookIds.addAll(FunCamEffects.getLookIdsOfSources(new UIDataType.SourceType[]{UIDataType.SourceType.CUSTOM}));
        MakeupLook venusResult = StatusManager.getInstance().getVenusResult();
        // Stays empty when there is no venus result, strength sku or pattern id. The branch below
        // also requires a non-empty pattern name, so in that case no look counts as the applied
        // one.
        String currentPattern = "";
        if(venusResult != null && venusResult.getStrengthSku() != null && venusResult.getStrengthSku().getPatternId() != null) {
            currentPattern = venusResult.getStrengthSku().getPatternId();
        }

        // Keyed by look id; looks missing from this map get an empty pattern name below.
        Map<String, String> patternMap = UIDataType.getInstance().getPatternMap(BeautyMode.EYE_BROW, true);
        if(imageState != null) {
            List<VenusHelper.FaceData> faces = imageState.getFaces();
            if(faces != null) {
                // -1 marks that no face is selected; any other value indexes faces.
                int faceIndex = imageState.selectedFaceIndex;
                if(faceIndex != -1) {
                    // Points from the detected face, used only for the look that is already
                    // applied.
                    FeatureQuad faceLeftPoints = VenusHelper.toFeatureQuad(faces.get(faceIndex).eyebrows.getLeft());
                    FeatureQuad faceRightPoints = VenusHelper.toFeatureQuad(faces.get(faceIndex).eyebrows.getRight());
                    // Points from the image state, used for every other look. Both must be
                    // non-null for any entry to be stored.
                    FeatureQuad stateLeftPoints = VenusHelper.toFeatureQuad(imageState.getLeftEyebrow());
                    FeatureQuad stateRightPoints = VenusHelper.toFeatureQuad(imageState.getRightEyebrow());
                    if(stateLeftPoints != null && stateRightPoints != null) {
                        for(int i = 0; i < lookIds.size(); ++i) {
                            EyebrowHelper.LookFeature feature = new EyebrowHelper.LookFeature();
                            // A null id still gets an entry: the fresh LookFeature, with
                            // art-design mode and new quads, is stored under the null key.
                            if(lookIds.get(i) != null) {
                                String lookId = lookIds.get(i);
                                String patternName;
                                if(patternMap.containsKey(lookId)) {
                                    patternName = patternMap.get(lookId);
                                } else {
                                    patternName = "";
                                }

                                feature.setLookName(patternName);
                                UIDataType.CategoryKind categoryKind = UIDataType.getInstance().getCategoryKind(patternName);
                                // The applied-look test needs a non-empty pattern equal to the
                                // current one and ignoreCurrentLook false. For example, with
                                // current pattern P, a look mapped to P matches here, but with
                                // ignoreCurrentLook true it falls through to the last branch.
                                if(!TextUtils.isEmpty(patternName) && currentPattern.equals(patternName) && !ignoreCurrentLook) {
                                    // The look already applied keeps the eyebrow points of the face itself
                                    feature.setMode(UIEyebrowMode.EYEBROW_ORIGINAL_MODE);
                                    feature.setLeftPoints(faceLeftPoints);
                                    feature.setRightPoints(faceRightPoints);
                                } else if(TextUtils.isEmpty(patternName)) {
                                    feature.setMode(UIEyebrowMode.EYEBROW_ORIGINAL_MODE);
                                    feature.setLeftPoints(stateLeftPoints);
                                    feature.setRightPoints(stateRightPoints);
                                } else {
                                    // The mode comes from the pattern's category; a pattern
                                    // without a category kind falls back to the default eyebrow
                                    // mode.
                                    feature.setMode(categoryKind != null ? categoryKind.getEyebrow().getEyebrowMode() : FunCamEffects.DEFAULT_EYEBROW.getEyebrowMode());
                                    feature.setLeftPoints(stateLeftPoints);
                                    feature.setRightPoints(stateRightPoints);
                                }
                            }

                            // put replaces any earlier entry, so an id listed twice keeps the
                            // entry built last.
                            this.mLooksEyebrowFeatureMap.put(lookIds.get(i), feature);
                        }
                    }

                }
            }
        }
    }

    /**
     * Returns the default eyebrow mode for a null or empty id, or for one without an entry, such
     * as before loadLooks or after clearLooks.
     */
    public UIEyebrowMode getEyebrowMode(String lookId) {
        UIEyebrowMode mode = FunCamEffects.DEFAULT_EYEBROW.getEyebrowMode();
        if(!TextUtils.isEmpty(lookId) && this.mLooksEyebrowFeatureMap.get(lookId) != null) {
            mode = this.mLooksEyebrowFeatureMap.get(lookId).getMode();
        }

        return mode;
    }

    /**
     * Null for a null, empty or unloaded id; otherwise the stored left quad passed through
     * VenusHelper.toFeatureQuad.
     */
    public FeatureQuad getLeftPoints(String lookId) {
        FeatureQuad points = null;
        if(!TextUtils.isEmpty(lookId) && this.mLooksEyebrowFeatureMap.get(lookId) != null) {
            points = VenusHelper.toFeatureQuad(this.mLooksEyebrowFeatureMap.get(lookId).getLeftPoints());
        }

        return points;
    }

    public FeatureQuad getRightPoints(String lookId) {
        FeatureQuad points = null;
        if(!TextUtils.isEmpty(lookId) && this.mLooksEyebrowFeatureMap.get(lookId) != null) {
            points = VenusHelper.toFeatureQuad(this.mLooksEyebrowFeatureMap.get(lookId).getRightPoints());
        }

        return points;
    }

    public void clearLooks() {
        this.mLooksEyebrowFeatureMap.clear();
    }

    /**
     * False after clearLooks, and also after a loadLooks that found no usable face or eyebrow
     * points.
     */
    public boolean hasLooks() {
        return !this.mLooksEyebrowFeatureMap.isEmpty();
    }

    // Fills missing eyebrow points of a look from the default look, taking those from the current face if needed
    public void applyDefaultLook(String lookId) {
        // Does nothing unless both the look and the default entry exist and the look has at least
        // one null side. Sides that already hold points are never overwritten.
        if(this.mLooksEyebrowFeatureMap.get(lookId) != null && this.mLooksEyebrowFeatureMap.get("default_original_looks") != null && (this.mLooksEyebrowFeatureMap.get(lookId).isLeftEmpty() || this.mLooksEyebrowFeatureMap.get(lookId).isRightEmpty())) {
            long imageId;
            ImageState imageState;
            // The default entry is patched first, and only on its own null sides, so the copy
            // below has points to hand over.
            if(this.mLooksEyebrowFeatureMap.get("default_original_looks").isLeftEmpty() || this.mLooksEyebrowFeatureMap.get("default_original_looks").isRightEmpty()) {
                // Uses the image current at this call, which need not be the image state that was
                // given to loadLooks.
                imageId = StatusManager.getInstance().getImageId();
                imageState = StatusManager.getInstance().getImageStateInfo(imageId);
                if(imageState != null) {
                    List<VenusHelper.FaceData> faces = imageState.getFaces();
                    // Returning here leaves the look unfilled, even on a side the default entry
                    // could already supply.
                    if(faces == null) {
                        return;
                    }

                    int faceIndex = imageState.selectedFaceIndex;
                    if(faceIndex == -1) {
                        return;
                    }

                    FeatureQuad leftPoints = VenusHelper.toFeatureQuad(faces.get(faceIndex).eyebrows.getLeft());
                    FeatureQuad rightPoints = VenusHelper.toFeatureQuad(faces.get(faceIndex).eyebrows.getRight());
                    if(this.mLooksEyebrowFeatureMap.get("default_original_looks").isLeftEmpty()) {
                        this.mLooksEyebrowFeatureMap.get("default_original_looks").setLeftPoints(leftPoints);
                    }

                    if(this.mLooksEyebrowFeatureMap.get("default_original_looks").isRightEmpty()) {
                        this.mLooksEyebrowFeatureMap.get("default_original_looks").setRightPoints(rightPoints);
                    }
                }
            }

            // Also reached when the image state is null; the default entry's side is then copied
            // in whatever state it has.
            if(this.mLooksEyebrowFeatureMap.get(lookId).isLeftEmpty()) {
                FeatureQuad leftPoints = VenusHelper.toFeatureQuad(this.mLooksEyebrowFeatureMap.get("default_original_looks").getLeftPoints());
                this.mLooksEyebrowFeatureMap.get(lookId).setLeftPoints(leftPoints);
            }

            if(this.mLooksEyebrowFeatureMap.get(lookId).isRightEmpty()) {
                FeatureQuad rightPoints = VenusHelper.toFeatureQuad(this.mLooksEyebrowFeatureMap.get("default_original_looks").getRightPoints());
                this.mLooksEyebrowFeatureMap.get(lookId).setRightPoints(rightPoints);
            }
        }

    }

    /**
     * True for any key stored by the last loadLooks, including a null id if the look list held
     * one.
     */
    public boolean hasLook(String lookId) {
        boolean found;
        if(this.mLooksEyebrowFeatureMap.get(lookId) != null) {
            found = true;
        } else {
            found = false;
        }

        return found;
    }

    /**
     * The empty checks test for null, not for a quad without points: a freshly built feature holds
     * new FeatureQuad objects and so is not empty.
     */
    private static class LookFeature extends EyebrowHelper.EyebrowFeature {
        private String lookName = null;

        LookFeature() {
            super();
        }

        public boolean isLeftEmpty() {
            boolean empty;
            if(this.leftPoints == null) {
                empty = true;
            } else {
                empty = false;
            }

            return empty;
        }

        public boolean isRightEmpty() {
            boolean empty;
            if(this.rightPoints == null) {
                empty = true;
            } else {
                empty = false;
            }

            return empty;
        }

        public void setLookName(String lookName) {
            this.lookName = lookName;
        }
    }

    /**
     * Starts in art-design mode with two new FeatureQuad objects. The setters and getters pass
     * quads through VenusHelper.toFeatureQuad, and the setters are the only code that writes these
     * fields after construction.
     */
    private static class EyebrowFeature {
        UIEyebrowMode mode = UIEyebrowMode.EYEBROW_ART_DESIGN_MODE;
        FeatureQuad leftPoints;
        FeatureQuad rightPoints;

        EyebrowFeature() {
            this.mode = UIEyebrowMode.EYEBROW_ART_DESIGN_MODE;
            this.leftPoints = new FeatureQuad();
            this.rightPoints = new FeatureQuad();
        }

        public UIEyebrowMode getMode() {
            return this.mode;
        }

        public void setMode(UIEyebrowMode mode) {
            this.mode = mode;
        }

        public FeatureQuad getLeftPoints() {
            return VenusHelper.toFeatureQuad(this.leftPoints);
        }

        public void setLeftPoints(FeatureQuad leftPoints) {
            this.leftPoints = VenusHelper.toFeatureQuad(leftPoints);
        }

        public FeatureQuad getRightPoints() {
            return VenusHelper.toFeatureQuad(this.rightPoints);
        }

        public void setRightPoints(FeatureQuad rightPoints) {
            this.rightPoints = VenusHelper.toFeatureQuad(rightPoints);
        }
    }
}

/*
 * Template that builds an ordered list of layer groups from a parsed template map and composites
 * them into one bitmap. Construction parses the map: a "version" entry selects the "vlayers" list
 * of group maps, otherwise the flat "layers" list is sorted into background, text and overlay
 * groups. After either path, applyDefaultColors scans each layer's gradient to seed default text
 * and back colours and the editable flags. renderWithPhotos shares one user-data object across all
 * groups, hands user photos to photo groups in order, and draws every group onto a single canvas.
 * The query methods each look up the first text group or photo group.
 */
package com.torletro.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.torletro.mumph2.ICTemplate;
import com.torletro.mumph2.MumphScenario;
import com.torletro.mumph2.MumphTemplateUserData;
import com.torletro.mumph2.MumphUtility;
import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class LayeredTemplate extends ICTemplate {
    public String appPackageName;
    public String basePath;
    public String resourceDir;
    private int itemId;
    /**
     * Groups are rendered and drawn onto the canvas in list order.
     */
    private ArrayList<LayerGroup> layers;
    private boolean backColorEditable = false;
    private boolean textColorEditable = false;
    private boolean overlayColorEditable = false;
    private int version;

    public LayeredTemplate(String templateName, Map<String, Object> templateMap, String basePath, String appPackageName, Context context, String resourceDir) {
        super(templateName, templateMap, basePath, context);
        this.layers = new ArrayList();
        // A random id is used only when the map has no "itemid" entry; a parsed id overrides it.
        this.itemId = new Random().nextInt();
        this.appPackageName = appPackageName;
        this.basePath = basePath;
        this.resourceDir = resourceDir;
        // Runs last because the LayerGroup constructors need basePath, appPackageName and
        // resourceDir already set.
        parseTemplate(templateMap);
    }

    public void parseTemplate(Map<String, Object> templateMap) {
        String itemIdValue = (String) templateMap.get("itemid");
        if (itemIdValue != null)
            this.itemId = Integer.parseInt(itemIdValue);
        String versionValue = (String) templateMap.get("version");
        if (versionValue == null) {
            parseLegacyLayers(templateMap);
        } else {
            this.version = Integer.parseInt(versionValue);
            ArrayList layerList = (ArrayList) templateMap.get("vlayers");
            if (layerList != null) {
                // Calling parseTemplate again appends to the existing groups rather than replacing
                // them.
                if (this.layers == null)
                    this.layers = new ArrayList();
                for (int i = 0; ; i++) {
                    if (i >= layerList.size())
                        break;
                    Map layerMap = (Map) layerList.get(i);
                    LayerGroup layerGroup = new LayerGroup(layerMap, this.m_Context, this.basePath, this.appPackageName, this.resourceDir);
                    this.layers.add(layerGroup);
                }
            }
        }
        // Runs after both the versioned and the legacy paths, so default colours come from
        // whichever groups were built.
        applyDefaultColors();
    }

    /**
     * Each matching layer overwrites the earlier default, so the last layer in list order with a
     * given mode decides it. "overlayfill" and "overlaycolor" share the back colour fields.
     * Example: first gradient colour 0x00FF0000 becomes opaque 0xFFFF0000.
     */
    private void applyDefaultColors() {
        for (int i = 0; ; i++) {
            if (i >= this.layers.size())
                return;
            LayerGroup layerGroup = this.layers.get(i);
            for (int j = 0; j < layerGroup.layers.size(); j++) {
                FilterLayer filterLayer = layerGroup.layers.get(j);
                if (filterLayer.m_gradient != null) {
                    int color = 0xFF000000 | filterLayer.m_gradient.m_colorList.get(0).intValue();
                    String editableColor = filterLayer.m_gradient.m_userEditableColor;
                    if (editableColor != null) {
                        if (editableColor.equalsIgnoreCase("text")) {
                            this.m_DefaultTextColor = color;
                            this.m_textColor = this.m_DefaultTextColor;
                            this.textColorEditable = true;
                        }
                        if ((editableColor.equalsIgnoreCase("back")) || (editableColor.equalsIgnoreCase("backmult"))) {
                            this.m_DefaultBackColor = color;
                            this.m_backColor = color;
                            this.backColorEditable = true;
                        }
                        if ((editableColor.equalsIgnoreCase("overlayfill")) || (editableColor.equalsIgnoreCase("overlaycolor"))) {
                            this.m_DefaultBackColor = color;
                            this.m_backColor = this.m_DefaultBackColor;
                            this.overlayColorEditable = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Legacy sorting: index 0 always goes to the background, even for a single layer. The last
     * index goes to the overlay group only if it is a 2D overlay layer, and everything else goes
     * to the text group. Example: four layers with an overlay last give background [0], text [1,
     * 2] and overlay [3].
     */
    private void parseLegacyLayers(Map<String, Object> templateMap) {
        LayerGroup overlayGroup = null;
        LayerGroup backgroundGroup = null;
        LayerGroup textGroup = null;
        if (this.layers == null)
            this.layers = new ArrayList();
        ArrayList layerList = (ArrayList) templateMap.get("layers");
        if (layerList != null) {
            for (int i = 0; i < layerList.size(); i++) {
                Map layerMap = (Map) layerList.get(i);
                FilterLayer filterLayer = new FilterLayer(layerMap, this.m_Context, this.basePath, this.appPackageName);
                if (i == 0) {
                    // the first layer is the background
                    if (backgroundGroup == null) {
                        backgroundGroup = new LayerGroup(this.m_Context, this.basePath, this.appPackageName, this.resourceDir);
                        backgroundGroup.layerType = "bklayer";
                        backgroundGroup.layers = new ArrayList();
                    }
                    backgroundGroup.layers.add(filterLayer);
                } else if ((i == layerList.size() - 1) && (filterLayer.is2DOverlayLayer())) {
                    if (overlayGroup == null) {
                        overlayGroup = new LayerGroup(this.m_Context, this.basePath, this.appPackageName, this.resourceDir);
                        overlayGroup.layerType = "overlaylayer";
                        overlayGroup.layers = new ArrayList();
                    }
                    overlayGroup.layers.add(filterLayer);
                } else {
                    if (textGroup == null) {
                        textGroup = new LayerGroup(this.m_Context, this.basePath, this.appPackageName, this.resourceDir);
                        textGroup.layerType = "textlayer";
                        textGroup.layers = new ArrayList();
                    }
                    textGroup.layers.add(filterLayer);
                }
            }
        }
        // Scenario, perspective mode and corner points come from the template's top level and
        // attach only to the text group; without a text group they are ignored.
        if (textGroup != null) {
            Map scenarioMap = (Map) templateMap.get("scenario");
            if (scenarioMap != null)
                textGroup.scenario = new MumphScenario(scenarioMap, this.m_Context, this.basePath, this.appPackageName, this.resourceDir);
            String perspectiveMode = (String) templateMap.get("perspectivemode");
            if (perspectiveMode != null)
                textGroup.perspectiveMode = Integer.parseInt(perspectiveMode);
            String pointA = (String) templateMap.get("pointA");
            String pointB = (String) templateMap.get("pointB");
            String pointC = (String) templateMap.get("pointC");
            String pointD = (String) templateMap.get("pointD");
            // pointA decides whether corner points are read; pointB to pointD are then parsed even
            // if their entries are absent.
            if (pointA != null) {
                textGroup.pointA = MumphUtility.parsePoint(pointA);
                textGroup.pointB = MumphUtility.parsePoint(pointB);
                textGroup.pointC = MumphUtility.parsePoint(pointC);
                textGroup.pointD = MumphUtility.parsePoint(pointD);
            }
        }
        // Groups are appended in the fixed order background, text, overlay, whatever the source
        // order.
        if (backgroundGroup != null)
            this.layers.add(backgroundGroup);
        if (textGroup != null)
            this.layers.add(textGroup);
        if (overlayGroup != null)
            this.layers.add(overlayGroup);
    }

    /**
     * photos must hold at least as many bitmaps as there are "userphotolayer" groups, taken in
     * order. For example, groups [bk, photo, text, photo] use photos 0 and 1. The same text is
     * passed to every group's render.
     */
    public Bitmap renderWithPhotos(int width, int height, String text, ArrayList<Bitmap> photos) {
        MumphTemplateUserData userData = new MumphTemplateUserData();
        userData.m_backColor = this.m_backColor;
        userData.m_textColor = this.m_textColor;
        for (int i = 0; i < this.layers.size(); i++)
            this.layers.get(i).userData = userData;
        FrameRenderer renderer = new FrameRenderer(this.m_Context, width, height);
        int layerIndex = 0;
        int photoIndex = 0;
        while (layerIndex < this.layers.size()) {
            LayerGroup layerGroup = this.layers.get(layerIndex);
            int nextPhotoIndex = photoIndex;
            if (layerGroup.layerType.equalsIgnoreCase("userphotolayer")) {
                layerGroup.setSourceBitmap(photos.get(photoIndex));
                nextPhotoIndex = photoIndex + 1;
            }
            Bitmap layerBitmap = layerGroup.render(width, height, text);
            // Groups that render nothing are skipped; "mult" selects multiply blending, and any
            // other mode or no mode draws normally.
            if (layerBitmap != null)
                if (layerGroup.overlayPhotoMode != null) {
                    if (layerGroup.overlayPhotoMode.equalsIgnoreCase("mult")) {
                        renderer.drawBitmapWithBlend(layerBitmap, FrameRenderer.BLEND_MODE.MULTIPLY);
                    } else {
                        renderer.drawBitmap(layerBitmap);
                    }
                } else
                    renderer.drawBitmap(layerBitmap);
            if (layerBitmap != null)
                layerBitmap.recycle();
            photoIndex = nextPhotoIndex;
            layerIndex++;
        }
        return renderer.getBitmap();
    }

    /**
     * Equals the number of photos renderWithPhotos will take from its list.
     */
    public int countUserPhotoLayers() {
        int count = 0;
        for (int j = 0; ; j++) {
            if (j >= this.layers.size())
                return count;
            if (this.layers.get(j).layerType.equalsIgnoreCase("userphotolayer"))
                count++;
        }
    }

    public boolean isBackColorEditable() {
        return this.backColorEditable;
    }

    public boolean isTextColorEditable() {
        return this.textColorEditable;
    }

    public boolean isOverlayColorEditable() {
        return this.overlayColorEditable;
    }

    /**
     * Reads the scenario of the first text group, so that group must have one; returns null when
     * there is no text group.
     */
    public String getDefaultText() {
        for (int i = 0; i < this.layers.size(); i++) {
            LayerGroup layerGroup = this.layers.get(i);
            if (layerGroup.layerType.equalsIgnoreCase("textlayer"))
                return layerGroup.scenario.m_defaultString;
        }
        return null;
    }

    /**
     * Only the first text group is consulted; returns null when there is none.
     */
    public PointF[] getTextPoints(int width, int height, String text) {
        for (int i = 0; i < this.layers.size(); i++) {
            LayerGroup layerGroup = this.layers.get(i);
            if (layerGroup.layerType.equalsIgnoreCase("textlayer"))
                return layerGroup.getTextBounds(width, height, text);
        }
        return null;
    }

    /**
     * Only the first user photo group is consulted; returns null when there is none.
     */
    public PointF[] getUserPhotoPoints(int width, int height) {
        for (int i = 0; i < this.layers.size(); i++) {
            LayerGroup layerGroup = this.layers.get(i);
            if (layerGroup.layerType.equalsIgnoreCase("userphotolayer"))
                return layerGroup.getBitmapBounds(width, height);
        }
        return null;
    }
}

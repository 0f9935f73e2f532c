/*
 * Holds one layer group of a template, read from a parsed map, and renders it to a bitmap of a
 * requested size. The second constructor fills in the type, the FilterLayer list, the perspective
 * mode and its four points, the text scenario and the overlay photo mode. render then picks a path
 * by layer type. Image layers draw their first layer. The user photo path scales the bitmap given
 * to setSourceBitmap and filters it through the first layer. The text path rasterizes the
 * scenario, blends it through the layers and puts an optional mask under it. The photo and text
 * paths, and both bounds methods, end in the same planar step: a warp by the four points in mode
 * 0, a matrix built from them in mode 1, and nothing otherwise.
 */
package com.torletro.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.torletro.mumph2.MumphGraphics;
import com.torletro.mumph2.MumphLayer;
import com.torletro.mumph2.MumphScenario;
import com.torletro.mumph2.MumphTemplateUserData;
import com.torletro.mumph2.MumphUtility;
import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;

public class LayerGroup {

    private Context context;
    /**
     * Used only by the userphotolayer render and bounds; until setSourceBitmap is called, both
     * return null.
     */
    private Bitmap sourceBitmap;

    public String assetPath;
    public String assetDir;
    public String assetKey;
    /**
     * Copied into every layer's m_userData at the start of each render call, so it can be
     * reassigned between renders.
     */
    public MumphTemplateUserData userData;

    public String layerType; // userphotolayer | bklayer | overlaylayer | textlayer
    public String overlayPhotoMode;
    public ArrayList<FilterLayer> layers;

    // Planar transformation
    // For userphotolayer | textlayer
    public int perspectiveMode = -1; // 0: by points, 1: by corners computed from the points, -1: none
    public PointF pointA, pointB, pointC, pointD;
    // For textlayer
    public MumphScenario scenario;

    /**
     * Leaves layerType and layers null, so both must be assigned before render or the bounds
     * methods are called.
     */
    public LayerGroup(Context c, String path, String dir, String key) {
        context = c;
        assetPath = path;
        assetDir = dir;
        assetKey = key;
    }

    public LayerGroup(Map<String, Object> layerGroupData, Context c, String path, String dir, String key) {
        context = c;
        assetPath = path;
        assetDir = dir;
        assetKey = key;

        // Matched case-insensitively by render; a value other than the four known types makes
        // render return null.
        layerType = (String)layerGroupData.get("layertype");

        // layers
        ArrayList<Map<String, Object>> layersData = (ArrayList<Map <String, Object>>)layerGroupData.get("layers");
        if (layersData != null) {
            if (layers == null)
                layers = new ArrayList<FilterLayer>();

            for (int i=0; i<layersData.size(); i++) {
                Map<String, Object> layerData = layersData.get(i);
                // Each entry becomes one FilterLayer in list order, and the order matters: the
                // image and photo paths use only index 0, and the mask lookups take the first
                // match.
                FilterLayer layer = new FilterLayer(layerData, context, assetPath, assetDir);
                layers.add(layer);
            }
        }

        // perspectivemode
        String strPerspectiveMode = (String)layerGroupData.get("perspectivemode");
        if (strPerspectiveMode != null)
            perspectiveMode = Integer.parseInt(strPerspectiveMode);

        // pointA, pointB, pointC, pointD
        String pointAData = (String)layerGroupData.get("pointA");
        String pointBData = (String)layerGroupData.get("pointB");
        String pointCData = (String)layerGroupData.get("pointC");
        String pointDData = (String)layerGroupData.get("pointD");
        // The four points are read only when pointA is present; a missing B, C or D then stays
        // null.
        if (pointAData != null) {
            pointA = parsePoint(pointAData);
            pointB = parsePoint(pointBData);
            pointC = parsePoint(pointCData);
            pointD = parsePoint(pointDData);
        }

        // scenario
        Map<String, Object> scenarioData = (Map<String, Object>)layerGroupData.get("scenario");
        if (scenarioData != null)
            scenario = new MumphScenario(scenarioData, context, assetPath, assetDir, assetKey);

        overlayPhotoMode = (String)layerGroupData.get("overlayphotomode");
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    /**
     * Reads "x y", so "12.5 40" gives (12.5, 40); a null string gives a null point, and a string
     * with no space fails on str[1].
     */
    private PointF parsePoint(String strPointData) {
        PointF point = null;

        if (strPointData != null) {
            // "x y", separated by a space
            String[] str = strPointData.split(" ", -1);
            float x = Float.parseFloat(str[0]);
            float y = Float.parseFloat(str[1]);
            point = new PointF(x, y);
        }

        return point;
    }

    public Bitmap render(int width, int height, String text) {
        for (int i=0; i<layers.size(); i++)
            layers.get(i).m_userData = userData;

        Bitmap result = null;

        if (layerType.equalsIgnoreCase("textlayer")) {
            result = renderText(width, height, text);
        } else if (layerType.equalsIgnoreCase("bklayer")) {
            result = renderImageLayer(width, height);
        } else if (layerType.equalsIgnoreCase("userphotolayer")) {
            result = renderUserPhoto(width, height);
        } else if (layerType.equalsIgnoreCase("overlaylayer")) {
            result = renderImageLayer(width, height);
        }

        return result;
    }

    // For bklayer | overlaylayer
    private Bitmap renderImageLayer(int width, int height) {
        if (layers.size() == 0) {
            return null;
        }

        // Only the first layer draws the result, at the requested size.
        return layers.get(0).drawImageLayer(width, height);
    }

    // For textlayer
    public PointF[] getTextBounds(int width, int height, String text) {
        PointF[] result = null;
        float[] coord = scenario.getTextBoundCoordinates(text);

        if (perspectiveMode == 0)  // By points
            FrameRenderer.warpPoints(coord, 240.0F, 240.0F, (float)width, (float)height, pointA, pointB, pointC, pointD);
        else if (1 == perspectiveMode) {
            FrameRenderer.transformPoints(coord, 240.0F, 240.0F, (float)width, (float)height, FrameRenderer.makeRotationMatrix(pointA, pointB, pointC, pointD));
        }

        result = FrameRenderer.toPointArray(coord);
        return result;
    }

    // For userphotolayer
    public PointF[] getBitmapBounds(int width, int height) {
        PointF[] result = null;

        if (layers.size() == 0 || sourceBitmap == null) {
            return null;
        }

        // Corners go clockwise from the top-left as x, y pairs, so a 300x200 photo gives (0,0),
        // (300,0), (300,200), (0,200) before mapping, and the returned points keep that order.
        float wid = (float)sourceBitmap.getWidth();
        float hei = (float)sourceBitmap.getHeight();
        float[] coord = new float[8];
        coord[0] = 0.f; coord[1] = 0.f;
        coord[2] = wid; coord[3] = 0.f;
        coord[4] = wid; coord[5] = hei;
        coord[6] = 0.f; coord[7] = hei;

        if (perspectiveMode == 0)  // By points
            FrameRenderer.warpPoints(coord, wid, hei, (float)width, (float)height, pointA, pointB, pointC, pointD);
        else if (1 == perspectiveMode) {
            FrameRenderer.transformPoints(coord, wid, hei, (float)width, (float)height, FrameRenderer.makeRotationMatrix(pointA, pointB, pointC, pointD));
        }

        result = FrameRenderer.toPointArray(coord);
        return result;
    }

    // For userphotolayer
    private Bitmap renderUserPhoto(int width, int height) {
        if (layers.size() == 0 || sourceBitmap == null)
            return null;

        // Scaled to the output size first, so the filter and the perspective step work on a width
        // by height bitmap.
        Bitmap source = MumphGraphics.scaleBitmap(sourceBitmap, width, height, 0);

        Bitmap result = layers.get(0).applyFilter(source);

        FrameRenderer stage = new FrameRenderer(context, width, height);

        // With mode -1, the filtered bitmap is returned as it is, without drawing on the stage.
        if (perspectiveMode == 0) { // By points
            stage.drawWarpedBitmap(result, pointA, pointB, pointC, pointD);
            result = stage.getBitmap();
        } else if (1 == perspectiveMode) {
            stage.drawBitmapWithMatrix(result, FrameRenderer.makeRotationMatrix(pointA, pointB, pointC, pointD));
            result = stage.getBitmap();
        }

        return result;
    }

    private Bitmap renderText(int width, int height, String text) {
        Bitmap result = null;
        FrameRenderer stage = new FrameRenderer(context, width, height);

        // Mask
        Bitmap mask = null;
        // A mask is built only when some layer is a mask image with a non-empty name.
        String maskImage = getMaskImageName();
        if (maskImage != null) {
            // Create text layer
            Bitmap textLayer = blendLayers(true, width * 2.0F, height * 2.0F, text);

            // Load and flip the mask image
            Bitmap drawable = MumphUtility.getDrawableRes(context, maskImage, assetPath, assetDir);
            // drawable is recycled right after flipping, and only resizedMask is used from here
            // on.
            Bitmap resizedMask = MumphGraphics.flip(drawable, MumphGraphics.Direction.VERTICAL);
            drawable.recycle();

            float rt1 = (float) resizedMask.getHeight() / (float) resizedMask.getWidth();
            float rt2 = (float) textLayer.getHeight() / (float) textLayer.getWidth();
            // A 400x600 mask gives a 400x400 crop from y = 100, and a 600x400 mask one from x = 100.
            if (rt1 != rt2) {
                // Crop a centered square as large as the shorter side
                int side = Math.min(resizedMask.getWidth(), resizedMask.getHeight());
                resizedMask = Bitmap.createBitmap(resizedMask, (resizedMask.getWidth() - side) / 2, (resizedMask.getHeight() - side) / 2, side, side);
            }

            // Both inputs are recycled after maskIn, so only mask remains for drawing.
            mask = FrameRenderer.maskIn(resizedMask, textLayer);
            if (textLayer != null) {
                textLayer.recycle();
                textLayer = null;
            }

            if (resizedMask != null) {
                resizedMask.recycle();
                resizedMask = null;
            }
        }

        // Text
        Bitmap textLayer = blendLayers(false, width * 2.0F, height * 2.0F, text);

        // Draw mask first
        if (mask != null) {
            // Opacity comes from the first mask layer with a non-empty name, the same layer
            // getMaskImageName picked the image from.
            float alpha = 1.f;
            for (int i=0; i<layers.size(); i++) {
                MumphLayer layer = layers.get(i);
                if (layer.m_isMaskImage && layer.m_imageName != null && layer.m_imageName.length() > 0) {
                    alpha = layer.m_alpha;
                    break;
                }
            }

            stage.drawBitmapWithAlpha(mask, alpha);
        }

        // Draw text layer
        stage.drawBitmap(textLayer);

        // Recycle
        if (mask != null)
            mask.recycle();

        if (textLayer != null)
            textLayer.recycle();

        result = stage.getBitmap();

        return result;
    }

    private Bitmap blendLayers(boolean isMask, float outWid, float outHei, String text) {
        Bitmap result = null;
        Bitmap textLayer = null;

        // The text is rasterized once at 512 by 512, and each matching layer filters its own copy
        // of that raster.
        textLayer = scenario.rasterize(512, 512, text, false);

        Bitmap sum = null;
        for (int i=0; i<layers.size(); i++) {
            MumphLayer layer = layers.get(i);

            if (layer.is2DOverlayLayer())
                continue;

            // isMask picks one side: only mask layers when building the mask, only the other
            // layers otherwise; 2D overlay layers are skipped in both cases.
            if (layer.m_isMaskImage == isMask) {
                Bitmap copy = layer.doFilter(textLayer);
                // sum starts as null, and each pass blends the next copy over it. Mask layers
                // blend at a full 255; the others blend at m_alpha times 255, truncated, so an
                // alpha of 0.5 gives 127.
                if (isMask)
                    sum = MumphGraphics.alphaBlending(sum, copy, 255);
                else
                    sum = MumphGraphics.alphaBlending(sum, copy, (int) (layer.m_alpha * 255.f));
                copy.recycle();
                copy = null;
            }
        }

        if (textLayer != null) {
            textLayer.recycle();
            textLayer = null;
        }

        // If no layer matched, sum stays null, and so does the result.
        if (sum != null) {
            FrameRenderer stage = new FrameRenderer(context, sum.getWidth(), sum.getHeight());

            // Planar transformation
            if (perspectiveMode == 0) { // By points
                stage.drawWarpedBitmap(sum, pointA, pointB, pointC, pointD);
                // The unwarped sum is recycled once the stage holds the transformed drawing. The
                // stage bitmap, sized like sum, becomes the result.
                sum.recycle();
                sum = stage.getBitmap();
            } else if (1 == perspectiveMode) {
                stage.drawBitmapWithMatrix(sum, FrameRenderer.makeRotationMatrix(pointA, pointB, pointC, pointD));
                sum.recycle();
                sum = stage.getBitmap();
            }

            result = sum;
        }

        return result;
    }

    private String getMaskImageName() {
        // Returns the name from the first layer flagged as a mask image with a non-empty name, or
        // null if there is none.
        String result = null;
        for (int i = 0; i < layers.size(); i++) {
            FilterLayer layer = layers.get(i);
            if (layer.m_isMaskImage && layer.m_imageName != null && layer.m_imageName.length() > 0) {
                result = layer.m_imageName;
                return result;
            }
        }

        return result;
    }

}

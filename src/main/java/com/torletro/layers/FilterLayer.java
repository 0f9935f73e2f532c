/*
 * Layer that turns a filter key, read from the layer map's "gpufilter" entry, into an ordered
 * chain of image filters and runs it over a bitmap through FrameRenderer. buildFilters maps each
 * known key to a fixed filter list; an unknown key gives a single identity filter and a null key
 * gives null. applyFilter treats a null or empty chain as no change. drawImageLayer loads and
 * scales the layer image and, when the gradient names a user-editable colour mode, recolours it
 * with the user's back colour by masking, multiply blending, or reusing the "ctint" and "gpucolor"
 * chains.
 */
package com.torletro.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.torletro.clgpuimage.effects.ColorOverlayFilter;
import com.torletro.clgpuimage.effects.ColorTintFilter;
import com.torletro.clgpuimage.effects.MultiplyBlendFilter;
import com.torletro.clgpuimage.IdentityFilter;
import com.torletro.clgpuimage.GrainFilter;
import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.MonochromeFilter;
import com.torletro.clgpuimage.SaturationFilter;
import com.torletro.clgpuimage.SepiaFilter;
import com.torletro.clgpuimage.ToneCurveFilter;
import com.torletro.clgpuimage.VignetteFilter;
import com.torletro.mumph2.MumphGraphics;
import com.torletro.mumph2.MumphLayer;
import com.torletro.mumph2.MumphUtility;
import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;

public class FilterLayer extends MumphLayer {
    /**
     * Null when the layer map has no "gpufilter" entry.
     */
    public String filterName;

    public FilterLayer(Map<String, Object> layerMap, Context context, String basePath, String appPackageName) {
        super(layerMap, context, basePath, appPackageName);
        this.filterName = ((String) layerMap.get("gpufilter"));
    }

    /**
     * Returns the input bitmap itself when there are no filters, otherwise the bitmap the chain
     * produces; the input is not recycled here.
     */
    public Bitmap applyFilter(Bitmap bitmap) {
        ArrayList filters = buildFilters(this.filterName);
        if ((filters != null) && (!filters.isEmpty()))
            bitmap = FrameRenderer.applyFilterChain(this.m_Context, bitmap, filters);
        return bitmap;
    }

    /**
     * Keys are matched exactly and case-sensitively with contentEquals; the filters are handed to
     * the chain in list order.
     */
    private ArrayList<CLBaseFilter> buildFilters(String filterKey) {
        ArrayList<CLBaseFilter> filters;
        if (filterKey == null) {
            filters = null;
        } else {
            filters = new ArrayList<CLBaseFilter>();
            if (filterKey.contentEquals("gpusepia")) {
                filters.add(new SepiaFilter(1.0F));
                filters.add(new VignetteFilter(new PointF(0.5F, 0.5F), new float[]{0.0F, 0.0F, 0.0F}, 1.0F, 0.3F, 1.1F));
            } else if (filterKey.contentEquals("gpucapp")) {
                filters.add(new MonochromeFilter(1.0F, new float[]{0.6F, 0.45F, 0.3F, 1.0F}));
                // Each channel gets a two-point curve from (0, floor) to (1, 1); the red floor is
                // highest and the blue floor lowest.
                ToneCurveFilter toneCurve = new ToneCurveFilter();
                PointF[] redPoints = new PointF[2];
                redPoints[0] = new PointF(0.0F, 0.624F);
                redPoints[1] = new PointF(1.0F, 1.0F);
                toneCurve.setRedControlPoints(redPoints);
                PointF[] greenPoints = new PointF[2];
                greenPoints[0] = new PointF(0.0F, 0.4392F);
                greenPoints[1] = new PointF(1.0F, 1.0F);
                toneCurve.setGreenControlPoints(greenPoints);
                PointF[] bluePoints = new PointF[2];
                bluePoints[0] = new PointF(0.0F, 0.256F);
                bluePoints[1] = new PointF(1.0F, 1.0F);
                toneCurve.setBlueControlPoints(bluePoints);
                filters.add(toneCurve);
            } else if (filterKey.contentEquals("gpuwash")) {
                filters.add(new SaturationFilter(0.5F));
                filters.add(new ColorOverlayFilter(0.2F, new float[]{1.0F, 1.0F, 0.0F, 1.0F}));
                filters.add(new VignetteFilter(new PointF(0.5F, 0.5F), new float[]{0.0F, 0.0F, 0.0F}, 1.0F, 0.3F, 1.1F));
                filters.add(new GrainFilter(0.3F));
            } else if (filterKey.contentEquals("instant")) {
                filters.add(new VignetteFilter(new PointF(0.5F, 0.5F), new float[]{0.0F, 0.0F, 0.0F}, 1.0F, 0.3F, 1.1F));
            } else if (filterKey.contentEquals("gpufilmborder")) {
                filters.add(new GrainFilter(0.3F));
                filters.add(new ColorOverlayFilter(0.2F, new float[]{0.0F, 0.0F, 0.0F, 1.0F}));
                filters.add(new SaturationFilter(1.3F));
            } else if (filterKey.contentEquals("gpunight")) {
                filters.add(new SaturationFilter(0.6F));
            } else if (filterKey.contentEquals("gpugray")) {
                filters.add(new SaturationFilter(0.0F));
            } else if (filterKey.contentEquals("gpucolor")) {
                // Alpha stays 1.0; the green defaults are only placeholders, since a filter is
                // added only when a user colour exists.
                float[] overlayColor = new float[4];
                overlayColor[0] = 0.0F;
                overlayColor[1] = 1.0F;
                overlayColor[2] = 0.0F;
                overlayColor[3] = 1.0F;
                // resolveUserColor runs only when m_gradient is set. Without a gradient the chain
                // stays empty and applyFilter leaves the bitmap unchanged.
                Integer overlayUserColor = this.m_gradient != null ? Integer.valueOf(resolveUserColor()) : null;
                if (overlayUserColor != null) {
                    // Example: 0xFF3366CC gives red 0x33/255 = 0.2, green 0x66/255 = 0.4, blue
                    // 0xCC/255 = 0.8.
                    overlayColor[0] = ((0xFF0000 & overlayUserColor.intValue()) >> 16) / 255.0F;
                    overlayColor[1] = ((0xFF00 & overlayUserColor.intValue()) >> 8) / 255.0F;
                    overlayColor[2] = (0xFF & overlayUserColor.intValue()) / 255.0F;
                    filters.add(new ColorOverlayFilter(1.0F, overlayColor));
                }
            } else if (filterKey.contentEquals("ctint")) {
                float[] tintColor = new float[4];
                tintColor[0] = 0.0F;
                tintColor[1] = 1.0F;
                tintColor[2] = 0.0F;
                tintColor[3] = 1.0F;
                // Same colour resolution as "gpucolor", but feeding a ColorTintFilter instead of
                // an overlay.
                Integer tintUserColor = this.m_gradient != null ? Integer.valueOf(resolveUserColor()) : null;
                if (tintUserColor != null) {
                    tintColor[0] = ((0xFF0000 & tintUserColor.intValue()) >> 16) / 255.0F;
                    tintColor[1] = ((0xFF00 & tintUserColor.intValue()) >> 8) / 255.0F;
                    tintColor[2] = (0xFF & tintUserColor.intValue()) / 255.0F;
                    filters.add(new ColorTintFilter(1.0F, tintColor));
                }
            } else {
                // Any unrecognised non-null key still yields a one-element chain, so the bitmap
                // passes through a filter pass.
                filters.add(new IdentityFilter());
            }
        }
        return filters;
    }

    /**
     * With an editable colour set, returns the user's back colour. Otherwise it returns the first
     * gradient colour forced opaque, for example 0x00336699 becoming 0xFF336699. Returns 0 without
     * a gradient, and requires a non-empty colour list.
     */
    private int resolveUserColor() {
        int color = 0;
        if (this.m_gradient != null)
            color = this.m_gradient.m_userEditableColor != null ? this.m_userData.m_backColor : this.m_gradient.m_colorList.get(0).intValue() | 0xFF000000;
        return color;
    }

    @Override
    public Bitmap drawImageLayer(int width, int height) {
        Bitmap sourceBitmap = MumphUtility.getDrawableRes(this.m_Context, this.m_imageName, this.m_basePath, this.m_appPackageName);
        Bitmap scaledBitmap = MumphGraphics.scaleBitmap(sourceBitmap, width, height, 0);
        // The source is recycled right after scaling, so everything that follows works only on the
        // scaled copy.
        sourceBitmap.recycle();
        // Only the four named modes alter the image; any other editable colour, such as "text",
        // returns the plain scaled bitmap.
        if ((this.m_gradient != null) && (this.m_gradient.m_userEditableColor != null)) {
            if (this.m_gradient.m_userEditableColor.equals("back")) {
                // Fills a canvas of the image's size with the user back colour, masks it by the
                // image, then alpha-blends it over the image.
                FrameRenderer backRenderer = new FrameRenderer(this.m_Context, scaledBitmap.getWidth(), scaledBitmap.getHeight());
                backRenderer.fillBackground(this.m_userData.m_backColor);
                Bitmap maskedBitmap = FrameRenderer.maskOut(backRenderer.getBitmap(), scaledBitmap);
                Bitmap blendedBitmap = MumphGraphics.alphaBlending(scaledBitmap, maskedBitmap, 255);
                maskedBitmap.recycle();
                scaledBitmap = blendedBitmap;
            } else if (this.m_gradient.m_userEditableColor.equals("backmult")) {
                // Multiplies a canvas filled with the back colour by the scaled image; both inputs
                // are recycled once the result exists.
                FrameRenderer multiplyRenderer = new FrameRenderer(this.m_Context, scaledBitmap.getWidth(), scaledBitmap.getHeight());
                multiplyRenderer.fillBackground(this.m_userData.m_backColor);
                Bitmap backgroundBitmap = multiplyRenderer.getBitmap();
                MultiplyBlendFilter multiplyFilter = new MultiplyBlendFilter();
                Bitmap multipliedBitmap = FrameRenderer.applyMaskFilter(this.m_Context, backgroundBitmap, scaledBitmap, multiplyFilter);
                backgroundBitmap.recycle();
                scaledBitmap.recycle();
                scaledBitmap = multipliedBitmap;
            } else if (this.m_gradient.m_userEditableColor.equals("overlayfill")) {
                // Here m_gradient is non-null, so the "ctint" chain always holds one
                // ColorTintFilter. Because m_userEditableColor is set, that filter is coloured
                // with m_userData.m_backColor.
                ArrayList tintFilters = buildFilters("ctint");
                Bitmap tintedBitmap = null;
                if ((tintFilters != null) && (!tintFilters.isEmpty()))
                    tintedBitmap = FrameRenderer.applyFilterChain(this.m_Context, scaledBitmap, tintFilters);
                scaledBitmap.recycle();
                scaledBitmap = tintedBitmap;
            } else if (this.m_gradient.m_userEditableColor.equals("overlaycolor")) {
                // Same path as "overlayfill", but through the "gpucolor" overlay filter.
                ArrayList colorFilters = buildFilters("gpucolor");
                Bitmap coloredBitmap = null;
                if ((colorFilters != null) && (!colorFilters.isEmpty()))
                    coloredBitmap = FrameRenderer.applyFilterChain(this.m_Context, scaledBitmap, colorFilters);
                scaledBitmap.recycle();
                scaledBitmap = coloredBitmap;
            }
        }
        return scaledBitmap;
    }
}

/*
 * Composites a template into one bitmap of outputSize (width, height) by one of two routes chosen
 * in render(). Templates with template attributes go to LayeredTemplate together with a single
 * cached user photo. The others are drawn layer by layer through a FrameRenderer from the IcLayer
 * list that setTemplate builds, after which the text and photo corner points are stored back on
 * the template. The user photo comes from cachedBitmaps, photoPath or photoResId, and photos and
 * overlays are center-cropped and passed through GPUImage filter chains picked by name.
 * setTemplate must run before render reaches the frame-layer route, since only it fills layers.
 */
package com.torletro.roma.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.clgpuimage.DefaultFilter;
import com.torletro.clgpuimage.GPUImage;
import com.torletro.clgpuimage.GrainFilter;
import com.torletro.clgpuimage.MonochromeFilter;
import com.torletro.clgpuimage.SaturationFilter;
import com.torletro.clgpuimage.SepiaFilter;
import com.torletro.clgpuimage.ToneCurveFilter;
import com.torletro.clgpuimage.VignetteFilter;
import com.torletro.clgpuimage.effects.ColorBlendFilter;
import com.torletro.clgpuimage.effects.ColorTintFilter;
import com.torletro.layers.LayeredTemplate;
import com.torletro.roma.loader.DeviceChecker;
import com.torletro.roma.entity.Template;
import com.torletro.roma.util.BitmapUtils2;
import com.torletro.roma.util.WeLog;
import com.telmelor.android.FrameRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Use FrameRenderer to draw template layers onto an output bitmap
 * Given a template, a photo path, and a text string as input
 */
public class TemplateRenderer {
    /**
     * Public and replaced by setTemplate; render reads it on every call and writes corner points
     * or the photo area back into it.
     */
    public Template template;
    private Context context;
    /**
     * A drawable id used as the fallback photo source; 0 means none. It is compared with != 0
     * after unboxing, so it has to stay non-null.
     */
    private Integer photoResId = 0;
    /**
     * Two entries: index 0 is the output width and index 1 the output height, used for the canvas
     * size, crops and resource decoding.
     */
    private int[] outputSize;
    /**
     * Null or 0 means each text layer's own fontColor is used instead.
     */
    private Integer textColor;
    /**
     * When non-null and non-zero it fills the frame canvas before any layer is drawn. It also
     * supplies the RGB for the gpucolor and ctint filters and the back color for editable
     * LayeredTemplate templates.
     */
    private Integer backColor;
    /**
     * Starting text size for version 2 text layers whose fontSize is below 1.
     */
    private static float defaultTextSize = 24.0f;
    /**
     * Draw order for the frame-layer route, built by setTemplate; index 0 is drawn first and ends
     * up underneath.
     */
    private List<IcLayer> layers;

    /**
     * Holds at most one bitmap, since cacheBitmap clears the list before adding. The photo held
     * here is handed to LayeredTemplate and is not recycled after a frame-layer draw, so it can be
     * reused across renders.
     */
    private ArrayList<Bitmap> cachedBitmaps = new ArrayList<Bitmap>();
    private String userText;
    private String photoPath;
    /**
     * When true, overlays of types 2 and 4 are left unrecycled after drawing; type 3 overlays are
     * recycled either way.
     */
    private boolean keepOverlayBitmaps;

    /**
     * Eight floats as four x,y pairs: top-left, top-right, bottom-right, bottom-left. Text layers
     * write it and it is copied to the template after a frame-layer render; it keeps an earlier
     * render's value when no text is drawn.
     */
    private float[] textCorners;
    /**
     * Same corner layout as textCorners, covering the full FrameRenderer canvas mapped through the
     * user photo transform.
     */
    private float[] photoCorners;

    /**
     * Does not build layers; call setTemplate afterwards for frame-layer templates.
     */
    public TemplateRenderer(Context context, int [] outputSize, Template template, String text, Integer textColor, Integer backColor, boolean keepOverlayBitmaps) {
        this.userText = text;
        this.outputSize = outputSize;
        this.textColor = textColor;
        this.backColor = backColor;
        this.keepOverlayBitmaps = keepOverlayBitmaps;
        this.context = context;
        this.template = template;
        this.photoPath = null;
        cachedBitmaps.clear();
    }
    
    /**
     * Returns null when there is no template. The corner setters run only on the frame-layer
     * route; the composite route updates the template inside renderCompositeTemplate.
     */
    public final Bitmap render() {
        Bitmap bitmap = null;
        if (template != null) {
            if (template.getTemplateAttributes() != null) {
                bitmap = renderCompositeTemplate();
            } else {
                bitmap = renderFrameLayers();
                template.setTextBoundaryPoints(textCorners);
                template.setPhotoBoundaryPoints(photoCorners);
            }
        }
        return bitmap;
    }
    
    /**
     * Fills the photo cache only when it is empty, trying photoPath first and then photoResId. If
     * the resource decode or crop yields null, cacheBitmap fails and the method returns null. If
     * the path load fails and photoResId is 0, rendering continues with an empty photo list.
     */
    private Bitmap renderCompositeTemplate() {
        Bitmap bitmap = null;
        if (template != null) {
            if (template.hasUserPhoto()) {
                if (cachedBitmaps.size() == 0 && photoPath != null) {
                    Bitmap photo = BitmapUtils2.loadBitmap(photoPath);
                    if (photo != null) {
                        cacheBitmap(photo);
                    } else if (photoResId != 0){
                        photo = decodeResource(photoResId, outputSize[0], outputSize[1]);
                        photo = centerCropBitmap(photo, outputSize[0], outputSize[1]);
                        if (!cacheBitmap(photo))
                            return bitmap;
                    }
                } else if (cachedBitmaps.size() == 0 && photoPath == null && photoResId != 0){
                    Bitmap photo = decodeResource(photoResId, outputSize[0], outputSize[1]);
                    photo = centerCropBitmap(photo, outputSize[0], outputSize[1]);
                    if (!cacheBitmap(photo))
                        return bitmap;
                }
            }
            // A fresh LayeredTemplate is built on each call, so the colors below must be set again
            // on every render.
            LayeredTemplate clt = new LayeredTemplate(template.getName(), template.getTemplateAttributes(), template.getImagePath(), context.getPackageName(), context, template.getExternalFontPath());

            // The renderer's colors replace the template's only where the template marks them
            // editable.
            if (clt.isTextColorEditable())
                clt.m_textColor = textColor;

            if (clt.isBackColorEditable() || clt.isOverlayColorEditable())
                clt.m_backColor = backColor;

            bitmap = clt.renderWithPhotos(outputSize[0], outputSize[1], userText, cachedBitmaps);

            // Runs after rendering, passing the LayeredTemplate that was used and the output size
            // back to the template.
            template.applyPhotoArea(clt, outputSize);

            template.applyAttributes(clt);
        }

        return bitmap;
    }
    
    /**
     * Returns null when the template has no attributes. Each layer is drawn in list order onto one
     * FrameRenderer canvas, switching on layerType: 0 text, 1 user photo, 2 and 4 overlays from
     * drawFirstOverlay, 3 overlay from drawSecondOverlay. Any other type is skipped.
     */
    private Bitmap renderFrameLayers() {
        Bitmap bitmap = null;
        if (template.getAttributes() != null) {
            WeLog.logInfo("templateRenderer", template.getName() + " has " + layers.size() + " layers");
            FrameRenderer frameRenderer;
            frameRenderer = new FrameRenderer(context, outputSize[0], outputSize[1]);
            // fill the background behind transparent areas
            if (backColor != null && backColor != 0) {
            	frameRenderer.fillBackground(backColor);
            }
                    
            for (int i = 0; i < layers.size(); i++) {
                IcLayer layer = layers.get(i);
                WeLog.logInfo("TemplateWorker", "DRAW ---> LAYER :: " + layer.describe());
                switch(layer.layerType) {
                    case 0: { // IC_LAYER_TEXT
                        // Null or empty text skips the whole layer and leaves textCorners as it
                        // was.
                        if (userText != null && !userText.isEmpty()) {
                            // Starts from the unmapped textBox corners; the branches below map
                            // them into output space.
                            textCorners = new float[] { layer.textBox.left, layer.textBox.top,
                                                        layer.textBox.right, layer.textBox.top,
                                                        layer.textBox.right, layer.textBox.bottom,
                                                        layer.textBox.left, layer.textBox.bottom};

                            if (template.getVersion() > 1.0) {// version 2 templates lay out text through FrameRenderer
                            	WeLog.logInfo("TemplateWorker", "applying ---> IC_LAYER_TEXT (v2):: rect[" + layer.textBox + "] userText[" + userText + "]");
                            	// drawTextLayer may change layer.transform when textDrawingType is
                            	// 2, so the corner mapping must come after it to use the same
                            	// matrix the text was drawn with.
                            	drawTextLayer(frameRenderer, userText, layer);
                            	
                                // The corners are mapped using the FrameRenderer canvas size, the
                                // output size and the layer transform; this array is what render
                                // later stores on the template.
                                FrameRenderer.transformPoints(textCorners, 
                                					FrameRenderer.getCanvasWidth(),
                                					FrameRenderer.getCanvasHeight(),
                                					outputSize[0], 
                                					outputSize[1], layer.transform);
                            } else {
                            	WeLog.logInfo("TemplateWorker", "applying ---> IC_LAYER_TEXT (v1):: rect[" + layer.textBox + "] userText[" + userText + "]");
                                // Version 1 text is rendered into its own bitmap, already
                                // transformed, and painted straight onto the FrameRenderer bitmap
                                // at the textBox top-left instead of going through FrameRenderer's
                                // matrix drawing.
                                Bitmap textBitmap = renderTextBitmap(userText, layer);
                                if (textBitmap != null) {
                                    Canvas cnv2 = new Canvas(frameRenderer.getBitmap());
                                    Paint pnt = new Paint();
                                    pnt.setAntiAlias(true);
                                    pnt.setDither(false);
                                    cnv2.drawBitmap(textBitmap, layer.textBox.left, layer.textBox.top, pnt);

                                    RecycleUtils.recycle(textBitmap);
                                }
                            	
                                 // Keeps the top-left at the textBox origin and takes the width
                                 // and height of the transformed box. Example: textBox
                                 // (10,20,110,70) with a 2x scale maps to (20,40,220,140), so the
                                 // corners become (10,20), (210,20), (210,120), (10,120).
                                 if (layer.transform != null) {
                                    RectF transformedRect = new RectF();
                                    layer.transform.mapRect(transformedRect, layer.textBox);
                                    float newWidth = transformedRect.right - transformedRect.left;
                                    float newHeight = transformedRect.bottom - transformedRect.top;
                                    textCorners[2] = layer.textBox.left + newWidth;
                                    textCorners[4] = layer.textBox.left + newWidth;
                                    textCorners[5] = layer.textBox.top + newHeight;
                                    textCorners[7] = layer.textBox.top + newHeight;
                                }
                            }
                        }
                    }
                    break;
                    case 1: { // IC_LAYER_USERPHOTO
                        WeLog.logInfo("TemplateWorker", "applying ---> IC_LAYER_USERPHOTO");
                        // drawUserPhoto returns either the cached bitmap itself or a new cropped
                        // or filtered one.
                        Bitmap photo = drawUserPhoto(layer);
                        if (photo != null) {
                            frameRenderer.drawBitmapWithMatrix(photo, layer.transform);
                            // Only bitmaps outside the cache are recycled, so the cached photo
                            // survives for the next render.
                            if (!cachedBitmaps.contains(photo))
                                RecycleUtils.recycle(photo);
                            
                            // The photo covers the whole canvas before its transform, so the
                            // corners start as the full canvas rectangle.
                            photoCorners = new float[] { 0, 0, FrameRenderer.getCanvasWidth(), 0, FrameRenderer.getCanvasWidth(), FrameRenderer.getCanvasHeight(), 0, FrameRenderer.getCanvasHeight()} ;
                            FrameRenderer.transformPoints(photoCorners, 
                        					FrameRenderer.getCanvasWidth(),
                        					FrameRenderer.getCanvasHeight(),
                        					outputSize[0], 
                        					outputSize[1], layer.transform);
                        }
                    }
                    break;
                    // Both overlay types take the same path; their stacking comes only from the
                    // order setTemplate gives them.
                    case 4: // front overlay
                    case 2: { // back overlay
                        Bitmap overlay = drawFirstOverlay(layer);
                        if(overlay != null) {
                            // setTemplate copies the overlayPhotoMode value into label, so any
                            // non-null mode selects multiply blending, whatever its text.
                            boolean multiply = layer.label != null;
                            if (multiply)
                                frameRenderer.drawBitmapWithBlend(overlay, FrameRenderer.BLEND_MODE.MULTIPLY);
                            else
                                frameRenderer.drawBitmap(overlay);
                        }
                        
                        if (!keepOverlayBitmaps)
                            RecycleUtils.recycle(overlay);
                    }
                    break;
                    case 3: { // IC_LAYER_PHOTO
                        // setTemplate always appends the type 3 layer last, so it draws above
                        // every other layer.
                        Bitmap overlay = drawSecondOverlay(layer);
                        if(overlay != null) {
                            WeLog.logInfo("TemplateWorker", "applying ---> IC_LAYER2_PHOTO");
                            boolean multiply = layer.label != null;
                            if (multiply) {
                            	WeLog.logInfo("TemplateWorker", "applying ---> IC_LAYER_PHOTO : MULTIPLY");
                                frameRenderer.drawBitmapWithBlend(overlay, FrameRenderer.BLEND_MODE.MULTIPLY);
                            }
                            else {
                            	WeLog.logInfo("TemplateWorker", "applying ---> IC_LAYER_PHOTO");
                            	frameRenderer.drawBitmap(overlay);
                            }
                        }
                        
                        // Recycled regardless of keepOverlayBitmaps.
                        RecycleUtils.recycle(overlay);
                    }
                    break;
                }
            }
            
            bitmap = frameRenderer.getBitmap();
        }
        
        return bitmap;
    }
    
    /**
     * Get layers from template metadata
     */
    public void setTemplate(Template template) {
        // Builds layers only for templates with frame attributes; otherwise the previous layers
        // list stays in place. A layer is created for each attribute present, the layers are
        // ordered, and the text layer is then moved to the requested z position.
        this.template = template;
        if (this.template.getAttributes() != null) {
            Resources res = context.getResources();
            layers = new ArrayList<IcLayer>();
            
            IcLayer textLayer = null;
            IcLayer userPhotoLayer = null;
            IcLayer frontOverlay = null;
            IcLayer overlay = null;
            IcLayer photoLayer = null;

            if (this.template.getAttributes().getFontRect() != null) {
                boolean hasUserText = (userText != null && !userText.isEmpty());
                // Version 2 text layers use the four-argument IcLayer constructor; version 1 text
                // layers also pass the output width.
                if (this.template.getVersion() > 1.0)// version 2 templates lay out text through FrameRenderer
                	textLayer = new IcLayer(0, this.template.getAttributes(), res, this.template.getExternalFontPath());
                else
                	textLayer = new IcLayer(outputSize[0], 0, this.template.getAttributes(), res, this.template.getExternalFontPath());
            }
            
            if (this.template.getAttributes().getUserPhotoMatrix() != null) {
                userPhotoLayer = new IcLayer(1, this.template.getAttributes(), res, this.template.getExternalFontPath());
            }
            
            // The type 4 layer exists only when backgroundPhoto is a non-empty string.
            if (this.template.getAttributes().getBackgroundPhoto() != null && this.template.getAttributes().getBackgroundPhoto().length() > 0) {
                frontOverlay = new IcLayer(4, this.template.getAttributes(), res, this.template.getExternalFontPath());
            }
            
            // Every branch here creates a type 2 layer, so overlay is never null after this
            // statement.
            if (this.template.getAttributes().getOverlayPhoto() != null && this.template.getAttributes().getOverlayPhoto().length() > 0) {
                overlay = new IcLayer(2, this.template.getAttributes(), res, this.template.getExternalFontPath());
            } else {
                if (this.template.getAttributes().getUserPhotoMatrix() == null) {
                	overlay = new IcLayer(2, this.template.getAttributes(), res, this.template.getExternalFontPath());
                } else {
                    overlay = new IcLayer(2, this.template.getAttributes(), res, this.template.getExternalFontPath());
                }
            }
            
            if (this.template.getAttributes().getOverlayPhoto2() != null) {
                photoLayer = new IcLayer(3, this.template.getAttributes(), res, this.template.getExternalFontPath());
            }
            
            // With a type 4 layer the order is type 4, user photo, overlay, text; without it the
            // order is user photo, text, overlay. textIndex records where text landed, or 0 if
            // there is none.
            int textIndex = 0;
            if (frontOverlay != null) {
                layers.add(frontOverlay);
                if (userPhotoLayer != null) {
                    layers.add(userPhotoLayer);
                }
                
                if (overlay != null) {
                    layers.add(overlay);
                }
                
                if (textLayer != null) {
                    layers.add(textLayer);
                    textIndex = layers.size() - 1;
                }
                
            } else {
                if (userPhotoLayer != null) {
                    layers.add(userPhotoLayer);
                }
                
                if (textLayer != null) {
                    layers.add(textLayer);
                    textIndex = layers.size() - 1;
                }
                
                if (overlay != null) {
                    layers.add(overlay);
                }
            }
            
            // move the text layer to the requested position
            Integer textZIndex = this.template.getAttributes().getTextLayer();
            // Moves text to the getTextLayer index, clamped to the last position. Example:
            // [userPhoto, text, overlay] with index 5 clamps to 2; removing position 1 gives
            // [userPhoto, overlay], and inserting at 2 gives [userPhoto, overlay, text].
            if(textZIndex != null && textLayer != null){
                if(textZIndex >= layers.size())
                    textZIndex = layers.size()-1;
                IcLayer textIcLayer = layers.remove(textIndex);
                layers.add(textZIndex, textIcLayer);
            }            
            
            // Appended after the reorder, so the text z index can never place text above the type
            // 3 layer.
            if (photoLayer != null) {
                layers.add(photoLayer);
            }
            
            // The blend label goes to the type 3 layer when it exists, otherwise to the type 2
            // overlay, never to both.
            String labelType = template.getAttributes().getOverlayPhotoMode();
            if (labelType != null) {    
                if (photoLayer != null) {
                    photoLayer.label = labelType;
                } else if (overlay != null) {
                    overlay.label = labelType;
                }
            }
        }
    }

    private void drawTextLayer(FrameRenderer frameRenderer, String userText, IcLayer layer) {
    	// Falls back to defaultTextSize for sizes below 1. The minimum passed to layoutTextInRect
    	// is 40% of the starting size, for example 9.6 for 24.
    	float defaultSize = layer.fontSize;
        if (layer.fontSize < 1) {
            defaultSize = defaultTextSize;
        }
        Typeface defaultTypeface = android.graphics.Typeface.DEFAULT;
        Typeface typeFace = defaultTypeface;
        if (layer.font != null)
            typeFace = layer.font;
        String text = userText;
        if (layer.capitalize == 1) // ALL_CAPS
        	text = userText.toUpperCase();
        // The renderer color wins when non-null and non-zero; otherwise the layer's fontColor is
        // used.
        int textColor = (this.textColor != null && this.textColor != 0) ? this.textColor : layer.fontColor;
        boolean addShadow = (layer.shadowType == 1);
		FrameRenderer.TextLayout textLayout = FrameRenderer.layoutTextInRect(320, 320, layer.textBox, text, typeFace, textColor, addShadow, defaultSize, defaultSize * .4f);
		// Maps the textBox top-left through the transform and post-translates by the difference,
		// so that corner stays fixed and the transform acts around it. Example: a 2x scale moves
		// (10,20) to (20,40), and translating by (-10,-20) brings it back to (10,20). The layer's
		// own matrix is modified, and the text corners computed afterwards use it.
		if(2 == layer.textDrawingType) {
			float tempTrans[] = {layer.textBox.left, layer.textBox.top};
			layer.transform.mapPoints(tempTrans);
			layer.transform.postTranslate(layer.textBox.left - tempTrans[0], layer.textBox.top - tempTrans[1]);
		}
		frameRenderer.drawLayoutWithMatrix(textLayout, layer.transform);
	}

	/**
	 * Draws text into a bitmap the size of textBox, shrinking it to fit, then applies
	 * layer.transform to the whole bitmap. Returns null if the transformed createBitmap throws
	 * IllegalArgumentException.
	 */
	private Bitmap renderTextBitmap(String text, IcLayer layer) {
        TextPaint tPaint = new TextPaint();
        // A fontSize of exactly 0 is replaced by the paint's default size and written back into
        // the layer, so later calls start from that value.
        if (layer.fontSize == 0) {
        	layer.fontSize = tPaint.getTextSize();
        }
        if (layer.font != null)
            tPaint.setTypeface(layer.font);

        String _text = text;
        if (layer.capitalize == 1) { // ALL_CAPS
            _text = text.toUpperCase();
        }

        if (textColor != null && textColor != 0)
            tPaint.setColor(textColor);
        else
            tPaint.setColor(layer.fontColor);
                
        tPaint.setAntiAlias(true);
        tPaint.setTextAlign(Paint.Align.LEFT);

        // Shadow type 1 gives a shadow of radius 1 in opaque black, offset 2 pixels right and
        // down.
        if (layer.shadowType == 1) {
            tPaint.setShadowLayer(1, 2, 2, 0xFF000000);
        }
        // Dimensions are truncated to whole pixels. A box under 1 pixel wide or high makes
        // Bitmap.createBitmap throw IllegalArgumentException, which is not caught here.
        int height = (int) (layer.textBox.bottom - layer.textBox.top);
        int width = (int) (layer.textBox.right - layer.textBox.left);
        Bitmap outbmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas tEngine = new Canvas(outbmp);
        
        // Shrinks in steps of 2.2 from fontSize down toward half of it.
        drawTextToFit(tEngine, 0, 0, width, height, _text, tPaint, layer.fontSize, 2.2f, layer.fontSize/2.0f);
        
        if (layer.transform != null) {
        	try	{
                outbmp = Bitmap.createBitmap(outbmp, 0, 0, outbmp.getWidth(), outbmp.getHeight(), layer.transform, true);
        	} catch (IllegalArgumentException e) {
        		RecycleUtils.recycle(outbmp);
        		outbmp = null;
        	}
        }

        return outbmp;
    }
    
    // Shrinks the text size step by step until the text fits the height or reaches the minimum size
    private static void drawTextToFit(Canvas canvas, int x, int y, int w, int h, String text, TextPaint paint, float fontExtent, float delta, float min) {
        // Sets the size before decrementing, so the size last laid out is the one drawn. The loop
        // stops once the layout height fits h or the next size would be at or below min. Example:
        // start 20, delta 2.2, min 10 tries 20, 17.8, 15.6, 13.4 and 11.2; after 11.2 the counter
        // is 9.0, so 11.2 is drawn even if the text is still too tall.
        StaticLayout textSize;
        do {
            paint.setTextSize(fontExtent);
            fontExtent -= delta;
            // Wrapped to width w and centered, with includePad true so font padding counts toward
            // the height.
            textSize = new StaticLayout(text, paint, w, Layout.Alignment.ALIGN_CENTER, 1.f, 0.f, true);
        } while (textSize.getHeight() > h && fontExtent > min);


        // The layout is drawn at the canvas origin.
        canvas.save();
        textSize.draw(canvas);
        canvas.restore();
    }

    /**
     * Loads the user photo, crops it to the output size and applies the layer's filters.
     * @return the photo bitmap, or null if none is available
     */
    private Bitmap drawUserPhoto(IcLayer layer) {
        // Picks the source in order: a single cached bitmap, then photoPath, then photoResId. A
        // bitmap whose size already matches outputSize is not cropped, so the cached photo can
        // come back unchanged when no filter applies.
        long t0 = System.currentTimeMillis();
        Bitmap tempBitmap = null;

        if (cachedBitmaps.size() == 1) {
            tempBitmap = cachedBitmaps.get(0);
        } else if (photoPath != null) {
            tempBitmap = BitmapUtils2.loadBitmap(photoPath);
        }

        if (tempBitmap == null) {
            if (photoResId != 0) {
                tempBitmap = decodeResource(photoResId, outputSize[0], outputSize[1]);
                tempBitmap = centerCropBitmap(tempBitmap, outputSize[0], outputSize[1]);
            }
        } else {
            if (tempBitmap.getWidth() != outputSize[0] || tempBitmap.getHeight() != outputSize[1]) {
                tempBitmap = centerCropBitmap(tempBitmap, outputSize[0], outputSize[1]);
            }
        }
        
        // A null filters name gives a null list and skips filtering.
        List<CLBaseFilter> filterList = createFilters(layer.filters);
        if(tempBitmap != null && filterList != null && !filterList.isEmpty()) {
        	tempBitmap = applyFilters(context, tempBitmap, filterList);
        }
        
        long t1 = System.currentTimeMillis();
        WeLog.logInfo("drawUserPhoto", "drawUserPhoto time : " + (t1-t0));         
        return tempBitmap;
    }
    
    /**
     * Maps a filter name to an ordered chain of filters. A null name returns null, an unrecognised
     * name returns a list with one DefaultFilter, and gpucolor or ctint return an empty list when
     * backColor is null.
     */
    private ArrayList<CLBaseFilter> createFilters(String layerFilters) {
    	ArrayList<CLBaseFilter> filterList = null;
    	if(layerFilters == null) {
    		
    	}
    	else {
    		filterList = new ArrayList<CLBaseFilter>();
    		if(layerFilters.contentEquals("gpusepia")) {
    			filterList.add(new SepiaFilter(1));
    			filterList.add(new VignetteFilter(new PointF(0.5f, 0.5f), new float[] {0.0f, 0.0f, 0.0f}, 1.0f, 0.3f, 1.1f));
    		} else if(layerFilters.contentEquals("gpucapp")) {
    			filterList.add(new MonochromeFilter(1f, new float[] { 0.6f, 0.45f, 0.3f, 1.0f }));
                ToneCurveFilter curvesFilter = new ToneCurveFilter();
                curvesFilter.setRedControlPoints(new PointF[] { new PointF(0.0f, 0.624f), new PointF(1.0f, 1.0f) });
                curvesFilter.setGreenControlPoints(new PointF[] { new PointF(0.0f, 0.43920f), new PointF(1.0f, 1.0f) });
                curvesFilter.setBlueControlPoints(new PointF[] { new PointF(0.0f, 0.256f), new PointF(1.0f, 1.0f) });
    			filterList.add(curvesFilter);
    		} else if(layerFilters.contentEquals("gpuwash")) {
    			filterList.add(new SaturationFilter(0.5f));
    			filterList.add(new ColorBlendFilter(0.2f, new float[] {1.0f, 1.0f, 0.0f, 1.0f}));
    			filterList.add(new VignetteFilter(new PointF(0.5f, 0.5f), new float[] {0.0f, 0.0f, 0.0f}, 1.0f, 0.3f, 1.1f));
    			filterList.add(new GrainFilter(0.3f));
    		} else if(layerFilters.contentEquals("instant")) {
    			filterList.add(new VignetteFilter(new PointF(0.5f, 0.5f), new float[] {0.0f, 0.0f, 0.0f}, 1.0f, 0.3f, 1.1f));
    		} else if(layerFilters.contentEquals("gpufilmborder")) {
    			filterList.add(new GrainFilter(0.3f));
    			filterList.add(new ColorBlendFilter(0.2f, new float[] {0.0f, 0.0f, 0.0f, 1.0f}));
    			filterList.add(new SaturationFilter(1.3f));
    			
    		} else if(layerFilters.contentEquals("gpunight")) {
    			filterList.add(new SaturationFilter(0.6f));
    		} else if(layerFilters.contentEquals("gpugray")) {
    			filterList.add(new SaturationFilter(0.0f));
    		} else if(layerFilters.contentEquals("gpucolor")) {   			
    			float [] col = {0,1,0,1};
    			if(backColor != null) {
	    			// Extracts RGB from the ARGB int into the 0..1 range and keeps alpha at 1.
	    			// Example: 0xFF3366CC gives 0x33/255 = 0.2, 0x66/255 = 0.4 and 0xCC/255 = 0.8.
	    			col[0] = ((backColor & 0x00ff0000) >> 16) / 255.f; //r
	                col[1] = ((backColor & 0xff00) >> 8) / 255.f;    //g
	                col[2] = (backColor & 0xff) / 255.f;    //b
	    			
	    			filterList.add(new ColorBlendFilter(1, col));
    			}
    		} else if(layerFilters.contentEquals("ctint")) {
    			float [] col = {0,1,0,1};
    			if(backColor != null) {
	    			// Same RGB extraction as gpucolor, fed to a tint filter instead of a blend
	    			// filter.
	    			col[0] = ((backColor & 0x00ff0000) >> 16) / 255.f; //r
	                col[1] = ((backColor & 0xff00) >> 8) / 255.f;    //g
	                col[2] = (backColor & 0xff) / 255.f;    //b
	    			
	    			filterList.add(new ColorTintFilter(1, col));
    			}
    			
    		} else {
    			filterList.add(new DefaultFilter());
    		}
    	}
    	return filterList;
    }
    
    private Bitmap applyFilters(Context ctx, Bitmap bitmap, List<CLBaseFilter> filterList) {
    	// Runs the chain in list order on one GPUImage, each output feeding the next filter. On a
    	// device that DeviceChecker blacklists, the input bitmap comes back untouched.
    	if(!DeviceChecker.isBlacklistedDevice()) {
	        GPUImage image = new GPUImage(ctx);
	        CLBaseFilter f;
	        for(int i = 0; i < filterList.size(); i++) {
	        	f = filterList.get(i);
	            image.setFilter(f);
	            bitmap = image.applyFilter(bitmap);
	        }
    	}
        return bitmap;
    }
    /**
     * 
     * @return the overlay bitmap, or null if none was loaded
     */
    private Bitmap drawFirstOverlay(IcLayer layer) {
        // Loads an overlay only for templates with a user photo matrix; otherwise it returns null.
        // With a template file path it decodes from disk, using imagePath plus altLayer or the
        // file path itself. Otherwise it looks up a drawable named after altLayer or overlayPhoto
        // with an _overlay suffix.
        long t0 = System.currentTimeMillis();
        Resources res = context.getResources();
        
        Bitmap bmap = null;
        
        if (template.getAttributes().getUserPhotoMatrix() != null) {
            if (template.getFilePath() != null) {
                if (layer.altLayer != null) {
                    bmap = BitmapUtils2.decodeBitmap(template.getImagePath() + layer.altLayer);
                } else {
                    bmap = BitmapUtils2.decodeBitmap(template.getFilePath());
                }
            } else {
                int resid = 0;
                if (layer.altLayer != null) {
                    // Keeps the name up to the first dot and adds _overlay. Example: if
                    // toResourceName returns frame.png, the name looked up is frame_overlay.
                    String rid = BitmapUtils2.toResourceName(layer.altLayer);
                    String[] components = rid.split("\\.");
                    rid = components[0] + "_overlay";
                    resid = res.getIdentifier(rid, "drawable", context.getPackageName());
                    // getIdentifier returns 0 when no drawable has that name, which leaves bmap
                    // null.
                    if (resid != 0) {
                        bmap = decodeResource(resid, outputSize[0], outputSize[1]);
                    }
                } else {
                    // Unlike the altLayer branch, this name is not cut at a dot.
                    String rid = BitmapUtils2.toResourceName(template.getAttributes().getOverlayPhoto()) + "_overlay";
                    resid = res.getIdentifier(rid, "drawable", context.getPackageName());
                    if (resid != 0) {
                        bmap = decodeResource(resid, outputSize[0], outputSize[1]);
                    }
                }
            }
        }
        
        // A loaded overlay is center-cropped to the output size and then filtered with the layer's
        // chain.
        if(bmap != null) {
            bmap = centerCropBitmap(bmap, outputSize[0], outputSize[1]);
            List<CLBaseFilter> filterList = createFilters(layer.filters);
            if(filterList != null && !filterList.isEmpty()) {        
	            bmap = applyFilters(context, bmap, filterList);
            }
        }
        
        long t1 = System.currentTimeMillis();
        WeLog.logInfo("drawFirstOvelay", "drawFirstOvelay time : " + (t1-t0));
        
        return bmap;
    }
    
    /**
     * 
     * @return the overlay bitmap, or null if none was loaded
     */
    private Bitmap drawSecondOverlay(IcLayer layer) {
        // Loads the same way as drawFirstOverlay but without the user photo matrix check, and the
        // resource branch builds the name from altLayer alone.
        long t0 = System.currentTimeMillis();
        Bitmap bmap = null;
        Resources res = context.getResources();
        int resid = 0;
        if (template.getFilePath() != null) {
            if (layer.altLayer != null) {
                bmap = BitmapUtils2.decodeBitmap(template.getImagePath() + layer.altLayer);
            } else {
                bmap = BitmapUtils2.decodeBitmap(template.getFilePath());
            }
        } else {
            String rid = BitmapUtils2.toResourceName(layer.altLayer);
            String[] components = rid.split("\\.");
            rid = components[0] + "_overlay";
            resid = res.getIdentifier(rid, "drawable", context.getPackageName());
            if (resid != 0) {
                bmap = decodeResource(resid, outputSize[0], outputSize[1]);
            }
        }
        
        if(bmap != null) {
            bmap = centerCropBitmap(bmap, outputSize[0], outputSize[1]);
            List<CLBaseFilter> filterList = createFilters(layer.filters);
            if(filterList != null && !filterList.isEmpty()) {            
		        bmap = applyFilters(context, bmap, filterList);
            }
        }
        
        long t1 = System.currentTimeMillis();
        WeLog.logInfo("drawSecondOverlay", "drawSecondOverlay time : " + (t1-t0));
        
        return bmap;
    }

    /**
     * Decode a bitmap from the application resources
     * 
     * @param resId
     * @return decoded bitmap or null
     */
    private Bitmap decodeResource(int resId, int width, int height) {
        // Returns null when decodeStream cannot decode the stream or closing it throws
        // IOException. A resource id that does not exist makes openRawResource throw
        // Resources.NotFoundException, which is not caught.
        Bitmap bmp = null;
        try {
            InputStream inputStream = context.getResources().openRawResource(resId);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = width;
            options.outHeight = height;
            // Load the bitmap
            bmp = BitmapFactory.decodeStream(inputStream, null, options);         
            // Close the stream
            inputStream.close();
        } catch(IOException e) {}
        return bmp;
    }

    /**
     * Returns the input unchanged when it is null or already width by height. Otherwise it cuts a
     * centered square of the shorter side and scales it by height over the shorter side for
     * landscape sources, or width over the shorter side otherwise. Example: 400x300 to 300x300
     * gives offset 50 and scale 1, a 300x300 cut from x=50. A 300x500 source to 600x600 gives
     * offset 100 and scale 2, cut at y=100 and scaled to 600x600.
     */
    private Bitmap centerCropBitmap(Bitmap bitmap, int width, int height) {
        if(bitmap != null) {
            int bmpWidth = bitmap.getWidth();
            int bmpHeight= bitmap.getHeight();

            if(bmpWidth != width || bmpHeight != height) {
                int x = 0;
                int y = 0;
                float scale;
                int offset;
                if(bmpWidth > bmpHeight) {
                    offset = (bmpWidth - bmpHeight) / 2;
                    scale = (float) height / bmpHeight;
                    x = offset;
                } else {
                    offset = (bmpHeight - bmpWidth) / 2;
                    scale = (float) width / bmpWidth;
                    y = offset;

                    // Makes bmpHeight hold the shorter side in both branches, since createBitmap
                    // below uses it for both width and height.
                    bmpHeight = bmpWidth;
                }

                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                bitmap = Bitmap.createBitmap(bitmap, x, y, bmpHeight, bmpHeight, matrix, true);
            }
        }

        return bitmap;
    }

    /**
     * Passing 0 disables the resource fallback.
     */
    public void setPhotoResId(Integer photoResId) {
        this.photoResId = photoResId;
    }

    /**
     * Replaces whatever was cached with this one bitmap, without recycling the old one. A null
     * bitmap leaves the cache empty and returns false, which renderCompositeTemplate turns into a
     * null render.
     */
    public boolean cacheBitmap(Bitmap bitmap) {
        if (cachedBitmaps.size() != 0)
            cachedBitmaps.clear();

        if (bitmap != null && cachedBitmaps.add(bitmap))
            return true;
        else {
            cachedBitmaps.clear();
            return false;
        }
    }
}

/*
 * Loads a template from a dictionary of layers, a scenario, a perspective mode and four corner
 * points, and renders it with a text string into one bitmap. renderTemplateAtSize rasterizes the
 * text through the scenario, lets each non-overlay layer filter it, blends those layers in two
 * groups (mask layers and the rest) and warps each group with the corner points. A mask image is
 * clipped by the mask group, then the first layer if it is a 2D overlay, the clipped image, the
 * other group and the last layer if it is a 2D overlay are drawn in that order. setupCustomColors
 * reads editable colours from the layers, so it runs after they are loaded.
 */
package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;

import com.telmelor.android.FrameRenderer;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

public class MumphTemplate extends ICTemplate {
    /**
     * Values of m_perspectiveMode; any other value leaves the blended layer groups unwarped.
     */
    public final int kMumphPerspectiveNormal = 0;
    public final int kMumphPerspectiveAffine = 1;
    
    public String m_appPackageName;
    public String m_basePath;
    public String m_externalFontPath;

    private boolean m_isBkgColorChangeable = false;
    private boolean m_isTxtColorChangeable = false;

    // A unique id of the template
    private int m_theID;

    /**
     * Ordered layer list; index 0 and the last index also serve as background and front overlays
     * when they are 2D overlay layers.
     */
    private ArrayList<MumphLayer> m_mumphLayers;

    private MumphScenario m_scenario;

    private int m_perspectiveMode;
    /**
     * Corner points for the warp; all four stay null unless the dictionary carries pointA.
     */
    private PointF m_pointA, m_pointB, m_pointC, m_pointD;

    public MumphTemplate(String tname, Map<String, Object> templateDictionary, String basePath, String appPackageName, Context c) {
        this(tname, templateDictionary, basePath, appPackageName, c, null);
    }

    public MumphTemplate(String tname, Map<String, Object> templateDictionary, String basePath, String appPackageName, Context c, String externalFontPath) {
        super(tname, templateDictionary, basePath, c);
        m_appPackageName = appPackageName;
        this.m_basePath = basePath;
        this.m_externalFontPath = externalFontPath;

        // The random id is replaced when the dictionary carries an itemid.
        Random r = new Random();
        m_theID = r.nextInt();
        
        m_allowsText = true;
        
        m_perspectiveMode = kMumphPerspectiveNormal;
        
        // These three default layers and the empty scenario stay in effect only when the
        // dictionary has no layers list or no scenario map respectively.
        m_mumphLayers = new ArrayList<MumphLayer>(10);
        m_scenario = new MumphScenario(m_Context, m_basePath, m_appPackageName, m_externalFontPath);

        // Add the two background layers
        MumphLayer backLayer = new MumphLayer (Color.argb(1, 50, 50, 50), m_Context, m_basePath, m_appPackageName);
        backLayer.m_blurAmount = 3;
        m_mumphLayers.add(backLayer);
        
        MumphLayer frontLayer = new MumphLayer (Color.argb(1, 50, 50, 50), m_Context, m_basePath, m_appPackageName);
        frontLayer.m_blurAmount = 3;
        m_mumphLayers.add(frontLayer);
        
        MumphLayer layer3 = new MumphLayer (Color.argb(1, 188, 172, 134), m_Context, m_basePath, m_appPackageName);
        m_mumphLayers.add(layer3);            

        // Load the rest of the information from the dictionary
        loadFromDict(templateDictionary);
    }

    /**
     * Returns m_tname for every value of mumphSelectType.
     */
    public String getMumphTemplateFileName(String mumphSelectType) {
        return m_tname;
    }

    /**
     * Every key is optional and an absent key keeps the value set by the constructor. Present
     * numeric keys must parse, e.g. itemid "42" sets m_theID to 42, while a non-numeric string
     * throws NumberFormatException.
     */
    public void loadFromDict(Map<String, Object> d) {
        // Get the ID of the item
        String itemid = (String)d.get("itemid");
        if (null != itemid) {
            m_theID = Integer.parseInt(itemid);
        }

        // Get the layers first
        ArrayList<Object> layers = (ArrayList<Object>)d.get("layers");
        if (null != layers) {
            // A present layers list replaces the defaults entirely, even when it is empty.
            m_mumphLayers = new ArrayList<MumphLayer>(10);
            for (int i=0;i<layers.size();i++) {
                Map<String, Object> layerDictionary = (Map<String, Object>)layers.get(i);
                MumphLayer m = new MumphLayer (layerDictionary, m_Context, m_basePath, m_appPackageName);
                m_mumphLayers.add(m);
            }
        }

        // Get the scenario
        Map<String, Object> scenarioDictionary = (Map<String, Object>)d.get("scenario");
        if (null != scenarioDictionary) {
            // The scenario is rebuilt from its own dictionary; see MumphScenario for the keys it
            // requires.
            m_scenario = new MumphScenario(scenarioDictionary, m_Context,  m_basePath, m_appPackageName);
        }

        // Grab the perspective mode
        String perspectiveModeString = (String)d.get("perspectivemode");
        if (null != perspectiveModeString) {
            m_perspectiveMode = Integer.parseInt(perspectiveModeString);
        }

        // Grab the points if we have them
        String pointAString = (String)d.get("pointA");
        String pointBString = (String)d.get("pointB");
        String pointCString = (String)d.get("pointC");
        String pointDString = (String)d.get("pointD");
        // Only pointA gates this block, so a missing pointB, pointC or pointD becomes null through
        // parsePoint.
        if (null != pointAString) {
            m_pointA = parsePoint(pointAString);
            m_pointB = parsePoint(pointBString);
            m_pointC = parsePoint(pointCString);
            m_pointD = parsePoint(pointDString);
        }
        
        setupCustomColors();
        
    }
    
    /**
     * For each layer with a gradient, its first gradient colour, made fully opaque, becomes the
     * default and current colour for the tag it carries; e.g. 0x00336699 becomes 0xFF336699. A
     * later layer with the same tag overrides an earlier one, and a layer without a tag changes
     * nothing.
     */
    private void setupCustomColors() {
    	
        for (int i=0;i<m_mumphLayers.size();i++) {
            MumphLayer l = m_mumphLayers.get(i);
            if (l.m_gradient != null) {
            	int color = l.m_gradient.m_colorList.get(0);
            	color = color | 0xFF000000;
                String colorTag = l.m_gradient.m_userEditableColor;
                if (colorTag != null) {
                    if (colorTag.equalsIgnoreCase("text")) {
                    	m_DefaultTextColor = color;
                        m_textColor = m_DefaultTextColor;
                        m_isTxtColorChangeable = true;
                    }
                    if (colorTag.equalsIgnoreCase("back")) {
                    	m_DefaultBackColor = color;
                        m_backColor = color;
                        m_isBkgColorChangeable = true;
                    }
                    
                    // Handled the same way as "back"
                    if (colorTag.equalsIgnoreCase("backmult")) {
                    	m_DefaultBackColor = color;
                        m_backColor = m_DefaultBackColor;
                        m_isBkgColorChangeable = true;
                    }
                }
            }
        }
    }

    /**
     * Expects "x y" with one space between, e.g. "12.5 40" gives (12.5, 40); a null string gives
     * null. With limit -1 empty tokens are kept, so a doubled space puts an empty string at index
     * 1 and parseFloat throws.
     */
    private PointF parsePoint(String pointString) {
        PointF p = null;
        if (null != pointString) {
            String[] points = pointString.split(" ", -1);
            p = new PointF(Float.parseFloat(points[0]), Float.parseFloat(points[1]));
        }
        return p;
    }

    public Bitmap renderTemplateAtSize(int width, int height, String stringToRender) {
        // Set the default user data (colors)
        MumphTemplateUserData userData = new MumphTemplateUserData();
        userData.m_backColor = m_backColor;
        userData.m_textColor = m_textColor;

        // Set the user data in each of the layers
        for (int i=0;i<m_mumphLayers.size();i++) {
            m_mumphLayers.get(i).m_userData = userData;
        }

        // Get the base bitmap
        FrameRenderer baseBitmap = new FrameRenderer(m_Context, width, height);

        // Geometry mask
        Bitmap maskLayer = null;
        String maskImageName = getMaskImage();
        
        // Render the rasterized text
        Bitmap rasterizedText = m_scenario.rasterize(512, 512, stringToRender, false);
        
        if (null != maskImageName) {
            // Composite the mask layers and clip the mask image with them
            Bitmap maskSrc = compositeAnd3DUseMaskLayers(true, width * 2.0f, height * 2.0f, rasterizedText);
            Bitmap cactusImage = MumphUtility.getDrawableRes(m_Context, maskImageName, m_basePath, m_appPackageName);
            // The mask image is turned upside down before cropping; flip returns a new bitmap, so
            // the loaded original is recycled straight away.
            Bitmap preprocessedImage = flip(cactusImage, Direction.VERTICAL);
            cactusImage.recycle();
            float srcRatio = (float) preprocessedImage.getHeight() / preprocessedImage.getWidth();
            float targetRatio = (float) maskSrc.getHeight() / maskSrc.getWidth();
            // When the aspect ratios differ, a square as large as the image's shorter side is cut
            // from its centre. For example a 400x600 image keeps rows 100 to 499.
            if (srcRatio != targetRatio) {
                int side = Math.min(preprocessedImage.getWidth(), preprocessedImage.getHeight());
                Bitmap cropped = Bitmap.createBitmap(preprocessedImage, 
                                                     (preprocessedImage.getWidth() - side) / 2,
                                                     (preprocessedImage.getHeight() - side) / 2,
                                                     side,
                                                     side);
                // Bitmap.createBitmap can hand back the source itself when the region covers it
                // whole, so the source is recycled only when a new bitmap came back.
                if (preprocessedImage != cropped) {
                    preprocessedImage.recycle();
                }
                preprocessedImage = cropped;
            }
            // maskIn clips the image by the composited mask group; both inputs are recycled
            // afterwards, leaving maskLayer as the only bitmap kept from this branch.
            maskLayer = FrameRenderer.maskIn(preprocessedImage, maskSrc);
            
            if (null != maskSrc)
                maskSrc.recycle();
            if (null != preprocessedImage)
            	preprocessedImage.recycle();
        }

        // Render a non-masked layer for the text
        Bitmap nonMaskSrc = compositeAnd3DUseMaskLayers(false, width * 2.0f, height * 2.0f, rasterizedText);

        // Composite the background onto the base bitmap
        MumphLayer l = null;
        // Layer 0 acts as the background overlay, drawn first at output size.
        if (m_mumphLayers.size() > 0) {
            l = m_mumphLayers.get(0);
        }
        if (null != l && l.is2DOverlayLayer()) {
            Bitmap backLayer = l.drawImageLayer(width, height);
            baseBitmap.drawBitmap(backLayer);
        }

        // Composite the clipped image onto the base bitmap
        if (null != maskLayer) {
            // The clipped image takes the opacity of the first layer passing the same test as
            // getMaskImage, i.e. the layer whose image was loaded; 1.0 if none matches.
            float totalOpacity = 1.0f;
            for (int i = 0; i < m_mumphLayers.size(); ++i) {
                MumphLayer l_ = m_mumphLayers.get(i);
                if (l_.m_isMaskImage &&
                    (null != l_.m_imageName) &&
                    (0 < l_.m_imageName.length())) {
                    totalOpacity = l_.m_alpha;
                    break;
                }
            }
            
            baseBitmap.drawBitmapWithAlpha(maskLayer, totalOpacity);
        }

        // Composite the non-masked layer onto the base bitmap
        baseBitmap.drawBitmap(nonMaskSrc);
        if (null != nonMaskSrc) {
            nonMaskSrc.recycle();
        }

        // Draw the front layer if its an image
        if (m_mumphLayers.size() > 1) {
            l = m_mumphLayers.get(m_mumphLayers.size() - 1);
            if (l.is2DOverlayLayer()) {
                Bitmap backLayer = l.drawImageLayer(width, height);
                baseBitmap.drawBitmap(backLayer);
            }
        }

        // These are recycled only after all drawing is done, because maskLayer is drawn above and
        // rasterizedText fed both layer groups.
        if (null != maskLayer) {
            maskLayer.recycle();
        }
        if (null != rasterizedText) {
            rasterizedText.recycle();
        }

        return baseBitmap.getBitmap();
    }
    
    public enum Direction { VERTICAL, HORIZONTAL };
       
    /**
     * Returns a new bitmap turned upside down for VERTICAL or mirrored left to right for
     * HORIZONTAL; the input is left for the caller to recycle.
     */
    public Bitmap flip(Bitmap input, Direction direction) {
       //Flipping Bitmap
       Matrix matrix = new Matrix();
       if (direction == Direction.VERTICAL) {
    	   matrix.preScale(1.0f, -1.0f);
       } else if (direction == Direction.HORIZONTAL) {
    	   matrix.preScale(-1.0f, 1.0f);
       } else {
          return input;
       }
       return Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
    }

    /**
     * Blends, in list order, the filtered output of every non-overlay layer whose m_isMaskImage
     * equals maskingOnly, then warps the result with the four corner points. Returns null when no
     * layer matches. The first matching layer fixes the size of the result, since alphaBlending
     * creates the accumulator from it.
     */
    private Bitmap compositeAnd3DUseMaskLayers(boolean maskingOnly, float renderWidth, float renderHeight, Bitmap rasterizedText) {
        Bitmap src = null;
        for (int i = 0; i < m_mumphLayers.size(); ++i) {
            MumphLayer l = m_mumphLayers.get(i);
            
            // Skip 2D overlay layers
            if (l.is2DOverlayLayer())
                continue;

            // Determine if we should actually be drawing this layer
            if (l.m_isMaskImage == maskingOnly) {

                // Apply effects as needed
                Bitmap nlayer = l.doFilter(rasterizedText);

                if (!maskingOnly) {
                    // Alpha blend it
                    src = alphaBlending(src, nlayer, (int) (255.0f * l.m_alpha));
                } else {
                    // Mask layers are blended fully opaque
                    src = alphaBlending(src, nlayer, 255);
                }
                
                // Each filtered layer is recycled once it has been drawn into the accumulator.
                nlayer.recycle();
            }
        }

        if (null != src) {
            // Apply the perspective or affine transformation
            FrameRenderer frameRenderer = new FrameRenderer(m_Context, src.getWidth(), src.getHeight());
            Bitmap blended = src;
            // Normal mode warps into the four points; affine mode draws through a matrix built
            // from them. In either case the unwarped blend is recycled; any other mode returns it
            // unchanged.
            if (m_perspectiveMode == kMumphPerspectiveNormal) {
                frameRenderer.drawWarpedBitmap(src, m_pointA, m_pointB, m_pointC, m_pointD);
                src = frameRenderer.getBitmap();
                blended.recycle();
            } else if (kMumphPerspectiveAffine == m_perspectiveMode) {
                frameRenderer.drawBitmapWithMatrix(src, FrameRenderer.makeRotationMatrix(m_pointA, m_pointB, m_pointC, m_pointD));
                src = frameRenderer.getBitmap();
                blended.recycle();
            }
        }

        return src;
    }

    /**
     * Draws src over dst at the origin with the given 0..255 opacity and returns dst, which is
     * changed in place. With no dst yet, a blank bitmap of src's size is made, falling back to
     * ARGB_8888 when src reports no config.
     */
    private Bitmap alphaBlending(Bitmap dst, Bitmap src, int alphaValue) {
        if (null == dst) {
            Bitmap.Config srcConfig = src.getConfig();
            if (null == srcConfig) {
                srcConfig = Bitmap.Config.ARGB_8888;
            }
            dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), srcConfig);
        }
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(false);
        paint.setAlpha(alphaValue);

        Matrix m = new Matrix();
        canvas.drawBitmap(src, m, paint);

        return dst;
    }

    /**
     * Grabs the name of the first mask image layer from the list of layers
     * @return The name of the first mask image layer, or null if there is none
     */
    private String  getMaskImage() {
        for (int i=0;i<m_mumphLayers.size();i++) {
            MumphLayer l = m_mumphLayers.get(i);
            if (l.m_isMaskImage && (null != l.m_imageName) 
                  && (l.m_imageName.length() > 0)) {
                return l.m_imageName;
            }
        }
        return null;
    }
    
    /**
     * True only after setupCustomColors has found a layer tagged back or backmult.
     */
    public boolean isBkgColorChangeable()
    {
        return this.m_isBkgColorChangeable;
    }    

    public boolean isTxtColorChangeable()
    {
        return this.m_isTxtColorChangeable;
    }
    
}

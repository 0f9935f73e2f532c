/*
 * Renders a movable, rotatable text bubble: an optional template image with its shadow, plus a
 * text layer laid out in a 320x320 template space and drawn into a bitmap sized to the bubble.
 * Setters store a value, adjust the shared paints, then call updateTextLayout or updateLayout;
 * updateTextLayout rebuilds the TextBubbleLayout and always ends in updateLayout, which recomputes
 * the hit rectangles and matrices and, when asked, redraws the text bitmap through drawTextLayer.
 * draw composes the bitmaps using those matrices, and the isInside methods map touch points back
 * through touchMatrix before testing rectangles. Both the template constructor and applyTemplate
 * shrink the text box and image to 90% about the center so the two stay aligned.
 */
package com.renvivel.ycf.textbubble;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.IdGenerator;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.textbubble.utility.TextBubbleLayout;
import com.renvivel.ycf.textbubble.utility.TextBubbleTemplate;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.widgetpool.textbubble.TextBubbleView;

import java.io.File;

public class TextBubble
{
    /**
     * updateLayout skips rebuilding the text bitmap once either scaled dimension reaches this
     * limit; both limits come from the same getMaxTextureSize call.
     */
    public static final int MAX_BITMAP_WIDTH = IdGenerator.getMaxTextureSize();
    public static final int MAX_BITMAP_HEIGHT = IdGenerator.getMaxTextureSize();
    
    /**
     * Half the side of the square corner handles that updateLayout centers on the bubble's corners
     * for drawing and hit testing.
     */
    public static final int padding = Globals.dimensionToPixels(R.dimen.t12dp);
    public static final int doublePadding = TextBubble.padding * 2;

    /**
     * These static initializers call Globals.getInstance() when the class loads, so Globals must
     * be usable before the first TextBubble reference.
     */
    public static final int minWidth = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.text_bubble_min_width);
    public static final int minHeight = Globals.getInstance().getResources().getDimensionPixelSize(R.dimen.text_bubble_min_height);
    
    // shared paints
    private Paint strokePaint;        
    private Paint fillPaint;
    private Paint borderPaint;
    private Paint bitmapPaint;
    private Paint shadowPaint;
    private Paint blurPaint;
    private Paint clearPaint;
    private Paint shadowFillPaint;
    
    // bitmap
    private Bitmap sourceBitmap;
    /**
     * Built from the already shrunk sourceBitmap by rebuildShadowBitmap and drawn with
     * shadowFillPaint only while shadowEnabled is set.
     */
    private Bitmap shadowBitmap;
    /**
     * Holds the rendered text layer; reallocated by updateLayout at the scaled bubble size and
     * recycled by release.
     */
    private Bitmap blurBitmap;
    
    // layout
    private TextBubbleLayout.TextPathLayout textLayout;
    /**
     * Unscaled position and size; updateLayout multiplies all four by scale, so scale moves the
     * bubble's origin as well as resizing it.
     */
    float posX;
    float posY;
    float baseWidth;
    float baseHeight;

    // transformation
    float translateX = 0;
    /**
     * Stored by setTranslation only; nothing in this class reads these values.
     */
    float translateY = 0;
    float rotation;
    float scale;
    
    // user settings
    private String text;
    private float textSize;
    private Typeface typeface;
    private int bubbleAlpha;
    private boolean textAppended = false;
    /**
     * Cleared by applyTemplate when the template has no text; together with textAppended it
     * decides whether draw includes the text layer while exporting.
     */
    public boolean hasTextContent = false;
    
    // colors
    private int fillColor;
    private int strokeColor;
    private float strokeWidth;
    private int fillAlpha;
    private int strokeAlpha;
    
    // shadow
    private boolean shadowEnabled = false;
    private boolean borderVisible = false;
    private float shadowBlurRadius = 16;
    /**
     * These radii are passed to createShadowBitmap; shadowRadius, shadowDx and shadowDy instead
     * set the paint shadow layer used by drawTextLayer when no template image exists.
     */
    private float shadowBlurRadiusSmall = 16;
    private float shadowBlurRadiusLarge = 16;
    private float shadowRadius = 4;
    private float shadowDx = 2;
    private float shadowDy = 2;
    private int shadowColor = 0xBE000000;
    
    // mirroring
    private boolean mirrored = false;
    
    // touch handling
    private TextBubbleGestureHandler touchHandler;

    // drawing rects
    private RectF bodyRect = new RectF();
    /**
     * shadowRect is the handle square at the bubble's bottom-right corner and borderRect the one
     * at its bottom-left corner, both in unrotated coordinates.
     */
    private RectF shadowRect = new RectF();
    private RectF borderRect = new RectF();

    // drawing matrices
    private Matrix textMatrix = new Matrix();
    /**
     * outerMatrix rotates about the bubble center, innerMatrix moves to the bubble's scaled
     * position, and mirrorMatrix flips within the bubble; draw applies them in that order.
     */
    private Matrix outerMatrix = new Matrix();
    private Matrix mirrorMatrix = new Matrix();
    private Matrix innerMatrix = new Matrix();
    /**
     * Package-private inverse of the rotation in outerMatrix, used to bring touch points into the
     * unrotated frame of bodyRect.
     */
    Matrix touchMatrix = new Matrix();
    
    // template
    private RectF templateRect;
    /**
     * Horizontal reflection of templateRect across the 320-wide template space; used instead of
     * templateRect for layout and drawing while mirrored.
     */
    private RectF mirroredRect;
    private Matrix templateMatrix;
    private Matrix inverseTemplateMatrix;
    private String templateName;
    
    // bg/border gfx
    private Bitmap topBitmap;
    private Bitmap bottomBitmap;
    private Bitmap maskBitmap;
    
    // stock-template override flags
    private boolean templateTypefaceSet = false;
    /**
     * Every setter below sets its flag, so these flags stay false only after clearDirtyFlags or
     * the resets inside applyTemplate.
     */
    private boolean templateFillSet = false;
    private boolean templateStrokeSet = false;
    
    // misc debug
    private boolean debugOutline = false;
    
    /**
     * No-template constructor.
     */
    public TextBubble(Bitmap top, Bitmap bottom, Bitmap mask)
    {
        // Each setter called below already runs updateLayout; until resetScale sets scale to 1,
        // scale is 0, so these early calls allocate no text bitmap.
        topBitmap = top;
        bottomBitmap = bottom;
        maskBitmap = mask;
        
        // set up paints
        strokePaint = createPaint(Style.STROKE);
        // strokeColor is transparent here, so setStrokeAlpha leaves strokePaint alone; the stroke
        // stays invisible until a color is set.
        setStrokeColor(Color.TRANSPARENT);
        setStrokeWidth(2.5f);
        
        fillPaint = createPaint(Style.FILL);
        // fillAlpha is still 0 at this point, so setFillColor applies alpha 0 to fillPaint; the
        // later setFillAlpha(255) call is what makes the fill opaque again.
        setFillColor(Color.BLACK);
        
        borderPaint = createPaint(Style.STROKE);
        borderPaint.setStrokeWidth(4.0f);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setShadowLayer(1.0f, 2.0f, 2.0f, Color.BLACK);
        
        // set up shared temp paints
        bitmapPaint = BitmapUtils2.createPaint();

        shadowPaint = BitmapUtils2.createPaint();

        blurPaint = BitmapUtils2.createPaint();
        
        clearPaint = BitmapUtils2.createPaint();
        // The CLEAR transfer mode makes anything drawn with this paint erase destination pixels,
        // which drawTextLayer uses to punch out stroke interiors.
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        shadowFillPaint = BitmapUtils2.createPaint();
        shadowFillPaint.setColor(shadowColor);

        // default sizes
        templateRect = new RectF(0, 0, 320, 320);
        mirroredRect = new RectF(0, 0, 320, 320);
        templateMatrix = new Matrix();
        inverseTemplateMatrix = new Matrix();
        touchHandler = new TextBubbleGestureHandler(this);

        // default text config
        setText("");
        setTextSize(42);
        setTypeface(Typeface.DEFAULT);
        setFillAlpha(255);
        setStrokeAlpha(255);
        setBubbleAlpha(255);
        resetScale();
        
        // text layouts
        updateTextLayout();

        // init position/rotation
        setPosition(0, 0);
        // The default bubble occupies the whole 320x320 template space, so at scale 1 the text
        // matrix maps template space one-to-one.
        setSize(320, 320);
        setTranslation(320, 320);
        setRotation(0);

        // reset dirty flags
        clearDirtyFlags();
        
        // debug
        final File debugPath = new File(NetworkManager.basePath + "/textbubble/");
        // The debug outline is turned on only when the textbubble directory under
        // NetworkManager.basePath exists when the bubble is created.
        debugOutline = debugPath.exists();
    }
    
    /**
     * Template constructor.
     */
    public TextBubble(Bitmap top, Bitmap bottom, Bitmap mask, TextBubbleTemplate template)
    {
        // The chained constructor builds paints and defaults first; the template values below then
        // overwrite them before the rects are mirrored and scaled.
        this(top, bottom, mask);
        
        // name
        templateName = template.guid;
        
        // colors
        setFillColor(template.color);
        setStrokeColor(template.strokeColor);

        // font style
        setTypeface(template.getTypeface());
        
        // bitmap
        sourceBitmap = template.getImage();
        
        // rects
        templateRect = template.getTextBox();
        // updateMirroredRect must run before scaleRect because it reflects the unscaled box and
        // inverts this matrix into inverseTemplateMatrix.
        templateMatrix = template.getTransform();

        // misc
        setFillAlpha(template.textOpacity);
        setBubbleAlpha(template.bubbleOpacity);
        setShadowEnabled(template.shadowEnabled);
        
        // create mirrored rect
        updateMirroredRect();
        
        // apply scaling
        scaleRect(templateRect);
        // Both rects shrink by 10% toward the center to match the 90% shrink that
        // rebuildShadowBitmap applies to the template image.
        scaleRect(mirroredRect);
        
        // set up layouts
        updateTextLayout();
        
        // create shadow
        rebuildShadowBitmap();
        
        // reset dirty flags
        clearDirtyFlags();
    }
    
    /**
     * Shrinks sourceBitmap and then regenerates its shadow from the shrunk image; with no valid
     * source bitmap, shadowBitmap is left unchanged.
     */
    private void rebuildShadowBitmap()
    {
        if (BitmapUtils2.isValid(sourceBitmap))
        {
            // shrink bitmap to account for borders
            shrinkSourceBitmap();
            
            // create shadow bitmap
            BitmapUtils2.recycle(shadowBitmap);
            shadowBitmap = null;
            
            shadowBitmap = BitmapUtils2.createShadowBitmap(sourceBitmap,
                    sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    shadowBlurRadius, shadowBlurRadiusSmall,
                    shadowBlurRadiusLarge, shadowColor);
        }
    }
    
    /**
     * Center alignment means text drawn with these paints is horizontally centered on the x
     * coordinate it is given.
     */
    public static Paint createPaint(Style style)
    {
    	final Paint paint = BitmapUtils2.createPaint();
        paint.setStyle(style);
        paint.setTextAlign(Paint.Align.CENTER);
        return paint;
    }
    
    /**
     * Resets the flags that record which template attributes were changed
     * after the template was applied.
     */
    private void clearDirtyFlags()
    {
        // reset dirty flags
        templateTypefaceSet = false;
        // Called at the end of both constructors, so the setter calls made while building a bubble
        // do not count as user overrides.
        templateFillSet = false;
        templateStrokeSet = false;
    }
    
    /**
     * Applies the given template to the bubble's current state. Typeface and
     * colors changed since the last reset of the override flags are kept.
     */
    public void applyTemplate(TextBubbleTemplate template, String textOverride)
    {   
        // name
        templateName = template.guid;

        // recycle bitmaps
        BitmapUtils2.recycle(sourceBitmap);
        // The previous image and shadow are recycled before replacement, so any outside holder of
        // those bitmaps must not use them afterwards.
        sourceBitmap = null;

        BitmapUtils2.recycle(shadowBitmap);
        shadowBitmap = null;
        
        // bitmap
        sourceBitmap = template.getImage();

        // rects
        templateRect = template.getTextBox();
        templateMatrix = template.getTransform();
        
        // font style and colors
        if (!templateTypefaceSet)
        {
            // setTypeface sets the override flag to true, so it is reset right away; otherwise a
            // value taken from one template would block the next template's value.
            setTypeface(template.getTypeface());
            templateTypefaceSet = false;
        }
        if (!templateFillSet)
        {
            setFillColor(template.color);
            templateFillSet = false;
        }
        if (!templateStrokeSet)
        {
            setStrokeColor(template.strokeColor);
            templateStrokeSet = false;
        }

        // text
        String templateText = template.getText();
        // A template with no text gets the default resource string as placeholder, and
        // hasTextContent false keeps that placeholder out of exported drawings.
        if (templateText == null)
        {
            templateText = Globals.getInstance().getResources().getString(R.string.scene_template_default_string);
            hasTextContent = false;
        }
        else
        {
            hasTextContent = true;
        }
        
        // override text if caller supplied some
        if (textOverride == null)
            textOverride = templateText;
        
        // A non-null textOverride replaces the template text, but hasTextContent still reflects
        // only whether the template had text.
        setText(textOverride);
        
        // create mirrored rect
        updateMirroredRect();

        // apply scaling to rects
        scaleRect(templateRect);
        scaleRect(mirroredRect);
        
        // up text layout
        updateTextLayout();

        // generate shrunk bitmap and its shadow
        rebuildShadowBitmap();
    }
    
    /**
     * Example: a text box with left 40 and right 120 becomes a mirrored rect spanning 200 to 280,
     * with top and bottom unchanged.
     */
    private void updateMirroredRect()
    {
        final float transformedLeft = 320 - templateRect.right;
        final float transformedRight = 320 - templateRect.left;
        
        mirroredRect.set(transformedLeft, templateRect.top, transformedRight, templateRect.bottom);

        // When templateMatrix is singular, the mirrored text uses the template matrix itself
        // instead of an inverse.
        if (!templateMatrix.invert(inverseTemplateMatrix))
        {
            inverseTemplateMatrix.set(templateMatrix);
        }
    }
    
    /**
     * Maps the left-top and right-bottom corners through a 0.9 scale about (160, 160), in place;
     * e.g. left 0 becomes 16 and right 320 becomes 304.
     */
    private void scaleRect(RectF r)
    {
        // scale by 0.9 around the center of the 320x320 template space
        final Matrix transformMatrix = new Matrix();
        transformMatrix.postTranslate(-160, -160);
        transformMatrix.postScale(0.9f, 0.9f);
        transformMatrix.postTranslate(160, 160);
        
        float[] points = {
            r.left,
            r.top,
            r.right,
            r.bottom
        };
        
        transformMatrix.mapPoints(points);

        r.set(points[0], points[1], points[2], points[3]);
    }
    
    /**
     * Redraws the image at 90% size centered in a canvas of the same size. Example: a 200x100
     * image is drawn into a 180x90 rect offset by (10, 5). If allocation or drawing throws, the
     * original bitmap is kept.
     */
    private void shrinkSourceBitmap()
    {
        if (BitmapUtils2.isValid(sourceBitmap))
        {
            final int srcWidth = sourceBitmap.getWidth();
            final int srcHeight = sourceBitmap.getHeight();
        
            final float sc = 0.9f;
            final int dstWidth = Math.round(sc * srcWidth);
            final int dstHeight = Math.round(sc * srcHeight);
            final float offsetX = (srcWidth - dstWidth) / 2.0f;
            final float offsetY = (srcHeight - dstHeight) / 2.0f;
            final RectF dstRect = new RectF(offsetX, offsetY, offsetX + dstWidth, offsetY + dstHeight);

            try
            {
                final Bitmap scaledSourceBitmap = BitmapUtils2.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
                new Canvas(scaledSourceBitmap).drawBitmap(sourceBitmap, null, dstRect, BitmapUtils2.createPaint());
                // The original image is recycled only after the scaled copy is drawn, and the
                // field then points at the copy.
                BitmapUtils2.recycle(sourceBitmap);
                sourceBitmap = scaledSourceBitmap;
            }
            catch (Exception e)
            {
            }
        }
    }
    
    // core layout updating
    void updateLayout(boolean updateBitmap)
    {       
        // scale and position
        float transformedX = posX * scale;
        // Example: posX 10, baseWidth 320 and scale 2 give transformedX 20, width 640 and right
        // edge 660.
        float transformedY = posY * scale;
        float transformedWidth = baseWidth * scale;
        float transformedHeight = baseHeight * scale;
        float transformedRight = transformedX + transformedWidth;
        float transformedBottom = transformedY + transformedHeight;
        bodyRect.set(transformedX, transformedY, transformedX + transformedWidth, transformedY + transformedHeight);
        // Each handle is a square of side doublePadding centered on a bottom corner of the scaled
        // body: this one on the bottom-right, the border rect on the bottom-left.
        shadowRect.set(transformedRight - padding, transformedBottom - padding, transformedRight - padding + doublePadding, transformedBottom - padding + doublePadding);
        borderRect.set(transformedX - padding, transformedBottom - padding, transformedX - padding + doublePadding, transformedBottom - padding + doublePadding);
        
        // update text path/bitmap
        if (textLayout != null)
        {
            // Points pass through fitMatrix first, then the template or inverse matrix, then
            // outputMatrix, because of the pre/post concatenation order below.
            textMatrix.reset();

            // core template transform
            if (mirrored)
            {
                textMatrix.postConcat(inverseTemplateMatrix);
            }
            else
            {
                textMatrix.postConcat(templateMatrix);
            }
            
            // center of the text box
            float fitX = 0;
            // Center of the active text box in template space; the template transform is applied
            // around this point.
            float fitY = 0;

            final float fitMaskWidth = 320;
            final float fitMaskHeight = 320;
            
            if (mirrored)
            {
            	fitX = mirroredRect.left + mirroredRect.width() / 2;
            	fitY = mirroredRect.top + mirroredRect.height() / 2;
            }
            else
            {
                fitX = templateRect.left + templateRect.width() / 2;
                fitY = templateRect.top + templateRect.height() / 2;
            }

            final Matrix fitMatrix;
            
            // fit the text layout into the template space, centered on the text box
            fitMatrix = TextBubbleLayout.createFitMatrix(textLayout.getX(), textLayout.getY(), 320, 320);
            // Fits the layout's getX()/getY() values into 320x320, then moves the text box center
            // to the origin so the template transform pivots on it.
            fitMatrix.postTranslate(-fitX, -fitY);
            textMatrix.preConcat(fitMatrix);

            final Matrix outputMatrix;
            
            // scale the template space to the bubble's current size
            outputMatrix = TextBubbleLayout.createFitMatrix(fitMaskWidth, fitMaskHeight, baseWidth * scale, baseHeight * scale);
            // Translating back by the box center before fitting 320x320 to the scaled size puts
            // the text at its box position in the bubble's pixel space.
            outputMatrix.preTranslate(fitX, fitY);
            textMatrix.postConcat(outputMatrix);
        }
        
        // rotation around the bubble's center
        float originX = transformedX + transformedWidth / 2;
        // The rotation pivot is the center of the scaled body. outerMatrix and touchMatrix use the
        // same pivot with opposite angles, so one undoes the other.
        float originY = transformedY + transformedHeight / 2;

        outerMatrix.reset();
        outerMatrix.postTranslate(-originX, -originY);
        outerMatrix.postRotate(rotation);
        outerMatrix.postTranslate(originX, originY);

        // horizontal flip within the bubble's bounds
        mirrorMatrix.reset();
        // Flips x within the scaled width; e.g. with width 640, x 0 maps to 640 and x 100 maps to
        // 540.
        mirrorMatrix.postTranslate(-transformedWidth / 2, -transformedHeight / 2);
        mirrorMatrix.postScale(-1, 1);
        mirrorMatrix.postTranslate(transformedWidth / 2, transformedHeight / 2);
        
        // inverse rotation, used to map touch points
        touchMatrix.reset();
        touchMatrix.postTranslate(-originX, -originY);
        touchMatrix.postRotate(-rotation);
        touchMatrix.postTranslate(originX, originY);
        
        // offset to the bubble's position
        innerMatrix.reset();
        innerMatrix.postTranslate(transformedX, transformedY);
        
        // update bitmap
        if (updateBitmap && baseWidth > 0 && baseHeight > 0 && scale > 0)
        {
            // The cast truncates; at these sizes the text bitmap matches the drawn bubble to
            // within a pixel, and drawBitmap2 stretches it to the exact size.
            final int gfxWidth = (int) (baseWidth * scale);
            final int gfxHeight = (int) (baseHeight * scale);
            
            // size safety net
            if (gfxWidth >= MAX_BITMAP_WIDTH || gfxHeight >= MAX_BITMAP_HEIGHT)
                return;
            
            // The size check above returns before this point, so an oversized request keeps the
            // previous text bitmap, which draw then stretches to the new size.
            BitmapUtils2.recycle(blurBitmap);
            blurBitmap = null;

            // reallocate bitmaps
            blurBitmap = BitmapUtils2.createBitmap(gfxWidth, gfxHeight, Bitmap.Config.ARGB_8888);
            
            // The mirrored branch draws against mirroredRect, and textMatrix already holds the
            // inverse template matrix, so the text reads left to right even when the bubble is
            // flipped.
            if (mirrored)
            {
            	drawTextLayer(new Canvas(blurBitmap), mirroredRect, textMatrix);
            }
            else
            {
            	drawTextLayer(new Canvas(blurBitmap), templateRect, textMatrix);
            }
        }
        
    }
    
    public String getText()
    {
        return text;
    }
    
    public void setText(String text)
    {
        setText(text, false);
    }
    
    public void setText(String text, boolean appended)
    {
        // Null is stored as an empty string, so getText never returns null once the constructor
        // has run.
        this.text = (text == null) ? "" : text;
        
        // append flag uses or-bit-values
        textAppended |= appended;

        updateTextLayout();
    }
    
    public void setTextSize(float size)
    {
        textSize = size;
        updateTextLayout();
    }
    
    public int getFillColor()
    {
        return fillColor;
    }
    
    public void setFillColor(int fillColor)
    {
        this.fillColor = fillColor;
        fillPaint.setColor(fillColor);
        // Setting a color also sets the paint's alpha from that color, so the stored fill alpha is
        // reapplied. Example: color 0x80FF0000 with fillAlpha 255 draws opaque red.
        setFillAlpha(getFillAlpha());
        updateLayout(true);
        // Marks the fill as overridden, so applyTemplate keeps this color until clearDirtyFlags
        // runs.
        templateFillSet = true;
    }
    
    public int getStrokeColor()
    {
        return strokeColor;
    }
    
    public void setStrokeColor(int strokeColor)
    {
        this.strokeColor = strokeColor;
        strokePaint.setColor(strokeColor);
        setStrokeAlpha(getStrokeAlpha());
        updateLayout(true);
        templateStrokeSet = true;
    }
    
    public void setStrokeWidth(float px)
    {
        strokeWidth = px;
        strokePaint.setStrokeWidth(px);
        updateLayout(true);
    }
    
    public void setTypeface(Typeface tf)
    {
        final int style = tf.getStyle();
        // Builds a typeface with a different style and then recreates it with tf's own style, so
        // the stored typeface keeps tf's style. A null tf throws at getStyle.
        Typeface newTypeface = (style == Typeface.NORMAL) ? Typeface.create(tf, Typeface.ITALIC) : Typeface.create(tf, Typeface.NORMAL);
        newTypeface = Typeface.create(newTypeface, style);
        typeface = newTypeface;
        updateTextLayout();
        templateTypefaceSet = true;
    }
    
    public boolean isTypefaceSet()
    {
        return templateTypefaceSet;
    }
    
    public boolean isShadowEnabled()
    {
        return shadowEnabled;
    }
    
    public void setShadowEnabled(boolean enabled)
    {
        shadowEnabled = enabled;
        // Rebuilds the text bitmap because drawTextLayer chooses shadow layers from this flag; the
        // text layout itself is not rebuilt here.
        updateLayout(true);
    }
    
    public void setPosition(float x, float y)
    {
        posX = x;
        posY = y;
        // Position and rotation changes only recompute matrices and rects; the text bitmap does
        // not depend on where the bubble sits.
        updateLayout(false);
    }
    
    public void setSize(float w, float h)
    {
        setSize(w, h, true);
    }
    
    void setSize(float w, float h, boolean updateBitmap)
    {
        baseWidth = w;
        baseHeight = h;
        // The package-private overload lets callers such as gesture handling resize without
        // reallocating the text bitmap on each step.
        updateLayout(updateBitmap);
    }
    
    public void setTranslation(float x, float y)
    {
        translateX = x;
        translateY = y;
    }
    
    public void setRotation(float deg)
    {
        rotation = normalizeAngle(deg);
        updateLayout(false);
    }
    
    /**
     * Wraps into [0, 360): e.g. -30 becomes 330 and 725 becomes 5.
     */
    public static float normalizeAngle(float angle)
    {
        while (angle < 0) angle += 360;
        while (angle >= 360) angle -= 360;
        return angle;
    }
    
    public void setScale(float scale)
    {
        this.scale = scale;
        updateLayout(true);
    }
    
    public void resetScale()
    {
        scale = 1;
        updateLayout(true);
    }
    
    /**
     * Shows/hides highlight borders and buttons.
     */
    public void setSelected(boolean visible)
    {
        // Only the highlight rect and corner bitmaps depend on this; draw skips them while
        // exporting.
        borderVisible = visible;
    }
    
    public void toggleMirror()
    {
        mirrored = !mirrored;
        // Relayout is needed because the mirrored state switches between mirroredRect and
        // templateRect as the layout box.
        updateTextLayout();
    }
    
    public int getFillAlpha()
    {
        return fillAlpha;
    }
    
    public void setFillAlpha(int alpha)
    {
        fillAlpha = clampAlpha(alpha);
        
        // With a transparent color the alpha is stored but not applied, and it is applied later
        // when setFillColor reapplies it.
        if (fillColor != Color.TRANSPARENT)
        {
            fillPaint.setAlpha(fillAlpha);
            updateLayout(true);
        }
    }
    
    public int getStrokeAlpha()
    {
        return strokeAlpha;
    }
    
    public void setStrokeAlpha(int alpha)
    {
        strokeAlpha = clampAlpha(alpha);
        
        if (strokeColor != Color.TRANSPARENT)
        {
            strokePaint.setAlpha(strokeAlpha);
            updateLayout(true);
        }
    }
    
    public void setBorderAlpha(int alpha)
    {
        alpha = clampAlpha(alpha);
        // Affects only the highlight rect and the corner handle bitmaps, not the bubble or its
        // text.
        borderPaint.setAlpha(alpha);
        bitmapPaint.setAlpha(alpha);
    }
    
    public int getBubbleAlpha()
    {
        return bubbleAlpha;
    }
    
    public void setBubbleAlpha(int alpha)
    {
        // The stored value is clamped, while the two paints receive the value as passed.
        this.bubbleAlpha = clampAlpha(alpha);
        shadowPaint.setAlpha(alpha);
        shadowFillPaint.setAlpha(alpha);

        // Bubble alpha reaches only the image and shadow paints at draw time, so the text bitmap
        // is not rebuilt.
        updateLayout(false);
    }
    
    /**
     * Example: 300 becomes 255 and -5 becomes 0.
     */
    private static int clampAlpha(int alpha)
    {
        if (alpha < 0)
            alpha = 0;
        else if (alpha > 255)
            alpha = 255;
        return alpha;
    }
    
    public String getTemplateName()
    {
        return templateName;
    }

    private void updateTextLayout()
    {        
        // If any input is missing the previous layout is kept, but updateLayout still runs below.
        if (templateRect != null && text != null && typeface != null && textSize > 0)
        {
            if (mirrored)
            {
                // Caps the size passed to the layout at 1.5 quarters of the box height, e.g. 75
                // for a 200-high box, so 42 passes unchanged.
                final float sizeThreshold = mirroredRect.height() / 4.0f * 1.5f;
                
                textLayout = TextBubbleLayout.createLayout(320, 320, mirroredRect, text, typeface, fillColor, shadowEnabled, textSize,
                        textSize < sizeThreshold ? textSize : sizeThreshold);
                
                // On overflow the layout is rebuilt with a tighter cap of a quarter of the box
                // height, e.g. 50 for a 200-high box.
                if (textLayout.isOverflowing())
                {
                    final float fallbackSizeThreshold = mirroredRect.height() / 4.0f;
                    textLayout = TextBubbleLayout.createLayout(320, 320, mirroredRect, text, typeface, fillColor, shadowEnabled, textSize,
                            textSize < fallbackSizeThreshold ? textSize : fallbackSizeThreshold);
                }
            }
            else
            {
                final float sizeThreshold = templateRect.height() / 4.0f * 1.5f;
                
                // Same two-pass sizing as the mirrored branch, but against the unmirrored text
                // box.
                textLayout = TextBubbleLayout.createLayout(320, 320, templateRect, text, typeface, fillColor, shadowEnabled, textSize,
                        textSize < sizeThreshold ? textSize : sizeThreshold);
                
                if (textLayout.isOverflowing())
                {
                    final float fallbackSizeThreshold = templateRect.height() / 4.0f;
                    textLayout = TextBubbleLayout.createLayout(320, 320, templateRect, text, typeface, fillColor, shadowEnabled, textSize,
                            textSize < fallbackSizeThreshold ? textSize : fallbackSizeThreshold);
                }
            }
        }
        updateLayout(true);
    }

    public void release()
    {
        topBitmap = null;
        // With typeface cleared, later calls to updateTextLayout keep the old layout instead of
        // building a new one.
        typeface = null;
        
        BitmapUtils2.recycle(sourceBitmap);
        sourceBitmap = null;
        
        BitmapUtils2.recycle(shadowBitmap);
        shadowBitmap = null;
        
        BitmapUtils2.recycle(blurBitmap);
        blurBitmap = null;
    }

    /**
     * Uses three nested saves: rotation, then position, then an optional mirror that covers only
     * the template image and its shadow.
     */
    public void draw(Canvas canvas, boolean exporting)
    {
        canvas.save();
        canvas.concat(outerMatrix);
        canvas.save();
        canvas.concat(innerMatrix);
        
        // draw template :
        if (mirrored)
        {
            canvas.save();
            canvas.concat(mirrorMatrix);
        }

        // shadow bitmap
        if (shadowEnabled)
        {
            // The shadow is drawn before the image so the image covers it; both are stretched to
            // the scaled bubble size.
            if (BitmapUtils2.isValid(shadowBitmap))
                drawBitmap2(canvas, shadowBitmap, shadowFillPaint, baseWidth * scale, baseHeight * scale);
        }

        if (BitmapUtils2.isValid(sourceBitmap))
            drawBitmap2(canvas, sourceBitmap, shadowPaint, baseWidth * scale, baseHeight * scale);

        if (mirrored)
        {
            // The text bitmap is drawn outside the mirror because mirroring is already built into
            // textMatrix.
            canvas.restore();
        }

        // draw text
        if (textAppended || hasTextContent || !exporting)
        {
            // In the editor text always shows, including the placeholder; an export includes it
            // only if the template had text or text was appended.
            if (BitmapUtils2.isValid(blurBitmap))
                drawBitmap2(canvas, blurBitmap, blurPaint, baseWidth * scale, baseHeight * scale);
        }

        // Drops the position offset so the highlights below use bodyRect, which already holds
        // scaled coordinates, under the rotation alone.
        canvas.restore();

        if (borderVisible && !exporting)
        {
            canvas.drawRect(bodyRect, borderPaint);
            if (BitmapUtils2.isValid(topBitmap))
                canvas.drawBitmap(topBitmap, null, shadowRect, bitmapPaint);
            // The bottom-left handle is shown only with a template image, matching the condition
            // in isInsideBorder.
            if (BitmapUtils2.isValid(sourceBitmap) && BitmapUtils2.isValid(bottomBitmap))
                canvas.drawBitmap(bottomBitmap, null, borderRect, bitmapPaint);
        }

        canvas.restore();
    }

    /**
     * createFitMatrix maps the bitmap's own size onto w by h, so bitmaps of any size fill the
     * scaled bubble.
     */
    private void drawBitmap2(Canvas canvas, Bitmap bmp, Paint paint, float w, float h)
    {
        // precondition
        if (canvas == null || !BitmapUtils2.isValid(bmp))
            return;
        
        // scale the bitmap to the given size
        final Matrix m = TextBubbleLayout.createFitMatrix(bmp.getWidth(), bmp.getHeight(), w, h);
        canvas.drawBitmap(bmp, m, paint);
    }
    
    private void drawTextLayer(Canvas layerCanvas, RectF targetRect, Matrix transformMatrix)
    {
        if (layerCanvas == null || targetRect == null || textLayout == null)
            return;
        
        // shadow only shows w/o bitmap
        if (shadowEnabled && !BitmapUtils2.isValid(sourceBitmap) && !BitmapUtils2.isValid(shadowBitmap))
        {
            // A shadow layer applies only when shadow is on and no template image or image shadow
            // exists. It goes on the stroke when the stroke is visible, otherwise on the fill.
            if (strokeColor == Color.TRANSPARENT)
            {
                fillPaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                strokePaint.clearShadowLayer();
            }
            else
            {
                fillPaint.clearShadowLayer();
                strokePaint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            }
        }
        else
        {
            // Shadow layers are cleared when not wanted because the paints are shared and keep
            // their last setting between redraws.
            fillPaint.clearShadowLayer();
            strokePaint.clearShadowLayer();
        }
        
        layerCanvas.save();

        // translate to matrix (path bounds aligned to arbitrary matrix region)
        layerCanvas.concat(transformMatrix);

        // debug
        if (debugOutline)
        {
            Paint p = new Paint(195);
            p.setStyle(Paint.Style.STROKE);
            p.setColor(0xFF00FFFF);
            p.setStrokeWidth(2);
            layerCanvas.drawRect(targetRect, p);
        }
        
        // draw on canvas
        if (fillColor == Color.TRANSPARENT)
        {
            // outline only
            textLayout.draw(layerCanvas, strokePaint);
            // Drawing the layout again with the CLEAR paint erases what the stroke left inside the
            // drawn shapes, leaving only an outline.
            textLayout.draw(layerCanvas, clearPaint);
        }
        else if (strokeColor == Color.TRANSPARENT)
        {
            // fill only
            textLayout.draw(layerCanvas, fillPaint);
        }
        else
        {
            // outline and fill
            textLayout.draw(layerCanvas, strokePaint);
            // Erasing before filling keeps a translucent fill from blending with the stroke
            // underneath it.
            textLayout.draw(layerCanvas, clearPaint);
            textLayout.draw(layerCanvas, fillPaint);
        }
        
        // restore canvas state
        layerCanvas.restore();
    }
    
    /**
     * The point is rotated back through touchMatrix first, because bodyRect lives in the bubble's
     * unrotated frame.
     */
    public boolean isInsideBody(float x, float y)
    {
        final float[] vec = new float[] { x, y };
        touchMatrix.mapPoints(vec);
        return bodyRect.contains(vec[0], vec[1]);
    }
    
    public boolean isInsideShadow(float x, float y)
    {
        final float[] vec = new float[] { x, y };
        touchMatrix.mapPoints(vec);
        return shadowRect.contains(vec[0], vec[1]);
    }
    
    public boolean isInsideBorder(float x, float y)
    {
        final float[] vec = new float[] { x, y };
        touchMatrix.mapPoints(vec);
        // A hit on the bottom-left handle counts only when a template image exists, since draw
        // shows that handle only then.
        return borderRect.contains(vec[0], vec[1]) && BitmapUtils2.isValid(sourceBitmap);
    }
    
    public void onTouch(TextBubbleView view, MotionEvent ev, float x, float y, RectF constraintRect)
    {
        // All gesture state lives in the handler, which was built with a reference back to this
        // bubble.
        touchHandler.onTouchEvent(view, ev, x, y, constraintRect);
    }
}

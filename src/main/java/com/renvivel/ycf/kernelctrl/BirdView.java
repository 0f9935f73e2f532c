/*
 * Renders a square, magnified inset of an image around a focus point, cuts it to the shape of a
 * mask, draws it over a background, and places it inside a FrameLayout parent. Callers pass a
 * frame to drawFrame or drawFeatures. These crop and scale the loaded image into the shared
 * renderBitmap through computeRects and drawSourceBitmap, may add feature stickers, and then apply
 * the mask. sendRenderCommand then posts the result to renderHandler. RenderCallback copies the
 * posted values into the protected fields and invalidates the view, and onDraw paints them with
 * drawRenderedFrame. Call release last, because it recycles the bitmaps these drawing paths use.
 */
package com.renvivel.ycf.kernelctrl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Joiner;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.pf.common.utility.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BirdView extends View
{
    /**
     * Side of the square inset in pixels, set once by initViewSize; renderBitmap and the layout
     * params use this size.
     */
    private int viewWidth, viewHeight;
    /**
     * Margins used by computePosition while no position has been set yet.
     */
    private Point defaultPosition = new Point(5, 0);
    /**
     * Slack in pixels around the inset's bounds; a drag point inside this enlarged box counts as
     * touching the inset.
     */
    private int edgeTolerance = 30;
    /**
     * Extra magnification on top of the viewer zoom: the source rectangle is the view size divided
     * by this, so at zoom 1 a 400 px inset shows about 333 px of image stretched to 400.
     */
    private float zoomFactor = 1.2f;
    /**
     * The inset side is the display width divided by this, for example a 1080 px display gives
     * (int)(1080 / 2.2) = 490.
     */
    private float displayDivisor = 2.2f;
    /**
     * Current top-left margins of the inset; hide() sets this to null so the next show() starts
     * from defaultPosition.
     */
    private Point position = null;
    private Bitmap maskBitmap = null;
    private Bitmap backgroundBitmap = null;
    /**
     * Off-screen buffer that every drawFrame and drawFeatures call draws into; the same object is
     * posted to the handler, so each new frame overwrites the previous one.
     */
    private Bitmap renderBitmap = null;
    private Context context = null;

    /**
     * -1 before any message, 0 after a clear command, 1 after a render command; onDraw paints only
     * in state 1.
     */
    protected int renderState = -1;
    /**
     * Fields 50 to 55 are written by RenderCallback from a message and read by onDraw.
     */
    protected BirdViewMode mode = null;
    protected Float zoom = null;
    protected Bitmap sourceBitmap = null;
    protected Integer centerX = null;
    protected Integer centerY = null;
    protected Bitmap overlayBitmap = null;
    /**
     * Built in init with only a callback, so it is bound to the looper of the thread that
     * constructs the view, and messages are handled on that thread.
     */
    protected Handler renderHandler;
    
    /**
     * Turns a posted message back into view state and schedules a redraw. It returns true only for
     * what 0 or 1 carrying a RenderParams object.
     */
    protected class RenderCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message message)
        {
            boolean ret = false;
            final Object msgObj = message.obj;
            // Messages whose obj is not a RenderParams are ignored and reported as not handled.
            if(msgObj instanceof ImageViewer.RenderParams)
            {
                final ImageViewer.RenderParams renderParams = (ImageViewer.RenderParams)msgObj;
                switch(message.what)
                {
                    case 0: // clear
                        // Clearing first ensures no value from an earlier frame survives into
                        // state 0.
                        reset();
                        renderState = 0;
                        invalidate();
                        break;
                    case 1: // render bird view
                        // Clearing first means a key missing from the params leaves its field
                        // null, and onDraw then refuses to draw.
                        reset();
                        // keys 11..16 match the ones used in sendRenderCommand
                        mode = (BirdViewMode)renderParams.get(11);
                        zoom = (Float)renderParams.get(12);
                        sourceBitmap = (Bitmap)renderParams.get(13);
                        centerX = (Integer)renderParams.get(14);
                        centerY = (Integer)renderParams.get(15);
                        overlayBitmap = (Bitmap)renderParams.get(16);
                        renderState = 1;
                        invalidate();
                        break;
                    // Unknown commands log an error and return false before ret is set.
                    default:
                        Log.e("BC_LOG", "cannot handle render command: " + message.what);
                        return false;
                }
                ret = true;
            }
            return ret;
        }
    }
    
    public enum BirdViewMode
    {
        skinSmoother,
        contentAwareFill,
        eyeDropper,
        featurePoint,
    }
    
    public BirdView(Context context)
    {
        super(context);
        init(context);
    }
    
    public BirdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public BirdView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Keeps the view hidden until show() is called. initViewSize must run before renderBitmap is
     * created, because it sets the size of that bitmap.
     */
    private void init(Context context)
    {
        this.setVisibility(INVISIBLE);
        this.context = context;
        initViewSize();

        maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bgbirdview_mask);
    	backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_bird_view);
    	renderBitmap = BitmapUtils2.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
    	renderHandler = new Handler(new RenderCallback());
    }

    /**
     * Nulls every value taken from a render message; renderState is left for the caller to set.
     */
    private void reset()
    {
        mode = null;
        zoom = null;
        sourceBitmap = null;
        centerX = null;
        centerY = null;
        overlayBitmap = null;
    }
    
    @Override 
    protected void onDraw(Canvas canvas)
    {
        Log.d("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("RENDER", "renderMethod#BV: " + renderState)));

        // Any state other than 1 skips drawing, so a clear command only triggers a redraw with no
        // content.
        switch(renderState)
        {
            case 1:
                // overlayBitmap is optional; every other render value must be present.
                if(mode == null || zoom == null || sourceBitmap == null || centerX == null || centerY == null)
                {
                    Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("RENDER", "can't render BirdView")));
                    break;
                }
                drawRenderedFrame(canvas, mode, zoom, sourceBitmap, centerX, centerY, overlayBitmap);
                break;
        }
    }

    /**
     * Packs the frame into RenderParams under keys 11 to 16, which must match the keys read in
     * RenderCallback. The view is invalidated only later, when the message is handled.
     */
    protected void sendRenderCommand(BirdViewMode mode, Float zoom, Bitmap sourceBitmap, int centerX, int centerY, Bitmap overlayBitmap)
    {
        final ImageViewer.RenderParams renderParams = ImageViewer.RenderParams.obtain();
        renderParams.put(11, mode);
        renderParams.put(12, zoom);
        renderParams.put(13, sourceBitmap);
        renderParams.put(14, centerX);
        renderParams.put(15, centerY);
        renderParams.put(16, overlayBitmap);
        
        // what = 1 selects the render branch in RenderCallback.
        Message msg = Message.obtain(renderHandler, 1, renderParams);
        renderHandler.sendMessage(msg);
    }
    
    /**
     * Drops queued render messages first, so no pending frame is copied into the fields after the
     * bitmaps are gone.
     */
    public void release() {
        renderHandler.removeCallbacksAndMessages(null);
        recycleBitmaps();
    }

    /**
     * Each field is set to null after recycling, so a second call skips bitmaps that were already
     * released.
     */
    public void recycleBitmaps() {
        if(maskBitmap != null) {
            maskBitmap.recycle(); 
            maskBitmap = null; 
        }
        
        if(backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null; 
        }
        
        if(renderBitmap != null) {
        	renderBitmap.recycle();
        	renderBitmap = null;
        }
    }
    
    /**
     * Starts from 180 dp as a fallback, then replaces it with the display width divided by
     * displayDivisor when the display size can be read; the inset is always square.
     */
    private void initViewSize()
    {
        viewWidth = dpToPx(180);
        viewHeight = dpToPx(180);
        
        if(context != null)
        {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null)
            {
                Point size = new Point();
                display.getSize(size);
                if(size != null)
                {
                    // bird view is a square whose side is the display width divided by displayDivisor
                    viewWidth = (int)(size.x / displayDivisor);
                    viewHeight = viewWidth;
                }
            }
        }
    }

    /**
     * Renders one plain magnified frame. The viewWidth and viewHeight parameters are the viewer's
     * size and are used only to shift the focus point; the inset's own size is read through this.
     */
    public void drawFrame(
            BirdViewMode mode,
            int viewWidth,
            int viewHeight,
            int cx, // cx/cy is the focus point
            int cy,
            ImageLoader.LoadedImage loadedImage,
            float zoom,
            ImageViewer.ViewerBounds rectClipped,
            Bitmap overlayBitmap, // additionally rendering
            KernelPlaceholder[] keys)
    {
        // check if image is valid
        if(loadedImage == null || loadedImage.bitmap == null) return;

        // cx/cy in rectClipped local view coordinate
        cx -= (int)((viewWidth - rectClipped.getWidth()) / 2f);
        cy -= (int)((viewHeight - rectClipped.getHeight()) / 2f);

        // compute paint rectangles for bird view
        Rect paintRectSrc = new Rect();
        RectF paintRectDst = new RectF();

        // The canvas wraps the shared renderBitmap, so every draw below writes straight into the
        // buffer that is posted.
        Canvas renderCanvas = new Canvas(renderBitmap);

        // compute paint rectangles
        computeRects(mode, loadedImage, cx, cy, zoom, paintRectSrc, paintRectDst);

        // draw bird view to canvas
        drawSourceBitmap(renderCanvas, loadedImage, zoom, paintRectSrc, paintRectDst);
        // The mask must come after the image, because DST_IN keeps only the pixels already drawn
        // where the mask is opaque.
        drawMask(renderCanvas, this.viewWidth, this.viewHeight, zoom);    

        // queue the rendered frame for drawing
        sendRenderCommand(mode, zoom, renderBitmap, this.viewWidth, this.viewHeight, overlayBitmap);
    }

    /**
     * Same pipeline as drawFrame, but stickers are drawn before masking and no overlay is posted.
     */
    public void drawFeatures(
            BirdViewMode mode,
            int viewWidth,
            int viewHeight,
            int cx, // cx/cy is the focus point
            int cy,
            ImageLoader.LoadedImage loadedImage,
            float zoom,
            ImageViewer.ViewerBounds rectClipped,
            UIImageOrientation orientation,
            Map<ImageViewer.FeaturePoints, List<PointF>> featureCoords,
            Map<ImageViewer.FeaturePoints, RectF> featureRect,
            Map<ImageViewer.FeaturePoints, Bitmap> featureBitmap,
            ImageViewer.FeatureSets featureSet)
    {
        // check if image is valid
        if(loadedImage == null || loadedImage.bitmap == null) return;

        // only the feature point mode is rendered here
        if (mode != BirdViewMode.featurePoint)
        	return;

        // cx/cy in rectClipped local view coordinate
        cx -= (int)((viewWidth - rectClipped.getWidth()) / 2f);
        cy -= (int)((viewHeight - rectClipped.getHeight()) / 2f);

        // compute paint rectangles for bird view
        Rect paintRectSrc = new Rect();
        RectF paintRectDst = new RectF();

        Canvas renderCanvas = new Canvas(renderBitmap);

        // compute paint rectangles
        computeRects(mode, loadedImage, cx, cy, zoom, paintRectSrc, paintRectDst);

        // draw bird view to canvas
        drawSourceBitmap(renderCanvas, loadedImage, zoom, paintRectSrc, paintRectDst);

        // draw feature points, orientation is not taken into account
        switch(mode)
        {
            case featurePoint:
            	drawFeaturePoints(renderCanvas, zoom, cx, cy, paintRectSrc, paintRectDst, orientation, featureCoords, featureRect, featureBitmap, featureSet);
                break;
        }

        // Masking after the stickers cuts them to the mask shape as well.
        drawMask(renderCanvas, this.viewWidth, this.viewHeight, zoom);    

        // queue the rendered frame for drawing
        sendRenderCommand(mode, zoom, renderBitmap, this.viewWidth, this.viewHeight, null);
    }

    /**
     * Fills paintRectSrc in bitmap pixels and paintRectDst in inset pixels. Focus coordinates are
     * scaled by 1 / zoom when zoom is above 1, and parts of the source that fall outside the
     * bitmap are trimmed, with the destination shrunk to match. Example: inset 400, zoom 1, cx 100
     * gives a source x of 100 - 166.67 = -66.67, so the source is clamped to 0 and the destination
     * starts at 66.67 * 1.2 = 80, leaving an 80 px left strip.
     */
    private void computeRects(
            BirdViewMode mode,
            ImageLoader.LoadedImage loadedImage,
            int cx, // cx/cy is the focus point
            int cy,
            float zoom,
            Rect paintRectSrc,
            RectF paintRectDst)
    {
    	float currentViewW = this.viewWidth;
    	float currentViewH = this.viewHeight;
        // Zoom at or below 1 is treated as 1, so the source is never wider than the view divided
        // by zoomFactor.
        float paintFactor = (zoom > 1.0f) ? (1f / zoom) : 1.0f;

        // to determine source paint rectangle
        float paintRectSrcWidthZoomOrg = currentViewW * paintFactor / zoomFactor;
        float paintRectSrcHeightZoomOrg = currentViewH * paintFactor / zoomFactor;

        // Centers the source window on the focus point, then maps it into bitmap pixels.
        float paintRectSrcX = (cx - (currentViewW / zoomFactor / 2.0f)) * paintFactor;
        float paintRectSrcY = (cy - (currentViewH / zoomFactor / 2.0f)) * paintFactor;

        float paintRectDstWidthZoomOrg = currentViewW;
        float paintRectDstHeightZoomOrg = currentViewH;
        float paintRectDstX = 0.0f;
        float paintRectDstY = 0.0f;

        // in case of source rectangle is out of source bitmap
        if(paintRectSrcX < 0)
        {
        	// The cut-off source length, scaled by zoomFactor / paintFactor, becomes the
        	// destination offset, so the image keeps its place and the strip stays uncovered.
        	paintRectDstX = 0 - paintRectSrcX / paintFactor * zoomFactor;
        	paintRectSrcX = 0;
        }

        if(paintRectSrcY < 0)
        {
        	paintRectDstY = 0 - paintRectSrcY / paintFactor * zoomFactor;
        	paintRectSrcY = 0;
        }

        if(paintRectSrcX + paintRectSrcWidthZoomOrg > loadedImage.bitmap.getWidth())
        {
    		// Trims the overflow past the right edge from both rectangles, for example bitmap
    		// width 1000, x 900, width 333.33: overflow 233.33, destination loses 233.33 * 1.2 =
    		// 280 px, source keeps 100 px.
    		paintRectDstWidthZoomOrg -= Math.abs(paintRectSrcX + paintRectSrcWidthZoomOrg - loadedImage.bitmap.getWidth()) * zoomFactor / paintFactor;
    		paintRectSrcWidthZoomOrg -= Math.abs(paintRectSrcX + paintRectSrcWidthZoomOrg - loadedImage.bitmap.getWidth());
        }

        if(paintRectSrcY + paintRectSrcHeightZoomOrg > loadedImage.bitmap.getHeight())
        {
            paintRectDstHeightZoomOrg -= Math.abs(paintRectSrcY + paintRectSrcHeightZoomOrg - loadedImage.bitmap.getHeight()) * zoomFactor / paintFactor;
            paintRectSrcHeightZoomOrg -= Math.abs(paintRectSrcY + paintRectSrcHeightZoomOrg - loadedImage.bitmap.getHeight());
        }

        // Source edges are truncated to ints, so the source can be up to one pixel smaller than
        // the float values.
        paintRectSrc.left = (int)paintRectSrcX;
        paintRectSrc.top = (int)paintRectSrcY;
        paintRectSrc.right = (int)(paintRectSrcWidthZoomOrg + paintRectSrcX);
        paintRectSrc.bottom = (int)(paintRectSrcHeightZoomOrg + paintRectSrcY);

        paintRectDst.left = paintRectDstX;
        paintRectDst.top = paintRectDstY;
        paintRectDst.right = paintRectDstX + paintRectDstWidthZoomOrg;
        paintRectDst.bottom = paintRectDstY + paintRectDstHeightZoomOrg;
    }

    /**
     * Paints the cropped image into the buffer.
     */
    private void drawSourceBitmap(
    		Canvas canvas,
            ImageLoader.LoadedImage loadedImage,
            float zoom,
            Rect paintRectSrc,
            RectF paintRectDst)
    {
        // draw source image bitmap
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(false);
        // Filtering is turned on only when the final scale zoom * zoomFactor is above 1, that is
        // zoom above about 0.833.
        if(zoom * zoomFactor > 1.0001f) paint.setFilterBitmap(true);

        // Filling with black first erases the previous frame and colors any area outside
        // paintRectDst.
        canvas.drawColor(Color.BLACK);
        
        // A recycled or missing bitmap leaves the buffer black instead of being drawn.
        if (loadedImage.bitmap != null && !loadedImage.bitmap.isRecycled()) {
        	canvas.drawBitmap(loadedImage.bitmap, paintRectSrc, paintRectDst, paint);
        }
        else {
        	Log.d("BC_LOG", "bitmap is null or recycled, return");
        }
    }

    /**
     * Draws the mask stretched over the whole inset with DST_IN, so each buffer pixel keeps only
     * the share of alpha the mask has at that point.
     */
    private void drawMask(
    		Canvas canvas,
    		int viewWidth,
    		int viewHeight,
            float zoom)
    {
        // to mask bird view
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(false);
        if(zoom * zoomFactor > 1.0001f) paint.setFilterBitmap(true);
        paint.setXfermode(new android.graphics.PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Rect maskRect = new Rect(0, 0, viewWidth, viewHeight);
        canvas.drawBitmap(maskBitmap, null, maskRect, paint);
    }

    /**
     * Rounds to the nearest pixel, for example 180 dp at density 2.625 gives (int)(472.5 + 0.5) =
     * 473.
     */
    private int dpToPx(float dp)
    {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Clearing position makes the next computePosition start again from defaultPosition.
     */
    public void hide()
    {
        position = null;
        this.setVisibility(INVISIBLE);
    }

    /**
     * Places and reveals the inset. It assumes the layout params are FrameLayout.LayoutParams.
     */
    public void show(BirdViewMode mode
            ,int touchX
            ,int touchY
            ,int dragRectLeft
            ,int dragRectTop)
    {
    	int viewWidth = this.viewWidth;
    	int viewHeight = this.viewHeight;

    	position = computePosition(mode, touchX, touchY, dragRectLeft, dragRectTop);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // The layout params are rewritten only when the margins change, so repeated calls at the
        // same spot do not request a new layout.
        if(position == null || (position != null && (params.leftMargin != position.x || params.topMargin != position.y)))
        {
            params.leftMargin = position.x;
            params.topMargin = position.y;
            params.width = viewWidth;
            params.height = viewHeight;
            setLayoutParams(params);
        }
        // Only an INVISIBLE view is made visible; a view set to GONE stays as it is.
        if(getVisibility() == View.INVISIBLE) this.setVisibility(VISIBLE);
    }
    
    /**
     * Moves the inset to the other side of the parent when the drag point comes near it, otherwise
     * keeps it in place. The y margin never changes.
     */
    private Point computePosition(BirdViewMode mode
            ,int touchX
            ,int touchY
            ,int dragRectLeft
            ,int dragRectTop)
    {
    	int viewWidth = this.viewWidth;
		int viewHeight = this.viewHeight;
        Point deltaPosition = (position == null) ? defaultPosition : position;
        Point newPosition = new Point();
        
    	// The box tested is the inset's bounds grown by edgeTolerance on each side, measured from
    	// its current margins.
    	if (dragRectLeft >= deltaPosition.x - edgeTolerance
    			&& dragRectLeft <= deltaPosition.x + viewWidth + edgeTolerance 
				&& dragRectTop  >= deltaPosition.y - edgeTolerance 
    			&& dragRectTop  <= deltaPosition.y + viewHeight + edgeTolerance )
    	{
    	    // Mirrors across the parent, for example parent 1080, inset 490, x 5 gives 1080 - 490
    	    // - 5 = 585; from 585 the same formula gives 5 again.
    	    newPosition.x = ((View) getParent()).getWidth() - viewWidth - deltaPosition.x;
    	    newPosition.y = deltaPosition.y;
    	}
        else
        {
            newPosition.x = deltaPosition.x;
            newPosition.y = deltaPosition.y;
        }
        
        return newPosition;
    }
    
    /**
     * Stretches the background and then the rendered frame over the canvas clip bounds, so both
     * scale to the view's laid-out size, then draws any overlay on top at its natural size.
     */
    private void drawRenderedFrame(Canvas canvas, BirdViewMode mode, Float zoom, Bitmap bitmap, int centerX, int centerY, Bitmap overlayBitmap)
    {
        Paint paint = new Paint();
        Rect dst = canvas.getClipBounds();
        canvas.drawBitmap(backgroundBitmap, null, dst, paint);

        paint = new Paint();
        // Unlike the buffer pass, this tests zoom alone, without zoomFactor.
        if(zoom > 1.0001f) paint.setFilterBitmap(true);
        Rect src = new Rect();
        src.left = 0;
        src.top = 0;
        src.right = bitmap.getWidth();
        src.bottom = bitmap.getHeight();

        canvas.drawBitmap(bitmap, src, canvas.getClipBounds(), paint);
        
        if (BitmapUtils2.isValid(overlayBitmap)) {
        	int overlayBitmapWidth = overlayBitmap.getWidth();
        	int overlayBitmapHeight = overlayBitmap.getHeight();
        	// With centerX set to the inset width, this centers the overlay, for example (490 -
        	// 100) / 2 = 195.
        	int overlayBitmapLeft = (centerX - overlayBitmapWidth) / 2;
        	int overlayBitmapTop = (centerY - overlayBitmapHeight) / 2;
	        canvas.drawBitmap(overlayBitmap, overlayBitmapLeft, overlayBitmapTop, paint);
        }
    }

    /**
     * Maps the first point of each feature from image coordinates into the inset: scale by 1 /
     * zoom, subtract the source origin, then multiply by the destination-to-source width ratio. It
     * then picks a sticker drawing method for each kind of feature.
     */
    private void drawFeaturePoints(
    		Canvas canvas,
            float zoom,
            int originalX,
            int originalY,
            Rect paintRecSrc,
            RectF paintRecDst,
            UIImageOrientation orientation,
            Map<ImageViewer.FeaturePoints, List<PointF>> featureCoords,
            Map<ImageViewer.FeaturePoints, RectF> featureRect,
            Map<ImageViewer.FeaturePoints, Bitmap> featureBitmap,
            ImageViewer.FeatureSets featureSet)
    {
		// calculate paint factor and padding
		float paintFactor, paintPadSrcX, paintPadSrcY;

		paintFactor = (zoom > 1) ? (1 / zoom) : 1;

		// When the source left edge was clamped to 0, the unclamped origin is used instead, so
		// points shift with the black strip. For example, -66.67 moves image x 0 to (0 + 66.67) *
		// 1.2 = 80, the strip's width.
		if (paintRecSrc.left == 0)
			paintPadSrcX = (originalX - viewWidth / zoomFactor / 2f) * paintFactor;
		else
			paintPadSrcX = paintRecSrc.left;

		if (paintRecSrc.top == 0)
			paintPadSrcY = (originalY - viewHeight / zoomFactor / 2f) * paintFactor;
		else
			paintPadSrcY = paintRecSrc.top;

		float paintWidthSrc = paintRecSrc.right - paintRecSrc.left;
		float paintWidthDst = paintRecDst.right - paintRecDst.left;
		// Close to zoomFactor, but it follows the rounded source width, so points stay aligned
		// with the drawn pixels.
		float paintFactorRect = paintWidthDst / paintWidthSrc;

		Paint paint = new Paint();

		for (Map.Entry<ImageViewer.FeaturePoints, List<PointF>> entry : featureCoords.entrySet())
		{
			float paintCoordX, paintCoordY;
			// The first point of each list is the sticker's anchor; features with no bitmap are
			// skipped.
			PointF coord = entry.getValue().get(0);
			Bitmap bitmap = featureBitmap.get(entry.getKey());

			if(bitmap == null) continue;

			if(entry.getKey() == ImageViewer.FeaturePoints.LeftEyeCenter || entry.getKey() == ImageViewer.FeaturePoints.RightEyeCenter)
			{
				// In SkinTonerSet, eye stickers are drawn at their own pixel size.
				if(featureSet == ImageViewer.FeatureSets.SkinTonerSet)
				{
					paintCoordX = (coord.x * paintFactor - paintPadSrcX) * paintFactorRect;
					paintCoordY = (coord.y * paintFactor - paintPadSrcY) * paintFactorRect;
					drawBitmapAt(canvas, paint, paintCoordX, paintCoordY, bitmap);
				}
				else {
					// adjust eye sticker size based on whichever is smaller of left/right eye width/height
					float leftEyeWidth, leftEyeHeight, rightEyeWidth, rightEyeHeight, eyeStickerFactor;
					RectF leftEyeRegion = featureRect.get(ImageViewer.FeaturePoints.LeftEyeCenter);
					leftEyeWidth = (leftEyeRegion.right - leftEyeRegion.left) * zoom;
					leftEyeHeight = (leftEyeRegion.bottom - leftEyeRegion.top) * zoom;
					leftEyeWidth = leftEyeWidth < leftEyeHeight ? leftEyeWidth : leftEyeHeight;
					RectF rightEyeRegion = featureRect.get(ImageViewer.FeaturePoints.RightEyeCenter);
					rightEyeWidth = (rightEyeRegion.right - rightEyeRegion.left) * zoom;
					rightEyeHeight = (rightEyeRegion.bottom - rightEyeRegion.top) * zoom;
					rightEyeWidth = rightEyeWidth < rightEyeHeight ? rightEyeWidth : rightEyeHeight;
					eyeStickerFactor = leftEyeWidth < rightEyeWidth ? leftEyeWidth : rightEyeWidth;
					paintCoordX = (coord.x * paintFactor - paintPadSrcX) * paintFactorRect;
					paintCoordY = (coord.y * paintFactor - paintPadSrcY) * paintFactorRect;
					drawCenteredBitmap(canvas, eyeStickerFactor, paintCoordX, paintCoordY, zoom, bitmap);
				}
			}
			else if(entry.getKey() == ImageViewer.FeaturePoints.MouthCenter)
			{
				// The mouth sticker reads points 1 to 4 of its list for angle and size, so those
				// points must exist.
				paintCoordX = (coord.x * paintFactor - paintPadSrcX) * paintFactorRect;
				paintCoordY = (coord.y * paintFactor - paintPadSrcY) * paintFactorRect;
				drawRotatedBitmap(canvas, paintCoordX, paintCoordY, zoom, bitmap, entry.getValue());
			}
			else if(entry.getKey() == ImageViewer.FeaturePoints.NoseTop)
			{
				// lower mask rect coordinate a bit
				paintCoordX = (coord.x * paintFactor - paintPadSrcX) * paintFactorRect;
				paintCoordY = (coord.y * paintFactor - paintPadSrcY) * paintFactorRect;
				drawRotatedBitmapOffset(canvas, paintCoordX, paintCoordY, zoom, bitmap, entry.getValue());
			}
			else
			{
				// Any other feature is drawn centered at its own pixel size.
				paintCoordX = (coord.x * paintFactor - paintPadSrcX) * paintFactorRect;
				paintCoordY = (coord.y * paintFactor - paintPadSrcY) * paintFactorRect;
				drawBitmapAt(canvas, paint, paintCoordX, paintCoordY, bitmap);
			}
		}
	}

	/**
	 * Draws the bitmap stretched into a size-by-size square centered on the point.
	 */
	private void drawCenteredBitmap(
			Canvas canvas,
			float size,
			float paintCoordX,
			float paintCoordY,
			float zoom,
			Bitmap bitmap)
	{
		// render at feature coordinates with rect width of eye width size

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setFilterBitmap(true);

		PointF paintCoord = new PointF(paintCoordX, paintCoordY);

		final float stickerX = paintCoord.x - size / 2.f;
		final float stickerY = paintCoord.y - size / 2.f;
		final float stickerWidth = size;
		final float stickerHeight = size;

		RectF rectF = new RectF();
		rectF.left = stickerX;
		rectF.top = stickerY;
		rectF.right = stickerX + stickerWidth;
		rectF.bottom = stickerY + stickerHeight;

		canvas.drawBitmap(bitmap, null, rectF, paint);
	}

	/**
	 * Rotates the sticker to the p1-p2 axis and scales it, keeping its aspect ratio, to fit inside
	 * the p1-p2 and p3-p4 lengths times zoom * zoomFactor.
	 */
	private void drawRotatedBitmap(
			Canvas canvas,
			float paintCoordX,
			float paintCoordY,
			float zoom,
			Bitmap bitmap,
			List<PointF> coords)
	{
		PointF p1 = coords.get(1);
        PointF p2 = coords.get(2);
        PointF p3 = coords.get(3);
        PointF p4 = coords.get(4);
        float stickerAngle = 0; // angle of the p1-p2 axis
        float stickerLandscapeRef =  0;
        float stickerPortraitRef =  0;

        // atan gives an angle in (-90, 90), so the axis angle ignores direction; a vertical axis
        // has no slope and gets +90 or -90 from the sign of dy. For example, p1 (0,0) and p2
        // (10,10) give 45.
        if (p2.x - p1.x != 0)
        {
	        stickerAngle = (float)((float)Math.atan((p2.y - p1.y) / (p2.x - p1.x)) * 180.0f / Math.PI); // (-90, 90)
        }
        else if (p2.y - p1.y > 0)
        {
            stickerAngle = 90;
        }
        else
        {
            stickerAngle = -90;
        }

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setFilterBitmap(true);

		PointF paintCoord = new PointF(paintCoordX, paintCoordY);

        // Example: p1-p2 length 50 and p3-p4 length 30 at zoom 2 give 120 and 72; a 200x100 bitmap
        // gets ratio min(0.6, 0.72) = 0.6, so it is drawn 120x60.
        stickerLandscapeRef = (float)(Math.sqrt(Math.pow((p2.x - p1.x), 2) + Math.pow((p2.y - p1.y), 2)) * zoom) * zoomFactor;
        stickerPortraitRef = (float)(Math.sqrt(Math.pow((p4.x - p3.x), 2) + Math.pow((p4.y - p3.y), 2)) * zoom) * zoomFactor;
        float stickerRatio = Math.min(
                stickerLandscapeRef / bitmap.getWidth(),
                stickerPortraitRef / bitmap.getHeight()
             );

        final float stickerWidth = bitmap.getWidth() * stickerRatio;
        final float stickerHeight = bitmap.getHeight() * stickerRatio;

		// save and restore keep the translation and rotation from affecting later stickers and the
		// mask drawn on the same canvas.
		canvas.save();
		canvas.translate(paintCoord.x, paintCoord.y);
		canvas.rotate(stickerAngle);

		RectF rectF = new RectF();
		rectF.left = -stickerWidth / 2;
		rectF.top = -stickerHeight / 2;
		rectF.right = stickerWidth / 2;
		rectF.bottom = stickerHeight / 2;

		canvas.drawBitmap(bitmap, null, rectF, paint);
		canvas.restore();
	}

	/**
	 * Draws the bitmap at its own pixel size, centered on the point, using the caller's Paint.
	 */
	private void drawBitmapAt(
			Canvas canvas,
			Paint paint,
			float paintCoordX,
			float paintCoordY,
			Bitmap bitmap)
	{
		// render at feature coordinates with width of its image

		PointF paintCoord = new PointF(paintCoordX, paintCoordY);

		final float stickerWidth = bitmap.getWidth();
		final float stickerHeight = bitmap.getHeight();
		final float stickerX = paintCoord.x - stickerWidth / 2.f;
		final float stickerY = paintCoord.y - stickerHeight / 2.f;

		RectF rectF = new RectF();
		rectF.left = stickerX;
		rectF.top = stickerY;
		rectF.right = stickerX + stickerWidth;
		rectF.bottom = stickerY + stickerHeight;

		canvas.drawBitmap(bitmap, null, rectF, paint);
	}

	/**
	 * Like drawRotatedBitmap, but the center moves by half the p3-p4 vector, and the ratio uses
	 * max so the sticker covers both lengths instead of fitting inside them.
	 */
	private void drawRotatedBitmapOffset(
			Canvas canvas,
			float paintCoordX,
			float paintCoordY,
			float zoom,
			Bitmap bitmap,
			List<PointF> coords)
	{
		// render bitmap of nose mask, need a different way to modify mask coordinate

		PointF p1 = coords.get(1);
        PointF p2 = coords.get(2);
        PointF p3 = coords.get(3);
        PointF p4 = coords.get(4);
        float stickerAngle = 0; // angle of the p1-p2 axis
        float stickerOffsetHeight = 0; // y of the mask center, shifted by half of p3-p4
        float stickerOffsetWidth = 0; // x of the mask center, shifted by half of p3-p4
        float stickerLandscapeRef =  0;
        float stickerPortraitRef =  0;

        if (p2.x - p1.x != 0)
        {
	        stickerAngle = (float)((float)Math.atan((p2.y - p1.y) / (p2.x - p1.x)) * 180.0f / Math.PI); // (-90, 90)
        }
        else if (p2.y - p1.y > 0)
        {
            stickerAngle = 90;
        }
        else
        {
            stickerAngle = -90;
        }

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setFilterBitmap(true);

		PointF paintCoord = new PointF(paintCoordX, paintCoordY);

        // Example: p3 (0,0) and p4 (0,40) at zoom 1 move the center down by 20 * 1.2 = 24 px.
        stickerOffsetWidth = paintCoord.x + (((p4.x - p3.x) / 2.f) * zoom) * zoomFactor;
        stickerOffsetHeight = paintCoord.y + (((p4.y - p3.y) / 2.f) * zoom) * zoomFactor;
        stickerLandscapeRef = (float)(Math.sqrt(Math.pow((p2.x - p1.x), 2) + Math.pow((p2.y - p1.y), 2)) * zoom) * zoomFactor;
        stickerPortraitRef = (float)(Math.sqrt(Math.pow((p4.x - p3.x), 2) + Math.pow((p4.y - p3.y), 2)) * zoom) * zoomFactor;
        float stickerRatio = Math.max(
                stickerLandscapeRef / bitmap.getWidth(),
                stickerPortraitRef / bitmap.getHeight()
             );

        final float stickerWidth = bitmap.getWidth() * stickerRatio;
        final float stickerHeight = bitmap.getHeight() * stickerRatio;

		canvas.save();
		canvas.translate(stickerOffsetWidth, stickerOffsetHeight);
		canvas.rotate(stickerAngle);

		RectF rectF = new RectF();
		rectF.left = -stickerWidth / 2;
		rectF.top = -stickerHeight / 2;
		rectF.right = stickerWidth / 2;
		rectF.bottom = stickerHeight / 2;

		if (bitmap != null)
			canvas.drawBitmap(bitmap, null, rectF, paint);

		canvas.restore();
	}
}

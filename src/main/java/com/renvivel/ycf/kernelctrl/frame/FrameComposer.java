/*
 * Builds a framed copy of an edited photo and hands it to a BlendCallback. The photo comes either
 * from ViewEngine at full scale with the image's develop setting, or from the edit session's large
 * photo. It is then cropped to the request's ROI (the session path crops it here), rotated to the
 * gesture's orientation and copied into an ARGB bitmap. An ROI result is rescaled to the full
 * image's size. fitWithinLimit and fitCoveringLimit pick the frame size; the nine-patch border,
 * the FrameCtrl watermark bitmap and the text views are then drawn, at the output size or on a
 * separate bitmap that is stretched onto it. The single shared instance holds no state between
 * calls.
 */
package com.renvivel.ycf.kernelctrl.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.ROI;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTextView;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngineListener;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngineResult;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.widgetpool.frameview.FrameCtrl;
import com.pf.common.utility.Log;

import java.util.List;

/**
 * Accessor for frame-related functions.
 */
public final class FrameComposer
{
    /**
     * Supplies the Resources that renderFrame needs to build each NinePatchDrawable.
     */
    private final Globals globals = Globals.getInstance();

    // Getter //////////////////////////////////////////////////////////////////
    private static class InstanceHolder
    {
        /**
         * Built on the first getInstance call, when the JVM initializes this holder class; class
         * initialization runs once, so concurrent first callers share one instance.
         */
        private static final FrameComposer INSTANCE = new FrameComposer();
    }

    public static FrameComposer getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    private FrameComposer()
    {

    }

    /**
     * Stretches frameBitmap over destRect as a nine-patch, using the chunk embedded in the bitmap,
     * so only its stretchable regions grow and the corners keep their pixel size.
     */
    public void renderFrame(Canvas canvas, Rect destRect, android.graphics.Bitmap frameBitmap, int baseFrameWidth)
    {
        Log.debug("FrameComposer", "[renderFrame]");

        byte[] chunk = frameBitmap.getNinePatchChunk();
        NinePatchDrawable patch = new NinePatchDrawable(globals.getResources(), frameBitmap, chunk, new Rect(), null);
        // Filtering smooths the stretched regions instead of duplicating pixels.
        patch.setFilterBitmap(true);
        patch.setBounds(destRect);
        patch.draw(canvas);
    }

    /**
     * Scales the whole source bitmap into destRect with filtering; a null bitmap or null rectangle
     * makes it draw nothing.
     */
    private void drawFilteredBitmap(Canvas canvas, Rect destRect, Bitmap sourceBitmap)
    {
        if (sourceBitmap != null && destRect != null)
        {
            Paint filteredPaint = new Paint();
            filteredPaint.setFilterBitmap(true);
            canvas.drawBitmap(sourceBitmap, null, destRect, filteredPaint);
        }
    }

    /**
     * Each text view paints itself in list order, so later entries cover earlier ones; an empty
     * list draws nothing and a null list throws NullPointerException.
     */
    public void drawTextViews(Canvas canvas, List<CollageTextView> textViews)
    {
        for (CollageTextView textView : textViews)
        {
            textView.getTextPainter().draw(canvas);
        }
    }

    /**
     * Shrinks a size so its longer side is at most the limit, keeping the aspect ratio and
     * rounding the other side down. For example, 3000x2000 with the default limit becomes 1024x682
     * (floor of 1024/3000*2000 = 682.67); sizes already within the limit come back unchanged.
     */
    public static Point fitWithinLimit(int width, int height, Integer outputLimit)
    {
        // A null limit means the default long-side cap of 1024.
        if (outputLimit == null)
            outputLimit = 1024;

        if (Math.max(width, height) > outputLimit)
        {
            if (width > height)
            {
                height = (int) Math.floor((double) outputLimit / width * height);
                width = outputLimit; // landscape
            }
            else
            {
                width = (int) Math.floor((double) outputLimit / height * width);
                height = outputLimit; // portrait or square
            }
        }
        return new Point(width, height);
    }

    /**
     * Enlarges a size so its shorter side reaches the limit, keeping the aspect ratio. For
     * example, 1024x682 with limit 1200 gives height 1200 and width floor(1200/682*1024) = 1801. A
     * null limit returns the size as it is, and a shorter side already at the limit also leaves it
     * unchanged.
     */
    public static Point fitCoveringLimit(int width, int height, Integer outputLimit)
    {
        if (outputLimit == null)
            return new Point(width, height);

        // The limit never drops below 1024, so a small border bitmap still gives a frame at least
        // 1024 on its shorter side.
        if (outputLimit < 1024)
            outputLimit = 1024;
        if (Math.min(width, height) < outputLimit)
        {
            final double expandX = (double) outputLimit / width, expandY = (double) outputLimit / height;
            // The larger factor belongs to the shorter side; that side is set exactly to the limit
            // and the other is scaled by the same factor.
            if (expandX > expandY)
            {
                height = (int) Math.floor(expandX * height);
                width = outputLimit;
            }
            else
            {
                width = (int) Math.floor(expandY * width);
                height = outputLimit;
            }
        }
        return new Point(width, height);
    }

    /**
     * Asks ViewEngine for the developed image and does all composition inside the listener, so the
     * result reaches callback asynchronously: onComplete with a new bitmap, or onCancel and
     * onError as forwarded from ViewEngine or from a failed rotation.
     */
    public void generateBlendedImageAsync(final long displayedImageID, final ImageViewer.Gesture gesture, final ImageLoader.LoadRequest loadRequest, final int frameID, final List<CollageTextView> textViews, final BlendCallback callback)
    {
        Log.debug("FrameComposer", "[generateBlendedImageDataAsync] imageID = " + displayedImageID);
        DevelopSetting curDevelopSetting = DevelopCenter.getInstance().getDevelopSetting(displayedImageID, false);
        Log.debug("FrameComposer", "[generateBlendedImageDataAsync] [getCurrentDevSettingAsync] [onComplete] curDevelopSetting = " + curDevelopSetting.toDebugString());
        final ViewEngine.TaskParams params = new ViewEngine.TaskParams(ViewEngine.TaskRole.ROLE_DEFAULT);

        // With an ROI set, ViewEngine returns only that region, so the output must be rescaled
        // later.
        params.roi = loadRequest.roi;

        ViewEngine.getInstance().requestImage(displayedImageID, 1.0, curDevelopSetting, params, new ViewEngineListener()
        {
            @Override
            public void onComplete(ViewEngineResult viewEngineResult1, Object o)
            {
                ImageBuffer viewEngineImageBuffer = viewEngineResult1.getImageBuffer();
                ImageBuffer resultImageBuffer;
                Bitmap outputBitmap;
                int outputWidth;
                int outputHeight;

                // The border bitmap is fetched before any exit path, so the rotation-failure
                // return and the normal end must both recycle it.
                Bitmap roundFrameMask_Edited = FrameCtrl.getInstance().getFrameBitmap(frameID, FrameCtrl.FrameSourceType.border);
                // A rotated copy is made only for a known, non-zero orientation; otherwise the
                // ViewEngine buffer is used directly.
                if (gesture.orientation != UIImageOrientation.ImageUnknownOrientation && gesture.orientation != UIImageOrientation.ImageRotate0)
                {
                    resultImageBuffer = new ImageBuffer();
                    boolean createBufferStatus = resultImageBuffer.createBufferFromImageBuffer(viewEngineImageBuffer, gesture.orientation);
                    // The ViewEngine buffer is released whether or not the rotated copy succeeded,
                    // since only the copy is used from here on.
                    viewEngineImageBuffer.release(); // release

                    if (!createBufferStatus)
                    {
                        resultImageBuffer.release();
                        roundFrameMask_Edited.recycle();
                        callback.onError("[createBufferFromImageBuffer] failed");
                        return;
                    }
                }
                else
                {
                    resultImageBuffer = viewEngineImageBuffer;
                }
                outputWidth = (int) resultImageBuffer.getWidth();
                outputHeight = (int) resultImageBuffer.getHeight();
                outputBitmap = BitmapUtils2.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                resultImageBuffer.copyToBitmap(outputBitmap);
                // The pixels now live in outputBitmap, so the native buffer (either the rotated
                // copy or the ViewEngine buffer) is released.
                resultImageBuffer.release(); // release

                // The cropped region is scaled so its longer side matches the gesture image size
                // on that axis. For example, a 500x300 crop with gesture.imageWidth 2000 gets
                // ratio 4.0 and becomes 2000x1200.
                if (loadRequest.roi != null)
                {
                    final double scaleRatio;
                    if (outputWidth > outputHeight)
                        scaleRatio = (double) gesture.imageWidth / outputWidth;
                    else
                        scaleRatio = (double) gesture.imageHeight / outputHeight;
                    final int             scaledWidth = (int) Math.round(outputWidth  * scaleRatio),
                                          scaledHeight = (int) Math.round(outputHeight * scaleRatio);
                    final Bitmap scaledFull = BitmapUtils2.createScaledBitmap(outputBitmap, scaledWidth, scaledHeight, true);
                    outputBitmap.recycle();
                    outputBitmap = scaledFull;
                    outputWidth = scaledWidth;
                    outputHeight = scaledHeight;
                }

                // +++ resultBitmap size control
                Point size = fitWithinLimit(outputWidth, outputHeight, null);
                // The frame size is first capped at 1024 on its longer side, then its shorter side
                // is raised to at least the border bitmap's larger dimension (never below 1024);
                // the result can differ from the output in size and in aspect.
                size = fitCoveringLimit(size.x, size.y, Math.max(roundFrameMask_Edited.getWidth(), roundFrameMask_Edited.getHeight()));
                int frameWidth = size.x;
                int frameHeight = size.y;

                // The watermark bitmap is loaded against the frame's rectangle from FrameCtrl, and
                // the same rectangle is where drawFilteredBitmap places it.
                Bitmap holeMask_Edited2 = FrameCtrl.getInstance().loadWatermarkBitmap(frameID, FrameCtrl.getInstance().getFrameRect(frameID));
                // --- resultBitmap size control

                if (frameWidth == outputWidth && frameHeight == outputHeight)
                {
                    // Taken when both fits return exactly the output size, for example a 1024x1024
                    // output with a border no larger than 1024 on either side; everything is drawn
                    // straight onto the photo.
                    Rect destRectangle = new Rect(0, 0, outputWidth, outputHeight);
                    renderFrame(new Canvas(outputBitmap), destRectangle, roundFrameMask_Edited, frameID);

                    drawFilteredBitmap(new Canvas(outputBitmap), FrameCtrl.getInstance().getFrameRect(frameID), holeMask_Edited2);

                    // Text is drawn after the border and watermark, so it sits on top.
                    drawTextViews(new Canvas(outputBitmap), textViews);
                }
                else
                {
                    // draw the frame at its own size, then scale it onto the output
                    Bitmap scaledFrameBitmap = BitmapUtils2.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);

                    // The intermediate bitmap is transparent ARGB_8888 at frameWidth x
                    // frameHeight; the border, watermark and text are laid out in that coordinate
                    // space before stretching.
                    Rect destRectangle = new Rect(0, 0, frameWidth, frameHeight);
                    renderFrame(new Canvas(scaledFrameBitmap), destRectangle, roundFrameMask_Edited, frameID);

                    drawFilteredBitmap(new Canvas(scaledFrameBitmap), FrameCtrl.getInstance().getFrameRect(frameID), holeMask_Edited2);

                    drawTextViews(new Canvas(scaledFrameBitmap), textViews);

                    Paint paint = new Paint();
                    paint.setFilterBitmap(true);

                    // With no source rectangle the whole intermediate bitmap is stretched over the
                    // full output, so its aspect follows the output; the default Paint mode blends
                    // it over the photo, and transparent areas leave the photo visible.
                    new Canvas(outputBitmap).drawBitmap(
                            scaledFrameBitmap,
                            null, // src
                            new Rect(0, 0, outputWidth, outputHeight), // dst
                            paint);

                    scaledFrameBitmap.recycle();
                }
                // Recycled on both branches once drawing is done; outputBitmap itself passes to
                // the callback, which then owns it.
                roundFrameMask_Edited.recycle();

                callback.onComplete(outputBitmap);
            }

            @Override
            public void onCancel(ViewEngine.TaskCancelType taskCancelType, String s, Object o)
            {
                callback.onCancel();
            }

            @Override
            public void onError(String s, Object o)
            {
                callback.onError(s);
            }
        });
    }

    /**
     * Same composition as generateBlendedImageAsync, but it runs synchronously on the caller's
     * thread and reads the session's large photo, so onCancel is never called here.
     */
    public void generateBlendedImageFromSession(final long displayedImageID, final ImageViewer.Gesture gesture, final ImageLoader.LoadRequest loadRequest, final int frameID, final List<CollageTextView> textViews, final BlendCallback callback)
    {
        Log.debug("FrameComposer", "[generateBlendedImageDataAsync] imageID = " + displayedImageID);
        final DevelopSetting curDevelopSetting =  DevelopCenter.getInstance().getDevelopSetting(displayedImageID, false);
        Log.debug("FrameComposer", "[generateBlendedImageDataAsync] [getCurrentDevSettingAsync] [onComplete] curDevelopSetting = " + curDevelopSetting.toDebugString());

        final ViewEngine.TaskParams params = new ViewEngine.TaskParams(ViewEngine.TaskRole.ROLE_DEFAULT);
        params.roi = loadRequest.roi;

        // The image state must be an EditSession; any other type throws ClassCastException before
        // the callback is reached.
        ImageBuffer imageBuffer = ((EditSession) StatusManager.getInstance().getImageState(displayedImageID)).getSessionManager().getLargePhoto();

        if (imageBuffer == null || imageBuffer.getData() == null) {
            callback.onError("get large photo from session manager failed!");
            return;
        }

        int sessionWidth = (int) imageBuffer.getWidth();
        int sessionHeight = (int) imageBuffer.getHeight();

        // The factors map gesture-space coordinates onto the session buffer. For example, gesture
        // width 2000 over session width 4000 gives xScale 0.5, so an ROI left of 100 becomes 200.
        float xScale = (float)gesture.imageWidth / sessionWidth;
        float yScale = (float)gesture.imageHeight / sessionHeight;

        ImageBuffer inputBuffer = imageBuffer;

        if (loadRequest.roi != null) {
            ROI reSizeROI = new ROI(loadRequest.roi);

            // Dividing by the factor converts each ROI edge and extent into session pixels; the
            // int casts truncate toward zero.
            reSizeROI.setLeft((int) (reSizeROI.getLeft() / xScale));
            reSizeROI.setTop((int) (reSizeROI.getTop() / yScale));
            reSizeROI.setWidth((int) (reSizeROI.getWidth() / xScale));
            reSizeROI.setHeight((int) (reSizeROI.getHeight() / yScale));

            // The crop is a new buffer, so later steps must release it but never the session's own
            // buffer.
            inputBuffer = new ImageBuffer();
            inputBuffer.name = "roi_image";
            inputBuffer.createBufferFromRegion(imageBuffer, reSizeROI.toNativeRect());
        }

        Bitmap roundFrameMask_Edited = FrameCtrl.getInstance().getFrameBitmap(frameID, FrameCtrl.FrameSourceType.border);
        ImageBuffer resultImageBuffer;
        Bitmap outputBitmap;
        int outputWidth;
        int outputHeight;

        if (gesture.orientation != UIImageOrientation.ImageUnknownOrientation && gesture.orientation != UIImageOrientation.ImageRotate0)
        {
            resultImageBuffer = new ImageBuffer();
            boolean createBufferStatus = resultImageBuffer.createBufferFromImageBuffer(inputBuffer, gesture.orientation);
            // The crop is released once rotated, but imageBuffer is left alone because the session
            // still owns it.
            if (inputBuffer != imageBuffer) inputBuffer.release(); // release
            // On failure only the new rotation buffer and the border bitmap are freed; the session
            // buffer stays intact.
            if (!createBufferStatus)
            {
                resultImageBuffer.release();
                roundFrameMask_Edited.recycle();
                callback.onError("[createBufferFromImageBuffer] failed");
                return;
            }
        }
        else
        {
            resultImageBuffer = inputBuffer;
        }

        outputWidth = (int) resultImageBuffer.getWidth();
        outputHeight = (int) resultImageBuffer.getHeight();
        outputBitmap = BitmapUtils2.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        resultImageBuffer.copyToBitmap(outputBitmap);
        // the session's own buffer stays alive
        if (resultImageBuffer != imageBuffer) resultImageBuffer.release(); // release

        // The crop is scaled so its longer side matches the session image on that axis. For
        // example, a 1000x600 crop of a 4000-wide session gets ratio 4.0 and becomes 4000x2400.
        if (loadRequest.roi != null)
        {

            final double scaleRatio;
            if (outputWidth > outputHeight)
                scaleRatio = (double) sessionWidth / outputWidth;
            else
                scaleRatio = (double) sessionHeight / outputHeight;
            final int             scaledWidth = (int) Math.round(outputWidth  * scaleRatio),
                                  scaledHeight = (int) Math.round(outputHeight * scaleRatio);
            final Bitmap scaledFull = BitmapUtils2.createScaledBitmap(outputBitmap, scaledWidth, scaledHeight, true);
            outputBitmap.recycle();
            outputBitmap = scaledFull;
            outputWidth = scaledWidth;
            outputHeight = scaledHeight;
        }
        // +++ resultBitmap size control
        Point size = fitWithinLimit(outputWidth, outputHeight, null);
        // This uses the same two-step sizing as the async path, with the border bitmap's larger
        // dimension as the covering limit.
        size = fitCoveringLimit(size.x, size.y, Math.max(roundFrameMask_Edited.getWidth(), roundFrameMask_Edited.getHeight()));
        int frameWidth = size.x;
        int frameHeight = size.y;

        Bitmap holeMask_Edited2 = FrameCtrl.getInstance().loadWatermarkBitmap(frameID, FrameCtrl.getInstance().getFrameRect(frameID));
        // --- resultBitmap size control

        if (frameWidth == outputWidth && frameHeight == outputHeight)
        {
            Rect destRectangle = new Rect(0, 0, outputWidth, outputHeight);
            renderFrame(new Canvas(outputBitmap), destRectangle, roundFrameMask_Edited, frameID);

            drawFilteredBitmap(new Canvas(outputBitmap), FrameCtrl.getInstance().getFrameRect(frameID), holeMask_Edited2);

            drawTextViews(new Canvas(outputBitmap), textViews);
        }
        else
        {
            // draw the frame at its own size, then scale it onto the output
            Bitmap scaledFrameBitmap = BitmapUtils2.createBitmap(frameWidth, frameHeight, roundFrameMask_Edited.getConfig());

            // Unlike the async path, the intermediate bitmap here takes the border bitmap's config
            // rather than ARGB_8888.
            Rect destRectangle = new Rect(0, 0, frameWidth, frameHeight);
            renderFrame(new Canvas(scaledFrameBitmap), destRectangle, roundFrameMask_Edited, frameID);

            drawFilteredBitmap(new Canvas(scaledFrameBitmap), FrameCtrl.getInstance().getFrameRect(frameID), holeMask_Edited2);

            drawTextViews(new Canvas(scaledFrameBitmap), textViews);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            new Canvas(outputBitmap).drawBitmap(
                    scaledFrameBitmap,
                    null, // src
                    new Rect(0, 0, outputWidth, outputHeight), // dst
                    paint);
            scaledFrameBitmap.recycle();
        }
        roundFrameMask_Edited.recycle();

        // The caller receives and owns outputBitmap; the session buffer is left unchanged.
        callback.onComplete(outputBitmap);
    }

    /**
     * Receives the result of either generate method; onComplete hands over a bitmap that the
     * receiver must manage.
     */
    public interface BlendCallback
    {
        void onComplete(Bitmap resultBitmap);

        void onCancel();

        void onError(String errorMsg);
    }
}

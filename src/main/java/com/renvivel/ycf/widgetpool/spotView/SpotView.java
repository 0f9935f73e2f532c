/*
 * Shows a tinted copy of the photo as an overlay while spot detection runs, and reports through a
 * callback once preparation ends. onCreateView adds a full-size view that swallows touches and,
 * when page settings exist, starts a background task. That task fetches an image buffer from the
 * view engine, redraws it upright for the page orientation and hands the bitmap to the UI thread.
 * onDraw places the bitmap over the photo using the viewer's bounds and reveals only the top
 * fraction set by setScale. onDestroyView cancels the task and recycles the bitmap.
 */
package com.renvivel.ycf.widgetpool.spotView;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.ROI;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer.ViewerBounds;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener.PreviewState;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.pf.common.utility.Log;

/**
 * Fragment that draws the spot detection overlay over the current photo.
 */
public class SpotView extends Fragment{

    private ViewEngine viewEngine;
    private ColorFilter colorFilter;
    private SpotPreviewView previewView;

    private Bitmap displayBitmap;
    /**
     * Fraction of the overlay height onDraw reveals; it stays 0, so nothing is visible, until
     * setScale is called.
     */
    private float scale;

    private PreviewState viewInfo;
    private SpotCallback callback;

    /**
     * Current detection task; renderDisplayBitmap compares against it so that a result from a
     * cancelled or replaced task is dropped.
     */
    private AsyncTask<Void, Integer, Boolean> detectTask = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        previewView = new SpotPreviewView(inflater.getContext());
        previewView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        initEngineAndInfo();
        attachTouchListener();

        // Without page settings there is nothing to render, so no task starts and the callback is
        // never called.
        if (viewInfo != null) {
            detectTask = new SpotDetectTask();
            detectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
        return previewView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        detachTouchListener();
        releaseDetection();
    }

    private void initEngineAndInfo() {
        // Get engine and view info
        viewEngine = ViewEngine.getInstance();
        // The host activity must be EditViewActivity, or this cast throws.
        viewInfo = ((EditViewActivity)getActivity()).getPageSettings();
        // Multiplying by black and adding the colour turns every pixel into that colour while
        // keeping alpha, so the photo shows as a flat silhouette in the detecting colour.
        colorFilter = new LightingColorFilter(Color.BLACK, Globals.getColorCompat(R.color.spot_detect_detecting));
    }

    private void attachTouchListener() {
        // Touch event
        previewView.setOnTouchListener(blockTouchListener);

    }

    /**
     * cancel(true) interrupts the task and stops onPostExecute from running, so a cancelled run
     * never calls the callback. Clearing the field makes a pending UI-thread handoff see the
     * mismatch and recycle its bitmap.
     */
    private void releaseDetection() {

        if (detectTask != null) {
            detectTask.cancel(true);
            detectTask = null;
        }

        if (displayBitmap != null) {
            displayBitmap.recycle();
            displayBitmap = null;
        }
    }

    private void detachTouchListener() {
        previewView.setOnTouchListener(null);
    }

    /**
     * Can be called off the UI thread because the redraw is posted to the view; e.g. 0.5 reveals
     * the top half of the overlay.
     */
    public void setScale(float scale) {
        this.scale = scale;
        previewView.post(new Runnable() {
            @Override
            public void run() {
                previewView.invalidate();
            }
        });
    }

    public float getScale() {
        return scale;
    }

    /**
     * Switches to the detected colour; invalidate is called directly here, so this must run on the
     * UI thread.
     */
    public void showDetectedState() {
        colorFilter = new LightingColorFilter(Color.BLACK, Globals.getColorCompat(R.color.spot_detect_detected));
        previewView.invalidate();
    }

    public void setCallback(SpotCallback callback) {
        this.callback = callback;
    }

    /**
     * Consumes every event so touches on the overlay go no further while it is shown.
     */
    private View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Runs on the detection thread. The buffer is copied into a bitmap and released, then drawn
     * into a new bitmap with the page orientation applied, which becomes displayBitmap on the UI
     * thread.
     */
    private void renderDisplayBitmap(ImageBuffer imageBufferWrapper) {
        if (imageBufferWrapper == null || viewInfo == null) {
            Log.warn("BC_LOG", "Invalid parameter");
        } else {
            // The bitmap is sized from the buffer, and the buffer is released right after copying,
            // before any of the drawing below.
            Bitmap bitmap = BitmapUtils2.createBitmap((int)imageBufferWrapper.getWidth(), (int)imageBufferWrapper.getHeight(), Bitmap.Config.ARGB_8888);
            imageBufferWrapper.copyToBitmap(bitmap);
            imageBufferWrapper.release();

            if (bitmap != null) {
                int bitmapWidth = bitmap.getWidth();
                int bitmapHeight = bitmap.getHeight();

                // Apply the image orientation when drawing the buffer
                int degree = 0;
                int xSign = 1;
                int ySign = 1;
                boolean swapDimension = false;
                // Rotations by 90 or 270 swap width and height, and their flipped variants mirror
                // the y axis. Otherwise 180 rotates and the plain flips mirror x or y; any other
                // orientation keeps degree 0 and signs 1.
                if (viewInfo.orientation == UIImageOrientation.ImageRotate90 || viewInfo.orientation == UIImageOrientation.ImageRotate270 ||
                        viewInfo.orientation == UIImageOrientation.ImageRotate90AndFlipHorizontal || viewInfo.orientation == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
                    degree = viewInfo.orientation == UIImageOrientation.ImageRotate90 || viewInfo.orientation == UIImageOrientation.ImageRotate90AndFlipHorizontal ? 90 : 270;
                    swapDimension = true;

                    if (viewInfo.orientation == UIImageOrientation.ImageRotate90AndFlipHorizontal || viewInfo.orientation == UIImageOrientation.ImageRotate270AndFlipHorizontal) {
                        ySign = -1;
                    }

                } else {
                    if (viewInfo.orientation == UIImageOrientation.ImageRotate180) {
                        degree = 180;
                    }

                    if (viewInfo.orientation == UIImageOrientation.ImageFlipHorizontal) {
                        xSign = -1;
                    }

                    if (viewInfo.orientation == UIImageOrientation.ImageFlipVertical) {
                        ySign = -1;
                    }
                }

                int displayWidth = swapDimension ? bitmapHeight : bitmapWidth;
                int displayHeight = swapDimension ? bitmapWidth : bitmapHeight;

                final Bitmap rendered = BitmapUtils2.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rendered);
                canvas.save();
                // Draws around the centre: the origin moves to the output centre and is rotated
                // and mirrored there, and the matrix shifts the source by half its size so its
                // centre lands on that origin. E.g. a 400x300 buffer with ImageRotate90 gives a
                // 300x400 output, origin (150,200), source offset (-200,-150). Integer halving
                // drops half a pixel for odd sizes.
                canvas.translate(displayWidth / 2, displayHeight / 2);
                canvas.rotate(degree);
                canvas.scale(xSign, ySign);
                Matrix matrix = new Matrix();
                int left = -bitmapWidth;
                int top = -bitmapHeight;
                matrix.postTranslate(left / 2, top / 2);

                canvas.drawBitmap(bitmap, matrix, null);
                canvas.restore();

                // Captured so the UI thread can check that this is still the current, uncancelled
                // task; otherwise the new bitmap is recycled instead of kept.
                final AsyncTask<Void, Integer, Boolean> task = detectTask;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (task != null && task == detectTask && !task.isCancelled()) {
                            displayBitmap = rendered;
                        } else {
                            rendered.recycle();
                        }
                    }
                });
            }
        }
    }

    private ImageBuffer fetchImageBuffer() {

        if (viewInfo == null) {
            Log.warn("BC_LOG","can't get viewer info");
            return null;
        }

        ImageBuffer imageBufferWrapper = null;

        ViewerBounds maxBounds = viewInfo.maxBounds;
        // True when the viewer's max bounds differ from the zoomed size by more than 2 pixels in
        // either direction; only then is a region requested.
        boolean scaleChanged = maxBounds != null &&
                (Math.abs(maxBounds.getWidth() - viewInfo.zoomX) > 2 || Math.abs(maxBounds.getHeight() - viewInfo.zoomY) > 2);
        // The smaller of the two axis ratios is used so the buffer fits both zoomed dimensions.
        float zoomScale = Math.min(viewInfo.zoomX / viewInfo.width, viewInfo.zoomY / viewInfo.height);
        ROI region = null;

        // Bounds are divided by zoomScale and floored to map them back to image pixels, e.g. with
        // zoomScale 0.25 a left of 100 becomes 400. Otherwise the region stays null and the engine
        // is called with no region.
        if (maxBounds != null && scaleChanged) {
            region = new ROI(0, 0, 0, 0, maxBounds.getImageId());
            region.setLeft((int) Math.floor(maxBounds.left / zoomScale));
            region.setTop((int) Math.floor(maxBounds.top / zoomScale));
            region.setWidth((int) Math.floor(maxBounds.getWidth() / zoomScale));
            region.setHeight((int) Math.floor(maxBounds.getHeight() / zoomScale));
        }

        imageBufferWrapper = viewEngine.getImageBuffer(null, zoomScale, region);
        return imageBufferWrapper;
    }

    private class SpotPreviewView extends View {

        private Paint paint = new Paint();
        private RectF bounds = new RectF();
        private Rect srcRect = new Rect();

        public SpotPreviewView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn until both the bitmap and the page settings exist.
            if (displayBitmap == null) {
                Log.warn("BC_LOG","The display bitmap is null");
                return;
            }

            if (viewInfo == null) {
                Log.warn("BC_LOG","The view info is null");
                return;
            }

            int screenWidth = getWidth();
            int screenHeight = getHeight();

            float[] values = new float[9];
            viewInfo.transform.getValues(values);
            // The x scale of the viewer transform stands for both axes.
            float scale = values[Matrix.MSCALE_X];
            float widthScaled = viewInfo.previewWidth * scale;
            float heightScaled = scale * viewInfo.previewHeight;

            float left;
            float top;
            float width;
            float height;
            ViewerBounds viewBounds = viewInfo.minBounds;
            // With no min bounds the overlay covers the whole scaled preview, centred on the view.
            if (viewBounds == null) {
                left = -widthScaled / 2.0f;
                top = -heightScaled / 2.0f;
                width = widthScaled;
                height = heightScaled;

            } else {

                // X
                if (widthScaled > screenWidth && viewBounds.getWidth() < screenWidth) {
                    left = viewBounds.left > 0 ? -screenWidth / 2 : -screenWidth / 2 + (screenWidth - viewBounds.getWidth());
                } else {
                    left = -viewBounds.getWidth() / 2.0f;
                }

                // Y
                if (heightScaled > screenHeight && viewBounds.getHeight() < screenHeight) {
                    top = viewBounds.top > 0 ? -screenHeight / 2 : -screenHeight / 2 + (screenHeight - viewBounds.getHeight());
                } else {
                    top = -viewBounds.getHeight() / 2.0f;
                }

                width = viewBounds.getWidth();
                height = viewBounds.getHeight();
            }

            // The coordinates above are relative to the view centre, hence this translate before
            // drawing.
            canvas.translate(screenWidth / 2.0f, screenHeight / 2.0f);
            paint.setColorFilter(colorFilter);
            paint.setFilterBitmap(true);

            // Scale trims destination and source height by the same factor, so the visible part
            // shows the image's top portion without stretching; e.g. scale 0.5 on a
            // 1000-pixel-high bitmap draws source rows 0 to 500 into the top half of the bounds.
            float scaledDestHeight = height * getScale();
            bounds.left = left;
            bounds.top = top;
            bounds.right =  width + left;
            bounds.bottom = scaledDestHeight + top;

            srcRect.left = 0;
            srcRect.top = 0;
            srcRect.right = displayBitmap.getWidth();
            srcRect.bottom = (int)(displayBitmap.getHeight() * getScale());

            canvas.drawBitmap(displayBitmap, srcRect, bounds, paint);
        }
    }

    /**
     * Receives the outcome of the detection task on the UI thread.
     */
    public interface SpotCallback {
        void onDetected();
        void onNotDetected();
    }

    private class SpotDetectTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return detect(params);
        }

        @Override
        protected void onPostExecute(Boolean bRes) {
            notifyResult(bRes);
        }

        /**
         * Returns true once rendering returns without throwing; a null buffer or any exception
         * gives false.
         */
        protected Boolean detect(Void... params) {

            ImageBuffer imageBufferWrapper = fetchImageBuffer();
            if (imageBufferWrapper != null) {
                try {
                    renderDisplayBitmap(imageBufferWrapper);
                    return true;
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.warn("BC_LOG","get ImageBufferWrapper null");
            }

            return false;
        }

        /**
         * Runs on the UI thread from onPostExecute; with no callback set, the result is dropped.
         */
        protected void notifyResult(Boolean result) {
            if (callback != null) {
                if (result) {
                    callback.onDetected();
                } else {
                    callback.onNotDetected();
                }
            }
        }
    }
}

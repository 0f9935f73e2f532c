/*
 * Paints a frame's border and watermark onto a sibling TextureView that sits over the pan-zoom
 * image, and builds the frame's text items as on-screen preview views plus matching export views.
 * The frame rules are applied twice: once scaled to the layout's pixels for preview, and once in
 * frame pixels for export. onGestureLoaded finds and hides the border view when the viewer's size
 * changes, and drawFrame then paints into it, fades it in and fills the two text lists.
 * getExportCollageTextViews pairs the two lists by index, and clearTextViews empties both so that
 * the next drawFrame rebuilds them. Detected face rects and landmarks can also be mapped from the
 * current gesture's matrix into image pixels.
 */
package com.renvivel.ycf.widgetpool.frameview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.torletro.youcammakeup.jniproxy.FaceEar;
import com.torletro.youcammakeup.jniproxy.FaceEye;
import com.torletro.youcammakeup.jniproxy.FaceFeatures;
import com.torletro.youcammakeup.jniproxy.FaceRect;
import com.torletro.youcammakeup.jniproxy.FeatureDozen;
import com.torletro.youcammakeup.jniproxy.FeatureDuo;
import com.torletro.youcammakeup.jniproxy.FeatureQuad;
import com.torletro.youcammakeup.jniproxy.FeatureQuadLips;
import com.torletro.youcammakeup.jniproxy.FeatureSingle;
import com.torletro.youcammakeup.jniproxy.FeatureTriple;
import com.torletro.youcammakeup.jniproxy.VenusPoint;
import com.google.common.collect.ImmutableList;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageDateHighlightView;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageDatePickerCtrl;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTextPainter;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTextView;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.SessionListener;
import com.renvivel.ycf.kernelctrl.frame.FrameComposer;
import com.renvivel.ycf.kernelctrl.frame.FrameInfo;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.PanZoomViewer;
import com.renvivel.ycf.textbubble.utility.TypefaceUtils;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.venus.VenusHelper;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Both session callbacks do nothing. The viewer's own state is the cached border view, the current
 * frame id and the two parallel text view lists.
 */
public class FrameViewer extends PanZoomViewer implements SessionListener {
    private Context appContext;
    /**
     * Stays null until updateBorderView finds it in the parent layout. Until then drawFrame only
     * records the frame id, and clearTextViews removes no views.
     */
    private TextureView frameBorderView = null;
    /**
     * The last id passed to drawFrame. drawFrame stores it before any early return, so redraw can
     * repaint later with the same frame, and drawBorder and drawFrameElements read it instead of
     * taking a parameter.
     */
    private Integer frameId;
    private Animation zoomOutAnimation = null;
    /**
     * Preview views, each added to the border view's parent. Entry i is created in the same loop
     * step as entry i of exportTextViews, and getExportCollageTextViews relies on that pairing.
     */
    private final List<CollageTextView> textViews = new ArrayList<>();
    /**
     * Export views are never attached to a layout. Their painters hold positions and sizes in
     * frame pixels, not view pixels.
     */
    private final List<CollageTextView> exportTextViews = new ArrayList<>();

    /**
     * One control shared by all datetime painters and text views. Its date is read when the
     * painters are built, and drawFrame starts its highlight.
     */
    private CollageDatePickerCtrl datePickerCtrl;

    public FrameViewer(Context context) {
        super(context);
        // In edit mode init is skipped, so appContext, zoomOutAnimation and datePickerCtrl all
        // stay null.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public FrameViewer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public FrameViewer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    @Override
    public void onSessionChanged(UUID id) {
    }

    @Override
    public void onReset() {
    }

    public UUID getViewID() {
        return null;
    }

    /**
     * @return The current behavior.
     */
    public UUID getCurrentBehavior() {
        // Always throws; this viewer has no behavior to report.
        throw new UnsupportedOperationException("Unsupported Method. It should never be called for FrameViewer.");
    }

    /**
     * The preview views are removed only when the border view is cached, but both lists are
     * cleared in every case. Because drawFrame builds text views only while textViews is empty,
     * calling this before switching frames is what makes the new frame's text appear.
     */
    public void clearTextViews() {
        if (frameBorderView != null) {
            for (CollageTextView textView : textViews) {
                ViewParent viewParent = frameBorderView.getParent();
                if (viewParent instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup) viewParent;
                    parentView.removeView(textView);
                }
            }
        }
        textViews.clear();
        exportTextViews.clear();
    }

    public void redraw() {
        drawFrame(frameId);
    }

    /**
     * Records the id and then, if the border view is cached and its canvas can be locked, clears
     * the canvas, draws the border and watermark, and posts the result. It then starts the zoom
     * animation, builds the text views once, and adds a highlight overlay whose rects are filled
     * in after a delay.
     */
    public void drawFrame(Integer frameId) {
        this.frameId = frameId;

        if (frameBorderView == null) {
            return;
        }

        // updateBorderView leaves the view at alpha 0, so it stays invisible until the first draw
        // here.
        frameBorderView.setAlpha(1);

        // TextureView returns null while its surface is not available. In that case this call
        // draws nothing, builds no text views and adds no highlight view.
        Canvas canvas = frameBorderView.lockCanvas();
        if (canvas != null) {
            // Clear the canvas.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            try {
                // The watermark is drawn after the border so it lands on top.
                drawBorder(currentGesture, canvas);
                drawFrameElements(currentGesture, canvas);
            } catch (OutOfMemoryError e) {
                Toast.makeText(getContext(), R.string.CAF_Message_Info_Out_Of_Memory, Toast.LENGTH_LONG).show();
                return;
            } finally {
                frameBorderView.unlockCanvasAndPost(canvas);
            }

            frameBorderView.startAnimation(zoomOutAnimation);

            FrameCtrl.FrameData frameData = FrameCtrl.getInstance().getFrame(this.frameId);
            if (frameData != null) {
                // Text views are built only on the first draw after a clear. A redraw keeps the
                // existing views and their positions.
                if (textViews.isEmpty()) {
                    FrameInfo frameInfo = frameData.getLayoutInfo();
                    // The highlight plays whether or not the frame has any text items.
                    datePickerCtrl.playHighlight();
                    if (frameInfo.textItems != null && !frameInfo.textItems.isEmpty()) {
                        // create text view array
                        for (FrameInfo.LayoutItem item : frameInfo.textItems) {
                            if (item instanceof FrameInfo.TextItem) {
                                FrameInfo.TextItem textItem = (FrameInfo.TextItem) item;
								// The border bitmap is fetched again for each text item, only to
								// read its size. If it is missing, the method returns at once:
								// items already added stay in place and no highlight view is
								// added.
								Bitmap bmp = FrameCtrl.getInstance().getFrameBitmap(frameId, FrameCtrl.FrameSourceType.border);
								if (bmp == null) {
                                    Toast.makeText(getContext(), R.string.CAF_Message_Info_File_Not_Exist, Toast.LENGTH_LONG).show();
									return;
								}

								// The same output size is derived in drawBorder and
								// drawFrameElements. It comes from the gesture's image size and
								// the longer side of the border bitmap, so all three methods place
								// items on the same grid.
								Point finalSize = FrameComposer.fitWithinLimit(currentGesture.imageWidth, currentGesture.imageHeight, null);
								finalSize = FrameComposer.fitCoveringLimit(finalSize.x, finalSize.y, Math.max(bmp.getWidth(), bmp.getHeight()));
								int displayWidth = finalSize.x;
								int displayHeight = finalSize.y;

								FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameBorderView.getLayoutParams();
								// A region that starts past the cap inset is shifted by
								// displaySize minus 1024, and one at or before the inset is not.
								// Example: displayWidth 1600 gives coveredWidth 576, so region.x
								// 900 with capInsetLeft 200 becomes 1476 frame pixels, while
								// region.x 100 stays 100.
								int coveredWidth = displayWidth - 1024;
								int coveredHeight = displayHeight - 1024;
								// The ratio converts frame pixels to the border view's layout
								// pixels. Example: a layout width of 800 over displayWidth 1600
								// gives 0.5, so the shifted x of 1476 becomes 738 and the
								// unshifted 100 becomes 50.
								double displaySizeRatioWidth = (double) layoutParams.width / displayWidth;
								double displaySizeRatioHeight = (double) layoutParams.height / displayHeight;

                                CollageTextPainter previewPaint = new CollageTextPainter(this.appContext);
                                // The type is matched ignoring case. A type other than datetime or
                                // normal leaves the painter unset, but its preview and export
                                // views are still created and added. SimpleDateFormat throws
                                // IllegalArgumentException for an invalid pattern.
                                if (textItem.type.equalsIgnoreCase("datetime")) {
                                    Format sdf =
                                            new SimpleDateFormat(textItem.format, Locale.US);
                                    // The initial text is the current time in this format. The
                                    // painter also gets the formatter and the picker's date.
                                    String date = sdf.format(new Date());

                                    int x, y;
                                    if (item.region.x > frameInfo.capInsetLeft) {
                                        x = (int) ((item.region.x + coveredWidth) * displaySizeRatioWidth);
                                    } else {
                                        x = (int) (item.region.x * displaySizeRatioWidth);
                                    }
                                    if (item.region.y > frameInfo.capInsetTop) {
                                        y = (int) ((item.region.y + coveredHeight)* displaySizeRatioHeight);
                                    } else {
                                        y = (int) (item.region.y * displaySizeRatioHeight);
                                    }

                                    previewPaint.setPosition(x, y);
                                    // The text size is scaled by the width ratio only. Example:
                                    // size 40 with ratio 0.5 gives 20.
                                    previewPaint.setTextSize((int) Math.round(textItem.size * displaySizeRatioWidth));
                                    previewPaint.setText(date);
                                    previewPaint.setDateFormat(sdf);
                                    previewPaint.setAlignment(textItem.align);
                                    previewPaint.setSize((int) (item.region.width * displaySizeRatioWidth), (int) (item.region.height * displaySizeRatioHeight));
                                    previewPaint.setTextColor(textItem.color);
                                    Typeface typeface = TypefaceUtils.getTypeface(textItem.fontFamily);
                                    // The family typeface is combined with the bold or italic bits
                                    // parsed from the style string.
                                    previewPaint.setTypeface(Typeface.create(typeface, parseTextStyle(textItem.fontStyle)));
                                    previewPaint.setDate(datePickerCtrl.getDate());
                                }
                                else if (textItem.type.equalsIgnoreCase("normal")) {

                                    int x, y;
                                    if (item.region.x > frameInfo.capInsetLeft) {
                                        x = (int) ((item.region.x + coveredWidth) * displaySizeRatioWidth);
                                    } else {
                                        x = (int) (item.region.x * displaySizeRatioWidth);
                                    }
                                    if (item.region.y > frameInfo.capInsetTop) {
                                        y = (int) ((item.region.y + coveredHeight)* displaySizeRatioHeight);
                                    } else {
                                        y = (int) (item.region.y * displaySizeRatioHeight);
                                    }

                                    previewPaint.setPosition(x, y);
                                    previewPaint.setTextSize((int) Math.round(textItem.size * displaySizeRatioWidth));
                                    previewPaint.setText(textItem.content);
                                    previewPaint.setAlignment(textItem.align);
                                    previewPaint.setSize((int)(item.region.width * displaySizeRatioWidth), (int)(item.region.height * displaySizeRatioHeight));
                                    previewPaint.setTextColor(textItem.color);
                                    Typeface typeface = TypefaceUtils.getTypeface(textItem.fontFamily);
                                    previewPaint.setTypeface(Typeface.create(typeface, parseTextStyle(textItem.fontStyle)));
                                }

                                // The export painter applies the same cap-inset shift but no
                                // ratio, so its position, size and text size stay in frame pixels.
                                // Example: region.x 900 is exported as 1476.
                                CollageTextPainter exportPaint = new CollageTextPainter(this.appContext);
                                if (textItem.type.equalsIgnoreCase("datetime")) {
                                    Format sdf =
                                            new SimpleDateFormat(textItem.format, Locale.US);
                                    String date = sdf.format(new Date());

                                    int x, y;
                                    if (item.region.x > frameInfo.capInsetLeft) {
                                        x = item.region.x + coveredWidth;
                                    } else {
                                        x = item.region.x;
                                    }
                                    if (item.region.y > frameInfo.capInsetTop) {
                                        y = item.region.y + coveredHeight;
                                    } else {
                                        y = item.region.y;
                                    }

                                    exportPaint.setPosition(x, y);
                                    // The raw size is used, unlike the preview's scaled size.
                                    exportPaint.setTextSize(textItem.size);
                                    exportPaint.setText(date);
                                    exportPaint.setDateFormat(sdf);
                                    exportPaint.setAlignment(textItem.align);
                                    exportPaint.setSize(item.region.width, item.region.height);
                                    exportPaint.setTextColor(textItem.color);
                                    Typeface typeface = TypefaceUtils.getTypeface(textItem.fontFamily);
                                    exportPaint.setTypeface(Typeface.create(typeface, parseTextStyle(textItem.fontStyle)));
                                    exportPaint.setDate(datePickerCtrl.getDate());
                                }
                                else if (textItem.type.equalsIgnoreCase("normal")) {
                                    int x, y;
                                    if (item.region.x > frameInfo.capInsetLeft) {
                                        x = item.region.x + coveredWidth;
                                    } else {
                                        x = item.region.x;
                                    }
                                    if (item.region.y > frameInfo.capInsetTop) {
                                        y = item.region.y + coveredHeight;
                                    } else {
                                        y = item.region.y;
                                    }

                                    exportPaint.setPosition(x, y);
                                    exportPaint.setTextSize(textItem.size);
                                    exportPaint.setText(textItem.content);
                                    exportPaint.setAlignment(textItem.align);
                                    exportPaint.setSize(item.region.width, item.region.height);
                                    exportPaint.setTextColor(textItem.color);
                                    Typeface typeface = TypefaceUtils.getTypeface(textItem.fontFamily);
                                    exportPaint.setTypeface(Typeface.create(typeface, parseTextStyle(textItem.fontStyle)));
                                }

                                // generate preview view
                                CollageTextView previewView = new CollageTextView(this.appContext);
                                // The view is tagged with its layout item and given the same
                                // LayoutParams instance as the border view, so it covers the same
                                // area.
                                previewView.setTextPainter(previewPaint);
                                previewView.setTag(item);
                                previewView.setLayoutParams(layoutParams);
                                previewView.setCollageDatePickerCtrl(datePickerCtrl);
                                if (!textViews.contains(previewView)) {
                                    ((ViewGroup)frameBorderView.getParent()).addView(previewView);
                                    textViews.add(previewView);
                                }

                                // generate export view
                                CollageTextView exportView = new CollageTextView(this.appContext);
                                // The export view gets the same tag, layout params and date
                                // control as the preview view, but it is kept only in the list.
                                exportView.setTextPainter(exportPaint);
                                exportView.setTag(item);
                                exportView.setLayoutParams(layoutParams);
                                exportView.setCollageDatePickerCtrl(datePickerCtrl);
                                if (!exportTextViews.contains(exportView)) {
                                    exportTextViews.add(exportView);
                                }

                            }
                        }
                    }
                }
            }
            // Every draw that reaches this point adds a new highlight view over the border view,
            // including draws that build no text views.
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameBorderView.getLayoutParams();
            final CollageDateHighlightView highlightView = new CollageDateHighlightView(this.appContext);
            highlightView.setLayoutParams(layoutParams);
            ((ViewGroup)frameBorderView.getParent()).addView(highlightView);
            // The Handler posts to the calling thread's looper. After 300 ms the runnable reads
            // textViews as they are at that moment, adds each painter's text rect to the overlay,
            // and plays it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (CollageTextView textView : textViews) {
                        highlightView.addRect(textView.getTextPainter().getTextRect());
                    }
                    highlightView.playHighlight();
                }
            }, 300);
        }
    }

    /**
     * Draws the watermark only when the frame names a watermark image and has a watermark item.
     * The watermark region is mapped to view pixels and drawn there, and then the same region is
     * mapped to frame pixels and stored with setFrameRect. Example with covered 576×0, insets 200,
     * ratio 0.5 and region (900,50,100,40): previewRect is (738,25,788,45) and saveRect is
     * (1476,50,1576,90).
     */
    private void drawFrameElements(ImageViewer.Gesture gesture, Canvas canvas) {
        FrameCtrl.FrameData frameData = FrameCtrl.getInstance().getFrame(this.frameId);
        if (frameData != null) {
            FrameInfo frameInfo = frameData.getLayoutInfo();
            if (!TextUtils.isEmpty(frameInfo.watermarkImage)) {
                if (frameInfo.watermark == null) {
                    return;
                }

                // The border bitmap is needed here only for its size. If it is missing, nothing is
                // drawn and the frame rect is not stored.
                Bitmap bmp = FrameCtrl.getInstance().getFrameBitmap(frameId, FrameCtrl.FrameSourceType.border);
                if (bmp == null) {
                    return;
                }

                Point finalSize = FrameComposer.fitWithinLimit(gesture.imageWidth, gesture.imageHeight, null);
                finalSize = FrameComposer.fitCoveringLimit(finalSize.x, finalSize.y, Math.max(bmp.getWidth(), bmp.getHeight()));
                int displayWidth = finalSize.x;
                int displayHeight = finalSize.y;

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) frameBorderView.getLayoutParams();
                int coveredWidth = displayWidth - 1024;
                int coveredHeight = displayHeight - 1024;
                double displaySizeRatioWidth = (double) layoutParams.width / displayWidth;
                double displaySizeRatioHeight = (double) layoutParams.height / displayHeight;

                int x = frameInfo.watermark.region.x;
                int y = frameInfo.watermark.region.y;
                int w = frameInfo.watermark.region.width;
                int h = frameInfo.watermark.region.height;
                if (x > frameInfo.capInsetLeft) {
                    x = (int) ((x + coveredWidth) * displaySizeRatioWidth);
                } else {
                    x = (int) (x * displaySizeRatioWidth);
                }
                if (y > frameInfo.capInsetTop) {
                    y = (int) ((y + coveredHeight) * displaySizeRatioHeight);
                } else {
                    y = (int) (y * displaySizeRatioHeight);
                }
                // Width and height are scaled but not shifted; only the origin moves past the cap
                // inset.
                w = (int) (w * displaySizeRatioWidth);
                h = (int) (h * displaySizeRatioHeight);

                Rect previewRect = new Rect(x, y, x + w, y + h);
                // If no watermark is returned, nothing is drawn and setFrameRect is not updated.
                Bitmap previewBmp = FrameCtrl.getInstance().loadWatermarkBitmap(this.frameId, previewRect);
                if (previewBmp == null) {
                    return;
                }

                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                // A null source rect draws the whole bitmap stretched into previewRect, with
                // filtering to smooth the scaling.
                canvas.drawBitmap(previewBmp, null, previewRect, paint);

                // The original region is read again, because x, y, w and h were overwritten with
                // view-pixel values above.
                x = frameInfo.watermark.region.x;
                y = frameInfo.watermark.region.y;
                w = frameInfo.watermark.region.width;
                h = frameInfo.watermark.region.height;
                if (x > frameInfo.capInsetLeft) {
                    x += coveredWidth;
                }
                if (y > frameInfo.capInsetTop) {
                    y += coveredHeight;
                }
                Rect saveRect = new Rect(x, y, x + w, y + h);
                FrameCtrl.getInstance().setFrameRect(frameId, saveRect);
            }
        }
    }

    /**
     * Renders the border at the full output size into an offscreen bitmap through FrameComposer,
     * then draws it scaled down to the viewer's cached size. Both bitmaps are recycled before the
     * method returns, so neither may be used afterwards.
     */
    private void drawBorder(ImageViewer.Gesture gesture, Canvas canvas) {
        Bitmap bmp = FrameCtrl.getInstance().getFrameBitmap(frameId, FrameCtrl.FrameSourceType.border);
        if (bmp == null) {
            return;
        }

        Point finalSize = FrameComposer.fitWithinLimit(gesture.imageWidth, gesture.imageHeight, null);
        finalSize = FrameComposer.fitCoveringLimit(finalSize.x, finalSize.y, Math.max(bmp.getWidth(), bmp.getHeight()));
        int displayWidth = finalSize.x;
        int displayHeight = finalSize.y;

        // Some bitmaps report a null config, so ARGB_8888 is used as the fallback.
        Bitmap borderBmp = BitmapUtils2.createBitmap(displayWidth, displayHeight, bmp.getConfig() != null ? bmp.getConfig() : Bitmap.Config.ARGB_8888);
        FrameComposer.getInstance().renderFrame(new Canvas(borderBmp), new Rect(0, 0, displayWidth, displayHeight), bmp, frameId);

        // Recycle the frame bitmap right after the border has been rendered to inner bitmap.
        bmp.recycle();

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // The destination is viewWidth × viewHeight, as cached by updateBorderView. These stay 0
        // until a gesture has loaded.
        canvas.drawBitmap(borderBmp, null, new Rect(0, 0, viewWidth, viewHeight), paint);
        borderBmp.recycle();
    }

    /**
     * Matches the style string case-insensitively as a substring. "Bold Italic" gives BOLD|ITALIC,
     * which is BOLD_ITALIC, and any other text gives NORMAL. A null style throws
     * NullPointerException.
     */
    private int parseTextStyle(String style) {
        int styleValue = Typeface.NORMAL;
        if (style.toLowerCase(Locale.US).contains("bold")) {
            styleValue = styleValue | Typeface.BOLD;
        }
        if (style.toLowerCase(Locale.US).contains("italic")) {
            styleValue = styleValue | Typeface.ITALIC;
        }

        return styleValue;
    }

    /**
     * Before returning, copies each preview painter's current position unchanged into the export
     * painter at the same index. The index pairing holds because both lists are filled in the same
     * loop and cleared together. The returned list is an immutable snapshot, but the views in it
     * are the live export views.
     */
    public List<CollageTextView> getExportCollageTextViews() {
        for(int i = 0; i < exportTextViews.size(); i++) {
            CollageTextPainter exportTextPainter = exportTextViews.get(i).getTextPainter();

            CollageTextPainter previewTextPainter = textViews.get(i).getTextPainter();
            Point previewTextPainterXY = previewTextPainter.getPosition();

            exportTextPainter.setPosition(previewTextPainterXY);
        }
        return ImmutableList.copyOf(exportTextViews);
    }

    /**
     * The viewer's size as last seen by updateBorderView; both start at 0.
     */
    private int viewWidth, viewHeight;

    @Override
    protected void onGestureLoaded(ImageViewer.Gesture gesture,ImageLoader.Options options, DevelopSetting setting) {
        super.onGestureLoaded(gesture, options, setting);
        // Only a load for the gesture currently shown updates the border view; other gestures go
        // to the superclass only.
        if (gesture.id == currentGesture.id) {
            updateBorderView();
        }
    }

    private void init(Context context) {
        this.appContext = context;
        frameId = null;
        // The zoom-out animation is loaded once here and reused by every drawFrame.
        zoomOutAnimation = AnimationUtils.loadAnimation(this.appContext, R.anim.frame_zoom_out);

        datePickerCtrl = new CollageDatePickerCtrl();
    }

    private void updateBorderView() {
        // The border view is found again only when the viewer's size changes. Because both fields
        // start at 0, the first call with a non-zero size always finds it.
        if (getWidth() != viewWidth || getHeight() != viewHeight) {
            viewWidth = getWidth();
            viewHeight = getHeight();

            // Cache the view.
            frameBorderView = ((TextureView)((ViewGroup)getParent()).findViewById(R.id.frameBorderImageView));
            // Non-opaque, so the cleared parts of the canvas let the image underneath show
            // through.
            frameBorderView.setOpaque(false);
            // Hidden until drawFrame paints and sets alpha back to 1.
            frameBorderView.setAlpha(0);
        }
    }

    /**
     * A null or empty face list is returned as is. Otherwise the face data is rebuilt from the
     * source size and rotation, and each face's rect and feature points are mapped through
     * scalePoint.
     */
    public List<VenusHelper.FaceData> getVenusPoints() {
        List<VenusHelper.FaceData> scaledVenusPointsList;
        List<VenusHelper.FaceData> rawVenusPointsList = currentGesture.faces;
        if (rawVenusPointsList != null && rawVenusPointsList.size() != 0) {
            // The face data is rebuilt from the source size and rotation. The loop below then
            // replaces each face's rect and features inside the rebuilt list.
            scaledVenusPointsList = VenusHelper.buildFaceData(currentGesture.sourceWidth, currentGesture.sourceHeight,
                    currentGesture.faces,
                    currentGesture.rotation
                    );

            for(VenusHelper.FaceData faceData : scaledVenusPointsList) {
                // previewWidth and previewHeight are the viewer's own fields, passed through to
                // scalePoint.
                faceData.faceRect = scaleRect(currentGesture,previewWidth,previewHeight,faceData.faceRect);
                faceData.faceFeatures = scaleFeatures(currentGesture,previewWidth,previewHeight,faceData.faceFeatures);
            }

        } else {
            scaledVenusPointsList = rawVenusPointsList;
        }
        return scaledVenusPointsList;
    }

    /**
     * Maps the top-left and bottom-right corners separately through scalePoint and builds a new
     * rect from them. scalePoint has already rounded, so the int casts only drop the fraction a
     * float VenusPoint can carry.
     */
    private FaceRect scaleRect(ImageViewer.Gesture currentGesture, int previewWidth, int previewHeight, FaceRect primary) {

        VenusPoint originLeftTop = new VenusPoint();
        originLeftTop.setX(primary.getLeft());
        originLeftTop.setY(primary.getTop());

        VenusPoint originRightBottom = new VenusPoint();
        originRightBottom.setX(primary.getRight());
        originRightBottom.setY(primary.getBottom());


        VenusPoint resultLeftTop = scalePoint(currentGesture,previewWidth,previewHeight,originLeftTop);
        VenusPoint resultRightBottom = scalePoint(currentGesture,previewWidth,previewHeight,originRightBottom);

        FaceRect resultFaceRect = new FaceRect();
        resultFaceRect.setLeft((int)resultLeftTop.getX());
        resultFaceRect.setTop((int)resultLeftTop.getY());
        resultFaceRect.setRight((int)resultRightBottom.getX());
        resultFaceRect.setBottom((int)resultRightBottom.getY());


        return resultFaceRect;
    }

    /**
     * Only MSCALE_X and the two translations are read from the gesture's matrix, so skew and a
     * separate y scale have no effect. The point is scaled about the preview centre and then
     * multiplied by imageWidth / previewWidth on both axes. Example: scale 2, raw translation
     * (-100,-50), preview 1000×800 and origin (50,30) give x = 500-200+100 = 400 and y =
     * 400-100+60 = 360; with imageWidth 2000 the ratio is 2, giving (800,720).
     */
    private VenusPoint scalePoint(ImageViewer.Gesture gesture, int previewWidth, int previewHeight, VenusPoint origin) {
        float[] mValues = new float[9];
        gesture.transformState.matrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        // The translation is multiplied by the scale before it is added, unlike a plain matrix
        // mapping.
        float transX = mValues[Matrix.MTRANS_X] * scale;
        float transY = mValues[Matrix.MTRANS_Y] * scale;

        float centerX = previewWidth / 2f;
        float centerY = previewHeight / 2f;

        float x = centerX + transX + origin.getX() * scale;
        float y = centerY + transY + origin.getY() * scale;

        // The height ratio is not used, so y is scaled by the width ratio as well.
        float ratio = (float)gesture.imageWidth / previewWidth;
        x *= ratio;
        y *= ratio;

        VenusPoint point = new VenusPoint();
        point.setX(Math.round(x));
        point.setY(Math.round(y));
        return point;
    }

    /**
     * Builds a new FaceFeatures by mapping every landmark through scalePoint. Each sub-feature
     * object is taken from the result, filled, and then set back. Ears carry only top and bottom,
     * cheeks a single point each, and the chin left, centre and right.
     */
    private FaceFeatures scaleFeatures(ImageViewer.Gesture currentGesture,
                                       int previewWidth,
                                       int previewHeight,
                                       FaceFeatures features) {

        // The input features are only read. Every point in the result is a new VenusPoint from
        // scalePoint.
        FaceFeatures result = new FaceFeatures();
        FeatureQuad leftBrow = result.getLeftBrow();
        leftBrow.setLeft(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftBrow().getLeft()));
        leftBrow.setTop(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftBrow().getTop()));
        leftBrow.setRight(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftBrow().getRight()));
        leftBrow.setBottom(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftBrow().getBottom()));
        result.setLeftBrow(leftBrow);

        FeatureQuad rightBrow = result.getRightBrow();
        rightBrow.setLeft(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightBrow().getLeft()));
        rightBrow.setTop(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightBrow().getTop()));
        rightBrow.setRight(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightBrow().getRight()));
        rightBrow.setBottom(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightBrow().getBottom()));
        result.setRightBrow(rightBrow);


        FaceEye leftEye = result.getLeftEye();
        leftEye.setLeft(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftEye().getLeft()));
        leftEye.setTop(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftEye().getTop()));
        leftEye.setRight(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftEye().getRight()));
        leftEye.setBottom(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftEye().getBottom()));
        leftEye.setCenter(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftEye().getCenter()));
        result.setLeftEye(leftEye);

        FaceEye rightEye = result.getRightEye();
        rightEye.setLeft(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightEye().getLeft()));
        rightEye.setTop(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightEye().getTop()));
        rightEye.setRight(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightEye().getRight()));
        rightEye.setBottom(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightEye().getBottom()));
        rightEye.setCenter(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightEye().getCenter()));
        result.setRightEye(rightEye);

        FaceEar leftEar = result.getLeftEar();
        leftEar.setTop(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftEar().getTop()));
        leftEar.setBottom(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftEar().getBottom()));
        result.setLeftEar(leftEar);

        FaceEar rightEar = result.getRightEar();
        rightEar.setTop(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightEar().getTop()));
        rightEar.setBottom(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightEar().getBottom()));
        result.setRightEar(rightEar);

        FeatureSingle leftCheek = result.getLeftCheek();
        leftCheek.setPoint(scalePoint(currentGesture,previewWidth,previewHeight,features.getLeftCheek().getPoint()));
        result.setLeftCheek(leftCheek);

        FeatureSingle rightCheek = result.getRightCheek();
        rightCheek.setPoint(scalePoint(currentGesture,previewWidth,previewHeight,features.getRightCheek().getPoint()));
        result.setRightCheek(rightCheek);

        // Only the four lip extremes are mapped.
        FeatureQuadLips lips = result.getLips();
        lips.setLeft(scalePoint(currentGesture,previewWidth,previewHeight,features.getLips().getLeft()));
        lips.setTop(scalePoint(currentGesture,previewWidth,previewHeight,features.getLips().getTop()));
        lips.setRight(scalePoint(currentGesture,previewWidth,previewHeight,features.getLips().getRight()));
        lips.setBottom(scalePoint(currentGesture,previewWidth,previewHeight,features.getLips().getBottom()));
        result.setLips(lips);

        // All twelve contour points are mapped one by one, in order.
        FeatureDozen contour = result.getContour();
        contour.setPoint1(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint1()));
        contour.setPoint2(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint2()));
        contour.setPoint3(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint3()));
        contour.setPoint4(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint4()));
        contour.setPoint5(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint5()));
        contour.setPoint6(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint6()));
        contour.setPoint7(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint7()));
        contour.setPoint8(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint8()));
        contour.setPoint9(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint9()));
        contour.setPoint10(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint10()));
        contour.setPoint11(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint11()));
        contour.setPoint12(scalePoint(currentGesture,previewWidth,previewHeight,features.getContour().getPoint12()));
        result.setContour(contour);

        FeatureTriple chin = result.getChin();
        chin.setLeft(scalePoint(currentGesture,previewWidth,previewHeight,features.getChin().getLeft()));
        chin.setCenter(scalePoint(currentGesture,previewWidth,previewHeight,features.getChin().getCenter()));
        chin.setRight(scalePoint(currentGesture,previewWidth,previewHeight,features.getChin().getRight()));
        result.setChin(chin);

        // The result holds only mapped points, so the original features stay unchanged for any
        // other caller.
        return result;
    }
}

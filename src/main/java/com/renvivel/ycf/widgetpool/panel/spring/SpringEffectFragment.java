/*
 * Runs a vertical stretch ("spring") effect in the photo editor. Three draggable horizontal lines
 * lie over a GPUImageViewer, and a vertical seek bar sets how far the image is stretched between
 * them. Viewer boundary callbacks lay the lines out, optionally around region params fetched from
 * VenusHelper. Each drag end or slider change turns the line positions into ratios of the
 * displayed bitmap height and passes them to setScaleProgress. On apply, a task on a single-thread
 * executor copies the image into a preview-sized bitmap, GLViewEngine renders the stretch, and the
 * result is recorded as a new ImageState through StatusManager. Photo-quality images take a
 * separate path: a preview buffer is set up at creation, results are stored in the EditSession and
 * scaled back to full size, and the preview is cleared when toolbars reset.
 */
package com.renvivel.ycf.widgetpool.panel.spring;

import android.app.Activity;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.torletro.youperfect.jniproxy.EffectParams;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.database.IdGenerator;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.SessionState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.SampleDownloader;
import com.renvivel.ycf.widgetpool.dialogs.MessageDialogFragment;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.springview.SpringViewFragment;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fragment for the stretch panel. It listens to viewer state because the lines can only be placed
 * once the displayed bitmap has a size; viewer and springPanel are assigned only through setViewer
 * and setSpringPanel.
 */
public class SpringEffectFragment extends BaseEffectFragment implements GPUImageViewer.ViewerStateChangeListener {
    /**
     * Line views held in screen order (top to bottom), not fixed to their layout ids: sortLines
     * reassigns these fields after every drag, so topLine is the highest line on screen.
     */
    private View topLine;
    private View middleLine;
    private View bottomLine;

    /**
     * Icon views belonging to each line. They are reassigned together with their line in
     * sortLines, so each line's big and small images stay paired with the line field.
     */
    private View topLineBigImage;
    private View middleLineBigImage;
    private View bottomLineBigImage;
    private View topLineSmallImage;
    private View middleLineSmallImage;
    private View bottomLineSmallImage;
    /**
     * Hidden while a line is being dragged and shown again on release.
     */
    private View extendFunctionPanel;
    private View resetButton;
    /**
     * Image id captured in setupPanel. Apply, layout and finishApply all key off this value.
     */
    private long effectId = 0;
    /**
     * Candidate top margin, in pixels, of the line being dragged. ACTION_MOVE clamps it before it
     * is written to the layout params.
     */
    private float dragY;
    /**
     * Raw screen Y of the previous touch event. Each move adds only the delta since this value, so
     * the drag does not depend on the line's own moving coordinate space.
     */
    private float lastTouchY;

    // Spring panel with the three draggable lines
    private SpringViewFragment springPanel = null;

    /**
     * Set only by setViewer; most methods check it for null before use.
     */
    private GPUImageViewer viewer;

    /**
     * One worker thread, so apply tasks run one at a time in submission order. It is shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private StatusManager statusManager;
    /**
     * Pointer id of the finger currently dragging a line, or -1 when no drag is active. The seek
     * bar listener ignores changes while this is not -1.
     */
    private int dragPointerId = -1;

    /**
     * Line centres as fractions of the displayed bitmap height, measured from the image top (see
     * computeLineRatio). They are passed to every setScaleProgress and queuePanZoomBitmap call.
     */
    private float topOffset = 0;
    private float middleOffset = 0;
    private float bottomOffset = 0;

    /**
     * Resource pairs that updateLineImages assigns to each line's big and small image views.
     */
    private final int topIconRes = R.mipmap.ic_launcher;
    private final int topBigIconRes = R.mipmap.ic_launcher;
    private final int middleIconRes = R.mipmap.ic_launcher;
    private final int middleBigIconRes = R.mipmap.ic_launcher;
    private final int bottomIconRes = R.mipmap.ic_launcher;
    private final int bottomBigIconRes = R.mipmap.ic_launcher;

    /**
     * Set when a line drag starts while the slider is away from neutral. ACTION_UP then calls
     * resetViewer before measuring the line offsets.
     */
    private boolean sliderDragged = false;

    /**
     * Height handed to queuePanZoomBitmap. renderPreview sets it to the preview bitmap height, and
     * the reset button sets it back to 0.
     */
    private int previewHeight = 0;
    /**
     * Copy of the last non-empty region params. layoutLines places the lines around this region
     * instead of at quarter heights.
     */
    private EffectParams lastParams = null;
    /**
     * Read by applyStatusWithParams at the image state's effectIndex; cleared in clearEffect.
     */
    private List<VenusHelper.EffectItem> savedEffectList;
    /**
     * Cleared in clearEffect together with savedEffectList.
     */
    private List<VenusHelper.EffectItem> effectList;

    /**
     * Before inflating, photo-quality images get a preview buffer registered with ViewEngine and
     * its id stored in StatusManager (see prepareEffect).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globals = Globals.getInstance();
        if (StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId())) {
            prepareEffect();
        }

        panelView = inflater.inflate(R.layout.panel_spring, container, false);
        return panelView;
    }

    /**
     * setupPanel configures the slider and starts loading effect state before registerViewer
     * subscribes this fragment to viewer callbacks. The bottom bar is hidden only after the base
     * class has run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.debug("BC_LOG", "onActivityCreated");
        setupPanel();
        registerViewer();
        super.onActivityCreated(savedInstanceState);
        hideBottomBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks up the bottom toolbar once, on the first start. If the fragment has no FragmentManager
     * it returns and leaves bottomToolBar null.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (bottomToolBar == null) {
            FragmentManager fragMgr = getFragmentManager();
            if (fragMgr == null)
                return;
            bottomToolBar = (BottomToolBar) fragMgr.findFragmentById(R.id.bottomToolBar);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Listeners are detached before resources are released, so no touch or seek callback reaches a
     * panel whose springPanel has been nulled.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterListeners();
        releaseResources();
    }

    /**
     * shutdown lets an apply task that is already queued finish, but the executor accepts no new
     * tasks afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }

    /**
     * Sets up the slider at its neutral position and shows the reset button. It then chooses how
     * to load effect state: with no image state, or with effectIndex -2, it shows a quick message
     * and asks VenusHelper for region params asynchronously (handled by paramCallback). Otherwise
     * it applies the stored state directly, through the photo-quality variant when it applies.
     */
    public void setupPanel() {
        setupPanel(SliderMode.SLIDER_IN_EDIT_VIEW_VERTICAL, ButtonMode.BTN_SHOW, ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.beautifier_spring);

        if (sliderValueText != null) {
            // The value text starts at 0, matching the neutral seek bar position set just below.
            sliderValueText.setText(Integer.toString(0));
        }

        if (verticalSeekBar != null) {
            verticalSeekBar.setOnSeekBarChangeListener(seekBarListener);
            // 20 is the neutral position: the seek bar listener subtracts 20, so this shows as 0
            // stretch.
            verticalSeekBar.setProgressAndThumb((20));
        }

        if (sliderPanel != null) {
            sliderPanel.setVisibility(View.VISIBLE);
        }
        if(panelView != null) {
            extendFunctionPanel = panelView.findViewById(R.id.ExtendFunctionPanel);
            extendFunctionPanel.setVisibility(View.VISIBLE);
            resetButton = panelView.findViewById(R.id.ResetBtn);
            resetButton.setVisibility(View.VISIBLE);
            resetButton.setOnClickListener(resetClickListener);
        }

        statusManager = StatusManager.getInstance();
        effectId = statusManager.getImageId();
        ImageState currentState = statusManager.getImageStateInfo(effectId);
        // A state with effectIndex -2 is treated the same as having no state: params are requested
        // rather than read back.
        if (currentState == null || currentState.effectIndex == -2) {
            EditViewActivity activity = Globals.getInstance().getEditActivity();
            // Without an edit activity there is nowhere to show the message. The method returns
            // before requesting params and before enabling APPLY.
            if (activity == null) {
                return;
            }
            Globals.getInstance().getSharedHelper().showQuickMessage(activity);
            VenusHelper.getInstance().requestEffectParams(StatusManager.getInstance().getImageId(), paramCallback);
        }
        else {
            if (StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId())) {
                applyStatusWithParams(currentState);
            } else {
                applyStatus(currentState);
            }
        }

        // Reached on both the request path and the stored-state path, so APPLY is enabled as soon
        // as the panel is set up.
        setButtonEnabled(ButtonType.APPLY, true);
    }

    /**
     * Only subscribes if setViewer ran before onActivityCreated. Without the subscription,
     * onBoundaryChanged never fires and the lines are never laid out or shown.
     */
    public void registerViewer() {
        if (viewer != null) {
            viewer.addStateListener(this);
        }
    }

    private void setSpringMode(int visibility) {
        if (springPanel != null) {
            springPanel.setLinesVisibility(visibility);
        }
    }

    /**
     * Disables APPLY, clears the base listeners and drops the spring panel reference. It then
     * releases the GL engine and returns both of the viewer's higher settings to the default
     * engine setting.
     */
    public void releaseResources() {
        setButtonEnabled(ButtonType.APPLY, false);

        clearListeners();
        springPanel = null;
        GLViewEngine.getInstance().release();
        if (viewer != null) {
            viewer.setHigherSettings(DevelopSetting.createDefault().getEngineSetting(), DevelopSetting.createDefault().getEngineSetting());
        }
    }

    /**
     * Detaches the seek bar, viewer-state and line touch listeners, which are the listeners this
     * fragment installed.
     */
    public void unregisterListeners() {
        if(verticalSeekBar != null)
            verticalSeekBar.setOnSeekBarChangeListener(null);
        if (viewer != null) {
            viewer.removeStateListener(this);
        }

        if (topLine != null) {
            topLine.setOnTouchListener(null);
        }

        if (middleLine != null) {
            middleLine.setOnTouchListener(null);
        }

        if (bottomLine != null) {
            bottomLine.setOnTouchListener(null);
        }
    }

    /**
     * Shows a quick message, then builds the preview bitmap on the executor thread. onPostExecute
     * hands the result to applyBitmap on the UI thread. Every outcome ends in finishApply, which
     * dismisses the message.
     */
    @Override
    public void onApply(ToolBarHost toolBarHost) {
        Globals.getInstance().getSharedHelper().showQuickMessage(Globals.getInstance().getEditActivity());

        new AsyncTask<Void, Integer, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return renderPreview(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                onPreviewReady(bitmap);
            }

            // Copies the image into a bitmap and draws it, bottom-aligned and full width, into a
            // black preview canvas. For example, with a source height of 800, scaleUp returning
            // 880 and a preview height of 440: scaleRatio is 2, scaledHeight is 400, and the
            // source fills rows 40..440, leaving a 40-row black band at the top.
            protected Bitmap renderPreview(Void... params) {

                long originalImageId = effectId;

                // large photos are rendered from the preview image
                if (StatusManager.getInstance().isPhotoQuality(effectId)) {
                    // The same id is used as the viewer source in applyStatusWithParams and
                    // applyParamsWithReset.
                    originalImageId = -9;
                }

                // Fetched at scale 1.0 and released as soon as its pixels are copied into
                // sourceBitmap.
                ImageBuffer imgBuf = ViewEngine.getInstance().getImageBuffer(originalImageId, 1.0, null);
                // Holds the scaled-up source height only until it is overwritten with the preview
                // height below.
                previewHeight = GLViewEngine.getInstance().scaleUp(Math.round(imgBuf.getHeight()));
                Point previewDimen = IdGenerator.getPreviewSize((int) imgBuf.getWidth(), previewHeight);
                // Photo-quality images replace the ordinary preview size with the large one. Both
                // are computed from the same width and scaled-up height.
                if (StatusManager.getInstance().isPhotoQuality(effectId)) {
                    previewDimen = IdGenerator.getLargePreviewSize((int) imgBuf.getWidth(), previewHeight);
                }

                Bitmap sourceBitmap = BitmapUtils2.createBitmap((int) imgBuf.getWidth(), (int) imgBuf.getHeight(), Bitmap.Config.ARGB_8888);
                imgBuf.copyToBitmap(sourceBitmap);
                imgBuf.release();

                // scale source image to preview size
                Bitmap scaledBitmap = BitmapUtils2.createBitmap(previewDimen.x, previewDimen.y, Bitmap.Config.ARGB_8888);

                // The ratio between the scaled-up height and the preview height. Dividing the
                // source height by it gives the drawn height, which keeps the top band
                // proportional to the extra height that scaleUp added.
                float scaleRatio = (float) previewHeight / previewDimen.y;
                Canvas canvas = new Canvas(scaledBitmap);
                // Paints the rows that the source image does not cover.
                canvas.drawColor(0xff000000);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);

                int scaledHeight = (int) (sourceBitmap.getHeight() / scaleRatio);
                canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), new Rect(0, previewDimen.y - scaledHeight, scaledBitmap.getWidth(), scaledBitmap.getHeight()), paint);

                // From here on, previewHeight is the preview bitmap height, which applyBitmap
                // passes to the engine along with the viewer-scaled height.
                previewHeight = previewDimen.y;

                // Only the scaled bitmap leaves this method; applyBitmap then owns it.
                sourceBitmap.recycle();

                return scaledBitmap;
            }

            // A null bitmap skips the engine and goes straight to finishApply.
            protected void onPreviewReady(Bitmap bitmap) {
                if (bitmap == null) {
                    Log.debug("BC_LOG", "onApply error");
                    finishApply();
                } else {
                    applyBitmap(bitmap);
                }
            }
        }.executeOnExecutor(executor);
    }

    /**
     * Queues the stretch on GLViewEngine with the current strength, the three line ratios and the
     * preview height. sourceBitmap is recycled on every exit: when the viewer is null, in onResult
     * and in onError. The result bitmap is wrapped in an ImageBuffer and recorded as a new image
     * state.
     */
    private void applyBitmap(final Bitmap sourceBitmap) {
        if (viewer == null) {
            Log.debug("BC_LOG", "doApplyTask null viewer");
            sourceBitmap.recycle();
            finishApply();
            return;
        }

        GLViewEngine.getInstance().queuePanZoomBitmap(
                GLViewEngine.getInstance().getStrength(),
                topOffset, middleOffset, bottomOffset,
                previewHeight, viewer.scaleToCurrentHeight(previewHeight), sourceBitmap,
                new GLViewEngine.Callback<Bitmap>() {
                    @Override
                    public void onResult(Object requestId, Bitmap resultBitmap) {
                        sourceBitmap.recycle();

                        // The engine result is attached to a fresh buffer, which this callback
                        // releases on every path below.
                        ImageBuffer buffer = new ImageBuffer();
                        buffer.attachBitmap(resultBitmap);
                        ImageBuffer scaleBuffer = null;

                        // For photo-quality images the preview-sized result is stored in the
                        // EditSession first. It is then scaled up to full size, and the
                        // preview-sized buffer is released once the scaled one exists.
                        if (StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId())) {
                            saveBitmapToEffect(buffer);
                            scaleBuffer = scaleBitmap(buffer);
                            buffer.release();
                        }

                        // When scaling produced a buffer, it replaces the preview buffer as the
                        // one recorded and released below.
                        if (scaleBuffer != null) {
                            buffer = scaleBuffer;
                        }

                        // The new state copies the previous one and changes only the id, the size
                        // (taken from the final buffer) and the panel. With no previous state
                        // nothing is recorded.
                        ImageState previousState = StatusManager.getInstance().getImageStateInfo(effectId);
                        if (previousState != null) {
                            // Captured so that every completion callback can release exactly the
                            // buffer handed to applyImageStateWithCallback.
                            final ImageBuffer finalBuffer = buffer;
                            StatusManager.applyImageStateWithCallback(ImageState.builder(previousState)
                                    .setImageId(effectId)
                                    .setWidth(buffer.getWidth())
                                    .setHeight(buffer.getHeight())
                                    .setPanel(StatusManager.Panel.PANEL_SPRING)
                                    .build(), buffer, new CompletionCallback() {
                                @Override
                                public void onSuccess() {
                                    finalBuffer.release();
                                    // On success the state is logged for undo/redo and stored face
                                    // info is cleared before the panel closes.
                                    StatusManager.getInstance().logUndoRedoState();
                                    StatusManager.getInstance().clearFaceInfo();
                                    finishApply();
                                }

                                @Override
                                public void onFailure() {
                                    Log.debug("BC_LOG", "IAsyncTaskCallback error");
                                    finalBuffer.release();
                                    finishApply();
                                }

                                @Override
                                public void onCancel() {
                                    Log.debug("BC_LOG", "IAsyncTaskCallback cancel");
                                    finalBuffer.release();
                                    finishApply();
                                }
                            });
                        } else {
                            // No state to build on, so the result is dropped and the apply still
                            // finishes.
                            buffer.release();
                            finishApply();
                        }
                    }

                    @Override
                    public void onError(Object requestId, String message) {
                        // Engine failure: the source bitmap is recycled here because onResult
                        // never ran.
                        Log.debug("BC_LOG", "IGLViewEngineCallback onCancel. msg=" +message);
                        sourceBitmap.recycle();
                        finishApply();
                    }
                }
        );
    }

    /**
     * The end point for every apply path, whether reached from onPostExecute or from engine and
     * status callbacks. The toolbar and dialog work is posted to the edit activity's UI thread.
     * The large-photo failure flag is cleared immediately on the calling thread.
     */
    private void finishApply() {
        Globals.getInstance().getEditActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshes the develop state for the applied image before the toolbars reset.
                DevelopCenter.getInstance().refresh(effectId);
                SpringEffectFragment.this.resetToolBars();
                Globals.getInstance().getSharedHelper().dismissUnlessDisabled(Globals.getInstance().getEditActivity());
            }
        });
        if(StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId())){
            PreferenceHelper.clearApplyLargePhotoFailed();
        }
    }

    /**
     * Clears pending content deletion, then resets the toolbars, which also drops the
     * photo-quality preview.
     */
    @Override
    public void onClose() {
        Globals.getInstance().getContentDeleter().clear();
        resetToolBars();
    }

    /**
     * After the base reset, photo-quality images also discard the preview buffer and effect lists
     * set up by prepareEffect.
     */
    @Override
    protected void resetToolBars() {
        super.resetToolBars();
        if(StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId())){
            clearEffect();
        }
    }

    private void setCompareEnabled(boolean enabled) {
    }

    /**
     * Must be called before onActivityCreated for registerViewer to subscribe, and before
     * setSpringPanel for the tap-to-toggle listener to be installed.
     */
    public void setViewer(GPUImageViewer newViewer) {
        Log.debug("BC_LOG", "setCurrentView");
        viewer = newViewer;
    }

    /**
     * Lets the viewer refresh its height for the engine. It runs before offsets are measured when
     * a drag began with the slider away from neutral.
     */
    private void resetViewer() {
        if (viewer != null) {
            viewer.updateHeightForEngine();
        }
    }

    private void onPanelIdle() {}

    /**
     * Null-safe so it can run before setupPanel has found the panel.
     */
    private void setExtendPanelVisibility(int visibility){
        if (extendFunctionPanel != null){
            extendFunctionPanel.setVisibility(visibility);
        }
    }

    /**
     * The image is bottom-aligned in the viewer, so its top is the viewer bottom minus the bitmap
     * height. The result is the line centre's distance below that top, divided by the bitmap
     * height. For example, with viewer top 0, height 1000 and bitmap 800, imageTop is 200; a line
     * with topMargin 390 and height 20 has its centre at 400, giving (400-200)/800 = 0.25. Returns
     * 0 when the line or the viewer is null.
     */
    private float computeLineRatio(View line) {
        float result = 0;

        if (line != null && viewer != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();
            int lineCenterY = params.topMargin + line.getMeasuredHeight() / 2;
            int imageTop = (viewer.getTop() + viewer.getHeight()) - viewer.getCurrentBitmapHeight();
            result = (float) (lineCenterY - imageTop) / (float) viewer.getCurrentBitmapHeight();
        }

        return result;
    }

    /**
     * Needs all three lines; otherwise the offsets keep their previous values.
     */
    private void updateLineOffsets() {
        if (topLine != null && middleLine != null && bottomLine != null) {
            topOffset = computeLineRatio(topLine);
            middleOffset = computeLineRatio(middleLine);
            bottomOffset = computeLineRatio(bottomLine);
        }
    }

    /**
     * Places the lines at the quarter heights of the displayed image by default, or around
     * lastParams when the region is small. It finishes by recomputing the offsets. For example,
     * with imageTop 200 and bitmap 800 the defaults are 400, 600 and 800. Integer division by 4
     * drops remainders, so a 803-pixel bitmap uses 200-pixel steps.
     */
    private void layoutLines() {
        if (topLine != null && middleLine != null && bottomLine != null) {
            int bitmapHeight = viewer.getCurrentBitmapHeight();
            ImageState state = StatusManager.getInstance().getImageStateInfo(effectId);
            // For photo-quality images the height used for scaling comes from the session record's
            // image state, not from getImageStateInfo.
            if(StatusManager.getInstance().isPhotoQuality(effectId)){
                EditSession editSession = (EditSession)StatusManager.getInstance().getImageState(effectId);
                state = editSession.getSessionRecord().getImageState();
            }
            int maxthreshold;
            int threshold;
            // Region params are in image pixels and are scaled to displayed pixels. For example,
            // with bitmap 800 and state height 1600 the scale is 0.5; params top 300 and bottom
            // 400 give maxthreshold 200 and threshold 50.
            if(lastParams != null){
                float scale = (float)bitmapHeight / Math.round(state.height);
                int paramsBottom = lastParams.getBottom();
                maxthreshold = Math.round(paramsBottom * scale);
                threshold = Math.round(scale * (paramsBottom - lastParams.getTop()));
            } else {
                threshold = 0;
                maxthreshold = bitmapHeight;
            }

            int imageTop = viewer.getTop() + viewer.getHeight() - bitmapHeight;
            int imageTopLinePos = imageTop + bitmapHeight / 4;
            int imageMiddleLinePos = imageTop + 2 * (bitmapHeight / 4);
            int imageBottomLinePos = imageTop + 3 * (bitmapHeight / 4);

            // Place the lines around the detected region when it covers less than 70% of the image
            if(lastParams != null && (float) maxthreshold / bitmapHeight < 0.7f){
                // Continuing the example: 200/800 = 0.25 is under 0.7, so the top line sits at
                // imageTop+200. The middle line goes at min(imageTop+350, imageTop+640) =
                // imageTop+350 and the bottom at min(imageTop+500, imageTop+720) = imageTop+500.
                // The middle and bottom lines are capped at 80% and 90% of the image height.
                imageTopLinePos = imageTop + maxthreshold;
                imageMiddleLinePos = Math.round(Math.min(imageTop + maxthreshold + threshold * 3, imageTop + bitmapHeight * 0.8f));
                imageBottomLinePos = Math.round(Math.min(threshold * 6 + (maxthreshold + imageTop), imageTop + bitmapHeight * 0.9f));
                // Also loads feature points for the current photo record when SampleDownloader
                // reports it as downloaded.
                long imageId = StatusManager.getInstance().getImageId();
                PhotoRecord photoRecord = DatabaseProvider.getImageDao().getPhotoRecord(imageId);
                boolean isDownload = SampleDownloader.isDownloaded(photoRecord);
                if(isDownload){
                    SampleDownloader.loadFeaturePoints(photoRecord);
                }
            }

            RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLine.getLayoutParams();
            RelativeLayout.LayoutParams middleParams = (RelativeLayout.LayoutParams) middleLine.getLayoutParams();
            RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();

            // Each position is written as the line's top margin, while computeLineRatio measures
            // the line centre. The stored ratios therefore sit half a line height below these
            // positions.
            topParams.topMargin = imageTopLinePos;
            topLine.setLayoutParams(topParams);

            middleParams.topMargin = imageMiddleLinePos;
            middleLine.setLayoutParams(middleParams);

            bottomParams.topMargin = imageBottomLinePos;
            bottomLine.setLayoutParams(bottomParams);

            // Offsets are recomputed from the new margins so the engine receives the positions
            // just laid out.
            updateLineOffsets();
        }
    }

    /**
     * Places the lines from the engine's line offsets instead of from their own layout, after a
     * scale pass. The image is aligned to
     * the bottom of the viewer. The displayed height grows by up to 10% at full strength: a 800 px
     * bitmap at strength 50 grows by 800 * 0.1 * 0.5 = 40, giving 840.
     */
    private void positionLines() {
        if (topLine != null && middleLine != null && bottomLine != null) {
            int viewerBottom = viewer.getTop() + viewer.getHeight();
            int springExpandHeight = Math.round(viewer.getCurrentBitmapHeight() * 0.1f * (GLViewEngine.getInstance().getStrength() / 100f));
            int expandedBitmapHeight = viewer.getCurrentBitmapHeight() + springExpandHeight;

            // The engine's line offsets are measured from a point filterRange above the expanded
            // image top, so filterRange is subtracted first.
            int filterRange = GLViewEngine.getInstance().getFilterRange();
            int topLineOffset = GLViewEngine.getInstance().getLineOffset(GLViewEngine.linePosition.TOP);
            int middleLineOffset = GLViewEngine.getInstance().getLineOffset(GLViewEngine.linePosition.MIDDLE);
            int bottomLineOffset = GLViewEngine.getInstance().getLineOffset(GLViewEngine.linePosition.BOTTOM);

            // Where is image being displayed?
            int expandedBitmapTop = viewerBottom - expandedBitmapHeight;

            RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) topLine.getLayoutParams();
            RelativeLayout.LayoutParams middleParams = (RelativeLayout.LayoutParams) middleLine.getLayoutParams();
            RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();

            // Multiplying and dividing by expandedBitmapHeight cancels apart from rounding. The
            // margin is effectively offset minus filterRange, plus expandedBitmapTop, minus half
            // the line height. For example, with viewer bottom 1000, expanded height 840, top 160,
            // offset 300, filterRange 20 and a 20-pixel line: 280+160-10 = 430.
            float offsetRatio = (float) (topLineOffset - filterRange) / (float) expandedBitmapHeight;
            topParams.topMargin = Math.round(offsetRatio * (float) expandedBitmapHeight) + expandedBitmapTop - Math.round(topLine.getHeight() / 2.0f);
            topLine.setLayoutParams(topParams);

            offsetRatio = (float) (middleLineOffset - filterRange) / (float) expandedBitmapHeight;
            middleParams.topMargin = Math.round(offsetRatio * (float) expandedBitmapHeight) + expandedBitmapTop - Math.round(middleLine.getHeight() / 2.0f);
            middleLine.setLayoutParams(middleParams);

            offsetRatio = (float) (bottomLineOffset - filterRange) / (float) expandedBitmapHeight;
            bottomParams.topMargin = Math.round(offsetRatio * (float) expandedBitmapHeight) + expandedBitmapTop - Math.round(bottomLine.getHeight() / 2.0f);
            bottomLine.setLayoutParams(bottomParams);
        }
    }

    /**
     * Reads the three lines by layout id, ranks their top margins and reassigns the line and icon
     * fields so they follow screen order. For example, margins of 400 for the top-id view, 300 for
     * the middle-id view and 600 for the bottom-id view match the third branch: topLine becomes
     * the middle-id view and middleLine the top-id view. On equal margins the first matching
     * branch wins.
     */
    private void sortLines() {
        if (topLine != null && middleLine != null && bottomLine != null) {
            // Needs the panel's view to look up lines by id; without it the current field
            // assignment is kept.
            if(springPanel == null || springPanel.getView() == null) {
                return;
            }
            RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) springPanel.getView().findViewById(R.id.springViewTopLine).getLayoutParams();
            RelativeLayout.LayoutParams midParams = (RelativeLayout.LayoutParams) springPanel.getView().findViewById(R.id.springViewMiddleLine).getLayoutParams();
            RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) springPanel.getView().findViewById(R.id.springViewBottomLine).getLayoutParams();
            int topLinePos = topParams.topMargin;
            int middleLinePos = midParams.topMargin;
            int bottomLinePos = bottomParams.topMargin;

            // Already in id order: the fields are rebound to their own ids.
            if (bottomLinePos >= middleLinePos && middleLinePos >= topLinePos) {
                topLine = springPanel.getView().findViewById(R.id.springViewTopLine);
                topLineBigImage = springPanel.getView().findViewById(R.id.springViewTopLineBigImage);
                topLineSmallImage = springPanel.getView().findViewById(R.id.springViewTopLineSmallImage);
                middleLine = springPanel.getView().findViewById(R.id.springViewMiddleLine);
                middleLineBigImage = springPanel.getView().findViewById(R.id.springViewMiddleLineBigImage);
                middleLineSmallImage = springPanel.getView().findViewById(R.id.springViewMiddleLineSmallImage);
                bottomLine = springPanel.getView().findViewById(R.id.springViewBottomLine);
                bottomLineBigImage = springPanel.getView().findViewById(R.id.springViewBottomLineBigImage);
                bottomLineSmallImage = springPanel.getView().findViewById(R.id.springViewBottomLineSmallImage);
            } else if (middleLinePos >= bottomLinePos && bottomLinePos >= topLinePos) {
                topLine = springPanel.getView().findViewById(R.id.springViewTopLine);
                topLineBigImage = springPanel.getView().findViewById(R.id.springViewTopLineBigImage);
                topLineSmallImage = springPanel.getView().findViewById(R.id.springViewTopLineSmallImage);

                middleLine = springPanel.getView().findViewById(R.id.springViewBottomLine);
                middleLineBigImage = springPanel.getView().findViewById(R.id.springViewBottomLineBigImage);
                middleLineSmallImage = springPanel.getView().findViewById(R.id.springViewBottomLineSmallImage);

                bottomLine = springPanel.getView().findViewById(R.id.springViewMiddleLine);
                bottomLineBigImage = springPanel.getView().findViewById(R.id.springViewMiddleLineBigImage);
                bottomLineSmallImage = springPanel.getView().findViewById(R.id.springViewMiddleLineSmallImage);
            } else if (bottomLinePos >= topLinePos && topLinePos >= middleLinePos) {
                topLine = springPanel.getView().findViewById(R.id.springViewMiddleLine);
                topLineBigImage = springPanel.getView().findViewById(R.id.springViewMiddleLineBigImage);
                topLineSmallImage = springPanel.getView().findViewById(R.id.springViewMiddleLineSmallImage);

                middleLine = springPanel.getView().findViewById(R.id.springViewTopLine);
                middleLineBigImage = springPanel.getView().findViewById(R.id.springViewTopLineBigImage);
                middleLineSmallImage = springPanel.getView().findViewById(R.id.springViewTopLineSmallImage);

                bottomLine = springPanel.getView().findViewById(R.id.springViewBottomLine);
                bottomLineBigImage = springPanel.getView().findViewById(R.id.springViewBottomLineBigImage);
                bottomLineSmallImage = springPanel.getView().findViewById(R.id.springViewBottomLineSmallImage);
            } else if (topLinePos >= bottomLinePos && bottomLinePos >= middleLinePos) {
                topLine = springPanel.getView().findViewById(R.id.springViewMiddleLine);
                topLineBigImage = springPanel.getView().findViewById(R.id.springViewMiddleLineBigImage);
                topLineSmallImage = springPanel.getView().findViewById(R.id.springViewMiddleLineSmallImage);

                middleLine = springPanel.getView().findViewById(R.id.springViewBottomLine);
                middleLineBigImage = springPanel.getView().findViewById(R.id.springViewBottomLineBigImage);
                middleLineSmallImage = springPanel.getView().findViewById(R.id.springViewBottomLineSmallImage);

                bottomLine = springPanel.getView().findViewById(R.id.springViewTopLine);
                bottomLineBigImage = springPanel.getView().findViewById(R.id.springViewTopLineBigImage);
                bottomLineSmallImage = springPanel.getView().findViewById(R.id.springViewTopLineSmallImage);
            } else if (middleLinePos >= topLinePos && topLinePos >= bottomLinePos) {
                topLine = springPanel.getView().findViewById(R.id.springViewBottomLine);
                topLineBigImage = springPanel.getView().findViewById(R.id.springViewBottomLineBigImage);
                topLineSmallImage = springPanel.getView().findViewById(R.id.springViewBottomLineSmallImage);

                middleLine = springPanel.getView().findViewById(R.id.springViewTopLine);
                middleLineBigImage = springPanel.getView().findViewById(R.id.springViewTopLineBigImage);
                middleLineSmallImage = springPanel.getView().findViewById(R.id.springViewTopLineSmallImage);

                bottomLine = springPanel.getView().findViewById(R.id.springViewMiddleLine);
                bottomLineBigImage = springPanel.getView().findViewById(R.id.springViewMiddleLineBigImage);
                bottomLineSmallImage = springPanel.getView().findViewById(R.id.springViewMiddleLineSmallImage);
            } else if (topLinePos >= middleLinePos && middleLinePos >= bottomLinePos) {
                topLine = springPanel.getView().findViewById(R.id.springViewBottomLine);
                topLineBigImage = springPanel.getView().findViewById(R.id.springViewBottomLineBigImage);
                topLineSmallImage = springPanel.getView().findViewById(R.id.springViewBottomLineSmallImage);

                middleLine = springPanel.getView().findViewById(R.id.springViewMiddleLine);
                middleLineBigImage = springPanel.getView().findViewById(R.id.springViewMiddleLineBigImage);
                middleLineSmallImage = springPanel.getView().findViewById(R.id.springViewMiddleLineSmallImage);

                bottomLine = springPanel.getView().findViewById(R.id.springViewTopLine);
                bottomLineBigImage = springPanel.getView().findViewById(R.id.springViewTopLineBigImage);
                bottomLineSmallImage = springPanel.getView().findViewById(R.id.springViewTopLineSmallImage);
            }
        }
    }

    /**
     * Picks which icon resources each line shows while currentLine is dragged. It compares the
     * dragged line's margin with the margins of the lines held in the fields. Those fields still
     * reflect the order before this drag, because sortLines runs only on release.
     */
    private void updateLineImages(View currentLine) {
        if (topLine != null && middleLine != null && bottomLine != null) {
            RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) currentLine.getLayoutParams();
            RelativeLayout.LayoutParams topDrawParams = (RelativeLayout.LayoutParams) topLine.getLayoutParams();
            RelativeLayout.LayoutParams midDrawParams = (RelativeLayout.LayoutParams) middleLine.getLayoutParams();
            RelativeLayout.LayoutParams botDrawParams = (RelativeLayout.LayoutParams) bottomLine.getLayoutParams();

            // Ids are compared, so the branch depends on which view currently sits in topLine,
            // middleLine or bottomLine, not on its layout id.
            if (currentLine.getId() == topLine.getId()) {
                // The top line has moved to or below the middle line but is still above the bottom
                // line; a line strictly below the bottom takes the next branch.
                if (topParams.topMargin >= midDrawParams.topMargin && topParams.topMargin < botDrawParams.topMargin) { //Top vs Middle
                    ((ImageView) topLineBigImage).setImageResource(topBigIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(topIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(middleIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(middleBigIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(bottomIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(bottomBigIconRes);
                } else if (topParams.topMargin > botDrawParams.topMargin) { //Top vs Bottom
                    ((ImageView) topLineBigImage).setImageResource(topIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(topBigIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(middleBigIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(middleIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(bottomIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(bottomBigIconRes);
                } else {
                    ((ImageView) topLineBigImage).setImageResource(bottomIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(bottomBigIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(middleIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(middleBigIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(topIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(topBigIconRes);
                }
            } else if (currentLine.getId() == middleLine.getId()) {
                // The middle line has moved to or above the top line; the next branch covers
                // reaching or passing the bottom line.
                if (topParams.topMargin <= topDrawParams.topMargin) { //Middle vs Top
                    ((ImageView) topLineBigImage).setImageResource(topBigIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(topIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(middleIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(middleBigIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(bottomIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(bottomBigIconRes);
                } else if (topParams.topMargin >= botDrawParams.topMargin) { //Middle vs Bottom
                    ((ImageView) topLineBigImage).setImageResource(topIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(topBigIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(bottomBigIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(bottomIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(middleBigIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(middleIconRes);
                } else {
                    ((ImageView) topLineBigImage).setImageResource(bottomIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(bottomBigIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(middleIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(middleBigIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(topIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(topBigIconRes);
                }
            } else if (currentLine.getId() == bottomLine.getId()) {
                // The bottom line sits between the top and middle lines (above or level with the
                // middle). The next branch covers reaching or passing the top line.
                if (topParams.topMargin > topDrawParams.topMargin && topParams.topMargin <= midDrawParams.topMargin) { //Bottom vs Middle
                    ((ImageView) topLineBigImage).setImageResource(bottomBigIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(bottomIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(middleBigIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(middleIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(topBigIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(topIconRes);
                } else if (topParams.topMargin <= topDrawParams.topMargin) { //Bottom vs Top
                    ((ImageView) topLineBigImage).setImageResource(bottomBigIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(bottomIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(topBigIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(topIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(middleBigIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(middleIconRes);
                } else {
                    ((ImageView) topLineBigImage).setImageResource(bottomIconRes);
                    ((ImageView) topLineSmallImage).setImageResource(bottomBigIconRes);

                    ((ImageView) middleLineBigImage).setImageResource(middleIconRes);
                    ((ImageView) middleLineSmallImage).setImageResource(middleBigIconRes);

                    ((ImageView) bottomLineBigImage).setImageResource(topIconRes);
                    ((ImageView) bottomLineSmallImage).setImageResource(topBigIconRes);
                }
            }
        }
    }

    /**
     * Binds the line and icon views from panel.getView() by id and gives all three lines the
     * shared touch listener. The lines start hidden; onBoundaryChanged lays them out and makes
     * them visible.
     */
    public void setSpringPanel(SpringViewFragment panel) {
        springPanel = panel;

        if (springPanel != null) {
            topLine = springPanel.getView().findViewById(R.id.springViewTopLine);
            middleLine = springPanel.getView().findViewById(R.id.springViewMiddleLine);
            bottomLine = springPanel.getView().findViewById(R.id.springViewBottomLine);

            topLineBigImage = springPanel.getView().findViewById(R.id.springViewTopLineBigImage);
            middleLineBigImage = springPanel.getView().findViewById(R.id.springViewMiddleLineBigImage);
            bottomLineBigImage = springPanel.getView().findViewById(R.id.springViewBottomLineBigImage);

            topLineSmallImage = springPanel.getView().findViewById(R.id.springViewTopLineSmallImage);
            middleLineSmallImage = springPanel.getView().findViewById(R.id.springViewMiddleLineSmallImage);
            bottomLineSmallImage = springPanel.getView().findViewById(R.id.springViewBottomLineSmallImage);

            if (topLine != null) {
                topLine.setOnTouchListener(touchListener);
            }
            if (middleLine != null) {
                middleLine.setOnTouchListener(touchListener);
            }
            if (bottomLine != null) {
                bottomLine.setOnTouchListener(touchListener);
            }

            setSpringMode(View.INVISIBLE);

            // The tap-to-toggle listener is installed only if the viewer was set earlier. Each tap
            // flips the lines between INVISIBLE and VISIBLE.
            if (viewer != null) {
                viewer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (springPanel != null) {
                            boolean showLines = (springPanel.getLinesVisibility() == View.INVISIBLE);
                            springPanel.setLinesVisibility(showLines ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * While the compare button is held, the viewer's extra view is shown, the lines are hidden and
     * seek bar touches are consumed so the stretch cannot change.
     */
    @Override
    protected void onCompareStart() {
        Log.debug("BC_LOG", "Compare Button Down");

        if (viewer != null && verticalSeekBar != null) {
            viewer.setExtraViewVisible(true);
            // Swallow seek bar touches while comparing
            verticalSeekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true; // Swallow the event
                }
            });
        }
        // Turn off Spring lines when showing the compare image
        springPanel.setLinesVisibility(View.INVISIBLE);

        setCompareEnabled(false);
    }

    /**
     * Reverses onCompareStart. The lines are shown again even when the viewer or seek bar was
     * missing.
     */
    @Override
    protected void onCompareEnd() {
        Log.debug("BC_LOG", "Compare Button Up");
        if (viewer != null && verticalSeekBar != null) {
            viewer.setExtraViewVisible(false);
            verticalSeekBar.setOnTouchListener(null);
            setCompareEnabled(true);
        }
        // Show the Spring lines again
        springPanel.setLinesVisibility(View.VISIBLE);
    }

    /**
     * Maps the seek bar to a stretch value of progress minus 20, clamped to the viewer's range,
     * and sends it with the current line ratios. Programmatic changes (fromUser false), such as
     * the snap-backs below and resetSlider, are ignored.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser == false) {
                return;
            }

            // While a finger drags a line, slider changes are ignored so the stretch and the line
            // positions are not changed at the same time.
            if (dragPointerId != -1) { // Dragging a line
                return;
            }

            // the seek bar is offset by 20, so a progress of 20 means no change
            int psrogress = progress - 20;
            if (viewer != null) {
                // Over the maximum: the bar snaps back and a dialog is shown. For example,
                // progress 70 with a maximum of 40 gives 50, which clamps to 40; the bar is set to
                // 60 and showProgressDialog(true) runs.
                if (psrogress > viewer.getMaxProgress()) {
                    psrogress = viewer.getMaxProgress();
                    verticalSeekBar.setProgress(viewer.getMaxProgress() + 20);
                    sliderValueText.setText(Integer.toString(psrogress));
                    showProgressDialog(true);
                } else if (psrogress < viewer.getMinProgress()) {
                    psrogress = viewer.getMinProgress();
                    verticalSeekBar.setProgress(viewer.getMinProgress() + 20);
                    sliderValueText.setText(Integer.toString(psrogress));
                    showProgressDialog(false);
                } else {
                    // Within range, this equals psrogress.
                    sliderValueText.setText(Integer.toString(progress - 20));
                }
                // When the engine finishes, positionLines moves the lines to where the engine
                // placed them in the stretched image.
                viewer.setScaleProgress(psrogress, topOffset, middleOffset, bottomOffset, new GLViewEngine.Callback<Void>() {
                    @Override
                    public void onResult(Object requestID, Void noResult) {
                        // The callback goes through the activity because layout params must change
                        // on the UI thread; it is skipped once the fragment is detached.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    positionLines();
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Object requestID, String msg) {
                    }
                });
            }
        }

        // Hides the lines and shows the value text for as long as the thumb is held.
        public void onStartTrackingTouch(SeekBar seekBar) {
            setCompareEnabled(false);
            if (springPanel != null) {
                springPanel.setLinesVisibility(View.INVISIBLE);
            }
            if (sliderValueText != null) {
                sliderValueText.setVisibility(View.VISIBLE);
            }
        }

        // Undoes onStartTrackingTouch when the thumb is released.
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (sliderValueText != null) {
                sliderValueText.setVisibility(View.GONE);
            }
            if (springPanel != null) {
                springPanel.setLinesVisibility(View.VISIBLE);
            }
            setCompareEnabled(true);
        }
    };

    /**
     * Order matters. The viewer height is restored first so layoutLines measures the unstretched
     * bitmap. The fresh offsets are then sent with progress 0, and finally the slider and
     * previewHeight are reset.
     */
    private View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(viewer != null) {
                // Restore original height
                viewer.restoreHeight();
                layoutLines();
                viewer.setScaleProgress(0, topOffset, middleOffset, bottomOffset, null);
                resetSlider();
                previewHeight = 0;
            }

        }
    };

    /**
     * Puts the value text and the bar back at neutral (bar 20, shown as 0).
     */
    private void resetSlider() {
        if (sliderValueText != null) {
            sliderValueText.setText(Integer.toString(0));
        }
        if (verticalSeekBar != null) {
            verticalSeekBar.setProgressAndThumb((20));
        }
    }

    /**
     * Drags a line vertically. Each line is a RelativeLayout whose children 0, 1 and 2 are the big
     * image, the small image and the big layout. The first pointer to touch a line owns the drag
     * until up or cancel; events from any other pointer are consumed and ignored.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v == null) {
                return false;
            }

            View bigImage = ((RelativeLayout) v).getChildAt(0);
            View smallImage = ((RelativeLayout) v).getChildAt(1);
            View bigLayout = ((RelativeLayout) v).getChildAt(2);

            int pointerIndex = event.getActionIndex();
            int pointerId = event.getPointerId(pointerIndex);

            if (dragPointerId == -1) { // Check if some other pointer is already active
                dragPointerId = pointerId; // If not, set as active pointer
            } else if (dragPointerId != pointerId) { // if many fingers down immediately
                return true;
            }

            switch (event.getActionMasked()) {
                // Starting a drag disables the seek bar and remembers whether it was away from
                // neutral before returning it to 20. It then raises the line above the others and
                // swaps the small image for the big layout.
                case MotionEvent.ACTION_DOWN:
                    if (verticalSeekBar != null) {
                        verticalSeekBar.setPressed(false);
                        verticalSeekBar.setEnabled(false);
                        if(verticalSeekBar.getProgress() -20 != 0)
                            sliderDragged = true;
                    }
                    resetSlider();
                    v.bringToFront();
                    lastTouchY = event.getRawY();
                    if (bigImage != null) {
                        bigImage.setPressed(true);
                    }
                    if (bigLayout != null) {
                        bigLayout.setVisibility(View.VISIBLE);
                    }
                    if (smallImage != null) {
                        smallImage.setVisibility(View.GONE);
                    }
                    setExtendPanelVisibility(View.INVISIBLE);
                    break;
                // Moves the line by the finger's raw Y delta and clamps its top margin so its
                // centre stays between the top of the expanded image and the viewer bottom. For
                // example, with viewer top 0, height 1000, bitmap 800, strength 50 and a 20-pixel
                // line: springOffset is 40, boundaryTop 160, and dragY stays within 150..990.
                case MotionEvent.ACTION_MOVE:
                    if (viewer == null || verticalSeekBar == null)
                        break;
                    // Despite its name, top holds the viewer height; bottom is the viewer's bottom
                    // edge.
                    int top = viewer.getHeight();
                    int bottom = viewer.getTop() + top;
                    int springOffset = (int) (viewer.getCurrentBitmapHeight() * 0.1f * (GLViewEngine.getInstance().getStrength() / 100.0f));
                    int boundaryTop = bottom - (viewer.getCurrentBitmapHeight() + springOffset);
                    RelativeLayout.LayoutParams paramDrag = (RelativeLayout.LayoutParams) v.getLayoutParams();

                    int halfLine = v.getMeasuredHeight() / 2;
                    dragY = paramDrag.topMargin + (event.getRawY() - lastTouchY);

                    if (dragY > bottom - halfLine) {
                        dragY = bottom - halfLine;
                    } else if (dragY < boundaryTop - halfLine) {
                        dragY = boundaryTop - halfLine;
                    }

                    // When the line's lower edge would pass the viewer bottom, bottomMargin is set
                    // to the negative overflow. For example, dragY 990 with height 20 gives 1010,
                    // so bottomMargin is -10; otherwise it is 0.
                    if ((dragY + v.getMeasuredHeight()) > bottom) {
                        paramDrag.bottomMargin = (int) (bottom - (dragY + v.getMeasuredHeight()));
                    } else {
                        paramDrag.bottomMargin = 0;
                    }
                    paramDrag.topMargin = (int) dragY;
                    v.setLayoutParams(paramDrag);

                    // Updated after the move so the next event adds only the movement since this
                    // one.
                    lastTouchY = event.getRawY();
                    updateLineImages(v);
                    break;
                // Ends the drag: restores the icons, frees the pointer slot, re-enables the seek
                // bar and re-sorts the lines so the offsets follow screen order. It then sends
                // progress 0 with the new ratios.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (bigImage != null) {
                        bigImage.setPressed(false);
                    }
                    if (bigLayout != null) {
                        bigLayout.setVisibility(View.GONE);
                    }
                    if (smallImage != null) {
                        smallImage.setVisibility(View.VISIBLE);
                    }
                    dragPointerId = -1;

                    if (verticalSeekBar != null) {
                        verticalSeekBar.setEnabled(true);
                    }
                    sortLines();

                    // A drag that began with the slider away from neutral lets the viewer refresh
                    // its height before the ratios are measured.
                    if (sliderDragged) {
                        resetViewer();
                        updateLineOffsets();
                        sliderDragged = false;
                    } else {
                        updateLineOffsets();
                    }
                    viewer.setScaleProgress(0, topOffset, middleOffset, bottomOffset, null);
                    setExtendPanelVisibility(View.VISIBLE);
                    onPanelIdle();
                    break;
            }

            return true;
        }
    };

    /**
     * Shows the message dialog with a positive button that closes it. The spring dialog text
     * depends on isAdd, which is true when the slider was clamped at the maximum and false at the
     * minimum.
     */
    private void showProgressDialog(boolean isAdd) {
        final DialogManager dialogManager = Globals.getInstance().getSharedHelper();
        final Activity activity = Globals.getInstance().getEditActivity();
        dialogManager.showMessageDialog(activity);
        dialogManager.setPositiveListener(new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onPositiveClick() {
                dialogManager.closeDialog(activity);
            }

            @Override
            public void onNegativeClick() {
            }
        });
        dialogManager.showSpringDialog(activity, isAdd);
    }

    @Override
    public void onCancel(Object caller, String status) {
    }

    /**
     * Runs once the viewer reports a non-empty size. The lines are laid out for that size and
     * shown, and the quick message shown in setupPanel or onApply is dismissed. Nothing happens if
     * the fragment is detached.
     */
    @Override
    public void onBoundaryChanged(int width, int height) {
        if (width > 0 && height > 0) {
            Activity activity = getActivity();
            if (activity != null) {
                layoutLines();
                setSpringMode(View.VISIBLE);
                Globals.getInstance().getSharedHelper().dismissUnlessDisabled(activity);
            }
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onComplete(Object caller) {
    }

    @Override
    public void onError(Object caller, String errorMessage) {
    }

    /**
     * Converts the t40dp dimension to pixels.
     */
    public int getPanelHeight() {
        return Globals.dimensionToPixels(R.dimen.t40dp);
    }

    /**
     * Photo-quality images take the reset path; onCancel dismisses the message shown in setupPanel.
     */
    VenusHelper.EffectCallback<EffectParams> paramCallback = new VenusHelper.EffectCallback<EffectParams>() {
        // Non-photo-quality images store the params and show the current image; photo-quality
        // images take the reset path instead.
        @Override
        public void onComplete(EffectParams params) {
            if (StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId())) {
                applyParamsWithReset(params);
            } else {
                applyParams(params);
            }
        }

        // A failure is handled as empty params, so the viewer still gets default filter settings.
        // onCancel then dismisses the message.
        @Override
        public void onError(Exception e) {
            onComplete(null);
            onCancel();
        }

        // Dismisses the quick message shown in setupPanel, if an edit activity exists.
        @Override
        public void onCancel() {
            EditViewActivity activity = Globals.getInstance().getEditActivity();
            if(activity != null) {
                Globals.getInstance().getSharedHelper().dismissUnlessDisabled(activity);
            }
        }
    };

    /**
     * Params are stored only when at least one edge is non-zero; null or all-zero params keep any
     * earlier lastParams. A copy is stored. The viewer is then given default filter settings for
     * the current image id.
     */
    private void applyParams(EffectParams params) {
        if(params != null && (params.getTop() != 0 || params.getBottom() != 0 || params.getLeft() != 0 || params.getRight() != 0)){
            lastParams = new EffectParams(params);
        }
        viewer.setFilterSettings(statusManager.getImageId(), DevelopSetting.createDefault(), DevelopSetting.createDefault(), DevelopSetting.createDefault(),0, 0, 0, GLViewEngine.EffectParam.ExtraFunc.None);
    }

    /**
     * Non-empty params clear the session's edit record and fetch and release a full-size buffer.
     * The viewer is then pointed at the same id renderPreview uses for photo-quality images.
     * lastParams is not updated here.
     */
    private void applyParamsWithReset(EffectParams params) {
        if(params != null && (params.getTop() != 0 || params.getBottom() != 0 || params.getLeft() != 0 || params.getRight() != 0)){
            EditSession editSession = (EditSession)StatusManager.getInstance().getImageState(StatusManager.getInstance().getImageId());
            editSession.getSessionRecord().getEditRecord().clear();
            ImageBuffer fullBuffer = ViewEngine.getInstance().getImageBuffer(StatusManager.getInstance().getImageId(), 1.0, null);
            if (fullBuffer != null) {
                fullBuffer.release();
            }
        }
        viewer.setFilterSettings(-9, DevelopSetting.createDefault(), DevelopSetting.createDefault(), DevelopSetting.createDefault(),0, 0, 0, GLViewEngine.EffectParam.ExtraFunc.None);
    }

    private void applyStatus(ImageState _status){
        if(_status.effectIndex != -1 &&
                (_status.effectParams != null && _status.effectParams.get(_status.effectIndex) != null)){
        }
        // The viewer gets default filter settings on the current image id, with no stored params
        // applied.
        viewer.setFilterSettings(statusManager.getImageId(), DevelopSetting.createDefault(), DevelopSetting.createDefault(), DevelopSetting.createDefault(),0, 0, 0, GLViewEngine.EffectParam.ExtraFunc.None);
    }

    /**
     * Copies the saved effect's params into lastParams when the list has an entry at the state's
     * effectIndex, so layoutLines can place the lines around that region.
     */
    private void applyStatusWithParams(ImageState _status){
        if(savedEffectList != null && savedEffectList.get(_status.effectIndex) != null){
            lastParams = new EffectParams(savedEffectList.get(_status.effectIndex).params);
        }
        viewer.setFilterSettings(-9, DevelopSetting.createDefault(),DevelopSetting.createDefault(), DevelopSetting.createDefault(),0, 0, 0, GLViewEngine.EffectParam.ExtraFunc.None);
    }

    /**
     * Chooses the source for the photo-quality preview: the session state's image wrapper when a
     * session state exists, otherwise the original buffer. It registers that buffer as the preview
     * and stores the returned id in StatusManager.
     */
    private void prepareEffect(){
        SessionState sessionStat =  ((EditSession)StatusManager.getInstance().getImageState(StatusManager.getInstance().getImageId())).getSessionState();
        long currentImageId = StatusManager.getInstance().getImageId();
        ImageState recordState = StatusManager.getInstance().getImageStateInfo(currentImageId);
        if(recordState != null &&
                recordState.effectIndex != -2 &&
                recordState.effectIndex != -1 &&
                (recordState.effectParams != null && recordState.effectParams.get(recordState.effectIndex) != null)){
        }
        ImageBuffer imageBuffer = null;
        if( sessionStat == null ){
            imageBuffer = ViewEngine.getInstance().getOriginalBuffer(currentImageId);
        }else{
            imageBuffer = sessionStat.getImageWrapper();
        }

        long previewID = ViewEngine.getInstance().setPreviewBuffer(imageBuffer);
        StatusManager.getInstance().setPreviewId(previewID);
    }

    /**
     * Reverses prepareEffect: no preview buffer, preview id -1, the failure flag cleared and both
     * effect lists dropped.
     */
    private void clearEffect(){
        ViewEngine.getInstance().setPreviewBuffer(null);
        StatusManager.getInstance().setPreviewId(-1);
        PreferenceHelper.clearApplyLargePhotoFailed();
        savedEffectList = null;
        effectList = null;
    }

    /**
     * Stores the buffer at the session's current index, so it becomes the session's image for that
     * step.
     */
    private void saveBitmapToEffect(ImageBuffer imageBuffer){
        long imageId = StatusManager.getInstance().getImageId();
        EditSession editSession = (EditSession)StatusManager.getInstance().getImageState(imageId);
        editSession.setImageBuffer(editSession.getCurrentIndex(), imageBuffer);
    }

    /**
     * Scales by the smaller of the width and height ratios so the result fits within the full
     * image. For example, full 4000x3000 and preview 1000x800 give ratios 4.0 and 3.75, so 3.75 is
     * used and the result is 3750x3000. The full buffer is fetched only for its size and released
     * at once.
     */
    private ImageBuffer scaleBitmap(ImageBuffer previewImageBuffer){
        // Scale the preview buffer so that it fits into the full-size image.
        ImageBuffer fullImageBuffer = ViewEngine.getInstance().getImageBuffer(StatusManager.getInstance().getImageId(), 1.0, null);
        int fullWidth = (int)fullImageBuffer.getWidth();
        int fullHeight = (int)fullImageBuffer.getHeight();
        fullImageBuffer.release();
        int previewWidth = (int)previewImageBuffer.getWidth();
        int previewBufferHeight = (int)previewImageBuffer.getHeight();
        float ratioWidth = (float)fullWidth /previewWidth;
        float ratioHeight = (float)fullHeight /previewBufferHeight;
        float ratio = Math.min(ratioWidth, ratioHeight);
        return ViewEngine.getInstance().scaleBuffer(previewImageBuffer, ratio);
    }
}

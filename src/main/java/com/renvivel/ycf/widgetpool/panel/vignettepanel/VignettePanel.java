/*
 * Lets the user place an elliptical vignette on the edited image and previews it live. Touch drags
 * on the overlay move the centre or resize the radii, a pinch scales both radii, and one seek bar
 * edits either shade or feather depending on the selected tab. Each change rebuilds a
 * DevelopSetting carrying a vignette RegionParam and pushes it to the viewer. On apply, that
 * setting is rendered through GLViewEngine, on a single-thread executor for the preview path, and
 * the result is written back into the StatusManager image state. The vignette lives in bitmap
 * pixels (sourcePoint, handleRadius) and is converted to view space through viewScale and the
 * pan-zoom viewer. setViewer must run before onActivityCreated, because the scale detector is only
 * created when a viewer is already set.
 */
package com.renvivel.ycf.widgetpool.panel.vignettepanel;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torletro.clgpuimage.Rotation;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.CmdSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.RegionParam;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine.EffectParam;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomViewer;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ViewSpaceConverter.ViewSpace;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ViewSpaceConverter.ViewSpaceOffset;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.widgetpool.common.SwipeTabBar;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.renvivel.ycf.widgetpool.vignetteview.VignetteDrawView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VignettePanel extends BaseEffectFragment implements SwipeTabBar.OnTabChangeListener {
    /**
     * Placeholder only; initPanel overwrites it with shadeFromProgress(25), which is -0.6.
     */
    private float shadeAmount = -0.16f;
    /**
     * Placeholder only; initPanel overwrites it with featherFromProgress(60), which is 0.3.
     */
    private float featherAmount = 0.5f;
    /**
     * Last slider position of each mode, restored by onTabSelected when the user switches tabs.
     */
    private int shadeProgress;
    private int featherProgress;
    /**
     * offsetX/offsetY are the margins of the centred, scaled bitmap inside the view; viewScale is
     * the viewer scale read at the last viewport update.
     */
    private float offsetX, offsetY, viewScale;
    private int viewWidth, viewHeight;
    /**
     * Vignette centre in bitmap pixel coordinates.
     */
    private PointF sourcePoint = new PointF();
    /**
     * Ellipse half-axes in bitmap pixels; multiplied by viewScale to get view pixels.
     */
    private PointF handleRadius = new PointF();
    /**
     * Scratch point reused by applyEffect to avoid an allocation on every change.
     */
    private PointF screenPoint = new PointF();

    private VignetteDrawView drawView = null;
    /**
     * Reused return objects. radiusPoint also holds the view-space radii that dragHandle and
     * scaleRadius grow or shrink, so its value comes from the last getRadiusPoint call or the last
     * resize here.
     */
    private PointF centerPoint = new PointF();
    private PointF radiusPoint = new PointF();

    /**
     * Id of the finger that owns the current drag; -1 means no drag is in progress.
     */
    private int pointerId = -1;
    /**
     * Vignette centre in view space, captured by hitTestAction when a drag starts.
     */
    private PointF dragStartPoint = new PointF();
    /**
     * Finger position at drag start; for outline resizing it advances on every move so each step
     * is incremental.
     */
    private PointF touchStartPoint = new PointF();
    private ScaleGestureDetector scaleDetector;

    private actionType currentAction;

    private SwipeTabBar tabBar;
    private VGMode mode;

    /**
     * A single thread makes queued preview renders run one at a time, in order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Last setting built by applyEffect; stays null until applyEffect runs. onApply renders a copy
     * of it.
     */
    private DevelopSetting setting;
    /**
     * Image id captured when the panel opens; all apply and render steps target this id.
     */
    private long statusId;

    /**
     * Bitmap size read from the viewer on layout; zero until then, and applyEffect and
     * updateViewport do nothing while it is zero.
     */
    private int bitmapWidth, bitmapHeight;

    /**
     * Maps slider progress 0..200 to a shade of -0.8..0.8, with 100 as neutral.
     */
    private static final float BASE_RATIO_SHADE = 0.008f;

    /**
     * Selects which value the shared seek bar is currently editing.
     */
    public enum VGMode {
        SHADE_MODE, FEATHER_MODE,
    }

    /**
     * Which part of the overlay a touch grabbed: the centre, one of four axis handles, elsewhere
     * on the outline, or the ellipse interior.
     */
    public enum actionType {
        TOUCH_UNDEFINED, TOUCH_CENTER, TOUCH_CIRCLE_LEFT, TOUCH_CIRCLE_TOP, TOUCH_CIRCLE_RIGHT, TOUCH_CIRCLE_BOTTOM, TOUCH_CIRCLE_OTHER, TOUCH_CIRCLE_INSIDE
    };

    private GPUImageViewer viewer;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (sliderValueText != null) {
                sliderValueText.setVisibility(View.GONE);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (sliderValueText != null) {
                sliderValueText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Programmatic moves, such as the tab-switch animation or setProgress in initPanel,
            // must not overwrite the stored values or re-render.
            if (!fromUser) {
                return;
            }

            final int sliderValue;
            final float amount;
            // Shade shows -100..100 (progress 25 shows -75). Feather shows 0..100 (progress 60
            // shows 30).
            if (mode == VGMode.SHADE_MODE) {
                amount = shadeFromProgress(progress);
                shadeAmount = amount;
                shadeProgress = progress;
                sliderValue = progress - 100;
            } else {
                amount = featherFromProgress(progress);
                featherAmount = amount;
                featherProgress = progress;
                sliderValue = progress / 2;
            }

            if (sliderValueText != null) {
                sliderValueText.setText(String.valueOf(sliderValue));
            }

            applyEffect();
        }
    };

    /**
     * Linear mapping around the midpoint: progress 25 gives (25-100)*0.008 = -0.6, progress 100
     * gives 0, and progress 200 gives 0.8.
     */
    private float shadeFromProgress(int progress) {
        return (progress - 100.0f) * BASE_RATIO_SHADE;
    }

    /**
     * Gives progress/200, so 60 becomes 0.3. Progress 0 to 2 clamps to 0.01, and with max 200 only
     * progress 199 and 200 clamp to 0.99.
     */
    private float featherFromProgress(int progress) {
        final float featherAmount;
        // keep the feather amount away from the very ends of the range
        if (progress < 3) {
            featherAmount = 0.01f;
        } else if (progress > seekBar.getMax() - 2) {
            featherAmount = 0.99f;
        } else {
            featherAmount = progress / 200.0f;
        }
        return featherAmount;
    }

    @Override
    public void onTabSelected(View selectedTab, int nextSelected, Object extra) {

        final int id = selectedTab.getId();
        if (id == R.id.VGShade) {
            mode = VGMode.SHADE_MODE;
            animateSliderTo(shadeProgress);
        } else if (id == R.id.VGFeather) {
            mode = VGMode.FEATHER_MODE;
            animateSliderTo(featherProgress);
        }
    }

    @Override
    protected void onCompareStart() {
        fadeEffects(true);

    }

    @Override
    protected void onCompareEnd() {
        fadeEffects(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_vignette, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPanel();
        bindSeekBarListener();
        hideBottomBar();
        StatusManager.getInstance().notifyPostAction();
    }

    private void initPanel() {
        // Sets up the panel defaults: shade progress 25, feather progress 60, shade mode, and a
        // 0..200 slider.
        setupPanel(BaseEffectFragment.SliderMode.SLIDER_IN_EDIT_VIEW, BaseEffectFragment.ButtonMode.BTN_SHOW,
                BaseEffectFragment.ButtonMode.BTN_HIDE);

        showTopToolBar(this, R.string.common_Vignette);

        shadeAmount = shadeFromProgress(25);
        featherAmount = featherFromProgress(60);
        statusId = StatusManager.getInstance().getImageId();

        if (viewer != null) {
            // Clears any earlier effect from the viewer with default settings before the vignette
            // preview starts.
            viewer.setEffectSettings(StatusManager.getInstance().getImageId(), DevelopSetting.createDefault(), 1.0);

            // Pinch gestures need this detector, so it exists only if setViewer was called before
            // this point.
            scaleDetector = new ScaleGestureDetector(viewer.getContext(), new ScaleListener());
        }

        setButtonEnabled(BaseEffectFragment.ButtonType.APPLY, true);

        drawView = (VignetteDrawView) getActivity().findViewById(R.id.VignetteDrawView);
        if (drawView != null) {
            drawView.setPanel(this);
            drawView.setOnTouchListener(touchListener);
            // Starts the overlay's auto-hide timer; each touch event restarts it.
            drawView.scheduleHide();
        }

        shadeProgress = 25;
        featherProgress = 60;
        mode = VGMode.SHADE_MODE;

        // The range must be 200 because shadeFromProgress and featherFromProgress both assume
        // 0..200.
        seekBar.setMax(200);
        seekBar.setProgress(shadeProgress);

        tabBar = (SwipeTabBar) panelView.findViewById(R.id.VGOptionTabBar);
        tabBar.setOnTabChangeListener(this);
        tabBar.selectTab(0, false, true, null);
    }

    /**
     * Undoes initPanel and setViewer: it detaches the listeners from the draw view and viewer,
     * releases the exporter, and drops both references.
     */
    private void releasePanel() {
        setButtonEnabled(BaseEffectFragment.ButtonType.APPLY, false);
        clearListeners();
        if (drawView != null) {
            drawView.setPanel(null);
            drawView.setOnTouchListener(null);
            drawView = null;
        }
        if (viewer != null) {
            viewer.removeOnLayoutChangeListener(layoutListener);
            viewer.releaseExporter();
            viewer = null;
        }
    }

    private void bindSeekBarListener() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePanel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops accepting new preview renders; tasks already queued still run.
        executor.shutdown();
    }

    @Override
    public void onApply(ToolBarHost toolbarHost) {
        if (drawView != null) {
            drawView.setVisibility(View.GONE);
        }
        DevelopSetting setting = this.setting.copy();
        Globals.getInstance().getSharedHelper().showBusyIndicator(Globals.getInstance().getEditActivity());
        if (StatusManager.getInstance().isPhotoQuality(statusId)) {
            applyEffectFromSetting(setting);
        } else {
            renderPreview(setting);
        }
    }

    private void applyEffectFromSetting(DevelopSetting setting) {
        // Strength 1.0, normal rotation and no extra function, so the export matches the live
        // preview settings.
        EffectParam effectParam = new EffectParam(setting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
        final int width = viewer.getHigherSourceWidth();
        final int height = viewer.getHigherSourceHeight();
        renderEffect(width, height, effectParam);
    }

    private void renderEffect(int width, int height, EffectParam effectParam) {
        // The failure flag is set before the export and cleared only by finishEdit or onClose on
        // photo-quality images, so it stays set if neither runs.
        PreferenceHelper.setApplyLargePhotoFailed();
        viewer.exportWithEffects(width, height, effectParam, null, null, new GLViewEngine.Callback<Bitmap>() {
            @Override
            public void onResult(Object cookie, Bitmap bitmap) {
                final ImageBuffer srcImgBuffer = new ImageBuffer();

                srcImgBuffer.copyFromBitmap(bitmap);
                long newId = StatusManager.getInstance().getImageId();
                ImageState imageState = StatusManager.getInstance().getImageStateInfo(newId);
                if (imageState != null) {
                    imageState = ImageState.builder(imageState).setImageId(statusId).setWidth(srcImgBuffer.getWidth())
                            .setHeight(srcImgBuffer.getHeight()).setPanel(StatusManager.Panel.PANEL_VIGNETTE).build();
                    ((EditSession) StatusManager.getInstance().getImageState(statusId)).updateState(imageState, srcImgBuffer);

                    srcImgBuffer.release();

                    DevelopSetting setting = VignettePanel.this.setting.copy();
                    renderPreview(setting);
                } else {
                    srcImgBuffer.release();
                    finishEdit();
                }
            }

            @Override
            public void onError(Object cookie, String message) {
                finishEdit();
            }
        });
    }




    /**
     * In the background, copies the stored image at scale 1.0 into an ARGB_8888 bitmap. On the UI
     * thread it then queues that bitmap for GL rendering with the given setting.
     */
    private void renderPreview(DevelopSetting setting) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return prepareBitmap((Void[])params);
            }

            @Override
            protected void onPostExecute(Object obj) {
                renderResult((Bitmap)obj);
            }

            protected Bitmap prepareBitmap(Void... unused) {

                // The source buffer is released right after copying; the bitmap it fills is
                // recycled later by renderFinal's callback.
                ImageBuffer sourceBuffer = ViewEngine.getInstance().getImageBuffer(statusId, 1.0, null);

                Bitmap sourceBitmapToRender = BitmapUtils2.createBitmap((int) sourceBuffer.getWidth(), (int) sourceBuffer.getHeight(), Bitmap.Config.ARGB_8888);


                sourceBuffer.copyToBitmap(sourceBitmapToRender);
                sourceBuffer.release();

                return sourceBitmapToRender;
            }

            protected void renderResult(Bitmap sourceBitmapToRender) {
                EffectParam effectParam = new EffectParam(setting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
                renderFinal(sourceBitmapToRender, effectParam);
            }

        }.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * On success, the source bitmap is recycled and the rendered bitmap is copied into an
     * ImageBuffer and recycled too. The state is then applied; every outcome releases the buffer
     * and calls finishEdit, and only success records an undo/redo step.
     */
    private void renderFinal(final Bitmap sourceBitmap, EffectParam effectParam) {
        GLViewEngine.Callback<Bitmap> myCallback = new GLViewEngine.Callback<Bitmap>() {
            @Override
            public void onResult(Object cookie, Bitmap myBitmap) {
                sourceBitmap.recycle();

                final ImageBuffer srcImgBuffer = new ImageBuffer();

                srcImgBuffer.copyFromBitmap(myBitmap);
                myBitmap.recycle();

                ImageState imageState = StatusManager.getInstance().getImageStateInfo(statusId);
                if (imageState != null) {
                    imageState = ImageState.builder(imageState).setImageId(statusId).setWidth(srcImgBuffer.getWidth())
                            .setHeight(srcImgBuffer.getHeight()).setPanel(StatusManager.Panel.PANEL_VIGNETTE).build();
                    StatusManager.applyImageStateWithCallback(imageState, srcImgBuffer, new CompletionCallback() {

                        @Override
                        public void onSuccess() {
                            srcImgBuffer.release();

                            StatusManager.getInstance().logUndoRedoState();

                            finishEdit();
                        }

                        @Override
                        public void onFailure() {
                            srcImgBuffer.release();
                            finishEdit();
                        }

                        @Override
                        public void onCancel() {
                            srcImgBuffer.release();
                            finishEdit();
                        }

                    });
                } else {
                    srcImgBuffer.release();
                    finishEdit();
                }
            }

            @Override
            public void onError(Object cookie, String message) {
                sourceBitmap.recycle();
                finishEdit();
            }
        };

        GLViewEngine.getInstance().queueEffectBitmap(sourceBitmap, effectParam, null, null, myCallback, null);
    }

    /**
     * Toolbar and busy-indicator changes are posted to the UI thread because this runs from render
     * callbacks. The large-photo failure flag is cleared here once the photo-quality path ends.
     */
    private void finishEdit() {
        Globals.getInstance().getEditActivity().runOnUiThread(new Runnable() {
            public void run() {
                resetToolBars();
                Globals.getInstance().getSharedHelper().hideBusyIndicator(Globals.getInstance().getEditActivity());
            }
        });
        if (StatusManager.getInstance().isPhotoQuality(statusId)) {
            PreferenceHelper.clearApplyLargePhotoFailed();
        }
    }

    @Override
    public void onClose() {
        resetToolBars();
        if (StatusManager.getInstance().isPhotoQuality(statusId)) {
            PreferenceHelper.clearApplyLargePhotoFailed();
        }
    }

    /**
     * Resets the vignette to the bitmap centre with radii at 90% of the half sizes. For a 1000x800
     * bitmap that gives centre (500,400) and radii (450,360). Non-positive sizes leave everything
     * unchanged.
     */
    private void setCanvasSize(int width, int height) {
        if (width > 0 && height > 0) {
            float x = width * 0.5f;
            float y = height * 0.5f;
            sourcePoint.x = x;
            sourcePoint.y = y;

            handleRadius.x = x * 0.9f;
            handleRadius.y = y * 0.9f;
        }
    }

    /**
     * Returns a shared PointF that the next call overwrites; callers must not keep it.
     */
    public PointF getCenterPoint() {
        final ViewSpace vs = getPanZoomPosition();
        centerPoint.set(vs.viewSpaceX, vs.viewSpaceY);
        return centerPoint;
    }

    /**
     * Converts the radii to view pixels; 450 bitmap pixels at viewScale 0.5 gives 225.
     */
    public PointF getRadiusPoint() {
        final float x = handleRadius.x * viewScale;
        final float y = handleRadius.y * viewScale;
        radiusPoint.set(x, y);
        return radiusPoint;
    }

    /**
     * Normalises the centre to 0..1 of the bitmap, then lets the pan-zoom viewer map it to view
     * coordinates, so the current pan and zoom are applied.
     */
    private ViewSpace getPanZoomPosition() {
        final float pixelPositionX = sourcePoint.x / this.bitmapWidth;
        final float pixelPositionY = sourcePoint.y / this.bitmapHeight;

        return ((GPUImagePanZoomViewer) viewer).convertToViewSpace(pixelPositionX, pixelPositionY, false);
    }

    /**
     * Assumes the scaled bitmap is centred in the view. For a 1080x1920 view, a 1000x800 bitmap
     * and scale 1.08, the scaled size is 1080x864, giving offsets (0, 528).
     */
    private void updateViewport(int width, int height) {
        if (drawView != null && this.bitmapWidth > 0 && this.bitmapHeight > 0) {
            this.viewWidth = width;
            this.viewHeight = height;
            this.viewScale = viewer.getScale();
            final float scaledBitmapWidth = this.bitmapWidth * viewScale;
            final float scaledBitmapHeight = this.bitmapHeight * viewScale;
            this.offsetX = (width - scaledBitmapWidth) * 0.5f;
            this.offsetY = (height - scaledBitmapHeight) * 0.5f;
            drawView.invalidate();
        }
    }

    /**
     * Builds a version 6 setting with empty global and local commands, plus the vignette as a
     * region in normalised image coordinates.
     */
    private void applyEffect() {
        if (viewer != null && this.bitmapWidth > 0 && this.bitmapHeight > 0) {
            CmdSetting cmdGlobal = new CmdSetting();
            CmdSetting cmdLocal = new CmdSetting();
            DevelopSetting setting = new DevelopSetting();
            setting.setVersion(6.0F);
            setting.put("global", cmdGlobal);
            setting.put("local", cmdLocal);

            // Projects the centre to screen space with the stored scale and offsets, then asks the
            // viewer for the matching normalised image point.
            screenPoint.x = sourcePoint.x * viewScale + offsetX;
            screenPoint.y = sourcePoint.y * viewScale + offsetY;

            ViewSpaceOffset viewSpace = ((GPUImagePanZoomViewer) viewer).convertToImageSpace(screenPoint.x, screenPoint.y, false);
            final PointF viewSpacePoint = new PointF(viewSpace.pointX, viewSpace.pointY);
            // Radii as fractions of the bitmap size; 450 of 1000 pixels gives 0.45.
            final float[] radiusRatio = new float[] { handleRadius.x / this.bitmapWidth, handleRadius.y / this.bitmapHeight };

            RegionParam regionParam = new RegionParam(viewSpacePoint, radiusRatio, featherAmount, shadeAmount);
            setting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLVignette, regionParam);

            // Kept so onApply renders exactly what is being previewed.
            this.setting = setting;

            viewer.setImageSettings(
                    StatusManager.getInstance().getImageId(),
                    setting,
                    1.0,
                    true);
        }
    }

    /**
     * Registering the layout listener is what feeds bitmap and view sizes into this panel; without
     * it the vignette never appears.
     */
    public void setViewer(GPUImageViewer viewer) {
        this.viewer = viewer;
        if (this.viewer != null) {
            this.viewer.addOnLayoutChangeListener(layoutListener);
        }
    }


    public void fadeEffects(boolean fade) {
        // Strength 0 shows the unedited image and 1 shows the full effect; the call is skipped
        // until the viewer is initialised.
        if (viewer != null && viewer.isInitialized()) {
            viewer.setStrength(DevelopSetting.EffectMode.ALL, fade ? 0.0 : 1.0);
        }
    }

    private View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (viewer != null) {
                int bitmapWidth = viewer.getBitmapWidth();
                int bitmapHeight = viewer.getBitmapHeight();
                int viewWidth = viewer.getWidth();
                int viewHeight = viewer.getHeight();
                if (bitmapWidth != VignettePanel.this.bitmapWidth || bitmapHeight != VignettePanel.this.bitmapHeight) {
                    VignettePanel.this.bitmapWidth = bitmapWidth;
                    VignettePanel.this.bitmapHeight = bitmapHeight;
                    setCanvasSize(VignettePanel.this.bitmapWidth, VignettePanel.this.bitmapHeight);
                }
                if (viewWidth != VignettePanel.this.viewWidth || viewHeight != VignettePanel.this.viewHeight) {
                    updateViewport(viewWidth, viewHeight);
                }
                applyEffect();
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            boolean bHandled = true;
            int action = event.getActionMasked();

            // A cancel, or the tracked finger lifting while others stay down, ends the current
            // drag and clears the highlight.
            if (pointerId != -1 && (action == MotionEvent.ACTION_CANCEL
                    || (action == MotionEvent.ACTION_POINTER_UP && event.getPointerId(event.getActionIndex()) == pointerId))) {
                pointerId = -1;
                drawView.setTouchHighlight(currentAction, false);
            }

            //Keeps pointerId of first finger which starts dragging
            //and for check which pointer moves
            if (event.getPointerCount() >= 2)//2 finger control pinch
            {
                // With two or more fingers, the gesture is treated as a pinch on the radii and the
                // single-finger drag logic is skipped.
                if (drawView.isHidden())
                    drawView.show();
                scaleDetector.onTouchEvent(event);
            } else //1 finger control dragging
            {

                if (pointerId == -1) {
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                        // A tap that misses every part of the overlay hides it only if it was
                        // already visible. A tap on a hidden overlay just reveals it.
                        final boolean preHidden = drawView.isHidden();
                        if (preHidden)
                            drawView.show();

                        int iPointerIndex = event.getActionIndex();
                        final float targetX = event.getX(iPointerIndex);
                        final float targetY = event.getY(iPointerIndex);
                        // The hit test also records the centre in view space, which dragHandle
                        // measures from.
                        currentAction = hitTestAction(targetX, targetY);
                        if (currentAction != actionType.TOUCH_UNDEFINED)//first finger starts dragging
                        {
                            pointerId = event.getPointerId(iPointerIndex);
                            touchStartPoint.x = targetX;
                            touchStartPoint.y = targetY;
                        } else{
                            if (!preHidden)
                                drawView.hide();
                        }
                    }
                } else {
                    // While dragging, only events from the tracked finger move the overlay; events
                    // from other fingers return false.
                    if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                        int iPointerIndex = event.getActionIndex();
                        final int currentPointerId = event.getPointerId(iPointerIndex);
                        if (currentPointerId == pointerId) {
                            final float targetX = event.getX(iPointerIndex);
                            final float targetY = event.getY(iPointerIndex);
                            dragHandle(targetX, targetY);

                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                pointerId = -1;
                                drawView.setTouchHighlight(currentAction, false);
                            }
                        } else
                            bHandled = false;
                    }
                }
            }

            // Restarts the auto-hide timer on every touch event, handled or not.
            drawView.scheduleHide();
            return bHandled;
        }
    };

    /**
     * Checks the touch against each part in priority order: centre, left, top, right and bottom
     * handles, then the outline band, then the interior. The handle radius is 4% of the shorter
     * view side, 43.2 px on a 1080-wide view.
     */
    public actionType hitTestAction(float x, float y) {
        final float circleRatio = 0.040f;
        final float touchRadius = circleRatio * Math.min(viewWidth, viewHeight);
        actionType action = actionType.TOUCH_UNDEFINED;

        final ViewSpace vs = getPanZoomPosition();
        final float vcx = vs.viewSpaceX;
        final float vcy = vs.viewSpaceY;
        final float rx = handleRadius.x * viewScale;
        final float ry = handleRadius.y * viewScale;
        final PointF vcl = new PointF(vcx - rx, vcy);
        final PointF vct = new PointF(vcx, vcy - ry);
        final PointF vcr = new PointF(vcx + rx, vcy);
        final PointF vcb = new PointF(vcx, vcy + ry);

        float centerDelta = (float) Math.sqrt(Math.pow((double) (vcx - x), 2.0) + Math.pow((double) (vcy - y), 2.0));
        float leftDelta = (float) Math.sqrt(Math.pow((double) (vcl.x - x), 2.0) + Math.pow((double) (vcl.y - y), 2.0));
        float topDelta = (float) Math.sqrt(Math.pow((double) (vct.x - x), 2.0) + Math.pow((double) (vct.y - y), 2.0));
        float rightDelta = (float) Math.sqrt(Math.pow((double) (vcr.x - x), 2.0) + Math.pow((double) (vcr.y - y), 2.0));
        float bottomDelta = (float) Math.sqrt(Math.pow((double) (vcb.x - x), 2.0) + Math.pow((double) (vcb.y - y), 2.0));

        float rx2_rhs = (float) Math.pow((double) rx, 2.0);
        float ry2_rhs = (float) Math.pow((double) ry, 2.0);
        // Ellipse equation value: 1 on the outline, below 1 inside, above 1 outside.
        float ecDelta = ((float) Math.pow((double) (x - vcx), 2.0) / rx2_rhs + (float) Math.pow((double) (y - vcy), 2.0) / ry2_rhs);

        boolean insideCenter = (centerDelta < touchRadius);
        boolean insideLHandle = (leftDelta < touchRadius);
        boolean insideTHandle = (topDelta < touchRadius);
        boolean insideRHandle = (rightDelta < touchRadius);
        boolean insideBHandle = (bottomDelta < touchRadius);

        float rMin = rx < ry ? rx : ry;
        float penThresholdS = 0.04f * Math.min(viewWidth, viewHeight);
        float penThresholdL = 0.07f * Math.min(viewWidth, viewHeight);
        // Smaller ellipses get a wider outline band. On a 1080-wide view, a shorter radius under
        // 43.2 px gives 0.60, up to 75.6 px gives 0.30, and above that 0.20. A radius of 225 px
        // therefore accepts values from 0.8 to 1.2.
        float threshold = rMin < penThresholdS ? 0.60f : (rMin >= penThresholdS && rMin <= penThresholdL ? 0.30f : 0.20f);
        boolean insideOtherHandle = Math.abs(ecDelta - 1) < threshold;
        boolean insideDragArea = ecDelta < 1;

        if (insideCenter) {
            action = actionType.TOUCH_CENTER;
        } else if (insideLHandle) {
            action = actionType.TOUCH_CIRCLE_LEFT;
        } else if (insideTHandle) {
            action = actionType.TOUCH_CIRCLE_TOP;
        } else if (insideRHandle) {
            action = actionType.TOUCH_CIRCLE_RIGHT;
        } else if (insideBHandle) {
            action = actionType.TOUCH_CIRCLE_BOTTOM;
        } else if (insideOtherHandle) {
            action = actionType.TOUCH_CIRCLE_OTHER;
        } else if (insideDragArea) {
            action = actionType.TOUCH_CIRCLE_INSIDE;
        }

        // Side effects: highlights the hit part and stores the view-space centre in
        // dragStartPoint, which dragHandle relies on.
        drawView.setTouchHighlight(action, true);
        dragStartPoint.set(vs.viewSpaceX, vs.viewSpaceY);

        return action;
    }

    /**
     * Radii never drop below 2% of the shorter view side, 21.6 px on a 1080-wide view.
     */
    public void dragHandle(float x, float y) {
        final float minRadiusRatio = 0.02f;
        final float minRadius = minRadiusRatio * Math.min(viewWidth, viewHeight);

        if (currentAction == actionType.TOUCH_CENTER || currentAction == actionType.TOUCH_CIRCLE_INSIDE) {
            // Moves the centre by the finger's offset from its start, clamps it to the view, then
            // converts it back to bitmap pixels through normalised image coordinates.
            float newX = dragStartPoint.x + (x - touchStartPoint.x);
            float newY = dragStartPoint.y + (y - touchStartPoint.y);

            newX = Math.min(Math.max(newX, 0), viewWidth);
            newY = Math.min(Math.max(newY, 0), viewHeight);

            ViewSpaceOffset imagePoint = ((GPUImagePanZoomViewer) viewer).convertToImageSpace(newX, newY, false);
            sourcePoint.x = imagePoint.pointX * this.bitmapWidth;
            sourcePoint.y = imagePoint.pointY * this.bitmapHeight;

        } else if (currentAction == actionType.TOUCH_CIRCLE_TOP || currentAction == actionType.TOUCH_CIRCLE_BOTTOM) {
            // The new half-axis is the finger's vertical distance from the centre at drag start.
            // For example, 300 px at viewScale 0.5 gives 600 bitmap pixels.
            float delta = Math.max(Math.abs(y - dragStartPoint.y), minRadius);
            handleRadius.y = delta / viewScale;
        } else if (currentAction == actionType.TOUCH_CIRCLE_LEFT || currentAction == actionType.TOUCH_CIRCLE_RIGHT) {
            float delta = Math.max(Math.abs(x - dragStartPoint.x), minRadius);
            handleRadius.x = delta / viewScale;
        } else if (currentAction == actionType.TOUCH_CIRCLE_OTHER) {
            // Compares the finger's distance from the centre at the previous touch and now, and
            // grows or shrinks both radii by that difference in view pixels, so the ellipse scales
            // without changing shape.
            float delta1 = (float) Math.sqrt(Math.pow((double) (Math.abs(dragStartPoint.x - touchStartPoint.x)), 2) + Math.pow((double) (Math.abs(dragStartPoint.y - touchStartPoint.y)), 2));
            float delta2 = (float) Math.sqrt(Math.pow((double) (Math.abs(dragStartPoint.x - x)), 2) + Math.pow((double) (Math.abs(dragStartPoint.y - y)), 2));
            float deltaAdj = Math.abs(delta2 - delta1);
            if (delta2 > delta1) {
                radiusPoint.x = Math.abs(radiusPoint.x + deltaAdj);
                radiusPoint.y = Math.abs(radiusPoint.y + deltaAdj);
            } else {
                radiusPoint.x = Math.abs(radiusPoint.x - deltaAdj);
                radiusPoint.y = Math.abs(radiusPoint.y - deltaAdj);
            }

            radiusPoint.x = Math.max(radiusPoint.x, minRadius);
            radiusPoint.y = Math.max(radiusPoint.y, minRadius);
            handleRadius.x = radiusPoint.x / viewScale;
            handleRadius.y = radiusPoint.y / viewScale;

            touchStartPoint.x = x;
            touchStartPoint.y = y;
        }

        applyEffect();
        drawView.invalidate();

    }

    /**
     * Multiplies both view-space radii by the pinch factor. The change is accepted only if both
     * stay at or above 2% of the shorter side and below the view diagonal, about 2203 px for
     * 1080x1920; otherwise the radii stay unchanged, though the effect is still reapplied.
     */
    private void scaleRadius(float factor) {
        if (drawView != null) {
            final float maxMagnifyRatio = (float) Math.sqrt(Math.pow(viewWidth, 2) + Math.pow(viewHeight, 2));
            final float minRadiusRatio = 0.02f;
            final float minMagnifyRatio = minRadiusRatio * Math.min(viewWidth, viewHeight);

            float rxFactorTemp = radiusPoint.x * factor;
            float ryFactorTemp = radiusPoint.y * factor;
            if (rxFactorTemp < maxMagnifyRatio && rxFactorTemp >= minMagnifyRatio && ryFactorTemp < maxMagnifyRatio && ryFactorTemp >= minMagnifyRatio) {
                radiusPoint.x = rxFactorTemp;
                handleRadius.x = radiusPoint.x / viewScale;
                radiusPoint.y = ryFactorTemp;
                handleRadius.y = radiusPoint.y / viewScale;
            }
            applyEffect();
            drawView.invalidate();
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Returning true lets the detector reset its baseline, so each factor is relative to
            // the previous callback and scaling compounds step by step.
            float factor = scaleGestureDetector.getScaleFactor();
            scaleRadius(factor);
            return true;
        }
    }

    public int getPanelHeight() {
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }

    /**
     * True only while a drag is active and it was started on the given part.
     */
    public boolean isTouching(actionType actionType) {
        return (pointerId != -1 && currentAction == actionType);
    }
}

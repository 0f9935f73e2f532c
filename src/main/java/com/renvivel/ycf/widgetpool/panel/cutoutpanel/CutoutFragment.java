/*
 * Drives the cutout editing screen. A tab bar swaps between two template adapters, and picking a
 * template downloads it if needed before turning it into a layered develop setting that the GPU
 * viewer renders with the stroke-engine mask. The nested SettingBuilder reads a template's layers
 * into background, foreground and sticker settings. For fun templates, or while a picked
 * background is in use, it starts the PanZoomController, which lets the user drag, pinch, rotate
 * and mirror the foreground box and feeds the result to the viewer's pan-zoom filter as a matrix.
 * Views are built once both the activity and the options fragment are present. Any resume after a
 * pause reloads the selected template while keeping the current transform, and exporting reads the
 * rendered bitmap back from the viewer for the shared exporter.
 */
package com.renvivel.ycf.widgetpool.panel.cutoutpanel;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torletro.clgpuimage.CLBaseFilter;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.StrokeEngine;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedFragment;
import com.renvivel.ycf.kernelctrl.fragmentmonitor.ManagedView;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BlendParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.DevelopSettingsBundle;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ResourceKey;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomFilter;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImagePanZoomViewer;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ViewSpaceConverter;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.common.SwipeTabBar;
import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectSettingParser;
import com.renvivel.ycf.widgetpool.toolbar.TopToolBar;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the tab bar's listener, as the download listener of whichever adapter is current, and as
 * the develop listener of settings that use pan-zoom.
 */
public class CutoutFragment extends ManagedFragment implements DevelopSetting.DevelopListener, SwipeTabBar.OnTabChangeListener, CutoutAdapters.TemplateAdapter.OnDownloadFailedListener, CutoutAdapters.TemplateAdapter.OnDownloadCompleteListener {
    private SwipeTabBar tabBar;
    private HorizontalGridView templateGrid;
    private CutoutAdapters.TemplateAdapter<?> templateAdapter;
    private View cutoutBackgroundButton;
    private long statusId;
    private TopToolBar toolBar;
    private GPUImagePanZoomViewer viewer;
    private CutoutPanelFragment optionsFragment;
    /**
     * Stays -1 until a first template is chosen; onTabSelected uses that to auto-select index 0.
     */
    private long selectedTemplateId = -1;
    /**
     * Holds the id from before the latest selection so a failed download can roll back to it.
     */
    private long previousTemplateId = -1;
    /**
     * Set only when the library picker is actually launched, and cleared by the next onResume,
     * which is where the pick is read back.
     */
    private boolean pickingBackground;
    private PanZoomController panZoomController;
    private final View.OnClickListener libraryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            if (activity != null) {
                final Intent intent = new Intent(activity, LibraryPickerActivity.class);
                intent.putExtra("LibraryPickerActivity_STATE", new LibraryPickerActivity.State(ViewName.cutoutCropView));
                intent.putExtra("CUTOUT_REQUEST_BACKGROUND", true);
                activity.startActivity(intent);
                pickingBackground = true;
            }
        }
    };
    private final AdapterView.ItemClickListener gridItemClickListener = new AdapterView.ItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectTemplate(position, true);
        }
    };
    /**
     * Both come from the stroke engine once, at construction: the mask goes into every cutout
     * bundle, and the bounds are the image-space rect the pan-zoom math centres on.
     */
    private final ByteBuffer maskBuffer = StrokeEngine.getInstance().getBuffer(true);
    private final RectF imageBounds = StrokeEngine.getInstance().getRect();
    private final SettingBuilder settingBuilder = new SettingBuilder();
    /**
     * True when a picked background buffer existed at the last return from the picker.
     */
    private boolean previewAvailable;
    /**
     * Set from the category only when loadTemplate runs with apply true, and cleared on return
     * from the picker.
     */
    private boolean funMode;
    /**
     * Each terminal callback removes this listener, so it answers one render only; on completion
     * clearListener is posted to the viewer's queue rather than called inside the callback.
     */
    private final GPUImageViewer.ViewerStateChangeListener viewerListener = new GPUImageViewer.ViewerStateChangeListener() {
        @Override
        public void onBoundaryChanged(final int visibleWidth, final int visibleHeight) {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onComplete(Object tag) {
            viewer.removeListener(this);
            viewer.post(new Runnable() {
                @Override
                public void run() {
                    clearListener();
                }
            });
        }

        @Override
        public void onError(Object tag, String message) {
            viewer.removeListener(this);
        }

        @Override
        public void onCancel(Object tag, String reason) {
            viewer.removeListener(this);
        }
    };
    /**
     * Set by onPause and consumed by the next onResume.
     */
    private boolean resumePending;
    /**
     * True only while message 1 reloads a template; it makes beginTransform return early, so the
     * reload keeps the user's offset, scale, rotation and mirroring.
     */
    private boolean applyingTemplate;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 reloads the selected template with apply false, so funMode is left
                // unchanged; a template that is missing or not downloaded is skipped.
                case 1:
                    final CutoutTemplateFactory.Template template = CutoutTemplateManager.getInstance().getTemplate(selectedTemplateId);
                    applyingTemplate = true;
                    if (template != null && template.isDownloaded()) {
                        loadTemplate(template, false);
                    }
                    applyingTemplate = false;
                    break;
            }
        }
    };

    /**
     * Each tab switch builds a fresh adapter, seeds it with the current selection and makes this
     * fragment its download listener. An extra carries a template from selectTemplateTab, which is
     * then selected at its position in the new adapter. Without an extra, a call made while
     * nothing is selected picks index 0.
     */
    @Override
    public void onTabSelected(final View v, final int position, final Object extra) {
        switch (v.getId()) {
            case R.id.CutoutFun:
                templateAdapter = new CutoutAdapters.FunAdapter(getActivity());
                break;
            case R.id.CutoutArtistic:
                templateAdapter = new CutoutAdapters.ArtisticAdapter(getActivity());
                break;
        }
        // Seeding with the current id keeps an earlier pick marked when switching tabs.
        templateAdapter.setSelectedId(selectedTemplateId);
        templateAdapter.downloadFailedListener = this;
        templateAdapter.downloadCompleteListener = this;
        templateGrid.setAdapter(templateAdapter);
        if (templateAdapter.getSelectedPosition() > 0) {
            templateGrid.smoothScrollToPosition(templateAdapter.getSelectedPosition(), 200);
        }
        ((View) templateGrid.getParent()).setVisibility(View.VISIBLE);
        cutoutBackgroundButton.setTranslationY(0);
        if (extra != null) {
            final CutoutTemplateFactory.Template template = (CutoutTemplateFactory.Template) extra;
            final int index = templateAdapter.getPositionById(template.getId());
            selectTemplateAt(index);
        } else if (selectedTemplateId == -1) {
            // The first tab, selected once the bar is laid out, starts on its first template.
            selectTemplateAt(0);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cutout_view, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Globals.getInstance().stateHolder.register(this);
        // Views are built here or in attachTo, whichever call finds the other ready. tabBar is
        // assigned only by initViews, so the tab selection below needs the options fragment to be
        // attached first.
        initViewIfReady();

        // A downloaded template named in the launching intent opens its own tab. Otherwise the
        // first tab is selected, and with it its first template.
        final EditViewActivity.EditDownloadedExtra extra = (EditViewActivity.EditDownloadedExtra) getActivity().getIntent().getSerializableExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        // An id the template manager no longer knows falls back to the first tab, just as a
        // missing extra does.
        if (extra == null || CutoutTemplateManager.getInstance().getTemplate(extra.tid) == null) {
            tabBar.selectTab(0, false, false, null);
        } else {
            selectTemplateTab(CutoutTemplateManager.getInstance().getTemplate(extra.tid));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing funMode makes isPreviewEnabled depend only on whether a background buffer now
        // exists.
        if (pickingBackground) {
            pickingBackground = false;
            funMode = false;
            // the picked background image is held under id -12
            previewAvailable = ViewEngine.getInstance().getImageBuffer(-12L, 1.0, null) != null;
        }
        // Any resume that follows a pause reloads the selected template after 500 ms through
        // message 1. A return from the picker passes through here as well, which is how a newly
        // picked background reaches the setting.
        if (resumePending) {
            resumePending = false;
            if (selectedTemplateId != -1) {
                handler.sendEmptyMessageDelayed(1, 500);
            }
        }
    }

    @Override
    public void onPause() {
        resumePending = true;
        super.onPause();
    }

    /**
     * Pending messages are dropped so a delayed message 1 cannot reach loadTemplate after
     * destruction, and the background buffer is released.
     */
    @Override
    public void onDestroy() {
        viewer.removeListener(viewerListener);
        handler.removeCallbacksAndMessages(null);
        ViewEngine.getInstance().release(-12L, false);
        super.onDestroy();
    }

    /**
     * The panel fragment is cast to CutoutPanelFragment, so any other type fails here.
     */
    @Override
    public void attachTo(final Fragment optionsFragment) {
        this.optionsFragment = (CutoutPanelFragment) optionsFragment;
        this.optionsFragment.setListener(this);
        initViewIfReady();
    }

    void onPanelHidden() {
    }

    /**
     * Reads the rendered frame back from the viewer and exports it unrotated. The bitmap is
     * recycled right after copyFrom, and the ImageBuffer is released in each of the exporter's
     * three outcomes before the caller hears of them. A failed capture is reported to the caller
     * as a cancel, after the toolbar is rebuilt on the UI thread.
     */
    void exportCutout(final Exporter.ExportListener listener) {
        viewer.requestBitmap(new GLViewEngine.Callback<Bitmap>() {
            @Override
            public void onResult(final Object token, final Bitmap result) {
                final ImageBuffer buffer = new ImageBuffer();
                buffer.copyFrom(result);
                result.recycle();
                Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0, buffer, new Exporter.ExportListener() {
                    @Override
                    public void onError(final Exporter.Error args) {
                        buffer.release();
                        listener.onError(args);
                    }

                    @Override
                    public void onComplete(final Exporter.ExportResult args) {
                        buffer.release();
                        listener.onComplete(args);
                    }

                    @Override
                    public void onCancel() {
                        buffer.release();
                        listener.onCancel();
                    }
                });
            }

            @Override
            public void onError(final Object token, final String message) {
                refreshToolBarLater();
                listener.onCancel();
            }
        });
    }

    /**
     * Posts setupToolBar to the UI thread, because the capture error callback may arrive on
     * another thread.
     */
    private void refreshToolBarLater() {
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupToolBar();
            }
        });
    }

    void hidePanel() {
        closePanel();
    }

    /**
     * The viewer field doubles as the built-once flag; both the options fragment and an activity
     * must be present before anything is built.
     */
    private void initViewIfReady() {
        if (!isViewerReady() && optionsFragment != null && getActivity() != null) {
            initViews();
        }
    }

    private boolean isViewerReady() {
        return viewer != null;
    }

    /**
     * Captures the current image id that every later applySetting uses, points the top toolbar at
     * the options fragment, and wires up the viewer, background button, template grid and tab bar.
     * PanZoomController is created here because its constructor looks up views that exist only
     * once the fragment view is inflated.
     */
    private void initViews() {
        statusId = StatusManager.getInstance().getCurrentImageId();
        final FragmentManager manager = getFragmentManager();
        if (manager != null) {
            toolBar = (TopToolBar) manager.findFragmentById(R.id.topToolBar);
            if (toolBar != null) {
                toolBar.setCurrentPanel(optionsFragment);
                setupToolBar();
            }
        }
        StatusManager.getInstance().setPanelVisibility(4, 4, 4, 4, 4);
        setToolbarButton(TopToolBar.ToolbarButtonType.APPLY, true);
        panZoomController = new PanZoomController();
        viewer = (GPUImagePanZoomViewer) getView().findViewById(R.id.gpuImageViewer);
        viewer.addListener(viewerListener);
        cutoutBackgroundButton = getView().findViewById(R.id.cutout_background_btn);
        cutoutBackgroundButton.setOnClickListener(libraryClickListener);
        templateGrid = (HorizontalGridView) getView().findViewById(R.id.cutout_templates);
        templateGrid.setOnItemClickListener(gridItemClickListener);
        tabBar = (SwipeTabBar) getView().findViewById(R.id.CutoutOptionTabBar);
        tabBar.setOnTabChangeListener(this);
    }

    /**
     * Fun templates open tab 0, while artistic and any other category open tab 1; the template
     * travels as the tab extra so onTabSelected can select it.
     */
    private void selectTemplateTab(final CutoutTemplateFactory.Template template) {
        switch (template.getCategory()) {
            case CUTOUTFUN:
                tabBar.selectTab(0, false, false, template);
                break;
            case CUTOUTARTISTIC:
            default:
                tabBar.selectTab(1, false, false, template);
                break;
        }
    }

    private void selectTemplateAt(final int index) {
        selectTemplate(index, false);
    }

    /**
     * alreadySelected is true for grid taps, where the grid already shows the choice, and false
     * for programmatic picks, which call setSelection first. The same flag becomes loadTemplate's
     * apply argument, so only taps update funMode. Picking the current id again does nothing, and
     * an undownloaded template starts a download that onDownloadComplete later loads.
     */
    private void selectTemplate(final int index, final boolean alreadySelected) {
        if (!alreadySelected) {
            templateGrid.setSelection(index);
        }
        // Saved before the id changes so onDownloadFailed can restore it.
        previousTemplateId = selectedTemplateId;
        final CutoutTemplateFactory.Template template = templateAdapter.getItem(index).getTemplate();
        if (selectedTemplateId != template.getId()) {
            selectedTemplateId = template.getId();
            if (!template.isDownloaded()) {
                templateAdapter.download(index);
            } else {
                templateAdapter.select(index);
                loadTemplate(template, alreadySelected);
            }
        }
    }

    /**
     * Loads only if the user has not moved to another template during the download; apply is true
     * here, so funMode follows the template's category.
     */
    @Override
    public void onDownloadComplete(final CutoutAdapters.TemplateAdapter<?> adapter, final int position, final CutoutAdapters.TemplateItem item) {
        final CutoutTemplateFactory.Template template = item.getTemplate();
        if (selectedTemplateId == template.getId()) {
            adapter.setSelectedId(selectedTemplateId);
            loadTemplate(template, true);
        }
    }

    @Override
    public void onDownloadFailed(final CutoutAdapters.TemplateAdapter<?> adapter, final int position, final CutoutAdapters.TemplateItem item) {
        // The rollback makes the retry work: selectTemplate compares against selectedTemplateId,
        // so with the old id restored the same position starts its download again instead of
        // looking already selected.
        selectedTemplateId = previousTemplateId;
        final Activity activity = getActivity();
        if (activity != null) {
            Globals.getInstance().getSharedHelper().showDialog(activity, R.string.network_not_available, R.string.dialog_Ok, null, R.string.more_retry, new Runnable() {
                @Override
                public void run() {
                    selectTemplateAt(position);
                }
            });
        }
    }

    private void setToolbarButton(final TopToolBar.ToolbarButtonType type, final boolean enabled) {
        if (toolBar != null) {
            toolBar.setButtonEnabled(type, enabled);
        }
    }

    /**
     * Requires toolBar to be non-null; only initViews checks for that before calling.
     */
    private void setupToolBar() {
        final TopToolBar.ToolbarState state = new TopToolBar.ToolbarState();
        state.inEditMode = false;
        state.title = Globals.getInstance().getResources().getString(R.string.common_Cutout);
        state.backEnabled = false;
        state.titleVisible = true;
        toolBar.applyState(state);
    }

    /**
     * Resets the GL engines, sets funMode from the category when apply is true, then builds and
     * applies the setting with the mask extra. With apply true, any category other than fun or
     * artistic raises an AssertionError. A build failure is logged and shown as a toast, and
     * nothing is applied. Building comes first because SettingBuilder decides whether the pan-zoom
     * controls start or hide.
     */
    private void loadTemplate(final CutoutTemplateFactory.Template template, final boolean apply) {
        final GLViewEngine engine = GLViewEngine.getInstance();
        engine.resetEngines();
        if (apply) {
            switch (template.getCategory()) {
                case CUTOUTFUN:
                    funMode = true;
                    break;
                case CUTOUTARTISTIC:
                    funMode = false;
                    break;
                default:
                    throw new AssertionError();
            }
        }
        final DevelopSetting developSetting;
        try {
            developSetting = settingBuilder.buildSetting(template);
        } catch (final Throwable ex) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("", ex)));
            Toast.makeText(getActivity(), "[Template parsing error] " + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        viewer.applySetting(statusId, developSetting, 1, true, true, GLViewEngine.EffectParam.ExtraFunc.Mask);
    }

    /**
     * Without a viewer, only the options fragment's state is reset. Otherwise the toolbar and
     * options are restored, the viewer is hidden, the engines are reset, and the chosen template
     * id is recorded in StatusManager.
     */
    private void closePanel() {
        if (!isViewerReady()) {
            if (optionsFragment != null) {
                optionsFragment.resetState();
            }
        } else {
            setupToolBar();
            optionsFragment.resetState();
            StatusManager.getInstance().setPanelVisibility(0, 4, 0, 0, 0);
            viewer.setVisibility(View.INVISIBLE);
            GLViewEngine.getInstance().resetEngines();
            StatusManager.getInstance().setSelectedTemplateId(Long.valueOf(selectedTemplateId));
        }
    }

    /**
     * Returns null, not an empty collection, until initViews has run.
     */
    @Override
    public Collection<WeakReference<ManagedView>> getManagedViews() {
        return viewer != null ? Collections.singleton(new WeakReference<>(viewer)) : null;
    }

    /**
     * Holds the foreground transform in image space: offsets from the bounds' centre in bound
     * units, scale relative to the bounds, rotation in degrees, and a mirror flag. active means a
     * pan-zoom template is shown, and editing means the object box and its handles take touches.
     */
    private class PanZoomController implements GPUImagePanZoomViewer.OnTransformListener {
        private final RectF displayRect = new RectF();
        private final Matrix displayMatrix = new Matrix();
        private final Matrix rotationMatrix = new Matrix();
        private final Matrix templateMatrix = new Matrix();
        private float rotation;
        private float scale = 1.0f;
        private float offsetX, offsetY;
        private boolean mirrored;
        /**
         * Pixels added on every side of the mapped rect when sizing the object box.
         */
        private final int padding;
        private final PointF touchStart = new PointF();
        private final RectF boundsRect = new RectF();
        private final PointF centerPoint = new PointF();
        private boolean active;
        private boolean editing;
        /**
         * The viewer's location in the window, refreshed in computeMatrices and at drag start; it
         * turns raw screen coordinates into viewer-local ones.
         */
        private final int[] windowOffset = new int[2];

        private final View objectBox, container, rotateButton, mirrorButton;
        private final ScaleGestureListener scaleListener = new ScaleGestureListener();
        private final TapGestureListener tapListener = new TapGestureListener();
        /**
         * Dragging the rotate handle rotates and scales together around centerPoint in raw screen
         * coordinates. Rotation adds the change in atan2 angle in degrees, and scale multiplies by
         * the ratio of current to starting distance. For example, a touch 100 px right of centre
         * moving to 150 px below it gives +90 degrees and scale times 1.5.
         */
        private final View.OnTouchListener rotateTouchListener = new View.OnTouchListener() {
            double startAngle;
            float startRotation;
            float startScale;
            double startDistance;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        recordTouch(event);
                        startAngle = angleTo(event);
                        startRotation = rotation;
                        startDistance = distanceTo(event);
                        startScale = scale;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        final double currentAngle = angleTo(event);
                        rotation = startRotation + (float) Math.toDegrees(currentAngle - startAngle);
                        scale = (float) (startScale * (distanceTo(event) / startDistance));
                        refresh();
                        break;
                }
                return true;
            }

            private double angleTo(final MotionEvent event) {
                return Math.atan2(event.getRawY() - centerPoint.y, event.getRawX() - centerPoint.x);
            }

            private double distanceTo(final MotionEvent event) {
                final float vx = event.getRawX() - centerPoint.x;
                final float vy = event.getRawY() - centerPoint.y;
                return Math.sqrt(vx * vx + vy * vy);
            }
        };
        private final View.OnClickListener flipClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mirrored = !mirrored;
                refresh();
            }
        };

        /**
         * Must run after the fragment view exists, because it resolves the object box, its parent
         * container and both handles from getView().
         */
        PanZoomController() {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            padding = Globals.dimensionToPixels(R.dimen.t12dp);
            objectBox = getView().findViewById(R.id.cutout_object_box);
            container = (View) objectBox.getParent();
            rotateButton = objectBox.findViewById(R.id.rotate_button);
            mirrorButton = objectBox.findViewById(R.id.mirror_button);
        }

        private void recordTouch(final MotionEvent event) {
            touchStart.set(event.getRawX(), event.getRawY());
        }

        /**
         * Passes null and NaN: since NaN > 0 is false, beginTransform takes the default branch and
         * never reads the null position.
         */
        public void reset() {
            beginTransform(null, Float.NaN);
        }

        /**
         * Starts a new transform unless the delayed reload is running. With a positive size, scale
         * maps the template size onto half the longer bound: bounds of 0.8 by 0.6 and size 0.2
         * give 0.2 / 0.4 = 0.5. The offset is the position minus the bounds' centre, so x 0.7
         * against centre 0.5 gives offsetX 0.2, while a NaN coordinate centres the object instead.
         */
        public void beginTransform(final PointF normalizedPosition, final float absoluteSize) {
            if (applyingTemplate) {
                return;
            }
            active = true;
            rotation = 0;
            mirrored = false;
            if (absoluteSize > 0) {
                scale = absoluteSize / (Math.max(imageBounds.width(), imageBounds.height()) / 2);
                if (Float.isNaN(normalizedPosition.x) || Float.isNaN(normalizedPosition.y)) {
                    offsetX = offsetY = 0;
                } else {
                    offsetX = normalizedPosition.x - imageBounds.centerX();
                    offsetY = normalizedPosition.y - imageBounds.centerY();
                }
            } else {
                scale = 1.0f;
                offsetX = offsetY = 0;
            }
        }

        /**
         * Used for templates without pan-zoom. Clearing active and editing makes updateListeners
         * detach every listener, including the viewer's tap interceptor.
         */
        void hide() {
            active = false;
            editing = false;
            container.setVisibility(View.GONE);
            viewer.setOnTransformListener(null);
            updateListeners();
        }

        void showControls() {
            editing = true;
            objectBox.setVisibility(View.VISIBLE);
            updateListeners();
        }

        void hideControls() {
            editing = false;
            objectBox.setVisibility(View.INVISIBLE);
            updateListeners();
        }

        /**
         * Routes touches by state. While editing, the box and its container share the scale
         * listener and both handles are live. While active but not editing, only the viewer is
         * watched, for a tap that brings the controls back.
         */
        void updateListeners() {
            objectBox.setOnTouchListener(editing ? scaleListener : null);
            viewer.setInterceptTouchListener(active && !editing ? tapListener : null);
            container.setOnTouchListener(editing ? scaleListener : null);
            rotateButton.setOnTouchListener(editing ? rotateTouchListener : null);
            mirrorButton.setOnClickListener(editing ? flipClickListener : null);
        }

        void refresh() {
            applyTransform(true);
        }

        /**
         * Does nothing unless the viewer currently renders through a GPUImagePanZoomFilter. With
         * updateFilter false only the object box moves, which is what a viewer pan or zoom needs,
         * since the template's image-space transform is unchanged.
         */
        void applyTransform(final boolean updateFilter) {
            final GPUImageViewer.GPUImageView view = viewer.getGPUImageView();
            if (view != null) {
                final CLBaseFilter baseFilter = view.getFilter();
                if (baseFilter instanceof GPUImagePanZoomFilter) {
                    computeMatrices(updateFilter);
                    if (updateFilter) {
                        final GPUImagePanZoomFilter filter = (GPUImagePanZoomFilter) baseFilter;
                        filter.setTransformMatrix(templateMatrix);
                        view.requestRender();
                    }
                    updateLayout();
                }
            }
        }

        void updateLayout() {
            // The same params object, already changed in place by computeMatrices, is set again so
            // the new size and margins take effect; rotation is applied to the box view, not built
            // into its rect.
            objectBox.setLayoutParams(objectBox.getLayoutParams());
            objectBox.setRotation(rotation);
            objectBox.requestLayout();
        }

        /**
         * templateMatrix moves the bounds' centre to the origin, scales (negating x when
         * mirrored), rotates, then moves back and adds the offset, all in filter space. Offsets
         * are doubled because that space spans twice the bounds' range, so offsetX 0.1 shifts the
         * filter by 0.2. displayMatrix repeats only the translate and scale, since the box shows
         * rotation through setRotation and is never mirrored.
         */
        void computeMatrices(final boolean updateFilter) {
            final float cx = imageBounds.centerX();
            final float cy = imageBounds.centerY();
            if (updateFilter) {
                // filter coordinates span -1..1, image bounds 0..1
                final float vcx = cx * 2 - 1;
                final float vcy = cy * 2 - 1;
                // For a bounds centre of 0.75 the filter centre is 0.5, so the translate here is
                // -0.5.
                templateMatrix.setTranslate(-vcx, -vcy);
                templateMatrix.postScale((mirrored ? -1 : 1) * scale, scale);
                templateMatrix.postRotate(rotation);
                templateMatrix.postTranslate(vcx + offsetX * 2, vcy + offsetY * 2);
            }
            displayMatrix.setTranslate(-cx, -cy);
            displayMatrix.postScale(scale, scale);
            displayMatrix.postTranslate(cx + offsetX, cy + offsetY);
            // The mapped rect is converted to viewer coordinates and padded, giving the box's size
            // and margins.
            displayMatrix.mapRect(displayRect, imageBounds);
            final ViewSpaceConverter.ViewSpace topLeft = toViewerPoint(displayRect.left, displayRect.top);
            final ViewSpaceConverter.ViewSpace bottomRight = toViewerPoint(displayRect.right, displayRect.bottom);
            boundsRect.set(topLeft.viewSpaceX - padding, topLeft.viewSpaceY - padding, bottomRight.viewSpaceX + padding, bottomRight.viewSpaceY + padding);
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) objectBox.getLayoutParams();
            marginLayoutParams.width = Math.round(boundsRect.width());
            marginLayoutParams.height = Math.round(boundsRect.height());
            marginLayoutParams.leftMargin = Math.round(boundsRect.left);
            marginLayoutParams.topMargin = Math.round(boundsRect.top);

            // Once the layout values are set, the rect is shifted into window coordinates so
            // centerPoint matches the raw coordinates the rotate handle reads.
            viewer.getLocationInWindow(windowOffset);
            boundsRect.offset(windowOffset[0], windowOffset[1]);

            centerPoint.set(boundsRect.centerX(), boundsRect.centerY());
            rotationMatrix.setRotate(-rotation, centerPoint.x, centerPoint.y);
        }

        /**
         * Relies on windowOffset being current; handlePanTouch refreshes it on ACTION_DOWN before
         * anchoring a drag.
         */
        ViewSpaceConverter.ViewSpaceOffset toTouchPoint(final MotionEvent event) {
            return toImagePoint(event.getRawX() - windowOffset[0], event.getRawY() - windowOffset[1]);
        }

        ViewSpaceConverter.ViewSpace toViewerPoint(final float x, final float y) {
            return viewer.toViewSpace(x, y, false);
        }

        /**
         * Called on the UI thread once develop finishes. refresh pushes the matrix into the newly
         * built filter, then the controls and container appear and the viewer reports its own pan
         * and zoom back here.
         */
        void activate() {
            refresh();
            showControls();
            container.setVisibility(View.VISIBLE);
            viewer.setOnTransformListener(this);
        }

        /**
         * A viewer pan or zoom only moves the box, so the filter matrix is left alone.
         */
        @Override
        public void onTransform(GPUImagePanZoomViewer viewer, PointF robustTranslation, PointF currentTranslation, float robustScale) {
            applyTransform(false);
        }

        /**
         * Serves both the object box and its container. Pinches on either scale the foreground,
         * single-finger drags on the box move it, and a tap on the container outside the box hides
         * the controls.
         */
        private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener implements View.OnTouchListener {
            private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getActivity(), this);
            private final GestureDetector tapDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(final MotionEvent event) {
                    hideControls();
                    return true;
                }
            });

            private int pointerId = -1;
            private float startOffsetX;
            private ViewSpaceConverter.ViewSpaceOffset startPoint;
            private float startOffsetY;
            private boolean scaling;
            private boolean dragging;

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean result = true;
                // Captured before the detector runs, because onScaleEnd clears scaling during that
                // call; the event that ends a pinch is still treated as part of it.
                final boolean scalingBefore = scaling;
                // During a drag the scale detector is not fed, so a second finger cannot turn a
                // drag into a pinch.
                if (!dragging) {
                    scaleDetector.onTouchEvent(event);
                }
                if (scalingBefore || scaling) {
                    // a pinch is in progress, so the event is not a pan or tap
                } else if (v != objectBox) {
                    // Taps are ignored while a pan pointer is tracked.
                    if (pointerId == -1) {
                        tapDetector.onTouchEvent(event);
                    }
                } else {
                    result = handlePanTouch(event);
                }
                return result;
            }

            private boolean handlePanTouch(final MotionEvent event) {
                // Events with two or more pointers are consumed without moving anything.
                if (event.getPointerCount() < 2) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Anchors a drag: it records the raw start point for the threshold,
                            // the current offsets, and the touch in image space, refreshing the
                            // window offset first.
                            if (pointerId == -1) {
                                pointerId = event.getPointerId(0);
                                recordTouch(event);
                                startOffsetX = offsetX;
                                startOffsetY = offsetY;
                                viewer.getLocationInWindow(windowOffset);
                                startPoint = toTouchPoint(event);
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            dragging = false;
                            pointerId = -1;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (pointerId != -1 && event.getPointerId(0) == pointerId) {
                                final float dx = event.getRawX() - touchStart.x;
                                final float dy = event.getRawY() - touchStart.y;
                                // dragging starts only after moving more than 10 px
                                final boolean shouldMove = dragging || dx * dx + dy * dy > 100;
                                if (shouldMove) {
                                    dragging = true;
                                    final ViewSpaceConverter.ViewSpaceOffset spaceOffset = toTouchPoint(event);
                                    // The offset follows the image-space distance from the anchor,
                                    // so the object stays under the finger at any zoom: an anchor
                                    // at 0.40 with the finger now at 0.55 adds 0.15 to the
                                    // starting offset.
                                    offsetX = startOffsetX + spaceOffset.pointX - startPoint.pointX;
                                    offsetY = startOffsetY + spaceOffset.pointY - startPoint.pointY;
                                    refresh();
                                }
                            }
                            break;
                    }
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current scale, so factors accumulate across calls: 1.0 followed
                // by factors 1.1 and 0.9 gives 0.99.
                scale *= detector.getScaleFactor();
                refresh();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Dropping the pointer id means a finger left down after a pinch must be lifted
                // and pressed again to start a drag.
                scaling = false;
                pointerId = -1;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                return true;
            }
        }

        /**
         * Returning false leaves every event to the viewer, so its own pan and zoom keep working
         * while a single tap reopens the controls.
         */
        private class TapGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
            private final GestureDetector gestureDetector = new GestureDetector(getActivity(), this);

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                showControls();
                return true;
            }
        }
    }

    /**
     * Converts viewer-local pixels to the image-space point used for drag offsets.
     */
    private ViewSpaceConverter.ViewSpaceOffset toImagePoint(final float x, final float y) {
        return viewer.toImageSpace(x, y, true);
    }

    /**
     * Detaches itself from the setting first, so only this develop pass activates the controls;
     * activation is posted to the UI thread and skipped when no activity is attached.
     */
    @Override
    public void onDevelopFinished(final DevelopSetting setting) {
        setting.setDevelopListener((DevelopSetting.DevelopListener) null);
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    panZoomController.activate();
                }
            });
        }
    }

    private class SettingBuilder {
        /**
         * Layer 0 becomes the background and layer 1, which must be the cutout foreground, becomes
         * the foreground. Fewer than two layers or a different second type throws, and
         * loadTemplate reports the error. The pair is wrapped with the mask and sticker paths into
         * a default setting under the Cutout param.
         */
        DevelopSetting buildSetting(final CutoutTemplateFactory.Template template) {
            final CutoutTemplateParser.TemplateConfig config = template.getConfig();
            if (config.layers.size() < 2) {
                throw new IllegalArgumentException("Expect at least 2 layers.");
            } else if (config.layers.get(1).imageType != CutoutTemplateParser.Layer.ImageType.Cutout_foreground) {
                throw new IllegalArgumentException("The second layer must be @cutout_foreground.");
            }
            final DevelopSetting bgSetting = buildLayerSetting(template, config.layers.get(0));
            final DevelopSetting fgSetting = buildLayerSetting(template, config.layers.get(1));
            final List<String> stickers = new ArrayList<>();
            // With a picked background in use, it replaces the template's background image, and
            // the extra layers are not turned into stickers.
            if (isPreviewEnabled()) {
                bgSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.PreDrawImage, new ResourceKey(-12L));
            } else {
                // Only static-resource layers from index 2 on become stickers, as folder path plus
                // image path; other types are logged and skipped.
                for (int i = 2; i < config.layers.size(); i++) {
                    final CutoutTemplateParser.Layer layer = config.layers.get(i);
                    switch (layer.imageType) {
                        case Static_Resource:
                            stickers.add(config.folderPath + layer.imagePath);
                            break;
                        default:
                            Log.d("BC_LOG", "Unsupported layer@" + i + " " + layer);
                    }
                }
            }
            final DevelopSettingsBundle bundle = new DevelopSettingsBundle(fgSetting, bgSetting, maskBuffer, stickers);
            final DevelopSetting setting = DevelopSetting.createDefault();
            setting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Cutout, bundle);
            // The foreground layer is built above, so for fun templates beginTransform has already
            // set active and reset is skipped. reset only runs when no transform is active, such
            // as the first artistic template shown over a picked background.
            if (usesPanZoom(template)) {
                if (!panZoomController.active) {
                    panZoomController.reset();
                }
                // Registering this fragment makes onDevelopFinished show the controls once
                // development of this setting finishes.
                setting.setDevelopListener(CutoutFragment.this);
            } else {
                panZoomController.hide();
            }
            return setting;
        }

        /**
         * Starts from the layer's effect file when one is named, otherwise from a default setting,
         * then adds whatever the layer type needs.
         */
        private DevelopSetting buildLayerSetting(final CutoutTemplateFactory.Template template, final CutoutTemplateParser.Layer layer) {
            final CutoutTemplateParser.TemplateConfig templateConfig = template.getConfig();
            final DevelopSetting setting;
            if (hasText(layer.effectPath)) {
                setting = EffectSettingParser.getInstance().parse(templateConfig.folderPath + layer.effectPath).setting;
            } else {
                setting = DevelopSetting.createDefault();
            }
            switch (layer.imageType) {
                case Static_Resource:
                    if (hasText(layer.imagePath)) {
                        setting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.PreDrawImage, new ResourceKey(templateConfig.folderPath + layer.imagePath));
                    }
                    break;
                // A fun template's foreground takes its position and size from the layer and skips
                // overlays; any other foreground falls through to the background handling below.
                case Cutout_foreground:
                    if (template.getCategory() == CategoryType.CUTOUTFUN) {
                        panZoomController.beginTransform(layer.position, layer.size);
                        break;
                    }
                case Cutout_background:
                    // An overlay named by the layer is decoded from the template folder. If the
                    // effect's blend still has no image, the Overlays entry is removed rather than
                    // kept without one.
                    final BlendParam blendParam = (BlendParam) setting.mGPUImageFilterParams.get(DevelopSetting.GPUImageFilterParamType.Overlays);
                    if (blendParam != null) {
                        if (hasText(layer.overlayImagePath)) {
                            blendParam.setOverlayImage(ActivityPhotoZoom.decodeAssetBitmap(templateConfig.folderPath + layer.overlayImagePath));
                        }
                        if (blendParam.getOverlayImage() == null) {
                            Log.e("BC_LOG", "'image2=' is not specified as the overlay image for this layer. " + layer);
                            setting.mGPUImageFilterParams.remove(DevelopSetting.GPUImageFilterParamType.Overlays);
                        }
                    }
                    break;
                default:
                    throw new IllegalStateException("Unrecognized layer. " + layer);
            }
            return setting;
        }

        /**
         * Null, empty and the literal "undefined" all count as absent.
         */
        private boolean hasText(final CharSequence string) {
            return string != null && string.length() > 0 && !"undefined".equals(string);
        }
    }

    /**
     * Pan-zoom controls are used for every fun template, and for any template while a picked
     * background is in use.
     */
    private boolean usesPanZoom(CutoutTemplateFactory.Template template) {
        return isPreviewEnabled() || template.getCategory() == CategoryType.CUTOUTFUN;
    }

    /**
     * True after a background was picked, until a template is loaded with apply true and sets
     * funMode.
     */
    private boolean isPreviewEnabled() {
        return previewAvailable && !funMode;
    }
}

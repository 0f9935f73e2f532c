/*
 * Applies a chosen beauty template, which is a list of effect settings, to the current photo one
 * effect at a time through two rendering helpers, `venusHelper` and `dianaHelper`. A horizontal
 * grid, an optional SKU style menu and a level slider drive it. On resume, presets load in two
 * parts, and whichever callback arrives second builds the adapter. `initVenusHelper` then
 * initializes beautify and selects the default template. Picking a template copies its effects
 * into `mFaceEffects`, resets `mEffectIndex` to -1 and calls `applyNextEffect`; every helper
 * callback calls it again until the index passes the list end. In pending mode the same chain runs
 * on separately created helpers, each step reading the previous step's result, and the final
 * buffer replaces the edit session entry before `commitEffects` writes the whole group.
 */
package com.renvivel.ycf.widgetpool.panel.bestfacepanel;

import android.animation.Animator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.youperfect.jniproxy.EyeArea;
import com.torletro.youperfect.jniproxy.EyelidMask;
import com.torletro.youperfect.jniproxy.FloatPoint;
import com.torletro.youperfect.jniproxy.RgbColor;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.ConfigurableDialogFragment.SimpleDismissListener;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.database.more.timestamp.SkuDetail;
import com.renvivel.ycf.database.more.timestamp.SkuDetail.Item;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.DianaHelper;
import com.renvivel.ycf.kernelctrl.LargePhotoVenusHelper;
import com.renvivel.ycf.kernelctrl.RedEyeRemovalHelper;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.venus.VenusHelper.EffectCallback;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.sku.SkuManager;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.status.StatusManager.FinishListener;
import com.renvivel.ycf.kernelctrl.status.StatusManager.Panel;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageCache.PhotoZoomConfig;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.ViewAnimationUtils.EmptyAnimatorListener;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView.ItemClickListener;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView.ItemLongClickListener;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceDataCenter.ColorEntry;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceDataCenter.FaceTemplate;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceDataCenter.PanelSetting;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceDataCenter.SourceType;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceItem.ItemData;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.SkuTemplateUtils.SkuTryItUrl;
import com.renvivel.ycf.widgetpool.panel.eyelid.EyelidAssets;
import com.renvivel.ycf.widgetpool.panel.generalbeautifierpanel.GeneralBeautifierPanel;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BestFacePanel extends GeneralBeautifierPanel {
    protected static String TAG = "BestFacePanel";
    /**
     * Static, so the value is shared by every instance of the panel and survives the panel being
     * recreated.
     */
    private static boolean sFirstClickFlag = true;
    private HorizontalGridView mTemplateGrid = null;
    private BestFacePanelItemAdapter mAdapter = null;
    private ViewGroup mStyleItemMenu = null;
    private ViewGroup mStyleMenuContainer = null;
    /**
     * Guid of the template whose effects are in `mFaceEffects`. A grid click compares against it
     * so that tapping the already applied template does not rerun the chain.
     */
    private String mCurrentGuid = null;
    /**
     * Working list built by `expandEffects`. The slider edits the level of entry 0, and the last
     * entry decides which helper `commitEffects` uses.
     */
    private List<PanelSetting> mFaceEffects = null;
    /**
     * Index of the effect being applied; -1 means the chain has not started. Each `applyNext...`
     * call increments before reading, so resetting to -1 restarts at effect 0.
     */
    private int mEffectIndex = -1;
    /**
     * Helpers created by `startPendingMode` and used instead of the shared ones while
     * `mUsePendingHelpers` is true; `commitPendingBuffer` releases them and sets both back to
     * null.
     */
    private LargePhotoVenusHelper mPendingVenusHelper;
    private RedEyeRemovalHelper mPendingDianaHelper;
    /**
     * Buffer the pending chain reads from. It is released whenever it is replaced or committed.
     */
    private ImageBuffer mViewBuffer;
    /**
     * Routes `applyNextEffect` to the pending chain and makes `applyBeautifier` pick the pending
     * helpers.
     */
    private boolean mUsePendingHelpers = false;
    /**
     * True when the template contains a skin smoother; it is passed to `applyContourFace`.
     */
    private boolean mContourFlag = false;
    /**
     * Set by the panel finish listener so the next grid click reapplies even a template whose guid
     * equals `mCurrentGuid`.
     */
    private boolean mNeedsRefresh = false;
    /**
     * Grid position that the grid scrolls back to when the style menu closes.
     */
    private int mSelectedPosition = 0;
    private boolean mHasInstantBeautify = false;
    /**
     * SKU key whose items populate the style menu; `setStyleGuid` rebuilds the menu only when this
     * changes.
     */
    private String mSelectedStyleGuid = null;
    /**
     * Guid of the SKU item currently applied, or null when a plain template is active.
     */
    private String mSkuItemGuid = null;
    /**
     * SKU item that a tap on the SKU grid entry applies. The tap applies it only when it differs
     * from `mSkuItemGuid`.
     */
    private String mSkuTryItGuid = null;
    private int mInitialProgress = 0;
    private ActivityPhotoZoom mImageLoader;
    /**
     * Set by the two preset load callbacks. The adapter is built only once both are true, and
     * `onResume` resets both before reloading.
     */
    private boolean mFirstLoadDone = false;
    private boolean mSecondLoadDone = false;
    private boolean mAdapterCreated = false;
    /**
     * Becomes true once the default template has been applied; after that, resumes no longer
     * reload presets and `applyDefaultTemplate` does nothing.
     */
    private boolean mBeautifyApplied = false;
    /**
     * Level last applied through the slider. While it is -1, releasing the slider or a buffer
     * update never reapplies; only `onProgressChanged` can start the first slider-driven apply.
     */
    private int mLastProgress = -1;
    /**
     * Guid looked up by `applyDefaultTemplate`; only grid entries with source type DEFAULT are
     * matched against it.
     */
    private String mDefaultGuid = "0d447ca7-80f5-43f3-9e5d-60def6be8878";

    private OnClickListener mGiftClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Edits the level of effect 0 and restarts the chain from the first effect. A restart happens
     * only while `pendingApply` is true, and each restart clears it; in this class it is set again
     * only in `onBufferUpdated` for the current view buffer. As a result, at most one chain starts
     * per view buffer update.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            sliderIdle = true;
            int currentProgress = BestFacePanel.this.seekBar.getProgress();
            // Reapplies on release only when the value changed since the last apply. For example,
            // last applied 40 and released at 55 reapplies, while released at 40 does nothing.
            if (BestFacePanel.this.seekBar != null && mLastProgress != -1 && currentProgress != mLastProgress) {
                sliderValueText.setText(Integer.toString(currentProgress));

                if (mFaceEffects != null && mFaceEffects.get(0) != null) {
                    mFaceEffects.get(0).setLevel(currentProgress);
                    // Apply beautify effects
                    if (pendingApply) {
                        mEffectIndex = -1;
                        pendingApply = false;
                        mLastProgress = currentProgress;
                        applyNextEffect();
                    }
                }
            }
            // The value label is visible only between start and stop of a touch.
            if (sliderValueText != null) sliderValueText.setVisibility(View.GONE);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if (sliderValueText != null) sliderValueText.setVisibility(View.VISIBLE);
            sliderIdle = false;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also fires for programmatic `setProgress` calls, such as those from `initViews`
            // and `updateSliderVisibility`, so those calls also set the level of effect 0.
            sliderValueText.setText(Integer.toString(progress));

            if (mFaceEffects != null && mFaceEffects.get(0) != null) {
                mFaceEffects.get(0).setLevel(progress);
                // Apply beautify effects
                if (pendingApply) {
                    mEffectIndex = -1;
                    pendingApply = false;
                    mLastProgress = progress;
                    applyNextEffect();
                }
            }
        }
    };

    /**
     * Handles three cases. View type 2 is the SKU entry, which toggles the style menu and may
     * apply the try-it item. An ordinary entry outside delete mode applies its template. In delete
     * mode a click only dismisses the touch mask.
     */
    private AdapterView.ItemClickListener mItemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.trace("BC_LOG", "[BestFacePanel] onItemClick: " + position);

            if (!sFirstClickFlag) sFirstClickFlag = false;

            int itemViewType = mAdapter.getItemViewType(position);

            if (itemViewType == 2) {
                ItemData itemData = (ItemData) view.getTag();
                setStyleGuid(itemData.thumbnailPath); // the SKU guid is stored in thumbnailPath
                // Opens the menu when it is not visible and closes it otherwise. The close
                // animation later restores the gift button and slider and scrolls back to
                // `mSelectedPosition`.
                animateStyleMenu(getStyleMenuVisibility() != View.VISIBLE, null, false);
                mAdapter.setSelectedPosition(position);

                // A second tap on the SKU entry, when the try-it item is already applied, only
                // toggles the menu.
                if (mSkuTryItGuid != null && !mSkuTryItGuid.equals(mSkuItemGuid)) {

                    // The template is looked up by item guid in the global map of best-face
                    // templates.
                    FaceTemplate currentTemplate = Globals.getInstance().bestFacesByName.get(mSkuTryItGuid);

                    // Reset all flags about template
                    selectStyleItem(mSkuTryItGuid);
                    mNeedsRefresh = false;
                    mUsePendingHelpers = false;
                    mSkuItemGuid = currentTemplate.guid;
                    mCurrentGuid = currentTemplate.guid;
                    mFaceEffects = expandEffects(currentTemplate.effects);
                    mContourFlag = containsSkinSmoother(currentTemplate.effects);
                    mEffectIndex = -1;
                    // The SKU path stores position 0 instead of the clicked position; the grid
                    // scrolls back to it when the menu closes.
                    mSelectedPosition = 0;

                    // Apply beautify effects
                    applyNextEffect();

                    // With `enable` true, the gift button appears only if `mCurrentGuid` is a key
                    // of `bestFacesByName`, and the slider only if that template's first effect
                    // level is above -1.
                    updateApplyButton(true);
                    updateSliderVisibility(true);
                }
            } else if (!mAdapter.deletable) {
                // Update the last selected item position
                mAdapter.setSelectedPosition(position);

                ItemData itemData = (ItemData) view.getTag();
                if (itemData == null) return;

                FaceTemplate currentTemplate = itemData.template;
                if (currentTemplate == null) return;

                // Check if the status needs to be refreshed
                if (mNeedsRefresh || currentTemplate.guid != null && !currentTemplate.guid.equals(mCurrentGuid)) {
                    mSkuItemGuid = null; // Reset mSkuItemGuid flag
                    mNeedsRefresh = false;
                    mUsePendingHelpers = false;
                    mCurrentGuid = currentTemplate.guid;
                    mFaceEffects = expandEffects(currentTemplate.effects);
                    mContourFlag = containsSkinSmoother(currentTemplate.effects);
                    mEffectIndex = -1;
                    mSelectedPosition = position;

                    // The gift button and slider are hidden right away. When the close animation
                    // ends, it calls both updates with `true`, so they reappear only if the new
                    // guid is a SKU template.
                    animateStyleMenu(false, null, false);
                    updateApplyButton(false);
                    updateSliderVisibility(false);
                    // Apply beautify effects
                    applyNextEffect();
                }
            } else {
                DialogManager.dismissTouchMask();
            }
        }
    };

    /**
     * Only custom templates can switch the grid into delete mode. Every long click returns true.
     */
    private ItemLongClickListener mItemLongClickListener = new ItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            ItemData itemData = (ItemData) view.getTag();
            if (itemData.sourceType == SourceType.CUSTOM && !mAdapter.deletable) {
                setItemFilterMode(true);
                DialogManager.showDeleteModeTouchMask(getActivity().getFragmentManager(), mTemplateGrid, mDismissListener);
            }

            return true;
        }
    };

    /**
     * When the delete-mode mask is dismissed, leaves delete mode and scrolls the grid back to the
     * selected entry.
     */
    SimpleDismissListener mDismissListener = new SimpleDismissListener() {
        @Override
        public void onDismissed() {
            Log.trace("BC_LOG", "onDismiss");
            if (mAdapter.deletable) {
                int selectedPosition = mAdapter.getSelectedPosition();
                mTemplateGrid.setSelection(selectedPosition);
                mTemplateGrid.scrollToPosition(selectedPosition, true);
                setItemFilterMode(false);
            }
        }
    };

    /**
     * After a finish, marks the panel for refresh and reinitializes beautify. Because
     * `applyDefaultTemplate` is skipped once `mBeautifyApplied` is true, the effects are only
     * rerun by a later grid click.
     */
    private FinishListener mPanelStatusListener = new FinishListener() {
        @Override
        public void onFinished() {
            mNeedsRefresh = true;
            initVenusHelper();
        }
    };

    /**
     * Each callback sets its own flag and checks both, so `tryInitAfterLoad` runs once, from
     * whichever callback arrives second.
     */
    private BestFacePresetManager.Callback<Void> mFirstLoadCallback = new BestFacePresetManager.Callback<Void>() {
        @Override
        public void onResult(Void obj) {
            mFirstLoadDone = true;
            if (mFirstLoadDone && mSecondLoadDone) {
                tryInitAfterLoad();
            }
        }
    };

    private BestFacePresetManager.Callback<Void> mSecondLoadCallback = new BestFacePresetManager.Callback<Void>() {
        @Override
        public void onResult(Void obj) {
            mSecondLoadDone = true;
            if (mFirstLoadDone && mSecondLoadDone) {
                tryInitAfterLoad();
            }
        }
    };

    /********************
     * PUBLIC METHODS *
     ********************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // `applyBeautifier` stops early while `currentPanel` is null.
        currentPanel = Panel.PANEL_BEST_FACE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globals = Globals.getInstance();

        panelView = inflater.inflate(R.layout.panel_best_face, container, false);

        if (bottomToolBar != null)
            panelView.addOnLayoutChangeListener(bottomToolBar.hideOnLayoutListener);

        // These are the shared helper instances; pending mode creates its own.
        venusHelper = Globals.getInstance().getVenusHelper();
        dianaHelper = Globals.getInstance().getDianaHelper();

        initImageLoader();
        // This may call `setStyleGuid`, which rebuilds the style menu from views of the edit
        // activity, so the edit activity must already be present.
        loadInstantBeautifySku();

        return panelView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Presets reload on every resume until the default template has been applied. Both flags
        // are cleared first so that initialization waits for the new pair of callbacks.
        if (!mBeautifyApplied) {
            mFirstLoadDone = false;
            mSecondLoadDone = false;
            BestFacePresetManager.getInstance().loadPresets(mFirstLoadCallback, mSecondLoadCallback);
        }
    }

    @Override
    protected void initViews() {
        mTemplateGrid = (HorizontalGridView) panelView.findViewById(R.id.beautifyTemplateMenu);

        // If the presets are still loading, no adapter is created here; `tryInitAfterLoad` creates
        // it when loading finishes.
        setupAdapter();

        EditViewActivity edit = globals.getEditActivity();
        if (edit != null) {
            giftButton = edit.findViewById(R.id.bestFacePanelGiftBtn);
        }

        if (seekBar != null) {
            seekBar.setProgress(mInitialProgress);
        }

        if (sliderValueText != null) {
            sliderValueText.setText(Integer.toString(mInitialProgress));
        }

        buildStyleMenu();
    }

    private void setupAdapter() {
        // Creates the adapter at most once, and only after both preset parts have loaded.
        if (!mAdapterCreated && mFirstLoadDone && mSecondLoadDone) {
            mAdapter = new BestFacePanelItemAdapter(getActivity());
            mTemplateGrid.setAdapter(mAdapter);
            mAdapterCreated = true;
        }
    }

    @Override
    protected void bindListeners() {
        StatusManager.getInstance().addFaceStateListener(faceStateListener);
        // Registering for buffer updates is what lets `onBufferUpdated` set `pendingApply`, which
        // gates every slider-driven apply.
        StatusManager.getInstance().addBufferUpdateListener(this);
        StatusManager.getInstance().addFinishListener(mPanelStatusListener);

        if (giftButton != null)
            giftButton.setOnClickListener(mGiftClickListener);

        // The slider listener writes to `sliderValueText` without checking it, so it is attached
        // only when both views exist.
        if (seekBar != null && sliderValueText != null)
            seekBar.setOnSeekBarChangeListener(mSeekBarListener);

        mTemplateGrid.setOnItemClickListener(mItemClickListener);
        mTemplateGrid.setOnItemLongClickListener(mItemLongClickListener);
    }

    @Override
    protected void onPanelHide() {
        super.onPanelHide();

        if (sliderPanel != null) sliderPanel.setVisibility(View.GONE);
    }

    @Override
    protected void unbindListeners() {
        super.unbindListeners();

        StatusManager.getInstance().removeFinishListener(mPanelStatusListener);

        if (giftButton != null) {
            giftButton.setOnClickListener(null);
            giftButton.setVisibility(View.GONE);
        }

        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }

        mTemplateGrid.setOnItemClickListener(null);
        mTemplateGrid.setOnItemLongClickListener(null);
    }

    @Override
    protected void onPanelResume() {
        // The viewer is set up before beautify initialization starts, and both helper surfaces are
        // realized afterwards.
        setupPanZoomViewer();

        initVenusHelper();

        DianaHelper.getInstance().realizeSurface();
        VenusHelper.getInstance().realizeSurface();
    }

    @Override
    protected void onPanelPause(){
        detachRenderers();
        detachPanel();
    }

    @Override
    protected void setupPanZoomViewer() {
        // Attaches the shared diana helper to the pan-zoom view. White is the starting color until
        // a skin toner effect sets its own.
        if (dianaHelper != null) {
            dianaHelper.attachView(getActivity().findViewById(R.id.panZoomViewer));
            dianaHelper.initViewer();

            dianaHelper.setViewerColor(viewerRed, viewerGreen, viewerBlue);
            dianaHelper.setColor(255, 255, 255);
        }
    }

    /**
     * A faceIndex of -1 or -2 returns before prepareStep, so no step is opened and
     * beautifyInitialized keeps its value. Completion, cancel and error all release the buffer and
     * close the step. A failed init throws.
     */
    @Override
    protected void initVenusHelper() {
        Log.trace("BC_LOG", "[initVenusHelper]");

        // Prepare data for model initialization
        final long imageId = faceSettings.imageInfo.imageId;
        if (faceSettings.imageInfo.faceIndex == -1 || faceSettings.imageInfo.faceIndex == -2) {
            return;
        }

        // Every callback below calls `finishStep`, closing the step opened here.
        prepareStep();

        Globals.logWithStack("[BestFacePanel][initVenusHelper] getOriginalBuffer enter imageID:" + imageId);
        final ImageBuffer buffer = ViewEngine.getInstance().getOriginalBuffer(imageId, 1.0, null);
        Globals.logWithStack("[BestFacePanel][initVenusHelper] getOriginalBuffer enter leave");
        Log.trace("BC_LOG", "[initVenusHelper] initBeautify");
        venusHelper.initBeautify(buffer, faceSettings, new EffectCallback<Boolean>() {
            @Override
            public void onComplete(Boolean succeed) {
                buffer.release();
                finishStep();
                if (!succeed) {
                    Log.trace("BC_LOG", "[initVenusHelper] mVenusHelper.initBeautify fail");
                    throw new RuntimeException("UNEXPECTED ERROR: mVenusHelper.initBeautify fail");
                }

                beautifyInitialized = true;

                // Whichever finishes later, this init or the preset loading, triggers the default
                // template; `tryInitAfterLoad` covers the opposite order.
                applyDefaultTemplate();
            }

            @Override
            public void onCancel() {
                Log.trace("BC_LOG", "[initVenusHelper] mVenusHelper.initBeautify has been canceled unexpectedly");
                buffer.release();
                finishStep();
            }

            @Override
            public void onError(Exception e) {
                buffer.release();
                finishStep();
            }
        });
    }

    /**
     * Posted onto the grid and run later. It selects the first DEFAULT entry whose guid equals
     * `mDefaultGuid` and starts its chain. If no entry matches, nothing is applied and
     * `mBeautifyApplied` stays false, so later resumes try again.
     */
    private void applyDefaultTemplate() {
        if (mAdapterCreated && !mBeautifyApplied) {
            Runnable applyTask = new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        // Update the SKU item's title
                        if (mSkuItemGuid != null) {
                            FaceTemplate currentTemplate = Globals.getInstance().bestFacesByName.get(mSkuItemGuid);
                            if (currentTemplate != null) {
                                mAdapter.customTitle = SkuManager.getInstance().getSkuString("instant_beautify", mAdapter.lastTag, mSkuItemGuid);
                                mAdapter.defaultTitle = currentTemplate.getDisplayName();
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        FaceTemplate template = null;
                        int templateIndex = -1;
                        // Linear scan of the adapter; the first match wins.
                        for (int index = 0, cnt = mAdapter.getCount(); index < cnt; index++) {
                            ItemData itemData = mAdapter.getItemAt(index);
                            if (itemData.sourceType == SourceType.DEFAULT && itemData.template != null && itemData.template.guid != null && itemData.template.guid.equals(mDefaultGuid)) {
                                template = itemData.template;
                                templateIndex = index;
                                break;
                            }
                        }

                        if (templateIndex != -1 && template != null) {
                            mAdapter.setSelectedPosition(templateIndex);
                            // The default template replaces any SKU item as the applied selection.
                            mSkuItemGuid = null; // Reset mSkuItemGuid flag
                            mNeedsRefresh = false;
                            mUsePendingHelpers = false;
                            mCurrentGuid = template.guid;
                            mFaceEffects = expandEffects(template.effects);
                            mContourFlag = containsSkinSmoother(template.effects);
                            mEffectIndex = -1;

                            mSelectedPosition = templateIndex;
                            // Set before the chain starts so that later resumes and
                            // reinitializations do not apply the default again.
                            mBeautifyApplied = true;

                            animateStyleMenu(false, null, false);
                            updateApplyButton(false);
                            updateSliderVisibility(false);

                            // Apply beautify effects
                            applyNextEffect();
                        }
                    }
                }
            };

            mTemplateGrid.post(applyTask);
        }
    }

    /**
     * Image cache used only in memory, sized at 0.15 of the memory-cache share. `addStyleMenuItem`
     * uses it to show asset thumbnails.
     */
    private void initImageLoader() {
        PhotoZoomConfig config = new PhotoZoomConfig(getActivity(), null);
        config.diskCacheEnabled = false;
        config.setMemCacheSizePercent(0.15f);
        mImageLoader = ActivityPhotoZoom.forActivity(getActivity());
        mImageLoader.addImageCache(getActivity().getFragmentManager(), config);
    }

    /**
     * If any "instant_beautify" SKU is available, takes the style and item from the try-it URL
     * when one exists. Otherwise it takes the first available SKU and that SKU's first item.
     * `mSkuTryItGuid` mirrors the chosen item so the first tap on the SKU entry applies it.
     */
    private void loadInstantBeautifySku() {
        List<Long> availableIds = SkuManager.getInstance().getAvailableIds("instant_beautify");
        mHasInstantBeautify = (availableIds.size() > 0);
        if (mHasInstantBeautify) {
            SkuTryItUrl skuTryItUrl = SkuTemplateUtils.getSkuTryItUrl(getActivity());
            if (skuTryItUrl != null) {
                setStyleGuid(skuTryItUrl.skuGuid);
                mSkuItemGuid = skuTryItUrl.itemGuid;
            } else {
                SkuDetail skuDetail = SkuManager.getInstance().getSkuInfo("instant_beautify", availableIds.get(0));
                setStyleGuid(skuDetail.getGuid());
                mSkuItemGuid = skuDetail.getItems().get(0).getGuid();
            }
            mSkuTryItGuid = mSkuItemGuid;
        }
    }

    /**
     * Rebuilds the menu from scratch each time. Each view's tag holds an item guid, and items
     * whose guid is missing from `bestFacesByName` get no row.
     */
    private void buildStyleMenu() {
        mStyleMenuContainer = (ViewGroup) globals.getEditActivity().findViewById(R.id.bestFacePanelStyleMenuItemContainer);
        mStyleItemMenu = (ViewGroup) mStyleMenuContainer.findViewById(R.id.bestFacePanelStyleItemMenu);
        if (mStyleItemMenu != null && mStyleMenuContainer != null) {
            OnClickListener onStyleItemClick = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String itemGuid = (String) v.getTag();
                    final FaceTemplate template = Globals.getInstance().bestFacesByName.get(itemGuid);

                    selectStyleItem(itemGuid);
                    // The template is applied only when the animation below ends.
                    // `animateStyleMenu(true, …, true)` takes the first branch, which fades the
                    // menu in place without moving it.
                    EmptyAnimatorListener closeListener = new EmptyAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (template != null) {
                                mNeedsRefresh = false;
                                mUsePendingHelpers = false;
                                mSkuItemGuid = template.guid;
                                mSkuTryItGuid = mSkuItemGuid;
                                mCurrentGuid = template.guid;
                                mFaceEffects = expandEffects(template.effects);
                                mContourFlag = containsSkinSmoother(template.effects);
                                mSelectedPosition = 0;

                                // The chain restarts here only while `pendingApply` is set.
                                // Otherwise the new effects are stored in `mFaceEffects` without
                                // being applied by this listener.
                                if (pendingApply) {
                                    mEffectIndex = -1;
                                    pendingApply = false;
                                    // Apply beautify effects
                                    applyNextEffect();
                                }

                                // Update the item button text
                                mAdapter.customTitle  = SkuManager.getInstance().getSkuString("instant_beautify", mAdapter.lastTag, itemGuid);
                                mAdapter.defaultTitle = template.getDisplayName();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    };

                    animateStyleMenu(true, closeListener, true);
                }
            };

            // The menu starts hidden; `animateStyleMenu` makes it visible when opening.
            mStyleMenuContainer.setVisibility(View.GONE);
            mStyleItemMenu.removeAllViews();
            if (mSelectedStyleGuid != null) {
                SkuManager skuManager = SkuManager.getInstance();
                SkuDetail currentSkuDetail = skuManager.getSkuByKey("instant_beautify", mSelectedStyleGuid);

                for (Item item : currentSkuDetail.getItems()) {
                    if (item == null) {
                        continue;
                    }

                    FaceTemplate itemTemplate = Globals.getInstance().bestFacesByName.get(item.getGuid());
                    if (itemTemplate != null) {
                        addStyleMenuItem(mStyleItemMenu, item.getGuid(), itemTemplate.getDisplayName(), skuManager.getSkuString("instant_beautify", currentSkuDetail.getGuid(), item.getGuid()), onStyleItemClick);
                    }
                }

                // Highlights the row of the currently applied SKU item, if any.
                selectStyleItem(mSkuItemGuid);
            }
        }
    }

    /**
     * An inflated view lacking either `MenuItemImage` or `MenuItemText` is not added. The tag,
     * here an item guid, is what `selectStyleItem` and the click listener read back.
     */
    private void addStyleMenuItem(ViewGroup parent, Object tag, String label, String imagePath, OnClickListener onClickEvent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.view_item_instant_beauty_sku_menu, parent, false);

        ImageView topImage = (ImageView) v.findViewById(R.id.MenuItemImage);
        TextView topText = (TextView) v.findViewById(R.id.MenuItemText);
        if (topText != null && topImage != null) {
            v.setTag(tag);
            v.setOnClickListener(onClickEvent);
            topText.setText(label);
            if (imagePath != null) {
                mImageLoader.showAssetImage(imagePath, topImage);
            }

            parent.addView(v);
        }
    }

    /**
     * Has three modes. With `diva_for` set, it fades the container to full alpha in place, then
     * runs `closeListener` and refreshes the buttons. With `open` set, it starts at half alpha
     * shifted left by the menu's width plus left and slides to x 0. Otherwise it slides 50 px
     * further left while fading to half alpha, then hides the container. For example, with width
     * 300 and left 20, opening starts at x -320 and closing ends at -370.
     */
    public void animateStyleMenu(boolean open, EmptyAnimatorListener closeListener, boolean diva_for) {
        if (diva_for) {
            EmptyAnimatorListener animatorListener = new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (closeListener != null) {
                        closeListener.onAnimationEnd(animation);
                    }
                    updateApplyButton(true);
                    updateSliderVisibility(true);
                }
            };

            mStyleMenuContainer
                    .animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .alpha(1.0f)
                    .setListener(animatorListener);
        } else if (open) {
            EmptyAnimatorListener animatorListener = new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (closeListener != null) {
                        closeListener.onAnimationEnd(animation);
                    }
                }
            };

            mStyleMenuContainer.setAlpha(0.5f);
            mStyleMenuContainer.setX(-mStyleItemMenu.getWidth() - mStyleItemMenu.getLeft());
            mStyleMenuContainer.setVisibility(View.VISIBLE);
            mStyleMenuContainer
                    .animate()
                    .setInterpolator(new DecelerateInterpolator())
                    .alpha(1.0f)
                    .x(0)
                    .setListener(animatorListener);

        } else {
            EmptyAnimatorListener animatorListener = new EmptyAnimatorListener() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    // Hiding is posted to run after the animation callback returns. After the
                    // container is hidden, `closeListener` runs first, then the buttons update,
                    // then the grid scrolls to `mSelectedPosition`.
                    Runnable setInvisible = new Runnable() {
                        @Override
                        public void run() {
                            mStyleMenuContainer.setVisibility(View.GONE);
                            if (closeListener != null) {
                                closeListener.onAnimationEnd(animation);
                            }
                            updateApplyButton(true);
                            updateSliderVisibility(true);

                            mTemplateGrid.scrollToPosition(mSelectedPosition, true);
                        }
                    };

                    mStyleMenuContainer.post(setInvisible);
                }
            };

            mStyleMenuContainer
                    .animate()
                    .setInterpolator(new AccelerateInterpolator())
                    .alpha(0.5f)
                    .x(-mStyleItemMenu.getWidth() - mStyleItemMenu.getLeft() - 50)
                    .setListener(animatorListener);
        }
    }

    /**
     * Clears every row, then selects the first row whose String tag equals `sid`. A null `sid` or
     * no match leaves all rows unselected.
     */
    private void selectStyleItem(String sid) {
        if (mStyleItemMenu != null) {
            for (int index = 0; index < mStyleItemMenu.getChildCount(); index++) {
                mStyleItemMenu.getChildAt(index).setSelected(false);
            }

            if (sid != null) {
                for (int index = 0; index < mStyleItemMenu.getChildCount(); index++) {
                    Object tag = mStyleItemMenu.getChildAt(index).getTag();
                    if (tag instanceof String) {
                        String cmp = (String) tag;
                        if (sid != null && sid.compareTo(cmp) == 0) {
                            mStyleItemMenu.getChildAt(index).setSelected(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The gift button shows only when `enable` is true and the current guid is a key of
     * `bestFacesByName`.
     */
    private void updateApplyButton(boolean enable) {
        if (giftButton != null) {
            if (enable && hasSkuItem(mCurrentGuid)) {
                giftButton.setVisibility(View.VISIBLE);
            } else {
                giftButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The slider value comes from the global template's first effect rather than the working list,
     * so showing the slider resets it to that template's level. `setProgress` then triggers
     * `onProgressChanged`.
     */
    private void updateSliderVisibility(boolean enable) {
        if (sliderPanel != null && seekBar != null && sliderValueText != null) {
            if (enable && hasSkuEffect(mCurrentGuid)) {
                sliderPanel.setVisibility(View.VISIBLE);
                int progress = Globals.getInstance().bestFacesByName.get(mCurrentGuid).effects.get(0).getLevel();
                sliderValueText.setText(Integer.toString(progress));
                seekBar.setProgress(progress);
            } else {
                sliderPanel.setVisibility(View.GONE);
            }
        }
    }

    public int getStyleMenuVisibility() {
        return mStyleMenuContainer != null ? mStyleMenuContainer.getVisibility() : View.GONE;
    }

    /**
     * Rebuilding happens only when the guid actually changes, so repeated calls with the same SKU
     * keep the existing rows.
     */
    public void setStyleGuid(String guid) {
        if (mSelectedStyleGuid == null || !mSelectedStyleGuid.equals(guid)) {
            mSelectedStyleGuid = guid;
            buildStyleMenu();
        }
    }

    /**
     * Sends one effect to a helper chosen by its panel type. Every success, failure and cancel
     * callback calls `applyNextEffect`, so a failing effect does not stop the chain. The two early
     * returns end the chain without scheduling another effect.
     */
    private void applyBeautifier(final PanelSetting panelEffect) {
        Log.trace("BC_LOG", "[applyBeautifier]");
        if (currentPanel == null) {
            Log.trace("BC_LOG", "[applyBeautifier] no current panel, return");
            return;
        }

        if (!beautifyInitialized) {
            Log.trace("BC_LOG", "[applyBeautifier] not initial Beautify, return");
            return;
        }

        if (panelEffect == null) {
            applyNextEffect();
        }

        final Panel panelType             = panelEffect.getPanel();
        int level                         = panelEffect.getLevel();
        List<ColorEntry>  colors          = panelEffect.getColors();
        final SkinToneMode colorSelected  = panelEffect.getSkinToneMode();
        final boolean addColor            = panelEffect.isSkinToneApplied();

        // The venus branch is checked first. Skin toner appears in both switches, so which branch
        // runs depends on how the two checks treat the skin tone mode.
        if (isVenusPanel(panelType) || isVenusPanel(panelType, colorSelected)) {
            VenusHelper.EffectCallback<Boolean> venusCallback = new VenusHelper.EffectCallback<Boolean>() {
                @Override
                public void onComplete(Boolean value) {
                    if (!value) {
                        Log.trace("BC_LOG", "[applyEffect] " + panelType + " apply fail");
                    }
                    applyNextEffect();
                }

                @Override
                public void onCancel() {
                    Log.trace("BC_LOG", "[applyEffect] " + panelType + " has been canceled unexpectedly");
                    applyNextEffect();
                }

                @Override
                public void onError(Exception e) {
                    applyNextEffect();
                }
            };
            // Pending mode uses the separately created helpers.
            VenusHelper venusHelper = mUsePendingHelpers ? mPendingVenusHelper : BestFacePanel.this.venusHelper;
            switch (panelType) {
                case PANEL_SKIN_SMOOTHER:
                    // The level is scaled and then truncated. For example, if `skinSmoothScale`
                    // were 0.6, level 50 would give 30.0, passed as 30.
                    float smootherLevel = (float) level * skinSmoothScale;
                    venusHelper.applySkinSmoother((int) smootherLevel, venusCallback);
                    break;

                case PANEL_SKIN_TONER:
                    int toner = level;
                    venusHelper.applySkinToner(toner, venusCallback);
                    break;

                case PANEL_FACE_RESHAPE:
                    int reshapeLevel = level;
                    venusHelper.applyFaceReshape(reshapeLevel, venusCallback);
                    break;

                case PANEL_CONTOUR_FACE:
                    int contourLevel = level;
                    venusHelper.applyContourFace(contourLevel, mContourFlag, venusCallback);
                    break;

                case PANEL_OIL_REMOVAL:
                    int oilRemoveLevel = level;
                    venusHelper.applyOilRemoval(oilRemoveLevel, venusCallback);
                    break;

                case PANEL_PIMPLE:
                    venusHelper.applyPimpleRemoval(venusCallback);
                    break;

                case PANEL_EYELID:
                    // The eyelid mask index comes from looking up the effect's skin tone name in
                    // `EyelidAssets`.
                    applyEyelid(venusHelper, EyelidAssets.indexOfId(panelEffect.getSkinToneName()), colors, level, venusCallback);
                    break;

                case PANEL_SMILE:
                    venusHelper.applySmile(level, venusCallback);
                    break;

                case PANEL_CONTOUR_NOSE:
                    venusHelper.applyContourNose(level, venusCallback);
                    break;

                case PANEL_SPARKLE_EYE:
                    BestFacePanel.this.venusHelper.applySparkleEye(level, venusCallback);
                    break;

                default:
                    Log.d("BC_LOG", "[applyEffect] Unexpected case. effect type=" + panelType + ". Do nothing.");
                    break;
            }
        } else if (isDianaPanel(panelType) || isDianaPanel(panelType, colorSelected)) {
            DianaHelper.Callback dianaCallback = new DianaHelper.Callback() {
                @Override
                public void onSuccess() {
                    applyNextEffect();
                }

                @Override
                public void onFailure() {
                    Log.trace("BC_LOG", "[applyEffect] mDianaHelper error");
                    applyNextEffect();
                }

                @Override
                public void onCancel() {
                    Log.trace("BC_LOG", "[applyEffect] mDianaHelper has been canceled unexpectedly");
                    applyNextEffect();
                }
            };
            DianaHelper dianaHelper = mUsePendingHelpers ? mPendingDianaHelper : BestFacePanel.this.dianaHelper;
            switch (panelType) {
                case PANEL_SKIN_TONER:
                    // Without a pending blend, the first color entry sets the helper color and its
                    // intensity replaces the template level. With a blend pending, the blend task
                    // uses the template level. The flag is cleared in both cases.
                    if (!skinToneBlendPending) {
                        if (colors != null && colors.get(0) != null) {
                            ColorEntry colorEntry = colors.get(0);
                            dianaHelper.setColor(colorEntry.getRed(), colorEntry.getGreen(), colorEntry.getBlue());
                            level = colorEntry.getIntensity();
                        }
                        dianaHelper.applyTask((float) level, dianaCallback, DianaHelper.DianaTask.SKIN_TONE);
                    } else {
                        dianaHelper.applyTask((float) level, dianaCallback, DianaHelper.DianaTask.SKIN_TONE_BLEND);
                    }
                    skinToneBlendPending = false;
                    break;

                case PANEL_ENLARGE_EYE:
                    // The level is multiplied by the scale as a float and not truncated.
                    dianaHelper.applyTask(level * eyeEnlargeScale, dianaCallback, DianaHelper.DianaTask.EYE_ENLARGE);
                    break;

                case PANEL_COMPLEXION:
                    dianaHelper.applyTask(level * complexionScale, dianaCallback, DianaHelper.DianaTask.BLUSH);
                    break;

                case PANEL_EYE_BAG:
                    dianaHelper.applyTask((float) level, dianaCallback, DianaHelper.DianaTask.EYE_BAG_REMOVAL);
                    break;

                case PANEL_RED_EYE:
                    dianaHelper.applyRedEye(addColor, dianaCallback);
                    break;

                default:
                    Log.d("BC_LOG", "[applyEffect] Unexpected case. effect type =" + panelType + ". Do nothing.");
                    break;
            }
        } else {
            // An effect handled by neither helper is skipped by moving on to the next one.
            applyNextEffect();
        }
    }

    /**
     * Copies each effect into a new `PanelSetting`, moving face reshape and enlarge eye to the end
     * in that order. For example, [RESHAPE, SMOOTHER, ENLARGE_EYE, TONER] becomes [SMOOTHER,
     * TONER, RESHAPE, ENLARGE_EYE]. If a template repeats either of these two types, only the last
     * one of that type is kept.
     */
    private List<PanelSetting> expandEffects(List<PanelSetting> inputEffects) {
        List<PanelSetting> returnEffects = new ArrayList<>();
        PanelSetting autoEnlargeEyeEffect = null;
        PanelSetting autoFacialReshapeEffect = null;

        for (int index = 0; index < inputEffects.size(); index++) {
            PanelSetting effect = inputEffects.get(index);
            if (effect.getPanel() == Panel.PANEL_FACE_RESHAPE) {
                autoFacialReshapeEffect =  effect;
            }  else if (effect.getPanel() ==  Panel.PANEL_ENLARGE_EYE) {
                autoEnlargeEyeEffect = effect;
            } else {
                returnEffects.add(new PanelSetting(effect));
            }
        }

        if (autoFacialReshapeEffect != null) {
            returnEffects.add(new PanelSetting(autoFacialReshapeEffect));
        }

        if (autoEnlargeEyeEffect != null) {
            returnEffects.add(new PanelSetting(autoEnlargeEyeEffect));
        }

        return returnEffects;
    }

    /**
     * Stops at the first skin smoother found; an empty list gives false.
     */
    private boolean containsSkinSmoother(List<PanelSetting> inputEffects) {
        boolean result = false;
        for (int index = 0; index < inputEffects.size(); index++) {
            PanelSetting effect = inputEffects.get(index);
            if (effect.getPanel() == Panel.PANEL_SKIN_SMOOTHER) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * While `deletable` is set, grid clicks only dismiss the touch mask.
     */
    private void setItemFilterMode(boolean mode) {
        mAdapter.deletable = mode;
        mAdapter.notifyDataSetChanged();
    }

    private void applyNextEffect() {
        if (mUsePendingHelpers) {
            applyNextPendingEffect();
        } else {
            applyNextVenusEffect();
        }
    }

    /**
     * Each call advances one effect. At index 0 both helpers are reset to the original; later
     * effects first reload the image's original buffer as source. When the index passes the end,
     * it enables Apply and the top bar, finishes the panel and closes the step.
     */
    private void applyNextVenusEffect() {
        // Checks if the mFaceEffects is set
        if (mFaceEffects != null) {
            mEffectIndex++;
            if (mEffectIndex >= 0 && mEffectIndex < mFaceEffects.size()) {
                prepareStep();
                // First effect of the template
                if (mEffectIndex == 0) {
                    releaseVenusHelpers();
                } else {
                    refreshBuffers();
                }

                applyBeautifier(mFaceEffects.get(mEffectIndex));
            } else {
                // Make the button enabled after all the effect applied.
                if (mEffectIndex >= mFaceEffects.size()) {
                    setButtonEnabled(BaseEffectFragment.ButtonType.APPLY, true);
                    setTopBarEnabled(true);
                    finishPanel();
                }

                finishStep();
            }
        }
    }

    @Override
    public void onBufferUpdated(ImageLoader.BufferName name, Long requesterID) {
        // Reacts only to the current view buffer. Setting `pendingApply` here is what allows the
        // next slider-driven restart. The chain reruns now only when the slider value differs from
        // the last applied one.
        if (seekBar != null && name == ImageLoader.BufferName.curView) {
            // Apply beautify effects
            pendingApply = true;
            int currentProgress = seekBar.getProgress();

            if (seekBar != null && mLastProgress != -1 && currentProgress != mLastProgress) {
                sliderValueText.setText(Integer.toString(currentProgress));

                if (mFaceEffects != null && mFaceEffects.get(0) != null) {
                    mFaceEffects.get(0).setLevel(currentProgress);
                    // Apply beautify effects
                    if (pendingApply) {
                        mEffectIndex = -1;
                        pendingApply = false;
                        mLastProgress = currentProgress;
                        applyNextEffect();
                    }
                }
            }
        }
    }

    /**
     * Uses the current image's original buffer at scale 1.0 as the source for both helpers. The
     * diana helper is cleared before receiving it.
     */
    private void refreshBuffers() {
        long imageId = StatusManager.getInstance().getCurrentImageId();
        ImageBuffer imageBuffer = ViewEngine.getInstance().getOriginalBuffer(imageId, 1.0, null);
        if (venusHelper != null) {
            venusHelper.setSourceBuffer(imageBuffer);
            venusHelper.reloadSource();
        }

        if (dianaHelper != null) {
            dianaHelper.clear();
            dianaHelper.setSourceBuffer(imageBuffer);
        }
    }

    /**
     * Clears both helpers and returns them to their original state before the first effect of a
     * template.
     */
    private void releaseVenusHelpers() {
        if (dianaHelper != null) {
            dianaHelper.clear();
            dianaHelper.resetToOriginal();
        }

        if (venusHelper != null) {
            venusHelper.clear();
            venusHelper.resetToOriginal();
        }
    }

    @Override
    public void onToolBarCreated(ToolBarHost host) {
        openBeautifyPanel();
    }

    /**
     * The helper type of the last working effect decides the commit path; after `expandEffects`,
     * that is enlarge eye or face reshape when present. `createPanelParams` passes the whole
     * effect list, and an `ImageState` is built from `faceSettings` when the status manager has
     * none. Every outcome logs undo/redo state, resets the toolbars and closes the step.
     */
    @Override
    protected void commitEffects() {
        // Checks if the mFaceEffects is set
        if (mFaceEffects != null) {
            final PanelSetting panelEffect = mFaceEffects.get(mFaceEffects.size() - 1);

            if (panelEffect != null) {
                final Panel panelType = panelEffect.getPanel();
                final SkinToneMode mode = panelEffect.getSkinToneMode();

                if (isVenusPanel(panelType) || isVenusPanel(panelType, mode)) {
                    if (venusHelper != null) {
                        ImageState imageInfo = StatusManager.getInstance().getImageStateInfo(faceSettings.imageInfo.imageId);
                        if (imageInfo == null) {
                            imageInfo = ImageState.builder()
                                    .setImageId(faceSettings.imageInfo.imageId)
                                    .setWidth(faceSettings.imageInfo.width)
                                    .setHeight(faceSettings.imageInfo.height)
                                    .setOrientation(faceSettings.imageInfo.orientation)
                                    .setFaces(faceSettings.imageInfo.faces)
                                    .setFaceCount(faceSettings.imageInfo.faceIndex)
                                    .setPanel(Panel.PANEL_BEST_FACE)
                                    .build();
                        }

                        venusHelper.applyToImage(imageInfo, Panel.PANEL_BEST_FACE, createPanelParams(), new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                StatusManager.getInstance().logUndoRedoState();
                                resetToolBars();
                                finishStep();
                            }

                            @Override
                            public void onFailure() {
                                StatusManager.getInstance().logUndoRedoState();
                                resetToolBars();
                                finishStep();
                            }

                            @Override
                            public void onCancel() {
                                StatusManager.getInstance().logUndoRedoState();
                                resetToolBars();
                                finishStep();
                            }
                        });
                    }
                } else if (isDianaPanel(panelType) || isDianaPanel(panelType, mode)) {
                    if (dianaHelper != null) {
                        ImageState imageInfo = StatusManager.getInstance().getImageStateInfo(faceSettings.imageInfo.imageId);
                        if (imageInfo == null) {
                            imageInfo = ImageState.builder()
                                    .setImageId(faceSettings.imageInfo.imageId)
                                    .setWidth(faceSettings.imageInfo.width)
                                    .setHeight(faceSettings.imageInfo.height)
                                    .setOrientation(faceSettings.imageInfo.orientation)
                                    .setFaces(faceSettings.imageInfo.faces)
                                    .setFaceCount(faceSettings.imageInfo.faceIndex)
                                    .setPanel(Panel.PANEL_BEST_FACE)
                                    .build();
                        }

                        dianaHelper.applyToImage(imageInfo, Panel.PANEL_BEST_FACE, createPanelParams(), new CompletionCallback() {
                            @Override
                            public void onSuccess() {
                                StatusManager.getInstance().logUndoRedoState();
                                resetToolBars();
                                finishStep();
                            }

                            @Override
                            public void onFailure() {
                                StatusManager.getInstance().logUndoRedoState();
                                resetToolBars();
                                finishStep();
                            }

                            @Override
                            public void onCancel() {
                                StatusManager.getInstance().logUndoRedoState();
                                resetToolBars();
                                finishStep();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Switches to pending mode. It resets the index, takes the session's current entry as
     * `mViewBuffer` (null argument) and sets up the diana helper synchronously. The venus helper's
     * init completion then starts the chain.
     */
    @Override
    protected void startPendingMode() {
        // Checks if the mFaceEffects is set
        if (mFaceEffects != null) {
            mUsePendingHelpers = true;
            beautifyInitialized = false;
            mEffectIndex = -1;
            setPendingBuffer(null);

            initPendingDianaHelper();
            initPendingVenusHelper();
        }
    }

    /**
     * Initializes on the original buffer at scale 1.0. On success it marks beautify initialized
     * and starts the pending chain at effect 0.
     */
    private void initPendingVenusHelper() {
        mPendingVenusHelper = new LargePhotoVenusHelper();
        long imageId = StatusManager.getInstance().getCurrentImageId();
        final ImageBuffer imageBuffer = ViewEngine.getInstance().getOriginalBuffer(imageId, 1.0, null);
        mPendingVenusHelper.initBeautify(imageBuffer, faceSettings, new EffectCallback<Boolean>() {
            @Override
            public void onComplete(Boolean succeed) {
                if (!succeed) {
                    Log.trace("BC_LOG", "[initVenusHelper] mVenusHelper.initBeautify fail");
                    throw new RuntimeException("UNEXPECTED ERROR: mVenusHelper.initBeautify fail");
                }

                beautifyInitialized = true;

                applyNextEffect();
            }

            @Override
            public void onCancel() {
                Log.trace("BC_LOG", "[initVenusHelper] mVenusHelper.initBeautify has been canceled unexpectedly");
                finishStep();
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Sets up a new diana helper the same way `setupPanZoomViewer` sets up the shared one.
     */
    private void initPendingDianaHelper() {
        mPendingDianaHelper = new RedEyeRemovalHelper();
        mPendingDianaHelper.attachView(getActivity().findViewById(R.id.panZoomViewer));
        mPendingDianaHelper.initViewer();

        mPendingDianaHelper.setViewerColor(viewerRed, viewerGreen, viewerBlue);
        mPendingDianaHelper.setColor(255, 255, 255);
    }

    /**
     * Effect 0 reads the session entry directly. Each later effect first copies the previous
     * effect's result into a new `mViewBuffer`, so results build on each other. After the last
     * effect, its result is written into the session.
     */
    private void applyNextPendingEffect() {
        // Checks if the mFaceEffects is set
        if (mFaceEffects != null) {
            mEffectIndex++;
            if (mEffectIndex >= 0 && mEffectIndex < mFaceEffects.size()) {
                prepareStep();
                // First effect of the template
                if (mEffectIndex == 0) {
                    updatePendingBuffers();
                } else {
                    setPendingBuffer(getPreviousBuffer());
                    updatePendingBuffers();
                }

                applyBeautifier(mFaceEffects.get(mEffectIndex));
            } else {
                // Commit the result after all the effect applied.
                if (mEffectIndex >= mFaceEffects.size()) {
                    // Here `mEffectIndex` equals the list size, so `getPreviousBuffer` reads the
                    // result of the last effect.
                    commitPendingBuffer(getPreviousBuffer());
                }

                finishStep();
            }
        }
    }

    /**
     * Clears both pending helpers, then gives `mViewBuffer` only to the helper that handles this
     * effect's type.
     */
    private void updatePendingBuffers() {
        // Checks if the buffer and mFaceEffects are set
        if (mViewBuffer != null && mFaceEffects != null) {
            PanelSetting panelEffect = mFaceEffects.get(mEffectIndex);

            if (panelEffect != null) {
                // Free pending helpers first
                if (mPendingDianaHelper != null) {
                    mPendingDianaHelper.clear();
                }

                if (mPendingVenusHelper != null) {
                    mPendingVenusHelper.clear();
                }

                final Panel panelType = panelEffect.getPanel();
                final SkinToneMode mode = panelEffect.getSkinToneMode();

                if (isVenusPanel(panelType) || isVenusPanel(panelType, mode)) {
                    if (mPendingVenusHelper != null) {
                        mPendingVenusHelper.setSourceBuffer(mViewBuffer);
                        mPendingVenusHelper.reloadSource();
                    }
                } else if (isDianaPanel(panelType) || isDianaPanel(panelType, mode)) {
                    if (mPendingDianaHelper != null) {
                        mPendingDianaHelper.clear();
                        mPendingDianaHelper.setSourceBuffer(mViewBuffer);
                    }
                }
            }
        }
    }

    /**
     * Releases the current buffer first. A null argument takes the session's current entry buffer;
     * otherwise a new buffer copied from the argument becomes `mViewBuffer`.
     */
    private void setPendingBuffer(ImageBuffer buffer) {
        // Recycle the previous buffer
        if (mViewBuffer != null) {
            mViewBuffer.release();
            mViewBuffer = null;
        }

        if (buffer == null) {
            long imageId = StatusManager.getInstance().getCurrentImageId();
            mViewBuffer = ((EditSession) StatusManager.getInstance().getSession(imageId)).getCurrentEntry().getBuffer();
        } else {
            mViewBuffer = new ImageBuffer();
            mViewBuffer.copyFrom(buffer);
        }
    }

    /**
     * Returns the result of the helper that handled the previous effect. It falls back to
     * `mViewBuffer` when that effect belongs to neither helper or the helper is null.
     */
    private ImageBuffer getPreviousBuffer() {
        // No buffers can be found
        if (mViewBuffer == null) {
            return null;
        }

        // Checks if the mFaceEffects is set
        if (mFaceEffects != null) {
            PanelSetting panelEffect = mFaceEffects.get(mEffectIndex - 1);

            if (panelEffect != null) {
                final Panel panelType = panelEffect.getPanel();
                final SkinToneMode mode = panelEffect.getSkinToneMode();

                if (isVenusPanel(panelType) || isVenusPanel(panelType, mode)) {
                    if (mPendingVenusHelper != null) {
                        return mPendingVenusHelper.getResultBuffer();
                    }
                } else if (isDianaPanel(panelType) || isDianaPanel(panelType, mode)) {
                    if (mPendingDianaHelper != null) {
                        return mPendingDianaHelper.getResultBuffer();
                    }
                }
            }
        }

        return mViewBuffer;
    }

    /**
     * Replaces the session entry at the current index, then on the main thread releases both
     * pending helpers. Each release path calls `scheduleCommitEffects`, and only the call made
     * after both fields are null posts the commit. For example, the diana helper releases
     * synchronously and sets its field to null first; the commit waits for the venus release
     * callback.
     */
    private void commitPendingBuffer(ImageBuffer buffer) {
        // Recycle the temporary buffer
        if (mViewBuffer != null) {
            mViewBuffer.release();
            mViewBuffer = null;
        }

        long imageId = StatusManager.getInstance().getCurrentImageId();
        EditSession state = (EditSession) StatusManager.getInstance().getSession(imageId);
        state.replaceBuffer(state.getCurrentIndex(), buffer);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mPendingVenusHelper != null) {
                    mPendingVenusHelper.release(new EffectCallback<Boolean>() {
                        @Override
                        public void onComplete(Boolean result) {
                            mPendingVenusHelper = null;
                            scheduleCommitEffects();
                        }

                        @Override
                        public void onCancel() {
                            mPendingVenusHelper = null;
                            scheduleCommitEffects();
                        }

                        @Override
                        public void onError(Exception e) {
                            mPendingVenusHelper = null;
                            scheduleCommitEffects();
                        }
                    });
                }

                if (mPendingDianaHelper != null) {
                    mPendingDianaHelper.attachView(null);
                    mPendingDianaHelper.release();
                    mPendingDianaHelper = null;
                    beautifyInitialized = false;
                    scheduleCommitEffects();
                }
            }
        });
    }

    private void scheduleCommitEffects() {
        // This check runs on both release paths; only the call that finds both helpers already
        // null posts `commitEffects`.
        if (mPendingVenusHelper == null && mPendingDianaHelper == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    commitEffects();
                }
            });
        }
    }

    @Override
    public int getMenuHeight() {
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }

    @Override
    protected BestFaceGroup createPanelParams() {
        // The group is built directly on the working list, including any slider level changes.
        List<PanelSetting> panelEffects = mFaceEffects;
        return new BestFaceGroup(panelEffects);
    }

    private boolean hasSkuItem(String guid) {
        return (Globals.getInstance().bestFacesByName != null && Globals.getInstance().bestFacesByName.containsKey(guid));
    }

    /**
     * A first-effect level above -1 marks a template whose level the slider may adjust; -1 hides
     * the slider.
     */
    private boolean hasSkuEffect(String guid) {
        return (Globals.getInstance().bestFacesByName != null && Globals.getInstance().bestFacesByName.containsKey(guid) && Globals.getInstance().bestFacesByName.get(guid).effects.get(0).getLevel() > -1);

    }

    /**
     * Builds the adapter if needed, then applies the default template only if beautify is already
     * initialized; otherwise `initVenusHelper` does it on completion.
     */
    private void tryInitAfterLoad() {
        if (!mAdapterCreated) {
            setupAdapter();
        }
        if (beautifyInitialized && !mBeautifyApplied) {
            applyDefaultTemplate();
        }
    }

    private void applyEyelid(VenusHelper venusHelper, int index, List<ColorEntry> colors, int alpha, VenusHelper.EffectCallback<Boolean> callback) {
        String eyelidMask = "assets://eyelid/" + EyelidAssets.getMaskPath(index);
        Bitmap bitmap = null;
        try (BufferedInputStream in = new BufferedInputStream(Globals.getInstance().getAssets().open(eyelidMask.substring("assets://".length())))) {
            bitmap = BitmapFactory. decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        EyeArea area = new EyeArea();

        FloatPoint left = new FloatPoint();
        left.setX(285f);
        left.setY(288f);
        area.setLeft(left);

        FloatPoint right = new FloatPoint();
        right.setX(633f);
        right.setY(288f);
        area.setRight(right);

        FloatPoint bottom = new FloatPoint();
        bottom.setX(459f);
        bottom.setY(363f);
        area.setBottom(bottom);

        FloatPoint top = new FloatPoint();
        top.setX(459f);
        top.setY(213f);
        area.setTop(top);

        RgbColor color = new RgbColor(59, 26, 16);

        if (colors != null && colors.get(0) != null) {
            ColorEntry colorEntry = colors.get(0);
            color.setRed(colorEntry.getRed());
            color.setGreen(colorEntry.getGreen());
            color.setBlue(colorEntry.getBlue());
        }

        EyelidMask mask = new EyelidMask(true, area, color, alpha);
        venusHelper.applyEyelid(bitmap, mask, callback, index);
    }
}

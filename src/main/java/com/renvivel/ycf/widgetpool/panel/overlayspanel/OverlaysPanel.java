/*
 * Lets the user blend a chosen overlay image over the photo being edited, adjust its strength,
 * rotation and flip, and save the blended result as the image state for this edit. The fragment
 * builds its views in onActivityCreated (findViews, setupControls, then bindListeners). A grid tap
 * either selects an overlay that is on disk or starts downloading it. Selecting runs selectOverlay
 * and then applyOverlay, which packs the bitmap, blend mode, orientation and intensity into a
 * DevelopSetting and sends it to the GPU viewer for preview. NetworkManager callbacks update item
 * progress and, once a download completes, select the item by simulating a tap. onApply renders
 * the stored setting at full resolution on a single-thread executor and saves it through
 * StatusManager, and finishRender ends every render path.
 */
package com.renvivel.ycf.widgetpool.panel.overlayspanel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torletro.clgpuimage.CLBlendModesFilter;
import com.torletro.clgpuimage.Rotation;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.CmdSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BlendParam;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.texturecache.TextureCache;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.pages.moreview.MoreViewHelper;
import com.renvivel.ycf.utility.BitmapUtils;
import com.renvivel.ycf.utility.ImageOrientationUtils;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.overlaysview.OverlaysCtrl;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.dialogs.AlertDialog;

/**
 * Registered with NetworkManager as a listener for completion, cancel, error and progress in
 * bindListeners, and unregistered in unbindListeners, so download callbacks reach this panel only
 * while its view exists.
 */
public class OverlaysPanel extends BaseEffectFragment implements com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.CancelListener, com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.CompletionListener, com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.ErrorListener, com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.ProgressListener
{
    protected StatusManager statusManager;
    protected GPUImageViewer imageViewer;
    protected HorizontalGridView gridView;
    protected OverlaysPanelAdapter adapter;
    /**
     * Cached bitmap of the selected overlay. applyOverlay loads it only when it is null. A new
     * selection recycles it and nulls it so that the next applyOverlay loads the bitmap for the
     * new index.
     */
    protected Bitmap overlayBitmap;
    /**
     * Last setting built by the non-reset branch of applyOverlay; onApply copies it for rendering.
     */
    protected DevelopSetting developSetting;
    protected View extendFunctionPanel;
    /**
     * Image id captured in setupControls; every saved state and photo-quality check in this panel
     * targets this id.
     */
    protected long statusId = 0;
    /**
     * -1 means no overlay is selected yet. Rotate and flip ignore clicks while it is -1, and
     * scrollToStart auto-selects only while it is -1.
     */
    protected int currentIndex = -1;
    /**
     * Overlay intensity in the range 0..100. It starts from the OverlaysCtrl default, follows the
     * slider, and is kept across selections, so picking a new overlay reuses the last intensity.
     */
    protected double defaultProgress = 0;
    private View rotateButton;
    private View flipButton;
    /**
     * Reset to ImageRotate0 on each selection and changed by rotate and flip; applyOverlay maps it
     * to a rotation plus flip flags.
     */
    private UIImageOrientation imageOrientation;
    private CLBlendModesFilter.BlendMode blendMode;
    /**
     * Non-null while the network error dialog is shown, so repeated download errors do not stack
     * dialogs. The dismiss listener clears it.
     */
    private Dialog networkDialog;
    private final NetworkManager networkManager = NetworkManager.getInstance();
    /**
     * Download task id to overlay file name, filled when a tap starts a download.
     */
    private Map<Long, String> nameById;

    protected AdapterView.ItemClickListener itemClickListener = new AdapterView.ItemClickListener()
    {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
        {
            // Proceeds when a different item is tapped, or when the current item's file is not on
            // disk (a retry). Tapping the already selected, ready item does nothing.
            if (position != currentIndex || !OverlaysPanel.isOverlayReady(position))
            {
                // With no viewer, or a viewer that is not ready, the tap is ignored completely,
                // including any download.
                if (imageViewer == null || !imageViewer.isReady())
                {
                    return;
                }

                if (isOverlayReady(position))
                {
                    gridView.setItemChecked(position, true);
                    if (overlayBitmap != null)
                    {
                        overlayBitmap.recycle();
                        overlayBitmap = null;
                    }

                    OverlaysCtrl oCtrl = OverlaysCtrl.getInstance();
                    // The grid position indexes the OverlaysCtrl id list, and the blend mode is
                    // looked up by that id.
                    Integer thumbId = oCtrl.getIds().get(position);
                    blendMode = oCtrl.getBlendMode(thumbId);

                    // Clears the checked look on every visible child before checking the tapped
                    // view, so at most one visible item appears selected.
                    for (int i = 0; i < gridView.getChildCount(); ++i)
                    {
                        final OverlaysItemView overlaysItemView = (OverlaysItemView)gridView.getChildAt(i);
                        overlaysItemView.setImageChecked(false);
                    }

                    final OverlaysItemView overlaysItemView = (OverlaysItemView)view;
                    overlaysItemView.setImageChecked(true);

                    // Apply becomes possible only after an overlay is chosen; setupControls starts
                    // with it disabled.
                    setButtonEnabled(ButtonType.APPLY, true);
                    // Must come after blendMode is set and overlayBitmap is cleared, because
                    // applyOverlay reads both when it builds the blend parameters.
                    selectOverlay(position);
                    sliderPanel.setVisibility(View.VISIBLE);
                    // On the lens flare panel the rotate and flip controls are not made visible
                    // here.
                    if (OverlaysCtrl.getInstance().getPanel() != StatusManager.Panel.PANEL_LENS_FLARE)
                    {
                        extendFunctionPanel.setVisibility(View.VISIBLE);
                        rotateButton.setVisibility(View.VISIBLE);
                        flipButton.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // The slider stays hidden while the overlay downloads. onComplete
                    // shows it again and selects the item by simulating this click.
                    sliderPanel.setVisibility(View.GONE);
                    // The position also indexes the template file array, and that file name serves
                    // as the texture key for the download.
                    final String overlayName = OverlaysCtrl.getInstance().getTemplateFiles()[position];
                    TextureCache.getInstance().download(networkManager, overlayName);
                    // This id is the task id that later comes back through onProgress, onError and
                    // onComplete, where getTextureName maps it back to the file name.
                    final long downloadId = TextureCache.getInstance().getTextureId(overlayName);
                    nameById.put(downloadId, overlayName);
                    // Redraws the grid so the tapped item can reflect its download.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser)
        {
            // Only drags by the user apply the overlay. The programmatic setProgress in
            // selectOverlay arrives with fromUser false, which avoids a second apply.
            if (fromUser)
            {
                // progressToValue clamps to 0..100, so a progress of 75 gives 75.0; the label
                // shows the raw progress.
                defaultProgress = progressToValue(progress);
                sliderValueText.setText(Integer.toString(progress));
                // Rebuilds the whole setting with the new intensity and the current orientation,
                // and notifies the viewer.
                applyOverlay(false, true);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0)
        {
            onSeekStart();

            if (sliderValueText != null)
            {
                sliderValueText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0)
        {
            if (sliderValueText != null)
            {
                sliderValueText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Called when a slider drag begins; it does nothing here and is a hook for subclasses.
     */
    protected void onSeekStart()
    {
    }

    /**
     * While compare is held, strength 0 shows the photo without the overlay; onCompareEnd restores
     * strength 1.
     */
    @Override
    protected void onCompareStart()
    {
        setEffectStrength(true);

    }

    @Override
    protected void onCompareEnd()
    {
        setEffectStrength(false);
    }

    private View.OnClickListener rotateClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // applyOverlay indexes the id list with currentIndex, so rotation is ignored until an
            // overlay is selected.
            if (currentIndex != -1)
            {
                // The new orientation is what applyOverlay turns into a Rotation value and flip
                // flags before rebuilding the preview.
                imageOrientation = ImageOrientationUtils.rotateClockwise(imageOrientation);
                applyOverlay(false, true);
            }
        }
    };

    private View.OnClickListener flipClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Same guard as rotate: flipping is ignored until an overlay is selected.
            if (currentIndex != -1)
            {
                imageOrientation = ImageOrientationUtils.flipHorizontally(imageOrientation);
                applyOverlay(false, true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        globals = Globals.getInstance();
        // The inflated root is kept in panelView, which findViews and setupControls read after the
        // activity is created.
        return panelView = inflater.inflate(R.layout.panel_overlays, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // findViews runs first so that defaultProgress and the rotate and flip views exist.
        // bindListeners must follow setupControls, which creates gridView, because it sets the
        // grid's click listener.
        findViews();

        setupControls();
        bindListeners();

        hideBottomBar();
    }

    public void scrollToStart()
    {
        // Auto-selects the first overlay by simulating a tap at position 0, only when nothing is
        // selected yet; the tap is posted to the UI thread.
        if (currentIndex == -1 && editViewActivity != null)
        {
            editViewActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (gridView != null)
                    {
                        // adapter.getView with a null convertView builds a new item view for
                        // position 0, and the click listener receives that view.
                        gridView.performItemClick(adapter.getView(0, null, gridView), 0, adapter.getItemId(0));
                    }
                }
            });
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onClose()
    {
        resetToolBars();

        // The large-photo-failed flag is set at the start of renderFullSize and cleared here and
        // in finishRender. It therefore stays set only if neither of these runs after a full-size
        // render starts.
        if (StatusManager.getInstance().isPhotoQuality(statusId))
        {
            PreferenceHelper.clearApplyLargePhotoFailed();
        }
    }

    @Override
    public void onDestroyView()
    {
        // releaseResources nulls imageViewer, so later applyOverlay or setEffectStrength calls do
        // nothing.
        super.onDestroyView();

        releaseResources();
        unbindListeners();
    }

    @Override
    public void hideBottomBar()
    {
        // Only unlocks interaction on the bottom toolbar; the bar's visibility is not changed
        // here.
        if (bottomToolBar != null)
        {
            bottomToolBar.setInteractionLocked(false);
        }
    }

    @Override
    public void onApply(ToolBarHost host)
    {
        // Three separate copies of the current setting, for the give-up, undo and redo states, so
        // the render engine receives independent objects.
        DevelopSetting giveUpDevelopSetting = developSetting.copy();
        DevelopSetting undoSetting = developSetting.copy();
        DevelopSetting redoSetting = developSetting.copy();

        // The busy indicator is hidden by finishRender, which ends every render and save path:
        // success, cancel, failure, error and missing state.
        globals.getSharedHelper().showBusyIndicator(Globals.getInstance().getEditActivity());
        // A photo-quality image is first rendered at the viewer's higher source size and stored in
        // the edit session before the normal save path. Other images go straight to renderAsync.
        if (StatusManager.getInstance().isPhotoQuality(statusId))
        {
            renderPreview(giveUpDevelopSetting, undoSetting, redoSetting);
        }
        else
        {
            renderAsync(giveUpDevelopSetting, undoSetting, redoSetting);
        }
    }

    private void renderPreview(final DevelopSetting giveUpDevelopSetting, final DevelopSetting undoSetting, final DevelopSetting redoSetting)
    {
        // Scale 1.0, normal rotation and no flips, because the overlay's own rotation and flips
        // already sit inside the BlendParam.
        GLViewEngine.EffectParam giveUpEffectParam = new GLViewEngine.EffectParam(giveUpDevelopSetting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
        GLViewEngine.EffectParam undoEffectParam = new GLViewEngine.EffectParam(undoSetting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
        GLViewEngine.EffectParam redoEffectParam = new GLViewEngine.EffectParam(redoSetting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
        // The target size is the viewer's higher source size.
        renderFullSize(imageViewer.getHigherSourceWidth(), imageViewer.getHigherSourceHeight(), giveUpEffectParam, undoEffectParam, redoEffectParam);
    }

    private void renderFullSize(int targetWidth, int targetHeight, GLViewEngine.EffectParam giveUpEffectParam, GLViewEngine.EffectParam undoEffectParam, GLViewEngine.EffectParam redoEffectParam)
    {
        // Set before the render starts and cleared in finishRender or onClose.
        PreferenceHelper.setApplyLargePhotoFailed();

        imageViewer.renderHigherSource(targetWidth, targetHeight, giveUpEffectParam, undoEffectParam, redoEffectParam, new GLViewEngine.Callback<Bitmap>()
        {
            @Override
            public void onResult(Object sender, Bitmap result)
            {
                ImageBuffer imageBuffer = new ImageBuffer();
                imageBuffer.attachBitmap(result);

                // The new state starts from the current image's state, retargeted to statusId with
                // the rendered size and this panel.
                long currentStatusID = StatusManager.getInstance().getImageId();
                ImageState currentState = StatusManager.getInstance().getImageStateInfo(currentStatusID);
                if (currentState != null)
                {
                    ImageState imgState =
                            ImageState.builder(currentState).setImageId(statusId)
                                    .setWidth(imageBuffer.getWidth())
                                    .setHeight(imageBuffer.getHeight())
                                    .setPanel(OverlaysCtrl.getInstance().getPanel())
                                    .build();
                    ((EditSession) StatusManager.getInstance().getImageState(statusId)).setImage(imgState, imageBuffer);
                    // The local buffer is released once setImage returns.
                    imageBuffer.release();

                    // Fresh copies of developSetting for the second render stage, which performs
                    // the save.
                    DevelopSetting giveUpDevelopSetting = developSetting.copy();
                    DevelopSetting undoSetting = developSetting.copy();
                    DevelopSetting redoSetting = developSetting.copy();

                    renderAsync(giveUpDevelopSetting, undoSetting, redoSetting);
                }
                else
                {
                    // Without a current state nothing is stored; the buffer is released and the
                    // flow ends.
                    imageBuffer.release();
                    finishRender();
                }
            }

            @Override
            public void onError(Object sender, String err)
            {
                // A render error ends the flow without saving, but still hides the busy indicator
                // and clears the large-photo flag.
                finishRender();
            }
        });
    }

    private void renderAsync(final DevelopSetting giveUpDevelopSetting, final DevelopSetting undoSetting, final DevelopSetting redoSetting)
    {
        new AsyncTask<Void, Void, Bitmap>()
        {
            @Override
            protected Bitmap doInBackground(Void... params)
            {
                // Runs on the single-thread executor: reads the image for statusId at scale 1.0
                // and copies it into an ARGB_8888 bitmap of the same size, releasing the buffer
                // afterwards.
                ImageBuffer imageBuffer = ViewEngine.getInstance().getImageBuffer(statusId, 1.0, null);
                Bitmap bitmap = Bitmap.createBitmap((int) imageBuffer.getWidth(), (int) imageBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                imageBuffer.copyTo(bitmap);
                imageBuffer.release();
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                // onPostExecute runs on the main thread, where the effect params are built and the
                // GL render is started.
                GLViewEngine.EffectParam giveUpEffectParam = new GLViewEngine.EffectParam(giveUpDevelopSetting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
                GLViewEngine.EffectParam undoEffectParam = new GLViewEngine.EffectParam(undoSetting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
                GLViewEngine.EffectParam redoEffectParam = new GLViewEngine.EffectParam(redoSetting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
                renderAndSave(bitmap, giveUpEffectParam, undoEffectParam, redoEffectParam);
            }
        }.executeOnExecutor(executor);
    }

    private void renderAndSave(Bitmap source, GLViewEngine.EffectParam giveUpEffectParam, GLViewEngine.EffectParam undoEffectParam, GLViewEngine.EffectParam redoEffectParam)
    {
        GLViewEngine.getInstance().renderBitmap(source, giveUpEffectParam, undoEffectParam, redoEffectParam, new GLViewEngine.Callback<Bitmap>()
        {
            @Override
            public void onResult(Object sender, Bitmap result)
            {
                // Final because the save callback below releases it after saveImageState finishes.
                final ImageBuffer imageBuffer = new ImageBuffer();
                imageBuffer.attachBitmap(result);

                long currentStatusID = StatusManager.getInstance().getImageId();
                ImageState currentState = StatusManager.getInstance().getImageStateInfo(currentStatusID);
                if (currentState != null)
                {
                    // The save is asynchronous. Each of its three outcomes releases the buffer and
                    // calls finishRender, and only success refreshes the status.
                    StatusManager.saveImageState(
                            ImageState.builder(currentState).setImageId(statusId)
                                    .setWidth(imageBuffer.getWidth())
                                    .setHeight(imageBuffer.getHeight())
                                    .setPanel(OverlaysCtrl.getInstance().getPanel())
                                    .build(),
                            imageBuffer, new CompletionCallback()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    imageBuffer.release();
                                    StatusManager.getInstance().refreshStatus();
                                    finishRender();
                                }

                                @Override
                                public void onCancel()
                                {
                                    imageBuffer.release();
                                    finishRender();
                                }

                                @Override
                                public void onFailure()
                                {
                                    imageBuffer.release();
                                    finishRender();
                                }
                            });
                }
                else
                {
                    imageBuffer.release();
                    // Without a current state the rendered result is dropped and the flow ends.
                    finishRender();
                }
            }

            @Override
            public void onError(Object sender, String err)
            {
                // A render error skips saving and only finishes the flow.
                finishRender();
            }
        }, null);
    }

    private void finishRender()
    {
        // finishRender is reached from render and save callbacks, so the toolbar reset and the
        // busy-indicator hide are posted to the UI thread.
        Globals.getInstance().getEditActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                resetToolBars();
                Globals.getInstance().getSharedHelper().hideBusyIndicator(Globals.getInstance().getEditActivity());
            }
        });

        // The flag is cleared on the calling thread, not inside the posted runnable.
        if (StatusManager.getInstance().isPhotoQuality(statusId))
        {
            PreferenceHelper.clearApplyLargePhotoFailed();
        }
    }

    protected void setupControls()
    {
        // The slider sits in the edit view and both panel buttons are hidden.
        setupPanel(SliderMode.SLIDER_IN_EDIT_VIEW, ButtonMode.BTN_HIDE, ButtonMode.BTN_HIDE);
        showTopToolBar(this, OverlaysCtrl.getInstance().getPanelTitleRes());

        if (sliderPanel != null)
        {
            // Hidden until an overlay is selected by a tap or becomes available in onComplete.
            sliderPanel.setVisibility(View.GONE);
        }

        // set values
        statusManager = StatusManager.getInstance();
        // Captured once here; later saves and quality checks use this id even if the current image
        // id changes.
        statusId = statusManager.getImageId();
        if (imageViewer != null)
        {
            // resetIntensity true shows a default setting with no overlay params. imageViewer must
            // be set through setImageViewer before onActivityCreated for this reset to happen.
            applyOverlay(true, true);
        }
        setButtonEnabled(ButtonType.APPLY, false);


        // set overlay grid view
        gridView = (HorizontalGridView) panelView.findViewById(R.id.overlaysGridArea);
        adapter = new OverlaysPanelAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setChoiceMode(1);

        nameById = new HashMap<>();
    }

    protected void findViews()
    {
        // Read here before the slider is used; selectOverlay copies it into the seek bar.
        defaultProgress = OverlaysCtrl.getInstance().getDefaultIntensity();
        if (panelView != null)
        {
            extendFunctionPanel = panelView.findViewById(R.id.ExtendFunctionPanel);
            rotateButton = panelView.findViewById(R.id.RotateBtn);
            flipButton = panelView.findViewById(R.id.FlipBtn);
        }
    }

    private void releaseResources()
    {
        // Disables apply, clears listeners, releases the GL engine, resets the viewer's higher
        // settings to defaults and drops the viewer reference.
        setButtonEnabled(ButtonType.APPLY, false);

        clearListeners();

        GLViewEngine.getInstance().release();

        if (imageViewer != null)
        {
            imageViewer.releaseExporter();

            // Two independent default copies are passed so the two settings do not share one
            // object.
            imageViewer.setHigherSettings(DevelopSetting.createDefault().copy(), DevelopSetting.createDefault().copy());
            imageViewer = null;
        }

        if (adapter != null)
        {
            // Drops the adapter's cached item data.
            adapter.clearCache();
        }
    }

    private void bindListeners()
    {
        gridView.setOnItemClickListener(itemClickListener);
        if (seekBar != null)
        {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
        if (compareButton != null)
        {
            compareButton.setOnTouchListener(compareTouchListener);
        }
        if (rotateButton != null)
        {
            rotateButton.setOnClickListener(rotateClickListener);
        }
        if (flipButton != null)
        {
            flipButton.setOnClickListener(flipClickListener);
        }

        // networkManager is a final field taken from getInstance at construction.
        if (networkManager != null)
        {
            // The explicit casts pick each listener interface this class implements.
            networkManager.registerCompletionListener((NetworkManager.CompletionListener) this);
            networkManager.registerCancelListener((NetworkManager.CancelListener) this);
            networkManager.registerErrorListener((NetworkManager.ErrorListener)this);
            networkManager.registerProgressListener((NetworkManager.ProgressListener)this);
        }
    }

    protected void unbindListeners()
    {
        // The grid stops delivering taps before the resources are released.
        gridView.setOnItemClickListener(null);

        releaseResources();

        if (rotateButton != null)
        {
            rotateButton.setOnTouchListener(null);
        }
        if (flipButton != null)
        {
            flipButton.setOnTouchListener(null);
        }

        if (networkManager != null)
        {
            // Unregistering stops download callbacks from reaching the panel after its view is
            // destroyed.
            networkManager.unregisterCompletionListener((NetworkManager.CompletionListener) this);
            networkManager.unregisterCancelListener((NetworkManager.CancelListener) this);
            networkManager.unregisterErrorListener((NetworkManager.ErrorListener)this);
            networkManager.unregisterProgressListener((NetworkManager.ProgressListener)this);
        }
    }

    public void setImageViewer(GPUImageViewer imageViewer)
    {
        // Stored for later use; setupControls only resets the preview if a viewer has been set by
        // then.
        this.imageViewer = imageViewer;
    }

    public void selectOverlay(int idx)
    {
        // currentIndex is set first so that applyOverlay loads the bitmap for idx.
        currentIndex = idx;
        // The seek bar takes the kept intensity rather than the default, for example 40 if the
        // user last dragged to 40. Because fromUser is false, this does not trigger another apply.
        seekBar.setProgress((int) defaultProgress);
        // Each new selection starts with no rotation or flip.
        imageOrientation = UIImageOrientation.ImageRotate0;
        applyOverlay(false, true);
    }

    /**
     * With resetIntensity true, the preview gets a default setting and notify is not used.
     * Otherwise a complete overlay setting is rebuilt from the current index, orientation,
     * intensity and blend mode and sent with notify.
     */
    protected void applyOverlay(final boolean resetIntensity, final boolean notify)
    {
        if (imageViewer != null)
        {
            if (resetIntensity)
            {
                DevelopSetting setting = DevelopSetting.createDefault();
                // This branch calls setEffectSettings, while the overlay branch calls
                // setImageSettings.
                imageViewer.setEffectSettings(StatusManager.getInstance().getImageId(), setting, 1.0F);
            }
            else
            {
                CmdSetting globalSetting = new CmdSetting();
                CmdSetting localSetting = new CmdSetting();

                if (overlayBitmap == null)
                {
                    // Loaded only when null, so slider, rotate and flip changes reuse the same
                    // bitmap for the current overlay.
                    overlayBitmap = OverlaysCtrl.getInstance().loadBitmap(OverlaysCtrl.getInstance().getIds().get(currentIndex), OverlaysCtrl.OverlaysSourceType.template);
                }

                Rotation rotation = Rotation.NORMAL;
                boolean flipHorizontal = false;
                boolean flipVertical = false;

                // Maps the orientation to a rotation and flip flags. For example,
                // ImageRotate90AndFlipHorizontal gives ROTATION_90 with a horizontal flip, and any
                // value not listed falls to default: no rotation and no flip.
                switch (imageOrientation)
                {
                    case ImageRotate0:
                        break;
                    case ImageRotate90:
                        rotation = Rotation.ROTATION_90;
                        break;
                    case ImageRotate180:
                        rotation = Rotation.ROTATION_180;
                        break;
                    case ImageRotate270:
                        rotation = Rotation.ROTATION_270;
                        break;
                    case ImageFlipHorizontal:
                        flipHorizontal = true;
                        break;
                    case ImageRotate90AndFlipHorizontal:
                        rotation = Rotation.ROTATION_90;
                        flipHorizontal = true;
                        break;
                    case ImageFlipVertical:
                        flipVertical = true;
                        break;
                    case ImageRotate270AndFlipHorizontal:
                        rotation = Rotation.ROTATION_270;
                        flipHorizontal = true;
                        break;
                    default:
                        break;
                }

                // The intensity is passed as a float in 0..100, for example 75.0F.
                BlendParam blendParam = new BlendParam(rotation, flipHorizontal, flipVertical, (float) defaultProgress, overlayBitmap, blendMode);
                DevelopSetting setting = new DevelopSetting();
                setting.setVersion(6.0F);

                // The overlay is carried as the Overlays entry of the GPU filter params.
                setting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Overlays, blendParam);

                // Empty global and local command settings are included alongside the filter
                // params.
                setting.put("global", globalSetting);
                setting.put("local", localSetting);

                // Stored for onApply, so apply always renders the last previewed setting.
                developSetting = setting;
                imageViewer.setImageSettings(StatusManager.getInstance().getImageId(), setting, 1.0F, notify);
            }
        }
    }

    protected double progressToValue(final int progress)
    {
        // Clamps to 0..100: -5 gives 0, 130 gives 100 and 42 gives 42.
        return Math.max(0, Math.min(progress, 100));
    }

    public void setEffectStrength(boolean bBgn)
    {
        if (imageViewer != null && imageViewer.isReady())
        {
            // true gives strength 0.0 (no visible effect); false gives 1.0 (full effect).
            imageViewer.setStrength(DevelopSetting.EffectMode.ALL, bBgn ? 0.0 : 1.0);
        }
    }

    private static boolean isOverlayReady(int index)
    {
        final boolean ret;

        OverlaysCtrl oCtrl = OverlaysCtrl.getInstance();
        if (index < 2)
            // the first two overlays are always available
        {
            ret = true;
        }
        else
        {
            // Later entries count as ready only if the file exists. The path is the overlays
            // directory string followed directly by the file name, with no separator added.
            String fileName = oCtrl.getTemplateFiles()[index];
            String filePath = oCtrl.getOverlaysDir() + fileName;
            File testFile = new File(filePath);
            ret = testFile.exists();
        }

        return ret;
    }

    @Override
    public void onProgress(final long taskId, final ImmutableFraction fraction)
    {
        // Maps the task back to its texture name, then to a visible grid item; if the item is
        // scrolled out of view, no progress is drawn.
        final String name = TextureCache.getInstance().getTextureName(taskId);
        final OverlaysItemView itemView = findOverlayView(name);

        if (itemView != null)
        {
            // Posted to the main thread, wrapped with ActivityChecker for the current activity.
            Globals.runOnMainThread(ActivityChecker.wrap(ActivityChecker.of(getActivity()), new Runnable()
            {
                @Override
                public void run()
                {
                    if (fraction != null)
                    {
                        // Converts the fraction to a percent for the item view; a null fraction
                        // leaves the item unchanged.
                        int progress = MoreViewHelper.toPercent(fraction);
                        Log.debug("OverlaysPanel", "[onDownloadProgress] name:" + name + " progress:" + progress);
                        itemView.setProgress(progress);
                    }
                }
            }));
        }
    }

    @Override
    public void onError(final long taskId, final TaskError error)
    {
        // Any download error hides the slider, shows at most one network dialog at a time and
        // refreshes the grid. The task id is not used.
        Log.error("OverlaysPanel", "[onDownloadProgress] error!");

        if (editViewActivity != null) {
            Globals.runOnMainThread(ActivityChecker.wrap(ActivityChecker.of(getActivity()), new Runnable()
            {
                @Override
                public void run()
                {
                    sliderPanel.setVisibility(View.GONE);
                    if (networkDialog == null)
                    {
                        networkDialog = new AlertDialog.Builder(editViewActivity)
                                .setMessageRes(R.string.network_not_available)
                               .setPositiveButton(R.string.dialog_Ok, null)
                               .setPositiveButtonColor(getResources().getColor(R.color.no_network_dialog_ok))
                               .setPositiveButtonStyle(AlertDialog.TextStyle.BOLD)
                               .show();

                        networkDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                networkDialog = null;
                            }
                        });
                    }
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }));
        }
    }

    /**
     * Cancelled downloads need no handling here.
     */
    @Override
    public void onCancel(final long taskId)
    {
    }

    @Override
    public void onComplete(final long taskId)
    {
        // Maps the finished task back to its file name; unknown tasks give null and are ignored.
        final String name = TextureCache.getInstance().getTextureName(taskId);

        if (name != null)
        {
            Log.debug("OverlaysPanel", "[onDownloadProgress] name:" + name + "  complete!");
            // A case-insensitive match against the adapter's names; -1 means this panel does not
            // list the name.
            int downloadOverlayIndex = indexOfOverlay(name);
            final int index = downloadOverlayIndex;
            if (downloadOverlayIndex >= 0)
            {
                Globals.runOnMainThread(ActivityChecker.wrap(ActivityChecker.of(getActivity()), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The slider is shown again, undoing the hide done when the download
                        // started.
                        sliderPanel.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();

                        // set checked state
                        Log.debug("OverlaysPanel", "[onDownloadProgress] downloadOverlayIndex:" + index);
                        Log.debug("OverlaysPanel", "[onDownloadProgress] mCurrentIdx:" + currentIndex);

                        // The file is now on disk, so isOverlayReady passes and the simulated tap
                        // runs the normal selection path for this index. The view passed in is a
                        // new one built by the adapter.
                        gridView.performItemClick(adapter.getView(index, null, gridView), index, adapter.getItemId(index));
                        // Scrolls the grid so the newly selected item is in view.
                        gridView.scrollToPosition(index);
                    }
                }));
            }
        }
    }



    /**
     * Searches only the currently attached children and matches names case-insensitively; returns
     * null when no visible item matches.
     */
    private OverlaysItemView findOverlayView(String name)
    {
        OverlaysItemView result = null;
        for (int index = 0; index < gridView.getChildCount(); index++)
        {
            OverlaysItemView view = (OverlaysItemView)gridView.getChildAt(index);
            if (view != null && view.getOverlayName() != null && view.getOverlayName().equalsIgnoreCase(name))
            {
                result = view;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first case-insensitive match in the adapter's name list, or -1 when the name is
     * null or absent.
     */
    private int indexOfOverlay(String name)
    {
        int result = -1;
        final String[] overlayNames = adapter.getOverlayNames();
        for (int index = 0; index < overlayNames.length; index++)
        {
            if (name != null && name.equalsIgnoreCase(overlayNames[index]))
            {
                result = index;
                break;
            }
        }
        return result;
    }

    /**
     * A single worker thread, so background image reads for successive applies never run in
     * parallel.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public int getPanelHeight()
    {
        // Panel height comes from a dimension resource converted to pixels.
        return Globals.dimensionToPixels(R.dimen.t149dp);
    }
}

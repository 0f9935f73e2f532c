/*
 * A two-tab panel, temperature and tint, that shares one slider to preview a white-balance change
 * and then apply it. Each tab remembers its own slider position; switching tabs restores that
 * position without changing the stored values. A user move updates either kelvin or tintOffset for
 * the active mode, builds a fresh DevelopSetting holding one WhiteBalanceParam made from both
 * values, and sends it to the viewer as a preview. Apply is enabled while either tab is off
 * centre. On Apply, a photo-quality image is first exported at full size into the EditSession;
 * then the preview-size buffer is read on a one-thread executor, filtered through GLViewEngine and
 * committed through StatusManager, each outcome ending in exitPanel.
 */
package com.renvivel.ycf.widgetpool.panel.adjustpanel;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torletro.clgpuimage.Rotation;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.CmdSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.WhiteBalanceParam;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.widgetpool.common.SwipeTabBar;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WBPanel extends BaseEffectFragment implements SwipeTabBar.OnTabChangeListener {
    private GPUImageViewer viewer;
    private DevelopSetting developSetting;
    /**
     * Decides which of kelvin and tintOffset a user slider move changes.
     */
    private WBMode mode;
    /**
     * 5000 K is the value of slider position 100: 2000 + 100 * 30.
     */
    private float kelvin = 5000;
    /**
     * Tint offset 0 is the neutral value that position 100 maps to.
     */
    private float tintOffset = 0.0f;
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private StatusManager statusManager;
    private long statusId;

    /**
     * Last slider position per tab, kept so a tab switch can restore it and so updateApplyButton
     * can check both tabs.
     */
    private int temperatureProgress;
    private int tintProgress;
    private SwipeTabBar tabBar;

    @Override
    public void onTabSelected(View newTab, int newPosition, Object obj) {
        // Tabs are told apart by view id; any other id leaves the mode and slider unchanged.
        int selectedId = newTab.getId();
        if (selectedId == R.id.WbTemperature) {
            mode = WBMode.TEMPERATURE_MODE;
            // This programmatic change reaches onProgressChanged with fromUser false, so switching
            // tabs never changes kelvin or the tint offset.
            setSliderProgress(temperatureProgress);
        } else if (selectedId == R.id.WbTint) {
            mode = WBMode.TINT_MODE;
            setSliderProgress(tintProgress);
        }
    }

    /** Moves the slider to the tab's last position and shows its centred value. */
    private void setSliderProgress(int progress) {
        if (seekBar == null || sliderValueText == null) {
            return;
        }
        seekBar.setProgress(progress);
        // The label is centred on zero: progress 130 shows 30.
        sliderValueText.setText(Integer.toString(progress - 100));
    }

    public enum WBMode {
        TEMPERATURE_MODE,
        TINT_MODE
    }

    @Override
    protected void onCompareStart() {
        showPreview(true);
    }

    @Override
    protected void onCompareEnd() {
        showPreview(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_wb, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPanel();
        bindSeekBar();
        hideBottomBar();
        StatusManager.getInstance().notifyPostAction();
    }

    private void initPanel() {
        setupPanel(SliderMode.SLIDER_IN_EDIT_VIEW, ButtonMode.BTN_SHOW, ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.common_WB_Blance);

        // Both tabs start at the centre, which matches the neutral kelvin and tint defaults, with
        // temperature as the active mode.
        mode = WBMode.TEMPERATURE_MODE;
        temperatureProgress = 100;
        tintProgress = 100;
        seekBar.setMax(200);
        seekBar.setProgress(temperatureProgress);

        statusManager = StatusManager.getInstance();
        statusId = statusManager.getImageId();

        if (viewer != null) {
            // With reset set, the viewer gets default settings, so the preview starts with no
            // white-balance change.
            updateEffect(true, false);
        }

        // Apply stays disabled until a user move takes a tab off centre; that move also sets
        // developSetting, which onApply copies.
        setButtonEnabled(ButtonType.APPLY, false);

        tabBar = (SwipeTabBar)panelView.findViewById(R.id.WBOptionTabBar);
        tabBar.setOnTabChangeListener(this);
        tabBar.selectTab(0, false, true, null);
    }

    private void releaseViewer() {
        setButtonEnabled(ButtonType.APPLY, false);
        clearListeners();

        if (viewer != null) {
            viewer.releaseExporter();
            viewer = null;
        }
    }

    private void bindSeekBar() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
    }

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
            if (fromUser) {
                if (mode == WBMode.TEMPERATURE_MODE) {
                    // slider 0..200 maps to 2000..8000 K
                    kelvin = 2000 + progress * (30f);
                    temperatureProgress = progress;
                } else {
                    // The tint offset runs from -100 at progress 0 to 100 at progress 200, with 0
                    // at the centre.
                    tintOffset = (float)progress - 100f;
                    tintProgress = progress;
                }

                // Both modes show the same centred value, so the label does not show kelvin.
                int m = progress - 100;
                sliderValueText.setText(Integer.toString(m));
                updateEffect(false, true);
                // Looks at both tabs, so centring one tab keeps Apply enabled while the other is
                // still moved.
                updateApplyButton();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releaseViewer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already queued read finish but accepts no new tasks.
        executor.shutdown();
    }

    @Override
    public void onApply(ToolBarHost host) {
        // Renders from a copy of the last preview setting rather than the field, which later
        // slider moves replace.
        DevelopSetting settingCopy = developSetting.copy();
        Globals.getInstance().getSharedHelper().showBusy(
                Globals.getInstance().getEditActivity());
        // Photo-quality images take the full-size export first, which then calls
        // renderInBackground itself; other images go straight to the preview-size pass.
        if (StatusManager.getInstance().isPhotoQuality(statusId)) {
            renderFullSize(settingCopy);
        } else {
            renderInBackground(settingCopy);
        }
    }

    private void renderFullSize(DevelopSetting developSetting) {
        GLViewEngine.EffectParam mParam = new GLViewEngine.EffectParam(developSetting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
        // The export size is the viewer's higher source width and height.
        renderEffect(viewer.getHigherSourceWidth(), viewer.getHigherSourceHeight(), mParam);
    }

    private void renderEffect(int outWidth, int outHeight, final GLViewEngine.EffectParam effParam) {
        // The failure marker is set before the export and is cleared in exitPanel for
        // photo-quality images, so it stays set only if this flow never reaches exitPanel.
        PreferenceHelper.setApplyLargePhotoFailed();
        viewer.exportWithEffects(outWidth, outHeight, effParam, null, null, new GLViewEngine.Callback<Bitmap>() {
            @Override
            public void onResult(Object sender, Bitmap result) {
                ImageBuffer outputImageBuffer = new ImageBuffer();
                outputImageBuffer.loadBitmap(result);

                // State info comes from the current image id, while the new state is stored under
                // statusId.
                long imageId = StatusManager.getInstance().getImageId();
                ImageState pure = StatusManager.getInstance().getImageStateInfo(imageId);
                if (pure == null) {
                    outputImageBuffer.release();
                    exitPanel();
                    return;
                }

                ImageState imageState = ImageState.builder(pure).setImageId(statusId).setWidth(outputImageBuffer.getWidth()).setHeight(outputImageBuffer.getHeight())
                        .setPanel(StatusManager.Panel.PANEL_WB).build();
                EditSession editSession = (EditSession)StatusManager.getInstance().getImageState(statusId);
                // The full-size result is stored in the edit session and the local buffer is
                // released.
                editSession.updateState(imageState, outputImageBuffer);
                outputImageBuffer.release();
                // the full-size result is stored; the preview-size result is applied next
                DevelopSetting d = developSetting.copy();
                renderInBackground(d);
            }

            @Override
            public void onError(Object sender, String msg) {
                exitPanel();
            }
        });
    }

    private void renderInBackground(final DevelopSetting d) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs off the UI thread on the single-thread executor; the buffer is copied into
                // a same-size ARGB_8888 bitmap and released, so only the bitmap is passed on.
                ImageBuffer imageBuffer = ViewEngine.getInstance().getImageBuffer(statusId, 1d, null);
                Bitmap result = BitmapUtils2.createBitmap((int)imageBuffer.getWidth(), (int)imageBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                imageBuffer.copyToBitmap(result);
                imageBuffer.release();
                return result;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                // Runs on the UI thread and queues the effect with normal rotation and no extra
                // function.
                GLViewEngine.EffectParam mParam = new GLViewEngine.EffectParam(d, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
                applyToBitmap(bmp, mParam);
            }

        }.executeOnExecutor(executor, new Void[0]);
    }

    private void applyToBitmap(final Bitmap bmp, GLViewEngine.EffectParam mParam) {
        GLViewEngine.getInstance().queueEffectBitmap(bmp, mParam, null, null, new GLViewEngine.Callback<Bitmap>() {
            @Override
            public void onResult(Object sender, Bitmap resultBitmap) {
                // The source bitmap is recycled here and in onError, so both outcomes free it.
                bmp.recycle();
                final ImageBuffer buffer = new ImageBuffer();
                buffer.loadBitmap(resultBitmap);
                resultBitmap.recycle();
                ImageState imageState;
                imageState = StatusManager.getInstance().getImageStateInfo(statusId);
                // With no state info, the buffer is freed and the panel exits without committing
                // anything.
                if (imageState == null) {
                    buffer.release();
                    exitPanel();
                    return;
                }
                imageState = ImageState.builder(imageState)
                        .setImageId(statusId).setWidth(buffer.getWidth()).setHeight(buffer.getHeight())
                        .setPanel(StatusManager.Panel.PANEL_WB).build();
                // Each outcome releases the buffer and exits the panel; only success also logs the
                // undo/redo state.
                StatusManager.applyImageStateWithCallback(imageState, buffer, new CompletionCallback() {
                    @Override
                    public void onSuccess() {
                        buffer.release();
                        StatusManager.getInstance().logUndoRedoState();
                        exitPanel();
                    }

                    @Override
                    public void onFailure() {
                        buffer.release();
                        exitPanel();
                    }

                    @Override
                    public void onCancel() {
                        buffer.release();
                        exitPanel();
                    }
                });
            }

            @Override
            public void onError(Object sender, String msg) {
                bmp.recycle();
                exitPanel();
            }
        }, null);
    }

    private void exitPanel() {
        // Without an edit activity, the UI reset and the marker clearing are both skipped.
        final EditViewActivity activity = Globals.getInstance().getEditActivity();
        if (activity != null) {
            // Posted to the UI thread so the toolbar reset and busy hide run there whichever
            // thread calls exitPanel.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetToolBars();
                    Globals.getInstance().getSharedHelper().hideBusy(
                            Globals.getInstance().getEditActivity());
                }
            });
            if (StatusManager.getInstance().isPhotoQuality(statusId)) {
                PreferenceHelper.clearApplyLargePhotoFailed();
            }
        }
    }

    @Override
    public void onClose() {
        resetToolBars();
        StatusManager statusMgr = StatusManager.getInstance();
        // onClose checks the current image id rather than statusId.
        if (statusMgr.isPhotoQuality(statusMgr.getImageId())) {
            PreferenceHelper.clearApplyLargePhotoFailed();
        }
    }

    public void setImageViewer(GPUImageViewer v) {
        viewer = v;
    }

    public void showPreview(boolean show) {
        if (viewer == null || !viewer.isInitialized()) {
            return;
        }
        // Strength 0 hides the effect while comparing; 1 shows it at full strength.
        viewer.setStrength(DevelopSetting.EffectMode.ALL, show ? 0.0 : 1.0);
    }

    /**
     * With reset, default settings go to the viewer. Otherwise a new setting with empty global and
     * local CmdSettings and one white-balance parameter is sent as the preview and kept as
     * developSetting for onApply.
     */
    protected void updateEffect(boolean reset, boolean hasSeekbar) {
        if (viewer == null) {
            return;
        }

        CmdSetting globalSetting = new CmdSetting();
        CmdSetting localSetting = new CmdSetting();

        if (reset) {
            DevelopSetting d = DevelopSetting.createDefault();
            d.setVersion(6.0f);
            viewer.setEffectSettings(StatusManager.getInstance().getImageId(), d, 1.0);
        } else {
            DevelopSetting d = new DevelopSetting();
            d.setVersion(6.0f);
            d.put("global", globalSetting);
            d.put("local", localSetting);

            // Both values go into one parameter, so a temperature move still carries the current
            // tint offset, and a tint move carries the current kelvin.
            WhiteBalanceParam wbParam = new WhiteBalanceParam(kelvin, tintOffset);
            d.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.WhiteBalance, wbParam);

            developSetting = d;
            viewer.setImageSettings(StatusManager.getInstance().getImageId(), developSetting, 1.0, hasSeekbar);
        }
    }

    private void updateApplyButton() {
        // Apply is disabled only when both tabs sit at the centre, where kelvin is 5000 and the
        // tint offset is 0.
        if (temperatureProgress == 100 && tintProgress == 100) {
            setButtonEnabled(ButtonType.APPLY, false);
        } else {
            setButtonEnabled(ButtonType.APPLY, true);
        }
    }

    public int getPanelHeight() {
        // A fixed panel height taken from the t100dp dimension resource.
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }
}

/*
 * A slider panel that previews a saturation change on the image being edited and then applies it.
 * A user slider move turns the position into a factor, builds a fresh DevelopSetting holding one
 * filter parameter, and sends it to the GPU viewer as a live preview. The compare hooks switch the
 * viewer's effect strength between 0 and 1. On Apply, a photo-quality image is first exported at
 * full size and stored in the EditSession, which then chains into the preview-size pass. Every
 * image goes through that pass: its buffer is read on a one-thread executor, the effect is run
 * through GLViewEngine, and the result is committed through StatusManager. Each end of that chain,
 * success or failure, calls exitPanel, which resets the toolbars and hides the busy indicator.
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
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.CmdSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.SaturationParam;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SaturationPanel extends BaseEffectFragment {
    private GPUImageViewer viewer;
    private DevelopSetting developSetting;
    /**
     * Factor sent to the filter; 1.0 is the neutral value, which slider position 100 maps to.
     */
    private float saturation = 1.0f;
    /**
     * One worker thread, so buffer reads queued by Apply run one after another; it is shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    private StatusManager statusManager;
    /**
     * Image id captured once in initPanel; the apply steps read and write image state under this
     * id.
     */
    private long statusId;

    @Override
    protected void onCompareStart() {
        // While compare is held, strength 0 shows the image without the effect.
        showPreview(true);
    }

    @Override
    protected void onCompareEnd() {
        showPreview(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_beautifier_general, container, false);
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
        setupPanel(SliderMode.SLIDER_IN_PANEL, ButtonMode.BTN_SHOW, ButtonMode.BTN_HIDE);
        showTopToolBar(this, getTitleId());

        // Range 0..200 with 100 as the centre, so the displayed value runs from -100 to 100.
        seekBar.setMax(200);
        statusManager = StatusManager.getInstance();
        statusId = statusManager.getImageId();

        if (viewer != null) {
            // With reset set, the viewer gets default settings, so the preview starts with no
            // saturation change; developSetting stays unset here.
            updateEffect(true, false);
        }

        // Apply stays disabled until a user slider move leaves the centre, and that same move is
        // what first sets developSetting, which onApply copies.
        setButtonEnabled(ButtonType.APPLY, false);
        // A programmatic progress change reaches onProgressChanged with fromUser false, so the
        // saturation field is left at its neutral 1.0.
        setSaturationProgress(100);
    }

    private void releaseViewer() {
        setButtonEnabled(ButtonType.APPLY, false);
        clearListeners();

        if (viewer != null) {
            // Dropping the reference makes later showPreview and updateEffect calls return early.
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
                // slider 0..200 maps to a saturation factor of 0..2
                saturation = progress / 100f;
                // The label is centred on zero: progress 150 shows 50 and gives a factor of 1.5.
                sliderValueText.setText(String.valueOf(progress - 100));
                updateEffect(false, true);
                // At the centre the factor is exactly 1, so there is nothing to apply.
                if (progress == 100) {
                    setButtonEnabled(ButtonType.APPLY, false);
                } else {
                    setButtonEnabled(ButtonType.APPLY, true);
                }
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
        // renderInBackground itself; other images skip straight to the preview-size pass.
        if (StatusManager.getInstance().isPhotoQuality(statusId)) {
            renderFullSize(settingCopy);
        } else {
            renderInBackground(settingCopy);
        }
    }

    private void renderFullSize(DevelopSetting developSetting) {
        GLViewEngine.EffectParam mParam = new GLViewEngine.EffectParam(developSetting, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
        // The export size is the viewer's higher source width and height, not the preview size.
        renderEffect(viewer.getHigherSourceWidth(), viewer.getHigherSourceHeight(), mParam);
    }

    private void renderEffect(int outWidth, int outHeight, final GLViewEngine.EffectParam effParam) {
        // The failure marker is set before the export and cleared in exitPanel for photo-quality
        // images, so it stays set only if this flow never reaches exitPanel.
        PreferenceHelper.setApplyLargePhotoFailed();
        viewer.exportWithEffects(outWidth, outHeight, effParam, null, null, new GLViewEngine.Callback<Bitmap>() {
            @Override
            public void onResult(Object sender, Bitmap result) {
                ImageBuffer outputImageBuffer = new ImageBuffer();
                outputImageBuffer.loadBitmap(result);

                // State info is looked up under the current image id, while the new state below is
                // stored under statusId.
                long imageId = StatusManager.getInstance().getImageId();
                ImageState pure = StatusManager.getInstance().getImageStateInfo(imageId);
                if (pure == null) {
                    outputImageBuffer.release();
                    exitPanel();
                    return;
                }

                ImageState imageState = ImageState.builder(pure).setImageId(statusId).setWidth(outputImageBuffer.getWidth()).setHeight(outputImageBuffer.getHeight())
                        .setPanel(getPanel()).build();
                EditSession editSession = (EditSession)StatusManager.getInstance().getImageState(statusId);
                // The full-size result goes into the edit session; the local buffer is released
                // right after.
                editSession.updateState(imageState, outputImageBuffer);
                outputImageBuffer.release();
                // the full-size result is stored; the preview-size result is applied next
                DevelopSetting d = developSetting.copy();
                // The preview pass gets its own copy of the setting.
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
                // Runs off the UI thread on the single-thread executor; the buffer is taken at
                // scale 1.
                ImageBuffer imageBuffer = ViewEngine.getInstance().getImageBuffer(statusId, 1d, null);
                // The buffer is copied into an ARGB_8888 bitmap of the same size and then
                // released, so only the bitmap leaves this method.
                Bitmap result = BitmapUtils2.createBitmap((int)imageBuffer.getWidth(), (int)imageBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                imageBuffer.copyToBitmap(result);
                imageBuffer.release();
                return result;
            }

            @Override
            protected void onPostExecute(Bitmap bmp) {
                // onPostExecute runs on the UI thread; the effect is queued with normal rotation
                // and no extra function.
                GLViewEngine.EffectParam mParam = new GLViewEngine.EffectParam(d, 1.0, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
                applyToBitmap(bmp, mParam);
            }

        }.executeOnExecutor(executor, new Void[0]);
    }

    private void applyToBitmap(final Bitmap bmp, GLViewEngine.EffectParam mParam) {
        GLViewEngine.getInstance().queueEffectBitmap(bmp, mParam, null, null, new GLViewEngine.Callback<Bitmap>() {
            @Override
            public void onResult(Object sender, Bitmap resultBitmap) {
                // The input bitmap is recycled once the effect result exists, and in onError as
                // well, so both outcomes free it.
                bmp.recycle();
                final ImageBuffer buffer = new ImageBuffer();
                buffer.loadBitmap(resultBitmap);
                resultBitmap.recycle();
                ImageState imageState;
                imageState = StatusManager.getInstance().getImageStateInfo(statusId);
                // With no state info for the image, the buffer is freed and the panel exits
                // without committing anything.
                if (imageState == null) {
                    buffer.release();
                    exitPanel();
                    return;
                }
                imageState = ImageState.builder(imageState)
                        .setImageId(statusId).setWidth(buffer.getWidth()).setHeight(buffer.getHeight())
                        .setPanel(getPanel()).build();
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
        // The toolbar reset and busy hide are posted to the UI thread, so they run there whichever
        // thread calls exitPanel.
        Globals.getInstance().getEditActivity().runOnUiThread(new Runnable() {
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

    private void setSaturationProgress(int p) {
        // Before the views exist this does nothing.
        if (seekBar == null || sliderValueText == null) {
            return;
        }
        seekBar.setProgress(p);
        sliderValueText.setText(String.valueOf(p - 100));
    }

    public void showPreview(boolean show) {
        if (viewer == null || !viewer.isInitialized()) {
            return;
        }
        // Strength 0 hides the effect while comparing; 1 shows it at full strength.
        viewer.setStrength(DevelopSetting.EffectMode.ALL, show ? 0.0 : 1.0);
    }

    /**
     * With reset, default settings go to the viewer through setEffectSettings. Otherwise a new
     * setting with empty global and local CmdSettings and one filter parameter built from the
     * current factor is sent as the preview and kept as developSetting for onApply.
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

            Log.debug("BC_LOG", "Set ST value : " + saturation);
            // Parameter type and value come from the overridable hooks below, so a subclass can
            // swap the filter while keeping the whole preview and apply flow.
            d.mGPUImageFilterParams.put(getParamType(), createParam(saturation));

            developSetting = d;
            viewer.setImageSettings(StatusManager.getInstance().getImageId(), developSetting, 1.0, hasSeekbar);
        }
    }

    protected int getTitleId() {
        return R.string.common_Saturation;
    }

    protected StatusManager.Panel getPanel() {
        return StatusManager.Panel.PANEL_ST;
    }

    protected DevelopSetting.GPUImageFilterParamType getParamType() {
        return DevelopSetting.GPUImageFilterParamType.Saturation;
    }

    /** The filter parameter for a slider factor of 0..2, where 1 is neutral. */
    protected CopyableParam createParam(float factor) {
        // The factor is passed unchanged; the base class returns a SaturationParam.
        return new SaturationParam(factor);
    }

    public int getPanelHeight() {
        // A fixed panel height taken from the t100dp dimension resource.
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }
}

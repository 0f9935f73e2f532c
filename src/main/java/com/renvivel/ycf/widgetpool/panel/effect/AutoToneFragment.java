/*
 * Auto-tone panel: it previews the effect on a GPUImageViewer at a strength chosen with the
 * in-panel slider, and on apply renders the same DevelopSetting into the stored image. Previews go
 * through imageViewer.setStrength. Apply loads bitmaps on a single-thread executor, renders them
 * through GLViewEngine, saves through StatusManager, and ends in finishApply on the UI thread. For
 * photo-quality images the current edit buffer is rendered and committed first, then the
 * full-scale image; otherwise only the full-scale image is processed. Holding the compare button
 * sets strength to 0 and blocks the slider until release.
 */
package com.renvivel.ycf.widgetpool.panel.effect;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torletro.clgpuimage.Rotation;
import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopCenter;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.AutoToneParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ExposureParam;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.status.EditSession;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.TopToolBar;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.pf.common.utility.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoToneFragment
    extends BaseEffectFragment
{

    /**
     * Effect mode used for the cached setting and for every setStrength call.
     */
    private static final DevelopSetting.EffectMode effectMode;
    /**
     * 0.7, from slider progress 70; the strength the preview starts with.
     */
    private static final double defaultStrength;
    /**
     * Strength that apply renders. It starts near 0.7 and changes only when the user moves the
     * slider.
     */
    private double strength;
    private GPUImageViewer imageViewer;
    private DevelopSetting developSetting;
    /**
     * One worker thread, so the bitmap-loading steps of apply run one after another.
     */
    private ExecutorService executor;

	static
    {
        effectMode = DevelopSetting.EffectMode.ALL;
        defaultStrength = progressToStrength(70);
    }

	/**
	 * Maps slider progress to a strength by dividing by 100; for example 45 gives 0.45 and 100
	 * gives 1.0.
	 */
	private static double progressToStrength(int strengthProgress)
    {
        return (double)strengthProgress / 100D;
    }

	public AutoToneFragment()
    {
        strength = 0.69999998807907104D;
        developSetting = null;
        executor = Executors.newFixedThreadPool(1);
    }

	public View onCreateView(android.view.LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        // Assigned before setupPanel runs in onActivityCreated, since setupPanel returns early
        // without globals and panelView.
        globals = Globals.getInstance();
        panelView = layoutinflater.inflate(R.layout.panel_beautifier_general, viewgroup, false);
        return panelView;
    }

	public void onActivityCreated(Bundle bundle)
    {
        super.onActivityCreated(bundle);
        // setupView must come first because setupPanel is what finds seekBar and sliderValueText
        // for setupSeekBar.
        setupView();
        setupSeekBar();
        hideBottomBar();
    }

	public void onDestroyView()
    {
        // Shared listeners are cleared and the viewer's exporter released before the view goes;
        // imageViewer is then dropped.
        releaseViewer();
        removeSeekBarListeners();
        imageViewer = null;
        super.onDestroyView();
    }

	public void onDestroy()
    {
        // shutdown accepts no new tasks, but tasks already queued still run.
        executor.shutdown();
        super.onDestroy();
    }

	private void setInteractive(boolean isInteractive)
    {
    }

	/**
	 * The slider and its text start at 70, and the viewer gets the same setting in all three slots
	 * at strength 0.7. imageViewer is used without a null check, so setImageViewer must run before
	 * onActivityCreated.
	 */
	private void setupView()
    {
        setupPanel(SliderMode.SLIDER_IN_PANEL, ButtonMode.BTN_SHOW, ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.auto_tone_title_case);
        if (sliderValueText != null)
        {
            sliderValueText.setText(Integer.toString(70));
        }
        if (seekBar != null)
        {
            seekBar.setProgress(70);
        }
        DevelopSetting developsetting = getDevelopSetting();
        imageViewer.setFilterSettings(StatusManager.getInstance().getImageId(), developsetting, developsetting, developsetting, defaultStrength, defaultStrength, defaultStrength, GLViewEngine.EffectParam.ExtraFunc.AutoToneEdit);
        setButtonEnabled(ButtonType.APPLY, true);
    }

	/**
	 * Builds the setting once and caches it, so the preview and both apply passes use the same
	 * instance and parameters.
	 */
	private DevelopSetting getDevelopSetting()
    {
        DevelopSetting developsetting;
        if (developSetting != null)
        {
            developsetting = developSetting;
        }
        else
        {
            developsetting = DevelopSetting.createDefault();
            developsetting.mEffectMode = effectMode;
            developsetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.AutoTone, new AutoToneParam(-100F, 80F, 2.0F));
            developsetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Exposure, new ExposureParam(0.0F));
            developsetting.setVersion(6F);
            developSetting = developsetting;
        }
        return developsetting;
    }

	private void releaseViewer()
    {
        // Apply is disabled and clearListeners resets the shared buttons and slider before the
        // exporter is released.
        setButtonEnabled(ButtonType.APPLY, false);
        clearListeners();
        if (imageViewer != null)
        {
            imageViewer.releaseExporter();
        }
    }

	private void setupSeekBar()
    {
        // The listener is attached only when both views exist, because onProgressChanged writes to
        // sliderValueText without a check.
        if (seekBar != null && sliderValueText != null)
        {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                {
                    // Changes made by code only update the text; strength and preview change only
                    // when the user drags.
                    if (fromUser)
                    {
                        double doubleStrength = progressToStrength(progress);
                        Log.debug("BC_LOG", (new StringBuilder()).append("onProgressChanged:").append(progress).append(" strength:").append(doubleStrength).toString());
                        imageViewer.setStrength(effectMode, doubleStrength);
                        strength = doubleStrength;
                        if (topToolBar != null)
                        {
                            boolean enabled;
                            // Progress 0 means no effect, so apply is disabled; any other value
                            // enables it again.
                            if (progress != 0)
                            {
                                enabled = true;
                            }
                            else
                            {
                                enabled = false;
                            }
                            topToolBar.setButtonEnabled(TopToolBar.ToolbarButtonType.APPLY, enabled);
                        }
                    }
                    sliderValueText.setText(Integer.toString(progress));
                }

                public void onStartTrackingTouch(SeekBar seekbar)
                {
                    if (sliderValueText != null)
                    {
                        sliderValueText.setVisibility(View.VISIBLE);
                    }
                    setInteractive(false);
                }

                public void onStopTrackingTouch(SeekBar seekbar)
                {
                    if (sliderValueText != null)
                    {
                        sliderValueText.setVisibility(View.GONE);
                    }
                    setInteractive(true);
                }

            });
        }
    }

	/**
	 * The preview drops to strength 0 to show the unedited image, and the touch listener consumes
	 * every slider event so the slider can't move during the comparison.
	 */
	protected void onCompareStart()
    {
        if (imageViewer != null)
        {
            imageViewer.setStrength(effectMode, 0.0D);
        }
        if (seekBar != null)
        {
            seekBar.setOnTouchListener(new android.view.View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent motionevent)
                {
                    return true;
                }

            });
        }
    }

	protected void onCompareEnd()
    {
        if (imageViewer != null)
        {
            // Restores the last strength the user chose and lets the slider take touches again.
            imageViewer.setStrength(effectMode, strength);
        }
        if (seekBar != null)
        {
            seekBar.setOnTouchListener(null);
        }
    }

	private void removeSeekBarListeners()
    {
        if (compareButton != null)
        {
            compareButton.setOnTouchListener(null);
        }
        if (seekBar != null)
        {
            seekBar.setOnSeekBarChangeListener(null);
        }
    }

	public void onApply(ToolBarHost toolbarhost)
    {
        // Shows the busy indicator that finishApply hides later; photo-quality images take the
        // two-pass path through applyToCurrentImage.
        Globals.getInstance().getSharedHelper().showBusyIndicator(getActivity());
        if (StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId()))
        {
            applyToCurrentImage();
        }
        else
        {
            applyToOriginalImage();
        }
    }

	private void applyToCurrentImage()
    {
        (new AsyncTask() {

            // Runs on the executor: it copies the edit session's current buffer into a new
            // ARGB_8888 bitmap. onPostExecute then queues the GL render with the cached setting
            // and the current strength.
            protected Object doInBackground(Object params[])
            {
                return loadBitmap((Void[])params);
            }

            protected void onPostExecute(Object result)
            {
                applyBitmap((Bitmap)result);
            }

            protected Bitmap loadBitmap(Void unused[])
            {
                long imageId = StatusManager.getInstance().getImageId();
                ImageBuffer imagebuffer = ((EditSession)StatusManager.getInstance().getImageState(imageId)).getBufferCache().getCurrentBuffer();
                Bitmap bitmap = BitmapUtils2.createBitmap((int)imagebuffer.getWidth(), (int)imagebuffer.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                imagebuffer.copyTo(bitmap);
                return bitmap;
            }

            protected void applyBitmap(Bitmap bitmap)
            {
                DevelopSetting developsetting = getDevelopSetting();
                GLViewEngine.EffectParam effectparam = new GLViewEngine.EffectParam(developsetting, strength, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.AutoToneEdit);
                renderEditedImage(bitmap, effectparam);
            }

        }).executeOnExecutor(executor, new Void[0]);
    }

	private void renderEditedImage(final Bitmap bitmap, GLViewEngine.EffectParam effectparam)
    {
        GLViewEngine.getInstance().queueEffectBitmap(bitmap, effectparam, null, null, new GLViewEngine.Callback<Bitmap>() {

            // The input bitmap is recycled once the render returns. The result is committed to the
            // edit session as a PANEL_EFFECT state, and then the full-scale pass starts. With no
            // image state, or on a render error, the flow goes straight to finishApply.
            public void onResult(Object caller, Bitmap resultBitmap)
            {
                BitmapUtils2.recycle(bitmap);
                ImageBuffer imagebuffer = new ImageBuffer();
                imagebuffer.setBitmap(resultBitmap);
                long imageId = StatusManager.getInstance().getImageId();
                ImageState imagestate = StatusManager.getInstance().getImageStateInfo(imageId);
                if (imagestate != null)
                {
                    ImageState newState = ImageState.builder(imagestate).setImageId(imageId).setWidth(imagebuffer.getWidth()).setHeight(imagebuffer.getHeight()).setPanel(StatusManager.Panel.PANEL_EFFECT).build();
                    ((EditSession)StatusManager.getInstance().getImageState(imageId)).commitState(newState, imagebuffer);
                    imagebuffer.release();
                    applyToOriginalImage();
                }
                else
                {
                    imagebuffer.release();
                    finishApply();
                }
            }

            public void onError(Object caller, String error)
            {
                Log.e("BC_LOG", (new StringBuilder()).append("doApplyTask: onCancel=").append(error).toString());
                finishApply();
            }

        }
, null);
    }

	private void applyToOriginalImage()
    {
        (new AsyncTask() {

            protected Object doInBackground(Object params[])
            {
                return loadBitmap((Void[])params);
            }

            protected void onPostExecute(Object result)
            {
                applyBitmap((Bitmap)result);
            }

            // Loads the image at scale 1.0, copies it into a new bitmap and releases the loaded
            // buffer, so only the bitmap goes on to rendering.
            protected Bitmap loadBitmap(Void unused[])
            {
                long imageId = StatusManager.getInstance().getImageId();
                ImageBuffer imagebuffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0D, null);
                Bitmap bitmap = BitmapUtils2.createBitmap((int)imagebuffer.getWidth(), (int)imagebuffer.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                imagebuffer.copyTo(bitmap);
                imagebuffer.release();
                return bitmap;
            }

            protected void applyBitmap(Bitmap bitmap)
            {
                DevelopSetting developsetting = getDevelopSetting();
                GLViewEngine.EffectParam effectparam = new GLViewEngine.EffectParam(developsetting, strength, Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.AutoToneEdit);
                renderOriginalImage(bitmap, effectparam);
            }

        }).executeOnExecutor(executor, new Void[0]);
    }

	private void renderOriginalImage(final Bitmap bitmap, GLViewEngine.EffectParam effectparam)
    {
        GLViewEngine.getInstance().queueEffectBitmap(bitmap, effectparam, null, null, new GLViewEngine.Callback<Bitmap>() {

            public void onResult(Object caller, Bitmap resultBitmap)
            {
                // The rendered bitmap is wrapped in an ImageBuffer, which saveImageState then
                // releases.
                BitmapUtils2.recycle(bitmap);
                ImageBuffer imagebuffer = new ImageBuffer();
                imagebuffer.setBitmap(resultBitmap);
                saveImageState(imagebuffer);
            }

            public void onError(Object caller, String error)
            {
                Log.e("BC_LOG", (new StringBuilder()).append("doApplyTask: onCancel=").append(error).toString());
                finishApply();
            }

        }
, null);
    }

	/**
	 * Each path releases the buffer once and calls finishApply. Success also logs the undo/redo
	 * state, failure and cancel only log an error, and a missing image state skips the save.
	 */
	private void saveImageState(final ImageBuffer buffer)
    {
        long imageId = StatusManager.getInstance().getImageId();
        ImageState imagestate = StatusManager.getInstance().getImageStateInfo(imageId);
        if (imagestate != null)
        {
            ImageState newState = ImageState.builder(imagestate).setImageId(imageId).setWidth(buffer.getWidth()).setHeight(buffer.getHeight()).setPanel(StatusManager.Panel.PANEL_EFFECT).build();
            CompletionCallback completioncallback = new CompletionCallback() {

                public void onSuccess()
                {
                    buffer.release();
                    StatusManager.getInstance().logUndoRedoState();
                    finishApply();
                }

                public void onFailure()
                {
                    Log.e("BC_LOG", "doApplyTask: saveImageState: error");
                    buffer.release();
                    finishApply();
                }

                public void onCancel()
                {
                    Log.e("BC_LOG", "doApplyTask: saveImageState: cancel");
                    buffer.release();
                    finishApply();
                }

            };
            StatusManager.applyImageStateWithCallback(newState, buffer, completioncallback);
        }
        else
        {
            buffer.release();
            finishApply();
        }
    }

	private void finishApply()
    {
        // Posted with runOnUiThread so the toolbar and busy-indicator changes happen on the UI
        // thread, whichever callback called this. The large-photo flag below is cleared on the
        // calling thread.
        Globals.getInstance().getEditActivity().runOnUiThread(new Runnable() {

            public void run()
            {
                long imageId = StatusManager.getInstance().getImageId();
                // Resetting DevelopCenter for the image drops the panel's develop state once apply
                // is done.
                DevelopCenter.getInstance().reset(imageId);
                resetToolBars();
                Globals.getInstance().getSharedHelper().hideBusyIndicator(Globals.getInstance().getEditActivity());
            }

        }
);
        if (StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId()))
        {
            PreferenceHelper.clearApplyLargePhotoFailed();
        }
    }

	/**
	 * Discards the preview by resetting the image state and gives the screen back to the toolbars;
	 * nothing is rendered or saved.
	 */
	public void onClose()
    {
        long imageId = StatusManager.getInstance().getImageId();
        StatusManager.getInstance().resetImageState(imageId);
        resetToolBars();
        if (StatusManager.getInstance().isPhotoQuality(StatusManager.getInstance().getImageId()))
        {
            PreferenceHelper.clearApplyLargePhotoFailed();
        }
    }

	/**
	 * Must be called before onActivityCreated, because setupView uses the viewer directly.
	 */
	public void setImageViewer(GPUImageViewer gpuimageviewer)
    {
        imageViewer = gpuimageviewer;
    }

	public int getPanelHeight()
    {
        // Panel height is the t100dp dimension converted to pixels.
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }

}

/*
 * Shows a strip of effect presets with a strength slider and previews the chosen preset on a
 * GPUImageViewer. On Apply, it renders the preset into the full-size photo and stores the result
 * as a new image state. A grid click sets selectedSetting and calls showPreview; the slider and
 * Compare only change the viewer's strength. Until the viewer's first load ends, choices only
 * update selectedSetting, and loadListener then shows the latest one. When the smart-focus helper
 * holds a mask bitmap, preview and Apply both use a foreground/background pair of parameters, so
 * the effect lands only inside the mask.
 */
package com.renvivel.ycf.widgetpool.panel.effectpanel;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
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
import com.renvivel.ycf.activity.ExtraDownloadCategoryActivity;
import com.renvivel.ycf.kernelctrl.SmartFocusHelper;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.glviewengine.GLViewEngine;
import com.renvivel.ycf.kernelctrl.gpuimage.GPUImageViewer;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.AdapterView;
import com.renvivel.ycf.widgetpool.clhorizontalgridview.HorizontalGridView;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Effects panel: a grid of the presets of the first filter (after a "more" tile that opens the
 * effect downloads) and a strength slider. The chosen preset is previewed on the page's viewer;
 * Apply renders it into the photo. The fine-tune button opens the smart-focus brush editor.
 */
public class Effect extends BaseEffectFragment {

    /** A preset of the panel, told when the viewer's engine has taken its setting. */
    public interface EffectItem {
        void onApplied();
    }

    /** The filter list shown; list 0 starts with the "more" tile. */
    private static final int FILTER_INDEX = 0;
    /**
     * Slider range. The progress divided by this gives the strength, e.g. progress 60 gives 0.6.
     */
    private static final int MAX_STRENGTH = 100;

    private GPUImageViewer imageViewer;
    private Fragment hostFragment;
    private EffectEditorPanel editorPanel;
    private HorizontalGridView gridView;
    private PresetSettingListHandler presetHandler;
    private EffectImageAdapter adapter;
    private DevelopSetting selectedSetting;
    /**
     * Id of the edited image, read once when the panel is created. The viewer settings, the
     * full-size buffer read on Apply and the stored state all use it.
     */
    private long statusId;
    /** The first choice loads the photo into the viewer; a choice made meanwhile waits for the load's render (loadListener). */
    private boolean waitingForLoad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_effect, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupPanel(SliderMode.SLIDER_IN_PANEL, ButtonMode.BTN_SHOW, ButtonMode.BTN_SHOW);
        showTopToolBar(this, R.string.common_Effect);
        hideBottomBar();
        statusId = StatusManager.getInstance().getImageId();

        presetHandler = new PresetSettingListHandler(getActivity());
        presetHandler.buildItemLists();
        // This is the preset count of filter 0, or 0 when the editor has no filters. The loop adds
        // count + 1 cells, e.g. 12 presets give cells 0..12, with cell 0 the "more" tile.
        int count = EffectUtility.getFilterCount(EffectUtility.EffectMode.Edit) > FILTER_INDEX
                ? presetHandler.getItemCount(DevelopSetting.EffectMode.ALL, FILTER_INDEX) : 0;
        List<Object> items = new ArrayList<>();
        // One cell for the "more" tile and one per preset.
        for (int i = 0; i <= count; i++) {
            items.add(i);
        }
        adapter = new EffectImageAdapter(getActivity(), items, presetHandler, null, FILTER_INDEX);
        gridView = (HorizontalGridView) panelView.findViewById(R.id.effectGridView);
        gridView.setChoiceMode(1);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(itemClickListener);

        // The slider starts at full strength, matching the 1.0 that strength() uses when there is
        // no slider.
        if (seekBar != null) {
            seekBar.setMax(MAX_STRENGTH);
            seekBar.setProgress(MAX_STRENGTH);
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
        if (fineTuneButton != null) {
            fineTuneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditor();
                }
            });
        }
        // Apply stays off until a preset that is not the default one is picked (see
        // itemClickListener).
        setButtonEnabled(ButtonType.APPLY, false);
    }

    @Override
    public void onDestroyView() {
        // Listeners are dropped before the GL engine is released, so no slider, adapter or viewer
        // callback reaches the panel afterwards. Clearing waitingForLoad along with loadListener
        // leaves no wait that nothing would end.
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }
        if (adapter != null) {
            adapter.detach();
        }
        clearListeners();
        if (imageViewer != null) {
            imageViewer.removeStateListener(loadListener);
        }
        waitingForLoad = false;
        globals.getSmartFocusHelper().clear();
        GLViewEngine.getInstance().release();
        super.onDestroyView();
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the "more" tile: it opens the effect download screen and leaves the
            // current choice untouched.
            if (position == 0) {
                Intent intent = new Intent(Globals.getInstance().getApplicationContext(), ExtraDownloadCategoryActivity.class);
                intent.putExtra("type", "effects");
                startActivity(intent);
                return;
            }
            adapter.selectPosition(position);
            adapter.notifyDataSetChanged();
            // The adapter maps the grid position to the preset's data position before the setting
            // is looked up.
            selectedSetting = presetHandler.getSetting(FILTER_INDEX, adapter.toDataPosition(position));
            // A new choice starts at full strength. This change is not fromUser, so only the value
            // text updates; showPreview passes the strength itself.
            if (seekBar != null) {
                seekBar.setProgress(MAX_STRENGTH);
            }
            showPreview();
            setButtonEnabled(ButtonType.APPLY, selectedSetting != null && !selectedSetting.isDefault());
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (sliderValueText != null) {
                sliderValueText.setText(String.valueOf(progress));
            }
            // Only user drags reach the viewer, and only once it has loaded. Other progress
            // changes take effect through showPreview or onCompareEnd.
            if (fromUser && imageViewer != null && imageViewer.isInitialized()) {
                imageViewer.setStrength(previewMode(), strength());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            if (sliderValueText != null) {
                sliderValueText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            if (sliderValueText != null) {
                sliderValueText.setVisibility(View.GONE);
            }
        }
    };

    private double strength() {
        // Without a slider the effect is applied at full strength.
        return seekBar == null ? 1.0 : seekBar.getProgress() / (double) MAX_STRENGTH;
    }

    private void showPreview() {
        // While the first load is pending, later choices only update selectedSetting. loadListener
        // calls this again when the load ends, and the latest choice is shown.
        if (imageViewer == null || selectedSetting == null || waitingForLoad) {
            return;
        }
        // An uninitialized viewer still receives the settings below. The flag and listener make
        // every choice until its first render wait for loadListener.
        if (!imageViewer.isInitialized()) {
            waitingForLoad = true;
            imageViewer.addStateListener(loadListener);
        }
        // shown is the full-photo setting, or in FOREGROUND mode the foreground copy whose mode
        // maskedParam switched. selectedSetting keeps its own mode.
        DevelopSetting shown = selectedSetting;
        if (previewMode() == DevelopSetting.EffectMode.FOREGROUND) {
            // Through a brushed mask: the engine keeps the photo behind it once, and draws the effect over it in the mask.
            GLViewEngine.EffectParam foreground = maskedParam(selectedSetting.copy(), DevelopSetting.EffectMode.FOREGROUND);
            GLViewEngine.getInstance().setCacheBitmap(imageViewer.getImage(), foreground, foreground,
                    maskedParam(DevelopSetting.createDefault(), DevelopSetting.EffectMode.BACKGROUND), null, null);
            shown = foreground.developSetting;
        }
        // The viewer holds the setting in all three places, so that Compare and the slider change its strength.
        imageViewer.setHigherSettings(shown, shown);
        imageViewer.setImageSettings(statusId, shown, strength(), true);
    }

    /** The effect is previewed on the whole photo, or through a brushed mask (the foreground) once there is one. */
    private DevelopSetting.EffectMode previewMode() {
        // Needs a non-null imageViewer, which every caller checks first. FOREGROUND needs both a
        // mask bitmap and a loaded image.
        return globals.getSmartFocusHelper().getBitmap() == null || imageViewer.getImage() == null
                ? DevelopSetting.EffectMode.ALL : DevelopSetting.EffectMode.FOREGROUND;
    }

    /** The loaded photo's first render ends the wait; the choice made last is then shown. */
    private final GPUImageViewer.ViewerStateChangeListener loadListener = new GPUImageViewer.ViewerStateChangeListener() {
        @Override
        public void onComplete(Object sender) {
            // The listener removes itself, so it fires once per wait. The flag is cleared and the
            // preview shown in a Runnable posted through the viewer, not inside this callback.
            imageViewer.removeStateListener(this);
            imageViewer.post(new Runnable() {
                @Override
                public void run() {
                    waitingForLoad = false;
                    showPreview();
                }
            });
        }

        @Override
        public void onBoundaryChanged(int width, int height) {
        }

        @Override
        public void onCancel(Object sender, String reason) {
            // Cancel and error only end the wait. The choice is not shown until the next click,
            // setImageViewer or onEditorClosed calls showPreview.
            imageViewer.removeStateListener(this);
            imageViewer.post(new Runnable() {
                @Override
                public void run() {
                    waitingForLoad = false;
                }
            });
        }

        @Override
        public void onError(Object sender, String reason) {
            imageViewer.removeStateListener(this);
            imageViewer.post(new Runnable() {
                @Override
                public void run() {
                    waitingForLoad = false;
                }
            });
        }

        @Override
        public void onReady() {
        }
    };

    @Override
    protected void onCompareStart() {
        if (imageViewer != null && imageViewer.isInitialized()) {
            // Compare shows the photo without the effect by dropping the strength to 0;
            // onCompareEnd restores the slider's strength.
            imageViewer.setStrength(previewMode(), 0.0);
        }
    }

    @Override
    protected void onCompareEnd() {
        if (imageViewer != null && imageViewer.isInitialized()) {
            imageViewer.setStrength(previewMode(), strength());
        }
    }

    public void setImageViewer(GPUImageViewer viewer) {
        imageViewer = viewer;
        // Shows a choice made before the viewer was set.
        showPreview();
    }

    /** The page the panel works with. */
    public void setHostFragment(Fragment fragment) {
        hostFragment = fragment;
    }

    public void setEditorPanel(EffectEditorPanel panel) {
        editorPanel = panel;
    }

    /** Opens the smart-focus brush editor over the photo's page. */
    private void openEditor() {
        // The area shows while an editor is open (a closed editor clears itself from this panel through releaseEffect as it goes).
        View area = getActivity().findViewById(R.id.effectPanelEditorArea);
        // Nothing opens while an editor is already shown or when no preset is chosen.
        if (area.getVisibility() == View.VISIBLE || selectedSetting == null) {
            return;
        }
        area.setVisibility(View.VISIBLE);
        EffectEditorPanel panel = new EffectEditorPanel();
        panel.attachTo(this);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.effectPanelEditorArea, panel);
        transaction.commit();
        editorPanel = panel;
    }

    /** The editor is gone; the preview is shown again with the mask the editor left. */
    public void onEditorClosed(SmartFocusHelper.editGetMaskMode mode) {
        editorPanel = null;
        // After finishEditing, previewMode looks at the helper's mask bitmap again, so showPreview
        // can switch between ALL and FOREGROUND.
        globals.getSmartFocusHelper().finishEditing(mode);
        showPreview();
    }

    @Override
    public void onApply(ToolBarHost host) {
        // With no preset chosen, Apply just resets the tool bars.
        if (selectedSetting == null) {
            resetToolBars();
            return;
        }
        // The full-photo parameter is built from a copy at the current slider strength. foreground
        // and background stay null when there is no mask and are passed to the engine as null.
        final GLViewEngine.EffectParam param = new GLViewEngine.EffectParam(selectedSetting.copy(), strength(), Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
        // A brushed mask takes the engine's smart-focus path: the effect in the foreground (the mask), the photo as it is behind.
        final GLViewEngine.EffectParam foreground = globals.getSmartFocusHelper().getBitmap() == null ? null : maskedParam(selectedSetting.copy(), DevelopSetting.EffectMode.FOREGROUND);
        final GLViewEngine.EffectParam background = foreground == null ? null : maskedParam(DevelopSetting.createDefault(), DevelopSetting.EffectMode.BACKGROUND);
        globals.getSharedHelper().showBusy(globals.getEditActivity());
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs off the UI thread: the photo's buffer at scale 1 is copied into an
                // ARGB_8888 bitmap of its size, and the buffer is released before the bitmap is
                // returned.
                ImageBuffer imageBuffer = ViewEngine.getInstance().getImageBuffer(statusId, 1d, null);
                Bitmap bitmap = BitmapUtils2.createBitmap((int) imageBuffer.getWidth(), (int) imageBuffer.getHeight(), Bitmap.Config.ARGB_8888);
                imageBuffer.copyToBitmap(bitmap);
                imageBuffer.release();
                return bitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap bitmap) {
                // Back on the UI thread, the copy is queued on the GL engine. Both outcomes
                // recycle the source bitmap, and only a result goes on to be stored.
                GLViewEngine.getInstance().queueEffectBitmap(bitmap, param, foreground, background, new GLViewEngine.Callback<Bitmap>() {
                    @Override
                    public void onResult(Object sender, Bitmap result) {
                        bitmap.recycle();
                        storeResult(result);
                    }

                    @Override
                    public void onError(Object sender, String message) {
                        bitmap.recycle();
                        exitPanel();
                    }
                }, null);
            }
        }.execute();
    }

    private GLViewEngine.EffectParam maskedParam(DevelopSetting setting, DevelopSetting.EffectMode mode) {
        // The setting is changed in place, so callers pass selectedSetting.copy() or a fresh
        // default, never selectedSetting itself. Each parameter takes the current slider strength.
        setting.mEffectMode = mode;
        return new GLViewEngine.EffectParam(setting, strength(), Rotation.NORMAL, false, false, GLViewEngine.EffectParam.ExtraFunc.None);
    }

    private void storeResult(Bitmap result) {
        // The result is loaded into a new buffer and its bitmap recycled straight after. The
        // buffer is released on every path: at once when the image has no state, otherwise in each
        // status-manager outcome.
        final ImageBuffer buffer = new ImageBuffer();
        buffer.loadBitmap(result);
        result.recycle();
        ImageState state = StatusManager.getInstance().getImageStateInfo(statusId);
        if (state == null) {
            buffer.release();
            exitPanel();
            return;
        }
        // The new state keeps the image id, takes the rendered size and is marked as an
        // effect-panel change. Only success records an undo/redo step.
        state = ImageState.builder(state).setImageId(statusId).setWidth(buffer.getWidth()).setHeight(buffer.getHeight())
                .setPanel(StatusManager.Panel.PANEL_EFFECT).build();
        StatusManager.applyImageStateWithCallback(state, buffer, new CompletionCallback() {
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

    private void exitPanel() {
        // runOnUiThread lets this run from the engine and status-manager callbacks. It resets the
        // tool bars and hides the busy indicator shown in onApply.
        globals.getEditActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetToolBars();
                globals.getSharedHelper().hideBusy(globals.getEditActivity());
            }
        });
    }

    @Override
    public void onClose() {
        resetToolBars();
    }

    public int getPanelHeight() {
        // Panel height in pixels, from the t100dp dimension.
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }
}

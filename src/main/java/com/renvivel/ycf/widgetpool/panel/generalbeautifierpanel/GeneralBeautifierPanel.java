/*
 * Runs one face-beautifier effect chosen by a bottom-tool-bar button. The panel type and start
 * level come from the fragment arguments, and the Venus helper is initialised with the photo's
 * buffer and face. Each slider release then renders the level on the preview through Venus or
 * Diana. Apply writes the effect into the image with the matching helper and records an undo step
 * when it succeeds, and apply and close both run the one-shot closed listener. A step counter
 * keeps the busy indicator up while any init, preview or apply work is open.
 */
package com.renvivel.ycf.widgetpool.panel.generalbeautifierpanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renvivel.ycf.CompletionCallback;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.DianaHelper;
import com.renvivel.ycf.kernelctrl.panzoomviewer.ImageLoader;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.status.StatusManager.Panel;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFaceGroup;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;
import com.torletro.youperfect.jniproxy.EyeArea;
import com.torletro.youperfect.jniproxy.EyelidMask;
import com.torletro.youperfect.jniproxy.RgbColor;

/**
 * A face beautifier with one slider: skin smoothing, whitening, eye enlarging, oil removal and the
 * others. Face effects run on the Venus helper, colour effects on the Diana helper. The steps
 * (init, each slider change, apply) show the busy indicator while they run. Subclasses such as
 * the best face panel replace the views and the effect chain through the protected hooks.
 */
public class GeneralBeautifierPanel extends BaseEffectFragment implements StatusManager.BufferListener
{
    /**
     * Picks the helper for the skin toner panel: SKIN_WHITEN renders on Venus, SKIN_TONE on Diana
     * (see the two-argument isVenusPanel and isDianaPanel).
     */
    public enum SkinToneMode
    {
        SKIN_WHITEN, SKIN_TONE
    }

    /** The image and face the helpers work on. */
    public static class FaceSettings
    {
        public ImageState imageInfo;
    }

    private static final String ARG_PANEL = "panel";
    private static final String ARG_INTENSITY = "intensity";
    /**
     * Slider level used when the arguments carry no intensity of 0 or more.
     */
    private static final int DEFAULT_LEVEL = 50;

    protected VenusHelper venusHelper;
    protected DianaHelper dianaHelper;
    protected FaceSettings faceSettings = new FaceSettings();
    protected Panel currentPanel;
    protected boolean beautifyInitialized;
    protected boolean pendingApply;
    protected boolean sliderIdle = true;
    protected boolean skinToneBlendPending;
    protected View giftButton;
    protected int viewerRed = 255;
    protected int viewerGreen = 255;
    protected int viewerBlue = 255;
    /**
     * These scales multiply the level before it reaches the helper, e.g. level 50 with a
     * skinSmoothScale of 0.8 gives (int) 40. At 1.0 the level passes unchanged.
     */
    protected float skinSmoothScale = 1.0f;
    protected float eyeEnlargeScale = 1.0f;
    protected float complexionScale = 1.0f;
    protected SkinToneMode skinToneMode = SkinToneMode.SKIN_WHITEN;
    /** Keeps the face settings in step when the face of the photo is detected again. */
    protected StatusManager.FaceStateListener faceStateListener = new StatusManager.FaceStateListener() {
        @Override
        public void onFaceStateChanged(long imageId, ImageState.FaceState faceState)
        {
            // Only the image this panel works on is refreshed; state changes for other image ids
            // are ignored.
            if (faceSettings.imageInfo != null && faceSettings.imageInfo.imageId == imageId) {
                faceSettings.imageInfo = StatusManager.getInstance().getImageStateInfo(imageId);
            }
        }
    };

    private int level = DEFAULT_LEVEL;
    /**
     * Number of open steps; the busy indicator shows while it is above 0.
     */
    private int steps;
    /**
     * finishPanel clears this before running it, so it fires at most once.
     */
    private Runnable onClosedListener;

    /**
     * The panel for a beautifier button of the bottom tool bar. An intensity of 0..100 starts the
     * slider there; -1 keeps the default.
     */
    public static GeneralBeautifierPanel newInstance(int buttonId, int intensity)
    {
        GeneralBeautifierPanel panel = new GeneralBeautifierPanel();
        Bundle args = new Bundle();
        // The button id is turned into a Panel here; unknown ids fall back to
        // PANEL_GENERAL_BEAUTIFY.
        args.putSerializable(ARG_PANEL, panelForButton(buttonId));
        args.putInt(ARG_INTENSITY, intensity);
        panel.setArguments(args);
        return panel;
    }

    private static Panel panelForButton(int id)
    {
        if (id == R.id.bottomToolBarSkinSmoothenBtn) return Panel.PANEL_SKIN_SMOOTHER;
        if (id == R.id.bottomToolBarSkinWhitenBtn) return Panel.PANEL_SKIN_TONER;
        if (id == R.id.bottomToolBarEnlargeEyeBtn) return Panel.PANEL_ENLARGE_EYE;
        if (id == R.id.bottomToolBarComplexionBtn) return Panel.PANEL_COMPLEXION;
        if (id == R.id.bottomToolBarEyeBagBtn) return Panel.PANEL_EYE_BAG;
        if (id == R.id.bottomToolBarOilRemovalBtn) return Panel.PANEL_OIL_REMOVAL;
        if (id == R.id.bottomToolBarContourFaceBtn) return Panel.PANEL_CONTOUR_FACE;
        if (id == R.id.bottomToolBarContourNoseBtn) return Panel.PANEL_CONTOUR_NOSE;
        if (id == R.id.bottomToolBarSparkleEyeBtn) return Panel.PANEL_SPARKLE_EYE;
        if (id == R.id.bottomToolBarSmileBtn) return Panel.PANEL_SMILE;
        if (id == R.id.bottomToolBarEyelidBtn) return Panel.PANEL_EYELID;
        return Panel.PANEL_GENERAL_BEAUTIFY;
    }

    /** Runs once when the panel is closed or applied; the bottom tool bar uses it to open the next panel. */
    public void setOnClosedListener(Runnable listener)
    {
        onClosedListener = listener;
    }

    /** The colour picked for the current colour effect. */
    public void setColor(int color)
    {
        // Splits a packed colour into its channels and drops the alpha byte, e.g. 0xFF102030 gives
        // 16, 32, 48. The current level is then rendered again.
        viewerRed = (color >> 16) & 0xFF;
        viewerGreen = (color >> 8) & 0xFF;
        viewerBlue = color & 0xFF;
        if (dianaHelper != null) {
            dianaHelper.setColor(viewerRed, viewerGreen, viewerBlue);
        }
        applyLevel();
    }

    /** The eyelid picked in the eyelid grid. */
    public void selectEyelid(int index)
    {
        // applyLevel renders straight away if init has succeeded. Otherwise the index is used by
        // the first render after init.
        eyelidIndex = index;
        applyLevel();
    }

    private int eyelidIndex;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            currentPanel = (Panel) args.getSerializable(ARG_PANEL);
            // The status manager switches to the panel before any view exists. A missing or
            // negative intensity keeps DEFAULT_LEVEL.
            StatusManager.getInstance().switchPanel(currentPanel);
            int intensity = args.getInt(ARG_INTENSITY, -1);
            if (intensity >= 0) {
                level = intensity;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.panel_beautifier_general, container, false);
        // Either helper may be missing; setupPanZoomViewer and initVenusHelper check for null
        // before using them.
        venusHelper = globals.getVenusHelper();
        dianaHelper = globals.getDianaHelper();
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The image state is read before the helpers start; initVenusHelper does nothing while it
        // is null.
        faceSettings.imageInfo = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
        setupPanel(SliderMode.SLIDER_IN_PANEL, ButtonMode.BTN_SHOW, ButtonMode.BTN_HIDE);
        onToolBarCreated(topToolBar);
        initViews();
        bindListeners();
        setupPanZoomViewer();
        // The viewer is attached to Diana before Venus init. Init's completion hands Diana the
        // source buffer and renders the first level.
        initVenusHelper();
        hideBottomBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        onPanelResume();
    }

    @Override
    public void onPause()
    {
        onPanelPause();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        unbindListeners();
        // Listeners go first. onPanelHide then detaches Diana's view and clears
        // beautifyInitialized and currentPanel, so applyLevel returns early for any later call.
        onPanelHide();
        super.onDestroyView();
    }

    protected void initViews()
    {
        if (seekBar != null) {
            seekBar.setMax(100);
            // The slider shows the level from the arguments or DEFAULT_LEVEL.
            seekBar.setProgress(level);
        }
    }

    protected void bindListeners()
    {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
        StatusManager.getInstance().addFaceStateListener(faceStateListener);
    }

    protected void unbindListeners()
    {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
        }
        StatusManager.getInstance().removeFaceStateListener(faceStateListener);
    }

    protected void onPanelResume()
    {
    }

    protected void onPanelPause()
    {
    }

    protected void onPanelHide()
    {
        detachRenderers();
        detachPanel();
    }

    protected void setupPanZoomViewer()
    {
        if (dianaHelper != null && getActivity() != null) {
            // Diana draws into the activity's pan-zoom viewer. This is skipped when there is no
            // Diana helper or the fragment has no activity.
            dianaHelper.attachView(getActivity().findViewById(R.id.panZoomViewer));
            dianaHelper.initViewer();
        }
    }

    /** Hands the photo and its face to the Venus helper, then shows the slider's first level. */
    protected void initVenusHelper()
    {
        if (venusHelper == null || faceSettings.imageInfo == null) {
            return;
        }
        // One buffer serves both helpers: Venus gets it now, Diana only after Venus init succeeds.
        // The init opens a step that each outcome closes.
        ImageBuffer buffer = ViewEngine.getInstance().getImageBuffer(faceSettings.imageInfo.imageId);
        prepareStep();
        venusHelper.initBeautify(buffer, faceSettings, new VenusHelper.EffectCallback<Boolean>() {
            @Override
            public void onComplete(Boolean succeed)
            {
                // Only success marks the panel ready. After cancel or error, applyLevel keeps
                // returning early, so slider moves render nothing.
                beautifyInitialized = true;
                if (dianaHelper != null) {
                    dianaHelper.setSourceBuffer(buffer);
                }
                finishStep();
                // Renders the level chosen so far, including a slider release made while init ran.
                applyLevel();
            }

            @Override
            public void onCancel()
            {
                finishStep();
            }

            @Override
            public void onError(Exception e)
            {
                finishStep();
            }
        });
    }

    public void onBufferUpdated(ImageLoader.BufferName name, Long requesterID)
    {
    }

    @Override
    public void onBufferChanged(ImageLoader.BufferName name, Long imageId)
    {
        // Buffer changes are forwarded to onBufferUpdated, which does nothing here and can be
        // overridden.
        onBufferUpdated(name, imageId);
    }

    public void onToolBarCreated(ToolBarHost host)
    {
        // Opens the beautify top bar with Apply off until a level above 0 has been rendered.
        openBeautifyPanel();
    }

    protected void startPendingMode()
    {
    }

    protected BestFaceGroup createPanelParams()
    {
        return null;
    }

    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            if (sliderValueText != null) {
                sliderValueText.setText(String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
            // Nothing is rendered during a drag; only the value text follows the thumb.
            sliderIdle = false;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
            sliderIdle = true;
            // The level is stored and rendered once the thumb is released.
            level = bar.getProgress();
            applyLevel();
        }
    };

    /** Shows the current level of the panel's effect on the preview. */
    private void applyLevel()
    {
        // Before init succeeds or after detachPanel, nothing is rendered; the stored level is
        // shown by init's callback.
        if (!beautifyInitialized || currentPanel == null) {
            return;
        }
        prepareStep();
        // SKIN_TONER reaches this branch only in SKIN_WHITEN mode, through the two-argument check.
        // A panel that matches neither helper just closes the step it opened.
        if (isVenusPanel(currentPanel) || isVenusPanel(currentPanel, skinToneMode)) {
            VenusHelper.EffectCallback<Boolean> callback = new VenusHelper.EffectCallback<Boolean>() {
                @Override
                public void onComplete(Boolean value)
                {
                    onLevelShown();
                }

                @Override
                public void onCancel()
                {
                    finishStep();
                }

                @Override
                public void onError(Exception e)
                {
                    finishStep();
                }
            };
            switch (currentPanel) {
                case PANEL_SKIN_SMOOTHER: venusHelper.applySkinSmoother((int) (level * skinSmoothScale), callback); break;
                case PANEL_SKIN_TONER: venusHelper.applySkinToner(level, callback); break;
                case PANEL_FACE_RESHAPE: venusHelper.applyFaceReshape(level, callback); break;
                case PANEL_CONTOUR_FACE: venusHelper.applyContourFace(level, true, callback); break;
                case PANEL_OIL_REMOVAL: venusHelper.applyOilRemoval(level, callback); break;
                case PANEL_PIMPLE: venusHelper.applyPimpleRemoval(callback); break;
                case PANEL_SMILE: venusHelper.applySmile(level, callback); break;
                case PANEL_CONTOUR_NOSE: venusHelper.applyContourNose(level, callback); break;
                case PANEL_SPARKLE_EYE: venusHelper.applySparkleEye(level, callback); break;
                // The eyelid mask takes the level as its last argument, and the index from
                // selectEyelid is passed along.
                case PANEL_EYELID: venusHelper.applyEyelid(null, new EyelidMask(true, new EyeArea(), new RgbColor(59, 26, 16), level), callback, eyelidIndex); break;
                // A Venus panel without a case here closes the step with nothing rendered.
                default: finishStep(); break;
            }
        } else if (isDianaPanel(currentPanel) || isDianaPanel(currentPanel, skinToneMode)) {
            DianaHelper.Callback callback = new DianaHelper.Callback() {
                @Override
                public void onSuccess()
                {
                    onLevelShown();
                }

                @Override
                public void onFailure()
                {
                    finishStep();
                }

                @Override
                public void onCancel()
                {
                    finishStep();
                }
            };
            switch (currentPanel) {
                // SKIN_TONER reaches this case only in SKIN_TONE mode. Levels go to Diana as
                // floats, scaled by eyeEnlargeScale and complexionScale for the eye and blush
                // tasks.
                case PANEL_SKIN_TONER: dianaHelper.applyTask((float) level, callback, DianaHelper.DianaTask.SKIN_TONE); break;
                case PANEL_ENLARGE_EYE: dianaHelper.applyTask(level * eyeEnlargeScale, callback, DianaHelper.DianaTask.EYE_ENLARGE); break;
                case PANEL_COMPLEXION: dianaHelper.applyTask(level * complexionScale, callback, DianaHelper.DianaTask.BLUSH); break;
                case PANEL_EYE_BAG: dianaHelper.applyTask((float) level, callback, DianaHelper.DianaTask.EYE_BAG_REMOVAL); break;
                // PANEL_RED_EYE counts as a Diana panel but has no task here, so it only closes
                // the step.
                default: finishStep(); break;
            }
        } else {
            finishStep();
        }
    }

    private void onLevelShown()
    {
        // Apply is offered only when the rendered level is above 0.
        setButtonEnabled(ButtonType.APPLY, level > 0);
        finishStep();
    }

    /** Face geometry and skin effects run on the Venus helper. */
    protected boolean isVenusPanel(Panel panel)
    {
        switch (panel) {
            case PANEL_SKIN_SMOOTHER:
            case PANEL_FACE_RESHAPE:
            case PANEL_CONTOUR_FACE:
            case PANEL_OIL_REMOVAL:
            case PANEL_PIMPLE:
            case PANEL_EYELID:
            case PANEL_SMILE:
            case PANEL_CONTOUR_NOSE:
            case PANEL_SPARKLE_EYE:
                return true;
            default:
                return false;
        }
    }

    /** Skin whitening runs on the Venus helper; skin tone (a colour) runs on the Diana helper. */
    protected boolean isVenusPanel(Panel panel, SkinToneMode mode)
    {
        return panel == Panel.PANEL_SKIN_TONER && mode == SkinToneMode.SKIN_WHITEN;
    }

    protected boolean isDianaPanel(Panel panel)
    {
        switch (panel) {
            case PANEL_ENLARGE_EYE:
            case PANEL_COMPLEXION:
            case PANEL_EYE_BAG:
            case PANEL_RED_EYE:
                return true;
            default:
                return false;
        }
    }

    protected boolean isDianaPanel(Panel panel, SkinToneMode mode)
    {
        return panel == Panel.PANEL_SKIN_TONER && mode == SkinToneMode.SKIN_TONE;
    }

    /** Opens a step: the busy indicator shows until every open step is finished. */
    protected void prepareStep()
    {
        // The indicator shows only when the count goes from 0 to 1. For example, a release while a
        // render runs goes 1 → 2; the first callback (2 → 1) keeps it up and the second (1 → 0)
        // hides it.
        if (steps++ == 0 && getActivity() != null) {
            globals.getSharedHelper().showBusyIndicator(getActivity());
        }
    }

    protected void finishStep()
    {
        // A finish with no open step is ignored, so extra callbacks cannot drive the count below
        // 0.
        if (steps > 0 && --steps == 0 && getActivity() != null) {
            globals.getSharedHelper().hideBusyIndicator(getActivity());
        }
    }

    protected void setTopBarEnabled(boolean enabled)
    {
        if (topToolBar != null) {
            topToolBar.setDisablePanelVisible(!enabled);
        }
    }

    /** The panel's work is done: tell whoever waits for it to close. */
    protected void finishPanel()
    {
        if (onClosedListener != null) {
            // The listener is cleared before it runs, so a second call, such as close after apply,
            // does nothing.
            Runnable listener = onClosedListener;
            onClosedListener = null;
            listener.run();
        }
    }

    protected void detachRenderers()
    {
        if (dianaHelper != null) {
            dianaHelper.attachView(null);
        }
    }

    protected void detachPanel()
    {
        beautifyInitialized = false;
        currentPanel = null;
    }

    protected void openBeautifyPanel()
    {
        showTopToolBar(this, R.string.bottomToolBar_beautify);
        setButtonEnabled(ButtonType.APPLY, false);
    }

    protected void commitEffects()
    {
        // Without an image state or a panel, Apply only resets the tool bars; the closed listener
        // is not run on this path.
        if (faceSettings.imageInfo == null || currentPanel == null) {
            resetToolBars();
            return;
        }
        CompletionCallback callback = new CompletionCallback() {
            @Override
            public void onSuccess()
            {
                StatusManager.getInstance().logUndoRedoState();
                resetToolBars();
                finishStep();
                finishPanel();
            }

            @Override
            public void onFailure()
            {
                resetToolBars();
                finishStep();
                finishPanel();
            }

            @Override
            public void onCancel()
            {
                resetToolBars();
                finishStep();
                finishPanel();
            }
        };
        // The apply opens a step that each callback outcome closes. Every outcome also resets the
        // tool bars and runs the closed listener; only success logs an undo/redo state.
        prepareStep();
        // Diana panels, including SKIN_TONER in SKIN_TONE mode, apply through Diana, and every
        // other panel goes to Venus. createPanelParams returns null here and subclasses can
        // override it.
        if (isDianaPanel(currentPanel) || isDianaPanel(currentPanel, skinToneMode)) {
            dianaHelper.applyToImage(faceSettings.imageInfo, currentPanel, createPanelParams(), callback);
        } else {
            venusHelper.applyToImage(faceSettings.imageInfo, currentPanel, createPanelParams(), callback);
        }
    }

    @Override
    public void onApply(ToolBarHost host)
    {
        commitEffects();
    }

    @Override
    public void onClose()
    {
        // Closing leaves the image unchanged and still runs the closed listener, so the bottom
        // tool bar can open the next panel.
        resetToolBars();
        finishPanel();
    }

    public int getMenuHeight()
    {
        return Globals.dimensionToPixels(R.dimen.t100dp);
    }

    public int getPanelHeight()
    {
        // The panel is as tall as its menu: the t100dp dimension in pixels.
        return getMenuHeight();
    }
}

/*
 * Drives the bottom tool strip of the photo edit screen. The strip has two horizontally scrolling
 * button rows, one for general editing and one for face beautifying, and a selector indicator that
 * slides between the two mode labels. A tool click normally locks interaction through
 * StatusManager's auto-apply flag and slides the strip out. It then switches the StatusManager
 * panel, asks EditViewActivity for the matching page and content height, and places a panel
 * fragment in the bottom panel region; face tools first make sure face detection has run, starting
 * a scan with a progress message if it has not. The makeup and teeth buttons export the current
 * image and hand it to another app's edit activity, or show a promotion dialog when none is found,
 * while onActivityCreated must look up views before binding listeners and choosing the starting
 * mode from the launching intent.
 */
package com.renvivel.ycf.widgetpool.toolbar;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.activity.LibraryPickerActivity;
import com.renvivel.ycf.activity.SceneActivity;
import com.renvivel.ycf.clflurry.YCF_LobbyEvent;
import com.renvivel.ycf.database.PhotoRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.kernelctrl.StrokeEngine;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.ImageStateChangedEvent;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.SampleDownloader;
import com.renvivel.ycf.utility.ViewAnimationUtils;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.venus.BeautifierTaskInfo;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.venus.data.BeautifierEditCenter;
import com.renvivel.ycf.widgetpool.common.HorizontalScrollView;
import com.renvivel.ycf.widgetpool.dialogs.MessageDialogFragment;
import com.renvivel.ycf.widgetpool.dialogs.PromoteYMKDialog;
import com.renvivel.ycf.widgetpool.overlaysview.OverlaysCtrl;
import com.renvivel.ycf.widgetpool.panel.PanelCallback;
import com.renvivel.ycf.widgetpool.panel.effect.AutoToneFragment;
import com.renvivel.ycf.widgetpool.panel.adjustpanel.HDRPanel;
import com.renvivel.ycf.widgetpool.panel.adjustpanel.SaturationPanel;
import com.renvivel.ycf.widgetpool.panel.adjustpanel.TonePanel;
import com.renvivel.ycf.widgetpool.panel.adjustpanel.WBPanel;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.BestFacePanel;
import com.renvivel.ycf.widgetpool.panel.bestfacepanel.SkuTemplateUtils;
import com.renvivel.ycf.widgetpool.panel.blurpanel.BlurPanel;
import com.renvivel.ycf.widgetpool.panel.croppanel.CropPanel;
import com.renvivel.ycf.widgetpool.panel.cutoutpanel.CutoutPanelFragment;
import com.renvivel.ycf.widgetpool.panel.fliprotate.FlipRotateFragment;
import com.renvivel.ycf.widgetpool.panel.effectpanel.Effect;
import com.renvivel.ycf.widgetpool.panel.framepanel.FramePanel;
import com.renvivel.ycf.widgetpool.panel.generalbeautifierpanel.GeneralBeautifierPanel;
import com.renvivel.ycf.widgetpool.panel.look.LookPanelFragment;
import com.renvivel.ycf.widgetpool.panel.overlayspanel.OverlaysPanel;
import com.renvivel.ycf.widgetpool.panel.overlayspanel.lensflare.LensFlarePanel;
import com.renvivel.ycf.widgetpool.panel.pimpleremoval.PimpleRemovalPanel;
import com.renvivel.ycf.widgetpool.panel.redeye.RedEyeRemovalFragment;
import com.renvivel.ycf.widgetpool.panel.removal.RemovalFragment;
import com.renvivel.ycf.widgetpool.panel.reshape.FaceReshapePanel;
import com.renvivel.ycf.widgetpool.panel.reshape.SlimReshapePanel;
import com.renvivel.ycf.widgetpool.panel.spring.SpringEffectFragment;
import com.renvivel.ycf.widgetpool.panel.textbubblepanel.TextBubblePanel;
import com.renvivel.ycf.widgetpool.panel.vignettepanel.VignettePanel;
import com.renvivel.ycf.widgetpool.textbubble.TextBubblePreviewFragment;
import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

/**
 * Registers with StatusManager as a panel listener, so it can bring the strip back after
 * applyVisibility has cleared a panel, and as a busy listener, so it can toggle button
 * clickability.
 */
public class BottomToolBar extends Fragment implements StatusManager.PanelListener, StatusManager.BusyListener {
    private View toolBarView;
    private View editBtn;
    private View basicEditBtn;
    private View basicOverlayBtn;
    private View basicAdjustBtn;
    private View editEffectBtn;
    private View beautifyEffectBtn;
    private View beautifyBtn;
    private View removalBtn;
    private View brushBtn;
    private View magicBrushBtn;
    private View frameBtn;
    public View sceneBtn;
    private View collageBtn;
    private View textBubbleBtn;
    private View lookBtn;
    private View basicEditPanel;
    private View overlayFuncPanel;
    private View adjustFuncPanel;
    private View subPanelContainer;
    private View cropCloseBtn;
    private View overlayCloseBtn;
    private View adjustCloseBtn;
    private View cropBtn;
    private View rotateBtn;
    private View autoToneBtn;
    /**
     * Set to false by applyVisibility when it clears the panel; onPanelChanged flips it back and
     * slides the strip in on the next panel change.
     */
    public boolean panelEnabled = true;
    /**
     * When false, animatePanelSwitch runs its callback at once instead of sliding, and
     * showPanelFragment places the panel without its slide-in animator. applyDownloadedTemplate
     * clears it only for the span of its own call.
     */
    public boolean animated = true;
    /**
     * Set when a downloaded template opens a panel, so the first-layout callback in onCreateView
     * does not reset the activity to the single view page.
     */
    private boolean templateApplied;
    private Animation slideFromBottomAnim;
    private Animation slideToBottomAnim;
    /**
     * The sub-panel container gets its own instances of the slide animations, so the listener
     * hidePanelButtons sets does not share a slot with the one animatePanelSwitch sets on the
     * strip's animations.
     */
    private Animation subPanelSlideFromBottomAnim;
    private Animation slideFromLeftAnim;
    private Animation slideFromRightAnim;
    /**
     * The panel fragment last placed by showPanelFragment; removePanelFragment removes it and sets
     * this back to null.
     */
    private Fragment currentPanelFragment;
    private Animation subPanelSlideToBottomAnim;
    /**
     * Active tool category, BTN_NONE meaning no category row or panel. The undo/redo listener, the
     * scroll listener and the multi-face check in ensureDetectedThen all read it.
     */
    private BottomToolBarBtn currentBtn;
    /**
     * Defers work to a later message on its looper: hiding a sub-panel row after its slide ends,
     * the second step of applyVisibility, and the timed toast cancel.
     */
    private final Handler handler = new Handler();
    /**
     * Starts as PHOTO_EDIT, so a first showPhotoEditMode call counts as no change and skips the
     * row slide.
     */
    private BottomMode bottomMode = BottomMode.PHOTO_EDIT;
    private HorizontalScrollView editScrollView;
    private HorizontalScrollView beautifyScrollView;
    private View beautifyBar;
    private View selectorIndicator;
    private View editText;
    private View beautifyText;
    /**
     * Only ever assigned false in this class; while true, scroll movement does not unlock
     * interaction.
     */
    private boolean scrolling;
    /**
     * Latches to true the first time a makeup button is inside a visible row; nothing here clears
     * it.
     */
    private boolean scrolledFlag;
    private View lensFlareBtn;
    private View lightLeakBtn;
    private View grungeBtn;
    private View scratchBtn;
    /**
     * Panel captured in onPause, applied again by applyDownloadedTemplate when the launching
     * intent carries no downloaded template.
     */
    private StatusManager.Panel savedPanel;
    private View bestFaceBtn;
    public View skinSmoothenBtn;
    private View skinWhitenBtn;
    private View pimpleBtn;
    private View complexionBtn;
    private View oilRemovalBtn;
    public View faceReshapeBtn;
    public View enlargeEyeBtn;
    private View sparkleEyeBtn;
    private View eyeBagBtn;
    private View eyelidBtn;
    private View redEyeBtn;
    private View contourFaceBtn;
    private View contourNoseBtn;
    private View smileBtn;
    private View blurBtn;
    private View cutoutBtn;
    /**
     * Created on first use by shareImage and reused for later makeup or teeth requests.
     */
    private PromoteYMKDialog promoteDialog;
    /**
     * The toast currently shown, kept so a new toast or the timed cancel can dismiss it first.
     */
    private Toast toast;
    /**
     * Makes the template check in onResume run only on the first resume of this instance.
     */
    private boolean resumeChecked;
    private View makeupBtnEdit;
    private View makeupBtnBeautify;
    /**
     * Kept so releaseListeners can unregister it; a non-null value also stops findViews from
     * registering a second one.
     */
    private StatusManager.ImageStateListener imageStateListener;
    private View wbBtn;
    private View toneBtn;
    private View stBtn;
    private View hdrBtn;
    private View vignetteBtn;
    private View tallerBtn;
    private View slimBtn;
    /**
     * Region that showPanelFragment replaces with each panel; removePanelFragment looks up the
     * same region by id to empty it.
     */
    private final int panelRegionId = R.id.bottomPanelRegion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        toolBarView = inflater.inflate(R.layout.toolbar_bottom, container, false);
        // The strip's height is only known after a layout with a real size; that height becomes
        // the bottom margin of the viewer layout so the photo is laid out above the strip.
        toolBarView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                final int height = v.getHeight();
                // Zero-height layout passes are ignored; the listener removes itself at the first
                // non-zero height, so the margin is set once per view.
                if (height > 0) {
                    v.removeOnLayoutChangeListener(this);
                    final Activity activity = getActivity();
                    if (activity != null && activity instanceof EditViewActivity) {
                        final View rootFrame = activity.findViewById(R.id.lobbyViewerLayout);
                        // The cast assumes the viewer layout sits in a RelativeLayout; any other
                        // parent type throws ClassCastException here.
                        final RelativeLayout.LayoutParams rootFrameParams = (RelativeLayout.LayoutParams) rootFrame.getLayoutParams();
                        rootFrameParams.bottomMargin = height;
                        rootFrame.setLayoutParams(rootFrameParams);
                        // A template that opens a panel has already chosen the page, so the single
                        // view page is shown only when no template was applied.
                        if (!templateApplied) {
                            ((EditViewActivity) activity).showSingleViewPage();
                        }
                    }
                }
            }
        });
        // Every new strip view starts with no panel selected in the shared StatusManager.
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_NONE);
        return toolBarView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findViews has to run first: the binding step and both mode methods dereference the
        // button, scroll view and animation fields it fills.
        findViews();
        bindClickListeners();
        // The template step runs before the mode is chosen; its click may run synchronously
        // through runAfterPanelClosed and open a panel at once.
        applyDownloadedTemplate();
        // The entry-point extra picks the first row; false skips the slide, since no row was shown
        // before.
        if (BottomMode.fromIntent(getActivity().getIntent()) == BottomMode.FACE_BEAUTIFY) {
            showBeautifyMode(false);
        } else {
            showPhotoEditMode(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on every resume; bindClickListeners also registered this fragment when the
        // view was created.
        StatusManager.getInstance().addPanelListener(BottomToolBar.this);
        if (!resumeChecked) {
            // On the first resume only, a stored SKU template acts like a tap on the best face
            // button, which starts face detection if it has not run.
            if (SkuTemplateUtils.getTemplate(getActivity()) != null) {
                clickBeautifyButton();
            }
            resumeChecked = true;
        }
    }

    /**
     * Reads the downloaded-template extra and, for effects, frames, text bubble or cutout, clicks
     * the matching button unless that panel is already open. Example: a FRAMES extra while the
     * panel is PANEL_EFFECT sets templateApplied and clicks frameBtn once the top bar's panel is
     * closed.
     */
    public void applyDownloadedTemplate() {
        final StatusManager.Panel panel = StatusManager.getInstance().getPanel();
        final EditViewActivity.EditDownloadedExtra extra = (EditViewActivity.EditDownloadedExtra) getActivity().getIntent().getSerializableExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE");
        if (extra != null) {
            // Clicks that run before this method returns open their panels without slide
            // animations; a click deferred until a beautifier panel closes runs after animated is
            // true again.
            animated = false;
            if (extra.categoryType == CategoryType.EFFECTS && panel != StatusManager.Panel.PANEL_EFFECT) {
                // Marked before the click, so a first-layout callback that has not fired yet
                // leaves the chosen page alone.
                templateApplied = true;

                runAfterPanelClosed(new Runnable() {
                    @Override
                    public void run() {
                        editEffectBtn.performClick();
                    }
                });
            } else if (extra.categoryType == CategoryType.FRAMES && panel != StatusManager.Panel.PANEL_FRAME) {
                templateApplied = true;

                runAfterPanelClosed(new Runnable() {
                    @Override
                    public void run() {
                        frameBtn.performClick();
                    }
                });
            } else if (extra.categoryType == CategoryType.BUBBLETEXT && panel != StatusManager.Panel.PANEL_TEXT_BUBBLE) {
                templateApplied = true;

                runAfterPanelClosed(new Runnable() {
                    @Override
                    public void run() {
                        textBubbleBtn.performClick();
                    }
                });
            } else if (extra.categoryType == CategoryType.CUTOUT && panel != StatusManager.Panel.PANEL_CUTOUT) {
                templateApplied = true;

                runAfterPanelClosed(new Runnable() {
                    @Override
                    public void run() {
                        cutoutBtn.performClick();
                    }
                });
            }

            animated = true;
        } else {
            // Without a template, the panel active at the last onPause is set again, when one was
            // saved.
            if (savedPanel != null) {
                StatusManager.getInstance().setPanel(savedPanel, false);
            }
            StatusManager.getInstance().addPanelListener(BottomToolBar.this);
        }
    }

    /**
     * Clears the top bar's current panel, then runs pending. A GeneralBeautifierPanel receives
     * pending as its close listener, so the click waits until that panel reports it has closed;
     * any other panel, or none, runs pending right away. The top bar fragment must exist, since
     * its lookup is not null-checked.
     */
    private void runAfterPanelClosed(final Runnable pending) {
        final TopToolBar topToolBar = (TopToolBar) getFragmentManager().findFragmentById(R.id.topToolBar);
        final PanelCallback panel = topToolBar.getPanel();
        topToolBar.setCurrentPanel(null);
        if (panel instanceof GeneralBeautifierPanel) {
            ((GeneralBeautifierPanel) panel).setOnClosedListener(pending);
        } else {
            pending.run();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops click and StatusManager listeners, then unregisters the image state listener and
        // resets currentBtn and savedPanel, so a recreated view starts from BTN_NONE with no saved
        // panel.
        unbindClickListeners();
        releaseListeners();
    }

    private void findViews() {
        // Every newly found view starts with no active category.
        currentBtn = BottomToolBarBtn.BTN_NONE;
        basicEditBtn = toolBarView.findViewById(R.id.bottomToolBarBasicEditBtn);
        editEffectBtn = toolBarView.findViewById(R.id.bottomToolBarEditEffectBtn);
        frameBtn = toolBarView.findViewById(R.id.bottomToolBarFrameBtn);
        sceneBtn = toolBarView.findViewById(R.id.bottomToolBarSceneBtn);
        collageBtn = toolBarView.findViewById(R.id.bottomToolBarCollageBtn);
        textBubbleBtn = toolBarView.findViewById(R.id.bottomToolBarTextBubbleBtn);
        basicOverlayBtn = toolBarView.findViewById(R.id.bottomToolBarBasicOverlayBtn);
        basicAdjustBtn = toolBarView.findViewById(R.id.bottomToolBarBasicAdjustBtn);
        blurBtn = toolBarView.findViewById(R.id.bottomToolBarBlurBtn);
        cutoutBtn = toolBarView.findViewById(R.id.bottomToolBarCutoutBtn);
        removalBtn = toolBarView.findViewById(R.id.bottomToolBarRemovalBtn);
        brushBtn = toolBarView.findViewById(R.id.bottomToolBarBrushBtn);
        magicBrushBtn = toolBarView.findViewById(R.id.bottomToolBarMagicBrushBtn);
        lookBtn = toolBarView.findViewById(R.id.bottomToolBarLookBtn);
        beautifyBtn = toolBarView.findViewById(R.id.bottomToolBarBeautifyBtn);
        bestFaceBtn = toolBarView.findViewById(R.id.bottomToolBarBestFaceBtn);
        beautifyEffectBtn = toolBarView.findViewById(R.id.bottomToolBarBeautifyEffectBtn);
        skinSmoothenBtn = toolBarView.findViewById(R.id.bottomToolBarSkinSmoothenBtn);
        skinWhitenBtn = toolBarView.findViewById(R.id.bottomToolBarSkinWhitenBtn);
        faceReshapeBtn = toolBarView.findViewById(R.id.bottomToolBarFaceReshapeBtn);
        pimpleBtn = toolBarView.findViewById(R.id.bottomToolBarPimpleBtn);
        complexionBtn = toolBarView.findViewById(R.id.bottomToolBarComplexionBtn);
        enlargeEyeBtn = toolBarView.findViewById(R.id.bottomToolBarEnlargeEyeBtn);
        sparkleEyeBtn = toolBarView.findViewById(R.id.bottomToolBarSparkleEyeBtn);
        contourFaceBtn = toolBarView.findViewById(R.id.bottomToolBarContourFaceBtn);
        contourNoseBtn = toolBarView.findViewById(R.id.bottomToolBarContourNoseBtn);
        smileBtn = toolBarView.findViewById(R.id.bottomToolBarSmileBtn);
        oilRemovalBtn = toolBarView.findViewById(R.id.bottomToolBarOilRemovalBtn);
        eyeBagBtn = toolBarView.findViewById(R.id.bottomToolBarEyeBagBtn);
        eyelidBtn = toolBarView.findViewById(R.id.bottomToolBarEyelidBtn);
        redEyeBtn = toolBarView.findViewById(R.id.bottomToolBarRedEyeBtn);
        tallerBtn = toolBarView.findViewById(R.id.bottomToolBarTallerBtn);
        slimBtn = toolBarView.findViewById(R.id.bottomToolBarSlimBtn);
        editBtn = toolBarView.findViewById(R.id.bottomToolBarEditBtn);
        cropCloseBtn = toolBarView.findViewById(R.id.bottomToolBarCropCloseBtn);
        overlayCloseBtn = toolBarView.findViewById(R.id.bottomToolBarOverlayCloseBtn);
        adjustCloseBtn = toolBarView.findViewById(R.id.bottomToolBarAdjustCloseBtn);
        basicEditPanel = toolBarView.findViewById(R.id.bottomToolBarCropFuncBtnRegion);
        cropBtn = toolBarView.findViewById(R.id.bottomToolBarCropBtn);
        rotateBtn = toolBarView.findViewById(R.id.bottomToolBarRotateBtn);
        autoToneBtn = toolBarView.findViewById(R.id.bottomToolBarAutoToneBtn);
        overlayFuncPanel = toolBarView.findViewById(R.id.bottomToolBarOverlayFuncBtnRegion);
        lensFlareBtn = toolBarView.findViewById(R.id.bottomToolBarLensFlareBtn);
        lightLeakBtn = toolBarView.findViewById(R.id.bottomToolBarLightLeakBtn);
        grungeBtn = toolBarView.findViewById(R.id.bottomToolBarGrungeBtn);
        scratchBtn = toolBarView.findViewById(R.id.bottomToolBarScratchBtn);
        adjustFuncPanel = toolBarView.findViewById(R.id.bottomToolBarAdjustFuncBtnRegion);
        wbBtn = toolBarView.findViewById(R.id.bottomToolBarWBBtn);
        toneBtn = toolBarView.findViewById(R.id.bottomToolBarToneBtn);
        stBtn = toolBarView.findViewById(R.id.bottomToolBarSTBtn);
        hdrBtn = toolBarView.findViewById(R.id.bottomToolBarHDRBtn);
        vignetteBtn = toolBarView.findViewById(R.id.bottomToolBarVignetteBtn);
        subPanelContainer = toolBarView.findViewById(R.id.subPanelContainer);
        // Animations are loaded against the activity, so this needs the fragment attached.
        slideFromBottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_slide_from_bottom);
        slideToBottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_slide_to_bottom);
        subPanelSlideFromBottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_slide_from_bottom);
        subPanelSlideToBottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_slide_to_bottom);
        slideFromLeftAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_slide_from_left);
        slideFromRightAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.panel_slide_from_right);
        // Cleared here, before applyDownloadedTemplate reads it in onActivityCreated.
        savedPanel = null;
        // Registered once per view; releaseListeners unregisters and nulls it in onDestroyView.
        if (imageStateListener == null) {
            final StatusManager statusMrg = StatusManager.getInstance();
            imageStateListener = new StatusManager.ImageStateListener() {
                @Override
                public void onImageStateChanged(ImageStateChangedEvent event) {
                    // Only undo and redo matter: when the restored state has no face list while a
                    // beautify panel is active, the category drops to BTN_NONE, which also hides
                    // the panel.
                    if (event.getDirection() == ImageStateChangedEvent.ActionDirection.undo || event.getDirection() == ImageStateChangedEvent.ActionDirection.redo) {
                        final ImageState state = event.getStateInfo().getImageState();
                        if (currentBtn == BottomToolBarBtn.BTN_BEAUTIFY && state.faces == null) {
                            switchBasicMode(BottomToolBarBtn.BTN_NONE);
                        }
                    }
                }
            };

            statusMrg.addImageStateListener(imageStateListener);
        }

        // Shared by both scroll rows. Each scroll event records whether a makeup button is
        // visible, then unlocks interaction when the row moved by at least the system touch slop
        // while a category is active.
        final HorizontalScrollView.OnScrollChangedListener onScrollChangedListener = new HorizontalScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                final boolean buttonOnEdit = isButtonOnScreen(makeupBtnEdit);
                final boolean buttonOnBeautify = isButtonOnScreen(makeupBtnBeautify);
                final boolean makeupButtonShown = buttonOnEdit || buttonOnBeautify;
                if (!scrolledFlag && makeupButtonShown) {
                    scrolledFlag = true;
                }

                // Touch slop comes from the application context, so it is the device's scaled
                // value in pixels.
                final int touchSlop = ViewConfiguration.get(Globals.getInstance().getApplicationContext()).getScaledTouchSlop();
                // Example: with a 16 px slop, a move from oldl 100 to l 120 is 20 px and counts;
                // 100 to 110 does not.
                final boolean largeEnough = Math.abs(l - oldl) >= touchSlop;
                // Unlocking re-enables the listed buttons, but only while scrolling is false and
                // some category is active.
                if (largeEnough && l != oldl && currentBtn != BottomToolBarBtn.BTN_NONE && !scrolling) {
                    setInteractionLocked(false);
                }
            }

            @Override
            public void onScrollStart() {
                resetScrollState();
            }

            @Override
            public void onScrollStop() {
                resetScrollState();
            }

            // Replays the check with l 0 and oldl 1, a one-pixel move that passes the slop test
            // only when the slop is at most 1; the makeup visibility update runs either way.
            private void resetScrollState() {
                if (scrolling) {
                    scrolling = false;
                    onScrollChanged(0, 0, 1, 0);
                }
            }
        };
        // The edit row is shown and hidden as editScrollView itself, the beautify row as its outer
        // beautifyBar; both scrollers report to the same listener.
        editScrollView = (HorizontalScrollView) toolBarView.findViewById(R.id.editBottomToolBar);
        beautifyBar = toolBarView.findViewById(R.id.beautifyBottomToolBar);
        editScrollView.setOnScrollChangedListener(onScrollChangedListener);
        beautifyScrollView = (HorizontalScrollView) toolBarView.findViewById(R.id.beautifyBottomScrollView);
        beautifyScrollView.setOnScrollChangedListener(onScrollChangedListener);
        // Both rows hold a view with the same makeup id, so each is looked up inside its own row;
        // the teeth whitener is found on the whole strip.
        makeupBtnEdit = editScrollView.findViewById(R.id.bottomToolBarMakeupBtn);
        // Makeup and teeth whitener export the photo instead of opening a panel; they are not in
        // setButtonsClickable's lists, so locking leaves them clickable.
        makeupBtnEdit.setOnClickListener(new ExportShareClickListener(BottomMode.PHOTO_EDIT, BottomToolBarBtn.BTN_MAKEUP));
        makeupBtnBeautify = beautifyScrollView.findViewById(R.id.bottomToolBarMakeupBtn);
        makeupBtnBeautify.setOnClickListener(new ExportShareClickListener(BottomMode.FACE_BEAUTIFY, BottomToolBarBtn.BTN_MAKEUP));
        toolBarView.findViewById(R.id.bottomToolBarTeethWhitenerBtn).setOnClickListener(new ExportShareClickListener(BottomMode.FACE_BEAUTIFY, BottomToolBarBtn.BTN_TEETH_WHITENER));
        // Indicator and the two mode labels feed animateSelectorIndicator, which returns early if
        // any of them is null.
        selectorIndicator = toolBarView.findViewById(R.id.bottomToolBarSelector);
        editText = toolBarView.findViewById(R.id.bottomToolBarEditText);
        beautifyText = toolBarView.findViewById(R.id.bottomToolBarBeautifyText);
    }

    /**
     * True when the button's hit rect, in its parent's coordinates, intersects the drawing rect of
     * either scroll row; the drawing rect moves with the scroll offset. Example: a row scrolled to
     * 300 with width 1080 covers 300 to 1380, so a button spanning 1200 to 1350 counts as shown.
     */
    private boolean isButtonOnScreen(View button) {
        final Rect editRect = new Rect();
        final Rect beautifyRect = new Rect();
        editScrollView.getDrawingRect(editRect);
        beautifyScrollView.getDrawingRect(beautifyRect);
        final Rect buttonRect = new Rect();
        button.getHitRect(buttonRect);
        return Rect.intersects(buttonRect, editRect) || Rect.intersects(buttonRect, beautifyRect);
    }

    /**
     * Also resets currentBtn and savedPanel, so nothing from the old view carries into the next
     * one.
     */
    private void releaseListeners() {
        if (imageStateListener != null) {
            StatusManager.getInstance().removeImageStateListener(imageStateListener);
            imageStateListener = null;
        }
        currentBtn = BottomToolBarBtn.BTN_NONE;
        savedPanel = null;
    }

    /**
     * Five main listener groups: basicClickListener shows a category row, effectClickListener
     * slides out and opens a panel, basicPanelClickListener goes through face detection first,
     * beautifyClickListener switches between the two modes, and the scene, collage and close
     * listeners each do one job.
     */
    private void bindClickListeners() {
        StatusManager.getInstance().addPanelListener(BottomToolBar.this);
        StatusManager.getInstance().addBusyListener(this);
        basicEditBtn.setOnClickListener(basicClickListener);
        editEffectBtn.setOnClickListener(effectClickListener);
        frameBtn.setOnClickListener(effectClickListener);
        sceneBtn.setOnClickListener(sceneClickListener);
        collageBtn.setOnClickListener(collageClickListener);
        textBubbleBtn.setOnClickListener(effectClickListener);
        basicOverlayBtn.setOnClickListener(basicClickListener);
        basicAdjustBtn.setOnClickListener(basicClickListener);
        blurBtn.setOnClickListener(effectClickListener);
        cutoutBtn.setOnClickListener(effectClickListener);
        removalBtn.setOnClickListener(effectClickListener);
        brushBtn.setOnClickListener(effectClickListener);
        magicBrushBtn.setOnClickListener(effectClickListener);
        lookBtn.setOnClickListener(basicPanelClickListener);
        beautifyBtn.setOnClickListener(beautifyClickListener);
        bestFaceBtn.setOnClickListener(basicPanelClickListener);
        beautifyEffectBtn.setOnClickListener(effectClickListener);
        skinSmoothenBtn.setOnClickListener(basicPanelClickListener);
        skinWhitenBtn.setOnClickListener(basicPanelClickListener);
        faceReshapeBtn.setOnClickListener(basicPanelClickListener);
        pimpleBtn.setOnClickListener(basicPanelClickListener);
        complexionBtn.setOnClickListener(basicPanelClickListener);
        oilRemovalBtn.setOnClickListener(basicPanelClickListener);
        enlargeEyeBtn.setOnClickListener(basicPanelClickListener);
        sparkleEyeBtn.setOnClickListener(basicPanelClickListener);
        eyeBagBtn.setOnClickListener(basicPanelClickListener);
        eyelidBtn.setOnClickListener(basicPanelClickListener);
        redEyeBtn.setOnClickListener(basicPanelClickListener);
        contourFaceBtn.setOnClickListener(basicPanelClickListener);
        contourNoseBtn.setOnClickListener(basicPanelClickListener);
        smileBtn.setOnClickListener(basicPanelClickListener);
        wbBtn.setOnClickListener(effectClickListener);
        toneBtn.setOnClickListener(effectClickListener);
        stBtn.setOnClickListener(effectClickListener);
        hdrBtn.setOnClickListener(effectClickListener);
        vignetteBtn.setOnClickListener(effectClickListener);
        tallerBtn.setOnClickListener(effectClickListener);
        slimBtn.setOnClickListener(basicPanelClickListener);
        // The edit mode button shares beautifyClickListener with the beautify mode button; the
        // listener tells them apart by id.
        editBtn.setOnClickListener(beautifyClickListener);
        cropBtn.setOnClickListener(effectClickListener);
        rotateBtn.setOnClickListener(effectClickListener);
        autoToneBtn.setOnClickListener(effectClickListener);
        cropCloseBtn.setOnClickListener(closeClickListener);
        overlayCloseBtn.setOnClickListener(closeClickListener);
        adjustCloseBtn.setOnClickListener(closeClickListener);
        lensFlareBtn.setOnClickListener(effectClickListener);
        lightLeakBtn.setOnClickListener(effectClickListener);
        grungeBtn.setOnClickListener(effectClickListener);
        scratchBtn.setOnClickListener(effectClickListener);
    }

    /**
     * Removes the StatusManager registrations and clears the tool buttons' click listeners, so a
     * destroyed view no longer reacts to clicks.
     */
    private void unbindClickListeners() {
        StatusManager.getInstance().removePanelListener(BottomToolBar.this);
        StatusManager.getInstance().removeBusyListener(this);
        basicEditBtn.setOnClickListener(null);
        editEffectBtn.setOnClickListener(null);
        frameBtn.setOnClickListener(null);
        sceneBtn.setOnClickListener(null);
        textBubbleBtn.setOnClickListener(null);
        basicOverlayBtn.setOnClickListener(null);
        basicAdjustBtn.setOnClickListener(null);
        blurBtn.setOnClickListener(null);
        cutoutBtn.setOnClickListener(null);
        removalBtn.setOnClickListener(null);
        lookBtn.setOnClickListener(null);
        beautifyBtn.setOnClickListener(null);
        bestFaceBtn.setOnClickListener(null);
        beautifyEffectBtn.setOnClickListener(null);
        skinSmoothenBtn.setOnClickListener(null);
        skinWhitenBtn.setOnClickListener(null);
        faceReshapeBtn.setOnClickListener(null);
        pimpleBtn.setOnClickListener(null);
        complexionBtn.setOnClickListener(null);
        oilRemovalBtn.setOnClickListener(null);
        enlargeEyeBtn.setOnClickListener(null);
        sparkleEyeBtn.setOnClickListener(null);
        eyeBagBtn.setOnClickListener(null);
        eyelidBtn.setOnClickListener(null);
        redEyeBtn.setOnClickListener(null);
        contourFaceBtn.setOnClickListener(null);
        contourNoseBtn.setOnClickListener(null);
        smileBtn.setOnClickListener(null);
        tallerBtn.setOnClickListener(null);
        slimBtn.setOnClickListener(null);
        cropBtn.setOnClickListener(null);
        rotateBtn.setOnClickListener(null);
        autoToneBtn.setOnClickListener(null);
        lensFlareBtn.setOnClickListener(null);
        lightLeakBtn.setOnClickListener(null);
        grungeBtn.setOnClickListener(null);
        scratchBtn.setOnClickListener(null);
        wbBtn.setOnClickListener(null);
        toneBtn.setOnClickListener(null);
        stBtn.setOnClickListener(null);
        hdrBtn.setOnClickListener(null);
        vignetteBtn.setOnClickListener(null);
    }

    /**
     * Stores the mode and pushes its title to the top bar with inEditMode false.
     */
    private void setMode(BottomMode newMode) {
        bottomMode = newMode;
        sendTopToolBarState(false, getModeTitle());
    }

    /**
     * change is computed before setMode overwrites bottomMode, so the slide runs only when the row
     * really changes and the caller asked for animation. The row is scrolled back to its start
     * every time it is shown.
     */
    private void showPhotoEditMode(boolean animated) {
        final boolean change = bottomMode != BottomMode.PHOTO_EDIT;
        setMode(BottomMode.PHOTO_EDIT);
        editScrollView.fullScroll(View.FOCUS_LEFT);
        editScrollView.setVisibility(View.VISIBLE);
        beautifyBar.setVisibility(View.INVISIBLE);
        if (change && animated) {
            editScrollView.startAnimation(slideFromRightAnim);
        }
        beautifyBtn.setSelected(false);
        editBtn.setSelected(true);
        animateSelectorIndicator(true);

        // Each mode passes its own fixed argument set to applyCropRect on every switch, animated
        // or not.
        StatusManager.getInstance().applyCropRect(0, 4, 0, 0, 4);
    }

    /**
     * Mirror of showPhotoEditMode: the beautify row slides in from the left, the edit row from the
     * right, and the indicator moves under the beautify label.
     */
    private void showBeautifyMode(boolean animated) {
        final boolean change = bottomMode != BottomMode.FACE_BEAUTIFY;
        setMode(BottomMode.FACE_BEAUTIFY);
        beautifyScrollView.fullScroll(View.FOCUS_LEFT);
        beautifyBar.setVisibility(View.VISIBLE);
        editScrollView.setVisibility(View.INVISIBLE);
        if (change && animated) {
            beautifyBar.startAnimation(slideFromLeftAnim);
        }
        beautifyBtn.setSelected(true);
        editBtn.setSelected(false);
        animateSelectorIndicator(false);

        StatusManager.getInstance().applyCropRect(0, 0, 0, 0, 0);
    }

    /**
     * Opens a face panel once the strip has slid out. Interaction stays locked during the slide;
     * the five dedicated panels unlock after opening, while the general beautifier branch returns
     * early and leaves the lock set.
     */
    private void dispatchToolClick(final int id) {
        setInteractionLocked(true);
        animatePanelSwitch(false, new Runnable() {
            @Override
            public void run() {
                if (id == R.id.bottomToolBarBestFaceBtn) {
                    openBestFacePanel();
                } else if (id == R.id.bottomToolBarRedEyeBtn) {
                    openRedEyePanel();
                } else if (id == R.id.bottomToolBarPimpleBtn) {
                    openPimplePanel();
                } else if (id == R.id.bottomToolBarFaceReshapeBtn) {
                    openFaceReshapePanel();
                } else if (id == R.id.bottomToolBarSlimBtn) {
                    openSlimPanel();
                } else if (id == R.id.bottomToolBarLookBtn) {
                    // The look panel is the only branch here that also sends a lobby event.
                    new YCF_LobbyEvent(YCF_LobbyEvent.Operation.ANIMAL).send();
                    openLookPanel();
                } else {
                    openGeneralBeautifierPanel(id);
                    return;
                }
                // Unlocking after the panel is in place re-enables the strip's listed buttons.
                setInteractionLocked(false);
            }
        });
    }

    /**
     * Shows the no-face toast, closes any panel through hidePanel and unlocks, so another tool can
     * be picked.
     */
    private void showNoFaceWarning() {
        showToast(R.string.bottomToolBar_no_face_warning, false);
        hidePanel();
        setInteractionLocked(false);
    }

    /**
     * Makes sure face data exists before opening a face tool. faceIndex selects the path using the
     * two sentinel values marked below: no state yet waits for the init event and retries, and any
     * value other than the sentinels goes straight to dispatchToolClick.
     */
    private void ensureDetectedThen(final int buttonId) {
        final StatusManager manager = StatusManager.getInstance();
        ImageState imageState = manager.getImageStateInfo(manager.getImageId());
        if (imageState == null) {
            // The listener removes itself on the first init event and calls this method again with
            // the same button id, so later init events do not reopen the tool.
            manager.addImageStateListener(new StatusManager.ImageStateListener() {
                @Override
                public void onImageStateChanged(ImageStateChangedEvent event) {
                    if (event.getDirection() == ImageStateChangedEvent.ActionDirection.init) {
                        manager.removeImageStateListener(this);
                        ensureDetectedThen(buttonId);
                    }
                }
            });
        } else if (imageState.faceIndex == -1) {
            // face detection found no face
            if (buttonId == R.id.bottomToolBarSlimBtn) {
                // Slim works without a face, so it opens after the slide-out; every other tool
                // shows the warning instead.
                animatePanelSwitch(false, new Runnable() {
                    @Override
                    public void run() {
                        openSlimPanel();
                    }
                });
            } else {
                showNoFaceWarning();
            }
        } else if (imageState.faceIndex == -2) {
            // face detection has not run yet
            final long imageId = manager.getImageId();
            // A downloaded sample photo skips the scan: the face listener is cleared and the tool
            // is dispatched directly. A missing database record counts as not downloaded.
            final PhotoRecord r = DatabaseProvider.getImageDao().getRecord(imageId);
            final boolean sampleDownloaded = r != null ? SampleDownloader.isDownloaded(r) : false;

            if (sampleDownloaded) {
                manager.setFaceListener(null);
                dispatchToolClick(buttonId);
                return;
            }

            // A missing edit activity, page fragment, page view or host activity ends the click
            // here with no scan and no message.
            final Globals globals = Globals.getInstance();
            final DialogManager dialogManager = globals.getSharedHelper();
            final EditViewActivity editActivity = globals.getEditActivity();

            if (editActivity == null) {
                return;
            }

            final Fragment fragment = editActivity.getCurrentFragment();

            if (fragment == null) {
                return;
            }

            final ViewGroup viewGroup = (ViewGroup) fragment.getView();

            if (viewGroup == null) {
                return;
            }

            if (editActivity.isComparing) {
                editActivity.exitCompareMode();
            }

            final Activity activity = getActivity();

            if (activity == null) {
                return;
            }

            editActivity.findViewById(R.id.EditViewUpperFunctionPanel).setVisibility(View.INVISIBLE);
            // The timed message gets ten seconds, 10 × 1000 ms; dialogs are then disabled for the
            // scan and re-enabled in onComplete.
            dialogManager.showConfigurableTimedMessage(activity, null, DateUtils.SECOND_IN_MILLIS * 10, true, true, true);
            dialogManager.setDialogsDisabled(true);
            // onComplete reads faceIndex and faces from the imageState object fetched at the start
            // of this call. A non-empty face list applies the beautifier edit and opens the tool;
            // the face count and a detect event are recorded either way, and dialogs and the upper
            // panel are restored last.
            dialogManager.startFaceScan(activity, viewGroup, new DialogManager.Callback() {
                @Override
                public void onComplete() {
                    if (imageState.faceIndex == -1) {
                        if (buttonId == R.id.bottomToolBarSlimBtn) {
                            animatePanelSwitch(false, new Runnable() {
                                @Override
                                public void run() {
                                    openSlimPanel();
                                }
                            });
                        } else {
                            showNoFaceWarning();
                        }
                    }

                    if (imageState.faces == null || imageState.faces.isEmpty()) {
                        YCF_LobbyEvent.setFaceDetected(0);
                    } else {
                        YCF_LobbyEvent.setFaceDetected(imageState.faces.size());
                        applyBeautifierEdit();
                        dispatchToolClick(buttonId);
                    }
                    new YCF_LobbyEvent(YCF_LobbyEvent.Operation.DETECT).send();
                    dialogManager.setDialogsDisabled(false);
                    Globals.getInstance().getSharedHelper().dismissUnlessDisabled(getActivity());
                    editActivity.findViewById(R.id.EditViewUpperFunctionPanel).setVisibility(View.VISIBLE);
                }
            });
            // Detection success and failure both stop the scan; detectFaceInfo then starts
            // detection.
            manager.addFaceListener(new VenusHelper.FaceDetectListener() {
                @Override
                public void onFacesDetected(List<VenusHelper.FaceData> faces) {
                    dialogManager.stopFaceScan(true);
                }

                @Override
                public void onDetectFailed() {
                    dialogManager.stopFaceScan(true);
                }
            });
            manager.detectFaceInfo(null);
        } else {
            // dispatchToolClick opens the panel only after the slide-out, so with animation on,
            // currentBtn here still holds its value from before this click; more than one face
            // then triggers applyCropRect with -1 in four of its five arguments.
            dispatchToolClick(buttonId);
            if (currentBtn != BottomToolBarBtn.BTN_NONE) {
                if (imageState.faces.size() > 1) {
                    manager.applyCropRect(-1, 0, -1, -1, -1);
                }
            }
        }
    }

    /**
     * Static entry for callers holding an ImageState: a null state or a null or empty face list
     * does nothing.
     */
    public static void applyBeautifierEditIfNeeded(ImageState imageState) {
        if (imageState != null
                && imageState.faces != null
                && !imageState.faces.isEmpty()) {
            applyBeautifierEdit();
        }
    }

    /**
     * Starts a beautifier edit on the face at faceIndex using its rect, its features and the
     * smoothing of a default-built task info. faceIndex must be a valid index into the face list,
     * or get throws.
     */
    private static void applyBeautifierEdit() {
        final StatusManager manager = StatusManager.getInstance();
        final ImageState imageState = manager.getImageStateInfo(manager.getImageId());
        final VenusHelper.FaceData face = imageState.getFaces().get(imageState.faceIndex);
        BeautifierEditCenter.getInstance().startEdit(face.faceRect, face.faceFeatures, false, BeautifierTaskInfo.builder().build().getSmoothing());
    }

    /**
     * Slides the whole strip in (openPanel true) or out (false), then posts onComplete to the
     * strip's view so it runs on a later frame. The slide-out also shifts the strip left by its
     * own width at the end so it stays off-screen, and the slide-in resets that shift when it
     * starts. Each listener detaches itself in onAnimationEnd, so the shared animation objects
     * keep no callback.
     */
    private void animatePanelSwitch(final boolean openPanel, final Runnable onComplete) {
        if (openPanel) {
            slideFromBottomAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    toolBarView.setTranslationX(0);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    slideFromBottomAnim.setAnimationListener(null);
                    if (onComplete != null) {
                        toolBarView.post(onComplete);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            // Without animation the callback runs at once on the caller's stack and the
            // translation is left as it is.
            if (animated) {
                toolBarView.startAnimation(slideFromBottomAnim);
            } else {
                onComplete.run();
            }
        } else {
            slideToBottomAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    slideToBottomAnim.setAnimationListener(null);
                    if (onComplete != null) {
                        toolBarView.post(onComplete);
                    }
                    toolBarView.setTranslationX(-toolBarView.getWidth());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            if (animated) {
                toolBarView.startAnimation(slideToBottomAnim);
            } else {
                onComplete.run();
            }
        }
    }

    /**
     * Ignored while locked. Shows the row for the pressed mode button, resets currentBtn to
     * BTN_NONE and unlocks; an open panel is not closed.
     */
    private final View.OnClickListener beautifyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (StatusManager.getInstance().isAutoApply()) {
                currentBtn = BottomToolBarBtn.BTN_NONE;
                final int btnId = v.getId();
                if (btnId == R.id.bottomToolBarEditBtn) {
                    if (getFragmentManager() != null) {
                        TopToolBar topToolBar = (TopToolBar) getFragmentManager().findFragmentById(R.id.topToolBar);
                    }
                    showPhotoEditMode(true);
                } else if (btnId == R.id.bottomToolBarBeautifyBtn) {
                    if (getFragmentManager() != null) {
                        TopToolBar topToolBar = (TopToolBar) getFragmentManager().findFragmentById(R.id.topToolBar);
                    }
                    showBeautifyMode(true);
                }
                setInteractionLocked(false);
            }
        }
    };

    /**
     * Locks first; onBasicButtonClicked unlocks after showing the category row, so the lock spans
     * only the switch.
     */
    private final View.OnClickListener basicClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (StatusManager.getInstance().isAutoApply()) {
                setInteractionLocked(true);
                onBasicButtonClicked(v);
            }
        }
    };

    private final View.OnClickListener sceneClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scene opens as a separate activity carrying every extra of the current intent plus a
            // flag that marks the edit screen as its origin.
            new YCF_LobbyEvent(YCF_LobbyEvent.Operation.SCENE).send();

            final Intent intent = new Intent(getActivity(), SceneActivity.class);

            intent.putExtra("EXTRA_KEY_INTENT_FROM_EDIT", true);
            intent.putExtras(getActivity().getIntent());
            BottomToolBar.this.startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    private final View.OnClickListener collageClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Collage starts from a selection holding only the current image, with the pending
            // flag cleared; the picker State and back target are passed as given.
            StatusManager.getInstance().setImageIds(Collections.singletonList(StatusManager.getInstance().getImageId()), null);
            Globals.getInstance().setPendingFlag(false);

            final Intent intent = new Intent(getActivity(), LibraryPickerActivity.class);
            final LibraryPickerActivity.State state = new LibraryPickerActivity.State(1, 6, ViewName.collageView);

            intent.putExtra("LibraryPickerActivity_STATE", state);
            intent.putExtra("BaseActivity_BACK_TARGET", ViewName.editCollageView);
            BottomToolBar.this.startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * The close buttons on the three category rows hide the visible row with the slide-down
     * animation.
     */
    private final View.OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hidePanelButtons(true);
        }
    };

    /**
     * Ignored while locked or for a null view. Locks, slides the strip out and, once hidden, opens
     * the panel for the clicked id; nothing in this listener unlocks again.
     */
    private final View.OnClickListener effectClickListener = new OnClickListener() {
        @Override
        public void onClick(final View clicked) {
            if (!StatusManager.getInstance().isAutoApply() || clicked == null) {
                return;
            }
            setInteractionLocked(true);
            animatePanelSwitch(false, new Runnable() {
                @Override
                public void run() {
                    final int btnId = clicked.getId();
                    if (btnId == R.id.bottomToolBarEditEffectBtn) {
                        currentBtn = BottomToolBarBtn.BTN_EDIT_EFFECT;
                        openEffectPanel();
                    } else if (btnId == R.id.bottomToolBarBeautifyEffectBtn) {
                        currentBtn = BottomToolBarBtn.BTN_BEAUTIFY_EFFECT;
                        openEffectPanel();
                    } else if (btnId == R.id.bottomToolBarFrameBtn) {
                        new YCF_LobbyEvent(YCF_LobbyEvent.Operation.FRAMES).send();
                        openFramePanel();
                    } else if (btnId == R.id.bottomToolBarTextBubbleBtn) {
                        new YCF_LobbyEvent(YCF_LobbyEvent.Operation.TEXT).send();
                        openTextBubblePanel();
                    } else if (btnId == R.id.bottomToolBarLensFlareBtn) {
                        openLensFlarePanel();
                    } else if (btnId == R.id.bottomToolBarLightLeakBtn) {
                        new YCF_LobbyEvent(YCF_LobbyEvent.Operation.LIGHT_LEAK).send();
                        openLightLeakPanel();
                    } else if (btnId == R.id.bottomToolBarGrungeBtn) {
                        new YCF_LobbyEvent(YCF_LobbyEvent.Operation.GRUNGE).send();
                        openGrungePanel();
                    } else if (btnId == R.id.bottomToolBarScratchBtn) {
                        new YCF_LobbyEvent(YCF_LobbyEvent.Operation.SCRATCH).send();
                        openScratchPanel();
                    } else if (btnId == R.id.bottomToolBarBlurBtn) {
                        openBlurPanel();
                    } else if (btnId == R.id.bottomToolBarCutoutBtn) {
                        openCutoutPanel();
                    } else if (btnId == R.id.bottomToolBarWBBtn) {
                        openWBPanel();
                    } else if (btnId == R.id.bottomToolBarToneBtn) {
                        openTonePanel();
                    } else if (btnId == R.id.bottomToolBarSTBtn) {
                        openStPanel();
                    } else if (btnId == R.id.bottomToolBarHDRBtn) {
                        openHDRPanel();
                    } else if (btnId == R.id.bottomToolBarVignetteBtn) {
                        openVignettePanel();
                    } else if (btnId == R.id.bottomToolBarBrushBtn) {
                        openBrushPanel();
                    } else if (btnId == R.id.bottomToolBarMagicBrushBtn) {
                        openMagicBrushPanel();
                    } else if (btnId == R.id.bottomToolBarTallerBtn) {
                        // Taller opens the spring panel; removal may first ask for confirmation.
                        onTallerClicked();
                    } else if (btnId == R.id.bottomToolBarRemovalBtn) {
                        onRemovalClicked();
                    } else if (btnId == R.id.bottomToolBarCropBtn) {
                        openCropPanel();
                    } else if (btnId == R.id.bottomToolBarRotateBtn) {
                        openRotatePanel();
                    } else if (btnId == R.id.bottomToolBarAutoToneBtn) {
                        openAutoTonePanel();
                    }
                }
            });
        }
    };

    /**
     * Face tools go through ensureDetectedThen, which opens the panel only once face data is
     * known; nothing is locked before that call.
     */
    private final View.OnClickListener basicPanelClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (StatusManager.getInstance().isAutoApply()) {
                ensureDetectedThen(v.getId());
            }
        }
    };

    /**
     * Cancels the toast that showToast scheduled for a timed cancel.
     */
    private final Runnable hideToastRunnable = new Runnable() {
        @Override
        public void run() {
            cancelToast();
        }
    };

    // hides the tool bar once the next layout pass has happened
    public View.OnLayoutChangeListener hideOnLayoutListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removed before posting so it fires once; posting waits until the layout pass
            // finishes before hiding.
            v.removeOnLayoutChangeListener(this);
            v.post(new Runnable() {
                @Override
                public void run() {
                    setRegionHidden(true);
                }
            });
        }
    };

    /**
     * Only the three category buttons reach here; each shows its row and unlocks, and any other id
     * would keep the lock set by basicClickListener.
     */
    private void onBasicButtonClicked(View button) {
        final int viewId = button.getId();

        if (viewId == R.id.bottomToolBarBasicEditBtn) {
            openBasicEdit();
            setInteractionLocked(false);
        } else if (viewId == R.id.bottomToolBarBasicOverlayBtn) {
            openBasicOverlay();
            setInteractionLocked(false);
        } else if (viewId == R.id.bottomToolBarBasicAdjustBtn) {
            openBasicAdjust();
            setInteractionLocked(false);
        }

    }

    private void openBasicEdit() {
        switchBasicMode(BottomToolBarBtn.BTN_BASIC_EDIT);
    }

    private void openBasicOverlay() {
        switchBasicMode(BottomToolBarBtn.BTN_BASIC_OVERLAY);
    }

    private void openBasicAdjust() {
        switchBasicMode(BottomToolBarBtn.BTN_BASIC_ADJUST);
    }

    /**
     * Opens the removal panel with the fragment's default brush size as the content height. The
     * order matches the other panels: record the category, switch StatusManager's panel, set the
     * page, place the fragment, then attachTo. It keeps the strip visible and closes the shared
     * dialog, which is open when arriving from the removal warning.
     */
    private void openRemovalPanel() {
        currentBtn = BottomToolBarBtn.BTN_REMOVAL;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_REMOVAL);
        final RemovalFragment removalFragment = new RemovalFragment();
        final int size = removalFragment.getDefaultBrushSize();
        showEditPage(EditViewActivity.PageID.singleView, size);
        showPanelFragment(removalFragment);
        removalFragment.attachTo(BottomToolBar.this);
        Globals.getInstance().getSharedHelper().closeDialog(getActivity());
    }

    /**
     * When isPhotoQuality is true for the current image, a confirmation dialog comes first;
     * otherwise the panel opens directly.
     */
    private void onRemovalClicked() {
        final long imageId = StatusManager.getInstance().getImageId();
        if (StatusManager.getInstance().isPhotoQuality(imageId)) {
            showRemovalWarning();
        } else {
            openRemovalPanel();
        }
    }

    /**
     * Builds the shared message dialog with an icon, the size warning text and OK and Cancel. OK
     * closes it and opens the panel; Cancel unlocks, since effectClickListener locked before this
     * dialog appeared.
     */
    private void showRemovalWarning() {
        Globals.getInstance().getSharedHelper().dismissCurrent(getActivity());
        Globals.getInstance().getSharedHelper().showMessageDialog(getActivity());
        Globals.getInstance().getSharedHelper().setMessageImage(MessageDialogFragment.IconHolder.icon, getString(R.string.Removal_Reduce_Szie_Warning));
        final MessageDialogFragment.MessageDialogParams params = new MessageDialogFragment.MessageDialogParams(true, true, true, true, getString(R.string.dialog_Ok), getString(R.string.dialog_Cancel));
        Globals.getInstance().getSharedHelper().setButtonConfig(params);
        Globals.getInstance().getSharedHelper().setPositiveListener(new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onPositiveClick() {
                Log.debug("BC_LOG", "Removal Message Dialog button 1 click");
                Globals.getInstance().getSharedHelper().closeDialog(getActivity());
                openRemovalPanel();
            }

            @Override
            public void onNegativeClick() {
                Log.debug("BC_LOG", "Removal Message Dialog button 2 click");
                setInteractionLocked(false);
                Globals.getInstance().getSharedHelper().closeDialog(getActivity());
            }
        });
    }

    private void onTallerClicked() {
        openSpringPanel();
    }

    /**
     * Face panels keep the strip visible, record BTN_BEAUTIFY and use the fragment's own height as
     * the content height.
     */
    private void openRedEyePanel() {
        currentBtn = BottomToolBarBtn.BTN_BEAUTIFY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_RED_EYE);
        final RedEyeRemovalFragment redEyeFragment = new RedEyeRemovalFragment();
        final int size = redEyeFragment.getPanelHeight();
        showEditPage(EditViewActivity.PageID.singleView, size);
        showPanelFragment(redEyeFragment);
        redEyeFragment.attachTo(BottomToolBar.this);
    }

    private void openFaceReshapePanel() {
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_FACE_RESHAPE);
        currentBtn = BottomToolBarBtn.BTN_BEAUTIFY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_FACE_RESHAPE);
        final FaceReshapePanel faceReshapePanel = new FaceReshapePanel();

        // Mode and Intensity extras are used once: read into the panel, then removed, so the next
        // opening gets a null mode and intensity -1.
        if (getActivity() != null && getActivity().getIntent() != null) {
            final Intent intent = getActivity().getIntent();
            faceReshapePanel.setModeAndIntensity((FaceReshapePanel.Mode) intent.getSerializableExtra("Mode"), intent.getIntExtra("Intensity", -1));
            intent.removeExtra("Mode");
            intent.removeExtra("Intensity");
        }

        final int size = faceReshapePanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.singleView, size);
        showPanelFragment(faceReshapePanel);
        faceReshapePanel.attachTo(BottomToolBar.this);
    }

    private void openSlimPanel() {
        currentBtn = BottomToolBarBtn.BTN_BEAUTIFY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_SLIM);
        final SlimReshapePanel slimReshapePanel = new SlimReshapePanel();
        final int size = slimReshapePanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.singleView, size);
        showPanelFragment(slimReshapePanel);
        slimReshapePanel.attachTo(BottomToolBar.this);
    }

    private void openPimplePanel() {
        currentBtn = BottomToolBarBtn.BTN_BEAUTIFY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_PIMPLE);
        final PimpleRemovalPanel pimpleRemovalPanel = new PimpleRemovalPanel();
        final int size = pimpleRemovalPanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.singleView, size);
        showPanelFragment(pimpleRemovalPanel);
        pimpleRemovalPanel.attachTo(BottomToolBar.this);
    }

    private void openBestFacePanel() {
        currentBtn = BottomToolBarBtn.BTN_BEAUTIFY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_BEST_FACE);
        final BestFacePanel bestFacePanel = new BestFacePanel();
        // Best face sizes its page by menu height rather than panel height.
        final int size = bestFacePanel.getMenuHeight();
        showEditPage(EditViewActivity.PageID.singleView, size);
        showPanelFragment(bestFacePanel);
        bestFacePanel.attachTo(BottomToolBar.this);
    }

    /**
     * Spring uses its own page, hides the strip and records BTN_EDIT_EFFECT as the category.
     */
    private void openSpringPanel() {
        currentBtn = BottomToolBarBtn.BTN_EDIT_EFFECT;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_SPRING);
        final SpringEffectFragment springEffectFragment = new SpringEffectFragment();
        final int size = springEffectFragment.getPanelHeight();
        showEditPage(EditViewActivity.PageID.springView, size);
        showPanelFragment(springEffectFragment);
        setRegionHidden(true);
        springEffectFragment.attachTo(BottomToolBar.this);
    }

    /**
     * Intensity comes from the launching intent, -1 when absent; unlike face reshape, the extra is
     * left in place, so later openings see it too.
     */
    private void openGeneralBeautifierPanel(int id) {
        currentBtn = BottomToolBarBtn.BTN_BEAUTIFY;
        int intensity = -1;
        if (getActivity() != null && getActivity().getIntent() != null) {
            intensity = getActivity().getIntent().getIntExtra("Intensity", -1);
        }
        final GeneralBeautifierPanel panel = GeneralBeautifierPanel.newInstance(id, intensity);
        final int size = panel.getPanelHeight();

        showEditPage(EditViewActivity.PageID.singleView, size);
        showPanelFragment(panel);
        panel.attachTo(BottomToolBar.this);
    }

    /**
     * Hands the exported file to the edit activity ShareActionProvider reports. If none is
     * reported, the promotion dialog is shown instead, with a request type matching the button:
     * teeth whitener, makeup, or none for any other.
     */
    private void shareImage(Uri imageUri, BottomToolBarBtn btn) {
        final ActivityInfo editActivityInfo = ShareActionProvider.getEditActivityInfo();

        if (editActivityInfo == null) {
            if (promoteDialog == null) {
                promoteDialog = new PromoteYMKDialog();
                promoteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
            }
            PromoteYMKDialog.RequestType requestType = PromoteYMKDialog.RequestType.none;

            if (btn == BottomToolBarBtn.BTN_TEETH_WHITENER) {
                requestType = PromoteYMKDialog.RequestType.teeth_whitener;
            } else if (btn == BottomToolBarBtn.BTN_MAKEUP) {
                requestType = PromoteYMKDialog.RequestType.makeup;
            }

            promoteDialog.setRequestType(requestType);
            // Shown through DialogManager on this fragment's manager under the tag
            // PromoteYMKDialog.
            DialogManager.showDialogFragment(getFragmentManager(), promoteDialog, "PromoteYMKDialog");
        } else {
            final String packageName = editActivityInfo.packageName;
            final String name = editActivityInfo.name;
            // Explicit class name plus ACTION_SEND with the file in EXTRA_STREAM; the teeth button
            // adds a FEATURE extra.
            final Intent shareIntent = new Intent();
            shareIntent.setType("image/*");
            shareIntent.setClassName(packageName, name);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra("INTENT_FROM_YCP_EDIT", true);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            if (btn == BottomToolBarBtn.BTN_TEETH_WHITENER) {
                shareIntent.putExtra("FEATURE", "TEETH_WHITENER");
            }
            startActivity(shareIntent);
        }
    }

    /**
     * Category values hide the visible row without animation before the new one slides in;
     * BTN_NONE slides the row away and closes any panel. Other values do nothing.
     */
    private void switchBasicMode(BottomToolBarBtn mode) {
        switch (mode) {
            case BTN_BASIC_EDIT:
                hidePanelButtons(false);
                showBasicEditPanel();
                break;
            case BTN_BASIC_OVERLAY:
                hidePanelButtons(false);
                showBasicOverlayPanel();
                break;
            case BTN_BASIC_ADJUST:
                hidePanelButtons(false);
                showBasicAdjustPanel();
                break;
            case BTN_NONE:
                hidePanelButtons(true);
                hidePanel();
                break;
        }
    }

    /**
     * Does nothing when the fragment is detached or the top bar fragment is absent.
     */
    private void sendTopToolBarState(boolean inEditMode, String title) {
        TopToolBar topToolBar = null;
        if (getFragmentManager() != null) {
            topToolBar = (TopToolBar) getFragmentManager().findFragmentById(R.id.topToolBar);
        }
        if (topToolBar != null) {
            TopToolBar.ToolbarState state = new TopToolBar.ToolbarState();
            state.inEditMode = inEditMode;
            state.title = title;
            topToolBar.applyState(state);
        }
    }

    private void slideInPanelRegion() {
        subPanelContainer.startAnimation(subPanelSlideFromBottomAnim);
    }

    /**
     * Each show method records the category and makes its row visible before the shared container
     * slides up.
     */
    private void showBasicEditPanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_EDIT;
        basicEditPanel.setVisibility(View.VISIBLE);
        slideInPanelRegion();
    }

    private void showBasicOverlayPanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_OVERLAY;
        overlayFuncPanel.setVisibility(View.VISIBLE);
        slideInPanelRegion();
    }

    private void showBasicAdjustPanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_ADJUST;
        adjustFuncPanel.setVisibility(View.VISIBLE);
        slideInPanelRegion();
    }

    /**
     * Crop, rotate and auto tone each use their own page and hide the whole strip while open; the
     * panel is placed before the strip is hidden and attached last.
     */
    private void openCropPanel() {
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_CROP);
        final CropPanel cropPanel = new CropPanel();
        final int size = cropPanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.cropRotateView, size);
        showPanelFragment(cropPanel);
        setRegionHidden(true);
        cropPanel.attachTo(BottomToolBar.this);
    }

    private void openRotatePanel() {
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_FLIP_ROTATE);
        final FlipRotateFragment flipRotate = new FlipRotateFragment();

        final int size = flipRotate.getPanelHeight();
        showEditPage(EditViewActivity.PageID.flipRotateView, size);
        showPanelFragment(flipRotate);
        setRegionHidden(true);
        flipRotate.attachTo(BottomToolBar.this);
    }

    private void openAutoTonePanel() {
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_AUTO_TONE);
        final AutoToneFragment autoTone = new AutoToneFragment();
        final int size = autoTone.getPanelHeight();
        showEditPage(EditViewActivity.PageID.autoToneView, size);
        showPanelFragment(autoTone);
        setRegionHidden(true);
        autoTone.attachTo(BottomToolBar.this);
    }

    /**
     * Leaves currentBtn as the caller set it, BTN_EDIT_EFFECT or BTN_BEAUTIFY_EFFECT.
     */
    private void openEffectPanel() {
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_EFFECT);
        final Effect effectFragment = new Effect();
        final int size = effectFragment.getPanelHeight();
        showEditPage(EditViewActivity.PageID.presetView, size);
        showPanelFragment(effectFragment);
        setRegionHidden(true);
        effectFragment.attachTo(BottomToolBar.this);
    }

    private void openFramePanel() {
        currentBtn = BottomToolBarBtn.BTN_FRAME;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_FRAME);
        final FramePanel frameFragment = new FramePanel();
        final int size = frameFragment.getPanelHeight();
        showEditPage(EditViewActivity.PageID.frameView, size);
        showPanelFragment(frameFragment);
        setRegionHidden(true);
        frameFragment.attachTo(BottomToolBar.this);
    }

    private void openTextBubblePanel() {
        currentBtn = BottomToolBarBtn.BTN_TEXT_BUBBLE;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_TEXT_BUBBLE);
        final TextBubblePanel textBubblePanel = new TextBubblePanel();
        final int size = textBubblePanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.textBubbleView, size);
        // The page fragment is read after showEditPage and linked as the preview only when it is a
        // TextBubblePreviewFragment; the cast requires an EditViewActivity host.
        final Fragment currentFragment = ((EditViewActivity) getActivity()).getCurrentFragment();

        if (currentFragment instanceof TextBubblePreviewFragment) {
            final TextBubblePreviewFragment previewFragment = (TextBubblePreviewFragment) currentFragment;
            textBubblePanel.setPreviewFragment(previewFragment);
        }

        showPanelFragment(textBubblePanel);
        setRegionHidden(true);
        textBubblePanel.attachTo(BottomToolBar.this);
    }

    private void openLookPanel() {
        currentBtn = BottomToolBarBtn.BTN_LOOK;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_LOOK);
        final LookPanelFragment lookPanelFragment = new LookPanelFragment();
        final int size = lookPanelFragment.getPanelHeight();
        showEditPage(EditViewActivity.PageID.animalView, size);
        showPanelFragment(lookPanelFragment);
        setRegionHidden(true);
        lookPanelFragment.attachTo(BottomToolBar.this);
    }

    /**
     * Overlay panels tell OverlaysCtrl which overlay kind is active before the fragment is built;
     * light leak, grunge and scratch share OverlaysPanel and differ only in that setting and their
     * page.
     */
    private void openLensFlarePanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_OVERLAY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_LENS_FLARE);
        OverlaysCtrl.getInstance().setPanel(StatusManager.Panel.PANEL_LENS_FLARE);
        final LensFlarePanel lensFlarePreview = new LensFlarePanel();
        final int size = lensFlarePreview.getPanelHeight();
        showEditPage(EditViewActivity.PageID.lensFlareView, size);
        showPanelFragment(lensFlarePreview);
        setRegionHidden(true);
        lensFlarePreview.attachTo(BottomToolBar.this);
    }

    private void openLightLeakPanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_OVERLAY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_LIGHT_LEAK);
        OverlaysCtrl.getInstance().setPanel(StatusManager.Panel.PANEL_LIGHT_LEAK);

        final OverlaysPanel panel = new OverlaysPanel();
        final int size = panel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.lightLeakView, size);
        showPanelFragment(panel);
        setRegionHidden(true);
        panel.attachTo(BottomToolBar.this);
    }

    private void openGrungePanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_OVERLAY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_GRUNGE);
        OverlaysCtrl.getInstance().setPanel(StatusManager.Panel.PANEL_GRUNGE);

        final OverlaysPanel panel = new OverlaysPanel();
        final int size = panel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.grungeView, size);
        showPanelFragment(panel);
        setRegionHidden(true);
        panel.attachTo(BottomToolBar.this);
    }

    private void openScratchPanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_OVERLAY;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_SCRATCH);
        OverlaysCtrl.getInstance().setPanel(StatusManager.Panel.PANEL_SCRATCH);

        final OverlaysPanel panel = new OverlaysPanel();
        final int size = panel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.scratchView, size);
        showPanelFragment(panel);
        setRegionHidden(true);
        panel.attachTo(BottomToolBar.this);
    }

    private void openBlurPanel() {
        currentBtn = BottomToolBarBtn.BTN_BLUR;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_BLUR);
        final BlurPanel blurPanel = new BlurPanel();
        final int size = blurPanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.blurView, size);
        showPanelFragment(blurPanel);
        setRegionHidden(true);
        blurPanel.attachTo(BottomToolBar.this);
    }

    /**
     * The stroke engine is released and initialised again with the current image's buffer before
     * the page opens; the content height passed is 0.
     */
    private void openCutoutPanel() {
        currentBtn = BottomToolBarBtn.BTN_CUTOUT;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_CUTOUT);
        // The cutout page reads its mask from the stroke engine, set up for the current photo as the cutout crop step does.
        final long imageId = StatusManager.getInstance().getImageId();
        StrokeEngine.getInstance().release();
        StrokeEngine.getInstance().init(imageId, ViewEngine.getInstance().getImageBuffer(imageId));
        showEditPage(EditViewActivity.PageID.cutoutView, 0);
        final CutoutPanelFragment cutoutFragment = new CutoutPanelFragment();
        showPanelFragment(cutoutFragment);
        setRegionHidden(true);
        cutoutFragment.attachTo(BottomToolBar.this);
    }

    /**
     * Adjust panels record BTN_BASIC_ADJUST, open their own page and hide the strip while open.
     */
    private void openWBPanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_ADJUST;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_WB);
        final WBPanel wbPanel = new WBPanel();
        final int size = wbPanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.wbView, size);
        showPanelFragment(wbPanel);
        setRegionHidden(true);
        wbPanel.attachTo(BottomToolBar.this);
    }

    private void openTonePanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_ADJUST;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_TONE);
        final TonePanel tonePanel = new TonePanel();
        final int size = tonePanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.toneView, size);
        showPanelFragment(tonePanel);
        setRegionHidden(true);
        tonePanel.attachTo(BottomToolBar.this);
    }

    private void openStPanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_ADJUST;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_ST);
        final SaturationPanel saturationPanel = new SaturationPanel();
        final int size = saturationPanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.stView, size);
        showPanelFragment(saturationPanel);
        setRegionHidden(true);
        saturationPanel.attachTo(BottomToolBar.this);
    }

    private void openHDRPanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_ADJUST;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_HDR);
        final HDRPanel hdrPanel = new HDRPanel();
        final int size = hdrPanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.hdrView, size);
        showPanelFragment(hdrPanel);
        setRegionHidden(true);
        hdrPanel.attachTo(BottomToolBar.this);
    }

    private void openVignettePanel() {
        currentBtn = BottomToolBarBtn.BTN_BASIC_ADJUST;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_VIGNETTE);
        final VignettePanel vignettePanel = new VignettePanel();
        final int size = vignettePanel.getPanelHeight();
        showEditPage(EditViewActivity.PageID.vignetteView, size);
        showPanelFragment(vignettePanel);
        setRegionHidden(true);
        vignettePanel.attachTo(BottomToolBar.this);
    }

    private void openBrushPanel() {
    }

    private void openMagicBrushPanel() {
    }

    /**
     * Resets to BTN_NONE and PANEL_NONE, returns the activity to the single view page, then
     * removes the panel fragment.
     */
    private void hidePanel() {
        currentBtn = BottomToolBarBtn.BTN_NONE;
        StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_NONE);
        final Activity activity = getActivity();
        if (activity instanceof EditViewActivity) {
            final EditViewActivity editviewactivity = (EditViewActivity) activity;
            editviewactivity.showSingleViewPage();
        }
        removePanelFragment();
    }

    /**
     * Empties the panel region's views, then removes the tracked fragment; commitAllowingStateLoss
     * lets this run even after the activity has saved its state. A detached fragment skips both
     * steps.
     */
    private void removePanelFragment() {
        final Activity activity = getActivity();
        if (activity != null) {
            final FrameLayout container = (FrameLayout) activity.findViewById(R.id.bottomPanelRegion);
            container.removeAllViews();
            if (currentPanelFragment != null) {
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                ft.remove(currentPanelFragment);
                ft.commitAllowingStateLoss();
                currentPanelFragment = null;
            }
        }
    }

    /**
     * Requires an EditViewActivity host; the content height is passed through unchanged.
     */
    private void showEditPage(EditViewActivity.PageID targetPage, int contentHeight) {
        final EditViewActivity editviewactivity = (EditViewActivity) this.getActivity();
        editviewactivity.setCurrentPage(targetPage, contentHeight);
    }

    /**
     * Hides the first visible of the three category rows, so one row per call. With animation, the
     * hide is posted after the slide-down ends and the listener detaches itself.
     */
    private void hidePanelButtons(final boolean withAnim) {
        if (withAnim) {
            subPanelSlideToBottomAnim.setAnimationListener(new ViewAnimationUtils.EmptyAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (basicEditPanel.getVisibility() == View.VISIBLE) {
                                basicEditPanel.setVisibility(View.GONE);
                            } else if (overlayFuncPanel.getVisibility() == View.VISIBLE) {
                                overlayFuncPanel.setVisibility(View.GONE);
                            } else if (adjustFuncPanel.getVisibility() == View.VISIBLE) {
                                adjustFuncPanel.setVisibility(View.GONE);
                            }
                        }
                    });
                    subPanelSlideToBottomAnim.setAnimationListener(null);
                }
            });
            subPanelContainer.startAnimation(subPanelSlideToBottomAnim);
        } else {
            if (basicEditPanel.getVisibility() == View.VISIBLE) {
                basicEditPanel.setVisibility(View.GONE);
            } else if (overlayFuncPanel.getVisibility() == View.VISIBLE) {
                overlayFuncPanel.setVisibility(View.GONE);
            } else if (adjustFuncPanel.getVisibility() == View.VISIBLE) {
                adjustFuncPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only after applyVisibility cleared a panel: the first panel change afterwards enables
     * panels again and slides the strip in with no callback.
     */
    @Override
    public void onPanelChanged(StatusManager.Panel newPanel) {
        if (!panelEnabled) {
            panelEnabled = true;
            animatePanelSwitch(true, null);
        }
    }

    @Override
    public void onImageIdChanged(Long newImageId) {
        // do nothing
    }

    /**
     * Only for an EditViewActivity host: records the fragment, replaces whatever is in the panel
     * region and registers it as the activity's child fragment. An animator id of 0 means no enter
     * animation.
     */
    private void showPanelFragment(final Fragment fragment) {
        final Activity activity = getActivity();
        if (activity instanceof EditViewActivity) {
            currentPanelFragment = fragment;
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            final int animation = animated ? R.animator.panel_slide_in_top : 0;
            ft.setCustomAnimations(animation, 0);
            ft.replace(panelRegionId, fragment);
            ft.commitAllowingStateLoss();
            ((EditViewActivity) activity).setChildFragment(currentPanelFragment);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the strip also gives up its layout space.
     */
    private void setRegionHidden(final boolean hidden) {
        final int visibility = hidden ? View.GONE : View.VISIBLE;
        toolBarView.setVisibility(visibility);
    }

    /**
     * Request from panels to show or hide the strip; applyVisibility reads visible and clearPanel.
     */
    public static class VisibilityRequest {
        public boolean visible = true;
        public boolean skipAnimation;
        public boolean clearPanel;
        public boolean forceHide;
        public boolean disablePanels;
        // Set by the panels for the sub-menu, slider, back button and the five tool items;
        // applyVisibility does not read them.
        public boolean subMenuVisible;
        public boolean sliderVisible;
        public boolean backVisible;
        public boolean firstItemVisible;
        public boolean secondItemVisible;
        public boolean thirdItemVisible;
        public boolean fourthItemVisible;
        public boolean fifthItemVisible;
    }

    /**
     * Two steps: clearing the panel happens at once, turning panelEnabled off and showing the
     * single view page; fragment removal, the visibility change and the BTN_NONE reset are posted
     * to the handler for a later message. A null request does nothing.
     */
    public void applyVisibility(final VisibilityRequest request) {
        if (request != null) {
            if (request.clearPanel) {
                panelEnabled = false;
                StatusManager.getInstance().switchPanel(StatusManager.Panel.PANEL_NONE);
                final Activity activity = getActivity();
                if (activity != null && activity instanceof EditViewActivity) {
                    ((EditViewActivity) activity).showSingleViewPage();
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (request.clearPanel) {
                        removePanelFragment();
                    }
                    // visible true shows the strip; false takes it out of layout.
                    toolBarView.setVisibility(visibilityOf(request.visible));
                    currentBtn = BottomToolBarBtn.BTN_NONE;
                }
            });
        }
    }

    private static int visibilityOf(final boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Categories stored in currentBtn; makeup and teeth whitener also pick the promotion type and
     * FEATURE extra in shareImage.
     */
    public enum BottomToolBarBtn {
        BTN_NONE,
        BTN_BASIC_EDIT,
        BTN_EDIT_EFFECT,
        BTN_FRAME,
        BTN_TEXT_BUBBLE,
        BTN_BASIC_OVERLAY,
        BTN_BASIC_ADJUST,
        BTN_BLUR,
        BTN_CUTOUT,
        BTN_REMOVAL,
        BTN_BRUSH,
        BTN_MAGIC_BRUSH,
        BTN_BEAUTIFY,
        BTN_BEAUTIFY_EFFECT,
        BTN_SPRING,
        BTN_COLLAGE,
        BTN_TEETH_WHITENER,
        BTN_MAKEUP,
        BTN_LOOK,
    }

    /**
     * Entry mode of the strip, stored in intents by enum name under EXTRA_KEY_ENTRY_POINT.
     */
    public enum BottomMode {
        PHOTO_EDIT {
            // toString gives a lowercase label that putMode does not use; the extra holds name().
            @Override
            public String toString() {
                return "photo_edit";
            }

            @Override
            public int getTitleRes() {
                return R.string.bottomToolBar_edit;
            }

            @Override
            public void applyTo(Intent intent) {
                putMode(intent, this);
            }
        },
        FACE_BEAUTIFY {
            @Override
            public String toString() {
                return "face_beautify";
            }

            @Override
            public int getTitleRes() {
                return R.string.bottomToolBar_beautify;
            }

            @Override
            public void applyTo(Intent intent) {
                putMode(intent, this);
            }
        };

        public abstract int getTitleRes();

        public abstract void applyTo(Intent intent);

        /**
         * A missing extra means PHOTO_EDIT. The string is parsed with valueOf, so it must be an
         * exact constant name: FACE_BEAUTIFY parses, while face_beautify throws
         * IllegalArgumentException.
         */
        public static BottomMode fromIntent(Intent intent) {
            final String mode = intent.getStringExtra("EXTRA_KEY_ENTRY_POINT");
            return mode == null ? PHOTO_EDIT : BottomMode.valueOf(mode);
        }

        public static void putMode(Intent intent, BottomMode mode) {
            intent.putExtra("EXTRA_KEY_ENTRY_POINT", mode.name());
        }
    }

    @Override
    public void onPause() {
        // Remembers the active panel so applyDownloadedTemplate can set it again.
        super.onPause();
        savedPanel = StatusManager.getInstance().getPanel();
    }

    @Override
    public void onBusyChanged(boolean isBusy) {
        // Busy state from StatusManager toggles clickability, but setButtonsClickable still keeps
        // buttons off while auto-apply is off.
        if (isBusy) {
            setButtonsClickable(false);
        } else {
            setButtonsClickable(true);
        }
    }

    /**
     * Auto-apply is switched before the buttons, because setButtonsClickable reads that flag. busy
     * is boxed, so a null argument throws NullPointerException on unboxing.
     */
    public void setInteractionLocked(Boolean busy) {
        StatusManager.getInstance().setAutoApply(!busy);
        setButtonsClickable(!busy);
    }

    /**
     * Buttons become clickable only when enabled and auto-apply are both true; either one false
     * disables the whole list. Views not listed, such as auto tone, the overlay and adjust tools
     * and the makeup buttons, keep their state.
     */
    private void setButtonsClickable(boolean enabled) {
        final boolean autoApply = StatusManager.getInstance().isAutoApply();
        if (autoApply && enabled) {
            enableClick(basicEditBtn);
            enableClick(basicOverlayBtn);
            enableClick(basicAdjustBtn);
            enableClick(beautifyBtn);
            enableClick(tallerBtn);
            enableClick(removalBtn);
            enableClick(editEffectBtn);
            enableClick(beautifyEffectBtn);
            enableClick(frameBtn);
            enableClick(sceneBtn);
            enableClick(textBubbleBtn);
            enableClick(lookBtn);
            enableClick(cropBtn);
            enableClick(rotateBtn);
            enableClick(skinSmoothenBtn);
            enableClick(skinWhitenBtn);
            enableClick(faceReshapeBtn);
            enableClick(pimpleBtn);
            enableClick(complexionBtn);
            enableClick(oilRemovalBtn);
            enableClick(enlargeEyeBtn);
            enableClick(sparkleEyeBtn);
            enableClick(eyeBagBtn);
            enableClick(eyelidBtn);
            enableClick(redEyeBtn);
            enableClick(contourFaceBtn);
            enableClick(contourNoseBtn);
            enableClick(smileBtn);
            enableClick(slimBtn);
        } else {
            disableClick(basicEditBtn);
            disableClick(basicOverlayBtn);
            disableClick(basicAdjustBtn);
            disableClick(beautifyBtn);
            disableClick(tallerBtn);
            disableClick(removalBtn);
            disableClick(editEffectBtn);
            disableClick(beautifyEffectBtn);
            disableClick(frameBtn);
            disableClick(sceneBtn);
            disableClick(textBubbleBtn);
            disableClick(lookBtn);
            disableClick(cropBtn);
            disableClick(rotateBtn);
            disableClick(skinSmoothenBtn);
            disableClick(skinWhitenBtn);
            disableClick(faceReshapeBtn);
            disableClick(pimpleBtn);
            disableClick(complexionBtn);
            disableClick(oilRemovalBtn);
            disableClick(enlargeEyeBtn);
            disableClick(sparkleEyeBtn);
            disableClick(eyeBagBtn);
            disableClick(eyelidBtn);
            disableClick(redEyeBtn);
            disableClick(contourFaceBtn);
            disableClick(contourNoseBtn);
            disableClick(smileBtn);
            disableClick(slimBtn);
        }
    }

    private void enableClick(View view) {
        if (view != null) {
            view.setClickable(true);
        }
    }

    private void disableClick(View view) {
        if (view != null) {
            // Clears the pressed state too, so a button held down when the lock starts does not
            // stay highlighted.
            if (view.isPressed()) {
                view.setPressed(false);
            }
            view.setClickable(false);
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Always a short toast, replacing any one shown; longToast centres it and schedules
     * hideToastRunnable to cancel it after 300 ms.
     */
    private void showToast(final int resId, boolean longToast) {
        cancelToast();
        toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        if (longToast) {
            toast.setGravity(Gravity.CENTER, 0, 0);
            handler.postDelayed(hideToastRunnable, 300);
        }
        toast.show();
    }

    /**
     * Needs an attached fragment, since getResources throws otherwise.
     */
    public String getModeTitle() {
        return getResources().getString(bottomMode.getTitleRes());
    }

    public BottomMode getBottomMode() {
        return bottomMode;
    }

    /**
     * Goes through the best face button's listener, so it follows the same face-detection path as
     * a tap.
     */
    public void clickBeautifyButton() {
        bestFaceBtn.performClick();
    }

    /**
     * Waits until the edit label, the beautify label and the indicator each have a width,
     * re-running itself from a one-shot layout listener. It then scales the indicator from its
     * left edge to the wider label's width and centres it under the chosen label's parent.
     */
    private void animateSelectorIndicator(final boolean edit) {
        if (selectorIndicator == null || editText == null || beautifyText == null) {
            return;
        }
        final int indicatorWidth = selectorIndicator.getWidth();
        final int editTextWidth = editText.getWidth();
        if (editTextWidth == 0) {
            editText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    animateSelectorIndicator(edit);
                }
            });
        } else {
            final int beautifyTextWidth = beautifyText.getWidth();
            if (beautifyTextWidth == 0) {
                beautifyText.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        v.removeOnLayoutChangeListener(this);
                        animateSelectorIndicator(edit);
                    }
                });
            } else {
                if (indicatorWidth == 0) {
                    selectorIndicator.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            v.removeOnLayoutChangeListener(this);
                            animateSelectorIndicator(edit);
                        }
                    });
                } else {
                    final int largerWidth = Math.max(editTextWidth, beautifyTextWidth);
                    final View textView = edit ? editText : beautifyText;
                    final View container = (View) textView.getParent();

                    // Example: labels 120 and 160 px wide and a 40 px indicator give scale 4.0; a
                    // parent at left 360 with width 360 gives translateX 360 + 180 - 80 = 460. The
                    // integer halves round down before the float conversion.
                    final float scale = (float) largerWidth / indicatorWidth;
                    final float translateX = container.getLeft() + container.getWidth() / 2 - largerWidth / 2;

                    // Any running slide is cancelled and the scale set before moving, so rapid
                    // mode switches start from the current position.
                    selectorIndicator.animate().cancel();
                    selectorIndicator.setPivotX(0);
                    selectorIndicator.setScaleX(scale);
                    // The first display jumps into place and becomes visible; later mode switches
                    // slide it over 200 ms.
                    if (selectorIndicator.getVisibility() == View.VISIBLE) {
                        selectorIndicator.animate().translationX(translateX).setDuration(200).start();
                    } else {
                        selectorIndicator.setScaleX(scale);
                        selectorIndicator.setTranslationX(translateX);
                        selectorIndicator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Export-then-share handler for the makeup and teeth buttons; btn picks the promotion type or
     * the FEATURE extra.
     */
    private class ExportShareClickListener implements OnClickListener {
        private BottomMode mode;
        private final BottomToolBarBtn btn;

        public ExportShareClickListener(BottomMode mode, BottomToolBarBtn btn) {
            this.mode = mode;
            this.btn = btn;
        }

        @Override
        public void onClick(final View v) {
            final Globals globals = Globals.getInstance();
            // A timed message is shown while exporting; success, error and the no-top-bar case
            // dismiss it through dismissUnlessDisabled.
            globals.getSharedHelper().showTimedMessage(getActivity(), null, 0);

            TopToolBar topToolBar = null;
            if (getFragmentManager() != null) {
                topToolBar = (TopToolBar) getFragmentManager().findFragmentById(R.id.topToolBar);
            }
            // Without a top bar the export is not started.
            if (topToolBar == null) {
                globals.getSharedHelper().dismissUnlessDisabled(getActivity());
            } else {
                final long imageId = StatusManager.getInstance().getImageId();
                final TopToolBar targetBar = topToolBar;
                final Activity activity = getActivity();
                // activity and targetBar are captured now, so the callbacks do not look up the
                // fragment's host or the top bar again when they run.
                globals.getExporter().exportImage(imageId, false, new Exporter.ExportListener() {
                    @Override
                    public void onSuccess(final Exporter.ExportResult result) {
                        // Success and error results are moved to the UI thread before touching
                        // views. onCancel clears busy state on whatever thread the exporter calls
                        // it from. The file is shared only while this bar is still on its screen.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                globals.getSharedHelper().dismissUnlessDisabled(activity);
                                targetBar.setBusy(false);
                                if (isAdded()) {
                                    shareImage(Uri.fromFile(result.getFile()), btn);
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {
                        targetBar.setBusy(false);
                    }

                    @Override
                    public void onError(final Exporter.Error error) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String errorStr = "";
                                // The message uses the Java error when one is set, with a readable
                                // string for FileNotFound and the enum name otherwise; with no
                                // Java error, the native error's text is used.
                                if (error.getJavaError() != Exporter.Error.JavaError.NoError) {
                                    if (error.getJavaError() == Exporter.Error.JavaError.FileNotFound) {
                                        errorStr = "error code: " + Globals.getInstance().getApplicationContext().getString(R.string.Message_Dialog_File_Not_Found);
                                    } else {
                                        errorStr = "error code: " + error.getJavaError().name();
                                    }
                                } else {
                                    errorStr = "error code: " + error.getNativeError().toString();
                                }
                                if (toast != null) {
                                    toast.cancel();
                                    toast = null;
                                }
                                // Replaces any current toast with a long one holding the message,
                                // then clears the progress message and the top bar's busy state.
                                toast = Toast.makeText(activity, errorStr, Toast.LENGTH_LONG);
                                toast.show();
                                globals.getSharedHelper().dismissUnlessDisabled(activity);
                                targetBar.setBusy(false);
                            }
                        });
                    }
                });
            }
        }
    }

}

/*
 * Base for editing panels that share the edit screen's controls. setupPanel finds the close,
 * apply, compare and fine-tune buttons and the slider chosen by SliderMode, and wires their
 * listeners; clearListeners undoes that wiring. Subclasses must fill panelView and globals before
 * calling setupPanel. They can override onCompareStart and onCompareEnd to react while the compare
 * button is held. Apply and close clicks go to the top toolbar, which calls back into the
 * PanelCallback registered through showTopToolBar, and resetToolBars hands the screen back to the
 * top and bottom toolbars when the panel ends.
 */
package com.renvivel.ycf.widgetpool.panel;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.widgetpool.common.SliderValueText;
import com.renvivel.ycf.widgetpool.common.VerticalSeekBar;
import com.renvivel.ycf.widgetpool.toolbar.BottomToolBar;
import com.renvivel.ycf.widgetpool.toolbar.TopToolBar;

public abstract class BaseEffectFragment
    extends Fragment
    implements PanelCallback
{
    
    /**
     * Selects which button setButtonEnabled and setButtonVisible act on.
     */
    public enum ButtonType
    {
        APPLY, CLOSE, COMPARE
    }

    
    /**
     * Chooses where setupPanel finds the slider: nowhere, in the panel's own layout, or in the
     * edit activity's horizontal or vertical slider panel.
     */
    public enum SliderMode
    {
        SLIDER_NONE, SLIDER_IN_PANEL, SLIDER_IN_EDIT_VIEW, SLIDER_IN_EDIT_VIEW_VERTICAL
    }

    
    /**
     * Whether setupPanel makes the compare or fine-tune button VISIBLE or GONE.
     */
    public enum ButtonMode
    {
        BTN_SHOW, BTN_HIDE
    }

    private View applyButton;
    protected Globals globals;
    private View disableMask;
    /**
     * Id of the pointer that began the current comparison; only the release of this pointer ends
     * it.
     */
    protected int activePointerId;
    /**
     * True while a comparison is in progress; clearListeners reads it to end a comparison still
     * open when the panel closes.
     */
    protected Boolean touching = Boolean.valueOf(false);
    protected TopToolBar topToolBar;
    protected BottomToolBar bottomToolBar;
    protected View panelView;
    protected EditViewActivity editViewActivity;
    protected View compareButton;
    protected View closeButton;
    protected View fineTuneButton;
    protected SliderValueText sliderValueText;
    protected VerticalSeekBar verticalSeekBar;
    protected SeekBar seekBar;
    protected View sliderPanel;
    /**
     * When true the apply button applies; when false a click on it acts as close, and only if
     * isCloseEnabled allows it. setButtonEnabled for APPLY sets it.
     */
    private boolean applyMode;

    public BaseEffectFragment()
    {
        applyMode = true;
        // Compare is active only while a finger holds the button. Down and pointer-down
        // start it once. Up, cancel and pointer-up end it only for the pointer that
        // started it, so lifting a second finger keeps the comparison going.
        compareTouchListener = new android.view.View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event)
            {
                if (editViewActivity != null)
                {
                    switch (event.getActionMasked())
                    {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (!touching.booleanValue())
                        {
                            int index = event.getActionIndex();
                            activePointerId = event.getPointerId(index);
                            editViewActivity.showOriginalText(true);
                            touching = Boolean.valueOf(true);
                            onCompareStart();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                        int pointerIndex = event.getActionIndex();
                        int pointerId = event.getPointerId(pointerIndex);
                        if (touching.booleanValue() && pointerId == activePointerId)
                        {
                            editViewActivity.showOriginalText(false);
                            touching = Boolean.valueOf(false);
                            onCompareEnd();
                        }
                        break;
                    }
                }

                // Returning false leaves the event unconsumed, so the button's own touch handling,
                // such as its pressed state, still runs.
                return false;
            }

        };
    }

    protected View.OnTouchListener compareTouchListener;


    /**
     * The cast is unchecked, so the type comes from what the caller assigns to. The fragment's
     * view must exist here, because getView returns null before onCreateView and after
     * onDestroyView.
     */
    protected final <V extends View> V findView(int viewId) {
        return (V) getView().findViewById(viewId);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // The bottom toolbar is unlocked only when StatusManager reports no active panel; the
        // reference is cleared either way.
        if (StatusManager.getInstance().getPanel() == StatusManager.Panel.PANEL_NONE)
        {
            hideBottomBar();
        }
        bottomToolBar = null;
    }

    /**
     * Changes no visibility: it clears the bottom toolbar's interaction lock, and does nothing if
     * no toolbar is attached.
     */
    public void hideBottomBar()
    {
        if (bottomToolBar != null)
        {
            bottomToolBar.setInteractionLocked(Boolean.valueOf(false));
        }
    }

    /**
     * The cast is unconditional, so the fragment passed must be a BottomToolBar or a
     * ClassCastException is thrown.
     */
    public void attachTo(Fragment fragment)
    {
        bottomToolBar = (BottomToolBar)fragment;
    }

    protected void setupPanel(SliderMode sliderMode, ButtonMode compareMode, ButtonMode fineTunMode)
    {
        // Without panelView and globals nothing is wired, so subclasses assign both, usually in
        // onCreateView, before calling this.
        if (panelView == null || globals == null)
        {
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null)
        {
            topToolBar = (TopToolBar)fragmentManager.findFragmentById(R.id.topToolBar);
        }
        closeButton = panelView.findViewById(R.id.toolBarCloseBtn);
        if (closeButton != null)
        {
            closeButton.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    if (topToolBar != null)
                    {
                        topToolBar.onCloseClicked();
                    }
                }

            });
        }
        
        applyButton = panelView.findViewById(R.id.toolBarApplyBtn);
        if (applyButton != null)
        {
            applyButton.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    if (topToolBar != null)
                    {
                        // With applyMode false the apply button closes instead. If the close
                        // button is disabled the click does nothing.
                        if (applyMode)
                        {
                            topToolBar.onApplyClicked();
                        }
                        else if (isCloseEnabled())
                        {
                        	topToolBar.onCloseClicked();
                        }
                    }
                }

            });
        }
        
        editViewActivity = globals.getEditActivity();
        if (editViewActivity != null)
        {
            // The compare and fine-tune buttons and the value text come from the activity's layout
            // rather than panelView. They are shared between panels, which is why clearListeners
            // resets them.
            compareButton = editViewActivity.findViewById(R.id.FeatureRoomCompareBtn);
            if (compareButton != null)
            {
                compareButton.setVisibility(compareMode != ButtonMode.BTN_SHOW ? View.GONE : View.VISIBLE);
                compareButton.setOnTouchListener(compareTouchListener);
            }
            fineTuneButton = editViewActivity.findViewById(R.id.EditViewFineTuneBtn);
            if (fineTuneButton != null)
            {
                fineTuneButton.setVisibility(fineTunMode != ButtonMode.BTN_SHOW ? View.GONE : View.VISIBLE);
                fineTuneButton.setSelected(false);
                fineTuneButton.setOnClickListener(new View.OnClickListener() {

                    @Override
					public void onClick(View v)
                    {
                        setFineTuneSelected(!fineTuneButton.isSelected());
                    }

                });
            }
            sliderValueText = (SliderValueText)editViewActivity.findViewById(R.id.effectPercentage);
            if (sliderValueText != null)
            {
                sliderValueText.setDoubleTapAble(false);
            }
        }
        // SLIDER_NONE matches no branch, so seekBar and sliderPanel keep whatever they held
        // before.
        if (sliderMode == SliderMode.SLIDER_IN_EDIT_VIEW)
        {
            if (editViewActivity != null)
            {
                seekBar = (SeekBar)editViewActivity.findViewById(R.id.EffectSeekBar);
                sliderPanel = editViewActivity.findViewById(R.id.SliderPanel);
            }
        }
        else
        if (sliderMode == SliderMode.SLIDER_IN_EDIT_VIEW_VERTICAL)
        {
            if (editViewActivity != null)
            {
                verticalSeekBar = (VerticalSeekBar)editViewActivity.findViewById(R.id.VerticalEffectSeekBar);
                sliderPanel = editViewActivity.findViewById(R.id.VerticalSliderPanel);
            }
        }
        else
        if (sliderMode == SliderMode.SLIDER_IN_PANEL)
        {
            seekBar = (SeekBar)panelView.findViewById(R.id.beautifierSettingSlider);
            sliderPanel = panelView.findViewById(R.id.beautifierSubPanel);
        }
        if (sliderPanel != null)
        {
            sliderPanel.setVisibility(View.VISIBLE);
        }
        disableMask = panelView.findViewById(R.id.disable_function_mask);
        if (disableMask != null)
        {
            disableMask.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                    // Tapping the mask hides it and also dismisses the dialog touch mask.
                    setDisableMaskVisible(false);
                    DialogManager.dismissTouchMask();
                }

            });
        }

    }

    /**
     * Hook run once when a comparison starts; empty here, and onCompareEnd below is its
     * counterpart.
     */
    protected void onCompareStart()
    {
    }

    protected void onCompareEnd()
    {
    }

    protected void setFineTuneSelected(boolean isSelected)
    {
        if (fineTuneButton != null)
        {
            fineTuneButton.setSelected(isSelected);
        }
    }

    /**
     * The callback given here receives the toolbar's apply and close. The toolbar goes into edit
     * mode with close hidden, and a titleResId of 0 leaves the title unset. applyCropRect(4, 4, 4,
     * 4, 4) runs even when no top toolbar was found.
     */
    protected void showTopToolBar(PanelCallback panelCallback, int titleResId)
    {
        if (topToolBar != null)
        {
            topToolBar.setCurrentPanel(panelCallback);
            TopToolBar.ToolbarState toolBarState = new TopToolBar.ToolbarState();
            toolBarState.inEditMode = true;
            toolBarState.closeVisible = false;
            if (titleResId != 0)
            {
                toolBarState.title = globals.getString(titleResId);
            }
            topToolBar.applyState(toolBarState);
        }
        StatusManager statusManager = StatusManager.getInstance();
        statusManager.applyCropRect(4, 4, 4, 4, 4);
    }

    protected void resetToolBars()
    {
        int k;
        // The top toolbar leaves edit mode and takes its title from the bottom toolbar's current
        // mode.
        if (topToolBar != null && bottomToolBar != null)
        {
            TopToolBar.ToolbarState toolbarstate = new TopToolBar.ToolbarState();
            toolbarstate.inEditMode = false;
            toolbarstate.title = bottomToolBar.getModeTitle();
            topToolBar.applyState(toolbarstate);
        }
        if (bottomToolBar != null)
        {
            // The bottom bar is shown with its panel cleared and its submenu, slider and back
            // button hidden.
            BottomToolBar.VisibilityRequest visibilityrequest = new BottomToolBar.VisibilityRequest();
            visibilityrequest.visible = true;
            visibilityrequest.clearPanel = true;
            visibilityrequest.subMenuVisible = false;
            visibilityrequest.sliderVisible = false;
            visibilityrequest.backVisible = false;
            bottomToolBar.applyVisibility(visibilityrequest);
        }
        // With no bottom toolbar or in FACE_BEAUTIFY mode k is 1, giving applyCropRect(0, 0, 0, 0,
        // 0); any other mode gives (0, 4, 0, 0, 4).
        if (bottomToolBar == null || bottomToolBar.getBottomMode() == com.renvivel.ycf.widgetpool.toolbar.BottomToolBar.BottomMode.FACE_BEAUTIFY)
        {
            k = 1;
        }
        else
        {
            k = 0;
        }
        StatusManager.getInstance().applyCropRect(0, k != 0 ? 0 : 4, 0, 0, k != 0 ? 0 : 4);
    }

    /**
     * Reverses setupPanel on the shared activity views so the next panel starts without this
     * panel's listeners; the seek bar's max goes back to 100.
     */
    protected void clearListeners()
    {
        if (compareButton != null)
        {
            compareButton.setVisibility(View.GONE);
            compareButton.setOnTouchListener(null);
            // A comparison still held when the panel closes is ended here, so the original-image
            // text is turned off and onCompareEnd runs.
            if (touching.booleanValue() && editViewActivity != null)
            {
                editViewActivity.showOriginalText(false);
                touching = Boolean.valueOf(false);
                onCompareEnd();
            }
        }
        if (fineTuneButton != null)
        {
            fineTuneButton.setVisibility(View.GONE);
            fineTuneButton.setOnClickListener(null);
            fineTuneButton.setSelected(false);
        }
        if (topToolBar != null)
        {
            topToolBar.setCurrentPanel(null);
        }
        if (sliderPanel != null)
        {
            sliderPanel.setVisibility(View.GONE);
        }
        if (seekBar != null)
        {
            seekBar.setMax(100);
            seekBar.setOnSeekBarChangeListener(null);
        }
        if (closeButton != null)
        {
            closeButton.setOnClickListener(null);
        }
        if (applyButton != null)
        {
            applyButton.setOnClickListener(null);
        }
        if (disableMask != null)
        {
            disableMask.setOnClickListener(null);
        }
    }

    /**
     * For APPLY the flag is stored in applyMode and the button itself is set enabled, so it still
     * takes clicks and routes them as applyMode decides.
     */
    public void setButtonEnabled(ButtonType buttonType, boolean isEnabled)
    {
        if (buttonType == ButtonType.APPLY)
        {
            if (applyButton != null)
            {
                applyMode = isEnabled;
                applyButton.setEnabled(true);
            }
        }
        else
        if (buttonType == ButtonType.CLOSE)
        {
            if (closeButton != null)
            {
                closeButton.setEnabled(isEnabled);
            }
        }
        else
        if (buttonType == ButtonType.COMPARE && compareButton != null)
        {
            compareButton.setEnabled(isEnabled);
        }
    }

    /**
     * Hidden buttons use GONE, so they also give up their layout space.
     */
    public void setButtonVisible(ButtonType buttonType, boolean isVisible)
    {
        int visibility;
        if (isVisible)
        {
            visibility = View.VISIBLE;
        }
        else
        {
            visibility = View.GONE;
        }
        if (buttonType == ButtonType.APPLY)
        {
            if (applyButton != null)
            {
                applyButton.setVisibility(visibility);
            }
        }
        else
        if (buttonType == ButtonType.CLOSE)
        {
            if (closeButton != null)
            {
                closeButton.setVisibility(visibility);
            }
        }
        else
        if (buttonType == ButtonType.COMPARE && compareButton != null)
        {
            compareButton.setVisibility(visibility);
        }
    }

    /**
     * A missing close button counts as enabled.
     */
    protected boolean isCloseEnabled()
    {
        return this.closeButton == null || this.closeButton.isEnabled();
    }

    public void setDisableMaskVisible(boolean visible)
    {
        if (disableMask != null)
        {
            disableMask.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Animates progress over 200 ms with a decelerating curve. Because progress is set by code,
     * change listeners see fromUser false. Without a horizontal seek bar nothing happens.
     */
    public void animateSliderTo(int value)
    {
        if (seekBar != null)
        {
            ObjectAnimator animator = ObjectAnimator.ofInt(seekBar, "progress", new int[] {
                value
            });
            animator.setDuration(200L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.start();
        }
    }

}

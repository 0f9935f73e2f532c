/*
 * Runs the text bubble editing panel, a fragment whose tab bar switches a linked preview fragment
 * between font, color and bubble modes. After the activity is created it finds its views, picks a
 * starting mode and selects the matching tab. Each tab change updates the preview fragment and
 * shows only the option buttons for that mode. Applying hands the image state to the preview
 * fragment and keeps a busy indicator up until its callback returns. setPreviewFragment links the
 * two fragments and makes a full-panel mask clickable only while the preview reports that it is
 * editing.
 */
package com.renvivel.ycf.widgetpool.panel.textbubblepanel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.activity.EditViewActivity;
import com.renvivel.ycf.kernelctrl.fontcache.FontCache;
import com.renvivel.ycf.widgetpool.common.SwipeTabBar;
import com.renvivel.ycf.widgetpool.panel.BaseEffectFragment;
import com.renvivel.ycf.widgetpool.panel.framepanel.FramePanel;
import com.renvivel.ycf.widgetpool.textbubble.TextBubblePreviewFragment;
import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;

public class TextBubblePanel extends BaseEffectFragment implements SwipeTabBar.OnTabChangeListener {

    /**
     * Null until a tab is selected; applyMode(null) hides all three option groups.
     */
    private TextBubbleMode currentMode;
    private TextBubblePreviewFragment textBubbleController;
    private SwipeTabBar optionTabBar;
    private View colorFontButton, borderFontButton;
    private View onOffContainer;
    private View onOffButton;
    private View deleteModeMask;

    public static enum TextBubbleMode {
        FONT_MODE, COLOR_MODE, BUBBLE_MODE
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // globals and panelView are inherited fields, and panelView is the tree that initViews
        // searches later.
        globals = Globals.getInstance();
        panelView = inflater.inflate(R.layout.text_bubble_panel, container, false);
        return panelView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews has to run before applyMode, which dereferences the button fields it assigns.
        initViews();
        hideBottomBar();
        FontCache.getInstance().downloadDefaults();

        int defaultTabIndex;
        TextBubbleMode defaultTextBubbleMode;

        // Starting mode is BUBBLE_MODE at tab 2 when there is no edit activity or its intent
        // carries a downloaded-template extra; otherwise it is FONT_MODE at tab 0.
        if (editViewActivity != null) {
            EditViewActivity.EditDownloadedExtra extra = (EditViewActivity.EditDownloadedExtra) editViewActivity.getIntent().getSerializableExtra(
                    "EXTRA_KEY_DOWNLOADED_TEMPLATE");

            if (extra != null) {
                defaultTabIndex = 2;
                defaultTextBubbleMode = TextBubbleMode.BUBBLE_MODE;

            } else {
                defaultTabIndex = 0;
                defaultTextBubbleMode = TextBubbleMode.FONT_MODE;
            }

        } else {
            defaultTabIndex = 2;
            defaultTextBubbleMode = TextBubbleMode.BUBBLE_MODE;

        }

        // Called directly so the buttons match the starting mode even while no preview fragment is
        // set, since onTabSelected does nothing in that case.
        applyMode(defaultTextBubbleMode);
        optionTabBar.selectTab(defaultTabIndex, false, false, null);
    }

    @Override
    public void onTabSelected(View view, int oldPosition, Object options) {
        // Without a preview fragment the tab change is ignored, and that includes button
        // visibility.
        if (textBubbleController != null) {
            int resId = view.getId();
            if (resId == R.id.BubbleTextFont) {
                this.currentMode = TextBubbleMode.FONT_MODE;
                textBubbleController.showFontMode();

            } else if (resId == R.id.BubbleTextColor) {
                this.currentMode = TextBubbleMode.COLOR_MODE;
                textBubbleController.showColorMode();

            } else if (resId == R.id.BubbleTextBubble) {
                this.currentMode = TextBubbleMode.BUBBLE_MODE;
                textBubbleController.showBubbleMode();

            }
            // An unknown tab id leaves currentMode unchanged, so the previous mode is applied
            // again.
            applyMode(currentMode);
        }
    }

    /**
     * Shows only the option buttons that belong to the given mode.
     * 
     * @param mode
     *            the selected mode
     */
    private void applyMode(TextBubbleMode mode) {
        // Example: COLOR_MODE shows both font buttons and hides the on/off container; FONT_MODE
        // hides all three.
        colorFontButton.setVisibility(mode == TextBubbleMode.COLOR_MODE ? View.VISIBLE : View.GONE);
        borderFontButton.setVisibility(mode == TextBubbleMode.COLOR_MODE ? View.VISIBLE : View.GONE);
        onOffContainer.setVisibility(mode == TextBubbleMode.BUBBLE_MODE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearListeners();
    }

    public int getPanelHeight() {
        return Globals.dimensionToPixels(R.dimen.t83dp);
    }

    private void initViews() {
        setupPanel(SliderMode.SLIDER_NONE, ButtonMode.BTN_HIDE, ButtonMode.BTN_HIDE);
        showTopToolBar(this, R.string.panel_title_text_bubble);
        setButtonEnabled(ButtonType.APPLY, true);
        // getView returns the view that onCreateView produced, so this search covers the same tree
        // as panelView.
        deleteModeMask = getView().findViewById(R.id.tbPanelDeleteModeMask);

        optionTabBar = (SwipeTabBar) panelView.findViewById(R.id.BubbleTextOptionTabBar);
        optionTabBar.setOnTabChangeListener(this);

        panelView.findViewById(R.id.ExtendFunctionPanel).setVisibility(View.VISIBLE);

        colorFontButton = panelView.findViewById(R.id.ColorFontBtn);
        borderFontButton = panelView.findViewById(R.id.BorderFontBtn);

        onOffContainer = panelView.findViewById(R.id.OnOffBtnContainer);
        onOffButton = panelView.findViewById(R.id.OnOffBtn);
    }

    @Override
    public void onApply(ToolBarHost host) {

        // With no preview fragment, applying does nothing and no busy indicator appears.
        if (textBubbleController != null) {
            textBubbleController.applyImageState(new FramePanel.ExportCallback() {
                @Override
                public void onComplete() {
                    // Runs when the export finishes and removes the indicator shown below.
                    resetToolBars();
                    Globals globals = Globals.getInstance();
                    globals.getSharedHelper().hideBusyIndicator(getActivity());
                }
            });

            Globals globals = Globals.getInstance();
            globals.getSharedHelper().showBusyIndicator(getActivity());
        }
    }

    @Override
    public void onClose() {
        // Toolbars are reset even when no preview fragment is linked.
        resetToolBars();
        if (textBubbleController != null) {
            textBubbleController.hideSubMenu();
        }
    }

    public void setPreviewFragment(TextBubblePreviewFragment fragment) {
        // Passing null unlinks the preview; after that, tab changes and apply do nothing.
        textBubbleController = fragment;
        if (textBubbleController != null) {
            // The preview keeps a reference back to this panel.
            textBubbleController.setPanel(TextBubblePanel.this);
            textBubbleController.setListener(new TextBubblePreviewFragment.OnEditingStateListener() {
                @Override
                public void onEditingChanged(boolean editing) {
                    if (deleteModeMask != null) {
                        if (editing) {
                            // While editing, a tap on the mask refreshes the preview's active
                            // sub-menu.
                            deleteModeMask.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (textBubbleController != null) {
                                        textBubbleController.refreshActiveSubMenu();
                                    }
                                }
                            });
                        } else {
                            deleteModeMask.setOnClickListener(null);
                            // Setting a click listener makes a view clickable, and clearing the
                            // listener does not undo that, so clickability is reset here to stop
                            // the mask consuming taps.
                            deleteModeMask.setClickable(false);
                        }
                    }
                }
            });
        }
    }
}

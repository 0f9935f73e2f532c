/*
 * Shows one grid cell that holds both a thumbnail view and a MORE view, inflated from a layout the
 * caller chooses, with one of them visible at a time. setDisplayMode swaps their visibility and
 * records the visible one as currentView. setThumbnail, setCloseButtonVisible and
 * setNewIconVisible look up their child views inside currentView, so the mode should be set first.
 * The checked state and the close-button handler always act on the thumbnail view.
 */
package com.renvivel.ycf.widgetpool.panel.scenePanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torletro.roma.entity.Template;
import com.renvivel.ycf.R;

/**
 * The lint warning is suppressed because the only constructor takes a layout id, so this view
 * cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class ScenePanelItem extends FrameLayout {

    public static enum DisplayMode {
        NORMAL,
        MORE,
    }

    public static enum ThumbnailSize {
        TINY,
        SMALL
    }

    private View basicPortraitView; // 一張縮圖的normal mode
    private View moreView; // more mode

    private View currentView;

    public View moreNewIcon;

    public ScenePanelItem(Context context, int layoutResource) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a root given and attached, inflate returns that root, so inflatedView is this item
        // and the lookups search the whole inflated layout.
        View inflatedView = inflater.inflate(layoutResource, this);
        
        basicPortraitView = inflatedView.findViewById(R.id.scenePanelItemBasicPortrait);
        moreView = inflatedView.findViewById(R.id.scenePanelItemMore);

        // Public so the adapter can toggle the badge; it is null when the layout has no such view.
        moreNewIcon = findViewById(R.id.scenePanelItemMoreNewIcon);
        // currentView starts as the thumbnail view so lookups work before setDisplayMode is
        // called.
        currentView = basicPortraitView;
    }

    public void setThumbnail(Template template, ThumbnailSize type) {
        // The lookup follows currentView, so after MORE mode is set it searches the MORE view
        // instead.
        ImageView previewImage = (ImageView) currentView.findViewById(R.id.scenePanelItemPreviewImage);

        // The old image is dropped before the new thumbnail is fetched.
        previewImage.setImageDrawable(null);
        Drawable drawable = null;
        switch (type) {

        case TINY:
            drawable = template.getThumbnail(200);
            break;
        case SMALL:
            drawable = template.getThumbnail(280);
            break;
        }
        previewImage.setImageDrawable(drawable);
    }

    public void setImageChecked(boolean isChecked) {

        if (basicPortraitView != null) {
            basicPortraitView.setSelected(isChecked);
        }
    }

    /**
     * 是否顯示可刪除圖示
     * @param visible 是否顯示
     */
    public void setCloseButtonVisible(boolean visible) {
        View closeButton = currentView.findViewById(R.id.scenePanelItemCloseButton);
        if (visible) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the button from layout rather than only hiding it.
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * 設定是否顯示NEW圖示
     * @param visible 是否顯示
     */
    public void setNewIconVisible(boolean visible) {
        View newIcon = currentView.findViewById(R.id.scenePanelItemNewIcon);
        if (visible) {
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.GONE);
        }
    }

    /**
     * 設定顯示的Panel 狀態，目前有兩種：
     * <ol>
     *      <li>{@link DisplayMode#NORMAL}：一般狀態下顯示的模式</li>
     *      <li>{@link DisplayMode#MORE}: MORE 狀態下顯示的模式</li>
     * </ol>
     */
    public void setDisplayMode(ScenePanelItem.DisplayMode mode) {
        if (mode == ScenePanelItem.DisplayMode.NORMAL) {
            moreView.setVisibility(View.GONE);
            basicPortraitView.setVisibility(View.VISIBLE);
            // Keeping currentView in step with visibility is what sends later lookups to the
            // visible child.
            currentView = basicPortraitView;
        } else if (mode == ScenePanelItem.DisplayMode.MORE) {
            moreView.setVisibility(View.VISIBLE);
            basicPortraitView.setVisibility(View.GONE);
            currentView = moreView;
        }
    }

    /**
     * 設定可刪除按鈕被點擊時的點擊事件
     * @param listener 點擊事件
     */
    public void setOnCloseListener(final OnClickListener listener) {
        // Only the thumbnail view's close button gets a handler; the MORE view's close button is
        // not wired.
        View[] views = {
            basicPortraitView
        };

        for (View v : views) {
            View b = v.findViewById(R.id.scenePanelItemCloseButton);
            b.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The outer listener receives the whole item rather than the button, so it can
                    // read the position tag the adapter put on the cell.
                    listener.onClick(ScenePanelItem.this);
                }
            });
        }
    }

}

/*
 * One cell of the collage panel grid. It inflates a layout holding three alternative subviews
 * (landscape, portrait and "more") and shows one at a time. setDisplayMode picks the visible
 * subview and makes it current. loadPreview, setImageChecked, setCloseButtonVisible and
 * setNewIconVisible then act only on that current subview, so the mode should be set before them.
 * Taps on the landscape and portrait close buttons reach the delete listener with the whole item
 * as the view argument.
 */
package com.renvivel.ycf.widgetpool.panel.collagePanel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;

public class CollagePanelItem extends FrameLayout {
    public static enum DisplayMode {
        PORTRAIT,
        LANDSCAPE,
        MORE
    }

    private View landscapeView;
    private View portraitView;
    private View moreView;
    /**
     * Subview that the preview, checked and icon setters act on. It starts as the landscape
     * subview until setDisplayMode changes it.
     */
    private View currentView;
    public View moreNewIcon;
    private View.OnClickListener deleteListener;

    public CollagePanelItem(Context context, int layout) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(layout, this);
        landscapeView = rootView.findViewById(R.id.collagePanelItemLandscape);
        portraitView = rootView.findViewById(R.id.collagePanelItemPortrait);
        moreView = rootView.findViewById(R.id.collagePanelItemMore);
        moreNewIcon = rootView.findViewById(R.id.collagePanelItemMoreNewIcon);
        currentView = landscapeView;
    }

    public void loadPreview(ActivityPhotoZoom activityPhotoZoom, String filename) {
        // The lookup is scoped to currentView, so only the image of the visible mode is replaced.
        ImageView imageView = (ImageView) currentView.findViewById(R.id.collagePanelItemPreviewImage);
        imageView.setImageBitmap(null);
        activityPhotoZoom.showAssetImage(filename, imageView);
    }

    public void setImageChecked(boolean isChecked) {
        // Selected state goes on the whole current subview, not on the image alone.
        currentView.setSelected(isChecked);
    }

    public void setCloseButtonVisible(boolean isVisible) {
        View closeButton = currentView.findViewById(R.id.collagePanelItemCloseButton);
        if (isVisible) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }
    }

    public void setNewIconVisible(boolean isVisible) {
        View newIcon = currentView.findViewById(R.id.collagePanelItemNewIcon);
        if (isVisible) {
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.GONE);
        }
    }

    /**
     * A null mode matches no branch and leaves visibility and currentView unchanged.
     */
    public void setDisplayMode(DisplayMode displayMode) {
        if (displayMode == DisplayMode.PORTRAIT) {
            moreView.setVisibility(View.GONE);
            landscapeView.setVisibility(View.GONE);
            portraitView.setVisibility(View.VISIBLE);
            currentView = portraitView;
        } else if (displayMode == DisplayMode.LANDSCAPE) {
            moreView.setVisibility(View.GONE);
            portraitView.setVisibility(View.GONE);
            landscapeView.setVisibility(View.VISIBLE);
            currentView = landscapeView;
        } else if (displayMode == DisplayMode.MORE) {
            moreView.setVisibility(View.VISIBLE);
            portraitView.setVisibility(View.GONE);
            landscapeView.setVisibility(View.GONE);
            currentView = moreView;
        }
    }

    public void setOnDeleteListener(View.OnClickListener deleteListener) {
        this.deleteListener = deleteListener;
        // Only the landscape and portrait close buttons are wired; the "more" subview's close
        // button gets no listener here.
        View[] views = {landscapeView, portraitView};
        for (View view : views) {
            View closeButton = view.findViewById(R.id.collagePanelItemCloseButton);
            closeButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Shared by both close buttons. It swaps the button for the item itself as the source, and
     * ignores taps while deleteListener is null.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (deleteListener != null) {
                deleteListener.onClick(CollagePanelItem.this);
            }
        }
    };
}

/*
 * Shows one overlay tile made of a thumbnail, a check marker, an optional download button and a
 * download progress bar, all inflated from one layout into this view. Callers push state in
 * through the setters. A null bitmap falls back to the default frame drawable. A progress value
 * from 0 to 100 also reveals the progress views. The overlay name is only stored here, so callers
 * can read it back when they look up cached or downloading files.
 */
package com.renvivel.ycf.widgetpool.panel.overlayspanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renvivel.ycf.R;

public class OverlaysItemView extends FrameLayout {
    private ImageView imageView;
    private View checkView, downloadButton, progressContainer;
    private ProgressBar progressBar;
    private String overlayName;

    public OverlaysItemView(final Context context) {
        super(context);
        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's children straight to this FrameLayout,
        // and the returned view is this one, so initViews searches our own children.
        View view = vi.inflate(R.layout.overlays_item, this);

        initViews(view);
    }

    private void initViews(View view) {
        imageView = (ImageView) view.findViewById(R.id.frameItemImage);
        checkView = view.findViewById(R.id.frameItemCheck);
        progressBar = (ProgressBar) view.findViewById(R.id.downloadItemProgress);
        downloadButton = view.findViewById(R.id.frameItemDownloadButton);
        progressContainer = view.findViewById(R.id.downloadItemProgressContainer);
    }

    public void setImage(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            showDefaultImage();
        }
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    private void showDefaultImage() {
        imageView.setImageResource(R.drawable.frame_default);
    }

    public void setImageChecked(boolean checked) {
        // This only toggles the selected state; it never changes visibility, so any visible change
        // comes from how the layout styles the check view.
        checkView.setSelected(checked);
    }

    public int getImageWidth() {
        // The cast assumes the image's parent is a FrameLayout, and the width is the declared
        // layout value, which may be a negative MATCH_PARENT or WRAP_CONTENT constant rather than
        // measured pixels.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        return layoutParams.width;
    }

    public int getImageHeight() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        return layoutParams.height;
    }

    public void setDownloadButtonVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        // Does nothing when the inflated layout has no download button view.
        if (downloadButton != null) {
            downloadButton.setVisibility(visibility);
        }
    }

    public String getOverlayName() {
        return overlayName;
    }

    public void setOverlayName(String overlayName) {
        this.overlayName = overlayName;
    }


    public void setProgressVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        progressBar.setVisibility(visibility);
        progressContainer.setVisibility(visibility);
    }

    public void setProgress(int progress) {
        // Values outside 0 to 100, such as -1 or 150, are ignored entirely, leaving both the bar
        // and its visibility untouched; a valid value always makes the progress views visible.
        if (progress >= 0 && progress <= 100) {
            setProgressVisible(true);
            progressBar.setProgress(progress);
        }
    }
}

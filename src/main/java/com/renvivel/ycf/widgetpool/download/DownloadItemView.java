/*
 * A list row that inflates a given layout and shows a thumbnail, a download button and a progress
 * bar, switching between them through a small state machine. Each state sets which of the button
 * and progress container is visible. advanceState toggles between button and progress, while
 * setCurViewStateDownloadable jumps to button or hidden. Taps on the thumbnail or the button go to
 * one DownloadClickListener, with this view as the argument.
 */
package com.renvivel.ycf.widgetpool.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renvivel.ycf.R;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;

public class DownloadItemView extends RelativeLayout {
    private View rootView;
    private View newIcon;
    protected View downloadButton;
    protected View progressContainer;
    private ProgressBar progressBar;
    protected ImageView thumbnail;
    /**
     * Null until setCurViewStateDownloadable is first called, and advanceState needs that call to
     * have happened.
     */
    private DownloadState state;
    private DownloadClickListener downloadClickListener;

    public DownloadItemView(Context context, int layoutId) {
        super(context);
        init(context, layoutId);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the row itself, not the tapped child, so the listener can read the row's tag;
            // a listener must be set before any click.
            downloadClickListener.onClick(DownloadItemView.this);
        }
    };

    private void init(Context context, int layoutId) {
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated into this view, which is why rootView is simply this.
        layoutInflater.inflate(layoutId, this);
        rootView = this;
        bindViews();
    }

    private void bindViews() {
        newIcon = rootView.findViewById(R.id.downloadItemNewIcon);
        downloadButton = rootView.findViewById(R.id.downloadBtn);
        progressContainer = rootView.findViewById(R.id.downloadItemProgressContainer);
        progressBar = (ProgressBar) rootView.findViewById(R.id.downloadItemProgress);
        thumbnail = (ImageView) rootView.findViewById(R.id.downloadThumbnail);
        thumbnail.setOnClickListener(clickListener);
        downloadButton.setOnClickListener(clickListener);
    }

    public void setProgress(int progress) {
        // Out-of-range values are ignored, e.g. 101 or -1 leave the bar unchanged.
        if (progress < 0 || progress > 100) {
            return;
        }
        if (progressContainer.getVisibility() != View.VISIBLE) progressContainer.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    public void advanceState() {
        state = state.transition();
    }

    public boolean isInProgressState() {
        return state instanceof ProgressState;
    }

    public boolean getCurViewStateDownloadable() {
        return !(state instanceof HiddenState);
    }

    /**
     * The state constructors set visibility, so creating the state is what updates the row.
     */
    public void setCurViewStateDownloadable(boolean isDownloadable) {
        if (isDownloadable) {
            state = new ButtonState();
        } else {
            state = new HiddenState();
        }
    }

    public void setOnDownloadClickListener(DownloadClickListener l) {
        this.downloadClickListener = l;
    }

    public void loadThumbnail(ActivityPhotoZoom controller, String url) {
        controller.showAssetImage(url, thumbnail);
    }

    public void resetThumbnail() {
        thumbnail.setImageResource(getDefaultThumbnailResourceId());
    }

    public void performDownloadClick() {
        // Goes through the button's click listener, so the DownloadClickListener runs just as for
        // a real tap.
        downloadButton.performClick();
    }

    protected int getDefaultThumbnailResourceId() {
        return R.drawable.pre_loading_preset;
    }

    public interface DownloadClickListener {
        public void onClick(View v);
    }

    private abstract class DownloadState {
        public abstract DownloadState transition();
    }

    // download btn
    private class ButtonState extends DownloadState {
        ButtonState() {
            downloadButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
        }

        @Override
        public DownloadState transition() {
            // setProgress(0) also makes the progress container visible, so a new download starts
            // from an empty bar.
            setProgress(0);
            downloadButton.setVisibility(View.GONE);
            progressContainer.setVisibility(View.VISIBLE);
            return new ProgressState();
        }
    }

    // downloading
    private class ProgressState extends DownloadState {
        @Override
        public DownloadState transition() {
            // Resets the bar to 0 before hiding it, so the next download does not start from the
            // old value.
            setProgress(0);
            downloadButton.setVisibility(View.VISIBLE);
            progressContainer.setVisibility(View.GONE);
            return new ButtonState();
        }
    }

    // not downloadable: button and progress both hidden
    private class HiddenState extends DownloadState {
        HiddenState() {
            downloadButton.setVisibility(View.GONE);
            progressContainer.setVisibility(View.GONE);
        }

        @Override
        public DownloadState transition() {
            // Stays hidden: taps on a non-downloadable row do not change what is shown.
            return this;
        }
    }

}

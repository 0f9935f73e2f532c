package com.renvivel.ycf.widgetpool.panel.framepanel;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renvivel.ycf.R;

/**
 * Item view of the frame strip. The download UI follows a small state machine. NoDownloadState
 * never moves on. ReadyState and DownloadingItemState alternate on each advanceState.
 */
public class FrameItemView extends RelativeLayout {
	private ImageView imageView;
	private View checkIcon;
	private View newIcon;
	private View moreButton;
	private View closeButton;
	private View contentArea;
	private FrameItemState state;
	private View downloadButton;
	private View progressContainer;
	private ProgressBar progressBar;
	public View moreNewIcon;

	public FrameItemView(final Context context) {
		super(context);
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this view itself, so root and this share one view tree.
		View root = inflater.inflate(R.layout.frame_item_view, this);
		bindViews(root);
	}

	/**
	 * Binds all views.
	 */
	private void bindViews(final View root) {
		imageView = (ImageView) root.findViewById(R.id.frameItemImage);
		checkIcon = root.findViewById(R.id.frameItemCheck);
		newIcon = root.findViewById(R.id.frameItemNewIcon);
		moreButton = root.findViewById(R.id.frameItemMoreButton);
		contentArea = root.findViewById(R.id.frameItemContentArea);
		closeButton = root.findViewById(R.id.frameItemCloseButton);
		downloadButton = root.findViewById(R.id.frameItemDownloadButton);
		progressContainer = root.findViewById(R.id.downloadItemProgressContainer);
		// The layout must nest the progress bar inside the progress container.
		progressBar = (ProgressBar) progressContainer.findViewById(R.id.downloadItemProgress);
		moreNewIcon = findViewById(R.id.frameItemMoreNewIcon);
		// Every new view starts in NoDownloadState, with the download button and progress hidden.
		setCanInPlaceDownload(false);
	}

	/**
	 * Sets the listener object for the event when user presses the close button.
	 * 
	 * @param listener
	 *            The listener object.
	 */
	public void setOnCloseListener(final OnClickListener listener) {
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener receives the whole item view, not the button, so it can read the
				// item's tag.
				listener.onClick(FrameItemView.this);
			}
		});
	}

	/**
	 * Sets the listener object for the event when user presses the download button.
	 * 
	 * @param listener
	 *            The listener object.
	 */
	public void setOnDownloadListener(final OnClickListener listener) {
		downloadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onClick(FrameItemView.this);
			}
		});
	}

	public void setImage(Bitmap image) {
		// A null bitmap falls back to the frame_default drawable.
		if (image != null) {
			imageView.setImageBitmap(image);
		} else {
			setDefaultImage();
		}
	}

	public void setImage(int image) {
		imageView.setImageResource(image);
	}

	public void setImageChecked(boolean checked) {
		checkIcon.setSelected(checked);
	}

	public int getImageWidth() {
		// The image must be a direct child of a RelativeLayout for this cast. The value is the
		// layout width, which may be a negative MATCH_PARENT or WRAP_CONTENT constant rather than
		// pixels.
		return ((LayoutParams) imageView.getLayoutParams()).width;
	}

	public int getImageHeight() {
		return ((LayoutParams) imageView.getLayoutParams()).height;
	}

    public void setCheckVisible(boolean visible) {
        if (visible) {
            checkIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so neighbouring views do not shift.
            checkIcon.setVisibility(View.INVISIBLE);
        }
	}

	public void setContentVisible(boolean visible) {
		if (visible) {
			// Clears the image so a recycled view does not keep an old thumbnail.
			imageView.setImageBitmap(null);
			contentArea.setVisibility(View.GONE);
			moreButton.setVisibility(View.VISIBLE);
		} else {
			contentArea.setVisibility(View.VISIBLE);
			moreButton.setVisibility(View.GONE);
		}
	}

	public void setCloseVisible(boolean visible) {
		if (visible) {
			closeButton.setVisibility(View.VISIBLE);
		} else {
			closeButton.setVisibility(View.GONE);
		}
	}

	public void setNewIconVisible(boolean visible) {
		if (visible) {
			newIcon.setVisibility(View.VISIBLE);
		} else {
			newIcon.setVisibility(View.GONE);
		}
	}

	private void setDefaultImage() {
		imageView.setImageResource(R.drawable.frame_default);
	}

	public void setProgress(int progress) {
		// Values outside 0..100 are ignored, not clamped.
		if (progress < 0 || progress > 100) {
			return;
		}

		if (progressContainer.getVisibility() != View.VISIBLE) {
			progressContainer.setVisibility(View.VISIBLE);
		}

		progressBar.setProgress(progress);
	}

	/**
	 * Advances the current item view state.
	 */
	public void advanceState() {
		// state is never null after construction, because bindViews sets it.
		state = state.nextState();
	}

	/**
	 * Returns true if this item is necessary to be downloaded and it is currently downloading.
	 * 
	 * @return True if this item is necessary to be downloaded and it is currently downloading.
	 */
	public boolean isDownloading() {
		return state instanceof DownloadingItemState;
	}

	/**
	 * Sets whether this item is necessary to be downloaded to get the complete border effect. If this item is necessary to be
	 * downloaded, this item view will be reset to the ready to be downloaded state. Otherwise, this item view will have no
	 * download button in UI and not be downloaded later.
	 * 
	 * @param canInPlaceDownload
	 *            True if this effect is necessary to be downloaded to get the complete border effect.
	 */
	public void setCanInPlaceDownload(boolean canInPlaceDownload) {
		if (canInPlaceDownload) {
			// The state constructors apply their visibility, so this call updates the UI at once
			// and drops any download progress shown.
			state = new ReadyState();
		} else {
			state = new NoDownloadState();
		}
	}

	/**
	 * The model class that represents an item is necessary to be downloaded and is currently downloading. The UI changes made
	 * after advanced to this state is:
	 * <ol>
	 * <li>The download progress UI becomes visible.</li>
	 * <li>The download progress value becomes 0%.</li>
	 * <li>The download button becomes invisible.</li>
	 * </ol>
	 */
	private class DownloadingItemState extends FrameItemState {
		@Override
		public FrameItemState nextState() {
			// setProgress(0) makes the container visible. Hiding it must come after that call, or
			// the container would stay shown.
			setProgress(0);
			downloadButton.setVisibility(View.VISIBLE);
			progressContainer.setVisibility(View.GONE);
			return new ReadyState();
		}
	}

	/**
	 * The model class that represents an item is necessary to be downloaded and is ready for downloading. The UI changes made
	 * after advanced to this state is:
	 * <ol>
	 * <li>The download button becomes visible.</li>
	 * <li>The download progress UI becomes invisible.</li>
	 * </ol>
	 */
	private class ReadyState extends FrameItemState {
		ReadyState() {
			downloadButton.setVisibility(View.VISIBLE);
			progressContainer.setVisibility(View.GONE);
		}

		@Override
		public FrameItemState nextState() {
			// Resets progress to 0 before the container is shown, so no stale value appears.
			setProgress(0);
			downloadButton.setVisibility(View.GONE);
			progressContainer.setVisibility(View.VISIBLE);
			return new DownloadingItemState();
		}
	}

	/**
	 * The model class that represents an item that is not necessary to be downloaded. The UI changes made after advanced to
	 * this state is:
	 * <ol>
	 * <li>The download progress UI becomes invisible.</li>
	 * <li>The download button becomes invisible.</li>
	 * </ol>
	 */
	private class NoDownloadState extends FrameItemState {
		NoDownloadState() {
			downloadButton.setVisibility(View.GONE);
			progressContainer.setVisibility(View.GONE);
		}

		@Override
		public FrameItemState nextState() {
			// NoDownloadState is terminal. Only setCanInPlaceDownload leaves it.
			return this;
		}
	}

	/**
	 * The base class that has the knowledge to update the UIs related to download in this item view.
	 */
	private abstract class FrameItemState {
		/**
		 * Returns the next state this item view should be changed to.
		 * 
		 * @return The next state this item view should be changed to.
		 */
		public abstract FrameItemState nextState();

	}
}

/*
 * Builds one grid cell for a downloadable template by inflating a given layout into itself,
 * binding its child views, and forwarding clicks on the thumbnail, download button and close
 * button to listeners, each callback receiving this item as the view. For collages the inflated
 * layout holds both a portrait and a landscape sub-view; itemView points at the one shown, and
 * bindViews has to run again after every switch so the child fields refer to the visible sub-view.
 * setDownloadBtnState turns a DownloadState into enabled and visibility settings, while
 * loadThumbnail and resetThumbnail fill the thumbnail either from a path through ActivityPhotoZoom
 * or with a placeholder chosen from the category and layout.
 */
package com.renvivel.ycf.pages.moreview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;

public class DownloadGridItem extends RelativeLayout {

    /**
     * Root under which child views are looked up: this item itself for non-collage categories,
     * otherwise the portrait or landscape collage sub-view.
     */
    private View itemView;
    private View shadow, newIcon;
    private ProgressBar progressBar;
    private TextView nameText;
    public ImageView thumbnail;
    private View thumbnailError;
    protected View progressContainer;
    protected View downloadBtn;
    public View closeButton;

    private Context context;
    /**
     * Decides the placeholder drawable; setLandscapeLayout and setPortraitLayout replace it with a
     * copy carrying the new layout type.
     */
    private TemplateQuery itemInfo;
    private int placeholderResId;
    /**
     * Zero means no background was set, and loadThumbnail then passes none to ActivityPhotoZoom.
     */
    private int thumbnailBackgroundResId;
    private OnDownloadClickListener onDownloadClickListener;
    private OnDownloadLongClickListener onDownloadLongClickListener;
    private OnDownloadDeleteClickListener onDownloadDeleteClickListener;

    public DownloadGridItem(Context context, int resId, TemplateQuery info) {
        super(context);
        init(context, resId, info);
    }

    /**
     * info must not be null, because its category type is read straight away to pick the root
     * view.
     */
    private void init(Context context, int resId, TemplateQuery info) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(resId, this);
        this.itemInfo = info;
        this.context = context;

        // Collage layouts contain both orientation sub-views; the cell starts in portrait and
        // hides the landscape one, while other categories treat the whole inflated view as the
        // root.
        if (info.getCategoryType() != CategoryType.COLLAGES) {
            itemView = this;
        } else {
            itemView = findViewById(R.id.downloadItemCollagePortrait);
            findViewById(R.id.downloadItemCollageLandscape).setVisibility(GONE);
        }
        shadow = findViewById(R.id.downloadShadow);
        if (info.getCategoryType() == CategoryType.BUBBLETEXT) {
            shadow.setBackgroundColor(Color.TRANSPARENT);
        }
        bindViews();
    }

    /**
     * Every lookup goes through itemView, so after an orientation switch the fields point into the
     * newly visible sub-view; thumbnail, downloadBtn and closeButton may be absent, but the
     * setters for the new icon, progress and error overlay assume the layout has those views.
     */
    private void bindViews() {
        newIcon = itemView.findViewById(R.id.downloadItemNewIcon);
        downloadBtn = itemView.findViewById(R.id.downloadBtn);
        progressContainer = itemView.findViewById(R.id.downloadItemProgressContainer);
        progressBar = (ProgressBar) itemView.findViewById(R.id.downloadItemProgress);
        nameText = (TextView) itemView.findViewById(R.id.downloadItemName);
        thumbnail = (ImageView) itemView.findViewById(R.id.downloadThumbnail);
        thumbnailError = itemView.findViewById(R.id.downloadThumbnailError);
        placeholderResId = getPlaceholderResource(itemInfo);

        // One listener serves both the thumbnail and the download button, and it reads the field
        // when clicked, so a listener set after binding still receives clicks.
        OnClickListener downloadClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDownloadClickListener != null) {
                    onDownloadClickListener.onDownloadClick(DownloadGridItem.this);
                }
            }
        };

        if (thumbnail != null) {
            thumbnail.setOnClickListener(downloadClickListener);
            // Returns true only when a long-click listener is set; otherwise the long press is
            // left unconsumed.
            thumbnail.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View view) {
                    boolean handled = false;
                    if (onDownloadLongClickListener != null) {
                        onDownloadLongClickListener.onDownloadLongClick(DownloadGridItem.this);
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        if (downloadBtn != null) {
            downloadBtn.setOnClickListener(downloadClickListener);
        }
        closeButton = itemView.findViewById(R.id.frameItemCloseButton);
        if(closeButton != null) {
            // deleteClickListener is a field initializer, which runs right after super(context)
            // and before init, so it is already non-null here.
            closeButton.setOnClickListener(deleteClickListener);
        }

    }

    /**
     * For example, a landscape collage gives preloading_clg_h, a portrait CLASSIC collage gives
     * preloading_clg_vb, any other collage gives preloading_clg_vs, FRAMES, IMAGECHEFS and
     * BUBBLETEXT give pre_loading_frame, and every other category gives pre_loading_preset; the
     * starting value is overwritten on every path.
     */
    private int getPlaceholderResource(TemplateQuery item) {
        int placeHolderId = R.drawable.pre_loading_frame;
        if (item.getCategoryType() == CategoryType.COLLAGES) {
            if (item.getLayoutType() == CollageLayoutType.LANDSCAPE) {
                placeHolderId = R.drawable.preloading_clg_h;
            } else if (item.getCollageType() == CollageType.CLASSIC) {
                placeHolderId = R.drawable.preloading_clg_vb;
            } else {
                placeHolderId = R.drawable.preloading_clg_vs;
            }
        } else if (item.getCategoryType() == CategoryType.FRAMES
                || item.getCategoryType() == CategoryType.IMAGECHEFS
                || item.getCategoryType() == CategoryType.BUBBLETEXT) {
            placeHolderId = R.drawable.pre_loading_frame;
        } else {
            placeHolderId = R.drawable.pre_loading_preset;
        }
        return placeHolderId;
    }

    /**
     * Rebuilds itemInfo with LANDSCAPE so bindViews recomputes the placeholder as
     * preloading_clg_h, then hides the old root before showing the landscape one; the inflated
     * layout must contain the landscape sub-view, as collage layouts do.
     */
    public void setLandscapeLayout() {
        itemInfo = new TemplateQuery(itemInfo.getOrderType(), itemInfo.getCategoryType(), itemInfo.getCollageType(), CollageLayoutType.LANDSCAPE);
        itemView.setVisibility(View.GONE);
        itemView = findViewById(R.id.downloadItemCollageLandscape);
        itemView.setVisibility(View.VISIBLE);
        bindViews();
    }

    /**
     * Mirror of setLandscapeLayout: switches itemInfo and the root to portrait, and rebinding
     * gives a placeholder of preloading_clg_vb or preloading_clg_vs depending on the collage type.
     */
    public void setPortraitLayout() {
        itemInfo = new TemplateQuery(itemInfo.getOrderType(), itemInfo.getCategoryType(), itemInfo.getCollageType(), CollageLayoutType.PORTRAIT);
        itemView.setVisibility(View.GONE);
        itemView = findViewById(R.id.downloadItemCollagePortrait);
        itemView.setVisibility(View.VISIBLE);
        bindViews();
    }

    public void setNewIconVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        newIcon.setVisibility(visibility);
    }

    public void setProgressVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        progressContainer.setVisibility(visibility);
    }

    /**
     * Values outside 0 to 100 are ignored entirely, so -1 or 150 change neither the bar nor the
     * container; a value in range also reveals the container if it was hidden.
     */
    public void setProgress(int progress) {
        if (progress >= 0 && progress <= 100) {
            if (progressContainer.getVisibility() != View.VISIBLE) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(progress);
        }
    }

    public void setThumbnailName(CharSequence text) {
        if (nameText != null) {
            nameText.setText(text);
        }
    }

    /**
     * Init disables the thumbnail and the download button; Downloading leaves the progress
     * container as it is, since setProgress shows it as progress arrives.
     */
    public void setDownloadBtnState(DownloadState state) {
        switch (state) {
        case Init:
            setButtons(false, GONE);
            progressContainer.setVisibility(GONE);
            break;

        case CanDownload:
            setButtons(true, VISIBLE);
            progressContainer.setVisibility(GONE);
            break;

        case Downloading:
            setButtons(true, GONE);
            break;

        case Downloaded:
            setButtons(true, GONE);
            progressContainer.setVisibility(GONE);
            break;

        case Error:
            setButtons(true, VISIBLE);
            progressContainer.setVisibility(GONE);
            break;

        default:
            break;
        }
    }

    /**
     * The enabled flag applies to both the thumbnail and the button, while the visibility applies
     * only to the button.
     */
    private void setButtons(boolean enabled, int downloadBtnVisibility) {
        if (thumbnail != null) {
            thumbnail.setEnabled(enabled);
        }
        if (downloadBtn != null) {
            downloadBtn.setEnabled(enabled);
            downloadBtn.setVisibility(downloadBtnVisibility);
        }
    }

    public void setOnDownloadClickListener(OnDownloadClickListener onDownloadClickListener) {
        this.onDownloadClickListener = onDownloadClickListener;
    }

    public void setOnDownloadLongClickListener(OnDownloadLongClickListener onDownloadLongClickListener) {
        this.onDownloadLongClickListener = onDownloadLongClickListener;
    }

    public void setOnDownloadDeleteClickListener(OnDownloadDeleteClickListener onDownloadDeleteClickListener) {
        this.onDownloadDeleteClickListener = onDownloadDeleteClickListener;
    }

    /**
     * The loading background is handed to photoZoom before the image request, and only when a
     * background resource was set.
     */
    public void loadThumbnail(ActivityPhotoZoom photoZoom, String path) {
        if (thumbnailBackgroundResId != 0) {
            photoZoom.setLoadingBackground(context.getResources().getDrawable(thumbnailBackgroundResId));
        }
        photoZoom.showAssetImage(path, thumbnail);
    }

    /**
     * Clears the error overlay and shows the placeholder that matches the current itemInfo, so
     * after an orientation switch it follows the new layout.
     */
    public void resetThumbnail() {
        setTumbnailError(false);
        thumbnail.setImageResource(placeholderResId);
    }

    public void setThumbnailBackground(int thumbnailBackgroundResId) {
        this.thumbnailBackgroundResId = thumbnailBackgroundResId;
    }

    private void setTumbnailError(boolean b) {
        int visibility = b ? View.VISIBLE : View.GONE;
        thumbnailError.setVisibility(visibility);
    }

    public enum DownloadState {
        Init, CanDownload, Downloading, Downloaded, Error
    }

    public interface OnDownloadClickListener {
        void onDownloadClick(View v);
    }

    public interface OnDownloadLongClickListener {
        void onDownloadLongClick(View v);
    }

    public interface OnDownloadDeleteClickListener {
        void onDownloadDeleteClick(View v);
    }

    /**
     * Shared by the close button in whichever root bindViews last bound.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onDownloadDeleteClickListener != null) {
                onDownloadDeleteClickListener.onDownloadDeleteClick(DownloadGridItem.this);
            }
        }
    };
}

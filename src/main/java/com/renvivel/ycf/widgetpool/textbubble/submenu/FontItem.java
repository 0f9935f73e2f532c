/*
 * A checkable font-picker cell that shows either a preview image or the font name, plus a download
 * icon, a download progress bar and a delete button. The child views are looked up only outside
 * layout-editor mode; the text, image and icon setters null-check them, while the progress and
 * delete methods use them directly and so need a cell created at run time. Selection changes are
 * refused while the download icon shows, and the close listener receives the cell so the caller
 * can read its font name.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;

public class FontItem extends FrameLayout implements Checkable {

    private ImageView thumbnail;
    private TextView nameText;
    private View deleteButton;
    private View downloadIcon;
    private ProgressBar progressBar;
    private String fontName;

    public FontItem(Context context) {
        super(context);
        initViews(context);
    }

    public FontItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The drawable is built with the application's resources from Globals, not this view's
     * context; both API branches set it as the thumbnail's image.
     */
    public void setImage(Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(Globals.getInstance().getResources(), bitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundV16Plus(drawable);
        } else {
            setBackgroundV16Minus(drawable);
        }
    }

    @TargetApi(16)
    private void setBackgroundV16Plus(BitmapDrawable drawable) {
        if (thumbnail != null) {
            thumbnail.setImageDrawable(drawable);
        }
    }

    private void setBackgroundV16Minus(BitmapDrawable drawable) {
        if (thumbnail != null) {
            thumbnail.setImageDrawable(drawable);
        }
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.text_bubble_font_item, this);
        if (!isInEditMode()) {
            thumbnail = (ImageView) viewGroup.findViewById(R.id.fontItemThumbnail);
            nameText = (TextView) viewGroup.findViewById(R.id.fontItemText);
            downloadIcon = viewGroup.findViewById(R.id.fontDownloadIcon);
            progressBar = (ProgressBar) viewGroup.findViewById(R.id.fontDownloadProgress);
            deleteButton = viewGroup.findViewById(R.id.fontDeleteBtn);
        }
    }

    /**
     * Shows the name and hides the thumbnail, or the reverse, using GONE so the hidden one takes
     * no space.
     */
    public void setTextVisible(boolean visible) {
        if (nameText != null) {
            nameText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (thumbnail != null) {
            thumbnail.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public void setDownloadIconVisible(boolean vis) {
        int visi = vis ? VISIBLE : GONE;
        if (downloadIcon != null) {
            downloadIcon.setVisibility(visi);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // While the download icon is visible, both checking and unchecking are ignored.
        if (downloadIcon == null || downloadIcon.getVisibility() != VISIBLE) {
            setSelected(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void toggle() {
        return;
    }

    public void setItemText(String text) {
        if (nameText != null) {
            nameText.setText(text);
        }
    }

    public void setProgressVisible(boolean vis) {
        int visi = vis ? VISIBLE : GONE;
        progressBar.setVisibility(visi);
    }

    /**
     * Values outside 0 to 100 are ignored; a valid value also reveals the bar, so
     * setProgressVisible(true) is not needed first.
     */
    public void setProgress(int progressVal) {
        if (progressVal >= 0 && progressVal <= 100) {
            if (progressBar.getVisibility() != VISIBLE) {
                progressBar.setVisibility(VISIBLE);
            }

            progressBar.setProgress(progressVal);
        }
    }

    public String getFontName() {
        return this.fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden button takes no space.
     */
    public void setDeleteVisible(final boolean deleteVis) {
        if (deleteVis) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * The wrapper passes this cell, not the button, so the listener can read getFontName.
     */
    public void setOnCloseListener(final View.OnClickListener listener) {
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(FontItem.this);
            }
        });
    }
}

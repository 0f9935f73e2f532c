/*
 * Gives its superclass view a fixed download-progress sticker bitmap; each of the four
 * constructors forwards to the matching superclass constructor and then calls setupBitmap, so the
 * image is set however the view is built or inflated.
 */
package com.renvivel.ycf.funcam;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.renvivel.ycf.R;

import w.SectorShapeView;

public final class DownloadProgressView extends SectorShapeView {
    public DownloadProgressView(Context context) {
        super(context);
        setupBitmap();
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupBitmap();
    }

    public DownloadProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupBitmap();
    }

    public DownloadProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupBitmap();
    }

    private void setupBitmap() {
        // In the layout editor's preview mode no resource is decoded, so the view renders there
        // without the image.
        if (!isInEditMode()) {
            setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.fun_sticker_download_progress));
        }
    }
}

/*
 * A fragment whose view is an image view showing the original buffer for the current image id,
 * fitted on black; release clears the view and frees that bitmap.
 */
package com.renvivel.ycf.widgetpool.compare;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;

/**
 * Shows the original, unedited photo over the editor while the compare button is held.
 */
public class CompareFragment extends Fragment {
    private ImageView imageView;
    private Bitmap original;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);
        ImageBuffer buffer = ViewEngine.getInstance().getOriginalBuffer(StatusManager.getInstance().getImageId());
        // With no original buffer the view stays plain black.
        if (buffer != null) {
            original = buffer.toBitmap();
            imageView.setImageBitmap(original);
        }
        return imageView;
    }

    /** Drops the original photo; called before the page is removed. */
    public void release() {
        // The view is cleared before recycling so it never draws a recycled bitmap; nulling the
        // field makes a second release do nothing.
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
        if (original != null) {
            original.recycle();
            original = null;
        }
    }
}

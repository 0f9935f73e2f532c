package com.renvivel.ycf.pages.librarypicker;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renvivel.ycf.pages.librarypicker.photozoompage.kernel.ImageWorker;

/**
 * A cell of the picker's lists: a thumbnail of its item, loaded by the PickerThumbnailWorker.
 */
public abstract class ItemView extends FrameLayout {
    protected ImageView imageView;

    public ItemView(Context context) {
        super(context);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public abstract ItemModel getItem();

    /** Stops loading the thumbnail of the current item, before the view shows another one. */
    public void cancelLoadImage() {
        ImageWorker.cancelWork(imageView);
        getItem().setState(ItemState.Canceled);
    }
}

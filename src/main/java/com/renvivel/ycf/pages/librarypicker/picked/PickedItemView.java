/*
 * One thumbnail in the picked list. It inflates the picked layout with an image and a close badge,
 * keeps the item it was built for, and sizes itself as a square from its height.
 */
package com.renvivel.ycf.pages.librarypicker.picked;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.renvivel.ycf.R;
import com.renvivel.ycf.pages.librarypicker.ItemView;

/**
 * picked item view
 * 裡面包含縮圖 與 X 刪除圖示
 */
@SuppressLint("ViewConstructor")
public class PickedItemView extends ItemView {
    /**
     * Set once in the constructor; unlike the album and photo item views, this view cannot be
     * rebound to another item.
     */
    final PickedItem item;
    protected final ImageView closeButton;

    public PickedItemView(Context context, PickedItem item) {
        super(context);

        this.item = item;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_item_picked, this);

        imageView = (ImageView) view.findViewById(R.id.pickedItemImage);
        closeButton = (ImageView) view.findViewById(R.id.picked_badge_close);
    }

    /**
     * The owner supplies the close action; the badge has no listener until this is called.
     */
    public void setOnCloseListener(OnClickListener l) {
        closeButton.setOnClickListener(l);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the height spec: a 120 px tall slot gives a 120 x 120 view, the
        // reverse of the photo cell.
        final int sizeLong = MeasureSpec.getSize(heightMeasureSpec);
        final int heightSpec = MeasureSpec.makeMeasureSpec(sizeLong, MeasureSpec.EXACTLY);
        super.onMeasure(heightSpec, heightSpec);
    }

    @Override
    public PickedItem getItem() {
        return item;
    }
}

/*
 * A checkable swatch cell that shows a color, as a solid fill or as a StrokeDrawable outline
 * depending on item type, over an optional texture layer. The child views are looked up only
 * outside layout-editor mode, so in the editor every setter finds null views and does nothing.
 * getColor returns the last string passed to setColor, even when nothing could be drawn.
 */
package com.renvivel.ycf.widgetpool.textbubble.submenu;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.renvivel.ycf.R;
import com.renvivel.ycf.widgetpool.common.StrokeDrawable;

public class ColorItem extends FrameLayout implements Checkable {

    private String color = null;
    private View colorView;
    private View textureView;

    public enum ItemType {
        FILL,
        BORDER
    }

    /**
     * Read by setColor, so the type must be set before a color is applied; the XML constructor
     * keeps FILL.
     */
    private ItemType itemType = ItemType.FILL;

    public ColorItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public ColorItem(Context context, ItemType type) {
        super(context);
        initViews(context);
        itemType = type;
    }

    public void setTextureBackgroundResource(int resId) {
        if (textureView != null) {
            textureView.setBackgroundResource(resId);
        }
    }

    /**
     * INVISIBLE keeps the swatch's space in the layout.
     */
    public void setColorVisible(boolean visible) {
        int v = visible ? View.VISIBLE : View.INVISIBLE;
        if (colorView != null) {
            colorView.setVisibility(v);
        }
    }

    public void setTextureVisible(boolean visible) {
        int v = visible ? View.VISIBLE : View.INVISIBLE;
        if (textureView != null) {
            textureView.setVisibility(v);
        }
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.text_bubble_color_item, this);
        if (!isInEditMode()) {
            colorView = viewGroup.findViewById(R.id.colorItemColor);
            textureView = viewGroup.findViewById(R.id.colorItemTexture);
        }
    }

    public String getColor() {
        return color;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse; a null color
     * is stored but draws nothing.
     */
    @TargetApi(16)
    public void setColor(String color) {
        this.color = color;
        if (colorView != null && color != null) {
            if (itemType.equals(ColorItem.ItemType.BORDER)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    colorView.setBackground(new StrokeDrawable(Color.parseColor(this.color), 8f));
                }else{
                    colorView.setBackgroundDrawable(new StrokeDrawable(Color.parseColor(this.color), 8f));
                }
            } else {
                colorView.setBackgroundColor(Color.parseColor(color));
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void toggle() {
        return;
    }

}
